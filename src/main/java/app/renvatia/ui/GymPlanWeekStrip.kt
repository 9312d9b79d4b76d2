/*
 * Draws a horizontally scrolling strip of the fourteen days that start at todayDate, so the last
 * cell is 13 days later. Each cell shows the weekday, the day of the month and the routine planned
 * for that date. The routine comes from plan.moves when the date's ISO string is a key there, and
 * otherwise from plan.week by day number. Moved days get a thicker warning-colored border, and
 * tapping a cell stores its date in moveDate.
 */
package app.renvatia.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.renvatia.net.GymApi

import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

@Composable
internal fun ColumnScope.GymPlanWeekStrip(todayDate: LocalDate, plan: GymApi.Plan, moveDate: MutableState<LocalDate?>) {
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = S.md).padding(bottom = S.md),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        (0 until 14).forEach { i ->
            val d = todayDate.plusDays(i.toLong())
            // LocalDate.toString yields the ISO yyyy-MM-dd form, which is the key plan.moves is
            // read with.
            val ymd = d.toString()
            // Presence of the key alone marks a move, so a moved date whose id matches no routine
            // still gets the warning border but shows a dash.
            val moved = plan.moves.containsKey(ymd)
            val rid = if (moved) plan.moves[ymd] else plan.week[d.dayOfWeek.value]
            val rt = plan.routines.firstOrNull { it.id == rid }
            Column(
                Modifier.width(54.dp).clip(Radii.sm)
                    .border(if (moved) 1.5.dp else 0.5.dp, if (moved) C.warning else C.border, Radii.sm)
                    .clickable(enabled = plan.routines.isNotEmpty()) { moveDate.value = d }
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
            ) {
                // Some locales end short day names with a period, so trailing dots are stripped to
                // fit the 54dp cell.
                Text(d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()).trimEnd('.'),
                    color = C.muted, style = Txt.xs)
                Text(d.dayOfMonth.toString(), color = C.ink, fontWeight = FontWeight.SemiBold, style = Txt.sm)
                // Names are cut to their first five characters, so "Upper Body" shows as "Upper".
                // Days without a routine show a muted dash.
                Text(rt?.name?.take(5) ?: "—",
                    color = if (rt != null) gymColor(rt.color) ?: C.ink else C.muted,
                    style = Txt.xs, maxLines = 1)
            }
        }
    }
}
