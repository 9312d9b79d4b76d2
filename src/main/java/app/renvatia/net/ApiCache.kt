/*
 * Keeps JSON response bodies on disk in a per-user directory, keyed by request path, and hands
 * them back when a request is answered from disk. put writes each body through a temp file and
 * then trims the directory. get reads a body back and lowers offlineSince to the file's write
 * time. put, reached and onOnline clear offlineSince. watch registers a single NetworkWatcher
 * whose online callback resends waiting chat messages, launches onOnlineSync and bumps
 * ApiClient.changes if a cached copy had been served.
 */
package app.renvatia.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.renvatia.chat.ChatHub
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-user disk cache of API response bodies, plus the "offline since" state that is
 * shown while cached copies are served.
 */
object ApiCache {

    /**
     * Age of the oldest cached copy served so far. Null while the server is reachable;
     * cleared on reconnect and on every successful response.
     */
    private val _offlineSince = MutableStateFlow<Long?>(null)
    /**
     * Holds a lastModified timestamp in epoch millis, the earliest among files returned by get,
     * rather than an age.
     */
    val offlineSince: StateFlow<Long?> = _offlineSince.asStateFlow()

    /** Application context captured by [watch]. */
    private var appCtx: Context? = null

    /** Background scope for the work started after reconnecting. */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Lets watch check the flag without taking the lock, and makes the write done under the lock
     * visible to other threads.
     */
    @Volatile
    private var watching = false

    /**
     * Per-user directory named by the first 16 hex chars of the user id's SHA-1, so the
     * raw id never becomes part of the path.
     */
    private fun dir(ctx: Context): File? {
        // With no signed-in user there is no directory, so get returns null and put does nothing.
        val userId = RenvaTiaAuth.userId(ctx) ?: return null
        // Each digest byte becomes two lowercase hex chars, so take(16) keeps the first 8 of
        // SHA-1's 20 bytes.
        val shards = MessageDigest.getInstance("SHA-1").digest(userId.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)
        return File(ctx.filesDir, "api_cache/$shards")
    }

    private fun file(ctx: Context, url: String): File? {
        val dir = dir(ctx) ?: return null
        // Keyed by the request path with scheme and host stripped.
        val key = url.substringAfter("://").substringAfter('/', url)
        val mac = MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
        return File(dir, mac.joinToString("") { "%02x".format(it) } + ".json")
    }

    /** Size budget for one user's cache directory (40 MiB). */
    private const val LIMIT_BYTES = 40L * 1024 * 1024

    // Path fragments whose responses never go to disk; matched case-insensitively
    // anywhere in the path.
    private val excluded = listOf(
        "/api/plans",
        "/api/calendar/spaces",
        "/api/marketplace",
        "/listing",
        "xxx", "adult",
        "/api/auth",
        "/challenge",
        "/api/app/",
        "/progress",
        "/position",
        "/view",
        "/stream",
        "/api/logs", "/api/crash",
        "/api/pen/pages/",
    )

    /**
     * Only requests without extra headers are cached; space-scoped calendar reads and
     * any path containing an [excluded] fragment are not.
     */
    fun cacheable(path: String, headers: Map<String, String>): Boolean {
        // A request carrying even one header is never cached.
        if (headers.isNotEmpty()) return false
        // For example, "/api/calendar?space=3" is refused here, while "/api/calendar?from=1" goes
        // on to the fragment check.
        if (path.startsWith("/api/calendar?") && (path.contains("space=") || path.contains("scope=space"))) return false
        // Matching is by substring, so "/view" also excludes paths such as "/api/views".
        return excluded.none { path.contains(it, ignoreCase = true) }
    }

    /** Deletes the oldest .json files until the directory fits in [LIMIT_BYTES]. */
    private fun trim(dir: File) {
        // Only .json files are counted, so leftover .tmp files neither add to the total nor get
        // deleted.
        val files = dir.listFiles { f: File -> f.name.endsWith(".json") } ?: return
        var total = files.sumOf { it.length() }
        // Deletes oldest writes first. Example: at 41 MiB, removing a 2 MiB oldest file leaves 39
        // MiB and the loop stops.
        for (f in files.sortedWith { a, b -> a.lastModified().compareTo(b.lastModified()) }) {
            if (total <= LIMIT_BYTES) break
            total -= f.length()
            f.delete()
        }
    }

