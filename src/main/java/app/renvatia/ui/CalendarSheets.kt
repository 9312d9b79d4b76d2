/*
 * The calendar's daily sheets: the day note (with the day posts above it), the daily checklist
 * and the countdowns. Each sheet owns its state and hands it to its content piece
 * (CalendarSheetsNoteSheet2, ChecklistSheetForm and ChecklistItemMenu, CountdownFormContent and
 * CountdownSheetRows); the actions those pieces name are the functions below.
 */
package app.renvatia.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.data.NoteMeta
import app.renvatia.net.CalendarApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.fieldColors
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Day note ──────────────────────────────────────────────────────────

/** The note of [day] (or of a span of days from it), with the day posts and the recent notes. */
@Composable
fun NoteSheet(day: LocalDate, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    // current starts at day but is a MutableState handed to the content piece; the effect below
    // keys on it, so any change of current loads that day's note afresh.
    val current = remember { mutableStateOf(day) }
    val end = remember { mutableStateOf<LocalDate?>(null) }
    // text is null while a note loads and text once loaded; an empty string stands for no note or
    // a failed load.
    val text = remember { mutableStateOf<String?>(null) }
    val preview = remember { mutableStateOf(false) }
    // reload is only a key: flipping its Boolean reruns the effect that fetches the recent notes
    // list.
    val reload = remember { mutableStateOf(false) }
    val recent = remember { mutableStateOf(emptyList<NoteMeta>()) }
    LaunchedEffect(current.value) {
        // Clearing text first marks the sheet as loading, so the old day's note is not shown under
        // the new day.
        text.value = null
        // On failure the note becomes empty text rather than staying null, and the message goes to
        // error for the sheet to show.
        runCatching { CalendarApi.dayNoteFor(ctx, current.value.toString()) }
            .onSuccess { n ->
                text.value = n?.content.orEmpty()
                // A missing end date, or one LocalDate can't parse, becomes null, so the note is
                // treated as covering a single day.
                end.value = n?.endDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            }
            .onFailure { text.value = ""; error.value = it.message }
    }
    LaunchedEffect(reload.value) {
        // Fetches up to 20 recent notes and keeps each as its date and the first line of its
        // content without Markdown marks, so "# Trip **day**" shows as "Trip day". A failed fetch
        // leaves the previous list in place.
        runCatching { CalendarApi.dayNotes(ctx, 20) }.onSuccess { list ->
            recent.value = list.map { NoteMeta(it.date, plainNote(it.content)) }
        }
    }
    SheetFrame(stringResource(R.string.tools_notes), onDismiss) {
        // The content piece is built from all the state above and then run in the frame's scope
        // through invoke(this).
        CalendarSheetsNoteSheet2(
            stringResource(R.string.mobile_calNoteWrite), stringResource(R.string.mobile_calNotePreview),
            scope, ctx, error, current, end, text, preview, reload, recent,
        ).invoke(this)
    }
}

/** Saves the note of [start] (through [end] when given); it is queued when the server can't be reached. */
suspend fun saveNote(ctx: Context, text: String, start: LocalDate, end: LocalDate?) {
    // end goes as null when the note covers start alone; both dates are sent as ISO yyyy-MM-dd
    // text from LocalDate.toString.
    CalendarApi.putDayNote(ctx, start.toString(), text, end?.toString())
}

