/*
 * Calendar screen building blocks in Compose: a one-time hint strip, a swipeable month grid, a
 * per-day agenda list with its dialog wrapper, a checklist progress chip, a radial quick-add menu,
 * a titled strip container with tool tabs, and helpers that pick holiday artwork, rank activity
 * types and format amounts. Day data arrives as maps keyed by the ISO date string that
 * LocalDate.toString() produces, and each activity's type string drives filtering, ordering and
 * which sheet opens on tap. Edits made in sheets are reported upward through onChanged callbacks
 * rather than mutating the passed lists, so callers must re-supply fresh data for the screen to
 * change.
 */
package app.renvatia.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import coil.compose.AsyncImage
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Fixed set of three activity-type strings; as a Set, a membership test is a hash lookup rather
 * than a scan.
 */
val POSTED = setOf("story", "short", "life")

/** One-time hint strip; dismissal is stored in the calendar preferences. */
@Composable fun CalendarHints() {
    val ctx = LocalContext.current
    // Remembered so the preferences object is fetched once per composition rather than on every
    // recomposition.
    val prefs = remember { ctx.getSharedPreferences("calendar_prefs", 0) }
    // Seeded from the stored flag, then held in Compose state so tapping dismiss hides the strip
    // at once without waiting for the preference write.
    var seen by remember { mutableStateOf(prefs.getBoolean("hints_seen", false)) }
    // Once seen is true nothing is emitted, so the strip takes no space at all.
    if (seen) return
    Row(
        Modifier.fillMaxWidth().background(C.surface)
            .padding(horizontal = S.sm, vertical = S.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The first value of each pair is used only to build the hint image address; the second is
        // the caption string resource.
        val items = listOf(
            "tap" to R.string.mobile_calHintTap, "hold" to R.string.mobile_calHintHold,
            "swipe" to R.string.mobile_calHintSwipe
        )
        items.forEach { (n, label) ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                AsyncImage("https://assets.example/graphics/cal-hint-$n.png",
                    contentDescription = null, modifier = Modifier.size(44.dp))
                Text(stringResource(label), style = Txt.xs, color = C.muted,
                    textAlign = TextAlign.Center, maxLines = 2)
            }
        }
        Text(stringResource(R.string.mobile_calHintGot), style = Txt.xs,
            color = C.blueText, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable {
                // Both steps are needed: the state change hides the strip now, and apply() writes
                // the flag in the background so it stays hidden on later launches.
                seen = true; prefs.edit().putBoolean("hints_seen", true).apply()
            }.padding(S.sm))
    }
}

