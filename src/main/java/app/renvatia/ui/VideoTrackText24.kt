/*
 * Draws a video track label inside a row; a selected track reads as "✓ " followed by its label,
 * any other as the bare label.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.renvatia.player.VideoTrack

private class VideoTrackText24(
    private val track: VideoTrack,
) {
    @Composable
    operator fun invoke(scope: RowScope) { Text(if (track.selected) "✓ ${track.label}" else track.label) }
}
