/*
 * Renders the body of a shared-calendar note inside a column. It shows who last updated the note,
 * the title and event fields, a row of quick actions for saved notes, draft-status controls, and
 * cards comparing the note with its latest or past versions. All state lives in MutableState
 * holders supplied by the caller, which this class reads and writes without owning. Edited copies
 * go to change along with awaitingNote and draft. Saves either go through queueSave or, for a
 * series whose base has an rrule, set recurrenceAction so the scope is chosen first. Deletes and
 * draft discards only set confirm to a JSON action object.
 */
package app.renvatia.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SharedCalendarApi
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.SmallButton
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The string parameters from conflict through failed are handed unchanged to queueSave,
 * loadHistory and loadLatest, so all three share one set of error texts.
 */
internal class SharedCalendarNoteBody(
    private val note: SharedCalendarApi.Note,
    private val awaitingNote: MutableState<Boolean>,
    private val draft: MutableState<SharedCalendarApi.Note?>,
    private val context: Context,
    private val editable: Boolean,
    private val owner: String?,
    private val draftStatus: String?,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val selected: MutableState<String?>,
    private val conflict: String,
    private val limit: String,
    private val exists: String,
    private val archived: String,
    private val invalid: String,
    private val unavailable: String,
    private val generic: String,
    private val failed: String,
    private val space: SharedCalendarApi.Space?,
    private val page: MutableState<SharedCalendarApi.Page>,
    private val editing: MutableState<Boolean>,
    private val checkingConflicts: MutableState<Boolean>,
    private val occurrence: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val seriesBase: MutableState<SharedCalendarApi.Note?>,
    private val recurrenceAction: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val occurrenceBase: MutableState<SharedCalendarApi.Note?>,
    private val manage: MutableState<Boolean>,
    private val history: MutableState<List<SharedCalendarApi.Note>>,
    private val latest: MutableState<SharedCalendarApi.Note?>,
    private val confirm: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // A blank updatedAt skips the attribution line entirely.
        if (note.updatedAt.isNotBlank()) {
            // When no member matches updatedBy, the handle falls back to an ellipsis rather than
            // failing.
            val updater = page.value.members.firstOrNull { it.userId == note.updatedBy }
            Text(
                "${stringResource(R.string.mobile_csUpdated)} @${updater?.handle ?: "…"} · ${note.updatedAt}",
                color = C.muted, style = Txt.xs
            )
        }
        // Titles are cut to 160 characters before reaching change, and the field accepts input
        // only when the note is editable and editing is switched on.
        SharedField(
            note.title,
            { change(context, awaitingNote, draft, note.copy(title = it.take(160))) },
            stringResource(R.string.mobile_csNoteTitle),
            editable && editing.value,
            style = Txt.h3
        )
        // These extras take editable alone, not editing, and their callback only toggles
        // checkingConflicts.
        PlannerNoteExtras(
            note, page.value.members, editable,
            { checkingConflicts.value = it })
        // A null owner is passed on as an empty string.
        SharedEventFields(
            note, page.value.members, owner ?: "",
            editable && editing.value,
            { change(context, awaitingNote, draft, it) })
        // Quick actions appear only for editable notes with a positive version. The row scrolls
        // horizontally so its buttons never wrap.
        if (editable && note.version > 0) Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalAlignment = Alignment.Top
        ) {
            // The completed copy goes to change first. The same copy is then either queued for
            // saving or held back behind the recurrence question.
            SmallButton(stringResource(R.string.mobile_spCompleted), {
                change(
                    context, awaitingNote, draft, note.copy(status = "completed")
                )
                // A recurring series first asks which occurrences the change applies to
                if (seriesBase.value?.rrule != null) recurrenceAction.value = "save"
                else queueSave(
                    context, scope, awaitingNote, busy, onDismiss,
                    conflict, unavailable, invalid, failed, draft,
                    recurrenceAction, owner, selected, page, error,
                    seriesBase, occurrenceBase, occurrence, editing,
                    limit, exists, archived, generic, manage, history, latest,
                    note.copy(status = "completed")
                )
            })
            SmallButton(
                stringResource(R.string.mobile_spReschedule), {
                    // LocalDate.parse expects an ISO date and throws on any other startsOn text,
                    // so the picker only opens for well-formed dates.
                    val start = runCatching { LocalDate.parse(note.startsOn) }.getOrNull()
                        ?: return@SmallButton
                    // The picker opens on the note's current start date. Its month argument is
                    // shifted down by one, so a March start opens at month index 2.
                    DatePickerDialog(
                        pickerContext(context),
                        { _, year, month, dayOfMonth ->
                            // The picker's month is zero-based
                            val moved = moveSharedEvent(
                                note,
                                LocalDate.of(year, month + 1, dayOfMonth).toString(),
                                ZoneId.of(RenvaTiaAuth.timeZoneId(context))
                            )
                            // The moved note is recorded as the draft before the same save-or-ask
                            // branch used by the completion button.
                            change(context, awaitingNote, draft, moved)
                            if (seriesBase.value?.rrule != null) recurrenceAction.value = "save"
                            else queueSave(
                                context, scope, awaitingNote, busy, onDismiss,
                                conflict, unavailable, invalid, failed, draft,
                                recurrenceAction, owner, selected, page, error,
                                seriesBase, occurrenceBase, occurrence, editing,
                                limit, exists, archived, generic, manage, history, latest,
                                moved
                            )
                        },
                        start.year, start.monthValue - 1, start.dayOfMonth
                    ).show()
                }, icon = Ph.calendarBlank
            )
            // Editing is switched on before the copy is made. The new random id and version 0 make
            // the copy fail the positive-version checks, which hides this action row and the
            // history button for it.
            SmallButton(stringResource(R.string.mobile_spDuplicate), {
                editing.value = true
                change(
                    context, awaitingNote, draft,
                    note.copy(id = UUID.randomUUID().toString(), version = 0)
                )
            }, icon = Ph.copy)
            // History is offered only when the space reports a role. Loading runs in the given
            // coroutine scope, so the click returns at once.
            if (space?.role != null) SmallButton(
                stringResource(R.string.mobile_csHistory), {
                    scope.launch {
                        loadHistory(
                            context, note, selected, history,
                            conflict, limit, exists, archived, invalid,
                            unavailable, generic, failed, error
                        )
                    }
                }, icon = Ph.clockCounterClockwise
            )
            SmallButton(
                stringResource(R.string.common_delete), {
                    // For a recurring series only recurrenceAction changes. Otherwise confirm
                    // receives the note's id and version, so the delete waits for the confirmation
                    // step.
                    val live = seriesBase.value
                    if (live?.rrule != null) recurrenceAction.value = "delete"
                    else confirm.value = JSONObject().put("action", "note.delete")
                        .put("id", note.id).put("version", note.version)
                }, icon = Ink.delete, danger = true
            )
        }
        // Any error set by the save or load helpers is shown here as a danger banner.
        error.value?.let { Banner(it, BannerTone.Danger) }
        // Discard is offered for any draft status, and it also goes through confirm instead of
        // acting directly.
        if (draftStatus != null) SecondaryButton(
            stringResource(R.string.mobile_csDiscard),
            { confirm.value = JSONObject().put("action", "draft.discard") })
        if (draftStatus == "pending") Text(
            stringResource(R.string.mobile_csWaiting), color = C.muted,
            style = Txt.sm
        )
        // A conflicting draft gets a button that fetches the current version into latest, which
        // the card below displays.
        if (draftStatus == "conflict") SecondaryButton(
            stringResource(R.string.mobile_csLatest), {
                scope.launch {
                    loadLatest(
                        context, note, selected, latest,
                        conflict, limit, exists, archived, invalid, unavailable,
                        generic, failed, error
                    )
                }
            })
        // This card stays visible while latest holds a note. LatestCard receives the same holders
        // it needs to adopt or clear it.
        latest.value?.let { latestNote ->
            SectionCard(title = latestNote.title) {
                LatestCard(
                    latestNote, awaitingNote, draft, context, note,
                    latest, error
                )
            }
        }
        if (note.version > 0) {
            // Read-only viewers get their history button here. The !editable check keeps it from
            // appearing twice, because editable saved notes already have one in the action row.
            if (space?.role != null && !editable) SmallButton(
                stringResource(R.string.mobile_csHistory), {
                    scope.launch {
                        loadHistory(
                            context, note, selected, history,
                            conflict, limit, exists, archived, invalid,
                            unavailable, generic, failed, error
                        )
                    }
                }, icon = Ph.clockCounterClockwise
            )
        }
        // Every entry loaded into history gets its own card, titled with that version's title.
        history.value.forEach { item ->
            SectionCard(title = item.title) {
                HistoryCard(item, page)
            }
        }
    }
}