/** "done/total" progress chip for a day's checklist; tapping opens the checklist in a sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable internal fun ChecklistButton(date: LocalDate, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    // null = no counts loaded yet
    var counts by remember(date) { mutableStateOf<Pair<Int, Int>?>(null) }
    var open by remember { mutableStateOf(false) }
    // Bumped to force the load effect below to run again even though date is unchanged.
    var refresh by remember { mutableStateOf(0) }
    // Reruns when the date changes, when refresh is bumped, or when dataVersion() returns a new
    // value, so edits made elsewhere also refresh the chip.
    LaunchedEffect(date, refresh, dataVersion()) {
        val result = try {
            Result.success(CalendarApi.checklistDay(ctx, date.toString()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // A failed load leaves the chip hidden.
        result.onSuccess { (items, checked) -> counts = checked.size to items.size }
    }
    // While counts is null the composable emits nothing; on a failed reload for the same date the
    // last successful counts stay on screen.
    val (done, total) = counts ?: return
    if (total == 0) return                                          // no checklist this day

    // The tint switches once every item is checked, e.g. 3/3 takes the first colour while 2/3
    // takes the second.
    val tint = if (done >= total) C.green else C.warning
    Row(
        Modifier
            .clip(Radii.pill).background(tint.copy(alpha = 0.14f))
            .border(1.dp, tint.copy(alpha = 0.5f), Radii.pill)
            .clickable { open = true }
            .padding(horizontal = S.sm, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(Ink.taskAlt, stringResource(R.string.tools_checklist), Modifier.size(16.dp),
            tint = if (done >= total) C.green else C.yellowText)
        Text("$done/$total", style = Txt.xs, color = C.ink, fontWeight = FontWeight.SemiBold)
    }
    // Closing the sheet both reloads the chip's counts and tells the caller that the day may have
    // changed.
    if (open) ModalBottomSheet(onDismissRequest = { open = false; refresh++; onChanged() },
        containerColor = C.bg, contentColor = C.ink) {
        // Changes inside the open checklist only bump refresh, so the chip updates live while the
        // parent is notified once on dismiss.
        Checklist(date = date, onChanged = { refresh++ })
    }
}

/** Activities for a day, ordered by [kindOrder]. Shared by the month popup and the day panel. */
@Composable fun DayAgenda(
    day: LocalDate, items: List<CalendarApi.Activity>,
    kinds: Map<String, CalendarApi.Kind>, holiday: String?, onChanged: () -> Unit,
    isSunday: Boolean = false,
    footer: (@Composable () -> Unit)? = null,
    onOpenNote: (() -> Unit)? = null,
    onOpenItem: (() -> Unit)? = null
) {
    // Three independent flags, so each sheet below is shown or hidden on its own.
    var expenseOpen by remember { mutableStateOf(false) }
    var expensesOpen by remember { mutableStateOf(false) }
    var noteOpen by remember { mutableStateOf(false) }
    // Checklist entries never appear as rows because the chip shows them; in Sunday mode only
    // daynote rows survive, and when a footer is supplied expense rows are dropped.
    val rows = items.filter {
        it.type != "checklist" && (!isSunday || it.type == "daynote")
            && (footer == null || it.type != "expense") }
        .sortedBy { kindOrder(it.type) }
    // Sums each expense's meta "total", with 0.0 as the fallback, over all items, including
    // expenses filtered out of the rows.
    val spent = items.filter { it.type == "expense" }
        .sumOf { it.meta.optDouble("total", 0.0) }
    val dateText = day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL))
    // Null when the day has no items, so listOfNotNull below drops it instead of printing a zero
    // count.
    val entries = if (items.isEmpty()) null
        else stringResource(R.string.mobile_calEntries, items.size.toString())
    // For example, expenses totalling 250.0 across 3 items give the formatted amount, " · ", then
    // the entries string; with no spending and no items the summary is empty and its line is
    // skipped.
    val summary = if (isSunday) "" else listOfNotNull(
        spent.takeIf { it > 0.0 }?.let { money(it) },
        entries
    ).joinToString(" · ")
    LazyColumn(Modifier.fillMaxSize()) {
        item("head") {
            Column(Modifier.fillMaxWidth().padding(horizontal = S.lg, vertical = S.sm)) {
                Text(dateText, style = Txt.body, fontWeight = FontWeight.SemiBold, color = C.ink)
                if (summary.isNotEmpty()) Text(summary, style = Txt.xs,
                    color = C.muted)
            }
        }
        // Holiday artwork is drawn twice as wide as it is tall, across the full width.
        if (holiday != null) item("holiday") {
            AsyncImage(holidayArt(holiday), contentDescription = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(2f))
        }
        // Keys are prefixed "note:" so they cannot collide with the type-prefixed keys used in the
        // other mode.
        if (isSunday) items(rows.size, key = { "note:${rows[it].id}" }) { index ->
            Text(rows[index].title ?: kinds[rows[index].type]?.label ?: rows[index].type, Modifier.fillMaxWidth().clickable { noteOpen = true }
                .padding(horizontal = S.lg, vertical = S.sm), style = Txt.body, color = C.ink)
        }
        // The key combines type and id because LazyColumn requires unique keys, and two activities
        // of different types may share an id.
        if (!isSunday) items(rows.size, key = { "${rows[it].type}:${rows[it].id}" }) { index ->
            val a = rows[index]
            Text(a.title ?: kinds[a.type]?.label ?: a.type, Modifier.fillMaxWidth().clickable {
                // Expenses open the day's expense list, day notes use the caller's handler when
                // given and the local note sheet otherwise, and any other type goes to onOpenItem
                // if set.
                when (a.type) {
                    "expense" -> expensesOpen = true
                    "daynote" -> if (onOpenNote != null) onOpenNote() else noteOpen = true
                    else -> onOpenItem?.invoke()
                }
            }.padding(horizontal = S.lg, vertical = S.sm), style = Txt.body, color = C.ink)
        }
        if (rows.isEmpty() && (isSunday || footer != null || items.isEmpty())) item("empty") { }
        item("add") {
            Row(Modifier.fillMaxWidth().clickable {
                // The add row creates a note in Sunday or footer mode and an expense otherwise.
                if (isSunday || footer != null) noteOpen = true else expenseOpen = true
            }.padding(horizontal = S.lg, vertical = S.sm),
                verticalAlignment = Alignment.CenterVertically) {
                Text("+", style = Txt.body, color = C.blueText, fontWeight = FontWeight.SemiBold)
            }
        }
        // The checklist chip is shown only in the plain day view, never with a footer or in Sunday
        // mode.
        if (!isSunday && footer == null) item("checklist") {
            ChecklistButton(day, onChanged)
        }
        if (footer != null) item("footer") {
            footer()
        }
    }
    // The sheets are composed after the list, so they appear over it; the first form callback only
    // closes, the second also reports a change.
    if (expenseOpen) {
        ExpenseForm(day, null, { expenseOpen = false }, { expenseOpen = false; onChanged() })
    }
    if (expensesOpen) {
        // Opens the expense list for the month containing day, passing day as well; the second
        // callback closes it and reports a change.
        ExpensesSheet(YearMonth.from(day), 0, { }, { expensesOpen = false; onChanged() }, day)
    }
    // Closing the note sheet always reports a change, whether or not anything was edited.
    if (noteOpen) {
        NoteSheet(day) { noteOpen = false; onChanged() }
    }
}

