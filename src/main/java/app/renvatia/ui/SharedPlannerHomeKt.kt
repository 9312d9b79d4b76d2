/*
 * Shows emoji reactions for one dated planner item in the planner space supplied by a composition
 * local. It fetches the space timeline for the item's date, keeps that entry's reactions in state,
 * and hands taps to a background submit that reports back through error and busy setters.
 */
package app.renvatia.ui

import coil.compose.AsyncImage
import androidx.compose.ui.layout.ContentScale
import app.renvatia.ui.kit.PrimaryButton
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import android.net.Uri
import java.util.UUID
import org.json.JSONObject
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedPlannerApi
import app.renvatia.ui.kit.AutoLoadMore
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.chunky
import java.text.NumberFormat
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch


/**
 * Emoji reactions for a dated planner item in the current planner space. Loads the reaction summary
 * for the item's date from the space timeline and lets the viewer toggle an emoji on it.
 */
@Composable
fun PlannerDatedReactions(source: String, id: String, on: String?, canReact: Boolean) {
    val space = LocalPlannerSpace.current ?: return
    if (on.isNullOrBlank()) return
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Re-fetch whenever the API change counter bumps.
    val changes by app.renvatia.net.ApiClient.changes.collectAsState()
    // Keyed on space, source and id, so switching items resets the list to empty until the new
    // fetch lands.
    var reactions by androidx.compose.runtime.remember(space, source, id) {
        androidx.compose.runtime.mutableStateOf<List<app.renvatia.net.SharedPlannerApi.Reaction>>(emptyList())
    }
    var busy by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    var error by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Fetch (and re-fetch on a change bump) the reaction summary for this item; only this item's row is kept.
    androidx.compose.runtime.LaunchedEffect(space, source, id, on, changes) {
        try {
            // Passing on as both bounds limits the timeline to that one date.
            val entries = app.renvatia.net.SharedPlannerApi.timeline(context, space, on, on)
            // If the item is absent from the entries, the list is empty rather than an error.
            reactions = entries.firstOrNull { it.source == source && it.id == id }?.reactions ?: emptyList()
            error = false
        } catch (e: Exception) {
            // Cancellation propagates; any other failure shows the error banner.
            if (e is CancellationException) throw e
            error = true
        }
    }
    // Mark busy and submit the toggled emoji in the background.
    val onReact: (String, Boolean) -> Unit = { emoji, selected ->
        busy = true
        scope.launch { plannerDatedReactionSubmit(context, space, source, id, emoji, selected, { error = it }, { busy = it }) }
    }
    // Reacting is disabled while a submit is in flight, as well as when canReact is false.
    PlannerReactions(reactions, canReact && !busy, onReact)
    if (error) {
        Banner(androidx.compose.ui.res.stringResource(app.renvatia.core.design.R.string.mobile_csError), BannerTone.Danger)
    }
}