/** The short posts of the day: write one, the list by day, delete with a confirm, more on scroll. */
@Composable
fun DayPostsSection(today: LocalDate) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // posts is null until the first page arrives, then a list, even an empty one; asking holds the
    // post waiting for delete confirmation, and next holds the cursor of the following page.
    val posts = remember { mutableStateOf<List<CalendarApi.DayPost>?>(null) }
    val failed = remember { mutableStateOf<String?>(null) }
    val asking = remember { mutableStateOf<CalendarApi.DayPost?>(null) }
    val next = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // A null cursor asks for the first page; the reply is a pair of the posts and the next
        // page's cursor, which may be null.
        runCatching { CalendarApi.dayPosts(ctx, null) }
            .onSuccess { (list, cursor) -> posts.value = list; next.value = cursor }
            .onFailure { failed.value = it.message }
    }
    // The content piece runs in the Column's scope through with(...) { invoke() }.
    Column { with(DayPostsSectionContent(text, scope, ctx, today, busy, posts, failed, asking, next)) { invoke() } }
    asking.value?.let { p ->
        ConfirmDialog(stringResource(R.string.common_delete) + "?", p.content, { asking.value = null }) {
            // Clearing asking first closes the dialog at once, before the delete request finishes.
            asking.value = null
            scope.launch {
                // On success the post is removed from the local list by equality instead of
                // reloading; on failure it stays and the message is shown.
                runCatching { CalendarApi.deleteDayPost(ctx, p.id) }
                    .onSuccess { posts.value = posts.value.orEmpty() - p }
                    .onFailure { failed.value = it.message }
            }
        }
    }
}

/** Posts the typed text for [today]; the new post goes first in the list. */
suspend fun fetchDayPosts(
    ctx: Context, today: LocalDate, text: MutableState<String>, posts: MutableState<List<CalendarApi.DayPost>?>,
    failed: MutableState<String?>, busy: MutableState<Boolean>,
) {
    try {
        // The typed text is trimmed of surrounding whitespace before posting.
        val p = CalendarApi.addDayPost(ctx, today.toString(), text.value.trim())
        // The post the server returns goes in front, so the newest is first; a list that is still
        // null counts as empty.
        posts.value = listOf(p) + posts.value.orEmpty()
        // The field is cleared only after a successful post, so a failed post keeps what was
        // typed.
        text.value = ""
        failed.value = null
    } catch (e: Exception) {
        failed.value = e.message
    } finally {
        // busy is cleared in finally, so it goes back to false after success and after any
        // failure.
        busy.value = false
    }
}

/** The next, older page of posts after [cursor]. */
suspend fun fetchMoreDayPosts(
    ctx: Context, cursor: String, posts: MutableState<List<CalendarApi.DayPost>?>,
    next: MutableState<String?>, busy: MutableState<Boolean>,
) {
    try {
        // The fetched page is appended after the posts already shown, and after replaces the
        // cursor; a null after means there are no more pages.
        val (more, after) = CalendarApi.dayPosts(ctx, cursor)
        posts.value = posts.value.orEmpty() + more
        next.value = after
    } catch (_: Exception) {
        // A failed page puts the same cursor back and shows no error, so the next request asks for
        // that page again.
        next.value = cursor
    } finally {
        busy.value = false
    }
}

// ── Checklist ─────────────────────────────────────────────────────────

/** The daily checklist for [date]: add an item, tick, rename, reorder, end or delete, and the last 30 days. */
@Composable
fun Checklist(date: LocalDate, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val label = remember { mutableStateOf("") }
    // daily starts true, so a new item repeats each day unless the form changes it; added is
    // handed to the form and used as a key by the rows.
    val daily = remember { mutableStateOf(true) }
    val added = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val history = remember { mutableStateOf(emptyList<CalendarApi.HistoryDay>()) }
    LaunchedEffect(added.value, reload.value) {
        // On the first run added is false and reload is 0, so only the history loads; later runs,
        // after a key changes, also tell the caller through onChanged.
        if (added.value || reload.value > 0) onChanged()
        // Starting 29 days back and ending on date, both inclusive, gives 30 days; a failed
        // history fetch leaves the bars as they were.
        runCatching { CalendarApi.checklistHistory(ctx, date.minusDays(29).toString(), date.toString()) }
            .onSuccess { history.value = it }
    }
    Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
        error.value?.let { Banner(it, BannerTone.Danger) }
        ChecklistSheetForm(scope, ctx, date, label, daily, added, error)
        // manage = true adds the reorder arrows and the item menu; the trailing lambda is the
        // rows' onChanged, so each change there also bumps reload, which reruns the history effect
        // above.
        ChecklistRows(date, reload, error, added.value, manage = true) { reload.value++ }
        ChecklistHistoryBars(date, history)
    }
}