    /** Drops every cached response on this device. */
    fun forget(ctx: Context) {
        // Cleared before deleting, so the offline state resets even if deletion throws.
        _offlineSince.value = null
        try {
            // Removes the api_cache root, which covers every user's directory, not only the
            // current one.
            File(ctx.filesDir, "api_cache").deleteRecursively()
        } catch (_: Throwable) {
            // Best-effort.
        }
    }

    fun get(ctx: Context, url: String): String? {
        val f = file(ctx, url) ?: return null
        if (!f.isFile) return null
        val raw = try {
            f.readText()
        } catch (_: Throwable) {
            return null
        }
        // Serving a cached copy: remember the oldest write time shown so far.
        val showing = minOf(_offlineSince.value ?: f.lastModified(), f.lastModified())
        _offlineSince.value = showing
        return raw
    }

    /** True when the active network is validated; true as well when connectivity can't be queried. */
    fun online(ctx: Context): Boolean {
        // A missing service counts as online. No active network gives null capabilities, which
        // counts as offline.
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun onOnline() {
        try {
            ChatHub.resendWaiting()   // resend chat messages that waited for the network
        } catch (_: Throwable) {}
        // Runs on the IO scope. Its SupervisorJob keeps one failed sync from cancelling later
        // launches.
        io.launch { onOnlineSync() }
        // Reloads are triggered only if get served a cached copy since the last response.
        if (_offlineSince.value != null) {
            _offlineSince.value = null
            ApiClient.changes.value++   // screens reload live data now that we're back
        }
    }

    /**
     * Write-time gate: only bodies that start with `{` or `[` are kept, and only into the
     * current user's directory. Calendar responses keep their shape but lose their
     * sharednote activities.
     */
    fun put(ctx: Context, url: String, body: String) {
        // A response arrived, so the server is reachable again.
        _offlineSince.value = null
        // Trimming is used only for the check; the stored body keeps its leading whitespace.
        val trimmed = body.trimStart()
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) return
        try {
            val f = file(ctx, url) ?: return
            f.parentFile?.mkdirs()
            // Readers see the old file until the rename, never a half-written one.
            val tmp = File(f.parentFile, f.name + ".tmp")
            // Calendar bodies never carry sharednote activities to disk.
            val body = if (url.startsWith("/api/calendar?")) {
                try {
                    // If the body is not a JSON object, parsing throws and "{}" is stored in its
                    // place.
                    val root = JSONObject(body)
                    // A missing activities array becomes an empty one, so the stored body always
                    // has that key.
                    val acts = root.optJSONArray("activities") ?: JSONArray()
                    val kept = (0 until acts.length()).map { acts.getJSONObject(it) }
                        .filter { it.optString("type") != "sharednote" }
                    root.put("activities", JSONArray(kept)).toString()
                } catch (_: Throwable) { "{}" }
            } else body
            tmp.writeText(body)
            tmp.renameTo(f)
            trim(f.parentFile!!)
        } catch (_: Throwable) {
            // Best-effort: a failed write means a later offline read sees less.
        }
    }

    /** Marks the server as reachable. */
    fun reached() {
        _offlineSince.value = null
    }

    /** Work that waited for the network: queued writes and chat notices are sent now. */
    private suspend fun onOnlineSync() {
        val ctx = appCtx ?: return
        runCatching { WriteOutbox.replay(ctx) }
        runCatching { NoticeOutbox.flush(ctx) }
    }

    /** Registers the network watcher once for the rest of the process. */
    fun watch(ctx: Context) {
        // Double-checked under the lock, so concurrent callers register only one watcher.
        if (watching) return
        synchronized(this) {
            if (watching) return
            watching = true
            appCtx = ctx.applicationContext
        }
        // The second callback drops ApiClient connections. Both callbacks are wired to the
        // application context.
        NetworkWatcher(ctx.applicationContext, { onOnline() }) { ApiClient.dropConnections() }.register()
    }
}
