/*
 * Holds the Compose-observable state of one trip screen and coordinates three kinds of async work
 * on the supplied scope: workspace reads, route calculations and debounced local draft writes.
 * Reads and routes carry serial numbers, so only the newest request may publish its result. Plan
 * revisions decide whether server data replaces the draft, raises a conflict or drops a stale
 * route. Edits go through change, which marks the draft dirty, clears the route and writes the
 * draft to local storage after a short pause; save pushes the draft to the server and then reads
 * it back. A 401, 403 or 404 reply, or a signed-in user other than the owner, leads to deny, which
 * wipes local state and the stored draft; close cancels the running jobs and keeps any unsaved
 * draft.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.renvatia.core.design.R
import app.renvatia.map.TripFocus
import app.renvatia.net.ApiClient
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.TripApi
import app.renvatia.net.TripDrafts
import app.renvatia.net.TripSchedule
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Screen state for one trip: server workspace, local draft, route and schedule.
class NativeTripState(
    val ctx: Context,
    val owner: String,
    val initial: TripApi.Plan,
    val scope: CoroutineScope,
) {
    /**
     * Each handle is cancelled before its replacement is launched, so at most one job of each kind
     * runs.
     */
    private var readJob: Job? = null
    private var routeJob: Job? = null
    private var draftJob: Job? = null
    /**
     * A finished read or route job publishes only if the number it captured still equals the
     * current one, so late replies from superseded requests are ignored.
     */
    private var readSerial = 0
    private var routeSerial = 0
    /**
     * Gives every TripFocus a distinct number, so two focus requests at identical coordinates
     * still differ.
     */
    private var serial = 0
    var workspace by mutableStateOf<TripApi.Workspace?>(null)
    var run by mutableStateOf<TripApi.Run?>(null)
    /**
     * Local copy of the plan being edited; server reads replace it only while it is not dirty.
     */
    var draft by mutableStateOf(initial)
    var loading by mutableStateOf(true)
    var busy by mutableStateOf(false)
    var dirty by mutableStateOf(false)
    var conflict by mutableStateOf(false)
    var unavailable by mutableStateOf(false)
    /**
     * String resource id of the message to show, or null when there is none.
     */
    var error by mutableStateOf<Int?>(null)
    /**
     * Locally stored draft found on the first read and offered to restore.
     */
    var recovery by mutableStateOf<TripApi.Plan?>(null)
    /**
     * The add method treats both the empty string and "unassigned" as "no date" for new stops.
     */
    var day by mutableStateOf("")
    var page by mutableStateOf(TripPage.Map)
    var selected by mutableStateOf<String?>(null)
    var editing by mutableStateOf<String?>(null)
    var moving by mutableStateOf<String?>(null)
    var pending by mutableStateOf<TripApi.Coordinate?>(null)
    var focus by mutableStateOf<TripFocus?>(null)
    /**
     * Bumped on every filter call, so observers see a change even when the day stays the same.
     */
    var fitKey by mutableIntStateOf(0)
    var travel by mutableStateOf(false)
    var profile by mutableStateOf("driving")
    var route by mutableStateOf<TripApi.Route?>(null)
    var routing by mutableStateOf(false)
    var preview by mutableStateOf<TripApi.SearchResult?>(null)
    var suggestions by mutableStateOf(TripSchedule.defaultSuggestions())
    /**
     * Whole-trip route paired with the geometryKey it was fetched for.
     */
    var scheduleCache by mutableStateOf<Pair<String, TripApi.Route>?>(null)
    var scheduleLoading by mutableStateOf(false)
    var scheduleFailed by mutableStateOf(false)
    var scheduleRetry by mutableIntStateOf(0)

    /**
     * Every async result checks this before it is applied, so data never lands after the signed-in
     * user changes.
     */
    private fun current() = RenvaTiaAuth.userId(ctx) == owner

    /**
     * Bumping routeSerial stops a running calculate job from publishing, even if the cancellation
     * arrives after its reply.
     */
    private fun invalidateRoute() {
        routeSerial++
        routeJob?.cancel()
        routeJob = null
        routing = false
        route = null
    }

    /**
     * Resets to an empty plan that keeps only the trip id and removes the stored draft, so no
     * content reappears once access is lost.
     */
    private fun deny() {
        invalidateRoute()
        selected = null; editing = null; moving = null; pending = null; focus = null; preview = null
        workspace = null; draft = TripApi.Plan(initial.id, ""); recovery = null
        unavailable = true; dirty = false; route = null; scheduleCache = null
        draftJob?.cancel(); TripDrafts.remove(ctx, owner, initial.id)
    }

    /**
     * Example: with the workspace at revision 5, a reply at revision 4 is ignored, while a reply
     * at revision 6 replaces it and invalidates the route.
     */
    private suspend fun read(request: Int) {
        try {
            val next = TripApi.read(ctx, initial.id)
            if (!current() || request != readSerial) return
            val old = workspace
            if (old != null && next.plan.revision < old.plan.revision) return
            if (old != null && old.plan.revision != next.plan.revision) invalidateRoute()
            workspace = next; loading = false; error = null
            // Selection is cleared only on the first load or when the plan turns from editable to
            // read-only; the draft is always forced to the server copy.
            if (!next.plan.editable) {
                if (old?.plan?.editable != false) {
                    selected = null; editing = null; moving = null; pending = null; focus = null; preview = null
                }
                draftJob?.cancel(); dirty = false; conflict = false; draft = next.plan; recovery = null
                TripDrafts.remove(ctx, owner, initial.id)
            } else if (!dirty) {
                draft = next.plan; if (old == null) recovery = TripDrafts.read(ctx, owner, initial.id)
            } else if (next.plan.revision != draft.revision) conflict = true
            // A route computed for another revision is dropped.
            if (route?.revision != next.plan.revision) route = null
        } catch (failed: Exception) {
            // Cancellation is rethrown so the coroutine actually stops.
            if (failed is CancellationException) throw failed
            if (request != readSerial) return
            loading = false
            // Access errors deny the trip. Other failures show a load error only while the same
            // user is signed in.
            if (failed is ApiClient.ApiException && failed.status in listOf(401, 403, 404)) deny()
            else if (current()) error = R.string.plans_loadError else deny()
        }
    }

    /**
     * Read-only plans use the default suggestions instead of the fetched ones.
     */
    val timed get() = TripSchedule.withSuggested(
        draft.places, if (editable) suggestions else TripSchedule.defaultSuggestions(), editable,
    )
    /**
     * When the draft has no start time, 08:00 is used.
     */
    val schedule get() = TripSchedule.schedule(timed, scheduleRoute, draft.startsOn, draft.startTime ?: "08:00")
    /**
     * Mixes actual visit times from the run into the schedule; without a run zone it falls back to
     * a fixed zone name.
     */
    val shown get() = TripSchedule.schedule(
        timed, scheduleRoute, draft.startsOn, draft.startTime ?: "08:00",
        TripSchedule.actuals(timed, run?.visits, run?.zone ?: "Asia/Bangkok"),
    )
    val visible get() = draft.visible(day)
    val places get() = draft.numbered()
    val selectedPlace get() = places.firstOrNull { it.id == selected }
    val editPlace get() = places.firstOrNull { it.id == editing }
    /**
     * False while no workspace is loaded.
     */
    val isOwner get() = workspace?.plan?.shared == false
    val editable get() = workspace?.plan?.let { it.editable && !unavailable } == true
    val canSave get() = dirty || pendingSuggestions
    /**
     * True when applying suggestions would change some duration, so canSave allows a save even
     * without dirty edits.
     */
    val pendingSuggestions get() = editable && timed.zip(draft.places).any { (next, before) -> next.durationMinutes != before.durationMinutes }
    val departureTime get() = TripSchedule.departureTime(draft.places, draft.startTime)
    /**
     * The cached route counts only while the draft's located stops and the profile match the key
     * it was fetched for; otherwise it is null.
     */
    val scheduleRoute get() = scheduleCache?.takeIf { it.first == geometryKey(draft.places) }?.second

    fun timedPlace(id: String) = timed.firstOrNull { it.id == id }

    /**
     * Returns the later of the stop's own day and its scheduled arrival day, compared as strings.
     * Example: on day A with arrival on a later day B gives B. A stop without an on day gives
     * null.
     */
    fun colorOn(p: TripApi.Stop, sc: Map<String, TripSchedule.Stop> = schedule): String? {
        val arrival = sc[p.id]?.arrival?.day?.takeIf { it.isNotEmpty() }
        val on = p.on
        return if (on == null || arrival == null || arrival <= on) on else arrival
    }

    /**
     * For stays, the leaving day is the latest of the colored day, the checkout and the scheduled
     * departure day; other kinds return colorOn.
     */
    fun colorLeave(p: TripApi.Stop, sc: Map<String, TripSchedule.Stop> = schedule): String? {
        val on = colorOn(p, sc)
        if (p.kind != "stay" || on == null) return on
        val checkout = draft.checkout(p.id)
        val departure = sc[p.id]?.departure?.day?.takeIf { it.isNotEmpty() }
        return arrayOf(on, checkout, departure).filterNotNull().maxOrNull()
    }

    /**
     * Example: "driving|a,1.0,2.0;b,3.0,4.0". Moving, reordering or skipping a stop, or switching
     * profile, changes the key.
     */
    fun geometryKey(stops: List<TripApi.Stop>): String =
        profile + "|" + TripSchedule.ordered(stops).filter { it.value.located && it.value.state != "skipped" }
            .joinToString(";") { "${it.value.id},${it.value.lat},${it.value.lng}" }

    /**
     * Fetches directions for the whole trip (day null) once per key. The key comes from the saved
     * plan, so the result applies to the draft only while the draft's geometry still matches it.
     */
    suspend fun loadSchedule() {
        val plan = workspace?.plan ?: return
        if (unavailable) return
        val key = geometryKey(plan.places)
        if (scheduleCache?.first == key) return
        // With fewer than two located stops there is nothing to route, so the cache and flags are
        // cleared.
        if (plan.places.count { it.located } < 2) {
            scheduleCache = null; scheduleLoading = false; scheduleFailed = false; return
        }
        scheduleLoading = true; scheduleFailed = false
        try {
            val next = TripApi.directions(ctx, initial.id, null, profile)
            if (current() && !unavailable) scheduleCache = key to next
        } catch (failed: Exception) {
            if (failed is CancellationException) throw failed
            if (failed is ApiClient.ApiException && failed.status in listOf(401, 403, 404)) deny()
            else scheduleFailed = true
        } finally { scheduleLoading = false }
    }

    suspend fun loadSuggestions() {
        // Read-only trips keep the default suggestions.
        if (editable) suggestions = TripApi.durationSuggestions(ctx)
    }

    fun reached(id: String) = run?.visits?.containsKey(id) == true
    fun missed(place: TripApi.Stop) = tripMissed(run, place)
    /**
     * Skipped while a save runs or the trip is unavailable; the previous read is cancelled and a
     * new serial issued.
     */
    fun refresh() { if (!busy && !unavailable) {
        readJob?.cancel(); val request = ++readSerial
        readJob = scope.launch { read(request) }
    } }

    /**
     * The dirty draft is written right away here, rather than through the debounced job that was
     * just cancelled.
     */
    fun close() {
        invalidateRoute(); readJob?.cancel(); draftJob?.cancel()
        if (dirty && editable && current()) TripDrafts.keep(ctx, owner, draft)
    }

    /**
     * Every edit ends here. Each call cancels the pending write, so a burst of edits within 300 ms
     * stores only the last plan, on the IO dispatcher.
     */
    fun change(next: TripApi.Plan) {
        if (!editable || busy) return
        draft = next; dirty = true; error = null; invalidateRoute(); draftJob?.cancel()
        draftJob = scope.launch {
            delay(300)
            withContext(Dispatchers.IO) { TripDrafts.keep(ctx, owner, next) }
        }
    }

    /**
     * Reverts to the server plan, deletes the stored draft and reads again.
     */
    fun discard() {
        draftJob?.cancel(); dirty = false; conflict = false; recovery = null
        workspace?.plan?.let { draft = it }; TripDrafts.remove(ctx, owner, initial.id); refresh()
    }

    /**
     * Keeps the current sharing and permission fields, and raises a conflict when the stored
     * draft's revision differs from the server's.
     */
    fun restore() {
        val saved = recovery ?: return
        if (!editable || busy) return
        change(saved.copy(shared = draft.shared, canEdit = draft.canEdit, fromHandle = draft.fromHandle))
        conflict = saved.revision != workspace?.plan?.revision; recovery = null
    }

    /**
     * Applies the suggested durations and takes the start stop's departure as the trip start time,
     * then validates the result before sending it.
     */
    fun save(done: () -> Unit = {}) {
        if (!editable || busy || conflict) return
        val rounded = TripSchedule.withSuggested(draft.places, suggestions, true)
        val schedule = draft.copy(startTime = rounded.firstOrNull { it.routeRole == "start" }?.departureTime ?: draft.startTime, places = rounded)
        // A "range" problem maps to the range message; any other problem maps to the invalid-place
        // message.
        schedule.problem()?.let { error = if (it == "range") R.string.plans_invalidRange else R.string.plans_invalidPlace; return }
        busy = true; error = null
        // Invalidates any read in flight, so a reply fetched before the save cannot overwrite the
        // saved plan.
        readJob?.cancel(); readSerial++
        scope.launch {
            try {
                val saved = TripApi.save(ctx, schedule)
                if (!current()) { deny(); return@launch }
                draft = saved; workspace = workspace?.copy(plan = draft); dirty = false; conflict = false
                recovery = null; draftJob?.cancel(); TripDrafts.remove(ctx, owner, schedule.id); done()
                read(++readSerial)
            } catch (failed: Exception) {
                if (failed is CancellationException) throw failed
                // A conflict blocks further saves until discard clears it or a restore matches the
                // server revision.
                if (failed is ApiClient.ApiException && failed.status == 409) {
                    conflict = true; error = R.string.trip_conflict
                } else if (failed is ApiClient.ApiException && failed.status in listOf(401, 403, 404)) deny()
                else error = R.string.plans_saveError
            } finally { busy = false }
        }
    }

    /** Deletes the plan on the server, then [onClose]. */
    fun delete(onClose: () -> Unit) = mutate({ TripApi.delete(ctx, initial.id) }, onClose)

    fun tripDate(key: String, value: String) {
        if (value.isNotEmpty()) change(draft.tripDate(key, value))
    }

    /**
     * Changing the start time also rewrites the start stop's departure through TripSchedule.edit.
     * Without a start stop, only startTime changes. Any other key sets endTime.
     */
    fun tripTime(key: String, value: String?) {
        val origin = draft.places.indexOfFirst { it.routeRole == "start" }
        val edited = if (key == "startTime" && origin >= 0) TripSchedule.edit(
            timed, origin, setOf("arrivalTime", "departureTime"), { it.copy(arrivalTime = null, departureTime = value) },
            scheduleRoute, draft.startsOn, draft.startTime, suggestions,
        ) else draft.places
        change(if (key == "startTime") draft.copy(startTime = value, places = edited) else draft.copy(endTime = value))
    }

    fun update(id: String, patch: (TripApi.Stop) -> TripApi.Stop) {
        change(draft.copy(places = draft.places.map { if (it.id == id) patch(it) else it }))
    }

    /**
     * TripSchedule.edit recomputes timings around the edited index against the cached route; the
     * result is passed through withSuggested again before change.
     */
    fun updateTiming(
        id: String, editing: Set<String>, baseline: TripSchedule.Baseline? = null,
        patch: (TripApi.Stop) -> TripApi.Stop,
    ) {
        val index = draft.places.indexOfFirst { it.id == id }
        if (index < 0) return
        val previous = draft.places[index]
        val places = TripSchedule.edit(
            timed, index, editing, patch, scheduleRoute, draft.startsOn, draft.startTime, suggestions, baseline,
        ).mapIndexed { itemIndex, item ->
            // Editing name, kind or dates drops a suggested duration.
            if (itemIndex == index && editing.any { it in setOf("name", "kind", "on", "until") } &&
                item.durationSource == "suggested"
            ) item.clearDuration() else item
        }
        // Only the route start's departure moves the trip start time.
        val nextStart = if (previous.routeRole == "start" && "departureTime" in editing) {
            places[index].departureTime
        } else draft.startTime
        change(draft.copy(startTime = nextStart, places = TripSchedule.withSuggested(places, suggestions, true)))
    }

    /**
     * Always resets the page and selection. Only an actual day change invalidates the route.
     */
    fun filter(next: String) {
        page = TripPage.Map
        selected = null; preview = null; editing = null; moving = null; pending = null; focus = null
        fitKey++
        if (day == next) return
        day = next; invalidateRoute()
    }

    fun chooseProfile(next: String) {
        if (profile == next) return
        profile = next; invalidateRoute()
    }

    /**
     * Runs only on a clean, saved, loaded plan with at least two located stops in the visible day.
     * With retrySameRevision, a route already matching this revision and profile is kept.
     */
    fun calculate(retrySameRevision: Boolean = false) {
        if (workspace == null || unavailable || dirty || conflict || routing || busy) return
        if (visible.count { it.located } < 2) return
        if (retrySameRevision && route?.revision == draft.revision && route?.profile == profile) return
        // The request number, revision, day and profile are captured; the reply is published only
        // if all of them still match.
        val request = ++routeSerial; val revision = draft.revision; val requestedDay = day
        val requestedProfile = profile
        routing = true; error = null
        routeJob = scope.launch {
            try {
                val next = TripApi.directions(ctx, initial.id, requestedDay, requestedProfile)
                if (current() && !unavailable && workspace != null && request == routeSerial && !dirty &&
                    next.revision == revision && draft.revision == revision && day == requestedDay && profile == requestedProfile
                ) route = next
            } catch (failed: Exception) {
                // Routing is cleared only by the newest request; invalidateRoute already cleared
                // it for superseded ones.
                if (failed is CancellationException) {
                    if (request == routeSerial) routing = false
                    throw failed
                }
                if (request == routeSerial) {
                    if (failed is ApiClient.ApiException && failed.status in listOf(401, 403, 404)) deny()
                    else {
                        error = R.string.trip_routeError
                        // 409 means the route request hit a stale revision, so the workspace is
                        // read again.
                        if (failed is ApiClient.ApiException && failed.status == 409) refresh()
                    }
                }
            }
            if (request == routeSerial) routing = false
        }
    }

    /**
     * Saves immediately; the save is skipped if a conflict is pending.
     */
    fun mark(id: String, state: String) {
        if (!editable || busy) return
        update(id) { it.copy(state = state) }; save()
    }

    /**
     * A stop outside the current day filter switches the filter to its day, or to "unassigned"
     * when it has none.
     */
    fun select(id: String) {
        val item = places.firstOrNull { it.id == id } ?: return
        if (!item.onDay(day)) filter(item.on ?: "unassigned")
        selected = id; editing = null; moving = null; pending = null; page = TripPage.Map
        if (item.located) focus = TripFocus(item.lat!!, item.lng!!, ++serial)
    }

    fun edit(id: String) { select(id); editing = id }

    fun showPreview(result: TripApi.SearchResult) {
        moving = null; pending = null; editing = null; selected = null; preview = result; page = TripPage.Map
        focus = TripFocus(result.lat, result.lng, ++serial, 16.0)
    }

    /**
     * Needs a pending map point and fewer than 50 places. The new stop is put first and takes its
     * date from the day filter.
     */
    fun add(kind: String) {
        val point = pending ?: return
        if (draft.places.size >= 50) return
        val stop = TripApi.Stop(kind = kind, on = day.takeIf { it.isNotEmpty() && it != "unassigned" },
            lat = point.lat, lng = point.lng)
        change(draft.copy(places = listOf(stop) + draft.places)); pending = null; preview = null
        selected = stop.id; editing = stop.id
    }

    /**
     * A null result from draft.insertAfter leaves the draft unchanged.
     */
    fun insertAfter(id: String, result: TripApi.SearchResult) {
        if (!editable || busy) return
        val (next, inserted) = draft.insertAfter(id, result) ?: return
        change(draft.copy(places = TripSchedule.withSuggested(next.places, suggestions, true)))
        selected = inserted; editing = inserted
    }

    /**
     * Acts only while a stop is being moved, then reopens that stop for editing.
     */
    fun pick(lat: Double, lng: Double) {
        val id = moving ?: return
        update(id) { it.copy(lat = lat, lng = lng) }; moving = null; edit(id)
    }

    /**
     * Runs an arbitrary server action under the busy flag, with the same error mapping as save but
     * no read afterwards.
     */
    fun mutate(action: suspend () -> Unit, done: () -> Unit = {}) {
        if (busy) return
        busy = true; error = null
        scope.launch {
            try {
                action()
                done()
            } catch (failed: Exception) {
                if (failed is CancellationException) throw failed
                if (failed is ApiClient.ApiException && failed.status in listOf(401, 403, 404)) deny()
                else error = R.string.plans_saveError
            } finally { busy = false }
        }
    }

}
