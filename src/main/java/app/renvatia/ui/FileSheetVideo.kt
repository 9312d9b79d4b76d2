/*
 * Shows one file's video fullscreen on a navy backdrop and hands playback to OriginalMediaView.
 * The caller's videoOpen flag controls whether this view is shown, so setting it false removes it.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag

import app.renvatia.net.DriveApi

@Composable
internal fun FileSheetVideo(file: DriveApi.File, videoOpen: MutableState<Boolean>) {
    // The test tag lets UI tests find the fullscreen player. The rectangle fill covers the whole
    // screen behind the media view.
    Box(
        Modifier
            .fillMaxSize()
            .background(C.navy, RectangleShape)
            .testTag("files-video-fullscreen"),
    ) {
        // Back exits fullscreen.
        OriginalMediaView(
            fileId = file.id,
            isVideo = true,
            description = file.name,
            modifier = Modifier.fillMaxSize(),
            onBack = { videoOpen.value = false },
        )
    }
}