/**
 * Wraps DayAgenda in a dialog with a date header and a close button; both the close button and a
 * dismiss request call onDismiss.
 */
@Composable fun DayPopup(
    day: LocalDate, items: List<CalendarApi.Activity>,
    kinds: Map<String, CalendarApi.Kind>, holiday: String?,
    onChanged: () -> Unit, onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties()) {
        // The dialog body takes 92% of the available width and 72% of the height, so the agenda
        // scrolls inside a fixed frame.
        Column(Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.72f)
            .background(C.bg).border(1.dp, C.border, RectangleShape)) {
            Row(
                Modifier.fillMaxWidth().background(C.surface)
                    .padding(start = S.lg, end = S.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)),
                    Modifier.weight(1f), style = Txt.body,
                    fontWeight = FontWeight.SemiBold, color = C.ink)
                Text("✕", Modifier.clickable(onClick = onDismiss).padding(S.md),
                    style = Txt.lg, color = C.muted)
            }
            // weight(1f) gives the agenda all the height left below the header row.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                DayAgenda(day, items, kinds, holiday, onChanged)
            }
        }
    }
}

/** A month as compact week rows (Monday first) with horizontal swipe to the previous/next month. */
@Composable
fun MonthCompact(
    month: YearMonth, todayDate: LocalDate, selected: LocalDate,
    byDay: Map<String, List<CalendarApi.Activity>>, kinds: Map<String, CalendarApi.Kind>,
    holidays: Map<String, String>, onSelect: (LocalDate) -> Unit,
    onPrev: () -> Unit, onNext: () -> Unit,
    onLongPress: (LocalDate, Offset) -> Unit = { _, _ -> },
    budget: Int = 0,
    minWeeks: Int = 0,
    height: Float = 0.86f
) {
    // Spending per day, computed once per change of byDay.
    val spendByDay = remember(byDay) {
        // Days whose summed spending is zero or less are filtered out, so a spend label appears
        // only on days with a positive total.
        byDay.mapValues { (_, rows) -> rows.sumOf { calendarSpending(it) } }
            .filterValues { it > 0 }
    }
    // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so a month starting on a Wednesday
    // has lead 2.
    val lead = month.atDay(1).dayOfWeek.value - 1            // days before the 1st
    val daysInMonth = month.lengthOfMonth()
    // Ceiling division: a 31-day month with lead 2 needs (2 + 31 + 6) / 7 = 5 rows, and a 28-day
    // February starting on Monday needs 4.
    val rows = (lead + daysInMonth + 6) / 7                  // week-rows Mon…Sun
    // Horizontal distance accumulated during one drag; it is reset when a drag starts and when it
    // ends.
    var drag by remember { mutableFloatStateOf(0f) }
    val border = C.border
    Box(Modifier.fillMaxWidth().background(C.surface)) {
        Column(
            Modifier.fillMaxWidth()
                .drawBehind {
                    // Draws a 1dp line along the bottom edge of the grid area.
                    drawLine(border, Offset(0f, size.height), Offset(size.width, size.height),
                        1.dp.toPx())
                }
                .padding(horizontal = S.sm)
                .padding(top = S.md, bottom = S.xs)
                .pointerInput(month) {
                    // Keyed on month so the detector restarts with the current callbacks; a
                    // leftward drag past 64dp calls onNext, a rightward one past 64dp calls
                    // onPrev, and shorter drags do nothing.
                    detectHorizontalDragGestures(
                        onDragStart = { drag = 0f },
                        onDragEnd = {
                            if (drag < -64.dp.toPx()) onNext()
                            else if (drag > 64.dp.toPx()) onPrev()
                            drag = 0f
                        },
                        onHorizontalDrag = { _, amount -> drag += amount }
                    )
                }
        ) {
            // weekday header — Mon..Sun
            Row(Modifier.fillMaxWidth().padding(bottom = S.sm)) {
                // DayOfWeek.of(1) is Monday, so indexes 5 and 6 are Saturday and Sunday; trimEnd
                // removes the trailing dot some locales put on short names.
                for (i in 0 until 7) Text(DayOfWeek.of(i + 1)
                    .getDisplayName(java.time.format.TextStyle.SHORT, Locale.getDefault())
                    .trimEnd('.'),
                    Modifier.weight(1f), style = Txt.label,
                    color = if (i >= 5) C.redText else C.muted,
                    textAlign = TextAlign.Center)
            }
            // Each day's cell: its number, its activity kinds, holiday art and spending against the
            // daily budget; a long press reports the cell's place on the screen.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                MonthCompactBoxContent(
                    this, 1f / height, maxOf(rows, minWeeks), lead, daysInMonth, month, selected, todayDate,
                    holidays, byDay, onLongPress, onSelect, spendByDay, budget, kinds,
                )
            }
        }
    }
}

