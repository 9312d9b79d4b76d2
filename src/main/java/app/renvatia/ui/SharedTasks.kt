/*
 * Shows the tasks of one shared calendar space and lets members with an owner or editor role add,
 * edit, complete and delete them. SharedTasksPanel holds the state: it loads the task list through
 * SharedCalendarApi, keeps a draft copy of the task being edited, and writes changes back as JSON
 * bodies wrapped in an envelope for the space. SharedTasksContent draws the grouped list and
 * reports add, open and check events upward. SharedTaskForm and SharedTaskFields edit the draft by
 * handing a changed copy to a change callback. A shared busy flag blocks overlapping writes, and
 * each successful save or delete bumps a counter that triggers a fresh load.
 */
package app.renvatia.ui

import android.app.TimePickerDialog
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SharedCalendarApi
import app.renvatia.ui.kit.GuideIcon
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.chunky
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Owns the list, draft and error state for one space; a changed refresh value makes it load again,
 * and initialItem names a task id to open in the form once that task is in the loaded list.
 */
@Composable
fun SharedTasksPanel(
    space: SharedCalendarApi.Space,
    members: List<SharedCalendarApi.Member>,
    today: LocalDate,
    refresh: String,
    onForbidden: () -> Unit,
    initialItem: String? = null,
) {
    val ctx = LocalContext.current
    val owner = RenvaTiaAuth.userId(ctx)
    val scope = rememberCoroutineScope()
    // All panel state is keyed on the space id and the signed-in user, so switching either resets
    // the list, draft, error and flags to their defaults.
    var tasks by remember(space.id, owner) { mutableStateOf(emptyList<SharedCalendarApi.Task>()) }
    var draft by remember(space.id, owner) {
        mutableStateOf<SharedCalendarApi.Task?>(null)
    }
    var error by remember(space.id, owner) { mutableStateOf(false) }
    var editing by remember(space.id, owner) { mutableStateOf(false) }
    // Counter bumped after each successful save or delete; it is a key of the loading effect, so
    // incrementing it refetches the list.
    var reload by remember(space.id, owner) { mutableStateOf(0) }
    // Id of the item already opened from initialItem, so it opens only once.
    var opened by remember(space.id, owner) { mutableStateOf<String?>(null) }
    // Only owners and editors of a space that is not archived may change tasks; every write
    // control below is gated on this.
    val editable = listOf("owner", "editor").contains(space.role) &&
        !space.archived
    suspend fun load() {
        try {
            val response = SharedCalendarApi.tasks(ctx, space.id)
            // The response is kept only if the signed-in user is still the one captured at
            // composition, so a reply that arrives after an account switch is not stored in this
            // state.
            if (RenvaTiaAuth.userId(ctx) == owner) tasks = response.tasks
        } catch (e: Exception) {
            // Cancellation is rethrown so leaving the composition or restarting the effect shows
            // no error; any other failure sets the error flag, and a 403 also calls onForbidden.
            if (e is CancellationException) throw e
            error = true
            if (e is ApiClient.ApiException && e.status == 403) onForbidden()
        }
    }
    // Returns true when the envelope was sent without throwing and false after any failure, with
    // the same error and 403 handling as load; save and delete close the form only on true.
    suspend fun send(body: JSONObject): Boolean = try {
        SharedCalendarApi.send(
            ctx,
            SharedCalendarApi.envelope(space.id, body),
        )
        true
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        error = true
        if (e is ApiClient.ApiException && e.status == 403) onForbidden()
        false
    }
    // Loads again whenever the space, user, refresh value or reload counter changes.
    LaunchedEffect(space.id, owner, refresh, reload) { load() }
    // Runs each time the list or the requested id changes; once the matching task appears it
    // becomes the draft and its id is stored in opened, so later reloads do not reopen a form the
    // user closed.
    LaunchedEffect(tasks, initialItem) {
        if (initialItem != null && opened != initialItem) tasks.firstOrNull { it.id == initialItem }?.let {
            draft = it
            opened = initialItem
        }
    }
    // A new task gets a random UUID, an empty title and the current user as creator; clearing the
    // error flag on add or open keeps an old conflict message out of the new form.
    SharedTasksContent(
        tasks = tasks,
        members = members,
        editable = editable,
        busy = editing,
        onAdd = {
            error = false
            draft = SharedCalendarApi.Task(UUID.randomUUID().toString(), "", createdBy = owner.orEmpty())
        },
        onOpen = {
            error = false
            draft = it
        },
        onCheck = { task ->
            if (!editing) {
                // editing stays true until the send and the reload both finish, which disables
                // checkboxes and form buttons meanwhile.
                editing = true
                // The row flips at once, then the task (this occurrence) is completed or reopened
                // and the list is reloaded, so the server copy replaces the local one. Example: a task in today becomes done;
                // unchecking a done task moves it to later, not back to today.
                tasks = tasks.map {
                    if (it.id != task.id) it
                    else it.copy(bucket = if (task.bucket == "done") "later" else "done")
                }
                scope.launch {
                    send(task.complete(task.bucket != "done"))
                    load()
                    editing = false
                }
            }
        },
    )
    // The error text shows beneath the list as well as inside the form.
    if (error) Text(
        stringResource(R.string.mobile_sfConflict),
        style = Txt.xs,
        color = C.redText,
    )
    // Copied to a local val so the save and delete callbacks send this snapshot of the draft.
    val task = draft
    // Dismiss is ignored while a write is in flight, so the form stays open until the result is
    // known.
    if (task != null) SharedTaskForm(
        row = task,
        members = members,
        me = owner.orEmpty(),
        today = today,
        editable = editable,
        busy = editing,
        error = error,
        change = { draft = it },
        onDismiss = { if (!editing) draft = null },
        onSave = {
            editing = true
            scope.launch {
                // The edited task replaces its list entry only after the send succeeded; then the
                // form closes and the reload brings in the stored copy.
                if (send(task.command())) {
                    tasks = tasks.map { if (it.id == task.id) task else it }
                    draft = null
                    reload++
                }
                editing = false
            }
        },
        onDelete = {
            editing = true
            scope.launch {
                // Deletion sends the task's id and version; on failure the form stays open with
                // the error shown.
                if (send(JSONObject().put("action", "task.delete").put("id", task.id).put("version", task.version))) {
                    draft = null
                    reload++
                }
                editing = false
            }
        },
    )
}

