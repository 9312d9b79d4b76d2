/*
 * Shows one trip's detail in a shared-calendar form and gathers items from its space that the trip
 * can link to: notes, shopping lists, saving goals and bills. One effect loads all of them
 * whenever the trip or ApiClient.changes changes. A second effect runs a debounced search as the
 * query changes and appends new hits. Both write into remembered state holders that
 * PlannerTripDetail3 reads, and it can also set linkQuery.
 */
package app.renvatia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import app.renvatia.net.ApiClient
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedFinanceApi
import app.renvatia.net.SharedPlannerApi
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

@Composable
fun PlannerTripDetail(
    trip: SharedPlannerApi.Trip,
    space: SharedCalendarApi.Space,
    enabled: Boolean,
    compact: Boolean,
    dismiss: () -> Unit,
    edit: () -> Unit,
    open: (String, String, String) -> Unit,
    send: (() -> Unit) -> Unit,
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
        PlannerTripDetail3(
            trip = trip,
            enabled = enabled,
            compact = compact,
            edit = edit,
            linkQuery = linkQuery,
            send = send,
            links = links,
            open = open,
            linkDescriptions = linkDescriptions,
            linkPercents = linkPercents,
            loadError = loadError,
        )
    }
}
