/*
 * The songs kept on the device for offline play, by track id: each is a file named by its id in
 * files/offline (OfflineStorage). Music.play keeps only these when the device is offline and
 * plays them from their files. Downloads run one per track in the background; their progress is
 * Compose state.
 */
package app.renvatia.player

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.MediaItem
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Offline music. */
object Offline {
    private val downloaded = mutableStateOf<Set<String>>(emptySet())
    private val working = mutableStateOf<Set<String>>(emptySet())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun file(ctx: Context, id: String) = File(File(ctx.filesDir, "offline"), id)

    /** Whether the track with [id] is stored on the device. */
    fun isDownloaded(id: String): Boolean = id in downloaded.value

    /** Whether the track with [id] is being downloaded. */
    fun isWorking(id: String): Boolean = id in working.value

    /** Reads which tracks are stored on the device. */
    suspend fun refresh(ctx: Context) = withContext(Dispatchers.IO) {
        downloaded.value = File(ctx.filesDir, "offline").listFiles()?.filter { it.isFile }?.map { it.name }?.toSet().orEmpty()
    }

    /** Keeps the track [id] from [url] on the device; a failed download leaves nothing behind. */
    fun download(ctx: Context, id: String, url: String, title: String) {
        if (isWorking(id) || isDownloaded(id)) return
        synchronized(Offline) { working.value += id }
        scope.launch {
            val target = file(ctx.applicationContext, id)
            val part = File(target.path + ".part")
            runCatching {
                target.parentFile?.mkdirs()
                URL(url).openConnection().apply { connectTimeout = 30_000; readTimeout = 30_000 }
                    .getInputStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                check(part.renameTo(target)) { "offline_save_failed: $title" }
                synchronized(Offline) { downloaded.value += id }
            }.onFailure { part.delete() }
            synchronized(Offline) { working.value -= id }
        }
    }

    /** Drops the device copy of the track [id]. */
    fun remove(ctx: Context, id: String) {
        file(ctx, id).delete()
        synchronized(Offline) { downloaded.value -= id }
    }

    /** [item] played from its device copy when there is one. */
    fun local(ctx: Context, item: MediaItem): MediaItem =
        if (isDownloaded(item.mediaId)) item.buildUpon().setUri(Uri.fromFile(file(ctx, item.mediaId))).build() else item
}
