/*
 * Recurring bills and debts: the year grid (DebtsSheetContent) with its add and edit form
 * (DebtFormContent), the closed ones to reopen, and the month's payments at a glance
 * (PaymentsSheetContent). A month cell is a toggle on the server: paid, or undone when it was;
 * a flexible bill asks its amount first, and an amount of 0 undoes it.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.fieldColors
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A debt's amounts are due in [month] ("yyyy-MM") when it lies within its start and end months. */
fun CalendarApi.Debt.runsIn(month: String): Boolean =
    (startMonth.isNullOrBlank() || month >= startMonth) && (endMonth.isNullOrBlank() || month <= endMonth)

/** The bills and debts of a year, month by month. */
@Composable
fun DebtsSheet(today: LocalDate, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The year the grid shows. The ‹ and › chips change it without bounds, and each change starts
    // a new fetch because the LaunchedEffect below is keyed on it.
    var year by remember { mutableStateOf(today.year) }
    val debts = remember { mutableStateOf(emptyList<CalendarApi.Debt>()) }
    var payments by remember { mutableStateOf(emptyList<CalendarApi.Payment>()) }
    // This is kept as a MutableState object, not a delegated var, so that DebtsSheetContent can
    // set it. A non-null value opens DebtForm below to edit that debt.
    val editing = remember { mutableStateOf<CalendarApi.Debt?>(null) }
    var adding by remember { mutableStateOf(false) }
    // The debt and "yyyy-MM" month whose amount is being asked for. toggle sets it for a flexible
    // debt, and DebtAmountDialog shows while it is non-null.
    val askAmount = remember { mutableStateOf<Pair<CalendarApi.Debt, String>?>(null) }
    // A counter that is only bumped after a write succeeds. It keys the LaunchedEffect, so each
    // bump fetches the year again.
    val reload = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    // The month whose PaymentsSheet is open. When that sheet closes, this is cleared and reload is
    // bumped, because payments may have changed there.
    val summary = remember { mutableStateOf<YearMonth?>(null) }
    // Runs when the sheet opens and again whenever year or reload changes. A new key cancels a
    // fetch that is still running. On failure the old lists stay on screen and only the error
    // banner is set. A success clears the banner.
    LaunchedEffect(year, reload.value) {
        runCatching { CalendarApi.debts(ctx, year) }
            .onSuccess { (d, p) -> debts.value = d; payments = p; error.value = null }
            .onFailure { error.value = it.message }
    }
    // The twelve month keys of the year in YearMonth's ISO form, such as "yyyy-01" through
    // "yyyy-12". This is the same "yyyy-MM" shape that runsIn compares as strings.
    val months = (1..12).map { YearMonth.of(year, it).toString() }
    // Payments indexed by debt id, then by month key, so a cell looks itself up with
    // paidBy[debt.id]?.get(month). If two payments share a debt and a month, associateBy keeps the
    // later one in the list.
    val paidBy = payments.groupBy { it.debtId }.mapValues { (_, p) -> p.associateBy { it.month } }
    // Only a status of exactly "active" goes into the grid. Every other status, whatever its text,
    // goes to the closed list, where it can be reopened.
    val active = debts.value.filter { it.status == "active" }
    val closed = debts.value.filter { it.status != "active" }
    SheetFrame(stringResource(R.string.tools_debts), onDismiss) {
        error.value?.let { Banner(it, BannerTone.Danger) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
            Chip("‹", false) { year-- }
            Text(stringResource(R.string.mobile_calBillYear) + " $year", Modifier.weight(1f), style = Txt.h3, color = C.ink)
            Chip("›", false) { year++ }
            // editing is cleared first so the form opens empty, because DebtForm takes
            // editing.value as the debt to edit.
            PrimaryButton(stringResource(R.string.mobile_calBillAdd), { editing.value = null; adding = true })
        }
        // The current month is passed in the same "yyyy-MM" shape as the month keys. The shared
        // MutableStates let the grid open the editor, ask for an amount, bump reload, set the
        // error and open a month's payments.
        DebtsSheetContent(active, editing, months, paidBy, YearMonth.from(today).toString(), scope, ctx, askAmount, reload, error, summary)
        if (closed.isNotEmpty()) SectionCard(title = stringResource(R.string.mobile_calBillClosed)) {
            closed.forEach { d ->
                ListRow(d.name, subtitle = d.creditor, trailing = {
                    SmallButton(stringResource(R.string.mobile_calReopen), {
                        // Reopening writes the whole debt back with status "active" through
                        // setDebtStatus. On success reload is bumped, so the debt moves back into
                        // the grid. On failure only the banner changes.
                        scope.launch { runCatching { setDebtStatus(ctx, d, "active") }.onSuccess { reload.value++ }.onFailure { error.value = it.message } }
                    })
                })
            }
        }
    }
    // The form opens for a new debt when adding is set and editing is null. Both callbacks reset
    // adding and editing, but only a save also bumps reload.
    if (adding || editing.value != null) DebtForm(editing.value, { adding = false; editing.value = null }) { adding = false; editing.value = null; reload.value++ }
    // The dialog starts from the amount already paid on that debt for that month, if there is one.
    askAmount.value?.let { (d, m) ->
        DebtAmountDialog(d, paidBy[d.id]?.get(m)?.amount, { askAmount.value = null }) { amount ->
            askAmount.value = null
            // askAmount is cleared before the write starts, so the dialog closes at once. A failed
            // payDebt shows only in the banner.
            scope.launch { runCatching { CalendarApi.payDebt(ctx, d.id, m, amount) }.onSuccess { reload.value++ }.onFailure { error.value = it.message } }
        }
    }
    summary.value?.let { m -> PaymentsSheet(m) { summary.value = null; reload.value++ } }
}

