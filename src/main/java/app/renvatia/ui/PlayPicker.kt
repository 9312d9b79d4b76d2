/*
 * Puts picked device files into Play through the upload queue: audio files go up as music (the
 * library makes each one a track once it is up), the videos of a picked folder as movies. The
 * Play screen reloads when uploads finish.
 */
package app.renvatia.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.documentfile.provider.DocumentFile
import app.renvatia.work.Uploads

object PlayPicker {
    /** Queues [uris] as music. */
    suspend fun addAudio(ctx: Context, uris: List<Uri>) {
        Uploads.enqueue(ctx, uris, "music")
    }

    /** Queues the videos of the folder [tree] as movies, from the video tab [tab]. */
    suspend fun addVideo(ctx: Context, tree: Uri, tab: MutableState<PlayTab>) {
        if (!tab.value.video) return
        val videos = DocumentFile.fromTreeUri(ctx, tree)?.listFiles().orEmpty()
            .filter { it.isFile && it.type?.startsWith("video/") == true }.map { it.uri }
        Uploads.enqueue(ctx, videos, "movies", then = "movie")
    }
}
