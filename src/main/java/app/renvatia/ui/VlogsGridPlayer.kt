/*
 * Fills the screen with a navy backdrop and plays the vlog's full video by file id, with capture
 * and live-photo display turned off.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.renvatia.net.StoriesApi

@Composable
internal fun VlogsGridPlayer(vlog: StoriesApi.Vlog, playing: MutableState<StoriesApi.Vlog?>) {
    Box(Modifier.fillMaxSize().background(C.navy)) {
        // Passing a null `uri` leaves `fileId` as the only media source. `onDismiss` clears
        // `playing`, which removes the surrounding full-screen layer.
        OriginalMediaView(
            fileId = vlog.fileId,
            uri = null,
            isVideo = true,
            filename = vlog.title,
            modifier = Modifier.fillMaxSize(),
            captureEnabled = false,
            showLivePhoto = false,
            onDismiss = { playing.value = null },
        )
    }
}