/** A debt's add or edit form; closing or deleting an existing one is asked first. */
@Composable
private fun DebtForm(existing: CalendarApi.Debt?, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(existing?.name.orEmpty()) }
    val creditor = remember { mutableStateOf(existing?.creditor.orEmpty()) }
    // A flexible debt leaves the amount field empty. A fixed one shows its amount through
    // expenseAmountText, so 1500.0 appears as "1500".
    val amount = remember { mutableStateOf(existing?.takeIf { !it.isFlexible }?.amount?.let(::expenseAmountText).orEmpty()) }
    val due = remember { mutableStateOf(existing?.dueDate?.toString().orEmpty()) }
    // A missing category, or one outside DEBT_CATEGORIES, falls back to "debt". The form's choice
    // is therefore one of the two keys that catLabels can label.
    val category = remember { mutableStateOf(existing?.category?.takeIf { it in DEBT_CATEGORIES } ?: "debt") }
    val flexible = remember { mutableStateOf(existing?.isFlexible ?: false) }
    val from = remember { mutableStateOf(existing?.startMonth.orEmpty()) }
    val to = remember { mutableStateOf(existing?.endMonth.orEmpty()) }
    // The pending confirmation. "close" closes the debt, and the dialog below treats any other
    // non-null value as delete.
    val ask = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val catLabels = mapOf("debt" to stringResource(R.string.tools_debts), "utilities" to stringResource(R.string.mobile_calUtilities))
    SheetFrame(existing?.name ?: stringResource(R.string.mobile_calBillAdd), onDismiss) {
        // The state objects are shared, so whatever DebtFormContent writes into them is what this
        // composable and the dialog below read back. monthOk is handed over as a function.
        DebtFormContent(existing, name, creditor, amount, due, category, flexible, from, to, ask, error, catLabels, ::monthOk, ctx, scope, onSaved)
    }
    // Confirmations only make sense for a saved debt. For a new one the function ends here, so
    // neither the close dialog nor the delete dialog can appear.
    val d = existing ?: return
    ask.value?.let { what ->
        ConfirmDialog(stringResource(if (what == "close") R.string.mobile_calBillClose else R.string.common_delete) + "?", d.name, { ask.value = null }) {
            ask.value = null
            scope.launch {
                // Closing keeps every field and changes only the status, while deleting removes
                // the debt by id. Either success calls onSaved, which in DebtsSheet and
                // PaymentsSheet closes the form and triggers a reload.
                runCatching { if (what == "close") setDebtStatus(ctx, d, "closed") else CalendarApi.deleteDebt(ctx, d.id) }
                    .onSuccess { onSaved() }.onFailure { error.value = it.message }
            }
        }
    }
}

/**
 * The only category keys the form accepts. Each one has a label in catLabels.
 */
