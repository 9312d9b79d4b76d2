/*
 * Lays out a full-screen vertical split, with the caller's map slot above its details slot, each
 * inside a box aligned to the top start.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.map.GpsTripCalc
import app.renvatia.map.RoadLine
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import app.renvatia.ui.kit.EmptyState

@Composable
internal fun FriendsScreenContent(
    map: @Composable () -> Unit,
    details: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Weights 0.7 and 0.3 share the column's height in proportion, so an 800 dp tall column
        // gives the map 560 dp and the details 240 dp.
        Box(
            modifier = Modifier.weight(0.7f),
            contentAlignment = Alignment.TopStart,
        ) {
            map()
        }
        Box(
            modifier = Modifier.weight(0.3f),
            contentAlignment = Alignment.TopStart,
        ) {
            details()
        }
    }
}

/** A tap on the friend's map: the fix tapped. */
typealias FriendsTap = GpsApi.Point

/**
 * Bundles the friends screen's inputs for one composition: read-only data (friend, points, stats,
 * ctx) plus shared state holders that the picker writes (selectedGrant) and that are passed on to
 * the map and details (routed, highlight, tapped), so all three views see the same selection.
 */
internal class FriendsScreenContent(
    private val friend: GpsWebApi.Friend?,
    private val points: List<GpsApi.Point>,
    private val friends: MutableState<List<GpsWebApi.Friend>>,
    private val error: MutableState<String?>,
    private val selectedGrant: MutableState<String?>,
    private val routed: MutableState<List<RoadLine>?>,
    private val highlight: MutableState<Int?>,
    private val tapped: MutableState<FriendsTap?>,
    private val stats: GpsTripCalc.DayStats,
    private val ctx: Context,
) {
    /**
     * Declared as a ColumnScope extension so it must be invoked inside a Column; that scope is
     * what makes Modifier.weight available for the non-workspace split further down.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                        // The sharing person picker: a horizontal strip of selectable cards, one per friend.
                        // Each card carries the avatar, status dot and status line.
                        val flist = friends.value
                        // With no friends, the whole screen collapses to the empty state, and a
                        // pending error message takes precedence over the default no-friends text.
                        if (flist.isEmpty()) {
                            EmptyState(
                                R.drawable.empty_friends_light,
                                R.drawable.empty_friends_dark,
                                error.value ?: stringResource(R.string.gps_noFriendsSharing),
                            )
                            // Returning here also skips the map and details, so nothing below ever
                            // runs with an empty picker.
                            return
                        }
                        Row(
                            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = S.sm, vertical = S.xs),
                            horizontalArrangement = Arrangement.spacedBy(S.xs),
                            verticalAlignment = Alignment.Top,
                        ) {
                            for (f in friends.value) {
                                // Reading selectedGrant inside the loop subscribes every card to
                                // it, so a new selection recomposes the borders of all cards.
                                val selectGrant = selectedGrant.value
                                val selected = f.grantId == selectGrant
                                // remember(f) keeps one stable click lambda per friend; it only
                                // stores that friend's grantId, and the map and details react
                                // through the shared state.
                                val select = remember(f) { { selectedGrant.value = f.grantId } }
                                // The selected card is told apart only by its border, which is 2dp
                                // blue instead of 1dp in the border color.
                                Box(
                                    Modifier.size(190.dp, 60.dp)
                                        .background(C.surface, RectangleShape)
                                        .border(
                                            if (selected) 2.dp else 1.dp,
                                            if (selected) C.blue else C.border, RectangleShape
                                        ).pressable(onClick = select)
                                ) {
                                    Row(
                                        Modifier.fillMaxHeight().padding(horizontal = S.sm),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Box(
                                            Modifier.size(40.dp).clip(CircleShape).background(C.blue), contentAlignment = Alignment.Center
                                        ) {
                                            // Without an avatar URL the circle shows the first
                                            // character of the display name, uppercased, so a name
                                            // starting with "m" shows "M".
                                            if (f.avatarUrl != null) RemoteThumb(f.avatarUrl, Modifier.matchParentSize())
                                            else Text(f.displayName.take(1).uppercase(), color = C.onBlue, fontWeight = FontWeight.Bold, style = Txt.sm)
                                            // The dot is an 11dp circle in the surface color with
                                            // 2dp padding, leaving a 7dp colored center, so it
                                            // keeps a ring against the avatar behind it.
                                            val haloColor = C.surface
                                            // Status dot: dimmed while the friend has paused sharing.
                                            Box(
                                                Modifier.align(Alignment.BottomEnd).size(11.dp).clip(CircleShape)
                                                    .background(haloColor).padding(2.dp).clip(CircleShape)
                                                    .background(if (f.paused) C.textDim else C.green)
                                            )
                                        }
                                        // The fixed 96dp width keeps every card's text area equal,
                                        // and the one-line ellipsis stops long names from widening
                                        // the scrolling strip.
                                        Column(Modifier.width(96.dp), verticalArrangement = Arrangement.Top) {
                                            Text(
                                                f.displayName, color = C.textBright, fontWeight = FontWeight.SemiBold,
                                                overflow = TextOverflow.Ellipsis, maxLines = 1, style = Txt.sm,
                                            )
                                            // Paused wins over everything else, so a paused friend
                                            // never shows a live status word or a last-seen time.
                                            val line = when {
                                                f.paused -> stringResource(R.string.gps_friendPaused)
                                                // A live status gives "word · ago" when agoLabel
                                                // returns a label, and the bare word when it returns
                                                // null.
                                                f.status != null -> stringResource(liveStatusWord(f.status.kind)) + (agoLabel(f.lastSeenAt)?.let { " · $it" }
                                                    ?: "")

                                                else -> agoLabel(f.lastSeenAt)
                                            }
                                            // The else branch can yield null when agoLabel has
                                            // nothing to show, and then the second text line is
                                            // omitted.
                                            if (line != null) Text(line, color = C.textMid, maxLines = 1, style = Txt.xs,)
                                        }
                                    }
                                }
                            }
                        }
                        // A null friend still shows the map and details; only a known friend whose
                        // source is not ready gets the message in the else branch, where friend is
                        // smart-cast to non-null.
                        if (friend == null || friend.sourceReady) {
                            val day = selectedGrant.value
                            // Keyed on the selected grant, so the explore flag resets to false
                            // each time a different friend is picked.
                            val exploreOn = remember(day) { mutableStateOf(false) }
                            val spriteAssets = rememberReplaySprites()
                            // Routed points are used only when raw points exist, so a stale route
                            // cannot be replayed over an empty track.
                            val replay = rememberReplayPlan(
                                points,
                                if (points.isNotEmpty()) routed.value else emptyList(),
                                false,
                            )
                            // Wrapped as a lambda so the same map content can be placed once in a
                            // workspace panel or in the plain column, sharing exploreOn and the
                            // replay plan.
                            val map: @Composable () -> Unit = {
                                FriendsScreenMap(
                                    points, replay, spriteAssets, exploreOn, friend, selectedGrant,
                                    routed, highlight, tapped
                                )()
                            }
                            val details: @Composable () -> Unit = {
                                DetailsPane(points, friend, stats, ctx, highlight)
                            }
                            // Inside a workspace the map and details go to its panels; otherwise they share the column.
                            val presentation = LocalWorkspacePresentation.current
                            // A non-null workspace presentation from the composition local decides
                            // the layout; null means the screen stands alone.
                            if (presentation != null) {
                                // The details go to a 320-wide side panel, and the compact form
                                // stacks the map above the details.
                                presentation.Panels(
                                    "gps-friends",
                                    side = details,
                                    sideWidth = 320f,
                                    compact = { map(); details() },
                                    content = map,
                                )
                            } else {
                                // The two weights split the column's remaining height 70/30
                                // between the map and the details.
                                Box(Modifier.weight(0.7f)) { map() }
                                Box(Modifier.weight(0.3f)) { details() }
                            }
                        } else {
                            // Trust state comes before map replay.
                            Text(
                                stringResource(R.string.gps_friendSourceRequired, friend.displayName),
                                Modifier.padding(S.md),
                                color = C.muted, style = Txt.body
                            )
                        }
    }
}
