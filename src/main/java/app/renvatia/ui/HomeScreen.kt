/*
 * Draws a tappable activity grid for the 180 days ending today in a given time zone, and a heading
 * row with an icon, title, optional subtitle and optional trailing content. ActivityHeatmap builds
 * the list of date keys and a date-to-day lookup, then hands both to drawActivityCells for
 * painting. Its tap handler maps a touch point back to a date with the same 26-by-7 geometry, so
 * the two grid calculations must stay identical. The last tapped cell's summary is kept in state
 * and shown in the text strip below the grid.
 */
package app.renvatia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Composable
private fun ActivityHeatmap(days: List<HomeApi.ActivityDay>, zoneId: String) {
        // If two entries share a date, associateBy keeps the later one.
        val byDate = remember(days) {
            days.associateBy { it.date }
        }
        // The names are read here during composition because the tap lambda below is not
        // composable and cannot call stringResource itself.
        val localizedStoriesName = stringResource(R.string.nav_stories)
        val localizedChaptersName = stringResource(R.string.nav_chapters)
        // Today's date in the given time zone.
        val todayIso = remember(zoneId) {
            SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone(zoneId) }
                .format(Date())
        }
        // The date is parsed and formatted in UTC, so each step back is exactly 86,400,000 ms and
        // no daylight-saving shift can repeat or skip a date. Index 0 is the oldest day and index
        // 179 is today.
        val gridDates = remember(todayIso) {
            // 180 days back from `todayIso`, formatted back into ISO dates.
            val gridFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }  // pure date arithmetic
            val todayUtc = gridFmt.parse(todayIso)!!
            val origin = todayUtc.time
            (179 downTo 0).map { d ->
                gridFmt.format(Date(origin - d * 86_400_000L))
            }
        }
        // The floor of 1 stops the alpha division in drawActivityCells from dividing by zero when
        // the list is empty or every count is 0.
        val maxCount = days.maxOfOrNull { it.count }?.coerceAtLeast(1) ?: 1

        val blue = C.blue
        val yellow = C.yellow
        val emptyCellColor = if (C.isDark()) C.ink.copy(alpha = 0.12f) else C.ink.copy(alpha = 0.07f)
        // Transient selection for tap-to-inspect.
        val selected = remember { mutableStateOf<String?>(null) }

        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(106.dp)
                    .padding(S.sm)
                    .pointerInput(gridDates) {
                        // This geometry must match drawActivityCells. For example, with a 362 px
                        // width and 2 px gaps, cellPx = (362 - 50) / 26 = 12. A tap at x = 30
                        // gives 30 / 14 = 2.1, so it falls in column 2.
                        detectTapGestures { tap ->
                            val cols = 26
                            val rows = 7
                            val cellPx = (size.width - 2.dp.toPx() * (cols - 1)) / cols
                            val col = (tap.x / (cellPx + 2.dp.toPx())).toInt().coerceIn(0, cols - 1)
                            val row = (tap.y / (cellPx + 2.dp.toPx())).toInt().coerceIn(0, rows - 1)
                            // Cells run column by column, so today (index 179) sits at column 25,
                            // row 4. The last two slots of that column hold no date, and the index
                            // check ignores taps on them.
                            val idx = col * rows + row
                            if (idx in gridDates.indices) {
                                val date = gridDates[idx]
                                val cell = byDate[date]
                                // A day with no activity shows only the date. Otherwise the
                                // summary lists only the kinds with a nonzero count.
                                selected.value = if (cell == null || cell.count == 0) {
                                    "$date."
                                } else {
                                    val parts = listOfNotNull(
                                        cell.lifeCount
                                            .takeIf { it > 0 }
                                            ?.let { "$it $localizedChaptersName" },
                                        cell.storyCount
                                            .takeIf { it > 0 }
                                            ?.let { "$it $localizedStoriesName" },
                                    )
                                    "$date: ${parts.joinToString(" ")}"
                                }
                            }
                        }
                    },
            ) {
                drawActivityCells(gridDates, byDate, emptyCellColor, blue, yellow, maxCount, this)
            }
            // Tooltip strip — surfaces the last tapped cell or the total
            // entry count when nothing is tapped yet.
            val total = days.sumOf { it.count }
            // The selection is remembered without a key, so the last tapped text stays after the
            // data changes.
            val cellTag = selected.value
            val shown = cellTag ?: "$total ${stringResource(R.string.activity_entries)}"
            Text(
                shown,
                modifier = Modifier.padding(horizontal = S.md, vertical = S.sm),
                color = C.muted,
                style = Txt.xs,
            )
        }
    }

/**
 * This paints one rounded square for each grid date, using the same 26-by-7 column-major layout
 * the tap handler inverts.
 */
private fun drawActivityCells(
    gridDates: List<String>,
    byDate: Map<String, HomeApi.ActivityDay>,
    emptyCellColor: Color,
    blue: Color,
    yellow: Color,
    maxCount: Int,
    canvas: DrawScope,
) {
    with(canvas) {
        val cols = 26
        val rows = 7
        val cellPx = (size.width - 2.dp.toPx() * (cols - 1)) / cols
        gridDates.forEachIndexed { index, date ->
            val cell = byDate[date]
            val count = cell?.count ?: 0
            val col = index / rows
            val row = index % rows
            val x = (2.dp.toPx() + cellPx) * col
            val y = (2.dp.toPx() + cellPx) * row
            val lifeCount = cell?.lifeCount ?: 0
            val storyCount = cell?.storyCount ?: 0
            // Only chapters gives blue, only stories gives yellow, and any other nonzero mix gives
            // a half-and-half blend.
            val base = when {
                count == 0 -> emptyCellColor
                lifeCount > 0 && storyCount == 0 -> blue
                storyCount > 0 && lifeCount == 0 -> yellow
                else -> lerp(yellow, blue, 0.5f)
            }
            // Opacity: floor at 0.3, ceiling at 1.0, scaled by count / maxCount.
            val color = if (count == 0) emptyCellColor
                else base.copy(alpha = count.toFloat() / maxCount * 0.7f + 0.3f)
            // Example: with maxCount 4 and count 2, alpha is 2 / 4 * 0.7 + 0.3 = 0.65. A day at
            // the maximum count gets full opacity.
            drawRoundRect(
                color = color,
                topLeft = Offset(x, y),
                size = Size(cellPx, cellPx),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
            )
        }
    }
}

@Composable
fun BandHeading(
    kind: String,
    title: String,
    subtitle: String?,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = S.md, vertical = S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Any kind not listed here, including an empty string, falls back to the bookmark icon.
        val icon = when (kind) {
            "stories" -> Ph.images
            "shares" -> Ph.tray
            "day" -> Ph.rows
            "where" -> Ph.mapPin
            "chapters" -> Ph.bookOpenText
            else -> Ph.bookmarkSimple
        }
        Icon(icon, null, Modifier.size(24.dp), tint = C.blueText)
        // The weight gives the text column all the width left over, which pushes the trailing
        // content to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                title,
                color = C.ink,
                style = Txt.h3,
                maxLines = 1,
            )
            // With no subtitle, the title is the column's only line.
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = C.muted,
                    style = Txt.xs,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The trailing slot is optional, and when it is null the row ends with the text column.
        trailing?.invoke()
    }
}
