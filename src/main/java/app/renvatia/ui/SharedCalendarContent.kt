/*
 * The shared calendar (Calendar › Shared): the list of the user's shared spaces, and an open space
 * with its header, tool tabs and month grid over the chosen tool. It owns the state its pieces
 * share: the spaces page, the open space, the note in the editor and its series, history and
 * latest copy, the command waiting to be confirmed, the members page. Deep links (TabRequests:
 * calendarSpace, calendarFinanceKind/Item/Mode, calendarSharedNote, calendarMembers) open a space,
 * a tool, an item, a note or the members page. Commands go to the space through send; a note's
 * save goes through the offline drafts (queueSave), which are sent again on each load.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.CalendarApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedCalendarDrafts
import app.renvatia.net.SharedPlannerApi
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.SmallButton
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private typealias Note = SharedCalendarApi.Note

/** The shared calendar's place in the calendar group; [selectedDay] is the calendar's own day. */
@Composable
fun SharedCalendarContent(nav: FeatureNav, selectedDay: MutableState<LocalDate>, reload: MutableState<Int>) {
    // The components below share these states by passing them as parameters. Each field that is
    // not obvious is described where it is first used.
    val ctx = LocalContext.current
    // The signed-in user is read once here. After each network read, the result is written only if
    // the signed-in user still equals this value, so a reply that arrives after an account switch
    // does not replace the new account's page.
    val owner = RenvaTiaAuth.userId(ctx).orEmpty()
    val scope = rememberCoroutineScope()
    val today = remember { LocalDate.now() }
    // The spaces page and the open space are keyed on the owner, so signing in as someone else
    // starts from an empty page with no space open.
    val page = remember(owner) { mutableStateOf(SharedCalendarApi.Page()) }
    val selected = remember(owner) { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val create = remember { mutableStateOf(false) }
    val manage = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf<Note?>(null) }
    val editing = remember { mutableStateOf(false) }
    // Set back to false by change, by the drafts list and after a successful save. Other
    // composables take it to mark that a note is still expected.
    val awaitingNote = remember { mutableStateOf(false) }
    // Set only when the opened note has a recurrence rule. A non-null value with an rrule makes
    // Save ask which occurrences the change is for.
    val seriesBase = remember { mutableStateOf<Note?>(null) }
    val occurrenceBase = remember { mutableStateOf<Note?>(null) }
    // The date of the occurrence being viewed, as ISO day text. closeEditor leaves it alone, so
    // openNote can still read it after the editor resets.
    val occurrence = remember { mutableStateOf<String?>(null) }
    val latest = remember { mutableStateOf<Note?>(null) }
    val history = remember { mutableStateOf(emptyList<Note>()) }
    // The envelope of the last command given to send. It is kept after a failure so that sending
    // the same command again reuses its operation id, and it is cleared only on success.
    val pendingCommand = remember { mutableStateOf<JSONObject?>(null) }
    // A command waiting for the confirmation dialog at the end of SharedCalendarContent. Its
    // "action" chooses the dialog's title and what the button does.
    val confirm = remember { mutableStateOf<JSONObject?>(null) }
    // A non-null value shows the occurrence-scope dialog. "save" leads to queueSave, and any other
    // value leads to a note.delete command.
    val recurrenceAction = remember { mutableStateOf<String?>(null) }
    val checkingConflicts = remember { mutableStateOf(false) }
    val details = remember { mutableStateOf(false) }
    val searching = remember { mutableStateOf(false) }
    val tool = remember { mutableStateOf("note") }
    val financeItem = remember { mutableStateOf<String?>(null) }
    val financeMode = remember { mutableStateOf<String?>(null) }
    // Remembered without keys, so the grid opens on the selected day's month and later changes to
    // selectedDay do not move it.
    val month = remember { mutableStateOf(YearMonth.from(selectedDay.value)) }
    val allNotes = remember { mutableStateOf(false) }
    val monthData = remember { mutableStateOf<CalendarApi.Month?>(null) }
    val monthFailed = remember { mutableStateOf(false) }
    val dayEntries = remember { mutableStateOf(emptyList<SharedPlannerApi.Entry>()) }
    val upcoming = remember { mutableStateOf(emptyList<SharedCalendarApi.Upcoming>()) }
    val askedNote = remember { mutableStateOf<String?>(null) }
    // Each emission of either flow is a key or a remember input below, so any change the API
    // client reports reloads the page, the month and the day.
    val changes by ApiClient.changes.collectAsState()
    val draftChanges by SharedCalendarDrafts.changes.collectAsState()

    // The texts are resolved here because stringResource can only run in composition, while send,
    // queueSave and sharedError are plain functions that need the texts as arguments.
    val conflict = stringResource(R.string.mobile_sfConflict)
    val limit = stringResource(R.string.mobile_sfMaxPeople)
    val exists = stringResource(R.string.mobile_csFriendUnavailable)
    val archived = stringResource(R.string.mobile_csArchived)
    val invalid = stringResource(R.string.common_error)
    val unavailable = stringResource(R.string.mobile_csUnavailable)
    val generic = stringResource(R.string.common_somethingWentWrong)
    val failed = stringResource(R.string.common_tryAgain)

    // This is null when no space is selected, and also while the selected id is not yet on the
    // loaded page, for example right after a deep link, before the read finishes.
    val space = page.value.spaces.firstOrNull { it.id == selected.value }
    val members = page.value.members

    // Resets only the editor's own state. The selected space, occurrence, awaitingNote and the
    // tool stay as they are, so the caller decides whether to leave the space too.
    fun closeEditor() {
        draft.value = null
        editing.value = false
        seriesBase.value = null
        occurrenceBase.value = null
        latest.value = null
        history.value = emptyList()
        recurrenceAction.value = null
        details.value = false
    }

    // Leaves a space the user may no longer see (removed, or the space is gone).
    val onForbidden: () -> Unit = {
        closeEditor()
        selected.value = null
        manage.value = false
        error.value = unavailable
    }

    // Deep links: a space, a tool with its item and mode, a shared note, the members page.
    val askSpace = TabRequests.calendarSpace.value
    // The finance item and mode are read inside the effect rather than used as keys; only the
    // kind, space, note and members requests start it.
    val askKind = TabRequests.calendarFinanceKind.value
    val askNote = TabRequests.calendarSharedNote.value
    val askMembers = TabRequests.calendarMembers.value
    // Each request is cleared after it is applied. Clearing changes a key, which restarts the
    // effect with nulls (and false for the members request), so that run does nothing and each
    // link acts once.
    LaunchedEffect(askSpace, askKind, askNote, askMembers) {
        if (askSpace != null) {
            // The editor is closed only when the link points at a different space, so a link to
            // the space already open keeps a note that is being edited.
            if (askSpace != selected.value) closeEditor()
            selected.value = askSpace
            TabRequests.calendarSpace.value = null
        }
        if (askKind != null) {
            tool.value = askKind
            financeItem.value = TabRequests.calendarFinanceItem.value
            financeMode.value = TabRequests.calendarFinanceMode.value
            TabRequests.calendarFinanceKind.value = null
            TabRequests.calendarFinanceItem.value = null
            TabRequests.calendarFinanceMode.value = null
        }
        if (askNote != null) {
            tool.value = "note"
            // The note is not opened here, because the space may not be loaded yet. The askedNote
            // effect below opens it once the space is present.
            askedNote.value = askNote
            TabRequests.calendarSharedNote.value = null
        }
        if (askMembers) {
            manage.value = true
            TabRequests.calendarMembers.value = false
        }
    }

    // The spaces, and the open space's members and notes; unsent note drafts are sent again.
    LaunchedEffect(owner, selected.value, changes, reload.value) {
        // Queued note drafts are flushed before the read, so the page that comes back already
        // includes any saves that were waiting offline.
        try {
            SharedCalendarDrafts.flush(ctx)
            val read = SharedCalendarApi.read(ctx, selected.value)
            if (RenvaTiaAuth.userId(ctx) == owner) page.value = read
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = sharedError(e, conflict, limit, exists, archived, invalid, unavailable, generic, failed)
            // A 403 or 404 while a space is open means access to it was lost, so the user is taken
            // out of it. With no space open, only the message is shown.
            if (e is ApiClient.ApiException && e.status in listOf(403, 404) && selected.value != null) onForbidden()
        }
    }
    // The month grid's items and the space's coming dates.
    LaunchedEffect(space?.id, space?.status, month.value, changes) {
        // Invites (and any other non-active status) skip loading, so the month data and upcoming
        // list are fetched only for spaces the user has joined.
        val id = space?.id?.takeIf { space.status == "active" } ?: return@LaunchedEffect
        try {
            // YearMonth.toString gives ISO year-month text (yyyy-MM), which is the month argument
            // the calendar API receives here.
            monthData.value = CalendarApi.month(ctx, month.value.toString(), id)
            upcoming.value = SharedCalendarApi.upcoming(ctx, id)
            // The failure flag is cleared only when both requests succeed. If upcoming fails after
            // the month loads, the new month data stays but the grid is still marked as failed.
            monthFailed.value = false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            monthFailed.value = true
        }
    }
    // The selected day's entries, for their reactions.
    LaunchedEffect(space?.id, space?.status, selectedDay.value, changes) {
        val id = space?.id?.takeIf { space.status == "active" } ?: return@LaunchedEffect
        val on = selectedDay.value.toString()
        // The same day is used as both bounds of the timeline. Any failure yields an empty list,
        // with no error message shown.
        dayEntries.value = runCatching { SharedPlannerApi.timeline(ctx, id, on, on) }.getOrDefault(emptyList())
    }

    // Opens a note in the editor: its saved draft when there is one, one occurrence of a series.
    fun openNote(id: String) {
        // With no space open there is nothing to read the note from, so the call does nothing.
        val spaceId = space?.id ?: return
        scope.launch {
            try {
                // The loaded page is used first. Otherwise a single-note read is made, and if
                // neither has the id, nothing opens.
                val stored = page.value.notes.firstOrNull { it.id == id }
                    ?: SharedCalendarApi.read(ctx, spaceId, note = id).notes.firstOrNull { it.id == id } ?: return@launch
                val on = occurrence.value
                // For a recurring note viewed on a day other than its start, the server returns
                // the pair (occurrence shown, series). Otherwise the stored note is both. For
                // example, a weekly note that starts on a Monday and is tapped on the following
                // Monday loads that occurrence.
                val (shown, series) = if (stored.rrule != null && on != null && on != stored.startsOn)
                    SharedCalendarApi.occurrence(ctx, spaceId, id, on) else stored to stored
                // The old editor is closed only after the new note has arrived, so a failed read
                // leaves the current editor as it was.
                closeEditor()
                seriesBase.value = series.takeIf { it.rrule != null }
                occurrenceBase.value = shown
                val local = SharedCalendarDrafts.get(ctx, spaceId, id)
                // A copy kept on the device takes priority over the server's version and opens
                // straight into edit mode, so unsent changes are not lost.
                draft.value = local?.note ?: shown
                editing.value = local != null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = sharedError(e, conflict, limit, exists, archived, invalid, unavailable, generic, failed)
            }
        }
    }
    // askedNote is cleared before openNote runs so the request is handled once. Keying on the
    // space id means a link that arrives before its space has loaded is retried when the space
    // appears.
    LaunchedEffect(askedNote.value, space?.id) {
        val id = askedNote.value ?: return@LaunchedEffect
        if (space == null) return@LaunchedEffect
        askedNote.value = null
        openNote(id)
    }

    // The list is re-read from the device store only when the drafts change or the user changes.
    val localDrafts = remember(draftChanges, owner) { SharedCalendarDrafts.all(ctx) }
    // The list view covers three cases: no space is open, the open space is a pending invite, or
    // the members page was asked for. Among these, only manage with a space shows the members
    // page.
    if (space == null || space.status == "pending" || manage.value) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(S.md),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            if (manage.value && space != null) SharedMembersPage(
                space, scope, ctx, owner, selected, busy, pendingCommand, error, page, draft, seriesBase, occurrenceBase,
                occurrence, editing, manage, history, latest, confirm, listOf(conflict, limit, exists, archived, invalid, unavailable, generic, failed),
            ) else SharedCalendarSheetContent(
                localDrafts, space, null, create, error, selected, awaitingNote, ctx, draft, editing, seriesBase, occurrenceBase,
                latest, history, page, manage, scope, owner, occurrence, conflict, limit, exists, archived, invalid, unavailable,
                generic, failed, { selected.value = null }, busy, pendingCommand,
            )
        }
    } else CompositionLocalProvider(LocalPlannerSpace provides space.id) {
        val labels = sharedSourceLabels()
        // Activities are grouped by their date text so each grid cell can find its items by day.
        val byDay = remember(monthData.value) { monthData.value?.activities.orEmpty().groupBy { it.date } }
        Column(Modifier.fillMaxSize()) {
            // The panel's back action closes the editor, leaves the space and resets the tool to
            // "note", so the next space opens on notes.
            with(
                SharedDayPanelContent(
                    tool, financeItem, financeMode, {}, today, byDay, selectedDay, allNotes, { occurrence.value = it }, month,
                    { closeEditor(); selected.value = null; tool.value = "note" }, { manage.value = true }, searching, space,
                    members, monthFailed, monthData, labels,
                ),
            ) { invoke() }
            // weight(1f) gives the month grid all the height left below the day panel.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // The add-note lambda starts an unsaved note with a random UUID as its id. It uses
                // the tapped day in both date fields, with the user as creator and only assignee,
                // and opens it straight in edit mode.
                SharedCalendarMonthContent(
                    space, today, "${reload.value}", onForbidden, members, { occurrence.value = it }, selectedDay, ::openNote, tool,
                    financeItem, space.id, month, financeMode, ctx, byDay, page.value.notes, {}, labels, scope, error, {}, allNotes,
                    { day ->
                        closeEditor()
                        // The occurrence is set to the tapped day, so a delete or scoped save
                        // later falls back to this day.
                        occurrence.value = day.toString()
                        draft.value = Note(
                            UUID.randomUUID().toString(), space.id, "", "", day.toString(), day.toString(), 0, owner, "",
                            assignees = listOf(owner), createdBy = owner,
                        )
                        editing.value = true
                    },
                    dayEntries, upcoming,
                )
            }
        }
        // The search runs again to find the tapped result by its id. If the search fails or no
        // longer contains that id, nothing opens.
        if (searching.value) PlannerSearch(space, { searching.value = false }, { spaceId, id, query ->
            scope.launch {
                // A hit opens in its tool: a note in the editor, anything else preselected there.
                val hit = runCatching { SharedPlannerApi.search(ctx, spaceId, query) }.getOrDefault(emptyList()).firstOrNull { it.id == id }
                    ?: return@launch
                if (hit.source == "note") { occurrence.value = hit.on; openNote(hit.id) } else {
                    // Source names are mapped to tool names: "shopping" and "item" open "list",
                    // "wishlist" opens "wish", and every other source opens the tool with the same
                    // name.
                    tool.value = when (hit.source) { "shopping", "item" -> "list"; "wishlist" -> "wish"; else -> hit.source }
                    financeItem.value = hit.id
                }
            }
        }, onForbidden)
    }

    draft.value?.let { note ->
        val writable = (space?.role == "owner" || space?.role == "editor") && space.archived != true
        // Private notes can be edited only by their creator, or by anyone when the creator is
        // unknown. A private note created by another member is read-only, even for the space
        // owner.
        val editable = writable && (note.visibility != "private" || note.createdBy == null || note.createdBy == owner)
        // This is the device copy's state (such as pending or conflict), re-read whenever the
        // drafts change. The note body uses it to show the draft's status.
        val local = remember(draftChanges, note.id) { SharedCalendarDrafts.get(ctx, note.spaceId, note.id) }
        SharedCalendarForm(
            note.title.ifBlank { stringResource(R.string.mobile_csNoteTitle) },
            { if (!busy.value) closeEditor() },
            {
                if (editable && !editing.value) SmallButton(stringResource(R.string.common_edit), { editing.value = true }, icon = Ph.pencilSimple)
                // Save stays disabled while a command or conflict check is running and while the
                // title is blank, so a note cannot be saved without a title.
                if (editable && editing.value) PrimaryButton(
                    stringResource(R.string.common_save),
                    {
                        // A change to a recurring series first asks which occurrences it is for.
                        if (seriesBase.value?.rrule != null) recurrenceAction.value = "save"
                        else queueSave(
                            ctx, scope, awaitingNote, busy, ::closeEditor, conflict, unavailable, invalid, failed, draft,
                            recurrenceAction, owner, selected, page, error, seriesBase, occurrenceBase, occurrence, editing,
                            limit, exists, archived, generic, manage, history, latest, note,
                        )
                    },
                    enabled = !busy.value && !checkingConflicts.value && note.title.isNotBlank(),
                )
            },
        ) {
            // The body is built as a ColumnScope block and run in the form's scope with (this).
            SharedCalendarNoteBody(
                note, awaitingNote, draft, ctx, editable, owner, local?.state, scope, selected, conflict, limit, exists, archived,
                invalid, unavailable, generic, failed, space, page, editing, checkingConflicts, occurrence, ::closeEditor, seriesBase,
                recurrenceAction, busy, error, occurrenceBase, manage, history, latest, confirm,
            )(this)
            FormGroup {
                // Every field edit goes through change, so the device copy follows each change and
                // survives the app closing.
                SharedEventFieldsContent(members, note, editable && editing.value, { change(ctx, awaitingNote, draft, it) }, details, owner)(this)
            }
        }
        // Which occurrences of a recurring series a save or delete is for.
        recurrenceAction.value?.let { action ->
            fun run(kind: String) {
                // The dialog is cleared before the save or delete starts, so a second tap cannot
                // run it twice.
                recurrenceAction.value = null
                // "series" or "occurrence" is passed as the scope. A delete uses the series base's
                // version when there is one, and the occurrence day, falling back to the note's
                // start.
                if (action == "save") queueSave(
                    ctx, scope, awaitingNote, busy, ::closeEditor, conflict, unavailable, invalid, failed, draft,
                    recurrenceAction, owner, selected, page, error, seriesBase, occurrenceBase, occurrence, editing,
                    limit, exists, archived, generic, manage, history, latest, note, kind,
                ) else send(
                    scope, selected, busy, pendingCommand, error, ctx, owner, ::closeEditor, page, draft, seriesBase, occurrenceBase,
                    occurrence, editing, conflict, limit, exists, archived, invalid, unavailable, generic, failed, manage, history,
                    latest, JSONObject().put("action", "note.delete").put("id", note.id).put("version", seriesBase.value?.version ?: note.version)
                        .put("scope", kind).put("occurrenceOn", occurrence.value ?: note.startsOn),
                )
            }
            // The confirm button applies to all occurrences and the dismiss button to one. Tapping
            // outside the dialog cancels without doing either.
            AlertDialog(
                onDismissRequest = { recurrenceAction.value = null },
                confirmButton = { TextButton({ run("series") }) { Text(stringResource(R.string.mobile_csScopeAll)) } },
                dismissButton = { TextButton({ run("occurrence") }) { Text(stringResource(R.string.mobile_csScopeOne)) } },
                text = { Text(stringResource(R.string.mobile_csScopeHint)) },
                containerColor = C.surface, textContentColor = C.ink,
            )
        }
    }
    // A new space is created with no space selected, so the envelope carries no space id. The
    // empty onDismiss means a 403 or 404 here changes nothing but the message.
    if (create.value) SharedCreateForm(create, busy) { name, kind ->
        send(
            scope, selected, busy, pendingCommand, error, ctx, owner, {}, page, draft, seriesBase, occurrenceBase, occurrence, editing,
            conflict, limit, exists, archived, invalid, unavailable, generic, failed, manage, history, latest,
            JSONObject().put("action", "space.create").put("name", name).put("kind", kind),
        ) { reply ->
            create.value = false
            // When the reply names the new space, it opens at once. A blank or missing spaceId
            // keeps the list view.
            reply.optString("spaceId").takeIf { it.isNotBlank() }?.let { selected.value = it }
        }
    }
    // A delete, a discarded draft, an ownership offer or a removal waits for this confirmation.
    confirm.value?.let { command ->
        val action = command.optString("action")
        // A dialog for any command waiting in confirm.
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = {
                TextButton({
                    // The pending command is cleared before acting, so the dialog closes even if
                    // send ignores the tap because another command is busy.
                    confirm.value = null
                    val note = draft.value
                    // Discarding a draft only removes the device copy and closes the editor;
                    // nothing is sent to the server.
                    if (action == "draft.discard") {
                        if (note != null) SharedCalendarDrafts.remove(ctx, note.spaceId, note.id)
                        closeEditor()
                    } else send(
                        scope, selected, busy, pendingCommand, error, ctx, owner, {}, page, draft, seriesBase, occurrenceBase, occurrence,
                        editing, conflict, limit, exists, archived, invalid, unavailable, generic, failed, manage, history, latest, command,
                    ) { if (action == "note.delete") closeEditor() }
                }) { Text(stringResource(if (action == "owner.offer") R.string.mobile_csTransfer else R.string.common_delete), color = C.redText) }
            },
            dismissButton = { TextButton({ confirm.value = null }) { Text(stringResource(R.string.common_cancel)) } },
            title = {
                Text(stringResource(when (action) {
                    "draft.discard" -> R.string.mobile_csDiscard
                    "owner.offer" -> R.string.mobile_csTransfer
                    "member" -> R.string.mobile_csRemove
                    else -> R.string.common_delete
                }))
            },
            containerColor = C.surface, titleContentColor = C.ink,
        )
    }
}

