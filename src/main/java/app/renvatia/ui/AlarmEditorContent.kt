/*
 * Lays out the alarm editor as a height-capped, scrollable list of sections, from the header down
 * to the actions. The caller owns all editing state. Each section gets only the states it edits,
 * while the actions section gets all of them, so Save sees current values.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renvatia.alarm.Alarm
import java.time.DayOfWeek

@Composable
fun ColumnScope.AlarmEditorContent(
    isNew: Boolean,
    time: TimePickerState,
    context: Context,
    alarm: Alarm,
    onDismiss: () -> Unit,
    days: MutableState<Set<DayOfWeek>>,
    label: MutableState<String>,
    sound: MutableState<String?>,
    soundOpen: MutableState<Boolean>,
    vibrate: MutableState<Boolean>,
    gradual: MutableState<Boolean>,
    snooze: MutableIntState,
) {
    // Height is capped; the list scrolls when the items don't fit
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 760.dp).padding(horizontal = S.md), verticalArrangement = Arrangement.spacedBy(S.sm)) {
        // The item order here is the on-screen order; the actions item stays last so its buttons
        // sit below every field.
        item { AlarmHeaderItem(isNew) }
        item(content = AlarmEditorTimePickerItem(time))
        item(content = AlarmEditorDaysItem(days))
        item { AlarmLabelItem(label) }
        // soundOpen goes only to the sound section and is never passed to save, so it affects
        // display only and is not stored with the alarm.
        item { AlarmSoundItem(sound, soundOpen, vibrate, gradual) }
        item { AlarmSnoozeItem(snooze) }
        // These are the same state objects the sections above mutate, so edits made anywhere in
        // the list reach Save without any copying.
        item { AlarmActionsItem(isNew, context, alarm, onDismiss, time, days, label, sound, vibrate, snooze, gradual) }
    }
}