// Planner summary: days-together banner, count tiles, upcoming entries and saving goals.
@Composable
fun PlannerSummaryContent(
    s: SharedPlannerApi.Summary,
    open: (String, String, String?) -> Unit,
) {
    // Days-together banner, shown only when the summary carries a count.
    s.daysTogether?.let { together ->
        Row(Modifier.fillMaxWidth().chunky(radius = 16.dp).padding(S.md),
            horizontalArrangement = Arrangement.spacedBy(S.md), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(48.dp).clip(CircleShape).background(C.raise), contentAlignment = Alignment.Center) {
                Icon(Ph.heartFill, null, tint = C.iconTone, modifier = Modifier.size(26.dp))
            }
            // The count is formatted with the device's default locale, so 1234 shows as "1,234" in
            // English or "1.234" in German.
            Text(stringResource(R.string.mobile_srTogether, NumberFormat.getNumberInstance().format(together)), style = Txt.h3, color = C.ink, fontWeight = FontWeight.Bold)
        }
    }
    // Each tile gets weight 1f, so the three split the row width equally.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
        // The pending label takes a value; format it empty and strip the separator to get a bare caption.
        SummaryTile(s.unfinished.toString(), stringResource(R.string.mobile_ptPending, "").trim().trimEnd(':', '·').trim(), Modifier.weight(1f))
        SummaryTile(s.today.toString(), stringResource(R.string.mobile_ptToday), Modifier.weight(1f))
        // This count comes from s.upcoming, which the rows below list before s.dates.
        SummaryTile(s.upcoming.size.toString(), stringResource(R.string.mobile_phUpcoming), Modifier.weight(1f))
    }
    // The header and the group below use the same test, so both appear or neither does; with
    // upcoming empty and dates non-empty, only date rows show.
    if (s.upcoming.isNotEmpty() || s.dates.isNotEmpty()) {
        Text(stringResource(R.string.mobile_phUpcoming), style = Txt.label, color = C.muted)
    }
    if (s.upcoming.isNotEmpty() || s.dates.isNotEmpty()) {
        FormGroup {
            // Upcoming rows are keyed by entry id, and tapping one opens that entry.
            s.upcoming.forEach { c ->
                EntryRow("home.circle:${c.id}", app.renvatia.core.kernel.ReminderMark.Task, c.title, relLabel(c.on), null) {
                    open(c.source, c.id, c.on)
                }
            }
            // Date keys append the index, so two dates on the same day still get distinct keys;
            // these rows pass no tap action.
            s.dates.forEachIndexed { i, c ->
                EntryRow(
                    "home.date:${c.on}:$i",
                    app.renvatia.core.kernel.ReminderMark.Pill,
                    c.title,
                    stringResource(R.string.mobile_upPill, plannerDate(c.on)),
                    null,
                )
            }
        }
    }
    // Tapping a goal card opens the "saving" destination with the goal id.
    s.goals.forEach { g ->
        Column(Modifier.fillMaxWidth().chunky(radius = 16.dp) { open("saving", g.id, null) }.padding(S.sm),
            verticalArrangement = Arrangement.spacedBy(S.xs)) {
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
                Icon(Ph.piggyBank, null, tint = C.iconTone, modifier = Modifier.size(20.dp))
                // Weight 1f gives the title the leftover width, which pushes the percentage to the
                // row's end, and long titles stay on one line.
                Text(g.title, style = Txt.body, color = C.ink, modifier = Modifier.weight(1f), maxLines = 1)
                Text("${g.percent}%", style = Txt.h3, color = C.blueText, fontWeight = FontWeight.Bold)
            }
            Box(Modifier.fillMaxWidth().height(8.dp).clip(Radii.pill).background(C.raise)) {
                // The fill width is percent over 100, clamped to 0..1: 45 fills 0.45 of the track,
                // 130 fills it completely and -5 leaves it empty.
                Box(Modifier.fillMaxWidth((g.percent / 100f).coerceIn(0f, 1f)).fillMaxHeight().clip(Radii.pill).background(C.accent))
            }
        }
    }
}

// Accessors for the trip detail's snapshot state.
@Suppress("NOTHING_TO_INLINE")
private inline fun readTripDetailLong(state: State<Long>) = state.value

@Suppress("NOTHING_TO_INLINE")
private inline fun readTripDetailString(state: MutableState<String>) = state.value

/**
 * Setting value is a snapshot write, so composables that read this state recompose.
 */
