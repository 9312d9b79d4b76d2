/*
 * Shows friends' shared tracks as a read-only screen that polls the friends list every 20 seconds
 * while the screen is resumed. It keeps one selected grant and refetches that friend's trail on
 * each poll tick. The trail then flows into road routing and into the day stats. Those feed
 * FriendsScreenContent: the strip of friends, the map with its replay, and the details pane. All
 * state lives in remembered holders, so the effects run in a chain: poll, then grant and tick, then
 * track, then cleanPoints, then routing and stats. Tapping a fix sets focused, which opens a point
 * sheet.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle

import app.renvatia.core.design.R
import app.renvatia.map.GpsTripCalc
import app.renvatia.map.RoadLine
import app.renvatia.map.RoadRoute
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import app.renvatia.ui.kit.Screen

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

// Shared-with-me: read-only view of friends' tracks, one friend shown at a time.

/** 4 columns, one rule colour in the gutters (a single shared frame). */
@Composable
internal fun FigureGrid(items: List<Pair<String, String>>) {
    // The border colour shows through the 1dp outer padding and the 1dp spacing between cells, so
    // the gutters read as thin rules.
    Column(Modifier.fillMaxWidth()
        .background(C.border, RectangleShape).padding(1.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp)) {
        // Four items make one row; a fifth would sit alone in a second row, and its weight(1f)
        // cell would stretch across the full width.
        items.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                row.forEach { (value, label) ->
                    Column(Modifier.weight(1f).background(C.surface, RectangleShape)
                        .padding(horizontal = 6.dp, vertical = 5.dp)) {
                        Text(value, style = Txt.sm, color = C.textBright,
                            fontWeight = FontWeight.Bold, maxLines = 1)
                        Text(label, style = Txt.xs, color = C.textMid,
                            overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
            }
        }
    }
}

@Composable
fun FriendsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val friendsState = remember { mutableStateOf<List<GpsWebApi.Friend>>(emptyList()) }
    var friends by friendsState
    // Grant id of the selected friend.
    val grantState = remember { mutableStateOf<String?>(null) }
    var grant by grantState
    // Grant the loaded points belong to.
    var pointsFor by remember { mutableStateOf<String?>(null) }
    var points by remember { mutableStateOf<List<GpsApi.Point>>(emptyList()) }
    var loadedKey by remember { mutableStateOf<Int?>(null) }
    // Point whose sheet is open; null = none.
    val focusedState = remember { mutableStateOf<GpsApi.Point?>(null) }
    var focused by focusedState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    // Bumps every poll tick.
    var tick by remember { mutableStateOf(0) }
    // Poll only while RESUMED. A failed poll only sets `err` and keeps the
    // current friends list.
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    // Keyed on Unit, so one loop runs for the whole composition. While not resumed it rechecks
    // every 2 seconds, so a resumed screen waits up to 2 seconds for its next poll.
    LaunchedEffect(Unit) { while (true) {
        if (!lifecycleOwner.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            delay(2_000); continue
        }
        val result = try {
            Result.success(GpsWebApi.friends(ctx))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        result.onSuccess { received ->
            friends = received
            // Keep the selection while it is still among the fetched friends;
            // otherwise select the first one (none once the list is empty).
            if (grant == null || received.none { it.grantId == grant }) {
                // With an empty list this sets grant to null, which makes cur null and clears the
                // trail in the effect below.
                grant = received.firstOrNull()?.grantId
            }
        }.onFailure { err = it.message }
        // Bumped after both success and failure, so the track effect reruns and LiveBanner updates
        // even when the friends call fails.
        tick++
        delay(20_000)
    } }
    // Null when nothing is selected or the selected grant is missing from the current list.
    val cur = friends.firstOrNull { it.grantId == grant }
    // Re-fetches the selected friend's trail on every poll tick; skipped (and
    // cleared) while the friend's source isn't ready or is paused.
    LaunchedEffect(grant, tick, cur?.sourceReady, cur?.paused) {
        // Copied to a local so the null check smart-casts and the same id is stored in pointsFor.
        val g = grant
        if (g == null || cur == null || !cur.sourceReady || cur.paused) {
            points = emptyList(); pointsFor = null
        } else {
            val result = try {
                Result.success(GpsWebApi.friendTrack(ctx, g))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            // A successful track fetch clears err, including an error left by a failed friends
            // poll.
            result
                .onSuccess { points = it; pointsFor = g; err = null }
                .onFailure { points = emptyList(); pointsFor = null; err = it.message }
        }
    }
    // Draw the trail only if it belongs to the selected friend and that friend's
    // source is ready and not paused.
    val cleanPoints = if (pointsFor == grant && cur != null && cur.sourceReady && !cur.paused)
        // After the grant changes, points still hold the previous friend's trail until the new
        // fetch finishes; the pointsFor check hides them in the meantime.
        points else emptyList()
    // Road-following display segments for the clean points ([] while loading or
    // when routing fails).
    val routedState = remember { mutableStateOf<List<RoadLine>?>(emptyList()) }
    var friendRouted by routedState
    LaunchedEffect(cleanPoints, grant) {
        // Cleared first so routes for the previous points are not drawn over the new ones while
        // routing runs.
        friendRouted = emptyList()
        if (cleanPoints.isEmpty()) return@LaunchedEffect
        val src = grant ?: return@LaunchedEffect
        val result = try {
            Result.success(RoadRoute.forPoints(ctx, "friend:$src", cleanPoints))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // A routing failure leaves no routed segments rather than surfacing an error.
        friendRouted = result.getOrDefault(emptyList())
    }
    KeepScreenOn()

    // Day figures for the clean points.
    val f = remember(cleanPoints) { GpsTripCalc.dayStats(cleanPoints) }

    Screen(stringResource(R.string.gps_sharedWithMe),
        subtitle = cur?.let { "${it.displayName} · ${it.deviceName}" },
        onBack = onBack,
        headerExtra = {
            LiveBanner(live = true, tick = tick,
                checking = stringResource(R.string.cmn_loading))
        }
    ) {
        // The friends who share with me as a strip of cards, then the one picked: their track on
        // the map with its replay, and their status, figures and chart beside or below it.
        val highlight = remember { mutableStateOf<Int?>(null) }
        with(FriendsScreenContent(cur, cleanPoints, friendsState, errState, grantState, routedState, highlight,
            focusedState, f, ctx)) { invoke() }
    }
    // Copied to a local because a delegated var cannot be smart-cast.
    val eventToOpen = focused
    if (eventToOpen != null) {
        // The sheet sits outside Screen's content, so it shows over any branch. Closing it clears
        // focused, which also switches the map back to follow mode.
        PointSheet(eventToOpen,
            label = cur?.displayName, canDelete = false,
            onDismiss = { focused = null })
    }
}

/** The header's live mark: [checking] until the first poll [tick], then a dot and "live now". */
@Composable
private fun LiveBanner(live: Boolean, tick: Int, checking: String) {
    Row(Modifier.padding(horizontal = S.md), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(S.xs)) {
        if (tick > 0 && live) Spacer(Modifier.size(8.dp).background(C.green, CircleShape))
        Text(if (tick > 0 && live) stringResource(R.string.gps_liveNow) else checking, style = Txt.xs, color = C.textMid)
    }
}