/**
 * Stateless list view: counts open tasks, shows a per-bucket summary, then lists tasks grouped by
 * bucket.
 */
@Composable fun SharedTasksContent(
    tasks: List<SharedCalendarApi.Task>,
    members: List<SharedCalendarApi.Member>,
    editable: Boolean,
    busy: Boolean,
    onAdd: () -> Unit,
    onOpen: (SharedCalendarApi.Task) -> Unit,
    onCheck: (SharedCalendarApi.Task) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(S.xs)) {
        Text(stringResource(R.string.mobile_ptTasks), style = Txt.h3, color = C.ink)
        GuideIcon(plannerGuide("Tasks", stringResource(R.string.mobile_ptTasks)))
        Spacer(Modifier.weight(1f))
        if (editable) SmallButton(stringResource(R.string.mobile_ptNewTask),
            onAdd, icon = Ph.plus, enabled = !busy)
    }
    // Pending counts every task not in done, overdue ones included.
    val open = tasks.count { it.bucket != "done" }
    Text(stringResource(R.string.mobile_ptPending, open.toString()),
        style = Txt.sm, color = C.ink)
    // Example: two today tasks, none this week and five later give three label-count pairs joined
    // by a middle dot; overdue and done are left out of this line.
    val rollup = listOf("today", "week", "later").map { bucket ->
        "${taskBucketLabel(bucket)} ${tasks.count { it.bucket == bucket }}"
    }.joinToString(" · ")
    Text(rollup, style = Txt.xs, color = C.muted)
    // The done group starts collapsed; the flag is local, so it resets when this content leaves
    // composition.
    var completed by remember { mutableStateOf(false) }
    // Groups are drawn in this fixed order, and each header with its count shows even when the
    // group is empty.
    if (tasks.isEmpty()) PlannerEmpty(R.drawable.game_shared_tasks)
    else listOf("overdue", "today", "week", "later", "done").forEach { bucket ->
        val items = tasks.filter { it.bucket == bucket }
        Row(
            Modifier.fillMaxWidth().then(
                if (bucket == "done") Modifier.toggleable(completed, role = Role.Button,
                    onValueChange = { completed = it })
                else Modifier
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("${taskBucketLabel(bucket)} (${items.size})", Modifier.weight(1f),
                style = Txt.sm, color = C.muted)
            if (bucket == "done") Icon(if (completed) Ph.caretUp else Ph.caretDown,
                null, Modifier.size(18.dp), tint = C.iconTone)
        }
        // The done header is always shown, but its rows only when expanded.
        if (bucket == "done" && !completed) return@forEach
        items.forEach { task ->
            Row(Modifier.fillMaxWidth().chunky().padding(S.xs),
                horizontalArrangement = Arrangement.spacedBy(S.xs),
                verticalAlignment = Alignment.CenterVertically) {
                // A repeating task can be checked only as a dated occurrence (occurrenceOn set);
                // other tasks need just edit rights and no write in flight.
                Checkbox(task.bucket == "done", { onCheck(task) },
                    enabled = editable && !busy && (task.rrule == null ||
                        task.occurrenceOn != null))
                Icon(Ph.listChecks, null, Modifier.size(18.dp), tint = C.iconTone)
                // A toggleable with a fixed false value acts as a click with button semantics,
                // opening the task.
                Column(Modifier.weight(1f).toggleable(false, role = Role.Button,
                    onValueChange = { onOpen(task) })
                    .padding(vertical = S.xs)) {
                    Text(task.title, style = Txt.sm, color = C.ink)
                    // The subtitle joins the occurrence date, or an undated label, with assignee
                    // names; ids with no matching member are skipped, and when none resolve the
                    // names part is dropped rather than shown blank.
                    val due = task.occurrenceOn ?: stringResource(R.string.mobile_ptUndated)
                    val who = task.occurrenceAssignees.mapNotNull { id ->
                        members.find { it.userId == id }?.let { it.name ?: it.handle }
                    }.joinToString(", ").ifBlank { null }
                    Text(listOfNotNull(due, who).joinToString(" · "),
                        style = Txt.xs, color = C.muted)
                }
                if (task.visibility == "private") Icon(Ph.lock,
                    null, Modifier.size(18.dp), tint = C.iconTone)
            }
        }
    }
}

