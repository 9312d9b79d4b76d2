/*
 * Keeps each user's pen pages on the device and syncs them with the server through PenApi. A save
 * first writes the page's bytes and a meta file marked dirty, then uploads. The upload is sent
 * against the last confirmed revision. On a conflict it merges with the server's copy, stores the
 * result and retries once; on success `done` resets the meta. A load prefers the server and falls
 * back to the device copy. A per-page mutex keeps loads and saves of the same page from running
 * over each other.
 */
package app.renvatia.pen

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import app.renvatia.net.ApiClient
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.PenApi
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pages kept on the device as .pen bytes, with a small JSON file beside each
 * holding the last confirmed revision, whether local changes are still
 * unsent, and the ids of strokes cleared here. The cleared ids let a merge
 * with the server's copy leave out strokes that were removed on this device.
 */
object PenStore {

    enum class Sync { Saved, Saving, Offline }

    /**
     * `revision` is the last revision the server confirmed. `removed` collects cleared stroke ids
     * across saves until an upload is confirmed.
     */
    class Meta(var revision: Int, var dirty: Boolean, val removed: MutableSet<Long>)

    // One directory per user, named by a hash of the user id, so another
    // account's pages are neither shown nor uploaded. Being signed out gets
    // its own directory.
    private fun dir(ctx: Context): File {
        val u = RenvaTiaAuth.userId(ctx) ?: "signed-out"
        /**
         * The 20-byte SHA-1 digest becomes 40 hex characters, and only the first 16 are kept as
         * the directory name.
         */
        val sum = MessageDigest.getInstance("SHA-1").digest(u.toByteArray(Charsets.UTF_8))
        val d = File(ctx.filesDir, "pen/" + sum.joinToString("") { "%02x".format(it) }.take(16))
        d.mkdirs()
        return d
    }

    private fun blob(ctx: Context, id: String) = File(dir(ctx), "$id.pen")
    private fun meta(ctx: Context, id: String) = File(dir(ctx), "$id.json")

    /**
     * Yields null when the meta file is missing or unreadable, and `load` reads that null as
     * "never stored here". Missing keys default to revision 0 and not dirty.
     */
    private fun readMeta(ctx: Context, id: String): Meta? = runCatching {
        val o = JSONObject(meta(ctx, id).readText())
        val r = o.optJSONArray("removed") ?: JSONArray()
        Meta(
            o.optInt("revision"),
            o.optBoolean("dirty"),
            (0 until r.length()).map { r.getLong(it) }.toMutableSet(),
        )
    }.getOrNull()

    // Written to a sibling and moved over, not truncated: a reader between
    // the two must not find empty.
    private fun writeBlob(ctx: Context, id: String, bytes: ByteArray) {
        val tmp = File(dir(ctx), "$id.pen.tmp")
        tmp.writeBytes(bytes)
        tmp.renameTo(blob(ctx, id))
    }

    private fun writeMeta(ctx: Context, id: String, meta: Meta) {
        val tmp = File(dir(ctx), "$id.json.tmp")
        tmp.writeText(
            JSONObject()
                .put("revision", meta.revision)
                .put("dirty", meta.dirty)
                .put("removed", JSONArray(meta.removed.toList()))
                .toString(),
        )
        tmp.renameTo(meta(ctx, id))
    }

    /**
     * The server now holds every change, so dirty is cleared and the collected cleared ids are
     * dropped.
     */
    private fun done(ctx: Context, id: String, rev: Int) {
        writeMeta(ctx, id, Meta(rev, dirty = false, removed = mutableSetOf()))
    }

    /** Whether the page has local changes the server has not confirmed yet. */
    fun unsent(ctx: Context, id: String): Boolean = readMeta(ctx, id)?.dirty ?: false

    /**
     * Forgets a page: the drawing and everything waiting to be sent about
     * it.
     */
    fun forget(ctx: Context, id: String) {
        blob(ctx, id).delete()
        meta(ctx, id).delete()
    }

    class Loaded(val strokes: List<PenStroke>, val info: PenApi.PageInfo?, val fromDevice: Boolean)

    /**
     * One mutex per page, so that a load and a save of the same page do not
     * run over each other.
     */
    private val locks = mutableMapOf<String, Mutex>()
    /**
     * The map is guarded by its own monitor, so two callers never get different mutexes for the
     * same id.
     */
    private fun lock(id: String) = synchronized(locks) { locks.getOrPut(id) { Mutex() } }

