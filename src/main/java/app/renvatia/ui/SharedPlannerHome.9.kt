/*
 * Holds helpers for the shared planner home. A send routine posts one change to a shared space and
 * then reloads the open tool, and a small tile shows a title with a value under it. Formatters
 * turn timestamps, dates, source kinds and tool keys into display text or icons. The send routine
 * guards itself with a busy flag and records failure in an error flag. The reload it starts reuses
 * the same state holders the caller passed in.
 */
package app.renvatia.ui

import android.content.Context
import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SharedCalendarApi
import app.renvatia.ui.kit.chunky
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The default is null, so readers must handle the case where no provider has supplied a space.
 */
val LocalPlannerSpace = compositionLocalOf<String?> { null }

// Sends one change to the space; unless it failed, the open tool is loaded again afterwards.
private fun sharedPlannerPanelSend(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    ctx: Context,
    active: SharedCalendarApi.Space,
    error: MutableState<Boolean>,
    tool: String,
    owner: String,
    today: LocalDate,
    onForbidden: () -> Unit,
    summary: MutableState<Any?>,
    suggestions: MutableState<Any?>,
    next: MutableState<Any?>,
    entries: MutableState<Any?>,
    activity: MutableState<Any?>,
    trips: MutableState<Any?>,
    initialItem: String,
    detail: MutableState<Any?>,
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
@Composable private fun SummaryTile(title: String, value: String, modifier: Modifier) {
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