/** The names of the shared items the month grid shows, by activity type. */
@Composable
private fun sharedSourceLabels(): Map<String, String> = mapOf(
    "sharedtask" to stringResource(R.string.mobile_ptTasks),
    "sharedshopping" to stringResource(R.string.mobile_swList),
    "sharedmoney" to stringResource(R.string.mobile_calCatMoney),
    "sharedbill" to stringResource(R.string.tools_bills),
    "sharedsaving" to stringResource(R.string.mobile_sgTitle),
    "sharedwish" to stringResource(R.string.mobile_swTitle),
    "sharedtrip" to stringResource(R.string.mobile_phTrips),
)

/** The message for a failed command: the server's reason, or that it could not be reached. */
internal fun sharedError(
    e: Exception, conflict: String, limit: String, exists: String, archived: String, invalid: String,
    unavailable: String, generic: String, failed: String,
): String = when {
    // Anything other than an API error (for example no connection) gets the "try again" text.
    e !is ApiClient.ApiException -> failed
    // Error codes are checked before statuses, so an API error with status 400 and code
    // space_archived shows the archived text, not the generic invalid one.
    e.code == "calendar_conflict" -> conflict
    e.code == "space_limit" -> limit
    e.code == "already_member" -> exists
    e.code == "space_archived" -> archived
    e.status == 400 -> invalid
    // Statuses that match none of the codes or cases above, such as 500, fall through to the
    // generic text.
    e.status == 403 || e.status == 404 -> unavailable
    else -> generic
}

