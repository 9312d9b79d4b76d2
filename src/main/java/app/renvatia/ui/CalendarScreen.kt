/*
 * The Calendar tab: the screen's state (group and tool, month and selected day, the month's
 * activities, spending and budget) and the hosts its pieces sit in. CalendarScreenContent lays
 * the body out; the month grid with its day list or popup, the toolbar's add menu and the
 * long-press ring open the calendar's sheets for a day. A deep link (TabRequests.calendarTool,
 * calendarDay, calendarAsk) opens a tool, the shared view or a day.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.CalendarApi
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.Segmented
import java.time.LocalDate
import java.time.YearMonth
import kotlin.coroutines.cancellation.CancellationException

/** The calendar's tools, in the order of their groups (money, daily, records). */
enum class Tool { Expenses, Debts, Bills, Portfolio, Checklist, Notes, Countdown, Plans, Contacts, Assets }

/** What the quick-add ring and the add menu make for a day. */
enum class QuickAdd { Expense, Note, Checklist, Countdown, Plan, Bill }

/** True where a tool draws inside the screen's body rather than in a sheet of its own. */
val LocalToolInline = compositionLocalOf { false }

/** The groups of the two-level tabs after "calendar", with their tools. */
internal val TOOL_GROUPS = listOf(
    "money" to listOf(Tool.Expenses, Tool.Debts, Tool.Bills, Tool.Portfolio),
    "daily" to listOf(Tool.Checklist, Tool.Notes, Tool.Countdown, Tool.Plans),
    "records" to listOf(Tool.Contacts, Tool.Assets),
)

/**
 * Returns the key of the group that lists the tool. first throws when no group lists it, so every
 * Tool entry must appear in TOOL_GROUPS, and all ten currently do.
 */
internal fun groupOf(tool: Tool): String = TOOL_GROUPS.first { tool in it.second }.first

/**
 * Builds the map again on each composition from string resources. Tool.Countdown takes its label
 * from the tools_lifecount string.
 */
@Composable
internal fun toolLabels(): Map<Tool, String> = mapOf(
    Tool.Expenses to stringResource(R.string.tools_expenses),
    Tool.Debts to stringResource(R.string.tools_debts),
    Tool.Bills to stringResource(R.string.tools_bills),
    Tool.Portfolio to stringResource(R.string.tools_portfolio),
    Tool.Checklist to stringResource(R.string.tools_checklist),
    Tool.Notes to stringResource(R.string.tools_notes),
    Tool.Countdown to stringResource(R.string.tools_lifecount),
    Tool.Plans to stringResource(R.string.tools_plans),
    Tool.Contacts to stringResource(R.string.tools_contacts),
    Tool.Assets to stringResource(R.string.tools_assets),
)

/** The calendar's data version: the write counter of ApiClient, which moves after every write. */
object DataVersionCalendar {
    // Collecting ApiClient.changes as state makes the caller recompose each time the counter
    // moves. CalendarScreen uses this value as a key of its month load, so any write reloads the
    // month.
    @Composable
    fun dataVersion(): Long = ApiClient.changes.collectAsState().value
}

/**
 * A top-level shortcut to DataVersionCalendar.dataVersion().
 */
@Composable
fun dataVersion(): Long = DataVersionCalendar.dataVersion()

/** The day to select in [month]: today when it falls there, else the 1st. */
fun pickIn(month: YearMonth, todayDate: LocalDate): LocalDate =
    if (YearMonth.from(todayDate) == month) todayDate else month.atDay(1)

/**
 * Holds every piece of the screen's state in remembered MutableStates and passes the state objects
 * themselves down, so children write back into the same state this function reads. One
 * LaunchedEffect loads the month, and a second one opens deep-linked tools. The popups and sheets
 * at the end are composed after the Column, so they draw over the body.
 */
