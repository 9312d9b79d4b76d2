/*
 * Shows a trip's private money entries and opens a form to add or edit one. TripMoneyPanel lists
 * money markers from the trip workspace, shows expense and bill totals, and confirms removals
 * through a dialog. Tapping a row sets a TripFinanceRequest, which shows TripFinanceForm inside
 * the panel. That form first loads the existing bill or expense by id, then shows either the
 * expense form or the bill-split form. Saving clears the request and calls state.refresh(), so the
 * list is reloaded from the server.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.net.ThingsApi
import app.renvatia.net.TripApi
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.SmallButton
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Currency
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
internal fun TripFinanceForm(request: TripFinanceRequest, onClose: () -> Unit, onSaved: () -> Unit) {
    val context = LocalContext.current
    // The request is the remember key for these four states, so switching to another request
    // resets them and reloads.
    val bill = remember(request) { mutableStateOf<ThingsApi.Bill?>(null) }
    val expense = remember(request) { mutableStateOf<CalendarApi.Expense?>(null) }
    // A new entry has no existingId and counts as loaded at once, so the effect below returns
    // early and no fetch happens.
    val loaded = remember(request) { mutableStateOf(request.existingId == null) }
    val failed = remember(request) { mutableStateOf(false) }
    LaunchedEffect(request) {
        if (request.existingId == null) return@LaunchedEffect
        try {
            // Bills are fetched as one list and matched by id. Expenses are fetched for a single
            // month: take(7) keeps the year-month prefix of an ISO date string.
            if (request.kind == "bill") bill.value = ThingsApi.bills(context).firstOrNull { it.id == request.existingId }
            else expense.value = CalendarApi.expenses(context, request.date.take(7)).firstOrNull { it.id == request.existingId }
            // An id that is not found in the fetched list counts as a failure, not as a new entry.
            loaded.value = if (request.kind == "bill") bill.value != null else expense.value != null
            failed.value = !loaded.value
        } catch (error: Exception) { if (error is CancellationException) throw error; failed.value = true }
    }
    // Until loading succeeds, only a placeholder sheet is shown: an error message if the load
    // failed, otherwise a loading message.
    if (failed.value || !loaded.value) {
        SheetFrame(stringResource(R.string.trip_privateMoney), onDismiss = onClose) {
            Text(stringResource(if (failed.value) R.string.plans_loadError else R.string.common_loading), style = Txt.sm, color = C.muted)
        }
        return
    }
    if (request.kind == "expense") {
        // A date that can't be parsed falls back to today.
        val date = runCatching { LocalDate.parse(request.date) }.getOrElse { today(context) }
        ExpenseForm(date, expense.value, onClose, onSaved, request.context, request.title)
        return
    }
    // Rebuilt once the existing bill has been loaded.
    val draft = remember(request, loaded.value) { mutableStateOf(bill.value?.let { BillDraft.open(it) } ?: BillDraft(title = request.title, spentOn = request.date)) }
    val billOpen = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // Close requests are ignored while the nested bill sheet is open, so dismissing that sheet
    // does not close this one too.
    SheetFrame(stringResource(R.string.trip_splitBill), onDismiss = { if (!billOpen.value) onClose() }) {
        BillFormContent(draft = draft, onSaved = onSaved, initialContext = request, openBill = request.existingId?.let { bill.value }, onBillSheet = { billOpen.value = it }, onDeleteChange = { confirmDelete.value = it })
    }
    // The delete sheet appears only once a bill has loaded. Choosing edit just hides it, and
    // deleting is handled like a save.
    if (confirmDelete.value && bill.value != null) BillDetail(bill.value!!, onClose = { confirmDelete.value = false }, onEdit = { confirmDelete.value = false }, onDelete = onSaved, onSaved = onSaved)
}

@Composable
internal fun TripMoneyPanel(state: NativeTripState, onMoney: (String, String?) -> Unit) {
    val context = LocalContext.current
    // A missing workspace gives an empty list, which shows the empty-state text below.
    val money = state.workspace?.money.orEmpty()
    val request = remember { mutableStateOf<TripFinanceRequest?>(null) }
    val removing = remember { mutableStateOf<TripApi.Money?>(null) }
    val scope = rememberCoroutineScope()
    removing.value?.let { target ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Any failure to remove is swallowed. The dialog still closes and the list
                        // still refreshes, so a failed removal simply leaves the row in place.
                        runCatching { TripApi.detachMoney(context, state.initial.id, target.id) }
                        removing.value = null
                        state.refresh()
                    }
                }) { Text(stringResource(R.string.common_remove), color = C.ink) }
            },
            dismissButton = { TextButton(onClick = { removing.value = null }) { Text(stringResource(R.string.common_cancel), color = C.muted) } },
            text = { Text(stringResource(R.string.trip_removeMoney), color = C.ink) },
            containerColor = C.surface,
        )
    }
    Text(stringResource(R.string.trip_moneyPrivacy), style = Txt.xs, color = C.muted)
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
        // A null id tells onMoney to create a new entry of the given kind.
        SmallButton(stringResource(R.string.trip_addExpense), { onMoney("expense", null) }, Modifier.weight(1f).heightIn(min = 44.dp), selected = true)
        SmallButton(stringResource(R.string.trip_splitBill), { onMoney("bill", null) }, Modifier.weight(1f).heightIn(min = 44.dp))
    }
    // The currency is always THB, whatever the locale. Only the number format follows the device's
    // first locale.
    val format = NumberFormat.getCurrencyInstance(context.resources.configuration.locales[0]).apply { currency = Currency.getInstance("THB") }
    // Each total counts markers by which id they carry. A marker that has both ids would be
    // counted in both totals.
    Text("${stringResource(R.string.tools_expenses)}: ${format.format(money.filter { it.expenseId != null }.sumOf { it.amount })}", style = Txt.label, color = C.ink)
    Text("${stringResource(R.string.tools_bills)}: ${format.format(money.filter { it.billId != null }.sumOf { it.amount })}", style = Txt.label, color = C.ink)
    Text(stringResource(R.string.trip_billTotals), style = Txt.xs, color = C.muted)
    // Each subtitle is the trip date, plus the place name when the placeId matches a known place,
    // plus an auto tag for automatic markers.
    money.forEach { marker ->
        ListRow(
            marker.title.ifBlank { context.getString(if (marker.billId != null) R.string.tools_bills else R.string.tools_expenses) },
            subtitle = tripDate(context, marker.date) + marker.placeId?.let { p -> state.places.firstOrNull { it.id == p }?.name?.let { " · $it" }.orEmpty() }.orEmpty() + if (marker.auto) " · ${stringResource(R.string.trip_moneyAuto)}" else "",
            trailing = {
                Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically) { Text(format.format(marker.amount), style = Txt.sm, color = C.ink); Text("✕", color = C.muted, modifier = Modifier.clickable { removing.value = marker }.padding(S.xs), style = Txt.sm) }
            },
            onClick = { request.value = TripFinanceRequest(if (marker.billId != null) "bill" else "expense", TripApi.MoneyContext(state.initial.id, marker.placeId), marker.title, marker.date, marker.billId ?: marker.expenseId) },
        )
        HorizontalDivider(color = C.border)
    }
    if (money.isEmpty()) Text(stringResource(R.string.trip_noMoney), style = Txt.sm, color = C.muted)
    // Closing the form only clears the request. Saving also refreshes the state so that the totals
    // and rows update.
    request.value?.let { TripFinanceForm(it, { request.value = null }, { request.value = null; state.refresh() }) }
}