/**
 * Sends [command] to the open space ([selected]; none for a new space), one at a time: a command
 * sent again after a failure keeps its operation id, so the server applies it once. Then the page
 * is read again and [onDone] gets the reply; a failure shows its message, and losing access to the
 * space ([onDismiss]) leaves it.
 */
internal fun send(
    scope: CoroutineScope,
    selected: MutableState<String?>,
    busy: MutableState<Boolean>,
    pendingCommand: MutableState<JSONObject?>,
    error: MutableState<String?>,
    ctx: Context,
    owner: String,
    onDismiss: () -> Unit,
    page: MutableState<SharedCalendarApi.Page>,
    draft: MutableState<Note?>,
    seriesBase: MutableState<Note?>,
    occurrenceBase: MutableState<Note?>,
    occurrence: MutableState<String?>,
    editing: MutableState<Boolean>,
    conflict: String,
    limit: String,
    exists: String,
    archived: String,
    invalid: String,
    unavailable: String,
    generic: String,
    failed: String,
    manage: MutableState<Boolean>,
    history: MutableState<List<Note>>,
    latest: MutableState<Note?>,
    command: JSONObject,
    onDone: (JSONObject) -> Unit = {},
) {
    // While a command runs, any other command is dropped rather than queued. The caller's button
    // stays live but does nothing.
    if (busy.value) return
    busy.value = true
    error.value = null
    val spaceId = selected.value
    // The waiting envelope is reused only when both the command text and the space match. With no
    // space selected, the match is against the text "null". Any other command gets a fresh
    // envelope and operation id.
    val envelope = pendingCommand.value?.takeIf {
        it.getJSONObject("command").toString() == command.toString() && it.optString("spaceId") == (spaceId ?: "null")
    } ?: SharedCalendarApi.envelope(spaceId, command)
    // The envelope is stored before the request, so if the request fails, a second tap on the same
    // command reuses it.
    pendingCommand.value = envelope
    scope.launch {
        try {
            val reply = SharedCalendarApi.send(ctx, envelope)
            pendingCommand.value = null
            // If the account changed while the request ran, no state is touched. busy is still
            // reset in finally.
            if (RenvaTiaAuth.userId(ctx) != owner) return@launch
            val action = command.optString("action")
            // && binds before ||, so the user has left after declining an invite or after a member
            // removal that names the user's own id.
            val left = action == "invite.decline" || action == "member" && command.optString("userId") == owner
            if (left) {
                selected.value = null
                manage.value = false
            }
            // A deleted note's editor state is cleared here, even for callers that pass no onDone.
            if (action == "note.delete") {
                draft.value = null
                editing.value = false
                seriesBase.value = null
                occurrenceBase.value = null
                history.value = emptyList()
                latest.value = null
            }
            // The page is read after a possible leave, so selected.value is null and the read
            // returns the list without the space.
            page.value = SharedCalendarApi.read(ctx, selected.value)
            onDone(reply)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = sharedError(e, conflict, limit, exists, archived, invalid, unavailable, generic, failed)
            // Only 403 and 404 call onDismiss. Other failures keep the space and the editor open
            // with the message.
            if (e is ApiClient.ApiException && e.status in listOf(403, 404)) onDismiss()
        } finally {
            busy.value = false
        }
    }
}