@Composable
fun CalendarScreen(nav: FeatureNav) {
    val ctx = LocalContext.current
    // Remembered once, so it stays the composition's first day even after midnight; pickIn and the
    // Today chip both use it.
    val todayDate = remember { LocalDate.now() }
    val labels = toolLabels()
    // The deep-linked day is parsed once, and an unparseable string falls back to today. The also
    // block clears TabRequests.calendarDay either way, so a later visit does not jump to that day
    // again.
    val start = remember {
        TabRequests.calendarDay?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            .also { TabRequests.calendarDay = null } ?: todayDate
    }
    // "calendar" is the month-grid group and has no entry in TOOL_GROUPS; the other values are the
    // keys of TOOL_GROUPS.
    val groupState = remember { mutableStateOf("calendar") }
    val toolState = remember { mutableStateOf<Tool?>(null) }
    val sharedModeState = remember { mutableStateOf(false) }
    val dayPopupState = remember { mutableStateOf<LocalDate?>(null) }
    // Holds the long-pressed day and the press's position on the screen; when it is not null,
    // RadialAddMenu is shown at that point.
    val radialState = remember { mutableStateOf<Pair<LocalDate, Offset>?>(null) }
    val monthState = remember { mutableStateOf(YearMonth.from(start)) }
    val selectedState = remember { mutableStateOf(start) }
    // A counter that is only ever incremented; each increment re-runs the month load.
    val reloadState = remember { mutableStateOf(0) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // Stays null until the first successful load.
    val monthSpendState = remember { mutableStateOf<Double?>(null) }
    val sideDayVisibleState = remember { mutableStateOf(false) }
    val budgetState = remember { mutableStateOf(0) }
    val catsState = remember { mutableStateOf(emptyList<CalendarApi.Category>()) }
    val billsState = remember { mutableStateOf(emptyList<CalendarApi.Debt>()) }
    val assetsState = remember { mutableStateOf(emptyList<ThingsApi.Asset>()) }
    val calculatorOpenState = remember { mutableStateOf(false) }
    val cycleOpenState = remember { mutableStateOf(false) }
    val addMenuState = remember { mutableStateOf(false) }
    val quickExpenseState = remember { mutableStateOf(false) }
    val quickNoteState = remember { mutableStateOf(false) }
    // Set by the radial ring, and it takes precedence over the two quick flags below.
    var quick by remember { mutableStateOf<Pair<QuickAdd, LocalDate>?>(null) }
    var monthData by remember { mutableStateOf<CalendarApi.Month?>(null) }
    var expenses by remember { mutableStateOf<List<CalendarApi.Expense>?>(null) }

    // A tool asked for by name (FeatureNav.openCalendarTool, a shared note's row) opens on arrival
    // and whenever calendarAsk moves.
    val ask = TabRequests.calendarAsk.intValue
    LaunchedEffect(ask) {
        val name = TabRequests.calendarTool ?: return@LaunchedEffect
        TabRequests.calendarTool = null
        if (name == "shared") {
            groupState.value = "calendar"; sharedModeState.value = true
        } else if (name == "cycle") cycleOpenState.value = true
        else Tool.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }?.let {
            groupState.value = groupOf(it); toolState.value = it
        }
    }
    // Expense writes that never reached the server (queued, replayed) move no write counter.
    LaunchedEffect(Unit) { CalendarApi.expenseWrites.collect { reloadState.value++ } }
    // Passed as a key of the load below, so any ApiClient write refetches the month.
    val version = dataVersion()
    // A change in any key cancels a running load and starts a new one. monthData and expenses are
    // assigned only after both fetches succeed, so a failure there keeps the previous month. A
    // later failure in the budget, category or debt calls leaves the new month shown, with an
    // error set.
    LaunchedEffect(monthState.value, reloadState.value, version) {
        val m = monthState.value.toString()
        try {
            val md = CalendarApi.month(ctx, m, null)
            val ex = CalendarApi.expenses(ctx, m)
            monthData = md
            expenses = ex
            // For example, expenses of 12.5 and 7.5 give a month spend of 20.0.
            monthSpendState.value = ex.sumOf { it.amount }
            budgetState.value = CalendarApi.dailyBudget(ctx)
            catsState.value = CalendarApi.categories(ctx)
            // Debts are fetched for the whole year of the month; only those whose status is
            // "active" are kept.
            billsState.value = CalendarApi.debts(ctx, monthState.value.year).first.filter { it.status == "active" }
            errorState.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Falls back to the localized load-failure text when the exception has no message.
            errorState.value = e.message ?: ctx.getString(R.string.mobile_loadFailed)
        }
    }
    val expenseTitle = stringResource(R.string.tools_expenses)
    // Recomputed only when its inputs change. Lookups use LocalDate.toString() keys, so the map is
    // keyed by ISO day strings.
    val byDay = remember(monthData, expenses, expenseTitle) { calendarDayActivities(monthData, expenses, expenseTitle) }
    // associateBy keeps the last kind when two share a type.
    val kinds = remember(monthData) { monthData?.kinds.orEmpty().associateBy { it.type } }
    val group = groupState.value
    // The "calendar" group has no entry in TOOL_GROUPS, so subTools is empty there and current is
    // null.
    val subTools = TOOL_GROUPS.firstOrNull { it.first == group }?.second.orEmpty()
    // A group always shows one of its tools; the first until another is picked.
    val current = toolState.value?.takeIf { it in subTools } ?: subTools.firstOrNull()

    Column(Modifier.fillMaxSize().background(C.bg)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = S.lg, vertical = S.sm),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.nav_calendar), Modifier.weight(1f), style = Txt.h2, color = C.ink)
            // CalendarToolbarActions returns a RowScope lambda, which is invoked with this Row as
            // its receiver.
            CalendarToolbarActions(
                calculatorOpenState, groupState, sharedModeState, addMenuState, labels, toolState,
                quickExpenseState, quickNoteState,
            )(this)
        }
        CalendarHints()
        // CalendarScreenContent gets the MutableStates rather than their values, so the grid,
        // month bar and tools all share this screen's state.
        with(
            CalendarScreenContent(
                subTools, current, groupState, toolState, labels, sharedModeState, dayPopupState, radialState,
                todayDate, monthState, selectedState, nav, reloadState, monthData, byDay, kinds, errorState,
                monthSpendState, sideDayVisibleState, budgetState, catsState, billsState, assetsState,
            ),
        ) { Content() }
    }

    // Any child that changes data calls this to refetch the month.
    val reload: () -> Unit = { reloadState.value++ }
    // The popup shows the day's activities and holiday from the current month data; closing it
    // clears dayPopupState.
    dayPopupState.value?.let { day ->
        val key = day.toString()
        DayPopup(day, byDay[key].orEmpty(), kinds, monthData?.holidays?.get(key), reload) { dayPopupState.value = null }
    }
    // A pick closes the ring and hands the chosen kind and the pressed day to the quick-add sheet.
    radialState.value?.let { (day, center) ->
        RadialAddMenu(center, onPick = { radialState.value = null; quick = it to day }, onDismiss = { radialState.value = null })
    }
    // Priority runs from the ring's pick, to the expense flag, to the note flag. Both flags use
    // the day that is selected at the moment of composition.
    val asked = quick ?: when {
        quickExpenseState.value -> QuickAdd.Expense to selectedState.value
        quickNoteState.value -> QuickAdd.Note to selectedState.value
        else -> null
    }
    asked?.let { (kind, day) ->
        val close: () -> Unit = { quick = null; quickExpenseState.value = false; quickNoteState.value = false; reload() }
        QuickAddSheet(kind, day, nav, close)
    }
    // The calculator only closes and does not reload.
    if (calculatorOpenState.value) MoneyCalculator { calculatorOpenState.value = false }
    // Closing the cycle sheet also reloads, because cycle entries appear among the day's rows.
    if (cycleOpenState.value) CycleSheet(todayDate) { cycleOpenState.value = false; reload() }
}

