/*
 * Draws a friend's GPS track on a full-screen vector map, with a replay toggle button and a paused
 * notice layered over it. The caller owns every MutableState passed in; invoking the instance
 * reads them to set up the map and writes back only to replayOn (button taps) and tapped (point
 * taps). The replayOn flag switches the map between two modes: when on, the replay plan is passed
 * and rerouting and the user's location are turned off; when off, the plan is withheld and both
 * are turned back on.
 */
package app.renvatia.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.map.ReplayPlan
import app.renvatia.map.RoadLine
import app.renvatia.map.TrackVectorMap
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import app.renvatia.ui.kit.chunky

/** The friend's track + replay + tap-highlight + paused badge. */
class FriendsScreenMap(
    private val points: List<GpsApi.Point>,
    private val plan: ReplayPlan?,
    private val sprites: Map<String, Bitmap>,
    private val replayOn: MutableState<Boolean>,
    private val friend: GpsWebApi.Friend?,
    private val selectedGrant: MutableState<String?>,
    private val routed: MutableState<List<RoadLine>?>,
    private val highlight: MutableState<Int?>,
    private val tapped: MutableState<GpsApi.Point?>,
) {
    /**
     * Calling the instance like a function renders it, so the caller keeps one object and can
     * compose it wherever the map belongs.
     */
    @Composable
    operator fun invoke() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The fit key joins the grant and a has-points flag, e.g. grant "g1" with a loaded
            // track gives "g1:true" and no grant with no track gives ":false". An empty track
            // forces an empty routed list, whatever routed holds.
            TrackVectorMap(
                points = points,
                stops = emptyList(),
                focus = null,
                // A fresh fit per selected friend and when their track arrives.
                fitKey = (selectedGrant.value ?: "") + ":" + points.isNotEmpty(),
                animateFit = true,
                onPointClick = remember { { p: GpsApi.Point -> tapped.value = p } },
                highlightIndex = highlight.value,
                routedPoints = if (points.isEmpty()) emptyList() else routed.value,
                reroute = !replayOn.value,
                maxZoom = 16.0,
                replayPlan = if (replayOn.value) plan else null,
                spriteImages = sprites,
                showUserLocation = !replayOn.value,
                modifier = Modifier.fillMaxSize(),
            )
            // A single point has nothing to replay, so the toggle is shown only for two or more
            // points.
            if (points.size > 1) {
                Box(
                    modifier =
                        Modifier.align(Alignment.BottomCenter)
                            .padding(bottom = S.md)
                            .size(46.dp)
                            .chunky(
                                radius = 23.dp,
                                lip = 3.dp,
                                onClick = { replayOn.value = !replayOn.value },
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon and its description both follow replayOn, so they flip on the same
                    // tap that changes the map's mode.
                    Icon(
                        if (replayOn.value) Ph.stop else Ph.play,
                        if (replayOn.value) stringResource(R.string.mobile_gpReplayStop)
                        else stringResource(R.string.mobile_gpReplayDay),
                        Modifier.size(22.dp),
                        tint = C.iconTone,
                    )
                }
            }
            // Comparing with true also covers a null friend, and it lets friend be used without a
            // null check inside.
            if (friend?.paused == true) {
                Text(
                    "${friend.displayName} · ${stringResource(R.string.gps_friendPaused)}",
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(S.sm)
                        .background(C.surface, RectangleShape)
                        .border(1.dp, C.border, RectangleShape)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = C.textMid,
                    style = Txt.xs,
                )
            }
        }
    }
}
