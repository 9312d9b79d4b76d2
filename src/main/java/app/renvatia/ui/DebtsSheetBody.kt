/*
 * Builds the body of a bills sheet as a column-scoped lambda: an error banner, summary figures, a
 * year selector with an add button, the selected year's bills month by month, and any closed
 * bills. The body never edits bills itself. Each tap writes a bill or flag into one of the passed
 * MutableState holders for other code to act on. The one exception is undo, which runs in the
 * given scope and then sets reloadState or errorState.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SectionCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.comparisons.compareBy

/**
 * The function returns a lambda instead of emitting UI, so the states are read only when the
 * caller invokes it inside a ColumnScope.
 */
@Composable
private fun DebtsSheetBody(
    ctx: Context,
    scope: CoroutineScope,
    activeAll: List<CalendarApi.Debt>,
    active: List<CalendarApi.Debt>,
    paidBy: Map<String, Map<String, CalendarApi.Payment>>,
    paidThisMonth: Map<String, CalendarApi.Payment>,
    todayM: String,
    debtsState: MutableState<List<CalendarApi.Debt>>,
    editingState: MutableState<CalendarApi.Debt?>,
    addingState: MutableState<Boolean>,
    reloadState: MutableState<Boolean>,
    askAmountState: MutableState<CalendarApi.Debt?>,
    yearState: MutableState<Int>,
    reopenState: MutableState<CalendarApi.Debt?>,
    errorState: MutableState<String?>,
    summaryState: MutableState<CalendarApi.DebtSummary?>,
): @Composable ColumnScope.() -> Unit = {
    val error = errorState.value
    if (error != null) Banner(error, BannerTone.Danger)
    BillFigures(active, paidThisMonth)

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        // The arrows only shift yearState by one. That change rebuilds yearMonths below for the
        // new year.
        Chip("‹", false, onClick = { yearState.value = yearState.value - 1 })
        Text(stringResource(R.string.mobile_calBillYear) + " ${yearState.value}", modifier = Modifier.weight(1f), style = Txt.h3, color = C.ink)
        Chip("›", false, onClick = { yearState.value = yearState.value + 1 })
        PrimaryButton(stringResource(R.string.mobile_calBillAdd), { addingState.value = true })
    }

    // One entry per month of the selected year.
    val yearMonths = (1..12).map { i -> java.time.YearMonth.of(yearState.value, i).toString() }
    SectionCard(title = stringResource(R.string.mobile_calBills)) {
        // The months list holds YearMonth strings of the form "Y-01" through "Y-12". Tapping paid
        // only stores the bill in askAmountState and ignores the month. Undo sets reloadState to
        // true on success, or puts the message in errorState, which the banner above shows.
        BillListByMonth(
            debts = activeAll, months = yearMonths, paidBy = paidBy, todayMonth = todayM,
            onTapPaid = { d, _ -> askAmountState.value = d },
            onUndo = { d, month -> scope.launch { undoLastPayment(ctx, d, month, { reloadState.value = true }, { errorState.value = it }) } },
            onOverdueAction = { d -> editingState.value = d },
        )
    }

    // Bills that are no longer active — tap one to reopen.
    val closed = debtsState.value
        .filter { it.status != "active" }
        // Non-flexible bills first, then by due date.
        .sortedWith(compareBy({ it.isFlexible }, { it.dueDate }))
    if (closed.isNotEmpty()) {
        // The section is drawn only when a closed bill exists. Each row shows totalAmount, and its
        // action puts the bill into reopenState.
        SectionCard(title = stringResource(R.string.mobile_calBillClosed)) {
            BillList(closed, { it.totalAmount }, onAction = { reopenState.value = it },
                actionLabel = stringResource(R.string.mobile_calReopen))
        }
    }
}
