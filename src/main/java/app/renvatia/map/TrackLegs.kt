/*
 * Splits a track into legs: runs of consecutive points with the same activity. Each leg is keyed
 * by its first point's time and its activity (so it keeps its key while it grows) and coloured by
 * its activity.
 */
package app.renvatia.map

import app.renvatia.net.GpsApi

class TrackLegs private constructor(val legs: List<Leg>) {

    /** One leg: [points] in order, all with [activity]. */
    class Leg(val key: String, val color: Int, val activity: String, val points: List<GpsApi.Point>)

    companion object {
        fun of(points: List<GpsApi.Point>): TrackLegs {
            val legs = ArrayList<Leg>()
            var run = ArrayList<GpsApi.Point>()
            fun close() {
                if (run.isEmpty()) return
                val activity = run.first().activityType
                legs.add(Leg("${run.first().at}|$activity", colorOf(activity), activity, run))
                run = ArrayList()
            }
            for (p in points) {
                if (run.isNotEmpty() && run.last().activityType != p.activityType) close()
                run.add(p)
            }
            close()
            return TrackLegs(legs)
        }

        /** The line colour (ARGB) of an activity. */
        private fun colorOf(activity: String): Int = when (activity) {
            "walking" -> 0xFF2E7D32.toInt()
            "running" -> 0xFFEF6C00.toInt()
            "on_bicycle" -> 0xFF1565C0.toInt()
            "in_vehicle" -> 0xFF6A1B9A.toInt()
            else -> 0xFF757575.toInt()
        }
    }
}