/** An edit of the note in the editor; a copy of it is kept on the device until it is saved. */
internal fun change(ctx: Context, awaitingNote: MutableState<Boolean>, draft: MutableState<Note?>, note: Note) {
    // awaitingNote is reset, and the note is kept on the device without a server envelope, as an
    // edit in progress rather than a queued save.
    draft.value = note
    awaitingNote.value = false
    SharedCalendarDrafts.keep(ctx, note)
}

/**
 * Saves [note]: it is queued with its command on the device and every queued draft is sent. Sent,
 * the editor closes; unsent it waits (offline), or says why the server refused it. [scopeKind]
 * says which occurrences of a series the save is for.
 */
internal fun queueSave(
    ctx: Context,
    scope: CoroutineScope,
    awaitingNote: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    onDismiss: () -> Unit,
    conflict: String,
    unavailable: String,
    invalid: String,
    failed: String,
    draft: MutableState<Note?>,
    recurrenceAction: MutableState<String?>,
    owner: String?,
    selected: MutableState<String?>,
    page: MutableState<SharedCalendarApi.Page>,
    error: MutableState<String?>,
    seriesBase: MutableState<Note?>,
    occurrenceBase: MutableState<Note?>,
    occurrence: MutableState<String?>,
    editing: MutableState<Boolean>,
    limit: String,
    exists: String,
    archived: String,
    generic: String,
    manage: MutableState<Boolean>,
    history: MutableState<List<Note>>,
    latest: MutableState<Note?>,
    note: Note,
    scopeKind: String? = null,
) {
    // A save started while another command or save runs is dropped.
    if (busy.value) return
    busy.value = true
    error.value = null
    recurrenceAction.value = null
    // The scope and occurrence day are added only when a series choice was made; a one-off note's
    // command has neither.
    val command = note.command().apply {
        if (scopeKind != null) put("scope", scopeKind).put("occurrenceOn", occurrence.value ?: note.startsOn)
    }
    // An unchanged save sent again keeps the queued envelope, and so its operation id.
    val queued = SharedCalendarDrafts.get(ctx, note.spaceId, note.id)?.envelope
        ?.takeIf { it.getJSONObject("command").toString() == command.toString() }
    // The draft is stored as "pending" with its envelope before any network call, so if the app is
    // stopped or offline, the flush on the next load sends it.
    SharedCalendarDrafts.keep(ctx, note, queued ?: SharedCalendarApi.envelope(note.spaceId, command), "pending")
    scope.launch {
        try {
            // flush sends every queued draft, not only this note.
            SharedCalendarDrafts.flush(ctx)
            // The result is read back from the store: a missing draft means it was sent, and a
            // state that remains means it is still waiting or was refused for the reason that
            // state names.
            when (SharedCalendarDrafts.get(ctx, note.spaceId, note.id)?.state) {
                null -> {
                    awaitingNote.value = false
                    onDismiss()
                    // The editor closes on success even after an account switch. Only the page
                    // reload is skipped in that case.
                    if (RenvaTiaAuth.userId(ctx) == owner) page.value = SharedCalendarApi.read(ctx, selected.value)
                }
                "pending" -> error.value = failed
                "conflict" -> error.value = conflict
                "invalid" -> error.value = invalid
                else -> error.value = unavailable
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = sharedError(e, conflict, limit, exists, archived, invalid, unavailable, generic, failed)
        } finally {
            busy.value = false
        }
    }
}

/** The note's earlier versions, newest first. */
internal suspend fun loadHistory(
    ctx: Context, note: Note, selected: MutableState<String?>, history: MutableState<List<Note>>, conflict: String,
    limit: String, exists: String, archived: String, invalid: String, unavailable: String, generic: String, failed: String,
    error: MutableState<String?>,
) {
    try {
        // The revisions come from a single-note read of this note's space, so the list shows
        // whatever the server returns, in the server's order.
        history.value = SharedCalendarApi.read(ctx, note.spaceId, note = note.id).revisions
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = sharedError(e, conflict, limit, exists, archived, invalid, unavailable, generic, failed)
    }
}

/** The note as the server now has it, beside a draft that was refused as out of date. */
internal suspend fun loadLatest(
    ctx: Context, note: Note, selected: MutableState<String?>, latest: MutableState<Note?>, conflict: String,
    limit: String, exists: String, archived: String, invalid: String, unavailable: String, generic: String, failed: String,
    error: MutableState<String?>,
) {
    try {
        // latest becomes null if the reply no longer contains the note, for example after it was
        // deleted on the server.
        latest.value = SharedCalendarApi.read(ctx, note.spaceId, note = note.id).notes.firstOrNull { it.id == note.id }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = sharedError(e, conflict, limit, exists, archived, invalid, unavailable, generic, failed)
    }
}

/** The server's copy of a note: take it (the draft is dropped), or keep the draft over it. */
@Composable
internal fun ColumnScope.LatestCard(
    latestNote: Note, awaitingNote: MutableState<Boolean>, draft: MutableState<Note?>, ctx: Context, note: Note,
    latest: MutableState<Note?>, error: MutableState<String?>,
) {
    // The server copy's date and version are shown so the user can compare them with the draft's.
    Text("${plannerDate(latestNote.startsOn)} · v${latestNote.version}", color = C.muted, style = Txt.xs)
    Text(latestNote.body, color = C.ink, style = Txt.body)
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        // Taking the server copy removes the device draft and shows the server's note in its
        // place.
        SmallButton(stringResource(R.string.mobile_csLatest), {
            SharedCalendarDrafts.remove(ctx, note.spaceId, note.id)
            draft.value = latestNote
            latest.value = null
            error.value = null
        })
        // Keeping the draft moves it onto the server's version number through change, so the next
        // save is made against the latest version instead of being refused again.
        SmallButton(stringResource(R.string.mobile_csDraft), {
            change(ctx, awaitingNote, draft, note.copy(version = latestNote.version))
            latest.value = null
            error.value = null
        }, selected = true)
    }
}