/**
 * Wraps the field editor in SharedCalendarForm, with save and delete actions shown only when
 * editing is allowed.
 */
@Composable fun SharedTaskForm(
    row: SharedCalendarApi.Task,
    members: List<SharedCalendarApi.Member>,
    me: String,
    today: LocalDate,
    editable: Boolean,
    busy: Boolean,
    error: Boolean,
    change: (SharedCalendarApi.Task) -> Unit,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
) {
    // A blank title falls back to the new-task label for the header.
    val title = row.title.ifBlank { stringResource(R.string.mobile_ptNewTask) }
    SharedCalendarForm(
        title,
        onDismiss,
        {
            if (editable) {
                // Save needs a non-blank title, and a task with a repeat rule also needs a due
                // date.
                PrimaryButton(stringResource(R.string.common_save), onSave,
                    !busy && row.title.isNotBlank() &&
                        (row.rrule == null || row.dueOn != null))
                // Delete, like the reactions row, appears only for tasks whose version is above 0.
                if (row.version > 0) SmallButton(
                    stringResource(R.string.common_delete),
                    onDelete,
                    enabled = !busy,
                )
            }
        },
    ) {
        // Reactions are tied to the occurrence date when present, else the due date.
        if (row.version > 0) PlannerDatedReactions("task", row.id,
            row.occurrenceOn ?: row.dueOn, editable && !busy)
        SharedTaskFields(row, members, me, today, editable && !busy, change)
        if (error) Text(stringResource(R.string.mobile_sfConflict),
            style = Txt.xs, color = C.redText)
    }
}

