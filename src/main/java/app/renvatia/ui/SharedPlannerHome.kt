/*
 * Renders pieces of a shared planner feed: a single activity row and a banner of schedule
 * conflicts. The activity row maps the activity's action string to a localized sentence, shows the
 * actor's initial in a circle, and puts a relative timestamp beside the entry's reactions.
 * Tapping, reacting and the paired-view flag are all passed in by the caller, so this code holds
 * no state of its own.
 */
package app.renvatia.ui

import app.renvatia.ui.kit.SmallButton
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import java.util.Date
import android.content.Context
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedFinanceApi
import app.renvatia.net.SharedPlannerApi
import app.renvatia.ui.kit.AppGuide
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.GuideIcon
import app.renvatia.ui.kit.chunky
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * label holds a string resource id, not display text, so it is resolved with stringResource at
 * render time.
 */
private data class PlannerRsvpAnswer(
    val emoji: String,
    val label: Int,
)

/**
 * The order is going, maybe, not going.
 */
private val plannerRsvpAnswers =
    listOf(
        PlannerRsvpAnswer("✅", R.string.mobile_phGoing),
        PlannerRsvpAnswer("🤔", R.string.mobile_phMaybe),
        PlannerRsvpAnswer("❌", R.string.mobile_phNotGoing),
    )

/**
 * The fixed set of three emojis offered as reactions.
 */
private val plannerReactionEmojis = listOf("👍", "❤️", "🎉")

/**
 * Only the sentence text calls open when tapped. pairedView and reaction are passed unchanged to
 * PlannerReactions.
 */
@Composable fun PlannerActivityContent(
    a: SharedPlannerApi.Activity,
    pairedView: Boolean,
    open: () -> Unit,
    reaction: (String, Boolean) -> Unit,
) {
    /**
     * Exact action names are checked before the suffix rules. For example, "bill.paid" becomes
     * Completed, "task.created" becomes Created, and "note.edited" falls through to Changed.
     */
    val line =
        when (a.action) {
            "goal.deposit" -> R.string.mobile_phDeposited
            "reaction.set" -> R.string.mobile_phReacted
            "rsvp.set" -> R.string.mobile_phAnswered
            else ->
                when {
                    a.action.endsWith("created") -> R.string.mobile_phCreated
                    a.action.endsWith("completed") || a.action == "bill.paid" ->
                        R.string.mobile_phCompleted
                    else -> R.string.mobile_phChanged
                }
        }
    /**
     * The deposit format takes three arguments: the name, the amount with a ฿ prefix built by
     * savingMoney(amountMinor), and the title. Every other format takes only the name and the
     * title, so each resource's placeholders must match these argument counts.
     */
    val text =
        if (a.action == "goal.deposit") {
            stringResource(line, a.name, "฿" + savingMoney(a.amountMinor),
                a.entry.title)
        } else {
            stringResource(line, a.name, a.entry.title)
        }
    Row(
        Modifier.fillMaxWidth()
            .chunky(16.dp)
            .padding(S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.size(36.dp).clip(CircleShape).background(C.raise),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the first character of the name, uppercased. An empty name leaves the circle
            // blank.
            Text(
                a.name.take(1).uppercase(),
                color = C.ink,
                style = Txt.body,
                fontWeight = FontWeight.Bold,
            )
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            Text(
                text,
                color = C.ink,
                style = Txt.body,
                modifier =
                    Modifier.clickable(
                        onClick = open,
                    ),
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(S.sm),
            ) {
                // The weight lets the time fill the spare width, which pushes the reactions to the
                // row's end.
                Text(
                    plannerAgo(a.at),
                    color = C.muted,
                    style = Txt.xs,
                    modifier = Modifier.weight(1f),
                )
                PlannerReactions(a.entry.reactions, pairedView, reaction)
            }
        }
    }
}

/**
 * Lists schedule conflicts; shows nothing when there are none.
 */
@Composable fun PlannerConflictBanner(rows: List<SharedPlannerApi.Conflict>) {
    // The early return means no group is drawn at all.
    if (rows.isEmpty()) return
    FormGroup {
        Column(
            Modifier.padding(S.sm),
        ) {
            Text(
                stringResource(R.string.mobile_phConflicts),
                color = C.yellowText,
                style = Txt.label,
            )
            // A busy conflict shows the generic busy label in place of its title.
            rows.forEach { conflict ->
                Text(
                    if (conflict.busy) stringResource(R.string.mobile_phBusy) else conflict.title,
                    color = C.ink,
                    style = Txt.sm,
                )
            }
        }
    }
}

