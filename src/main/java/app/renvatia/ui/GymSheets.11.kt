/*
 * Renders one logged workout as a tappable card: a summary row with date, duration, working-set
 * count, PR badge and volume, which expands on tap to list the sets grouped by exercise. Two
 * remembered flags drive it: open toggles the detail section and the delete button, and confirming
 * shows the confirmation dialog. The delete button appears only when a callback is supplied, and
 * the callback runs only from the dialog's confirm button.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.chunky
import java.time.LocalDate

@Composable
private fun WorkoutRow(workout: GymApi.Workout, onDelete: (() -> Unit)? = null) {
    // Both flags come from remember with no key, so they reset whenever the row leaves
    // composition.
    var open by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().chunky(16.dp, onClick = { open = !open }).padding(horizontal = S.md, vertical = S.sm)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(workout.name, color = C.ink, fontWeight = FontWeight.SemiBold, style = Txt.body)
                // listOfNotNull drops parts that can't be produced: a day string that fails to
                // parse becomes null through runCatching, and a null minutes result omits the
                // duration. The set count excludes warmups, so five sets with two warmups show 3
                // followed by the lowercased sets label.
                Text(
                    listOfNotNull(
                        runCatching { shortDate(LocalDate.parse(workout.day)) }.getOrNull(),
                        minutes(workout)?.let { stringResource(R.string.mobile_gymMinutes, it.toString()) },
                        "${workout.sets.count { !it.warmup }} ${stringResource(R.string.mobile_gymSets).lowercase()}",
                    ).joinToString(" · "),
                    color = C.muted, style = Txt.xs,
                )
            }
            // The record badge appears only for a positive PR count.
            if (workout.prs > 0) {
                MonoText(Mono.record, workout.prs.toString(), modifier = Modifier.padding(end = S.sm), style = Txt.sm, fontWeight = FontWeight.Bold)
            }
            // "%,.0f" rounds to whole kilograms and adds grouping separators for the default
            // locale, e.g. 12345.6 becomes "12,346" in an English locale.
            Text(
                stringResource(R.string.mobile_gymVolume) + " " + "%,.0f".format(workout.volumeKg) + " kg",
                color = C.blueText, fontWeight = FontWeight.SemiBold, style = Txt.xs,
            )
        }

        if (open) {
            // groupBy keeps exercises in the order they first appear and keeps the sets in order
            // within each group; each header uses the first set's name.
            val byExercise = workout.sets.groupBy { it.exercise }
            byExercise.forEach { (_, sets) ->
                Text(sets.first().name, color = C.ink, fontWeight = FontWeight.SemiBold, style = Txt.sm, modifier = Modifier.padding(top = S.xs))
                Text(
                    sets.joinToString("  ") { s ->
                        (if (s.pr) "★" else "") + when {
                            // The first matching branch wins. Weight with reps shows the
                            // kg-formatted weight times reps, reps alone shows as "×8", seconds
                            // alone as "45s", and a set with none of these shows a check mark.
                            s.weightKg != null && s.reps != null -> "${kg(s.weightKg)}×${s.reps}"
                            s.reps != null -> "×${s.reps}"
                            s.seconds != null -> "${s.seconds}s"
                            else -> "✓"
                        }
                    },
                    color = C.textMid, style = Txt.mono,
                )
            }
        }
        if (open && onDelete != null) {
            Row(Modifier.fillMaxWidth().padding(top = S.sm), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                SmallButton(stringResource(R.string.common_delete), { confirming = true }, danger = true, icon = Ink.delete)
            }
        }
    }
    // Confirming clears the flag before invoking onDelete. Dismissing or cancelling only closes
    // the dialog.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = { TextButton(onClick = { confirming = false; onDelete?.invoke() }) { Text(stringResource(R.string.common_delete), color = C.coral, fontWeight = FontWeight.Bold) } },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text(stringResource(R.string.common_cancel)) } },
            text = { Text(stringResource(R.string.mobile_confirmDeleteBody), color = C.textMid, style = Txt.sm) },
            containerColor = C.surface,
        )
    }
}
