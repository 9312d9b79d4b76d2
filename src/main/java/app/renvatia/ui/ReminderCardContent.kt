/*
 * Renders the reminder settings as a column of two steppers, each bound to a caller-owned
 * MutableIntState, and saves both values through reminderCardSave after either one changes.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import kotlinx.coroutines.CoroutineScope

/**
 * The body of the reminder card, drawn in the card's ColumnScope: `ReminderCardContent(...)(this)`.
 */
internal class ReminderCardContent(
    private val period: MutableIntState,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val larc: MutableIntState,
    private val onChanged: () -> Unit
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(Modifier.padding(S.md), verticalArrangement = Arrangement.spacedBy(S.sm),
        horizontalAlignment = Alignment.Start) {
        Stepper(stringResource(R.string.mobile_cycRemindPeriod), period.intValue,
        0..7, 1) {
        // The state is set before saving because reminderCardSave is handed the state holders
        // rather than the new value, so it sees both current values.
        period.intValue = it; reminderCardSave(scope = scope, ctx = ctx, period = period, larc = larc, onChanged = onChanged)
        }
        Stepper(stringResource(R.string.mobile_cycRemindLarc), larc.intValue,
        0..90, 7) {
        larc.intValue = it; reminderCardSave(scope = scope, ctx = ctx, period = period, larc = larc, onChanged = onChanged)
        }
    }
}
}