/** One earlier version of a note. */
@Composable
internal fun ColumnScope.HistoryCard(note: Note, page: MutableState<SharedCalendarApi.Page>) = NoteSectionContent(note, page)

/** The notes kept on this device and not sent yet: tap one to go on with it. */
@Composable
internal fun SharedCalendarDraftsContent(
    localDrafts: List<SharedCalendarDrafts.Draft>,
    selected: MutableState<String?>,
    awaitingNote: MutableState<Boolean>,
    ctx: Context,
    draft: MutableState<Note?>,
    editing: MutableState<Boolean>,
    seriesBase: MutableState<Note?>,
    occurrenceBase: MutableState<Note?>,
    latest: MutableState<Note?>,
    history: MutableState<List<Note>>,
    error: MutableState<String?>,
) {
    // States without a label here are shown as their raw text.
    val states = mapOf(
        "pending" to stringResource(R.string.mobile_csWaiting),
        "conflict" to stringResource(R.string.mobile_sfConflict),
        "invalid" to stringResource(R.string.common_error),
        "forbidden" to stringResource(R.string.mobile_csUnavailable),
        "editing" to stringResource(R.string.mobile_csDraft),
    )
    // Opening a draft clears the series base, so Save on a recurring draft goes straight to
    // queueSave without asking which occurrences it is for.
    localDrafts.forEach { d ->
        app.renvatia.ui.kit.ListRow(
            title = d.note.title.ifBlank { plannerDate(d.note.startsOn) },
            subtitle = "${plannerDate(d.note.startsOn)} · ${states[d.state] ?: d.state}",
            onClick = {
                selected.value = d.note.spaceId
                seriesBase.value = null
                occurrenceBase.value = null
                latest.value = null
                history.value = emptyList()
                error.value = null
                awaitingNote.value = false
                draft.value = d.note
                editing.value = true
            },
        )
    }
}