@Composable
fun PlannerEntryCard(e: SharedPlannerApi.Entry, canReact: Boolean, open: () -> Unit, reaction: (String, Boolean) -> Unit) {
    // Only the header row below is clickable, so taps on the reactions strip never call open.
    Column(
        Modifier.fillMaxWidth().chunky(16.dp).padding(S.sm),
        verticalArrangement = Arrangement.spacedBy(S.xs),
        horizontalAlignment = Alignment.Start) {        Row(Modifier.fillMaxWidth().clickable(onClick = open), horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(C.raise), contentAlignment = Alignment.Center) {
                Icon(plannerSourceIcon(e.source), null, Modifier.size(20.dp), tint = C.iconTone)            }
            // Weight 1f gives the text column all the width the icon and chevron leave, which
            // keeps the chevron at the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(e.title, color = C.ink, style = Txt.body, fontWeight = FontWeight.SemiBold, maxLines = 2)
                // Start time in the user's time zone; entries without a parsable start are shown as all-day
                val zone = ZoneId.of(RenvaTiaAuth.timeZoneId(LocalContext.current))
                val time = e.startsAt?.let { runCatching { Instant.parse(it).atZone(zone).toLocalTime().toString() }.getOrNull() } ?: stringResource(R.string.mobile_spAllDay)
                // The time uses the zone from RenvaTiaAuth.timeZoneId, so one entry can show
                // different times to users in different zones.
                Text(time, color = C.muted, style = Txt.xs)
            }
            Icon(Ink.chevronRight, null, Modifier.size(16.dp), tint = C.muted)
        }
        // canReact and the reaction callback go through unchanged; this card adds no reaction
        // logic of its own.
        PlannerReactions(e.reactions, canReact, reaction)
    }
}

@Composable
fun PlannerGuide(tool: String) {
    // Any tool string not listed falls back to the Trips section. For example, "search" maps to
    // SpaceSearch, so the tip is read from mobile_guideSpaceSearchTip.
    val section = when (tool) {
        "timeline" -> "Timeline"
        "summary" -> "Overview"
        "activity" -> "Activity"
        "search" -> "SpaceSearch"
        else -> "Trips"
    }
    val context = LocalContext.current
    // Guide texts are looked up by resource name: mobile_guide<section><part>
    fun word(part: String): String =
        context.getString(context.resources.getIdentifier("mobile_guide$section$part", "string", context.packageName))
    // Each section needs all six strings (Intro, S1 to S4, Tip). getIdentifier returns 0 for a
    // missing name, and getString then throws.
    GuideIcon(
        AppGuide(
            plannerToolName(tool),
            word("Intro"),
            (1..4).map { word("S$it") },
            word("Tip"),
            R.drawable.game_shared_notes
        )
    )
}