/** The day's checklist items to tick. */
@Composable
fun ChecklistForDay(day: LocalDate, onChanged: () -> Unit) {
    val reload = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    Column {
        error.value?.let { Banner(it, BannerTone.Danger) }
        // added stays false and manage is off, so only the tick boxes show; onChanged goes
        // straight to the caller after each tick.
        ChecklistRows(day, reload, error, false, manage = false, onChanged)
    }
}

/**
 * Loads the items of date and which of them are ticked, then draws one row per item with a tick
 * box and, with manage, the ▲/▼ arrows, the item menu and the rename and delete dialogs. Changes
 * run through act, which on success bumps the shared reload so the list is fetched again and calls
 * onChanged.
 */
@Composable
private fun ChecklistRows(
    date: LocalDate, reload: MutableState<Int>, error: MutableState<String?>, added: Boolean, manage: Boolean,
    onChanged: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf(emptyList<CalendarApi.ChecklistItem>()) }
    // done holds the ids of ticked items; a tick edits it at once, before the server replies.
    var done by remember { mutableStateOf(emptySet<String>()) }
    val renaming = remember { mutableStateOf<CalendarApi.ChecklistItem?>(null) }
    val deleting = remember { mutableStateOf<CalendarApi.ChecklistItem?>(null) }
    // Keyed on date, the shared reload count and added, so a new day, any change or an add all
    // refetch the list.
    LaunchedEffect(date, reload.value, added) {
        runCatching { CalendarApi.checklistDay(ctx, date.toString()) }
            .onSuccess { (list, ticked) -> items.value = list; done = ticked }
            .onFailure { error.value = it.message }
    }
    // act runs one server call; success bumps reload, which refetches the list through the effect
    // above, and calls onChanged, while a failure only sets error and leaves the list as it is.
    fun act(block: suspend () -> Unit) = scope.launch {
        runCatching { block() }.onSuccess { reload.value++; onChanged() }.onFailure { error.value = it.message }
    }
    items.value.forEachIndexed { i, item ->
        val ticked = item.id in done
        Row(
            Modifier.fillMaxWidth().testTag("checklist-${item.label}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                ticked,
                {
                    // The set changes first so the box flips at once; the tick is then sent for
                    // this date with the new checked value.
                    done = if (it) done + item.id else done - item.id
                    scope.launch {
                        runCatching { CalendarApi.tick(ctx, item.id, date.toString(), it) }
                            .onSuccess { onChanged() }.onFailure { e -> error.value = e.message }
                    }
                },
                colors = CheckboxDefaults.colors(checkedColor = C.green),
            )
            // Ticked items are drawn in the muted colour.
            Text(item.label, Modifier.weight(1f), style = Txt.body, color = if (ticked) C.muted else C.ink)
            if (manage) {
                // Each arrow is paired with its target index; ▲ on the first row (to = -1) and ▼
                // on the last (to = size) are not drawn, since the target lies outside the
                // indices.
                listOf("▲" to i - 1, "▼" to i + 1).forEach { (arrow, to) ->
                    if (to in items.value.indices) Text(arrow, Modifier.clickable {
                        // Moves item i to position to in a copy of the ids: with [a, b, c] and ▼
                        // on a (i = 0, to = 1), removeAt(0) leaves [b, c] and add(1, a) gives [b,
                        // a, c]. The whole new order is sent, and the rows follow after the
                        // refetch.
                        val ids = items.value.map { it.id }.toMutableList().apply { add(to, removeAt(i)) }
                        act { CalendarApi.reorderChecklist(ctx, ids) }
                    }.padding(S.xs), style = Txt.xs, color = C.muted)
                }
                // The menu is handed renaming and deleting, the two states that open the dialogs
                // below.
                ChecklistItemMenu(i, scope, ctx, item, date, items, reload, error, renaming, deleting)
            }
        }
    }
    // The name field is keyed by the item, so each rename starts from that item's label; Save is
    // off while the name is blank and sends it trimmed.
    renaming.value?.let { item ->
        var name by remember(item) { mutableStateOf(item.label) }
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            title = { Text(stringResource(R.string.common_edit)) },
            text = { OutlinedTextField(name, { name = it }, singleLine = true, colors = fieldColors(), textStyle = Txt.body) },
            confirmButton = {
                TextButton(onClick = { renaming.value = null; act { CalendarApi.renameChecklist(ctx, item.id, name.trim()) } }, enabled = name.isNotBlank()) {
                    Text(stringResource(R.string.common_save))
                }
            },
            dismissButton = { TextButton(onClick = { renaming.value = null }) { Text(stringResource(R.string.common_cancel)) } },
            containerColor = C.surface,
        )
    }
    // Deleting asks first; ending instead keeps the item's past days and drops it from this day on.
    deleting.value?.let { item ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text(item.label) },
            text = { Text(stringResource(R.string.mobile_calChecklistEndAsk, prettyDay(date))) },
            confirmButton = {
                TextButton(onClick = { deleting.value = null; act { CalendarApi.deleteChecklist(ctx, item.id) } }) {
                    // The confirm button deletes the item outright through act; the dialog closes
                    // before the call starts.
                    Text(stringResource(R.string.common_delete), color = C.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { deleting.value = null; act { CalendarApi.endChecklist(ctx, item.id, date.minusDays(1).toString()) } }) {
                    // Ending sends the day before date as the item's last day, so with date on a
                    // Tuesday the item stays on Monday and earlier and is gone from Tuesday on.
                    Text(stringResource(R.string.mobile_calChecklistEnd))
                }
            },
            containerColor = C.surface,
        )
    }
}