/** Quick-add choices fanned out around [center] over a dimmed backdrop. */
@Composable
fun RadialAddMenu(center: Offset, onPick: (QuickAdd) -> Unit, onDismiss: () -> Unit) {
    // The order of this list fixes each entry's place on the arc.
    val entries = listOf(
        Triple(QuickAdd.Expense, R.drawable.tool_ic_expenses, stringResource(R.string.tools_expenses)),
        Triple(QuickAdd.Note, R.drawable.tool_ic_notes, stringResource(R.string.tools_notes)),
        Triple(QuickAdd.Checklist, R.drawable.tool_ic_checklist, stringResource(R.string.tools_checklist)),
        Triple(QuickAdd.Countdown, R.drawable.tool_ic_lifecount, stringResource(R.string.tools_lifecount)),
        Triple(QuickAdd.Plan, R.drawable.tool_ic_plans, stringResource(R.string.tools_plans)),
        Triple(QuickAdd.Bill, R.drawable.tool_ic_bills, stringResource(R.string.mobile_thBills))
    )
    // Drives both the backdrop alpha and the fan-out radius, from 0 to 1.
    val appear = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // A damping ratio below 1 overshoots, so the entries briefly travel past 120dp and the
        // backdrop past 0.35 alpha before settling.
        appear.animateTo(1f, spring(dampingRatio = 0.62f, stiffness = 420f))
    }
    // A focusable popup takes the back press and outside taps, routing both to onDismiss.
    Popup(onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        // A tap anywhere on the backdrop dismisses; taps on an entry are consumed by its clickable
        // instead.
        BoxWithConstraints(
            Modifier.fillMaxSize()
                .background(C.navy.copy(alpha = appear.value * 0.35f))
                .pointerInput(Unit) { detectTapGestures { onDismiss() } }
        ) {
            // With six entries the angle steps by π/5: index 0 is 0 radians, index 5 is π, and the
            // middle entries lie near π/2.
            entries.forEachIndexed { index, (kind, icon, label) ->
                // Spread the entries over a half circle above the center.
                val angle = Math.PI * index / (entries.size - 1)
                Column(
                    Modifier
                        .offset {
                            // Read inside the offset lambda, so the position follows the animation
                            // during placement.
                            val radius = 120.dp.toPx() * appear.value
                            // Subtracting cos puts index 0 to the left of center and the last to
                            // the right; subtracting sin, which is non-negative on this range,
                            // keeps every entry at or above center.
                            IntOffset(
                                (center.x - radius * cos(angle).toFloat()).roundToInt(),
                                (center.y - radius * sin(angle).toFloat()).roundToInt()
                            )
                        }
                        .clickable { onPick(kind) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(painterResource(icon), label, Modifier.size(40.dp))
                    Text(label, style = Txt.xs, color = C.ink)
                }
            }
        }
    }
}