@Composable
fun PlannerNoteExtras(
    note: SharedCalendarApi.Note,
    members: List<SharedCalendarApi.Member>,
    enabled: Boolean,
    onChecking: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val userId = RenvaTiaAuth.userId(context).orEmpty()
    val scope = rememberCoroutineScope()
    val revision by ApiClient.changes.collectAsState()
    // Keyed on the note id, so switching notes resets to an empty object; busy and error are not
    // keyed and carry over.
    val settings = remember(note.id) { mutableStateOf(JSONObject()) }
    val conflicts = remember(note.id) { mutableStateOf(emptyList<SharedPlannerApi.Conflict>()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    LaunchedEffect(note.id, revision) {
        // Notes with a version of zero or below skip the fetch, so settings stays empty.
        if (note.version <= 0) return@LaunchedEffect
        try {
            settings.value = SharedCalendarApi.settings(context, note.spaceId, note.id)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            error.value = true
        }
    }
    LaunchedEffect(note.startsAt, note.endsAt, note.allDay, note.assignees) {
        // Clears stale results and the checking flag before deciding whether a new check is
        // needed.
        conflicts.value = emptyList()
        onChecking(false)
        val start = note.startsAt
        val end = note.endsAt
        // All-day notes, missing bounds, and empty or reversed ranges (for example, end equal to
        // start) skip the check entirely.
        if (note.allDay || start == null || end == null || end <= start) return@LaunchedEffect
        onChecking(true)
        try {
            // Debounces edits: a key change within 250 ms cancels this effect before any request
            // is sent.
            delay(250)
            conflicts.value = SharedPlannerApi.conflicts(context, note)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            error.value = true
        } finally {
            // Runs on cancellation too, so the caller's checking state never stays stuck on true.
            onChecking(false)
        }
    }
    PlannerConflictBanner(conflicts.value)
    if (note.version > 0) {
        val reactions = SharedPlannerApi.reactions(settings.value)
        // Keyed on the note, so the callback captures the current note after edits.
        val reactionToggle = remember(scope, context, note) {
            { emoji: String, active: Boolean ->
                scope.launch {
                    busy.value = true
                    // Starting an action hides the banner left by any earlier failure, including a
                    // settings load failure.
                    error.value = false
                    try {
                        SharedPlannerApi.react(
                            context,
                            note,
                            emoji,
                            active,
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        error.value = true
                    } finally {
                        busy.value = false
                    }
                }
                // Makes the lambda return Unit rather than the launched Job, matching the callback
                // type.
                Unit
            }
        }
        PlannerReactions(reactions, enabled && !busy.value, reactionToggle)
        // `optBoolean` yields false when the key is absent, so notes without settings show no
        // RSVP.
        if (settings.value.optBoolean("proposal")) {
            val answers = SharedPlannerApi.answers(settings.value)
            val answer = remember(scope, context, note) {
                { response: String ->
                    scope.launch {
                        busy.value = true
                        error.value = false
                        try {
                            SharedPlannerApi.answer(context, note, response)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            error.value = true
                        } finally {
                            busy.value = false
                        }
                    }
                    Unit
                }
            }
            PlannerRsvp(note.id, members, answers, userId, enabled && !busy.value, answer)
        }
    }
    if (error.value) {
        Banner(
            stringResource(R.string.mobile_csError),
            BannerTone.Danger,
        )
    }
}

/**
 * Returns the conflict list held in the given state; the setter below replaces the whole list,
 * never single entries.
 */
private fun plannerNoteExtrasConflicts(
    state: MutableState<List<SharedPlannerApi.Conflict>>
): List<SharedPlannerApi.Conflict> {
    return state.value
}

private fun setPlannerNoteExtrasConflicts(
    state: MutableState<List<SharedPlannerApi.Conflict>>,
    list: List<SharedPlannerApi.Conflict>
) {
    state.value = list
}

/**
 * Busy is true from the moment a send is accepted until its coroutine ends.
 */
private fun plannerNoteExtrasBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPlannerNoteExtrasBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Error is true after the latest send failed and false after the latest send succeeded.
 */
private fun plannerNoteExtrasError(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPlannerNoteExtrasError(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Sends a note reaction for the given emoji, adding or removing it. */
private fun plannerNoteExtrasReact(
    note: SharedCalendarApi.Note,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    error: MutableState<Boolean>,
    emoji: String,
    add: Boolean
) {
    // The literal "note" marks the reaction target kind; add false asks the server side to remove
    // the emoji.
    val payload = SharedPlannerApi.reaction("note", note.id, emoji, add)
    plannerNoteExtrasSend(scope, busy, context, note, error, payload)
}

/** Sends the given text as an answer to the note. */
private fun plannerNoteExtrasAnswer(
    note: SharedCalendarApi.Note,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    error: MutableState<Boolean>,
    text: String
) {
    val payload = SharedPlannerApi.answer(note.id, text)
    plannerNoteExtrasSend(scope, busy, context, note, error, payload)
}

/** Wraps the payload in the note's space envelope and sends it, one send at a time. */
private fun plannerNoteExtrasSend(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    note: SharedCalendarApi.Note,
    error: MutableState<Boolean>,
    payload: org.json.JSONObject
) {
    // Dropping the call while busy allows at most one send in flight per busy state.
    if (plannerNoteExtrasBusy(busy)) return
    // Busy is set before launch because launch returns before the coroutine runs; setting it
    // inside would let two quick taps both pass the check above.
    setPlannerNoteExtrasBusy(busy, true)
    scope.launch {
        try {
            // The envelope is built from the note's spaceId, so the payload reaches the space the
            // note belongs to.
            val byes = SharedCalendarApi.envelope(note.spaceId, payload)
            SharedCalendarApi.send(context, byes)
            // A success clears the error left by an earlier failed send.
            setPlannerNoteExtrasError(error, false)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of showing an
            // error; finally still clears busy.
            if (e is CancellationException) throw e
            setPlannerNoteExtrasError(error, true)
        } finally {
            // Runs on success, failure and cancellation alike.
            setPlannerNoteExtrasBusy(busy, false)
        }
    }
}

/** Reaction chips for a note: zero-count reactions are not shown. When reacting
 *  is allowed, a trailing smiley opens the emoji picker. */
@Composable
fun PlannerReactions(
    reactions: List<SharedPlannerApi.Reaction>,
    canReact: Boolean,
    send: (String, Boolean) -> Unit,
) {
    // Kept across recompositions so the picker stays open until an item is chosen or the menu is
    // dismissed.
    val pickOpen = remember { mutableStateOf(false) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A chip shows the emoji followed by its count. Tapping sends the opposite of mine: a chip
        // the user already reacted with sends add false, which removes it.
        reactions.filter { it.count > 0 }.forEach { reaction ->
            Text(
                "${reaction.emoji} ${reaction.count}",
                color = C.ink,
                style = Txt.xs,
                modifier = Modifier
                    .clip(Radii.pill)
                    .background(if (reaction.mine) C.press.copy(alpha = 0.18f) else C.raise)
                    .border(1.dp, if (reaction.mine) C.press else C.raise, Radii.pill)
                    .clickable(enabled = canReact) { send(reaction.emoji, !reaction.mine) }
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
        // Without permission the chips still render, but their clicks are disabled and no picker
        // is offered.
        if (canReact) {
            // The outer Box anchors the DropdownMenu to the smiley button.
            Box {
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(C.raise)
                        .clickable { pickOpen.value = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Ph.smiley, stringResource(R.string.mobile_phAddEmoji), Modifier.size(16.dp), tint = C.iconTone)
                }
                DropdownMenu(
                    expanded = pickOpen.value,
                    onDismissRequest = { pickOpen.value = false },
                    modifier = Modifier.background(C.surface),
                ) {
                    // Mine is looked up across all reactions, including zero-count ones, so
                    // picking an emoji the user already has sends a removal. The menu is closed
                    // before sending.
                    plannerReactionEmojis.forEach { emoji ->
                        val mine = reactions.any { it.emoji == emoji && it.mine }
                        DropdownMenuItem(
                            text = { Text(emoji, color = C.ink, style = Txt.xs) },
                            onClick = {
                                pickOpen.value = false
                                send(emoji, !mine)
                            },
                        )
                    }
                }
            }
        }
    }
}

/** An entry search box plus grouped results. Two or more characters, debounced. */
@Composable
fun PlannerSearch(
    space: SharedCalendarApi.Space,
    onDismiss: () -> Unit,
    open: (String, String?, String) -> Unit,
    onForbidden: () -> Unit,
) {
    val ctx = LocalContext.current
    var query by remember { mutableStateOf("") }
    var rows by remember { mutableStateOf(emptyList<SharedPlannerApi.Entry>()) }
    var error by remember { mutableStateOf(false) }
    // A new query or space cancels the running effect, so the delay works as a debounce and only
    // the last pause sends a request.
    LaunchedEffect(query, space.id) {
        // Rows are cleared before the length check, so a short or new query never shows results
        // from the previous one.
        rows = emptyList()
        // Length is counted after trimming, so " a " counts as 1 and sends no request.
        if (query.trim().length < 2) return@LaunchedEffect
        delay(250)
        try {
            rows = SharedPlannerApi.search(ctx, space.id, query.trim())
            // The error flag is cleared only by a later successful search.
            error = false
        } catch (e: Exception) {
            // Cancellation is rethrown so that a restart for newer input is not reported as an
            // error.
            if (e is CancellationException) throw e
            error = true
            // The caller leaves the space when access was revoked.
            if (e is ApiClient.ApiException && e.status == 403) onForbidden()
        }
    }
    SharedCalendarForm(stringResource(R.string.mobile_phSearch), onDismiss) {
        Row(verticalAlignment = Alignment.Top) { PlannerGuide("search") }
        OutlinedTextField(value = query, onValueChange = { query = it }, singleLine = true)
        if (error) Text(stringResource(R.string.mobile_error), color = MutedText, fontSize = 13.sp)
        PlannerSearchContent(rows) { id ->
            onDismiss()
            open(space.id, id, query.trim())
        }
    }
}

/** Grouped result rows. A folder row opens the folder instead of the editor. */
@Composable
fun PlannerSearchContent(rows: List<SharedPlannerApi.Entry>, open: (String?) -> Unit) {
    for (row in rows)
        FormGroup {
            // A non-folder titled "Notes" with period "May" shows "Notes · May". An empty title
            // shows just the period.
            Text(
                if (row.type == SharedPlannerOps.Type.FOLDER) row.title.ifEmpty { row.period }
                else if (row.title.isEmpty()) row.period else "${row.title} · ${row.period}",
                modifier = Modifier.clickable { open(row.id) },
            )
            Text(row.subtype, color = MutedText, fontSize = 13.sp)
            val body = row.bodyPreview.trim()
            // Whitespace-only previews add no line.
            if (body.isNotEmpty())
                Text(
                    body,
                    color = SecondaryText,
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
        }
}

@Composable
fun PlannerTripDetail(
    trip: SharedPlannerApi.Trip,
    space: SharedCalendarApi.Space,
    enabled: Boolean,
    compact: Boolean,
    dismiss: () -> Unit,
    edit: () -> Unit,
    open: (String, String, String) -> Unit,
    send: (JSONObject) -> Unit,
) {
    val context = LocalContext.current
    val refresh by ApiClient.changes.collectAsState()
    val linkQuery = remember(trip.id) { mutableStateOf("") }
    val linkDescriptions = remember(trip.id) { mutableStateOf<Map<String, String>>(emptyMap()) }
    val linkPercents = remember(trip.id) { mutableStateOf<Map<String, Float>>(emptyMap()) }
    val links = remember(trip.id) { mutableStateOf<List<Triple<String, String, String>>>(emptyList()) }
    // Not keyed on trip.id, so a failure flag survives a change of trip; nothing here sets it back
    // to false.
    val loadError = remember { mutableStateOf(false) }
    LaunchedEffect(trip.id, refresh) {
        try {
            val data = SharedCalendarApi.read(context, space.id)
            val shopping = SharedCalendarApi.lists(context, space.id)
            val goals = SharedCalendarApi.goals(context, space.id)
            // Only the first seven characters of startsOn are sent, so bills are fetched for that
            // prefix; a shorter string is sent whole.
            val bills = SharedFinanceApi.read(context, space.id, trip.startsOn.take(7), "bill").bills
            // Maps are merged with +, so if two sources share an id, the later source's
            // description wins.
            linkDescriptions.value = (
                data.notes.associate {
                    it.id to
                        "${plannerDate(it.startsOn)} — ${plannerDate(it.endsOn)}\n${it.body}"
                } +
                    shopping.associate { it.id to "${it.checkedCount} / ${it.itemCount}" } +
                    goals.associate { it.id to "${it.percent.toInt()}% · ฿${savingMoney(it.savedMinor)} / ฿${savingMoney(it.targetMinor)}" } +
                    bills.associate { it.id to "฿${savingMoney(it.totalMinor)} · ${it.date}" }
                )
            // Percent is taken as 0–100 and scaled to a fraction, e.g. 45 becomes 0.45f.
            linkPercents.value = goals.associate { it.id to (it.percent / 100.0).toFloat() }
            // Replaces the whole list, so hits added by an earlier search are dropped on every
            // reload.
            links.value = (
                data.notes.map { Triple("note", it.id, it.title) } +
                    shopping.map { Triple("list", it.id, it.name) } +
                    goals.map { Triple("goal", it.id, it.title) } +
                    bills.map { Triple("bill", it.id, it.title) }
                )
        } catch (err: Exception) {
            // Cancellation is rethrown so a restarted or left effect stops instead of being
            // reported as a load error.
            if (err is CancellationException) throw err
            loadError.value = true
        }
    }
    // Reading the value here keys the effect below, so each keystroke cancels the pending run
    // while it is still in delay.
    val linkSearch = linkQuery.value
    LaunchedEffect(linkSearch, trip.id) {
        // Queries under two characters after trimming do nothing and leave the current links as
        // they are.
        if (linkQuery.value.trim().length < 2) return@LaunchedEffect
        // Debounce typing before searching.
        delay(250)
        try {
            // Search sources are renamed to the link kinds used by the choices.
            val found = SharedPlannerApi.search(context, space.id, linkQuery.value.trim())
                .filter { it.source in setOf("note", "shopping", "saving", "bill") }
                .map {
                    Triple(
                        when (it.source) {
                            "shopping" -> "list"
                            "saving" -> "goal"
                            else -> it.source
                        },
                        it.id,
                        it.title,
                    )
                }
            // Appends only hits whose id is not already in the list, comparing ids alone and not
            // kinds, and keeps the existing order.
            links.value = links.value + found.filter { item -> links.value.none { it.second == item.second } }
        } catch (err: Exception) {
            if (err is CancellationException) throw err
            loadError.value = true
        }
    }
    SharedCalendarForm(trip.title, dismiss) {
        PlannerTripDetailForm(
            trip = trip,
            enabled = enabled,
            busy = compact,
            edit = edit,
            linkQuery = linkQuery,
            send = send,
            choices = links,
            open = open,
            descriptions = linkDescriptions,
            percents = linkPercents,
            error = loadError,
        )
    }
}

/** Loads one tab of [SharedPlannerPanel] into its state. On failure the error flag is set and
 *  state that already loaded is kept; a 403 calls [onForbidden]. */
internal suspend fun sharedPlannerPanelLoad(
    tab: String,
    context: Context,
    space: SharedCalendarApi.Space,
    myUserId: String?,
    today: LocalDate,
    onForbidden: () -> Unit,
    loading: MutableState<Boolean>,
    summary: MutableState<SharedPlannerApi.Summary?>,
    suggestions: MutableState<List<SharedPlannerApi.Suggestion>>,
    activityCursor: MutableState<String?>,
    entries: MutableState<List<SharedPlannerApi.Entry>>,
    activities: MutableState<List<SharedPlannerApi.Activity>>,
    trips: MutableState<List<SharedPlannerApi.Trip>>,
    openTripId: String?,
    selectedTrip: MutableState<SharedPlannerApi.Trip?>,
    loadError: MutableState<Boolean>,
    loadMore: Boolean = false,
) {
    // A call made while another is running returns at once, so a load-more during a first load is
    // dropped rather than queued.
    if (loading.value) return
    loading.value = true
    try {
        when (tab) {
            "timeline" -> {
                // Fetches a 30-day window starting at the cursor; the next cursor is 30 days
                // later, or null once it passes a year after today.
                val from = if (loadMore) LocalDate.parse(activityCursor.value) else today
                // Both ends of the window are included, so today 1 Jan fetches 1 Jan through 30
                // Jan.
                val fetched = SharedPlannerApi.timeline(
                    context,
                    space.id,
                    from.toString(),
                    from.plusDays(29).toString(),
                )
                entries.value = if (loadMore) entries.value + fetched else fetched
                // The cursor steps 0, 30, … 360 days past today; from today+360 the next step
                // would be +390, past +365, so the cursor becomes null.
                activityCursor.value = from.plusDays(30).takeUnless { it.isAfter(today.plusDays(365)) }?.toString()
            }
            "summary" -> {
                // The calls run one after the other, and if either throws, neither state is
                // written.
                val fetchedSummary = SharedPlannerApi.summary(context, space.id)
                val fetchedSuggestions = SharedPlannerApi.suggestions(context, space.id)
                // Account-scoped: drop if the signed-in account changed mid-flight.
                if (RenvaTiaAuth.userId(context) == myUserId) {
                    summary.value = fetchedSummary
                    suggestions.value = fetchedSuggestions
                }
            }
            "activity" -> {
                // A null cursor asks for the first page.
                val cursor = if (loadMore) activityCursor.value else null
                val (items, nextCursor) = SharedPlannerApi.activity(context, space.id, cursor)
                activities.value = if (loadMore) activities.value + items else items
                activityCursor.value = nextCursor
            }
            "trip" -> {
                val fetchedTrips = SharedPlannerApi.trips(context, space.id)
                trips.value = fetchedTrips
                // The trip already open wins over openTripId; if it is missing from the new list,
                // the selection becomes null.
                val opened = selectedTrip.value?.id ?: openTripId
                selectedTrip.value = trips.value.firstOrNull { it.id == opened }
            }
        }
        // An unknown tab also reaches this line and clears the flag.
        loadError.value = false
    } catch (e: Exception) {
        // Cancellation is rethrown so that it is not reported as a load error.
        if (e is CancellationException) throw e
        loadError.value = true
        if (e is ApiClient.ApiException && e.status == 403) onForbidden()
    } finally {
        // This runs on cancellation too, so later calls are not locked out.
        loading.value = false
    }
}

/**
 * The default is null, so readers must handle the case where no provider has supplied a space.
 */
val LocalPlannerSpace = compositionLocalOf<String?> { null }

// Sends one change to the space; unless it failed, the open tool is loaded again afterwards.
internal fun sharedPlannerPanelSend(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    ctx: Context,
    active: SharedCalendarApi.Space,
    error: MutableState<Boolean>,
    tool: String,
    owner: String?,
    today: LocalDate,
    onForbidden: () -> Unit,
    summary: MutableState<SharedPlannerApi.Summary?>,
    suggestions: MutableState<List<SharedPlannerApi.Suggestion>>,
    next: MutableState<String?>,
    entries: MutableState<List<SharedPlannerApi.Entry>>,
    activity: MutableState<List<SharedPlannerApi.Activity>>,
    trips: MutableState<List<SharedPlannerApi.Trip>>,
    initialItem: String?,
    detail: MutableState<SharedPlannerApi.Trip?>,
    body: JSONObject,
    done: () -> Unit = {},
) {
    // A second send is dropped while one is in flight, because busy is set synchronously before
    // the coroutine starts.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            val env = SharedCalendarApi.envelope(active.id, body)
            SharedCalendarApi.send(ctx, env)
            // The done callback runs only after send returns without throwing, and if done itself
            // throws, the change is marked as an error and no reload follows.
            done()
            error.value = false
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled scope is not recorded as a failed send,
            // and the finally block still clears busy.
            if (e is CancellationException) throw e
            error.value = true
        } finally {
            busy.value = false
        }
        // The reload runs only after the finally block has already reset busy to false.
        if (!error.value) sharedPlannerPanelLoad(
            tool, ctx, active, owner, today, onForbidden, busy,
            summary, suggestions, next, entries, activity, trips, initialItem, detail, error,
        )
    }
}

/**
 * The title is bold and clipped to one line, and the value is muted and allowed two lines; the
 * terminal style uses the smaller heading.
 */
@Composable internal fun SummaryTile(title: String, value: String, modifier: Modifier) {
    val c = C.style
    Column(modifier.chunky(16.dp).padding(S.sm), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = if (c.terminal) Txt.h3 else Txt.h2, color = C.blueText, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(value, style = Txt.xs, color = C.muted, maxLines = 2)
    }
}

/**
 * Gives a relative span at minute resolution, and returns the input unchanged when it is not an
 * ISO-8601 instant.
 */
fun plannerAgo(at: String): String = runCatching {
    DateUtils.getRelativeTimeSpanString(
        Instant.parse(at).toEpochMilli(),
        System.currentTimeMillis(),
        DateUtils.MINUTE_IN_MILLIS,
    ).toString()
}.getOrDefault(at)

@Composable fun plannerWhen(on: String, t: String? = null): String {
    val zone = ZoneId.of(RenvaTiaAuth.timeZoneId(LocalContext.current))
    // Only the first ten characters are parsed, so a full timestamp is reduced to its date part;
    // unparsable input is shown raw.
    val date = runCatching { LocalDate.parse(on.take(10)).format(DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.getDefault())) }.getOrDefault(on)
    // The time is shown in the account's zone, and an unparsable t drops the time so only the date
    // is returned.
    val hour = t?.let { runCatching { Instant.parse(it).atZone(zone).toLocalTime().toString() }.getOrNull() }
    return if (hour == null) date else "$date · $hour"
}

/**
 * Both list and shopping map to the cart icon, and any unknown source falls back to the blank
 * calendar.
 */
fun plannerSourceIcon(source: String): ImageVector =
    when (source) {
        "shopping" -> Ph.shoppingCart
        "bill" -> Ph.receipt
        "saving" -> Ph.piggyBank
        "trip" -> Ph.suitcase
        "wishlist", "wish" -> Ph.gift
        "task" -> Ph.listChecks
        "list" -> Ph.shoppingCart
        "money" -> Ph.money
        else -> Ph.calendarBlank
    }

/**
 * Any key not matched here, including trips, gets the trips label.
 */
@Composable fun plannerToolName(tool: String) = stringResource(
    when (tool) {
        "summary" -> R.string.mobile_phSummary
        "timeline" -> R.string.mobile_plTimeline
        "activity" -> R.string.mobile_phActivity
        "search" -> R.string.mobile_phSearch
        else -> R.string.mobile_phTrips
    },
)

// ── RSVP (proposal) ──────────────────────────────────────────────────

@Composable
fun PlannerRsvp(
    id: String,
    members: kotlin.collections.List<SharedCalendarApi.Member>,
    answers: kotlin.collections.List<SharedPlannerApi.Answer>,
    me: String,
    enabled: Boolean,
    send: (kotlin.String) -> kotlin.Unit,
) {
    // The card stacks a label above one row of three equal answer columns.
    Column(
        modifier = Modifier.fillMaxWidth().chunky(16.dp).padding(S.sm),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        Text(stringResource(R.string.mobile_phProposal), color = C.muted, style = Txt.label)
        Row(modifier = Modifier.fillMaxWidth(), Arrangement.spacedBy(S.xs), Alignment.Top) {
            // Each triple pairs the answer string passed to send with its label and icon, so the
            // row always reads yes, maybe, no from left to right.
            for ((ans, label, icon) in listOf(
                Triple("yes", R.string.mobile_phYes, Ph.check),
                Triple("maybe", R.string.mobile_phMaybe, Ph.clockCounterClockwise),
                Triple("no", R.string.mobile_phNo, Ph.x),
            )) {
                // Highlights the button if any of my entries matches; if answers held two entries
                // for me, both buttons would show as chosen.
                val mine = answers.any { it.userId == me && it.answer == ans }
                // Members who gave this answer, in member order
                val who = members.filter { m -> answers.any { it.userId == m.userId && it.answer == ans } }
                // weight(1f) splits the row width evenly across the three columns.
                Column(
                    Modifier
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(S.xs),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().height(40.dp)
                            .clip(Radii.pill)
                            .background(if (mine) C.press else C.raise)
                            .clickable(enabled = enabled) { send(ans) },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        Icon(icon, null, modifier = Modifier.size(16.dp), tint = if (mine) C.onPress else C.iconTone)
                        Spacer(Modifier.width(4.dp))
                        Text(
                            stringResource(label),
                            color = if (mine) C.onPress else C.ink,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            style = Txt.sm,
                        )
                    }
                    // The stack appears only when at least one listed member gave this answer;
                    // answers from users not in members are never shown here.
                    if (who.isNotEmpty()) MemberStack(who, 24.dp)
                }
            }
        }
    }
}

/**
 * A trip's links, kind by kind (notes, lists, goals, bills): the items of the space that can be
 * linked, linked ones first, each with its description and a goal's progress; tapping one opens
 * it, the button beside it links or unlinks it.
 */
@Composable
internal fun PlannerTripDetailSections(
    trip: SharedPlannerApi.Trip,
    enabled: Boolean,
    busy: Boolean,
    send: (JSONObject) -> Unit,
    choices: MutableState<List<Triple<String, String, String>>>,
    open: (String, String, String) -> Unit,
    descriptions: MutableState<Map<String, String>>,
    percents: MutableState<Map<String, Float>>,
) {
    val linked = mapOf(
        "note" to listOfNotNull(trip.noteId), "list" to listOfNotNull(trip.listId),
        "goal" to listOfNotNull(trip.goalId), "bill" to trip.billIds,
    )
    listOf(
        "note" to R.string.mobile_spNote, "list" to R.string.mobile_swList,
        "goal" to R.string.mobile_sgTitle, "bill" to R.string.tools_bills,
    ).forEach { (kind, label) ->
        val ids = linked.getValue(kind)
        val rows = choices.value.filter { it.first == kind }.sortedByDescending { it.second in ids }
        Text(stringResource(label), Modifier.padding(horizontal = S.sm, vertical = S.xs), color = C.muted, style = Txt.label)
        rows.forEach { (_, id, title) ->
            val on = id in ids
            Row(
                Modifier.fillMaxWidth().padding(horizontal = S.sm, vertical = S.xs),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f).clickable { open(if (kind == "goal") "saving" else kind, id, trip.startsOn) },
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(title, color = if (on) C.ink else C.muted, style = Txt.sm, fontWeight = if (on) FontWeight.SemiBold else null)
                    descriptions.value[id]?.let { Text(it, color = C.muted, style = Txt.xs, maxLines = 2) }
                    percents.value[id]?.let {
                        Box(Modifier.fillMaxWidth().height(6.dp).clip(Radii.pill).background(C.raise)) {
                            Box(Modifier.fillMaxWidth(it.coerceIn(0f, 1f)).height(6.dp).clip(Radii.pill).background(C.accent))
                        }
                    }
                }
                if (enabled) SmallButton(
                    stringResource(if (on) R.string.common_remove else R.string.common_add),
                    { send(trip.link(kind, id, !on)) },
                    selected = !on, enabled = !busy,
                )
            }
        }
    }
}