/** Adds the typed item (daily or once, from [todayDate]) and clears the field. */
suspend fun syncChecklist(
    context: Context, todayDate: LocalDate, label: MutableState<String>, daily: MutableState<Boolean>,
    reload: MutableState<Boolean>, error: MutableState<String?>,
) {
    try {
        // Only the label is trimmed; daily chooses between every day and once, starting from
        // todayDate.
        CalendarApi.addChecklist(context, label.value.trim(), daily.value, todayDate.toString())
        label.value = ""
        error.value = null
        // reload is a Boolean key that is flipped, so each successful add changes it and reruns
        // any effect keyed on it; the field and the error are cleared only on success.
        reload.value = !reload.value
    } catch (e: Exception) {
        error.value = e.message
    }
}

// ── Countdowns ────────────────────────────────────────────────────────

/** The countdowns and "days since" rows counted from [today], with the form to add or edit one (a new one on [day]). */
@Composable
fun CountdownSheet(today: LocalDate, onDismiss: () -> Unit, day: LocalDate = today) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // items is null until the first load; editing holds the countdown whose form is open, and
    // adding opens an empty form.
    val items = remember { mutableStateOf<List<CalendarApi.DateCalc>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<CalendarApi.DateCalc?>(null) }
    var adding by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }
    // reload counts saves and deletes from the form, and each bump fetches the list again.
    LaunchedEffect(reload) {
        runCatching { CalendarApi.countdowns(ctx) }.onSuccess { items.value = it }.onFailure { error.value = it.message }
    }
    SheetFrame(stringResource(R.string.tools_lifecount), onDismiss) {
        error.value?.let { Banner(it, BannerTone.Danger) }
        // editing is cleared so the button opens a blank form even while an edit was open.
        PrimaryButton("+ " + stringResource(R.string.common_add), { editing.value = null; adding = true }, modifier = Modifier.fillMaxWidth())
        CountdownSheetRows(items.value.orEmpty(), scope, ctx, today, items, error, editing)
    }
    // The form sheet is drawn on top of the list sheet while adding or editing.
    if (adding || editing.value != null) {
        val existing = editing.value
        val close = { adding = false; editing.value = null }
        val types = mapOf("until" to stringResource(R.string.mobile_calCdUntil), "since" to stringResource(R.string.mobile_calCdSince))
        // Every form field is remembered per existing, so opening another countdown, or a new one
        // (null), starts the fields again from that value.
        val formError = remember(existing) { mutableStateOf<String?>(null) }
        val name = remember(existing) { mutableStateOf(existing?.name.orEmpty()) }
        val type = remember(existing) { mutableStateOf(existing?.type ?: "until") }
        // A new countdown starts on day with type "until"; an existing one's anchor and end dates
        // are parsed from its ISO text.
        val date = remember(existing) { mutableStateOf(existing?.anchorDate?.let(LocalDate::parse) ?: day) }
        val end = remember(existing) { mutableStateOf(existing?.endDate?.let(LocalDate::parse)) }
        val icon = remember(existing) { mutableStateOf(existing?.icon.orEmpty()) }
        val category = remember(existing) { mutableStateOf(existing?.category.orEmpty()) }
        val note = remember(existing) { mutableStateOf(existing?.note.orEmpty()) }
        SheetFrame(existing?.name ?: stringResource(R.string.tools_lifecount), close) {
            // The trailing lambda given to the form closes it and bumps reload, which refetches
            // the list.
            with(
                CountdownFormContent(
                    types, day, formError, name, type, date, end, icon, category, note, existing, scope, ctx,
                ) { close(); reload++ },
            ) { invoke() }
        }
    }
}