    /**
     * The server's bytes when reachable, with unsent strokes from the device
     * merged on top as an upload would. Falls back to the copy on the device
     * only when the call fails and the page has been stored here before.
     */
    suspend fun load(ctx: Context, id: String, w: Int): Loaded = withContext(Dispatchers.IO) { lock(id).withLock {
        try {
            // A page whose data is null loads as no strokes.
            PenApi.page(ctx, id).let { page ->
                val remote = page.data?.let { PenFormat.decode(it, w) }.orEmpty()
                val m = readMeta(ctx, id)
                val mine = if (m?.dirty == true) blob(ctx, id).takeIf { it.exists() }?.readBytes()?.let { PenFormat.decode(it, w) } else null
                val ids = mine.orEmpty().map { it.id }.toSet()
                val strokes = if (m == null || mine == null) remote else remote.filter { it.id !in m.removed && it.id !in ids } + mine
                Loaded(strokes, page.info, false)
            }
        } catch (e: Exception) {
            // Without a meta file there is no device copy worth showing, so the network error
            // reaches the caller.
            if (readMeta(ctx, id) == null) throw e
            // A meta file without a blob gives an empty page, and `info` is null because nothing
            // came from the server.
            Loaded(blob(ctx, id).takeIf { it.exists() }?.readBytes()?.let { PenFormat.decode(it, w) }.orEmpty(), null, true)
        }
    } }

    /**
     * Stores the page on the device, marks it unsent together with the ids
     * cleared here, then uploads it. Returns the server's page info, or null
     * when the upload was refused and the page stays unsent.
     */
    suspend fun save(
        ctx: Context, id: String, local: List<PenStroke>, removed: Set<Long>,
        thumb: Bitmap?, w: Int, changed: ((List<PenStroke>) -> Unit)?,
    ): PenApi.PageInfo? = withContext(Dispatchers.IO) { lock(id).withLock {
        // With no meta yet, the page is sent against revision 0.
        val meta = readMeta(ctx, id) ?: Meta(0, false, mutableSetOf())
        // Ids cleared in earlier saves that never reached the server stay in the set, so a later
        // merge still drops them.
        meta.removed.addAll(removed)
        meta.dirty = true
        // The device copy and the dirty mark are written before any network call, so a failed
        // upload still leaves the page stored and `unsent`.
        writeBlob(ctx, id, PenFormat.encode(local))
        writeMeta(ctx, id, meta)
        try {
            upload(ctx, id, local, meta, thumb, w, changed)
        } catch (e: ApiClient.ApiException) {
            null
        } catch (e: PenApi.Conflict) {
            null
        }
    } }

    /**
     * Sends the page against the last confirmed revision. On a conflict the
     * server's strokes that were neither cleared nor redrawn here are kept,
     * ours are put on top, the result is stored and sent against the
     * server's revision.
     */
    private suspend fun upload(
        ctx: Context, id: String, local: List<PenStroke>, meta: Meta,
        thumb: Bitmap?, w: Int, changed: ((List<PenStroke>) -> Unit)? = null,
    ): PenApi.PageInfo {
        // Encoded once and reused for both attempts.
        val image = thumb?.let { webp(it) }
        val conflict = try {
            val info = PenApi.save(ctx, id, meta.revision, PenFormat.encode(local), local.size, image)
            done(ctx, id, info.revision)
            return info
        } catch (e: PenApi.Conflict) {
            e
        }
        val remote = conflict.page.data?.let { PenFormat.decode(it, w) }.orEmpty()
        val mine = local.associateBy { it.id }
        // Example: server ids 1,2,3, cleared 2, local 3,4 gives 1,3,4. Our version of stroke 3
        // wins, and local strokes come last, so they sit on top.
        val merged = remote.filter { it.id !in meta.removed && it.id !in mine } + local
        writeBlob(ctx, id, PenFormat.encode(merged))
        // Lets the caller show the merged strokes before the second send.
        changed?.invoke(merged)
        // A second Conflict is not caught here and ends in `save` as null, with the page still
        // dirty.
        val info = PenApi.save(ctx, id, conflict.page.info.revision, PenFormat.encode(merged), merged.size, image)
        done(ctx, id, info.revision)
        return info
    }

    private fun webp(bitmap: Bitmap): ByteArray = ByteArrayOutputStream().use { out ->
        // WEBP_LOSSY exists from API 30 on, where plain WEBP is deprecated.
        @Suppress("DEPRECATION")
        val fmt = if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
        // Compression quality is 78 on the 0–100 scale.
        bitmap.compress(fmt, 78, out)
        out.toByteArray()
    }

}
