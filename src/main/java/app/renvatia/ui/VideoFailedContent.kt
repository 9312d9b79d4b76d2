/*
 * Shows a centered failure panel over the video box with a message, a Retry button and, while
 * Media3 is the engine, a button to switch to VLC. The message depends on whether the source is
 * VLC-only. It acts only through the hoisted states it is handed: the owner of those states reads
 * the new position, restart, shouldPlay and vlc values to rebuild or swap the player.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.LogBus
import app.renvatia.core.design.R
import app.renvatia.player.VideoController
import app.renvatia.player.VideoSource

/** Failure overlay: labeled Retry and manual fallback from Media3 to VLC. */
@Composable
private fun BoxScope.VideoFailedContent(
    source: VideoSource,
    resumeState: MutableLongState,
    positionState: MutableLongState,
    restartState: MutableIntState,
    shouldPlayState: MutableState<Boolean>,
    engine: VideoController?,
    autoPlay: Boolean,
    vlcState: MutableState<Boolean>,
) {
    // resume is only read here. Both buttons copy it into position so the next player starts from
    // the saved point.
    val resume by resumeState
    var position by positionState
    var restart by restartState
    var shouldPlay by shouldPlayState
    var vlc by vlcState
    Column(
        modifier = Modifier.align(Alignment.Center)
            .background(ToolTone.bg, ToolTone.md)
            .padding(S.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(
                if (source.vlcOnly) {
                    // This message is shown when the source can only play in VLC. Otherwise the
                    // generic failure message is used.
                    R.string.mobile_videoVlcFailed
                } else {
                    R.string.mobile_videoFailed
                },
            ),
            style = ToolTone.text,
            color = ToolTone.ink,
        )
        // Retry rewinds position to resume and increments restart. Only the change of value
        // matters, for example 2 becoming 3.
        TextButton(
            onClick = {
                position = resume
                restart += 1
            },
        ) {
            Text("Retry")
        }
        // The VLC switch is offered only while Media3 is in use: it is hidden once vlc is true or
        // when the source is VLC-only.
        if (!vlc && !source.vlcOnly) {
            // shouldPlay is set before vlc flips. It takes the engine's playRequested when an
            // engine exists, and autoPlay when engine is null.
            TextButton(
                onClick = {
                    position = resume
                    shouldPlay = engine?.playRequested ?: autoPlay
                    LogBus.log("VIDEO", "fallback Media3 -> VLC reason=manual")
                    vlc = true
                },
            ) {
                Text("Use VLC")
            }
        }
    }
}