/** The sheet a quick-add choice opens for [day]. */
@Composable
private fun QuickAddSheet(kind: QuickAdd, day: LocalDate, nav: FeatureNav, close: () -> Unit) {
    // Countdown receives today's date and the chosen day separately, while Plan takes no day at
    // all.
    when (kind) {
        // The same close is passed for both callbacks, so cancelling and saving both clear the
        // flags and reload.
        QuickAdd.Expense -> ExpenseForm(day, null, close, close)
        QuickAdd.Note -> NoteSheet(day, close)
        QuickAdd.Checklist -> SheetFrame(stringResource(R.string.tools_checklist), close) { Checklist(day, {}) }
        QuickAdd.Countdown -> CountdownSheet(LocalDate.now(), close, day)
        QuickAdd.Plan -> NativePlans(close)
        QuickAdd.Bill -> BillsSheet(day, null, close)
    }
}

/** The body of a tool of the money, daily or records group. */
@Composable
fun ToolBodyContent(
    tool: Tool?,
    today: LocalDate,
    nav: FeatureNav,
    monthState: MutableState<YearMonth>,
    budgetState: MutableState<Int>,
    reloadState: MutableState<Int>,
    selectedState: MutableState<LocalDate>,
) {
    // Each tool's close callback bumps reloadState and leaves toolState as it is.
    val done: () -> Unit = { reloadState.value++ }
    when (tool) {
        null -> Unit
        // Budget edits are written straight into budgetState. The last argument is null here,
        // whereas the day list passes its day.
        Tool.Expenses -> ExpensesSheet(monthState.value, budgetState.value, { budgetState.value = it }, done, null)
        Tool.Debts -> DebtsSheet(today, done)
        // Opens on the bill id held in TabRequests.calendarBillId, if a link set one.
        Tool.Bills -> BillsSheet(today, TabRequests.calendarBillId.value, done)
        Tool.Checklist -> SheetFrame(stringResource(R.string.tools_checklist), done) { Checklist(selectedState.value, done) }
        Tool.Notes -> NoteSheet(selectedState.value, done)
        Tool.Countdown -> CountdownSheet(today, done)
        Tool.Portfolio -> PortfolioSheet(done)
        Tool.Contacts -> ContactsSheet(done)
        Tool.Assets -> AssetsSheet(done)
        Tool.Plans -> NativePlans(done)
    }
}

