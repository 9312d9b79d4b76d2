/*
 * Shows the snooze setting as a caption over a row of chips, one chip per fixed length in minutes.
 * Tapping a chip writes its value into the shared snooze state, and that same state object reaches
 * the save action.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R

/* -------- Snooze --------
 * Snooze length in minutes; 0 turns snooze off.
 */
@Composable
fun LazyItemScope.AlarmSnoozeItem(snoozeState: MutableIntState) {
    Text(stringResource(R.string.alarm_snooze), style = Txt.label, color = C.muted)
    Row(
        Modifier.fillMaxWidth().padding(top = S.xs),
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        verticalAlignment = Alignment.Top,
    ) {
        // A chip is selected only on exact equality, so a stored length outside this list, such as
        // 7, leaves every chip unselected. A value of 0 shows the off text instead of a minute
        // count.
        listOf(0, 5, 10, 15, 30).forEach { minutes ->
            Chip(if (minutes == 0) stringResource(R.string.alarm_snoozeOff) else stringResource(R.string.alarm_m, minutes.toString()), selected = snoozeState.intValue == minutes, onClick = { snoozeState.intValue = minutes })
        }
    }
}
