/*
 * Shows a video track's label as row text, prefixed by a check mark only when that track's
 * selected flag is true.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.renvatia.player.VideoTrack

private class VideoTrackText20(
    private val track: VideoTrack,
) {
    @Composable
    operator fun invoke(scope: RowScope) { Text(if (track.selected) "✓ ${track.label}" else track.label) }
}
