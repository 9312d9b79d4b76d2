/*
 * Renders the editable body of a day-log sheet: a flow picker, a pain slider, symptom and mood
 * chips, a note field, and save and delete buttons. The caller owns every value as a state holder,
 * and each control writes straight into its holder, so the sheet keeps no state of its own. Save
 * and delete run on the caller's coroutine scope. They receive the day, the context, the shared
 * error holder and the onSaved callback.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.CycleApi
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.fieldColors

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This is a ColumnScope extension, so it must be called inside a Column and its pieces stack in
 * that Column. The delete button is shown only when existing is non-null.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.DayLogSheetBody(
    error: MutableState<String?>,
    flow: MutableIntState,
    pain: MutableFloatState,
    symptoms: MutableState<Set<String>>,
    mood: MutableState<Set<String>>,
    note: MutableState<String>,
    existing: CycleApi.Day?,
    scope: CoroutineScope,
    ctx: Context,
    d: LocalDate,
    onSaved: () -> Unit,
) {
    // The banner appears only while error.value is non-null, so setting it back to null hides it.
    error.value?.let { Banner(it, BannerTone.Danger) }
    Text(stringResource(R.string.mobile_cycFlow), style = Txt.label, color = C.muted)
    Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.Top) {
        // The index i into FLOW_LABELS is the value stored in flow, so the list order decides
        // which integer each label stands for.
        FLOW_LABELS.forEachIndexed { i, labelRes ->
            val active = flow.intValue == i
            // Every option has weight 1, so the options split the row evenly. The clip comes
            // before the RectangleShape background, so the fill stays inside the rounded Radii.md
            // outline. Tapping an option sets flow to its index.
            Column(
                Modifier
                    .weight(1f)
                    .clip(Radii.md)
                    .background(if (active) C.periodSoft else C.surface, RectangleShape)
                    .border(1.dp, if (active) C.period else C.border, Radii.md)
                    .clickable { flow.intValue = i }
                    .padding(vertical = S.sm),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // The number of drops is the index capped at 4. Index 0 shows no drops and a
                    // muted close icon, index 2 shows two drops, and any index above 4 still shows
                    // four.
                    repeat(minOf(i, 4)) { Icon(Ink.waterDrop, contentDescription = null, Modifier.size(10.dp), tint = C.period) }
                    if (i == 0) Icon(Ink.close, contentDescription = null, Modifier.size(10.dp), tint = C.muted)
                }
                Text(
                    stringResource(labelRes),
                    style = Txt.xs,
                    color = if (active) C.period else C.ink,
                    maxLines = 1,
                )
            }
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(stringResource(R.string.mobile_cycPain), style = Txt.label, color = C.muted, modifier = Modifier.weight(1f))
        // toInt truncates, so 6.9 would read "6/10". The value turns redText from 7 upward.
        Text(
            "${pain.floatValue.toInt()}/10",
            style = Txt.mono,
            color = if (pain.floatValue >= 7f) C.redText else C.ink,
        )
    }
    // With a range of 0 to 10 and steps = 9, the slider has 11 stops, one for each whole number.
    // This keeps pain whole, so the truncated label above matches the value.
    Slider(
        value = pain.floatValue,
        onValueChange = { pain.floatValue = it },
        valueRange = 0f..10f,
        steps = 9,
        colors = SliderDefaults.colors(
            thumbColor = C.period,
            activeTrackColor = C.period,
            inactiveTrackColor = C.border,
        ),
    )

    Text(stringResource(R.string.mobile_cycSymptoms), style = Txt.label, color = C.muted)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalArrangement = Arrangement.spacedBy(S.xs)) {
        DaySymptomChips(symptoms)
    }

    Text(stringResource(R.string.mobile_cycMood), style = Txt.label, color = C.muted)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalArrangement = Arrangement.spacedBy(S.xs)) {
        DayMoodChips(mood)
    }

    OutlinedTextField(
        value = note.value,
        onValueChange = { note.value = it },
        modifier = Modifier.fillMaxWidth(),
        textStyle = Txt.body,
        label = { Text(stringResource(R.string.mobile_cycNote)) },
        minLines = 2,
        colors = fieldColors(),
    )

    // When existing is null, the save button's Box takes the full row. When the delete button is
    // also shown, each Box takes half.
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
        Box(Modifier.weight(1f)) {
            PrimaryButton(
                stringResource(R.string.common_save),
                onClick = {
                    scope.launch {
                        // The state holders are passed rather than their values, so saveDayLog
                        // sees whatever they contain when the coroutine runs.
                        saveDayLog(ctx, d, flow, pain, symptoms, mood, note, onSaved, error)
                    }
                },
            )
        }
        // Delete is offered only when the sheet opened on an existing day entry.
        if (existing != null) {
            Box(Modifier.weight(1f)) {
                DangerButton(
                    stringResource(R.string.common_delete),
                    onClick = {
                        scope.launch {
                            deleteDayLog(ctx, d, onSaved, error)
                        }
                    },
                )
            }
        }
    }
}