/**
 * A tool's frame: inline (LocalToolInline) a scrolling column under its title; otherwise a bottom
 * sheet that [onDismiss] closes. [footer] stays under the scrolling part.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SheetFrame(
    title: String,
    onDismiss: () -> Unit,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Shared by both branches. weight(1f, fill = false) lets the scrolling part shrink to its
    // content yet stop before it pushes the footer out of view.
    val body: @Composable ColumnScope.() -> Unit = {
        Text(title, Modifier.padding(horizontal = S.lg, vertical = S.sm), style = Txt.h3, color = C.ink, fontWeight = FontWeight.SemiBold)
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = S.lg),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) { content() }
        if (footer != null) Column(Modifier.padding(S.lg), verticalArrangement = Arrangement.spacedBy(S.sm)) { footer() }
    }
    // Sheets opened from inside a frame are sheets of their own.
    if (LocalToolInline.current) Column(Modifier.fillMaxSize()) {
        // body needs a ColumnScope receiver, and the lambda of CompositionLocalProvider has none,
        // so the outer Column's scope is captured here.
        val column = this
        // onDismiss is never called in this inline branch; only the bottom sheet uses it.
        CompositionLocalProvider(LocalToolInline provides false) { column.body() }
    } else ModalBottomSheet(onDismissRequest = onDismiss, containerColor = C.bg, contentColor = C.ink) { body() }
}

/** The calendar group's toggle between my calendar and the shared one, and its month bar. */
@Composable
fun CalendarScopeTabs(
    sharedMode: Boolean,
    onSharedModeChange: (Boolean) -> Unit,
    contentSlot: (@Composable () -> Unit)?,
) {
    val mine = stringResource(R.string.nav_calendar)
    val shared = stringResource(R.string.mobile_csShared)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = S.lg, vertical = S.xs),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The selection is compared by its text, so onSharedModeChange receives true only when the
        // shared label is chosen.
        Segmented(listOf(mine, shared), if (sharedMode) shared else mine, { onSharedModeChange(it == shared) }, Modifier.width(240.dp))
        // A null slot leaves the remaining width empty.
        Box(Modifier.weight(1f)) { contentSlot?.invoke() }
    }
}

/** The month bar: ‹ month year ›, and the month's name takes it back to today. */
@Composable
fun CalendarScopeTabsContent(
    todayDate: LocalDate,
    monthState: MutableState<YearMonth>,
    selectedState: MutableState<LocalDate>,
) {
    // Moving the month also moves the selection: going to the current month selects today, and any
    // other month selects its 1st.
    fun move(m: YearMonth) { monthState.value = m; selectedState.value = pickIn(m, todayDate) }
    Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically) {
        // minusMonths crosses years, so January steps back to December of the previous year.
        HeaderIconBtn(Ink.chevronLeft, { move(monthState.value.minusMonths(1)) }, contentDescription = "‹")
        Text(
            monthName(monthState.value.atDay(1)),
            Modifier.weight(1f).padding(horizontal = S.xs).testTag("calendar-month"),
            style = Txt.body, color = C.ink, fontWeight = FontWeight.SemiBold,
        )
        HeaderIconBtn(Ink.chevronRight, { move(monthState.value.plusMonths(1)) }, contentDescription = "›")
        // Jumps straight to today's month and day without going through pickIn.
        Chip(stringResource(R.string.common_today), false) {
            monthState.value = YearMonth.from(todayDate); selectedState.value = todayDate
        }
    }
}

