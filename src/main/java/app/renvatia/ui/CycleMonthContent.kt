/*
 * Renders one month of a cycle calendar inside a Column. A header's arrows move the shared month
 * state back or forward, a Sunday-first row shows weekday initials, and a grid shows the days as
 * circles. Each day cell looks up its logged flow in flows by its ISO date string and checks the
 * forecast ranges to choose its background, border and text style. Changing month.value recomposes
 * the whole grid, and tapping a day that is today or earlier passes that date to onLog.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.renvatia.net.CycleApi

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * Month calendar: a header with month navigation, the weekday initials and the day grid
 * coloured by logged flow, predicted period and fertile window.
 */
@Composable
internal fun ColumnScope.CycleMonthContent(
    locale: Locale,
    month: MutableState<YearMonth>,
    flows: Map<String, Int>,
    forecast: CycleApi.Forecast,
    today: LocalDate,
    onLog: (LocalDate) -> Unit,
) {
    // Month header
    Row(
        Modifier.fillMaxWidth().padding(horizontal = S.sm, vertical = S.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Writing month.value replaces the shared state, so the title and the grid below recompose
        // for the new month.
        Icon(
            Ink.chevronLeft,
            null,
            modifier = Modifier.clip(CircleShape)
                .clickable { month.value = month.value.minusMonths(1) }.padding(S.xs),
            tint = C.muted,
        )
        Text(
            "${month.value.month.getDisplayName(TextStyle.FULL, locale)} ${month.value.year}",
            style = Txt.md, color = C.ink, modifier = Modifier.weight(1f), textAlign = TextAlign.Center,
        )
        Icon(
            Ink.chevronRight,
            null,
            modifier = Modifier.clip(CircleShape)
                .clickable { month.value = month.value.plusMonths(1) }.padding(S.xs),
            tint = C.muted,
        )
    }
    // Weekday header — Sunday first
    Row(Modifier.fillMaxWidth().padding(horizontal = S.xs)) {
        for (i in 0..6) {
            // DayOfWeek numbers run from Monday=1 to Sunday=7, so column 0 maps to 7 (Sunday) and
            // columns 1–6 map to Monday–Saturday. This matches the grid offset computed below.
            val dow = if (i == 0) 7 else i
            Text(
                DayOfWeek.of(dow).getDisplayName(TextStyle.NARROW, locale),
                style = Txt.xs, color = C.muted,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f),
            )
        }
    }
    // Day grid
    val firstOfMonth = month.value.atDay(1)
    // dayOfWeek.value runs 1..7 with Sunday as 7, and modulo 7 turns Sunday into 0. For example, a
    // month starting on a Wednesday (3) gets three leading blank cells.
    val firstDow = firstOfMonth.dayOfWeek.value % 7   // Sun=0
    val cells = firstDow + month.value.lengthOfMonth()
    // Rounds up to whole weeks. With 3 leading blanks and 31 days, cells is 34 and rows is
    // (34+6)/7 = 5; a cells value of 36 would give 6 rows.
    val rows = (cells + 6) / 7
    Column(verticalArrangement = Arrangement.spacedBy(S.xs), modifier = Modifier.padding(S.xs)) {
        for (r in 0 until rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                for (c in 0..6) {
                    val idx = r * 7 + c
                    // day is the zero-based day of the month. It is negative in the leading blanks
                    // and reaches or exceeds the month length in the trailing ones.
                    val day = idx - firstDow
                    Box(
                        Modifier.weight(1f).aspectRatio(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Blank cells still keep their weighted square Box, so the seven columns
                        // stay aligned.
                        if (day < 0 || day >= month.value.lengthOfMonth()) return@Box
                        val date = firstOfMonth.plusDays(day.toLong())
                        val iso = date.toString()
                        // Keys are yyyy-MM-dd strings from LocalDate.toString, and a missing date
                        // counts as zero flow.
                        val flow = flows[iso] ?: 0
                        val fertile = inRange(date, forecast.fertileFrom, forecast.fertileTo)
                        // A day with logged flow is never marked predicted, so logged data takes
                        // over from the forecast.
                        val predicted = flow == 0 && inRange(date, forecast.nextStart, forecast.nextEnd)
                        val bg = when {
                            // Opacity rises by 0.18 per level above 2: flow 2 gives 0.45, 3 gives
                            // 0.63 and 4 gives 0.81. The order of the branches makes logged flow
                            // beat predicted, and predicted beat fertile.
                            flow >= 2 -> C.period.copy(alpha = 0.45f + (flow - 2) * 0.18f)
                            flow == 1 -> C.periodSoft
                            predicted -> C.periodSoft
                            fertile -> C.fertileSoft
                            else -> C.surface
                        }
                        val isToday = date == today
                        // Today's 2dp border takes precedence. The 1dp predicted border is added
                        // only when the day is not today.
                        val cellMod = Modifier.fillMaxSize().clip(CircleShape).background(bg)
                            .then(if (isToday) Modifier.border(2.dp, C.ink, CircleShape) else Modifier)
                            .then(if (predicted && !isToday) Modifier.border(1.dp, C.period, CircleShape) else Modifier)
                        // Future dates are drawn but not clickable, so onLog only ever receives
                        // today or an earlier date.
                        Box(
                            cellMod.clickable(enabled = !date.isAfter(today)) { onLog(date) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "${date.dayOfMonth}",
                                style = Txt.sm,
                                fontWeight = if (isToday || iso == forecast.ovulation) FontWeight.Bold else FontWeight.Normal,
                                color = if (flow >= 3) C.onBlue else if (date.isAfter(today)) C.muted else C.ink,
                            )
                            // ovulation is compared as a string against the cell's ISO date, so it
                            // must use the same format to match.
                            if (iso == forecast.ovulation) {
                                Box(
                                    Modifier.align(Alignment.BottomCenter).padding(bottom = S.xs)
                                        .size(4.dp).clip(CircleShape).background(C.fertile),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
