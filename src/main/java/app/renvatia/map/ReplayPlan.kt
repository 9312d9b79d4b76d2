/*
 * A replay of a track as a path the map's marker runs along: the [lng, lat] path (the road-snapped
 * lines when there are any, else the recorded points), the distance run at each path point, the
 * sprite mode of each stretch and how long one run lasts.
 */
package app.renvatia.map

import app.renvatia.net.GpsApi

class ReplayPlan(
    val path: List<DoubleArray>,
    val cum: List<Double>,
    val modes: List<String>,
    val durationMs: Double,
) {
    companion object {
        /** The sprite shown for an activity. */
        fun modeOf(activity: String): String = when (activity) {
            "running" -> "run"
            "on_bicycle", "cycling" -> "bike"
            "in_vehicle", "driving" -> "vehicle"
            else -> "walk"
        }

        /**
         * The plan for [points] (or [routed] lines over them); null below two path points. A run
         * lasts 8 s when [shortRun], else a second per 200 m, between 10 s and 60 s.
         */
        fun of(points: List<GpsApi.Point>, routed: List<RoadLine>, shortRun: Boolean): ReplayPlan? {
            val path = ArrayList<DoubleArray>()
            val modes = ArrayList<String>()
            if (routed.isNotEmpty()) routed.forEach { line ->
                val mode = modeOf(line.key.substringAfter('|'))
                line.points.forEach { path += it; modes += mode }
            } else points.forEach { path += doubleArrayOf(it.lng, it.lat); modes += modeOf(it.activityType) }
            if (path.size < 2) return null
            val cum = ArrayList<Double>(path.size).apply { add(0.0) }
            for (i in 1 until path.size) cum += cum.last() + RoadRoute.metres(path[i - 1], path[i])
            val ms = if (shortRun) 8_000.0 else (cum.last() / 200.0 * 1000).coerceIn(10_000.0, 60_000.0)
            return ReplayPlan(path, cum, modes, ms)
        }
    }
}