private inline fun writeTripDetailString(state: MutableState<String>, value: String) {
    state.value = value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun readTripDetailMap(state: MutableState<Map<String, String>>) = state.value

private inline fun writeTripDetailMap(state: MutableState<Map<String, String>>, value: Map<String, String>) {
    state.value = value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun readTripDetailFloatMap(state: MutableState<Map<String, Float>>) = state.value

private inline fun writeTripDetailFloatMap(state: MutableState<Map<String, Float>>, value: Map<String, Float>) {
    state.value = value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun readTripDetailTriples(state: MutableState<List<Triple<String, String?, TripNote>>>) = state.value

private inline fun writeTripDetailTriples(state: MutableState<List<Triple<String, String?, TripNote>>>, value: List<Triple<String, String?, TripNote>>) {
    state.value = value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun readTripDetailFlag(state: MutableState<Boolean>) = state.value

private inline fun writeTripDetailFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Sheet for editing a planner trip. */
@Composable
fun PlannerTripForm(
    trip: SharedPlannerApi.Trip,
    isNew: Boolean,
    busy: Boolean,
    onDismiss: () -> Unit,
    save: (SharedPlannerApi.Trip) -> Unit,
    delete: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uploading = remember { mutableStateOf(false) }
    val uploadError = remember { mutableStateOf(false) }
    // Keyed on trip.id, so the working copy is replaced only when a different trip id arrives; a
    // changed trip with the same id keeps the user's edits.
    val pendingTrip = remember(trip.id) { mutableStateOf(trip) }
    val pickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        // Ignore a pick while an upload is still running.
        if (uri == null || uploading.value) return@rememberLauncherForActivityResult
        // Set before launching, so a second pick that arrives before the coroutine runs is already
        // rejected.
        uploading.value = true
        scope.launch {
            // Each new attempt clears the error left by a previous failure.
            uploadError.value = false
            try {
                // A null stream becomes an exception here and takes the same failure path as a
                // read error.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("unreadable picked asset")
                // Falls back to "photo.jpg" when the uri has no last path segment.
                val (mime, filename) = detectEventPhotoUpload(uri.lastPathSegment ?: "photo.jpg", bytes)
                val assetId = SharedPlannerApi.ensureEventPhotoBytes(filename, bytes, mime)
                // Reads pendingTrip after the upload finishes, so edits made while uploading are
                // kept.
                pendingTrip.value = PlannerTripFormReadImages(pendingTrip.value, listOf(assetId), suppressProductScreenshotItems =  false, clearCoverImage =  false)
            } catch (e: Throwable) {
                // The working copy stays unchanged on failure.
                uploadError.value = true
            } finally {
                // Runs after success or failure, so new picks are accepted again.
                uploading.value = false
            }
        }
    }
    SharedCalendarForm(
        title = stringResource(R.string.mobile_phTrips),
        onDismiss = onDismiss,
        content = {
            PlannerTripFormFields(isNew, save, pendingTrip, busy, uploading)
        },
        actions = {
            PlannerTripFormActions(pendingTrip, isNew, trip, delete, busy, pickerLauncher, context, uploading, uploadError)
        },
    )
}

// Panel of the shared planner screen: lays out the planner tools
// (timeline, summary, activity, trip) and their state.
@Composable
fun SharedPlannerPanel(
    space: SharedCalendarApi.Space,
    members: List<SharedCalendarApi.Member>,
    tool: String,
    today: LocalDate,
    refresh: String,
    onForbidden: () -> Unit,
    open: (String, String, String?) -> Unit,
    initialItem: String? = null,
) {
    val context = LocalContext.current
    // May be null; the RSVP row then receives an empty string as the current member.
    val me = RenvaTiaAuth.userId(context)
    val scope = rememberCoroutineScope()
    val changes by ApiClient.changes.collectAsState()
    // Only owner or editor roles on a space that is not archived may write. For example, a viewer,
    // or an editor in an archived space, gets false, which hides the new-trip button and disables
    // card edits.
    val canWrite = space.role in listOf("owner", "editor") && !space.archived
    // The remember keys decide what resets. Summary clears only on a new space id, while entries,
    // activities and token clear when space or tool changes, so a tool switch drops stale pages
    // and the old cursor. Trips and suggestions are keyed by space alone and are shared by the
    // summary and trip tools.
    val summary = remember(space.id) { mutableStateOf<SharedPlannerApi.Summary?>(null) }
    val entries = remember(space, tool) { mutableStateOf(emptyList<SharedPlannerApi.Entry>()) }
    val activities = remember(space, tool) { mutableStateOf(emptyList<SharedPlannerApi.Activity>()) }
    val trips = remember(space) { mutableStateOf(emptyList<SharedPlannerApi.Trip>()) }
    val suggestions = remember(space) { mutableStateOf(emptyList<SharedPlannerApi.Suggestion>()) }
    val token = remember(space, tool) { mutableStateOf<String?>(null) }
    // Neither flag is keyed, so both keep their values across space or tool switches until the
    // next load sets them. loading is also the busy flag of a send.
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val failedState = remember { mutableStateOf(false) }
    val failed by failedState
    // Trip being created or edited in the form.
    var form by remember { mutableStateOf<SharedPlannerApi.Trip?>(null) }
    // Trip whose detail is shown.
    val viewState = remember { mutableStateOf<SharedPlannerApi.Trip?>(null) }
    var view by viewState
    // With append true the request continues from token and adds to the list. With append false it
    // starts over from the first page and replaces the list.
    suspend fun load(append: Boolean = false) = sharedPlannerPanelLoad(
        tool, context, space, me, today, onForbidden, loadingState, summary, suggestions, token, entries,
        activities, trips, initialItem, viewState, failedState, append,
    )
    // Sends one command to the space, then loads the tool again.
    fun send(body: JSONObject, done: () -> Unit = {}) = sharedPlannerPanelSend(
        scope, loadingState, context, space, failedState, tool, me, today, onForbidden, summary, suggestions,
        token, entries, activities, trips, initialItem, viewState, body, done,
    )
    // Load-more calls are not driven by this effect. It always performs a fresh first-page load.
    LaunchedEffect(space.id, tool, refresh, changes) { load() }
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        Text(
            plannerToolName(tool),
            color = C.ink,
            style = Txt.h3,
        )
        PlannerGuide(tool)
        Spacer(Modifier.weight(1f))
            // A new trip starts blank with today's date, and the button is disabled while any
            // request is running.
            if (tool == "trip" && canWrite) {
                SmallButton(
                    stringResource(R.string.mobile_phNewTrip),
                    { form = SharedPlannerApi.Trip(UUID.randomUUID().toString(), "", today.toString(), today.toString()) },
                    icon = Ink.add,
                    enabled = !loading,
                )
            }
    }
    if (failed) {
        Banner(stringResource(R.string.mobile_csError), BannerTone.Danger)
    }
        when (tool) {
            "timeline" -> if (entries.value.isEmpty() && !loading) {
                PlannerEmpty(R.drawable.game_shared_timeline)
            } else {
                entries.value.forEachIndexed { index, entry ->
                    if (index == 0 || entries.value[index - 1].on != entry.on) {
                        Text(
                            plannerWhen(entry.on),
                            Modifier.padding(top = if (index == 0) 0.dp else S.sm),
                            color = C.muted,
                            style = Txt.label,
                        )
                    }
                    // Recomputed per card, so every card locks while any request is in flight.
                    val allow = canWrite && !loading
                    PlannerEntryCard(
                        entry,
                        allow,
                        { open(entry.source, entry.id, entry.on) },
                        { emoji, on -> send(SharedPlannerApi.reaction(entry.source, entry.id, emoji, on)) },
                    )
                    if (entry.proposal) {
                        PlannerRsvp(
                            entry.id,
                            members,
                            entry.rsvps,
                            me ?: "",
                            allow,
                            { answer -> send(SharedPlannerApi.answer(entry.id, answer)) },
                            )
                    }
                }
            }
            "summary" -> {
                // Nothing renders until the summary has loaded, since it stays null before then.
                summary.value?.let { PlannerSummaryContent(it, open) }
                suggestions.value.forEach { suggestion ->
                    FormGroup {
                        with(
                            SharedPlannerSuggestionItem(
                                suggestion, canWrite, scope, context, space, tool, me, summary, suggestions, token, today,
                                entries, activities, trips, initialItem, onForbidden, open, loadingState, failedState, viewState,
                            ),
                        ) { Content() }
                    }
                }
            }
            "activity" -> if (activities.value.isEmpty() && !loading) {
                PlannerEmpty(R.drawable.game_shared_activity)
            } else {
                activities.value.forEach { activity ->
                    val allow = canWrite && !loading
                    PlannerActivityContent(
                        activity,
                        allow,
                        { open(activity.entry.source, activity.entry.id, activity.entry.on) },
                        { emoji, on -> send(SharedPlannerApi.reaction(activity.entry.source, activity.entry.id, emoji, on)) },
                    )
                }
            }
            "trip" -> if (trips.value.isEmpty() && !loading) {
                PlannerEmpty(R.drawable.game_shared_trips)
            } else {
                trips.value.forEach { trip ->
                    FormGroup {
                        with(SharedPlannerTripItem(trip, viewState)) { Content() }
                    }
                }
            }
        }
    // The summary and trip tools never set token, and it is reset when the tool changes, so paging
    // appears only for timeline and activity.
    token.value?.let {
        // The key combines the list sizes with the token's hash so it changes after each page. For
        // example, 20 entries plus a token hash h gives 20+h.
        AutoLoadMore(loading, entries.value.size + activities.value.size + it.hashCode(), { scope.launch { load(true) } })
    }
    form?.let { trip ->
        PlannerTripForm(
            trip,
            trip.version == 0,
            loading,
            { form = null },
            { saved -> send(saved.command()) { form = null } },
            {
                send(JSONObject().put("action", "trip.delete").put("id", trip.id).put("version", trip.version)) {
                    form = null
                    view = null
                }
            },
        )
    }
    view?.let { trip ->
        if (form == null) {
            // The edit action sets form to this trip, which hides the detail until the form is
            // dismissed.
            PlannerTripDetail(trip, space, canWrite, loading, { view = null }, { form = trip }, open) { change -> send(change) }
        }
    }
}

/** A note a trip links to. */
typealias TripNote = SharedCalendarApi.Note

/** The picture's type and a file name that fits it, from its first bytes; anything else is refused. */
internal fun detectEventPhotoUpload(name: String, bytes: ByteArray): Pair<String, String> {
    fun at(i: Int) = bytes.getOrNull(i)?.toInt()?.and(0xff)
    val mime = when {
        at(0) == 0x89 && at(1) == 0x50 && at(2) == 0x4E && at(3) == 0x47 -> "image/png"
        at(0) == 0xFF && at(1) == 0xD8 -> "image/jpeg"
        bytes.size > 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WEBP" -> "image/webp"
        else -> error("not a photo")
    }
    return mime to name.substringBeforeLast('.') + "." + mime.substringAfter('/').replace("jpeg", "jpg")
}

/** The trip with the first of the uploaded [ids] as its cover, or with no cover when [clearCoverImage]. */
internal fun PlannerTripFormReadImages(
    trip: SharedPlannerApi.Trip,
    ids: List<String>,
    suppressProductScreenshotItems: Boolean,
    clearCoverImage: Boolean,
): SharedPlannerApi.Trip =
    if (clearCoverImage) trip.copy(coverFile = null, coverUrl = null) else trip.copy(coverFile = ids.firstOrNull() ?: trip.coverFile, coverUrl = if (ids.isEmpty()) trip.coverUrl else null)

/** The trip form's fields: title, first and last day, the cover, and Save. */
@Composable
internal fun PlannerTripFormFields(
    isNew: Boolean,
    save: (SharedPlannerApi.Trip) -> Unit,
    pendingTrip: MutableState<SharedPlannerApi.Trip>,
    busy: Boolean,
    uploading: MutableState<Boolean>,
) {
    val t = pendingTrip.value
    SharedField(t.title, { pendingTrip.value = t.copy(title = it.take(160)) }, stringResource(R.string.mobile_ccTitle), !busy)
    FormGroup {
        PlannerDateRow(stringResource(R.string.mobile_ptDate), t.startsOn, busy) {
            // The last day never falls before the first.
            pendingTrip.value = t.copy(startsOn = it, endsOn = maxOf(it, t.endsOn))
        }
        FormDivider()
        PlannerDateRow(stringResource(R.string.mobile_ptDue), t.endsOn, busy) { pendingTrip.value = t.copy(endsOn = maxOf(it, t.startsOn)) }
    }
    if (t.coverUrl != null && t.coverFile != null) AsyncImage(
        model = t.coverUrl, contentDescription = null,
        modifier = Modifier.fillMaxWidth().height(140.dp), contentScale = ContentScale.Crop,
    ) else if (t.coverFile != null) Text(stringResource(R.string.mobile_bfPhotoReady), color = C.muted, style = Txt.xs)
    PrimaryButton(
        stringResource(if (isNew) R.string.mobile_phCreate else R.string.common_save),
        { save(pendingTrip.value) },
        enabled = !busy && !uploading.value && t.title.isNotBlank(),
    )
}

/** The trip form's actions: pick a cover photo, take the cover away, delete a stored trip. */
@Composable
internal fun PlannerTripFormActions(
    pendingTrip: MutableState<SharedPlannerApi.Trip>,
    isNew: Boolean,
    trip: SharedPlannerApi.Trip,
    delete: () -> Unit,
    busy: Boolean,
    pickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    context: Context,
    uploading: MutableState<Boolean>,
    uploadError: MutableState<Boolean>,
) {
    SmallButton(
        stringResource(if (pendingTrip.value.coverFile == null) R.string.mobile_bfAddPhoto else R.string.mobile_bfPhotoChange),
        { pickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        enabled = !busy && !uploading.value, icon = Ph.camera,
    )
    if (pendingTrip.value.coverFile != null) SmallButton(
        stringResource(R.string.mobile_bfPhotoRemove),
        { pendingTrip.value = PlannerTripFormReadImages(pendingTrip.value, emptyList(), false, clearCoverImage = true) },
        enabled = !busy && !uploading.value,
    )
    if (!isNew && trip.version > 0) SmallButton(stringResource(R.string.common_delete), delete, enabled = !busy, danger = true)
    if (uploadError.value) Text(stringResource(R.string.mobile_csError), color = C.redText, style = Txt.xs)
}

/** Sends a reaction on a dated item, then reports whether it failed and that it is done. */
internal suspend fun plannerDatedReactionSubmit(
    context: Context,
    space: String,
    source: String,
    id: String,
    emoji: String,
    on: Boolean,
    setError: (Boolean) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    try {
        SharedPlannerApi.react(context, space, id, emoji, on, source)
        setError(false)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        setError(true)
    } finally {
        setBusy(false)
    }
}