/** A space the user is invited to: accept (they become a member) or decline. */
@Composable
internal fun SharedCalendarSheetDetailContent(
    selected: MutableState<String?>, scope: CoroutineScope, ctx: Context, owner: String, page: MutableState<SharedCalendarApi.Page>,
    draft: MutableState<Note?>, occurrence: MutableState<String?>, conflict: String, limit: String, exists: String, archived: String,
    invalid: String, unavailable: String, generic: String, failed: String, onDismiss: (() -> Unit)?, busy: MutableState<Boolean>,
    pendingCommand: MutableState<JSONObject?>, error: MutableState<String?>, seriesBase: MutableState<Note?>,
    occurrenceBase: MutableState<Note?>, editing: MutableState<Boolean>, manage: MutableState<Boolean>,
    history: MutableState<List<Note>>, latest: MutableState<Note?>,
) {
    // Invite answers are bare commands sent for the selected space. A null onDismiss becomes a
    // no-op, so losing access only shows the message.
    fun answer(action: String) = send(
        scope, selected, busy, pendingCommand, error, ctx, owner, onDismiss ?: {}, page, draft, seriesBase, occurrenceBase,
        occurrence, editing, conflict, limit, exists, archived, invalid, unavailable, generic, failed, manage, history, latest,
        JSONObject().put("action", action),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        SmallButton(stringResource(R.string.chat_accept), { answer("invite.accept") }, selected = true, enabled = !busy.value)
        // After a decline, send sees invite.decline, clears the selection and reloads the list.
        SmallButton(stringResource(R.string.chat_decline), { answer("invite.decline") }, enabled = !busy.value)
        // Back only deselects the invite; nothing is sent.
        SmallButton(stringResource(R.string.common_back), { selected.value = null })
    }
}