/** Adds the countdown, or saves [existing]; "since" alone keeps an end date. */
suspend fun countdownFormSave(
    existing: CalendarApi.DateCalc?, ctx: Context, name: MutableState<String>, type: MutableState<String>,
    date: MutableState<LocalDate>, icon: MutableState<String>, note: MutableState<String>,
    category: MutableState<String>, end: MutableState<LocalDate?>, onSaved: () -> Unit, error: MutableState<String?>,
) {
    // An unset end date is sent as empty text rather than null, whatever the type.
    val endDate = end.value?.toString().orEmpty()
    try {
        // A null existing means add; otherwise the update keeps existing.id. Only the name is
        // trimmed.
        if (existing == null) CalendarApi.addCountdown(
            ctx, name.value.trim(), type.value, date.value.toString(), icon.value, note.value, category.value, endDate,
        ) else CalendarApi.updateCountdown(
            ctx, existing.id, name.value.trim(), type.value, date.value.toString(), icon.value, note.value, category.value, endDate,
        )
        // onSaved runs only after the call returns; a failure leaves the form open with the
        // message in error.
        onSaved()
    } catch (e: Exception) {
        error.value = e.message
    }
}

/**
 * Deletes existing; onSaved runs only after the server call returns, and a failure goes to error
 * instead.
 */
suspend fun countdownFormDelete(ctx: Context, existing: CalendarApi.DateCalc, onSaved: () -> Unit, error: MutableState<String?>) {
    try {
        CalendarApi.deleteCountdown(ctx, existing.id)
        onSaved()
    } catch (e: Exception) {
        error.value = e.message
    }
}

/**
 * Days left until an "until" date, or days elapsed since a "since" date (up to its end date when
 * it has one); "today" on the day itself.
 */
fun countdownSheetDescribe(context: Context, todayDate: LocalDate, c: CalendarApi.DateCalc): String {
    // An anchor date that does not parse is shown as its raw text.
    val anchor = runCatching { LocalDate.parse(c.anchorDate) }.getOrNull() ?: return c.anchorDate
    return if (c.type == "since") {
        // For "since", counting stops at the end date only when that date is before today, and
        // otherwise at today: with the anchor 10 days ago and the end 3 days ago, upTo is the end
        // and the row shows 7.
        val upTo = c.endDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }?.takeIf { it.isBefore(todayDate) } ?: todayDate
        val days = ChronoUnit.DAYS.between(anchor, upTo)
        // Zero days shows today's text rather than "0 days ago".
        if (days == 0L) context.getString(R.string.mobile_dtToday) else context.getString(R.string.mobile_dtDaysAgo, days.toString())
    } else {
        // Any type other than "since" counts toward the anchor: 4 days ahead gives the days-left
        // text with 4, and 4 days behind gives -4, shown as days ago with 4 after the sign is
        // flipped.
        val days = ChronoUnit.DAYS.between(todayDate, anchor)
        when {
            days == 0L -> context.getString(R.string.mobile_dtToday)
            days > 0 -> context.getString(R.string.mobile_calCdLeft, days.toString())
            else -> context.getString(R.string.mobile_dtDaysAgo, (-days).toString())
        }
    }
}

