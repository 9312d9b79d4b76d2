/*
 * The strip sizes its cells from the maxWidth of the surrounding BoxWithConstraints. Each shown
 * entry becomes a clipped, tagged, clickable Box holding a thumbnail, an optional short marker
 * and, on the last cell, an overflow overlay. A tap on a thumbnail calls onOpen with its entry,
 * and a tap on the overflow cell calls onMore instead.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.net.HomeApi
import kotlin.math.max
import kotlin.math.min

// Day-stream photo strip: the number of cells follows the available width
// (1 to 8 cells of about `thumb` each), every cell is at most 64dp, and when
// there are more photos than cells the last cell turns into a "+N" tile.
@Composable
internal fun BoxWithConstraintsScope.HomeDayPhotoStrip(
    thumb: Float,
    media: List<HomeApi.Entry>,
    overflowTag: String,
    onOpen: (HomeApi.Entry) -> Unit,
    onMore: () -> Unit
) {
    val gapDp = 4f
    // n cells need n*thumb + (n-1)*gap of width, which gives n ≤ (width+gap)/(thumb+gap). For
    // example, 300dp wide with a 60dp thumb gives 304/64 = 4.75, so 4 cells. A zero width yields
    // 0, which is clamped up to 1.
    val count = min(max(((maxWidth.value + gapDp) / (thumb + gapDp)).toInt(), 1), 8)
    // With fewer entries than cells only those entries are drawn, and an empty list draws nothing.
    val shown = media.take(count)
    // The cell size divides by count rather than shown.size, so a short list keeps the same cell
    // size. In the example above, (300 - 3*4)/4 = 72dp.
    val cellDp = ((maxWidth.value - gapDp * (count - 1)) / count).dp
    // The 72dp from the example is capped to 64dp, which leaves the row narrower than the
    // available width.
    val cell = if (cellDp <= 64.dp) cellDp else 64.dp
    Row(horizontalArrangement = Arrangement.spacedBy(gapDp.dp), verticalAlignment = Alignment.Top) {
        shown.forEachIndexed { i, m ->
            val more = i == shown.lastIndex && media.size > shown.size
            // The overflow cell carries the caller's fixed tag; thumbnails are tagged by entry id.
            val tag = if (more) overflowTag else "home-photo-${m.id}"
            // The lambda is re-created whenever any captured value changes, so a reused slot never
            // opens a stale entry.
            val onClick = remember(more, onMore, onOpen, m) {
                {
                    if (more) {
                        onMore()
                    } else {
                        onOpen(m)
                    }
                    Unit
                }
            }
            // clip comes before clickable, so the click ripple stays inside the rounded shape.
            Box(
                modifier = Modifier
                    .size(cell)
                    .clip(Radii.sm)
                    .testTag(tag)
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.TopStart
            ) {
                // The thumbnail is drawn on the overflow cell too, where the translucent overlay
                // dims it.
                Thumb(m.thumbUrl, Modifier.fillMaxSize())
                // Shorts are marked with ▶ in the top-end corner.
                if (m.kind == "short" || m.sharedKind == "short") {
                    Text(
                        "▶",
                        color = C.onBlue,
                        style = Txt.xs,
                        modifier = Modifier.align(Alignment.TopEnd)
                            .padding(3.dp)
                            .background(C.navy.copy(alpha = 0.55f), Radii.sm)
                            .padding(horizontal = 3.dp)
                    )
                }
                if (more) {
                    // The "+N": photos not shown plus the one under this tile; tap → onMore.
                    Box(
                        Modifier.fillMaxSize()
                            .background(C.navy.copy(alpha = 0.55f), RectangleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // For example, 10 entries in 4 cells shows "+7": the 6 hidden entries plus
                        // the one under the tile.
                        Text(
                            "+${media.size - shown.size + 1}",
                            color = C.onBlue,
                            fontWeight = FontWeight.Bold,
                            style = Txt.md
                        )
                    }
                }
            }
        }
    }
}