/**
 * The month grid with the selected day's list: side by side when the window is wide (the list
 * can be folded away, and a tapped day then opens in a popup), else the list slides up over the
 * grid.
 */
@Composable
fun CalendarDayPanel(
    content: @Composable ColumnScope.() -> Unit,
    dayLabel: String,
    onToggleDay: (Boolean) -> Unit,
    dayList: @Composable () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // At 720dp or wider, the day list sits in a side column that is 360dp when open and 48dp
        // when folded.
        if (maxWidth >= 720.dp) {
            // Remembered inside this branch, so a switch to the compact layout and back resets the
            // list to open.
            var open by remember { mutableStateOf(true) }
            // Reports the first value, true, and every later toggle to onToggleDay.
            LaunchedEffect(open) { onToggleDay(open) }
            Row(Modifier.fillMaxSize()) {
                // The grid scrolls on its own, apart from the day list.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) { content() }
                Column(Modifier.width(if (open) 360.dp else 48.dp).fillMaxHeight().background(C.surface)) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = S.sm)) {
                        HeaderIconBtn(if (open) Ink.chevronRight else Ink.chevronLeft, { open = !open }, contentDescription = dayLabel)
                        if (open) Text(dayLabel, Modifier.padding(S.sm), style = Txt.body, color = C.ink, fontWeight = FontWeight.SemiBold)
                    }
                    if (open) dayList()
                }
            }
        } else {
            // The compact layout reports true once, when it enters composition.
            LaunchedEffect(Unit) { onToggleDay(true) }
            with(CalendarDayPanelCompactContent(false, { content() }, { dayList() }, dayLabel)) { Content() }
        }
    }
}

/** The month grid of the calendar group. */
@Composable
fun ColumnScope.CalendarDayContent(
    month: CalendarApi.Month?,
    todayDate: LocalDate,
    byDay: Map<String, List<CalendarApi.Activity>>,
    kinds: Map<String, CalendarApi.Kind>,
    errorState: MutableState<String?>,
    monthSpendState: MutableState<Double?>,
    monthState: MutableState<YearMonth>,
    selectedState: MutableState<LocalDate>,
    sideDayVisibleState: MutableState<Boolean>,
    dayPopupState: MutableState<LocalDate?>,
    radialState: MutableState<Pair<LocalDate, Offset>?>,
    budgetState: MutableState<Int>,
) {
    // Invoked with this ColumnScope as the receiver.
    CalendarDayPanelContent(
        month, todayDate, byDay, kinds, errorState, monthSpendState, monthState, selectedState,
        sideDayVisibleState, dayPopupState, radialState, budgetState,
    )(this)
}

/**
 * The selected day's list: its holiday, its rows (tap → that expense, note, shared note, gym or
 * cycle sheet), the add links, and the day's spending.
 */
