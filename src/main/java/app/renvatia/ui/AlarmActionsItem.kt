/*
 * Renders the editor's bottom row of buttons. Delete removes the alarm by id through AlarmStore
 * and then calls onDismiss. Save hands every edited state to save, along with isNew, the original
 * alarm and onDismiss.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.alarm.Alarm
import app.renvatia.alarm.AlarmStore
import app.renvatia.core.design.R
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.PrimaryButton
import java.time.DayOfWeek

/* -------- Save / Delete -------- */
@Composable
fun LazyItemScope.AlarmActionsItem(
    isNew: Boolean,
    context: Context,
    alarm: Alarm,
    onDismiss: () -> Unit,
    time: TimePickerState,
    days: MutableState<Set<DayOfWeek>>,
    label: MutableState<String>,
    sound: MutableState<String?>,
    vibrate: MutableState<Boolean>,
    snooze: MutableIntState,
    gradual: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth().padding(top = S.sm, bottom = S.xl),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Delete appears only when isNew is false. For a new alarm, Save is the only button and
        // its weight of 1f makes it fill the row; with two buttons, the row is split evenly.
        if (!isNew) {
            // The store call runs before onDismiss, so the editor is dismissed only after the
            // delete call returns.
            DangerButton(stringResource(R.string.common_delete), onClick = {
                AlarmStore.delete(context, alarm.id)
                onDismiss()
            }, modifier = Modifier.weight(1f))
        }
        // The states are read when the button is clicked, so save gets whatever the sections above
        // last wrote into them.
        PrimaryButton(stringResource(R.string.common_save), onClick = {
            save(isNew, context, alarm, time, onDismiss, days, label, sound, vibrate, snooze, gradual)
        }, modifier = Modifier.weight(1f))
    }
}
