/*
 * Shows one tool of a shared planner space (timeline, summary, activity or trips), fetching its
 * data from SharedPlannerApi and sending the user's edits back. One local suspend load reads the
 * current tool and fills the matching state. Timeline and activity page through results with a
 * cursor token. Load reruns whenever the space id, tool, refresh key or ApiClient's change stream
 * changes. Every write follows the same order: set loading, run the call with any throw turned
 * into failed, then reload from the first page.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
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
import java.time.LocalDate
import kotlinx.coroutines.launch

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
    var summary by remember(space.id) { mutableStateOf<SharedPlannerApi.Summary?>(null) }
    var entries by remember(space, tool) { mutableStateOf(emptyList<SharedPlannerApi.Entry>()) }
    var activities by remember(space, tool) { mutableStateOf(emptyList<SharedPlannerApi.Activity>()) }
    var trips by remember(space) { mutableStateOf(emptyList<SharedPlannerApi.Trip>()) }
    var suggestions by remember(space) { mutableStateOf(emptyList<SharedPlannerApi.Suggestion>()) }
    var token by remember(space, tool) { mutableStateOf<String?>(null) }
    // Neither flag is keyed, so both keep their values across space or tool switches until the
    // next load sets them.
    var loading by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Trip being created or edited in the form.
    var form by remember { mutableStateOf<SharedPlannerApi.Trip?>(null) }
    // Trip whose detail is shown.
    var view by remember { mutableStateOf<SharedPlannerApi.Trip?>(null) }
    // With append true the request continues from token and adds to the list. With append false it
    // starts over from the first page and replaces the list.
    suspend fun load(append: Boolean = false) {
        loading = true
        failed = false
        // Any throw from the calls below sets failed. Loading is still cleared afterwards because
        // runCatching returns normally.
        runCatching {
            when (tool) {
                "summary" -> {
                    suggestions = SharedPlannerApi.listSuggestions(context, space.id) { onForbidden() }
                    trips = SharedPlannerApi.listTrips(context, space.id) { onForbidden() }
                    // These three calls run in sequence, so a throw in one skips the later ones
                    // while the values already fetched remain.
                    summary = SharedPlannerApi.summary(context, space.id, today) { onForbidden() }
                }
                "timeline" -> {
                    val result = SharedPlannerApi.listEntries(
                        context,
                        space.id,
                        cursor = if (append) token else null,
                    ) { onForbidden() }
                    // For example, 20 shown entries plus a page of 20 gives 40 when appending, and
                    // only the new 20 on a fresh load.
                    entries = if (append) entries + result.data else result.data
                    // A null nextCursor ends paging, which removes the AutoLoadMore trigger below.
                    token = result.nextCursor
                }
                "activity" -> {
                    val result = SharedPlannerApi.listActivities(
                        context,
                        space.id,
                        cursor = if (append) token else null,
                    ) { onForbidden() }
                    activities = if (append) activities + result.data else result.data
                    token = result.nextCursor
                }
                "trip" -> {
                    trips = SharedPlannerApi.listTrips(context, space.id) { onForbidden() }
                    // Swaps the open detail for the freshly loaded copy with the same id. If that
                    // trip is no longer in the list, the old object stays shown.
                    view?.let { current ->
                        view = trips.firstOrNull { it.id == current.id } ?: current
                    }
                    // Runs after the view refresh on every trip-tool load, so a matching
                    // initialItem replaces whatever detail was open.
                    initialItem?.let { target ->
                        trips.firstOrNull { it.id == target }?.let { view = it }
                    }
                }
            }
        }.onFailure { failed = true }
        loading = false
    }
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
                    { form = SharedPlannerApi.Trip.blank(today) },
                    icon = Ink.add,
                    enabled = !loading,
                )
            }
    }
    if (failed) {
        Banner(stringResource(R.string.mobile_csError), BannerTone.Danger)
    }
        when (tool) {
            "timeline" -> if (entries.isEmpty() && !loading) {
                PlannerEmpty(R.drawable.game_shared_timeline)
            } else {
                entries.forEachIndexed { index, entry ->
                    if (index == 0 || entries[index - 1].on != entry.on) {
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
                        { open("entry", entry.id, null) },
                        { field, value -> scope.launch {
                            loading = true
                            runCatching {
                                SharedPlannerApi.updateEntry(context, space.id, entry.id, field, value) { onForbidden() }
                            }.onFailure { failed = true }
                            load()
                        } },
                    )
                    if (entry.proposal) {
                        PlannerRsvp(
                            entry.id,
                            members,
                            entry.rsvps,
                            me ?: "",
                            allow,
                            { answer -> scope.launch {
                                loading = true
                                runCatching {
                                    SharedPlannerApi.rsvp(context, space.id, entry.id, answer) { onForbidden() }
                                }.onFailure { failed = true }
                                load()
                            } },
                            )
                    }
                }
            }
            "summary" -> {
                // Nothing renders until the summary has loaded, since it stays null before then.
                summary?.let { PlannerSummaryContent(it, open) }
                suggestions.forEach { suggestion ->
                    FormGroup {
                        PlannerSuggestion(suggestion, canWrite)
                    }
                }
            }
            "activity" -> if (activities.isEmpty() && !loading) {
                PlannerEmpty(R.drawable.game_shared_activity)
            } else {
                activities.forEach { activity ->
                    val allow = canWrite && !loading
                    PlannerActivityContent(
                        activity,
                        allow,
                        { open("activity", activity.id, null) },
                        { field, value -> scope.launch {
                            loading = true
                            runCatching {
                                SharedPlannerApi.updateActivity(context, space.id, activity.id, field, value) { onForbidden() }
                            }.onFailure { failed = true }
                            load()
                        } },
                    )
                }
            }
            "trip" -> if (trips.isEmpty() && !loading) {
                PlannerEmpty(R.drawable.game_shared_trips)
            } else {
                trips.forEach { trip ->
                    FormGroup {
                        PlannerTripCard(trip) { view = trip }
                    }
                }
            }
        }
    // The summary and trip tools never set token, and it is reset when the tool changes, so paging
    // appears only for timeline and activity.
    token?.let {
        // The key combines the list sizes with the token's hash so it changes after each page. For
        // example, 20 entries plus a token hash h gives 20+h.
        AutoLoadMore(loading, entries.size + activities.size + it.hashCode(), { scope.launch { load(true) } })
    }
    form?.let { trip ->
        PlannerTripForm(
            trip,
            canWrite,
            loading,
            { form = null },
            { saved -> scope.launch {
                loading = true
                runCatching {
                    SharedPlannerApi.saveTrip(context, space.id, saved) { onForbidden() }
                }.onSuccess { form = null }.onFailure { failed = true }
                load()
            } },
            { scope.launch {
                loading = true
                runCatching {
                    SharedPlannerApi.deleteTrip(context, space.id, trip.id) { onForbidden() }
                }.onSuccess {
                    form = null
                    view = null
                }.onFailure { failed = true }
                load()
            } },
        )
    }
    view?.let { trip ->
        if (form == null) {
            // The edit action sets form to this trip, which hides the detail until the form is
            // dismissed.
            PlannerTripDetail(trip, space, canWrite, loading, { view = null }, { form = trip }, open, { change -> scope.launch {
                loading = true
                runCatching {
                    SharedPlannerApi.updateTrip(context, space.id, trip.id, change) { onForbidden() }
                }.onFailure { failed = true }
                load()
            } })
        }
    }
}