@Composable
fun CalendarDayListContent(
    byDay: Map<String, List<CalendarApi.Activity>>,
    month: CalendarApi.Month?,
    kinds: Map<String, CalendarApi.Kind>,
    selectedState: MutableState<LocalDate>,
    monthState: MutableState<YearMonth>,
    reloadState: MutableState<Int>,
    monthSpendState: MutableState<Double?>,
    catsState: MutableState<List<CalendarApi.Category>>,
    billsState: MutableState<List<CalendarApi.Debt>>,
    assetsState: MutableState<List<ThingsApi.Asset>>,
    budgetState: MutableState<Int>,
    toolState: MutableState<Tool?>,
) {
    val day = selectedState.value
    val key = day.toString()
    // Checklist entries are left out because the checklist button at the end covers them. sortedBy
    // is stable, so rows with the same kindOrder keep their incoming order.
    val lines = byDay[key].orEmpty().filter { it.type != "checklist" }.sortedBy { kindOrder(it.type) }
    val holiday = month?.holidays?.get(key)
    // These flags are remembered without a key, so they stay set when another day is selected.
    val editExpenses = remember { mutableStateOf(false) }
    val editNote = remember { mutableStateOf(false) }
    val addExpense = remember { mutableStateOf(false) }
    val openCycle = remember { mutableStateOf(false) }
    val openGym = remember { mutableStateOf(false) }
    val changed: () -> Unit = { reloadState.value++ }
    // Only expense rows count, through calendarSpending. The summary stays blank unless the spend
    // is above zero.
    val spent = lines.filter { it.type == "expense" }.sumOf { calendarSpending(it) }
    val summary = listOfNotNull(spent.takeIf { it > 0 }?.let { money(it) }).joinToString()
    // Bills (recurring debts) due on this day that are not paid yet show under the rows.
    val due = billsState.value.filter { it.dueDate == day.dayOfMonth && it.runsIn(YearMonth.from(day).toString()) }
    LazyColumn(Modifier.fillMaxWidth().testTag("calendar-day-list")) {
        item("head") { with(DayAgendaHeader(prettyDay(day), null, day, changed, summary)) { invoke() } }
        if (holiday != null) item("holiday") { with(DayAgendaHoliday(holiday)) { invoke() } }
        // Keys combine type and id, so the same id under two kinds does not collide.
        items(lines.size, key = { "${lines[it].type}:${lines[it].id}" }) {
            DayAgendaItems(lines, kinds, day, { openGym.value = true }, { openCycle.value = true }, editExpenses, editNote)(this, it)
        }
        items(due.size, key = { "due:${due[it].id}" }) {
            // Flexible bills show their name without an amount.
            Text(
                "${due[it].name} · ${if (due[it].isFlexible) "" else money(due[it].amount)}",
                Modifier.padding(horizontal = S.lg, vertical = S.xs), style = Txt.sm, color = C.yellowText,
            )
        }
        // Adds use the addExpense flag, and notes use the same editNote flag as editing does.
        item("add") { DayAgendaFooter(false, null, addExpense, editNote)(this) }
        item("checklist") { Box(Modifier.padding(horizontal = S.lg)) { ChecklistButton(day, changed) } }
    }
    // Cancelling only closes the form; saving also reloads.
    if (addExpense.value) ExpenseForm(day, null, { addExpense.value = false }, { addExpense.value = false; changed() })
    // Opens the expenses of the day's own month, focused on this day.
    if (editExpenses.value) ExpensesSheet(YearMonth.from(day), budgetState.value, { budgetState.value = it }, { editExpenses.value = false; changed() }, day)
    if (editNote.value) NoteSheet(day) { editNote.value = false; changed() }
    // The cycle sheet gets the current date, not the selected day.
    if (openCycle.value) CycleSheet(LocalDate.now()) { openCycle.value = false; changed() }
    if (openGym.value) GymSheet(day) { openGym.value = false; changed() }
}

/** The toolbar's add menu: an expense or a note for the selected day, or any tool. */
internal fun calendarAddMenuContent(
    toolLabel: Map<Tool, String>,
    tool: MutableState<Tool?>,
    addMenuOpen: MutableState<Boolean>,
    quickExpenseOpen: MutableState<Boolean>,
    quickNoteOpen: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.calendar_addExpense)) },
        onClick = { addMenuOpen.value = false; quickExpenseOpen.value = true },
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.mobile_calAddNote)) },
        onClick = { addMenuOpen.value = false; quickNoteOpen.value = true },
    )
    Tool.entries.forEach { t ->
        DropdownMenuItem(
            text = { Text(toolLabel[t].orEmpty()) },
            onClick = { addMenuOpen.value = false; tool.value = t; TabRequests.calendarTool = t.name; TabRequests.calendarAsk.intValue++ },
        )
    }
}

/** A day cell's touches: a tap selects [date], a long press reports it with the press's place on the screen. */
internal suspend fun PointerInputScope.longPressSelect(
    onLongPress: (LocalDate, Offset) -> Unit, date: LocalDate, origin: MutableState<Offset>, onSelect: (LocalDate) -> Unit,
) = detectTapGestures(onTap = { onSelect(date) }, onLongPress = { onLongPress(date, origin.value + it) })
