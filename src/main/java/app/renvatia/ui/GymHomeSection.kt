/*
 * Draws the gym card on the home screen for one day. It shows a loading indicator until the day
 * arrives. After that it shows the scheduled routine with its exercise summary, or a message
 * saying why nothing is scheduled, then a done marker and a row of action buttons. The plan state
 * separates "no routines at all" from "no routine today". The choosing flag is only ever set to
 * true here, and every action goes back to the caller through the callbacks.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton

@Composable
fun ColumnScope.GymHomeSection(
    day: GymApi.Day?,
    plan: MutableState<GymApi.Plan?>,
    onFree: () -> Unit,
    onPlan: () -> Unit,
    onResume: (String?, GymApi.Routine?) -> Unit,
    onStart: (GymApi.Routine) -> Unit,
    choosing: MutableState<Boolean>,
) {
    Column(
        Modifier.padding(horizontal = S.md).padding(bottom = S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        val d = day
        if (d == null) {
            GameLoading()
        } else {
            // First workout of the day that has not been finished yet
            val resumable = d.workouts.firstOrNull { it.second == null }
            val r = d.routine
            // Empty both while the plan is still null and when the loaded plan has no routines.
            val routines = plan.value?.routines ?: emptyList()
            // A day with one finished and one unfinished workout shows the done marker and the
            // resume button together.
            val todayDone = d.workouts.any { it.second != null }

            if (r != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to blue when gymColor returns null for the routine's colour.
                    val c = gymColor(r.color) ?: C.blue
                    Box(Modifier.size(12.dp).clip(CircleShape).background(c))
                    Text(r.name, Modifier.weight(1f), style = Txt.h3, color = C.ink, fontWeight = FontWeight.Bold)
                    if (d.moved) {
                        Text(stringResource(R.string.mobile_gymMoveDay), style = Txt.xs, color = C.yellowText)
                    }
                }
                Text(
                    r.items.joinToString(" · ") {
                        val name = it.info?.name ?: it.exercise
                        // Prefers repsMax, then repsMin, then seconds with an "s" suffix, else
                        // nothing. For example, sets 3, no repsMax, repsMin 8 gives "3×8", and
                        // sets 4 with only seconds 45 gives "4×45s".
                        val reps = it.repsMax ?: it.repsMin ?: it.seconds?.let { s -> "${s}s" } ?: ""
                        "$name ${it.sets}×$reps"
                    },
                    style = Txt.xs, color = C.textMid, maxLines = 3, overflow = TextOverflow.Ellipsis,
                )
            } else {
                // While the plan is still null, this stays false, so the not-today text is shown.
                val noPlanYet = plan.value != null && routines.isEmpty()
                Text(
                    stringResource(if (noPlanYet) R.string.mobile_gymNoPlanYet else R.string.mobile_gymNotToday),
                    style = Txt.sm, color = C.textMid,
                )
            }
            if (todayDone) {
                Text("✓ ${stringResource(R.string.mobile_gymDone)}", style = Txt.sm, color = C.green, fontWeight = FontWeight.SemiBold)
            }

            Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    // The first match wins: resume an unfinished workout, then start today's
                    // routine, then set choosing to true so the caller can offer the plan's
                    // routines, else start a free workout.
                    when {
                        resumable != null -> PrimaryButton(
                            stringResource(R.string.mobile_gymResume), { onResume(resumable.first, r) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Disabled when the routine has no items; the hint below explains why.
                        r != null -> PrimaryButton(
                            "▶  ${stringResource(R.string.mobile_gymStart)}", { onStart(r) },
                            enabled = r.items.isNotEmpty(), modifier = Modifier.fillMaxWidth(),
                        )
                        routines.isNotEmpty() -> PrimaryButton(
                            "▶  ${stringResource(R.string.mobile_gymStart)}", { choosing.value = true },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        else -> PrimaryButton("▶  ${stringResource(R.string.mobile_gymFree)}", onFree, modifier = Modifier.fillMaxWidth())
                    }
                }
                // A free-workout button is added only when the primary button is not already one.
                // Make-routine appears only once the plan is loaded and has no routines. Nothing
                // extra is shown while resuming or while the plan is null.
                if (resumable == null && (r != null || routines.isNotEmpty())) {
                    SecondaryButton(stringResource(R.string.mobile_gymFree), onFree)
                } else if (resumable == null && plan.value != null) {
                    SecondaryButton(stringResource(R.string.mobile_gymMakeRoutine), onPlan)
                }
            }
            // Shown alongside the disabled start button.
            if (r != null && r.items.isEmpty()) {
                Text(stringResource(R.string.mobile_gymEmptyRoutine), style = Txt.xs, color = C.muted)
            }
        }
    }
}