/** Optional uppercase title row above a bordered surface holding [content]. */
@Composable
fun Strip(title: String? = null, hint: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // Without a title neither the title row nor the hint is shown, even when a hint is passed.
        if (title != null) Row(
            Modifier.fillMaxWidth().padding(start = S.lg, top = S.md, end = S.lg, bottom = S.xs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(title.uppercase(), Modifier.weight(1f), style = Txt.label, color = C.muted)
            if (hint != null) Text(hint, style = Txt.xs, color = C.muted)
        }
        val border = C.border
        Column(
            Modifier.fillMaxWidth().background(C.surface).drawBehind {
                // Lines at the top and bottom edges only; the sides have no border.
                drawLine(border, Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx())
                drawLine(border, Offset(0f, size.height), Offset(size.width, size.height), 1.dp.toPx())
            }
        ) {
            content()
        }
    }
}

/** Tool shortcuts grouped into tabs; only tools present in [tools] are shown. */
@Composable
fun ToolTabs(tools: List<Triple<Tool, Int, String>>, onOpen: (Tool) -> Unit) {
    // Each tab pairs a display name with the tools that belong under it.
    val groups = listOf(
        stringResource(R.string.mobile_calCatMoney) to
            listOf(Tool.Expenses, Tool.Debts, Tool.Bills, Tool.Portfolio),
        stringResource(R.string.mobile_calCatDaily) to
            listOf(Tool.Checklist, Tool.Notes, Tool.Countdown, Tool.Plans),
        stringResource(R.string.mobile_calCatRecords) to listOf(Tool.Contacts, Tool.Assets)
    )
    // The selected tab is held as its display name and starts on the first group.
    var tab by remember { mutableStateOf(groups.first().first) }
    // If tools holds the same Tool twice, associateBy keeps the last entry.
    val byTool = tools.associateBy { it.first }
    Strip {
        Row(Modifier.fillMaxWidth()) {
            groups.forEach { (name, _) ->
                Text(name, Modifier.weight(1f).clickable { tab = name }.padding(S.sm),
                    style = Txt.label, color = if (name == tab) C.blueText else C.muted,
                    textAlign = TextAlign.Center)
            }
        }
        Row(Modifier.fillMaxWidth()) {
            // If no group name equals tab, the row stays empty; tools missing from byTool are
            // skipped rather than shown as blank cells.
            groups.firstOrNull { it.first == tab }?.second.orEmpty().forEach { tool ->
                val entry = byTool[tool] ?: return@forEach
                Column(Modifier.weight(1f).clickable { onOpen(tool) }.padding(S.sm),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Image(painterResource(entry.second), entry.third, Modifier.size(28.dp))
                    Text(entry.third, style = Txt.xs, color = C.ink, maxLines = 1)
                }
            }
        }
    }
}

