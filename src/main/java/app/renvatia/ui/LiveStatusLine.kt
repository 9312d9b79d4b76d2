/*
 * Renders one compact row describing the current movement status, for any status kind string and
 * an optional ISO-8601 start instant. The kind is turned into a localized word by liveStatusWord
 * and into a dot colour by a matching when, so unrecognized kinds get the "unknown" word and a dim
 * dot. The start instant is turned into elapsed seconds against the current clock, then formatted
 * by liveDuration.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import java.time.Instant

/**
 * One plain line about the current movement status: a coloured dot, an
 * optional "live now" label, the status word and, once at least a minute has
 * passed since [startedAt], the elapsed time:
 *
 *     ● Live now: Walking · for 42m
 *
 * When [live] is false the "live now" label is left out.
 */
@Composable
fun LiveStatusLine(
    kind: String,
    startedAt: String?,
    modifier: Modifier = Modifier,
    live: Boolean = true,
) {
    val word = stringResource(liveStatusWord(kind))
    // Null when startedAt is null or fails Instant.parse, since runCatching swallows the
    // exception; a future instant gives a negative value.
    val since = startedAt?.let {
        runCatching {
            (System.currentTimeMillis() - Instant.parse(it).toEpochMilli()) / 1000
        }.getOrNull()
    }
    Row(
        modifier.testTag("gps-live-status"),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Covers the same six kinds as liveStatusWord, so colour and word stay paired.
        val dot = when (kind) {
            "walking", "cycling", "running" -> C.green
            "vehicle" -> C.blue
            "still" -> C.yellow
            "offline" -> C.red
            else -> C.textDim
        }
        // Clipping the 8dp square to the pill shape draws it as a round dot.
        Box(Modifier.size(8.dp).clip(Radii.pill).background(dot, RectangleShape))
        if (live) Text(stringResource(R.string.gps_liveNow) + ":", style = Txt.xs, color = C.textMid, maxLines = 1)
        Text(
            word,
            style = Txt.xs, color = C.ink, fontWeight = FontWeight.SemiBold, maxLines = 1,
        )
        // Hides the elapsed part below one minute, so "0m" and negative values never appear.
        if (since != null && since >= 60)
            Text(
                "· " + stringResource(R.string.gps_liveFor, liveDuration(since)),
                style = Txt.xs, color = C.textMid, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
    }
}

/** Elapsed in the coarsest honest unit: 42m, 2h 5m, 2d 3h. */
fun liveDuration(seconds: Long): String {
    // Example: 7500 seconds gives d=0, h=2, m=5, so "2h 5m"; 183600 gives d=2, h=3, so "2d 3h".
    val d = seconds / 86400
    val h = (seconds % 86400) / 3600
    // Taken modulo 3600, so it counts only the minutes within the current hour.
    val m = (seconds % 3600) / 60
    return when {
        // Once days are shown, minutes are dropped.
        d > 0 -> "${d}d ${h}h"
        h > 0 -> "${h}h ${m}m"
        else -> "${m}m"
    }
}

/**
 * Returns a string resource id rather than text, so callers resolve it themselves.
 */
fun liveStatusWord(kind: String): Int = when (kind) {
    "walking" -> R.string.gps_liveWalking
    "cycling" -> R.string.gps_liveCycling
    "running" -> R.string.gps_liveRunning
    "vehicle" -> R.string.gps_liveVehicle
    "still" -> R.string.gps_liveStill
    "offline" -> R.string.gps_liveOffline
    else -> R.string.gps_liveUnknown
}
