/*
 * Draws a replay control for a list of GPS points: play or pause, a speed choice, a scrub slider,
 * a readout for the current point and a close button. The caller owns the playhead index and
 * passes it in. The bar clamps that index to a valid cursor and reports every change through
 * onIndex, where null means no position. ReplayPlayback receives the playing flag, speed and
 * index, and calls back to clear the flag.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

import app.renvatia.map.ThaiDate
import app.renvatia.net.GpsApi

/** Replay bar: play/pause, speed pills, playhead slider and close button. The playhead
 *  index is hoisted to the caller through [index] and [onIndex]. */
@Composable
fun ReplayBar(
    points: List<GpsApi.Point>,
    index: Int?,
    onIndex: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With fewer than three points nothing is drawn, so the code below can rely on a non-empty
    // slider range.
    if (points.size < 3) return
    // Keyed on points, so a new track starts paused, while speed carries over.
    var playing by remember(points) { mutableStateOf(false) }
    var speed by remember { mutableStateOf(1f) }
    // A null index maps to 0 and an out-of-range index is clamped, e.g. 12 on 10 points gives 9.
    val cursor = (index ?: 0).coerceIn(0, points.lastIndex)

    // Drives playback at the chosen speed; the callback stops it.
    ReplayPlayback(playing, speed, points, index, onIndex) { playing = false }

    Row(
        modifier
            .fillMaxWidth()
            .background(C.surface, Radii.md)
            .padding(horizontal = S.sm, vertical = S.xs),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (playing) "❚❚" else "▶",
            Modifier
                .clickable {
                    // Pressing play with no position, or at the last point, first rewinds to 0.
                    if (!playing && (index == null || cursor == points.lastIndex)) onIndex(0) // start/rewind
                    playing = !playing
                }
                .padding(S.xs),
            color = C.blueText,
            style = Txt.sm,
        )
        // Segmented speed pills
        listOf(0.5f, 1f, 2f, 4f, 8f).forEach { s ->
            val label = if (s < 1f) "½×" else "${s.toInt()}×"
            // Labels come from toInt, so 8f shows "8×" and 0.5f gets its own label.
            Text(
                label,
                Modifier
                    .background(if (speed == s) C.blue else C.hover, RectangleShape)
                    .pressable { speed = s }
                    .padding(horizontal = S.xs, vertical = 2.dp),
                color = if (speed == s) C.onBlue else C.muted,
                style = Txt.xs,
            )
        }
        // Slider floats are truncated, then clamped, so 4.7 reports index 4.
        Slider(
            value = cursor.toFloat(),
            onValueChange = { onIndex(it.toInt().coerceIn(0, points.lastIndex)) },
            modifier = Modifier.weight(1f),
            valueRange = 0f..points.lastIndex.toFloat(),
            colors = SliderDefaults.colors(
                thumbColor = C.blue, activeTrackColor = C.blue, inactiveTrackColor = C.hover,
            ),
        )
        // Shows the point's time and p.speed times 3.6, rounded to a whole number; for example,
        // 10.0 gives 36.
        points.getOrNull(cursor)?.let { p ->
            Text(
                "${ThaiDate.hhmm(p.at)} · ${"%.0f".format(p.speed * 3.6)}",
                color = C.ink, style = Txt.xs,
            )
        }
        // Close also stops playback before reporting a null index.
        Text(
            "✕",
            Modifier
                .clickable { playing = false; onIndex(null) }
                .padding(S.xs),
            color = C.muted,
            style = Txt.sm,
        )
    }
}
