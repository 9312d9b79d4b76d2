/*
 * A single suspend loader branches on the tab name to one or two SharedPlannerApi calls and writes
 * the results into Compose state owned by the caller. The loading flag guards every call, and the
 * error flag records the outcome. One cursor state is shared by the timeline and activity tabs,
 * holding a date string for one and a server cursor for the other.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.renvatia.net.ApiClient
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedPlannerApi
import java.time.LocalDate
import java.util.concurrent.CancellationException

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