/** Moves the countdown [id] one place up (step -1) or down (1) and saves the order. */
fun countdownSheetMove(
    scope: CoroutineScope, items: MutableState<List<CalendarApi.DateCalc>?>, context: Context,
    error: MutableState<String?>, id: String, step: Int,
) {
    // A list that has not loaded yet leaves nothing to move.
    val list = items.value ?: return
    val i = list.indexOfFirst { it.id == id }
    val to = i + step
    // An unknown id, or a step past either end, leaves the order as it is.
    if (i < 0 || to !in list.indices) return
    // The same move as the checklist arrows: with [a, b, c], moving c up (i = 2, to = 1) gives [a,
    // c, b].
    val moved = list.toMutableList().apply { add(to, removeAt(i)) }
    // The new order shows at once, and the server is told afterwards.
    items.value = moved
    scope.launch {
        runCatching { CalendarApi.reorderCountdowns(context, moved.map { it.id }) }.onFailure {
            // On failure the list captured before the move is put back and the message shown.
            items.value = list; error.value = it.message
        }
    }
}

// ── Shared small pieces ───────────────────────────────────────────────

/**
 * A date with a day back and forth and the date picker on the date. [onDate] and [onChange] are
 * the same callback under its two names; with [onClear] an unset date ([isSet] false) shows a dash.
 */
@Composable
fun DateStepper(
    label: String, value: LocalDate, onDate: (LocalDate) -> Unit = {}, onChange: (LocalDate) -> Unit = onDate,
    isSet: Boolean = true, onClear: (() -> Unit)? = null,
) {
    val ctx = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
        Text(label, Modifier.weight(1f), style = Txt.sm, color = C.muted)
        // The arrows step from value even when no date is set, so they give the day next to the
        // value held.
        HeaderIconBtn(Ph.caretLeft, { onChange(value.minusDays(1)) }, contentDescription = "$label −1")
        Text(
            if (isSet) prettyDay(value) else "—",
            Modifier.clickable {
                // DatePickerDialog months run 0 to 11 while LocalDate's run 1 to 12, hence the -1
                // going in and the +1 coming back.
                DatePickerDialog(ctx, { _, y, m, d -> onChange(LocalDate.of(y, m + 1, d)) }, value.year, value.monthValue - 1, value.dayOfMonth).show()
            }.padding(S.sm),
            style = Txt.sm, color = C.ink, fontWeight = FontWeight.SemiBold,
        )
        HeaderIconBtn(Ph.caretRight, { onChange(value.plusDays(1)) }, contentDescription = "$label +1")
        // The clear button shows only when onClear is given and a date is set.
        if (onClear != null && isSet) HeaderIconBtn(Ph.x, onClear, contentDescription = stringResource(R.string.common_remove))
    }
}