/**
 * Each control builds a modified copy of row and passes it to change; nothing is stored here.
 * Times are converted through the user's configured time zone.
 */
@Composable fun SharedTaskFields(
    row: SharedCalendarApi.Task,
    members: List<SharedCalendarApi.Member>,
    me: String,
    today: LocalDate,
    editable: Boolean,
    change: (SharedCalendarApi.Task) -> Unit,
) {
    val context = LocalContext.current
    val zone = ZoneId.of(RenvaTiaAuth.timeZoneId(context))
    // Titles are cut to 160 characters as they are typed.
    SharedField(row.title, { change(row.copy(title = it.take(160))) },
        stringResource(R.string.mobile_spTaskTitle), editable)
    Text(stringResource(R.string.mobile_spWho), style = Txt.xs, color = C.muted)
    // Only active members are offered for assignment.
    val active = members.filter { it.status == "active" }
    Row(Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(S.xs)) {
        // Everyone is on only when every active member is assigned, and stays off with no active
        // members. Tapping it when on clears all assignees; otherwise it assigns exactly the
        // active members, replacing the list.
        val everyone = active.isNotEmpty() && active.all { it.userId in row.assignees }
        Chip(stringResource(R.string.mobile_spEveryone), everyone) {
            if (editable) change(row.copy(assignees = if (everyone) emptyList() else active.map { it.userId }))
        }
        active.forEach { member ->
            val label = if (member.userId == me) stringResource(R.string.mobile_spMe)
            else member.name ?: member.handle
            val selected = member.userId in row.assignees
            Chip(label, selected) {
                if (editable) change(row.copy(assignees = if (selected)
                    row.assignees - member.userId else row.assignees + member.userId))
            }
        }
    }
    // Turning Due off also clears the time, repeat rule and reminders, which depend on a date;
    // turning it on starts at today with no time.
    TaskSwitch(stringResource(R.string.mobile_ptDue), row.dueOn != null, editable) {
        change(row.copy(
            dueOn = if (it) today.toString() else null,
            dueAt = null,
            rrule = if (it) row.rrule else null,
            reminderOffsets = if (it) row.reminderOffsets else emptyList(),
        ))
    }
    row.dueOn?.let { due ->
        if (editable) DateField(due, { date ->
            change(row.copy(
                dueOn = date,
                dueAt = row.dueAt?.let {
                    // Moving the date keeps the clock time: the stored instant is read in the
                    // user's zone, its date replaced and converted back. Example: 09:30 local on
                    // one day becomes 09:30 local on the chosen day.
                    Instant.parse(it).atZone(zone).with(LocalDate.parse(date)).toInstant().toString()
                },
            ))
        }, stringResource(R.string.mobile_ptDue))
        else Text(due, style = Txt.sm, color = C.ink)
        val dueAt = row.dueAt
        TaskSwitch(stringResource(R.string.mobile_ptTime), dueAt != null, editable) {
            // Enabling the time starts at 09:00 local on the due date.
            change(row.copy(dueAt = if (it) LocalDate.parse(row.dueOn).atTime(9, 0)
                .atZone(zone).toInstant().toString() else null))
        }
        dueAt?.let { at ->
            val time = Instant.parse(at).atZone(zone).toLocalTime()
            SmallButton(time.toString(), {
                // The picker opens at the current time in 24-hour mode and writes the chosen time
                // on the due date in the user's zone.
                TimePickerDialog(context, { _, hour, minute ->
                    change(row.copy(dueAt = LocalDate.parse(row.dueOn).atTime(hour, minute)
                        .atZone(zone).toInstant().toString()))
                }, time.hour, time.minute, true).show()
            }, icon = Ph.clock, enabled = editable)
        }
    }
    PlannerChoice(stringResource(R.string.mobile_ptPriority),
        listOf("low" to stringResource(R.string.mobile_ptLow),
            "normal" to stringResource(R.string.mobile_ptNormal),
            "high" to stringResource(R.string.mobile_ptHigh)),
        row.priority,
        editable) { change(row.copy(priority = it)) }
    // Only the FREQ part of the rule is read back; e.g. FREQ=WEEKLY;BYDAY=MO shows as WEEKLY, and
    // picking a value writes a bare FREQ rule, while the empty choice clears the rule.
    val repeat = row.rrule?.substringBefore(';')?.removePrefix("FREQ=").orEmpty()
    PlannerChoice(stringResource(R.string.mobile_spRepeat),
        listOf("", "DAILY", "WEEKLY", "MONTHLY", "YEARLY").map { it to plannerLabel(it) },
        repeat,
        editable && row.dueOn != null) { value ->
        change(row.copy(rrule = value.ifEmpty { null }?.let { "FREQ=$it" }))
    }
    TaskSwitch(stringResource(R.string.mobile_ptRotate),
        row.rotate, editable) {
        change(row.copy(rotate = it))
    }
    // Offsets are minutes, with 1440 labelled as one day; only the first stored offset is shown, a
    // pick replaces the whole list, and -1 is filtered out so off leaves the list empty.
    PlannerChoice(stringResource(R.string.mobile_spReminder),
        listOf(-1, 0, 10, 60, 1440).map {
            it.toString() to when (it) {
                -1 -> stringResource(R.string.mobile_spOff)
                0 -> stringResource(R.string.mobile_spAtTime)
                1440 -> stringResource(R.string.mobile_spDaysBefore, "1")
                else -> stringResource(R.string.mobile_spMinutes, it.toString())
            }
        },
        row.reminderOffsets.firstOrNull()?.toString() ?: "-1",
        editable && row.dueOn != null,
    ) { value ->
        change(row.copy(reminderOffsets = listOf(value.toInt())
            .filter { it >= 0 }))
    }
    // Visibility can be changed only on a version 0 draft or by the task's creator; locked only
    // adds the lock icon.
    TaskSwitch(stringResource(R.string.mobile_spPrivate),
        row.visibility == "private", editable && (row.version == 0 ||
            row.createdBy == me), locked = true) {
        change(row.copy(visibility = if (it) "private" else "shared"))
    }
    TaskSwitch(stringResource(R.string.mobile_ptVisible),
        row.calendarVisible, editable) {
        change(row.copy(calendarVisible = it))
    }
}

/**
 * The whole row is the toggle target; the Switch gets a null callback so taps are handled once by
 * the row, and enabled governs both.
 */
@Composable fun TaskSwitch(
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    locked: Boolean = false,
    change: (Boolean) -> Unit,
) = Row(Modifier.fillMaxWidth().toggleable(checked, enabled = enabled, role = Role.Switch,
    onValueChange = change),
    horizontalArrangement = Arrangement.spacedBy(S.xs),
    verticalAlignment = Alignment.CenterVertically) {
    if (locked) Icon(Ph.lock, null, Modifier.size(18.dp), tint = C.iconTone)
    Text(label, style = Txt.sm, color = C.ink, modifier = Modifier.weight(1f))
    Switch(checked, null, enabled = enabled)
}

/**
 * Any bucket not listed here, later included, gets the later label.
 */
@Composable fun taskBucketLabel(bucket: String): String = stringResource(when (bucket) {
    "overdue" -> R.string.mobile_ptOverdue
    "today" -> R.string.mobile_ptToday
    "week" -> R.string.mobile_ptWeek
    "done" -> R.string.mobile_ptDone
    else -> R.string.mobile_ptLater
})
