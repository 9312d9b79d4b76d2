/*
 * Builds the home screen's shared-planner glance line, a wrapping row of tappable pills for a
 * couple's days together, the total of unfinished items and the soonest upcoming plan.
 * rememberHomeSpaces loads the space list for the signed-in account and reloads it whenever the
 * API change counter moves. HomeSharedPills renders pills from that list, and homeOpenSpace turns
 * a pill tap into calendar tab requests followed by a navigation. HomeSharedPills and
 * homeSharedHasPills test the same three conditions and both depend on nextPlan, so a change to
 * one condition must be made in both.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.net.SharedPlannerApi
import java.text.NumberFormat

// ── Glance line — pills, button-style tiles that each open a specific shared-planner activity.

/** The glance line: the couple's days together, the spaces with unfinished items and the next
 *  plan, each as a pill. Shows nothing when none of them applies. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeSharedPills(spaces: List<SharedPlannerApi.HomeSpace>, open: (SharedPlannerApi.HomeSpace?) -> Unit) {
    // Same test as homeSharedHasPills, so an empty FlowRow is never laid out.
    if (!homeSharedHasPills(spaces)) return
    // Uses default-locale grouping, so 1234 days shows as "1,234" in an English locale.
    val numberFormat = NumberFormat.getNumberInstance()
    // Only the first couple space with a day count gets a pill; any further couple spaces are
    // ignored.
    val couple = spaces.firstOrNull { it.kind == "couple" && it.summary.daysTogether != null }
    val unfinished = spaces.filter { it.summary.unfinished > 0 }
    val next = nextPlan(spaces)
    FlowRow(
        Modifier.fillMaxWidth().testTag("home-shared-line"),
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        couple?.let { space ->
            SharedPill(Icons.Filled.Favorite, numberFormat.format(space.summary.daysTogether), { open(space) })
        }
        // The label sums every space's count, so spaces with 2 and 3 unfinished items show a
        // single pill reading 5.
        if (unfinished.isNotEmpty()) {
            // One space opens that space; several open the whole pool.
            SharedPill(
                Icons.Filled.CheckCircle,
                numberFormat.format(unfinished.sumOf { it.summary.unfinished }),
                { open(unfinished.singleOrNull()) },
            )
        }
        // The label is the first ten characters of the entry's date string, the same slice that
        // dated parses.
        next?.let { (space, entry) ->
            SharedPill(Icons.Filled.DateRange, entry.on.take(10), { open(space) })
        }
    }
}

@Composable
private fun SharedPill(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Clipping before background and clickable keeps both the fill and the press ripple inside the
    // Radii.md shape.
    Row(
        Modifier
            .heightIn(min = 32.dp)
            .clip(Radii.md)
            .background(C.raise, RectangleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = S.sm, vertical = S.xs),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the label beside it carries the meaning.
        Icon(icon, null, Modifier.size(13.dp), tint = C.iconTone)
        Text(
            label,
            color = C.ink,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = Txt.xs,
        )
    }
}

/** Opens a shared surface on its specific activity: select the space, land on shared finance
 *  (a space summary, or the whole pool with no space), bump the calendar ask counter so Calendar
 *  re-opens the Shared tool, and request today's day in the user's time zone. */
@Composable
fun homeOpenSpace(onNavigate: (String) -> Unit): (SharedPlannerApi.HomeSpace?) -> Unit {
    val context = LocalContext.current
    // Keyed on onNavigate and context, so recompositions get the same lambda unless one of those
    // changes.
    return remember(onNavigate, context) {
        { space: SharedPlannerApi.HomeSpace? ->
            TabRequests.calendarSpace.value = space?.id
            TabRequests.calendarFinanceKind.value = if (space != null) "summary" else null
            TabRequests.calendarTool = "shared"
            TabRequests.calendarAsk.intValue++
            val home = java.time.LocalDate.now(java.time.ZoneId.of(app.renvatia.net.RenvaTiaAuth.timeZoneId(context))).toString()
            onNavigate(home)
        }
    }
}

/** True when the glance line would actually show something. */
fun homeSharedHasPills(spaces: List<SharedPlannerApi.HomeSpace>): Boolean =
    spaces.any { it.kind == "couple" && it.summary.daysTogether != null } ||
        spaces.any { it.summary.unfinished > 0 } ||
        nextPlan(spaces) != null

/** The soonest upcoming plan across all of this user's spaces — a timed plan whose start has
 *  already passed is skipped; a start that doesn't parse still counts. */
private fun nextPlan(spaces: List<SharedPlannerApi.HomeSpace>): Pair<SharedPlannerApi.HomeSpace, SharedPlannerApi.Entry>? {
    // Read once, so every entry is compared against the same instant.
    val now = java.time.Instant.now()
    return spaces
        .flatMap { s -> s.summary.upcoming.map { s to it } }
        .filter { (_, e) ->
            dated(e.on) != null && (e.startsAt == null ||
                runCatching { !java.time.Instant.parse(e.startsAt).isBefore(now) }.getOrDefault(true))
        }
        .minWithOrNull(compareBy({ dated(it.second.on) }, { it.second.startsAt ?: "" }))
}

/**
 * Parses only the first ten characters, so a full date-time string still yields its date, while a
 * shorter or malformed value gives null.
 */
private fun dated(on: String): java.time.LocalDate? = runCatching { java.time.LocalDate.parse(on.take(10)) }.getOrNull()

/** The spaces the glance line counts, reloaded whenever the account or the API change counter
 *  moves; a failed read keeps the last-known list. The list is keyed to the signed-in account:
 *  if a read ever lands late across an account switch, it must not seed B's line with A's plans. */
@Composable
fun rememberHomeSpaces(): List<SharedPlannerApi.HomeSpace> {
    val context = LocalContext.current
    val userId = app.renvatia.net.RenvaTiaAuth.userId(context)
    // Keyed on userId, so an account switch starts from an empty list instead of the previous
    // account's spaces.
    var spaces by remember(userId) { mutableStateOf<List<SharedPlannerApi.HomeSpace>>(emptyList()) }
    val nonce by app.renvatia.net.ApiClient.changes.collectAsState()
    // A change to userId or nonce cancels the read in flight and starts a new one.
    LaunchedEffect(userId, nonce) {
        try {
            // Assign only if the account is unchanged across the call: a slow read that
            // lands after sign-out/sign-in in another account must not re-seed the line.
            val line = SharedPlannerApi.home(context)
            if (app.renvatia.net.RenvaTiaAuth.userId(context) == userId) spaces = line
        } catch (e: Exception) {
            // Cancellation is rethrown so the restarted effect ends properly. Any other failure is
            // swallowed and the previous list stays.
            if (e is kotlinx.coroutines.CancellationException) throw e
        }
    }
    // Empty on first composition until the first read succeeds.
    return spaces
}