/** Markdown of a note: headings (#), bullets (- or *), quotes (>) and **bold**; other lines as they are. */
@Composable
fun Markdown(text: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        text.lines().forEach { line ->
            val t = line.trimStart()
            val (style, body) = when {
                // Each prefix includes its space, so "#tag" matches no heading style and falls to
                // the plain case.
                t.startsWith("### ") -> Txt.body to t.drop(4)
                t.startsWith("## ") -> Txt.lg to t.drop(3)
                t.startsWith("# ") -> Txt.h3 to t.drop(2)
                t.startsWith("- ") || t.startsWith("* ") -> Txt.body to "• " + t.drop(2)
                t.startsWith("> ") -> Txt.body to "┃ " + t.drop(2)
                else -> Txt.body to line
            }
            // Any line starting with #, "#tag" included, counts as a heading here and is bold
            // throughout.
            val heading = t.startsWith("#")
            Text(buildAnnotatedString {
                // Splitting on ** puts the starred text at odd indices: "a **b** c" gives ["a ",
                // "b", " c"] and only "b" is bold; an unpaired ** bolds the rest of the line.
                body.split("**").forEachIndexed { i, part ->
                    if (i % 2 == 1 || heading) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) } else append(part)
                }
            }, style = style, color = C.ink)
        }
    }
}

/** A yes/no question; [onConfirm] on yes. */
@Composable
fun ConfirmDialog(title: String, text: String?, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The confirm button always reads as delete in the danger colour; a null text leaves the
    // dialog without a body.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = text?.let { { Text(it) } },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.common_delete), color = C.danger) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
        containerColor = C.surface,
    )
}

/** A note's text without its Markdown marks, first line only: "# Trip **day**" gives "Trip day". */
fun plainNote(s: String): String =
    s.lineSequence().map { it.trim().trimStart('#', '>', '-', '*', ' ').replace("**", "").trim() }
        .firstOrNull { it.isNotEmpty() }.orEmpty()

/** A span of days: "3 Mar – 7 Mar". */
fun noteSpan(a: LocalDate, b: LocalDate): String {
    // The pattern has no year and uses the default locale's month names, so a span across two
    // years reads like one within a year.
    val f = DateTimeFormatter.ofPattern("d MMM")
    return "${a.format(f)} – ${b.format(f)}"
}

/** A day in the locale's medium form. */
fun prettyDay(d: LocalDate): String = d.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))

/**
 * The same as prettyDay under another name.
 */
fun pretty(d: LocalDate): String = prettyDay(d)

/**
 * This extension and the top-level pretty would compile to the same JVM static method taking a
 * LocalDate, so it gets its own JVM name; Kotlin callers still write d.pretty().
 */
@JvmName("prettyOf")
fun LocalDate.pretty(): String = prettyDay(this)

/** A short day: weekday and day of month, "Mon 3". */
fun shortDay(d: LocalDate): String = d.format(DateTimeFormatter.ofPattern("EEE d"))

/**
 * The same JVM-name split as prettyOf, between the top-level shortDay and this extension.
 */
@JvmName("shortDayOf")
fun LocalDate.shortDay(): String = shortDay(this)

/** A month and its year: "March 2025". */
fun monthName(d: LocalDate): String = d.format(DateTimeFormatter.ofPattern("LLLL yyyy"))

/** A colour from "#RRGGBB" (or "#AARRGGBB"); muted when it doesn't parse. */
fun hex(color: String): androidx.compose.ui.graphics.Color =
    runCatching { androidx.compose.ui.graphics.Color(android.graphics.Color.parseColor(color)) }.getOrDefault(C.muted)

/** Texts the calendar's menus and dialogs read by name. */
object Strings {
    // Each getter looks the text up during composition, so it must be read inside a composable and
    // follows the current locale configuration.
    val common_edit: String @Composable get() = stringResource(R.string.common_edit)
    val common_delete: String @Composable get() = stringResource(R.string.common_delete)
    val calendar_category_icon: String @Composable get() = stringResource(R.string.calendar_category_icon)
    val calendar_category_name: String @Composable get() = stringResource(R.string.calendar_category_name)
}

/**
 * Formats a yyyy-MM-dd date as day, short month and four-digit year in the device locale; text
 * that does not parse comes back unchanged, and null gives empty text.
 */
fun plannerDate(value: String?): String {
    if (value == null) return ""
    return try {
        // Parses ISO yyyy-MM-dd and prints it with the default locale's month names.
        LocalDate.parse(value).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault()))
    } catch (e: Throwable) {
        // Any failure, in parsing or formatting, returns the input as it was.
        value
    }
}
