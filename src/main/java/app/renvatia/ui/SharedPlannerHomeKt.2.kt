/*
 * Renders a shared planner summary as a column of Compose blocks: an optional banner, a row of
 * three count tiles, a list of circle and date entries, and one progress card per saving goal. All
 * data comes from the passed Summary, and nothing is held as state here. Taps are not handled
 * locally but passed out through the open callback, either directly or via savingGoal. The
 * composable emits its blocks as siblings with no wrapping layout, so the caller's container
 * decides how they stack.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.SharedPlannerApi
import app.renvatia.ui.kit.chunky
import java.text.NumberFormat

// Planner summary: days-together banner, count tiles, upcoming entries and saving goals.
@Composable
fun PlannerSummaryContent(
    s: SharedPlannerApi.Summary,
    open: (String, Any?, Any?) -> Unit,
) {
    // Days-together banner, shown only when the summary carries a count.
    s.daysTogether?.let { together ->
        Row(Modifier.fillMaxWidth().chunky(radius = 16.dp).padding(S.md),
            horizontalArrangement = Arrangement.spacedBy(S.md), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(48.dp).clip(CircleShape).background(C.raise), contentAlignment = Alignment.Center) {
                Icon(Ph.heartFill, null, tint = C.iconTone, modifier = Modifier.size(26.dp))
            }
            // The count is formatted with the device's default locale, so 1234 shows as "1,234" in
            // English or "1.234" in German.
            Text(stringResource(R.string.mobile_srTogether, NumberFormat.getNumberInstance().format(together)), style = Txt.h3, color = C.ink, fontWeight = FontWeight.Bold)
        }
    }
    // Each tile gets weight 1f, so the three split the row width equally.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
        // The pending label takes a value; format it empty and strip the separator to get a bare caption.
        SummaryTile(s.unfinished.toString(), stringResource(R.string.mobile_ptPending, "").trim().trimEnd(':', '·').trim(), Modifier.weight(1f))
        SummaryTile(s.today.toString(), stringResource(R.string.mobile_ptToday), Modifier.weight(1f))
        // This count comes from s.upcoming, while the rows below are drawn from s.circles and
        // s.dates.
        SummaryTile(s.upcoming.size.toString(), stringResource(R.string.mobile_phUpcoming), Modifier.weight(1f))
    }
    // The header and the group below use the same test, so both appear or neither does; with
    // upcoming empty and dates non-empty, only date rows show.
    if (s.upcoming.isNotEmpty() || s.dates.isNotEmpty()) {
        Text(stringResource(R.string.mobile_phUpcoming), style = Txt.label, color = C.muted)
    }
    if (s.upcoming.isNotEmpty() || s.dates.isNotEmpty()) {
        FormGroup {
            // Circle rows are keyed by circle id, and tapping one hands the open callback and the
            // id to savingGoal.
            s.circles.forEach { c ->
                EntryRow("home.circle:${c.id}", app.renvatia.core.kernel.ReminderMark.Task, c.name, c.nextLabel?.let { relLabel(it) }, null) {
                    savingGoal(open, c.id)
                }
            }
            // Date keys append the index, so two dates on the same day still get distinct keys;
            // these rows pass no tap action.
            s.dates.forEachIndexed { i, c ->
                EntryRow(
                    "home.date:${c.day}:$i",
                    app.renvatia.core.kernel.ReminderMark.Pill,
                    c.label,
                    stringResource(R.string.mobile_upPill, c.name),
                    null,
                )
            }
        }
    }
    // Tapping a goal card opens the "saving" destination with the goal id.
    s.goals.forEach { g ->
        Column(Modifier.fillMaxWidth().chunky(radius = 16.dp) { open("saving", g.id, null) }.padding(S.sm),
            verticalArrangement = Arrangement.spacedBy(S.xs)) {
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
                Icon(Ph.piggyBank, null, tint = C.iconTone, modifier = Modifier.size(20.dp))
                // Weight 1f gives the title the leftover width, which pushes the percentage to the
                // row's end, and long titles stay on one line.
                Text(g.title, style = Txt.body, color = C.ink, modifier = Modifier.weight(1f), maxLines = 1)
                Text("${g.percent}%", style = Txt.h3, color = C.blueText, fontWeight = FontWeight.Bold)
            }
            Box(Modifier.fillMaxWidth().height(8.dp).clip(Radii.pill).background(C.raise)) {
                // The fill width is percent over 100, clamped to 0..1: 45 fills 0.45 of the track,
                // 130 fills it completely and -5 leaves it empty.
                Box(Modifier.fillMaxWidth((g.percent / 100f).coerceIn(0f, 1f)).fillMaxHeight().clip(Radii.pill).background(C.accent))
            }
        }
    }
}
