/*
 * Lists a plan's routines as tappable rows, each with a color dot, name, exercise summary and item
 * count, or a placeholder when there are none. A tap stores the routine in the caller's editing
 * state. As a ColumnScope extension, it must run inside a Column.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.GymApi

import kotlin.collections.joinToString

/**
 * The card body: one row per routine; a tap selects it for editing. Each row's summary
 * lists its exercises by catalog name, falling back to the exercise id.
 */
@Composable
fun ColumnScope.GymPlanRoutineList(plan: GymApi.Plan, editing: MutableState<GymApi.Routine?>) {
    // Rows follow the plan's own routine order, with no sorting or filtering.
    plan.routines.forEach { routine ->
        Row(
            Modifier.fillMaxWidth().clickable { editing.value = routine }
                .padding(horizontal = S.md, vertical = S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot uses C.blue when gymColor gives null for the routine's color.
            Box(
                Modifier.size(12.dp).clip(CircleShape)
                    .background(gymColor(routine.color) ?: C.blue),
            )
            // Weight lets the text take the width left over by the dot and count, so long text
            // shrinks rather than pushing the count aside.
            Column(Modifier.weight(1f)) {
                Text(routine.name, style = Txt.body, color = C.ink, fontWeight = FontWeight.SemiBold)
                // For an item with info named Squat and one without info but with exercise id x,
                // this gives "Squat · x".
                val summary = routine.items.joinToString(" · ") { it.info?.name ?: it.exercise }
                // No items, or blank names, show a dash.
                Text(
                    summary.ifBlank { "—" },
                    style = Txt.xs, color = C.muted,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // This counts items, so a repeated exercise counts twice.
            Text("${routine.items.size}", style = Txt.sm, color = C.muted)
        }
    }
    // The placeholder shows only for an empty plan, below any rows.
    if (plan.routines.isEmpty()) {
        Text(
            stringResource(R.string.common_nothingYet), Modifier.padding(S.md),
            style = Txt.sm, color = C.muted,
        )
    }
}
