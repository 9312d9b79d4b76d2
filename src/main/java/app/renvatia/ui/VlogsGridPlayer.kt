/*
 * Fills the screen with a navy backdrop and plays the vlog's full video by file id.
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
        // Passing a null `sourceUrl` leaves `fileId` as the only media source. `onBack` clears
        // `playing`, which removes the surrounding full-screen layer.
        OriginalMediaView(
            fileId = vlog.fileId,
            sourceUrl = null,
            isVideo = true,
            description = vlog.title,
            modifier = Modifier.fillMaxSize(),
            onBack = { playing.value = null },
        )
    }
}
