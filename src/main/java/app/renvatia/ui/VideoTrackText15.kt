/*
 * Renders one video track's label as text in a Compose row, with a check mark in front when the
 * track reports itself selected.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.renvatia.player.VideoTrack

private class VideoTrackText15(
    private val track: VideoTrack,
) {
    @Composable
    operator fun invoke(scope: RowScope) { Text(if (track.selected) "✓ ${track.label}" else track.label) }
}