private val DEBT_CATEGORIES = setOf("debt", "utilities")

/** A month bound of a debt: blank, or "yyyy-MM". */
internal fun monthOk(s: String): Boolean = s.isBlank() || runCatching { YearMonth.parse(s) }.isSuccess

/** Closes or reopens a debt, its other fields as they are. */
private suspend fun setDebtStatus(ctx: Context, d: CalendarApi.Debt, status: String) {
    // Every field is sent back as the debt holds it. A flexible debt sends a null amount, the same
    // as its form, which keeps no amount for flexible debts.
    CalendarApi.updateDebt(
        ctx, d.id, d.name, d.amount.takeIf { !d.isFlexible }, d.dueDate, d.category, d.creditor, d.isFlexible,
        d.startMonth, d.endMonth, status,
    )
}

/** The amount paid on a flexible bill for a month; 0 (or "unset") undoes the month. */
@Composable
private fun DebtAmountDialog(d: CalendarApi.Debt, current: Double?, onDismiss: () -> Unit, onSave: (Double) -> Unit) {
    // Starts from the amount already paid, formatted by expenseAmountText, or from an empty field.
    // Each keystroke passes through expenseAmountInput, which keeps digits and one point with at
    // most two decimals.
    var text by remember { mutableStateOf(current?.let(::expenseAmountText).orEmpty()) }
    // Save is enabled only when the text parses as a number, so an empty field cannot be saved,
    // while a typed 0 is sent as 0.0. The dismiss slot is BillAmountDialogContent, which receives
    // onSave as well as onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(d.name) },
        text = {
            OutlinedTextField(
                text, { text = expenseAmountInput(it) }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(stringResource(R.string.mobile_calBillAmount)) }, textStyle = Txt.mono,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), colors = fieldColors(),
            )
        },
        confirmButton = {
            TextButton(onClick = { onSave(text.toDoubleOrNull() ?: 0.0) }, enabled = text.toDoubleOrNull() != null) {
                Text(stringResource(R.string.common_save))
            }
        },
        dismissButton = { BillAmountDialogContent(current, onSave, onDismiss) },
        containerColor = C.surface,
    )
}

/** Tapping a month of a debt: a flexible one asks its amount, a fixed one is paid or undone. */
internal fun toggle(
    scope: CoroutineScope, askAmount: MutableState<Pair<CalendarApi.Debt, String>?>, ctx: Context,
    reload: MutableState<Int>, error: MutableState<String?>, d: CalendarApi.Debt, m: String,
) {
    // A flexible debt only sets askAmount to the debt and month, which opens the amount dialog. A
    // fixed debt calls payDebt at once with a null amount, leaving the server to pay or undo the
    // month, and bumps reload on success.
    if (d.isFlexible) { askAmount.value = d to m; return }
    scope.launch { runCatching { CalendarApi.payDebt(ctx, d.id, m, null) }.onSuccess { reload.value++ }.onFailure { error.value = it.message } }
}

/** Tapping a bill of the payments sheet: the same toggle for the sheet's [month]. */
internal fun paymentsSheetToggle(
    scope: CoroutineScope, askAmount: MutableState<CalendarApi.Debt?>, context: Context, month: String,
    reload: MutableState<Int>, error: MutableState<String?>, d: CalendarApi.Debt,
) {
    // The same split as toggle, except that askAmount holds only the debt. The payments sheet
    // covers one month, and its dialog adds that month when it pays.
    if (d.isFlexible) { askAmount.value = d; return }
    scope.launch { runCatching { CalendarApi.payDebt(context, d.id, month, null) }.onSuccess { reload.value++ }.onFailure { error.value = it.message } }
}

/** A payments row's amount: what was paid, or what is due. */
@Composable
internal fun paymentRowActions(p: CalendarApi.Payment?, d: CalendarApi.Debt, overdue: Boolean) {
    // A payment shows its amount in green, even when overdue. Without a payment, overdue shows
    // red. The text is the paid amount, otherwise the fixed amount due, otherwise the flexible
    // label.
    Text(
        p?.let { money(it.amount) } ?: if (d.isFlexible) stringResource(R.string.mobile_moneyFlexible) else money(d.amount),
        style = Txt.mono, color = when { p != null -> C.green; overdue -> C.redText; else -> C.ink },
    )
}

