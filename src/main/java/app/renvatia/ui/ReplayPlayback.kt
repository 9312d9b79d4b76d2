/*
 * Replay of a track: ReplayPlayback moves the replay bar's playhead while it plays, the map's
 * replay plan (map.ReplayPlan) and the marker sprites it draws, one per mode.
 */
package app.renvatia.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import app.renvatia.feature.gps.R as GpsR
import app.renvatia.map.GpsTripCalc
import app.renvatia.map.ReplayPlan
import app.renvatia.map.RoadLine
import app.renvatia.net.GpsApi
import kotlinx.coroutines.delay

/**
 * While [playing], steps the playhead point by point: at 1× a minute of the track takes a second
 * (each step between 40 ms and 1 s, divided by [speed]). At the last point it calls [onEnd].
 */
@Composable
fun ReplayPlayback(
    playing: Boolean,
    speed: Float,
    points: List<GpsApi.Point>,
    index: Int?,
    onIndex: (Int?) -> Unit,
    onEnd: () -> Unit,
) {
    val at by rememberUpdatedState(index)
    val report by rememberUpdatedState(onIndex)
    val end by rememberUpdatedState(onEnd)
    LaunchedEffect(playing, speed, points) {
        if (!playing) return@LaunchedEffect
        var i = (at ?: 0).coerceIn(0, points.lastIndex)
        while (i < points.lastIndex) {
            val gapMs = (GpsTripCalc.epochSeconds(points[i + 1].at) - GpsTripCalc.epochSeconds(points[i].at)) * 1000 / 60
            delay((gapMs.coerceIn(40L, 1_000L) / speed).toLong())
            // A scrub while playing moves the playback on from there.
            i = ((at ?: i) + 1).coerceAtMost(points.lastIndex)
            report(i)
        }
        end()
    }
}

/** The map's replay plan for [points], kept while they and [routed] stay the same. */
@Composable
fun rememberReplayPlan(points: List<GpsApi.Point>, routed: List<RoadLine>?, shortRun: Boolean): ReplayPlan? =
    remember(points, routed, shortRun) { ReplayPlan.of(points, routed.orEmpty(), shortRun) }

/** The replay marker's sprite for each mode of ReplayPlan.modeOf. */
@Composable
fun rememberReplaySprites(): Map<String, Bitmap> {
    val res = LocalContext.current.resources
    return remember(res) {
        mapOf("walk" to GpsR.drawable.ride_ic_workout, "run" to GpsR.drawable.ride_ic_workout,
            "bike" to GpsR.drawable.ride_ic_ride, "vehicle" to GpsR.drawable.ride_ic_moto)
            .mapNotNull { (mode, id) -> BitmapFactory.decodeResource(res, id)?.let { mode to it } }.toMap()
    }
}
