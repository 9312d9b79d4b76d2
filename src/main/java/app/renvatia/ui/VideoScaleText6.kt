/*
 * Labels one scale-type option in a row, adding a check mark only when the two ScaleType values
 * passed in are equal, so an equal pair shows "✓ " plus the label.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import org.videolan.libvlc.MediaPlayer

private class VideoScaleText6(
    private val mode: MediaPlayer.ScaleType,
    private val scale: MediaPlayer.ScaleType,
    private val label: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) { Text(if (mode == scale) "✓ $label" else label) }
}