/** The month's payments: fixed bills paid and left, the month's spending, the bills and the expenses. */
@Composable
fun PaymentsSheet(month: YearMonth, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is read on every recomposition, and the value is passed to the content and to the
    // expense form's default day.
    val today = LocalDate.now()
    // The shown month, held as its first day. PaymentsSheetContent moves it through the setter,
    // and m below is its "yyyy-MM" key.
    var ym by remember { mutableStateOf(month.atDay(1)) }
    var debts by remember { mutableStateOf(emptyList<CalendarApi.Debt>()) }
    var payments by remember { mutableStateOf(emptyList<CalendarApi.Payment>()) }
    var expenses by remember { mutableStateOf(emptyList<CalendarApi.Expense>()) }
    var cats by remember { mutableStateOf(emptyList<CalendarApi.Category>()) }
    var budget by remember { mutableStateOf(0) }
    var addingBill by remember { mutableStateOf(false) }
    var addingExpense by remember { mutableStateOf(false) }
    var editingExpense by remember { mutableStateOf<CalendarApi.Expense?>(null) }
    var askAmount by remember { mutableStateOf<CalendarApi.Debt?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var summaryOpen by remember { mutableStateOf(false) }
    var yearOpen by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }
    val m = YearMonth.from(ym).toString()
    // Keyed on the month key and reload. The whole year's debts and payments come first, then this
    // month's expenses, the categories and the daily budget, in that order. If a later step fails,
    // the steps before it have already stored their results.
    LaunchedEffect(m, reload) {
        try {
            val (d, p) = CalendarApi.debts(ctx, ym.year)
            debts = d; payments = p
            expenses = CalendarApi.expenses(ctx, m)
            cats = CalendarApi.categories(ctx)
            budget = CalendarApi.dailyBudget(ctx)
            error = null
        } catch (e: Exception) {
            // Cancellation is rethrown so that a change of month or reload can stop this run. Any
            // other exception only sets the error text.
            if (e is kotlinx.coroutines.CancellationException) throw e
            error = e.message
        }
    }
    // The month's bills are the active debts whose start and end bounds include m, sorted by due
    // date.
    val bills = debts.filter { it.status == "active" && it.runsIn(m) }.sortedBy { it.dueDate }
    // One payment per debt for this month. If the list holds two, the later one wins.
    val paid = payments.filter { it.month == m }.associateBy { it.debtId }
    // Sums what was paid this month across all of the month's bills, flexible ones included;
    // unpaid bills add 0. For example, fixed A at 500 paid 500, fixed B at 300 unpaid and flexible
    // C paid 120 give 620 here.
    val fixedPaid = bills.sumOf { paid[it.id]?.amount ?: 0.0 }
    // Fixed bills with no payment this month, counted at their set amount. Flexible bills are
    // never counted. In the example above this gives 300.
    val fixedLeft = bills.filter { !it.isFlexible && paid[it.id] == null }.sumOf { it.amount }
    SheetFrame(stringResource(R.string.mobile_calBills), onDismiss) {
        PaymentsSheetContent(
            ym, { ym = it }, monthName(ym), m, bills, paid, fixedLeft, fixedPaid, expenses.sumOf { it.amount }, expenses,
            budget, cats.associateBy { it.id }, addingBill, { addingBill = it }, addingExpense, { addingExpense = it },
            editingExpense, { editingExpense = it }, askAmount, { askAmount = it }, error, { error = it },
            summaryOpen, { summaryOpen = it }, yearOpen, { yearOpen = it }, scope, { reload++ }, ctx, today,
        )
    }
    val done: () -> Unit = { reload++ }
    if (addingBill) DebtForm(null, { addingBill = false }) { addingBill = false; done() }
    // A new expense opens on the day that pickIn gives for the shown month and today.
    if (addingExpense) ExpenseForm(pickIn(YearMonth.from(ym), today), null, { addingExpense = false }, { addingExpense = false; done() })
    // Editing opens on the expense's own day. LocalDate.parse throws if spentOn is not in ISO
    // form.
    editingExpense?.let { e -> ExpenseForm(LocalDate.parse(e.spentOn), e, { editingExpense = null }, { editingExpense = null; done() }) }
    askAmount?.let { d ->
        DebtAmountDialog(d, paid[d.id]?.amount, { askAmount = null }) { amount ->
            askAmount = null
            // The amount is paid against the sheet's month key m.
            scope.launch { runCatching { CalendarApi.payDebt(ctx, d.id, m, amount) }.onSuccess { done() }.onFailure { error = it.message } }
        }
    }
    // DebtsSheet takes ym as its today, so it opens on the shown month's year with that month as
    // the current one. Closing it reloads this sheet.
    if (yearOpen) DebtsSheet(ym) { yearOpen = false; done() }
    // ExpensesSheet receives a setter for budget, so a budget changed there shows here without
    // waiting for the reload.
    if (summaryOpen) ExpensesSheet(YearMonth.from(ym), budget, { budget = it }, { summaryOpen = false; done() })
}