/** A new space: its name and kind (a group, or a couple with its days together). */
@Composable
private fun SharedCreateForm(create: MutableState<Boolean>, busy: MutableState<Boolean>, save: (String, String) -> Unit) {
    val name = remember { mutableStateOf("") }
    val kind = remember { mutableStateOf("group") }
    SharedCalendarForm(stringResource(R.string.mobile_csAddGroup), { if (!busy.value) create.value = false }, {
        // The name is trimmed before saving, and Create stays disabled for a blank name or while a
        // command runs.
        PrimaryButton(stringResource(R.string.mobile_phCreate), { save(name.value.trim(), kind.value) }, enabled = !busy.value && name.value.isNotBlank())
    }) {
        // Input is cut to 80 characters as it is typed.
        SharedField(name.value, { name.value = it.take(80) }, stringResource(R.string.calendar_category_name))
        SharedChoices(
            listOf("group" to stringResource(R.string.mobile_csKindGroup), "couple" to stringResource(R.string.mobile_csKindCouple)),
            kind.value,
        ) { kind.value = it }
    }
}

/** The open space's members: inviting a friend (owner), each member's role and what the owner may do. */
@Composable
private fun SharedMembersPage(
    space: SharedCalendarApi.Space,
    scope: CoroutineScope,
    ctx: Context,
    owner: String,
    selected: MutableState<String?>,
    busy: MutableState<Boolean>,
    pendingCommand: MutableState<JSONObject?>,
    error: MutableState<String?>,
    page: MutableState<SharedCalendarApi.Page>,
    draft: MutableState<Note?>,
    seriesBase: MutableState<Note?>,
    occurrenceBase: MutableState<Note?>,
    occurrence: MutableState<String?>,
    editing: MutableState<Boolean>,
    manage: MutableState<Boolean>,
    history: MutableState<List<Note>>,
    latest: MutableState<Note?>,
    confirm: MutableState<JSONObject?>,
    texts: List<String>,
) {
    // texts must follow the order of the list built in SharedCalendarContent. Destructuring takes
    // the first five, and indexes 5 to 7 give the rest.
    val (conflict, limit, exists, archived, invalid) = texts
    val unavailable = texts[5]
    val generic = texts[6]
    val failed = texts[7]
    val inviteHandle = remember { mutableStateOf("") }
    val candidate = remember { mutableStateOf<SharedCalendarApi.Member?>(null) }
    val looking = remember { mutableStateOf(false) }
    val inviteRole = remember { mutableStateOf("editor") }
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        SmallButton(stringResource(R.string.common_back), { manage.value = false }, icon = Ph.caretLeft)
        Text(space.name, color = C.ink, style = Txt.h3)
    }
    error.value?.let { app.renvatia.ui.kit.Banner(it, app.renvatia.ui.kit.BannerTone.Danger) }
    // Only the owner of a space that is not archived can invite.
    if (space.role == "owner" && !space.archived) SectionCard(title = stringResource(R.string.mobile_csInvite)) {
        SharedCalendarInviteSection(
            inviteHandle, candidate, scope, ctx, owner, looking, error, busy, selected, page, draft, occurrence, conflict, limit,
            exists, archived, invalid, unavailable, generic, failed, {}, inviteRole, pendingCommand, seriesBase, occurrenceBase,
            editing, manage, history, latest,
        )(this)
    }
    page.value.members.forEach { m ->
        SectionCard(title = m.name ?: "@${m.handle}") {
            Text(
                "@${m.handle} · " + stringResource(if (m.status == "pending") R.string.mobile_csPending else roleRes(m.role)),
                color = C.muted, style = Txt.xs,
            )
            // Owner actions appear only for other members who are not owners, so the owner cannot
            // act on themselves or on another owner from here.
            if (space.role == "owner" && m.userId != owner && m.role != "owner") with(
                SpaceMemberCardContent(
                    m, selected, scope, ctx, owner, page, draft, occurrence, conflict, limit, exists, archived, invalid, unavailable,
                    generic, failed, {}, busy, pendingCommand, error, seriesBase, occurrenceBase, editing, manage, history, latest,
                    space, confirm,
                ),
            ) { Content() }
        }
    }
}
