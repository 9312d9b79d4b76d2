/*
 * Renders the scrollable body of a shared space's calendar screen, picking a panel from the
 * current tool string and sending taps back into state the caller passes in. Planner, savings,
 * wishes, tasks and lists panels get the preselected item id. The "note" tool builds either a day
 * view or an all-notes view, with add, reactions and upcoming rows. Any other tool falls through
 * to the finance panel. Navigation works by writing tool, financeItem, day and month, so a tap in
 * one panel recomposes this function on another branch, and onOpen is always preceded by
 * onOccurrence.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedPlannerApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The MutableState parameters are read and written here but held by the caller, so a selection
 * made in one branch is still there when another branch renders.
 */
@Composable
fun BoxScope.SharedCalendarMonthContent(space: SharedCalendarApi.Space, today: LocalDate, refresh: String, onForbidden: () -> Unit, members: List<SharedCalendarApi.Member>, onOccurrence: (String) -> Unit, day: MutableState<LocalDate>, onOpen: (String) -> Unit, tool: MutableState<String>, financeItem: MutableState<String?>, spaceId: String, month: MutableState<java.time.YearMonth>, financeMode: MutableState<String?>, ctx: android.content.Context, byDay: Map<String, List<CalendarApi.Activity>>, notes: List<SharedCalendarApi.Note>, more: @Composable ColumnScope.() -> Unit, sourceLabels: Map<String, String>, reactionScope: kotlinx.coroutines.CoroutineScope, error: MutableState<String?>, extras: @Composable ColumnScope.() -> Unit, allNotes: MutableState<Boolean>, onAdd: (LocalDate) -> Unit, dayEntries: MutableState<List<SharedPlannerApi.Entry>>, upcoming: MutableState<List<SharedCalendarApi.Upcoming>>) {
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(app.renvatia.ui.S.md), verticalArrangement = Arrangement.spacedBy(app.renvatia.ui.S.sm)) {
        // The relationship panel appears only for "couple" spaces and only on the note tool, above
        // the rest of the note content.
        if (space.kind == "couple" && tool.value == "note") {
            app.renvatia.ui.SharedRelationshipPanel(space, today, refresh, onForbidden)
        }
        // Four tool names share the planner panel, which gets the tool string to know which view
        // to draw.
        when (tool.value) {
            "summary", "timeline", "activity", "trip" -> app.renvatia.ui.SharedPlannerPanel(space, members, tool.value, today, refresh, onForbidden, { source, id, date ->
                if (source == "note") {
                    // A note hit opens that occurrence, and the currently selected day is used
                    // when the planner gives no date.
                    onOccurrence(date ?: day.value.toString())
                    onOpen(id)
                } else {
                    // Planner sources map onto the tool that edits them
                    tool.value = when (source) {
                        "shopping", "item" -> "list"
                        "wishlist" -> "wish"
                        else -> source
                    }
                    // Setting financeItem after switching tool lets the target panel open the same
                    // id, e.g. source "shopping" switches to "list" with that item preselected.
                    financeItem.value = id
                }
            }, financeItem.value)
            "saving" -> app.renvatia.ui.SharedSavingsPanel(space, day.value, refresh, onForbidden, financeItem.value)
            "wish" -> app.renvatia.ui.SharedWishesPanel(space, day.value, refresh, onForbidden, financeItem.value)
            "task" -> app.renvatia.ui.SharedTasksPanel(space, members, day.value, refresh, onForbidden, financeItem.value)
            "list" -> app.renvatia.ui.SharedListsPanel(space, refresh, onForbidden, financeItem.value)
            "note" -> {
                // The label reads as today's string when the selected day equals today, otherwise
                // day, short month and year in the device locale.
                val viewing = if (day.value == today) stringResource(R.string.common_today) else day.value.format(DateTimeFormatter.ofPattern("d MMM yyyy", java.util.Locale.getDefault()))
                val allLabel = stringResource(R.string.mobile_csAllNotes)
                // Writing needs an owner or editor role and an unarchived space; without it there
                // is neither an add button nor a coach bubble.
                val canWrite = (space.role == "owner" || space.role == "editor") && !space.archived
                app.renvatia.ui.ToolBar({
                    // Tapping the label toggles between the selected day and all notes.
                    Text(if (allNotes.value) allLabel else viewing, modifier = Modifier.clickable { allNotes.value = !allNotes.value }, style = app.renvatia.ui.Txt.sm)
                }, if (canWrite) {
                    {
                        // The coach step is recorded before onAdd so the add hint is dismissed by
                        // the same tap.
                        TextButton(onClick = {
                            SharedCoach.added(ctx)
                            onAdd(day.value)
                        }) {
                            Text("+")
                        }
                    }
                } else null)
                if (canWrite) {
                    // The bubble shows only while SharedCoach.add is set and SharedCoach.drag is
                    // not.
                    if (SharedCoach.add && !SharedCoach.drag) {
                        app.renvatia.ui.CoachBubble(R.drawable.game_coach_arrow, stringResource(R.string.mobile_csCoachAdd), Modifier.align(Alignment.End), true, { SharedCoach.added(ctx) })
                    }
                }
                // byDay is keyed by LocalDate.toString, i.e. yyyy-MM-dd; a day with no key yields
                // an empty list.
                val dayActivities = byDay[day.value.toString()].orEmpty()
                val planned = app.renvatia.ui.plannerDay(dayActivities)
                // Activities of these seven shared types are kept apart from plannerDay's output
                // and shown after it in the day list.
                val projected = dayActivities.filter { it.type in listOf("sharedtask","sharedshopping","sharedmoney","sharedbill","sharedsaving","sharedwish","sharedtrip") }
                if (allNotes.value) {
                    notes.forEach { n ->
                        app.renvatia.ui.SharedNoteCard(n, {
                            onOccurrence(n.startsOn)
                            onOpen(n.id)
                        })
                    }
                    // more() runs only in all-notes mode, after the note cards.
                    more()
                } else {
                    // The zone comes from the account's stored time zone id; ZoneId.of throws if
                    // that id is not valid.
                    val zone = ZoneId.of(RenvaTiaAuth.timeZoneId(ctx))
                    // Reactions are looked up by activity id from dayEntries. The react callback
                    // depends on role alone and, unlike canWrite, ignores archived.
                    app.renvatia.ui.SharedDayList(planned + projected, members, zone, sourceLabels, dayEntries.value.associate { it.id to it.reactions }, if (space.role == "owner" || space.role == "editor") { a, emoji, on ->
                        reactionScope.launch {
                            // runCatching turns a failed reaction into a message in error rather
                            // than an exception in the launched coroutine.
                            runCatching { SharedPlannerApi.react(ctx, spaceId, a.id, emoji, on) }
                                .onFailure { error.value = it.message }
                        }
                    } else null, { a ->
                        when (a.type) {
                            "sharedbill" -> {
                                // Each shared type switches tool and preselects its id. "bill" and
                                // "money" have no branch of their own, so they land in the finance
                                // panel below.
                                tool.value = "bill"
                                financeItem.value = a.id
                            }
                            "sharedtask" -> {
                                tool.value = "task"
                                financeItem.value = a.id
                            }
                            "sharedtrip" -> {
                                tool.value = "trip"
                                financeItem.value = a.id
                            }
                            "sharedwish" -> {
                                tool.value = "wish"
                                financeItem.value = a.id
                            }
                            "sharedshopping" -> {
                                tool.value = "list"
                                financeItem.value = a.id
                            }
                            "sharedsaving" -> {
                                tool.value = "saving"
                                financeItem.value = a.id
                            }
                            "sharedmoney" -> {
                                tool.value = "money"
                                financeItem.value = a.id
                            }
                            else -> {
                                // Any other activity type is opened like a note, at its own
                                // occurrence date or else the selected day.
                                onOccurrence(a.occurrenceOn ?: day.value.toString())
                                onOpen(a.id)
                            }
                        }
                    })
                }
                // && binds tighter than ||, so the empty art shows when the view in use is empty:
                // no notes in all-notes mode, or no planned and no projected rows in day mode.
                if (allNotes.value && notes.isEmpty() || !allNotes.value && planned.isEmpty() && projected.isEmpty()) {
                    app.renvatia.ui.kit.ThemeArt(R.drawable.game_shared_notes, Modifier.align(Alignment.CenterHorizontally).size(96.dp))
                    Text(stringResource(R.string.mobile_csNoNotes), color = app.renvatia.ui.C.muted, style = app.renvatia.ui.Txt.sm)
                }
                extras()
                val undatedRows = upcoming.value
                // A tapped upcoming row moves the selected day to its nextOn and the month to
                // match, then opens its source. LocalDate.parse throws unless nextOn is ISO
                // yyyy-MM-dd.
                app.renvatia.ui.SharedUpcoming(undatedRows) { e ->
                    day.value = LocalDate.parse(e.nextOn)
                    month.value = YearMonth.from(day.value)
                    onOccurrence(e.occurrenceOn)
                    onOpen(e.sourceId)
                }
                // The scope hint is always the last line of the note view.
                Text(stringResource(R.string.mobile_csScopeHint), color = app.renvatia.ui.C.muted, style = app.renvatia.ui.Txt.xs)
            }
            else -> key(spaceId, tool.value, financeItem.value, financeMode.value) {
                // The enclosing key on space, tool, item and mode throws away the finance panel's
                // remembered state whenever any of them changes, so each new selection starts
                // fresh.
                app.renvatia.ui.SharedFinancePanel(space, members, tool.value, day.value, refresh, financeItem.value, onForbidden, { date ->
                    day.value = date
                    month.value = YearMonth.from(date)
                    // Clearing item and mode after a date jump changes the key, so the panel
                    // rebuilds on the new day without a preselection.
                    financeItem.value = null
                    financeMode.value = null
                }, financeMode.value)
            }
        }
    }
}