/** The payments sheet's bills card: PaymentsSectionContent over the sheet's state. */
@Composable
internal fun ColumnScope.PaymentsSheetBillsContent(
    bills: List<CalendarApi.Debt>, paid: Map<String, CalendarApi.Payment>, m: String, todayD: LocalDate, ym: LocalDate,
    askAmount: CalendarApi.Debt?, setAskAmount: (CalendarApi.Debt?) -> Unit, error: String?, setError: (String?) -> Unit,
    scope: CoroutineScope, reload: () -> Unit, ctx: Context, addingBill: Boolean, setAddingBill: (Boolean) -> Unit,
) {
    // stateOf wraps plain values and setters as MutableState for PaymentsSectionContent. The month
    // state ignores writes. The reload state's value stays 0, and any write to it just calls
    // reload.
    PaymentsSectionContent(
        bills, paid, todayD, scope, ctx, m, stateOf(YearMonth.from(ym)) {}, stateOf(askAmount, setAskAmount),
        stateOf(0) { reload() }, stateOf(error, setError), stateOf(addingBill, setAddingBill),
    )
}

/** The payments sheet's expenses card: PaymentsSheetSection over the sheet's state. */
@Composable
internal fun ColumnScope.PaymentsSheetExpensesContent(
    addingExpense: Boolean, setAddingExpense: (Boolean) -> Unit, spending: List<CalendarApi.Expense>, budget: Int,
    byCat: Map<String, CalendarApi.Category>, editingExpense: CalendarApi.Expense?, setEditingExpense: (CalendarApi.Expense?) -> Unit,
) {
    // The same wrapping as for the bills card: the adding and editing flags are read from here and
    // written back through their setters.
    PaymentsSheetSection(spending, stateOf(addingExpense, setAddingExpense), stateOf(editingExpense, setEditingExpense), byCat, budget)
}

/** The bills card's corner: the whole year's grid. */
@Composable
internal fun PaymentsSheetYearContent(yearOpen: Boolean, setYearOpen: (Boolean) -> Unit) {
    // The year button flips the flag, so the sheet's owner opens or closes the year grid.
    SmallButton(stringResource(R.string.mobile_calBillYear), { setYearOpen(!yearOpen) })
}

/** The expenses card's corner: the month's spending figures. */
@Composable
internal fun PaymentsSheetSummaryContent(summaryOpen: Boolean, setSummaryOpen: (Boolean) -> Unit) {
    SmallButton(stringResource(R.string.mobile_calSummary), { setSummaryOpen(!summaryOpen) })
}

/** A state whose value is [current] and whose writes go to [set]. */
internal fun <T> stateOf(current: T, set: (T) -> Unit): MutableState<T> = object : MutableState<T> {
    // A read returns the value captured when the wrapper was made, not the last one set. A write
    // therefore becomes visible only after the caller recomposes and builds a new wrapper.
    override var value: T
        get() = current
        set(v) = set(v)
    // Destructuring yields (value, setter), the same pair the MutableState interface exposes.
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = set
}

/** A debt as the add form gives it. */
data class AddDebtInput(
    val name: String, val due_day: Int, val creditor: String?, val opening_amount: Double?,
    val valid_from: String?, val valid_to: String?, val category: String, val flexible: Boolean,
)

/** A debt as the edit form gives it. */
data class DebtInput(
    val name: String, val creditor: String?, val amount: Double?, val dueDay: Int,
    val validFrom: String?, val validTo: String?, val category: String, val flexible: Boolean,
)
