/*
 * The upload queue as the rest of the app sees it: picked device files become upload jobs of a
 * category (drive, stories, assets, play/xxx/… for the private area), in a Drive folder and with a
 * follow-up tag (`then`, such as "contact-photo:<id>"), owned by the signed-in account; UploadEngine
 * sends them. Also the upload conditions the background work follows (Wi-Fi only, charging only).
 */
package app.renvatia.work

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import app.renvatia.data.UploadDatabase
import app.renvatia.data.UploadJob
import app.renvatia.media.MediaOriginal
import app.renvatia.net.RenvaTiaAuth
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

object Uploads {
    private const val PREFS = "uploads"

    /**
     * Queues [uris] for upload as [category] into the Drive folder [folderId], tagged [then], and
     * starts the queue. Returns the uris queued: those the device could describe, none when no one
     * is signed in.
     */
    suspend fun enqueue(
        ctx: Context,
        uris: List<Uri>,
        category: String,
        then: String? = null,
        folderId: String? = null,
    ): List<Uri> {
        val owner = RenvaTiaAuth.userId(ctx) ?: return emptyList()
        val dao = UploadDatabase.get(ctx).jobs()
        val queued = uris.filter { uri ->
            val o = withContext(Dispatchers.IO) { runCatching { MediaOriginal.describe(ctx, uri) }.getOrNull() }
                ?: return@filter false
            dao.insert(
                UploadJob(
                    uri = uri.toString(), name = o.name, mime = o.mime, size = o.size, category = category,
                    folderId = folderId, then = then, capturedAt = o.capturedAt, gpsLat = o.gpsLat, gpsLng = o.gpsLng,
                    ownerId = owner,
                ),
            )
            true
        }
        if (queued.isNotEmpty()) kick(ctx)
        return queued
    }

    /** Queues files into the private area's folder [folderId]. */
    suspend fun enqueueAdult(ctx: Context, uris: List<Uri>, folderId: String?): List<Uri> =
        enqueue(ctx, uris, "play/xxx/files", folderId = folderId)

    /**
     * Queues an app-owned [file] for [owner] as [name] in the category [folder], tagged [kind]
     * ("track", "movie", "movie-subtitle-job:<job id>"); [subtitleMatch] is the title subtitles of
     * the movie are matched by; [taskable] is not read (every job runs in the app's queue). The
     * queue is not started ([kick] does that). Returns the job's id.
     */
    suspend fun enqueueOwned(
        context: Context,
        file: File,
        name: String,
        folder: String,
        kind: String,
        owner: String,
        taskable: Boolean,
        subtitleMatch: String? = null,
    ): Long {
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
        return enqueueOwnedId(kind, owner, UploadDatabase.get(context).jobs(), Uri.fromFile(file).toString(), name, mime, file, folder, subtitleMatch)
    }

    /** Starts sending the queue (nothing when it is being sent already). */
    fun kick(ctx: Context) = UploadEngine.start(ctx)

    /** How many of the account's uploads tagged [then] are done; a new value each time one finishes. */
    fun finished(ctx: Context, then: String): Flow<Int> =
        UploadDatabase.get(ctx).jobs().all(RenvaTiaAuth.userId(ctx) ?: "")
            .map { jobs -> jobs.count { it.then == then && it.state == "done" } }
            .distinctUntilChanged()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Uploads only on an unmetered network. */
    fun wifiOnlyAll(ctx: Context) = prefs(ctx).getBoolean("wifi_only_all", false)

    /** Large uploads only on an unmetered network. */
    fun wifiOnlyLarge(ctx: Context) = prefs(ctx).getBoolean("wifi_only_large", false)

    /** Background uploads only while charging. */
    fun chargingOnly(ctx: Context) = prefs(ctx).getBoolean("charging_only", false)
}
