/*
 * Shows a map band that switches on `place` between the home's pins, its track and a chosen
 * friend's track. The friend mode keeps its own state: which friend is shown and that friend's
 * points. Three effects manage it: one picks the friend, one clears the old points and one
 * re-fetches them every 20 s while the screen is resumed. One shared body lambda draws the active
 * mode, either inside a SectionCard or straight on the background when `fill` is set.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import app.renvatia.core.design.R
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import app.renvatia.net.HomeApi
import app.renvatia.ui.kit.BugFam
import app.renvatia.ui.kit.SectionCard
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * `fill` does two things: it picks the card-less layout, and in Pins mode it lets the map take the
 * remaining height instead of a fixed 220dp.
 */
@Composable
fun WhereBand(
    api: HomeApi.Home,
    friends: List<GpsWebApi.Friend>,
    onOpenPin: (HomeApi.Pin) -> Unit,
    fill: Boolean = false,
    place: Place = Place.Pins,
) {
    // Captured here because composition locals can only be read during composition; the polling
    // effect uses it for the fetch.
    val ctx = LocalContext.current
    // Pin picked on the map; reset whenever the place changes.
    var selectedPin by remember(place) { mutableStateOf<HomeApi.Pin?>(null) }
    // Friends-tab state: which friend's track is shown on the map, and that track.
    var friend by remember { mutableStateOf<GpsWebApi.Friend?>(null) }
    var friendTrack by remember { mutableStateOf<List<GpsApi.Point>>(emptyList()) }
    val tabLabels = mapOf(
        Place.Pins to stringResource(R.string.nav_stories),
        Place.Track to stringResource(R.string.place_track),
        Place.Friends to stringResource(R.string.place_friends),
    )

    // Pick the shown friend when entering the Friends place (keep current if still in the list).
    LaunchedEffect(place, friends) {
        // Runs again when the list changes. For example, with friends [A, B] and B shown, B is
        // kept; if B drops out, A is picked; if the list is empty, `friend` becomes null and
        // polling stops.
        if (place == Place.Friends) {
            val current = friend
            if (current == null || friends.none { it.grantId == current.grantId }) {
                friend = friends.firstOrNull()
            }
        }
    }

    // Clear the previous friend's track whenever the shown friend changes.
    LaunchedEffect(friend?.grantId) {
        // Keyed on `grantId`, not on the object, so a new Friend instance with the same grant
        // keeps its track. A real switch blanks the map until the next fetch.
        friendTrack = emptyList()
    }
    // Read during composition so the effect below can check the current state on each pass of its
    // loop.
    val whereLifecycle = LocalLifecycleOwner.current.lifecycle
    // Poll the shown friend's track every 20 s while the Friends place is active.
    LaunchedEffect(friend?.grantId, place) {
        val f = friend
        // Returning ends this run. A new run starts when `friend`'s grant or `place` changes.
        if (place != Place.Friends || f == null) return@LaunchedEffect

        // `place` is the value captured when this run started, so the loop never ends by itself.
        // It stops only when the effect is cancelled by a key change or by leaving composition,
        // and that cancellation lands in `delay` or in the fetch.
        while (place == Place.Friends) {
            // Fetch only while the screen is resumed; a failed fetch keeps the last track.
            if (whereLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                val result = try {
                    Result.success(GpsWebApi.friendTrack(ctx, f.grantId))
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the effect stops the loop instead of being
                    // recorded as a failed fetch.
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                // A failure is dropped, so the map keeps the last points it had.
                result.onSuccess { friendTrack = it }
            }
            // The wait also runs while the screen is not resumed. After a resume, the next fetch
            // can come up to 20 s late.
            delay(20_000L)
        }
    }

    // The mode body, drawn either inside a SectionCard (the default) or — for the immersive
    // mode — directly on the dark bg with no card box.
    val body: @Composable ColumnScope.() -> Unit = {
        when (place) {
            Place.Pins -> {
                Column {
                    Text(stringResource(R.string.place_stories), color = C.textSecond, fontSize = 12.sp, fontWeight = FontWeight(400), fontFamily = BugFam)
                    // Row height follows the card: 220dp or weight(1f) when filling.
                    key(Theme.style) {
                        // `weight(1f)` uses the ColumnScope of the surrounding Column. The fixed
                        // 220dp applies only when `fill` is false.
                        OM(
                            selected = selectedPin,
                            onSelect = { selectedPin = it },
                            home = PinRef(api.id, api.lat, api.lon),
                            onRecent = onOpenPin,
                            zoomScale = 2.4,
                            prime = true,
                            modifier = Modifier.fillMaxWidth().then(if (fill) Modifier.weight(1f) else Modifier.height(220.dp)),
                        )
                    }
                }
            }
            Place.Track -> {
                // prime = true: the map is built already centred on its data. key(Theme.style): remount per map style.
                key(Theme.style) {
                    OM(selected = selectedPin, onSelect = { selectedPin = it }, home = PinRef(api.id, api.lat, api.lon), prime = true, onRecent = onOpenPin,
                        modifier = Modifier.fillMaxWidth().height(220.dp))
                }
            }
            Place.Friends -> {
                if (friends.isEmpty()) {
                    Text(stringResource(R.string.pins_friends_empty), color = C.textMuted, fontSize = 13.sp, fontFamily = BugFam, fontWeight = FontWeight(400), modifier = Modifier.padding(vertical = 12.dp))
                } else {
                    // The active chip lights up with a translucent fill plus its accent border and text.
                    Row(Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(bottom = 8.dp)
                    ) {
                        // The index sets both the chip colour and the leading gap. Colours follow
                        // list position, so reordering `friends` changes each friend's colour.
                        friends.forEachIndexed { i, f ->
                            val active = friend?.grantId == f.grantId
                            val col = userColorAt(i)
                            // This local `fill` hides the `fill` parameter inside this lambda
                            // only.
                            val fill = if (active) col.copy(alpha = FRIEND_CHIP_ALPHA) else Color.Transparent
                            Row(Modifier
                                .padding(start = if (i == 0) 0.dp else 6.dp)
                                .background(fill, CircleShape)
                                .border(
                                    if (active) 1.5.dp else 1.dp,
                                    if (active) col else C.borderLine,
                                    CircleShape,
                                )
                                .clickable { friend = f }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Dot(size = 7.5.dp, color = col)
                                Spacer(Modifier.width(5.dp))
                                // The name uses the same position colour as the dot when the chip
                                // is active, and the muted colour otherwise.
                                Text(f.displayName, color = if (active) col else C.textMuted,
                                    fontSize = 11.sp, fontWeight = FontWeight(500))
                            }
                        }
                    }
                    // prime + key(Theme.style) as in Place.Track.
                    key(Theme.style) {
                        // `friendTrack` is empty after a switch and until the first successful
                        // fetch, so the map then gets no friend points.
                        OM(selected = selectedPin, onSelect = { selectedPin = it }, home = PinRef(api.id, api.lat, api.lon), fixFriend = friendTrack, prime = true, onRecent = onOpenPin,
                            modifier = Modifier.fillMaxWidth().height(220.dp))
                    }
                    // This note shows before the first fetch, when a fetch returns no points, and
                    // when every fetch since the last switch has failed.
                    if (friendTrack.isEmpty()) {
                        Text(stringResource(R.string.pins_no_position), color = C.textFaint, fontSize = 11.sp, fontWeight = FontWeight(500), fontFamily = BugFam, modifier = Modifier.padding(top = 5.dp))
                    }
                }
            }
            else -> Unit
        }
    }

    // Both branches call the same `body`, so a mode looks the same apart from the surrounding
    // card.
    if (fill) {
        // Immersive: drawn straight on the background, no card.
        Column(Modifier.fillMaxSize().background(C.bg, RectangleShape)) { body() }
    } else {
        // `padding = 0` lets the maps reach the card edges.
        SectionCard(Modifier.fillMaxWidth()) { body() }
    }
}