/** Picture URL for a holiday name: Thai holidays first, then world holidays, then a fallback. */
fun holidayArt(name: String): String {
    val option = RegexOption.IGNORE_CASE
    // Each pattern pairs a script-specific alternative with an English name, and matching ignores
    // case, so "Labor Day" and "LABOUR DAY" both match "Labou?r".
    val local = listOf(
        Regex("\u0e2a\u0e07\u0e01\u0e23\u0e32\u0e19\u0e15\u0e4c|Songkran", option) to "songkran",
        Regex("\u0e08\u0e31\u0e01\u0e23\u0e35|Chakri", option) to "chakri",
        Regex("\u0e41\u0e23\u0e07\u0e07\u0e32\u0e19|Labou?r", option) to "labour",
        Regex("\u0e09\u0e31\u0e15\u0e23\u0e21\u0e07\u0e04\u0e25|Coronation", option) to "coronation",
        Regex("\u0e27\u0e31\u0e19\u0e41\u0e21\u0e48|Queen Mother", option) to "mother",
        Regex("\u0e1e\u0e23\u0e30\u0e23\u0e32\u0e0a\u0e34\u0e19\u0e35|Suthida", option) to "queen",
        Regex("\u0e23\\.10|King's Birthday", option) to "king",
        Regex("\u0e19\u0e27\u0e21\u0e34\u0e19\u0e17\u0e23|Memorial", option) to "memorial",
        Regex("\u0e1b\u0e34\u0e22\u0e21\u0e2b\u0e32\u0e23\u0e32\u0e0a|Chulalongkorn", option) to "chulalongkorn",
        Regex("\u0e27\u0e31\u0e19\u0e1e\u0e48\u0e2d|Bhumibol.*Birthday", option) to "father",
        Regex("\u0e23\u0e31\u0e10\u0e18\u0e23\u0e23\u0e21\u0e19\u0e39\u0e0d|Constitution", option) to "constitution",
        Regex("\u0e21\u0e32\u0e06\u0e1a\u0e39\u0e0a\u0e32|Makha", option) to "makha",
        Regex("\u0e27\u0e34\u0e2a\u0e32\u0e02\u0e1a\u0e39\u0e0a\u0e32|Vesak|Visakha", option) to "vesak",
        Regex("\u0e2d\u0e32\u0e2a\u0e32\u0e2c\u0e2b\u0e1a\u0e39\u0e0a\u0e32|Asalha", option) to "asalha",
        Regex("\u0e40\u0e02\u0e49\u0e32\u0e1e\u0e23\u0e23\u0e29\u0e32|Lent", option) to "lent",
        Regex("\u0e1b\u0e35\u0e43\u0e2b\u0e21\u0e48|(?<!Lunar )New Year", option) to "newyear"
    )
    // The first pattern in list order that matches anywhere in the name wins; an empty name
    // matches nothing here or below and ends on the generic fallback.
    local.firstOrNull { it.first.containsMatchIn(name) }?.let {
        return "https://assets.example/graphics/calendar-holiday-${it.second}.png"
    }
    // World patterns are plain strings; a name like "Christmas Day" that no local pattern matches
    // ends up here.
    val world = listOf(
        "Christmas" to "christmas",
        "Boxing" to "boxing",
        "Good Friday|Easter|Ascension|Whit" to "easter",
        "Spring Festival|Lunar New Year" to "lunar-newyear",
        "Qingming" to "qingming",
        "Dragon Boat" to "dragonboat",
        "Mid-Autumn" to "midautumn",
        "Women's" to "mimosa",
        "Children's Day" to "koinobori",
        "Marine Day|Mountain Day|Foundation Day|Emperor" to "fuji",
        "Equinox|Showa|Greenery|Culture Day|Respect" to "sakura"
    )
    // Each world pattern is compiled on every call, and again the first match in list order
    // decides.
    world.firstOrNull { Regex(it.first, RegexOption.IGNORE_CASE).containsMatchIn(name) }?.let {
        return "https://assets.example/graphics/calendar-holiday-world-${it.second}.png"
    }
    // Any Thai character falls back to the Thai new-year picture.
    return if (name.any { it in '\u0e00' until '\u0e80' })
        "https://assets.example/graphics/calendar-holiday-newyear.png"
    else "https://assets.example/graphics/calendar-holiday-world-fireworks.png"
}

/** Sort rank of an activity type in the day agenda; lower comes first. */
fun kindOrder(type: String): Int = when (type) {
    "expense", "debt", "trade" -> 1
    "plan", "birthday", "countdown", "service" -> 2
    "checklist" -> 3
    "daynote" -> 4
    else -> 5
}

/**
 * Adds a fixed currency prefix and formats with the default locale's grouping and no decimals,
 * rounding half up, so 1234.5 becomes "1,235" after the prefix.
 */
internal fun money(d: Double): String = "\u0e3f%,.0f".format(d)
