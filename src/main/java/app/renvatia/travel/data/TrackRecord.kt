/*
 * Holds one recorded trip and recomputes its distance, duration and average speed on every read
 * from the point list and timestamps. Distances come from the great-circle formula in the
 * companion.
 */
package app.renvatia.travel.data

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A complete trip recording.
 */
data class TrackRecord(
    val id: String = System.currentTimeMillis().toString(),
    var name: String = "",
    val startTime: Long = System.currentTimeMillis(),
    var endTime: Long = 0,
    val points: MutableList<TrackPoint> = mutableListOf(),
) {
    val distanceMeters: Double
        get() {
            var dist = 0.0
            // Sums the legs between consecutive points, so a list with fewer than two points gives
            // 0.0.
            for (i in 1 until points.size) {
                dist += haversine(points[i - 1], points[i])
            }
            return dist
        }

    val durationSeconds: Long
        get() = if (endTime > startTime) (endTime - startTime) / 1000 else 0

    val averageSpeedKmh: Double
        get() {
            val hours = durationSeconds / 3600.0
            // Example: 10000 m over 1800 s gives 0.5 h and 20 km/h. A zero duration, as with an
            // unset endTime, returns 0.0.
            return if (hours > 0) (distanceMeters / 1000.0) / hours else 0.0
        }

    companion object {
        fun haversine(a: TrackPoint, b: TrackPoint): Double {
            val r = 6_371_000.0 // Earth radius in meters
            val dLat = Math.toRadians(b.lat - a.lat)
            val dLon = Math.toRadians(b.lon - a.lon)
            val lat1 = Math.toRadians(a.lat)
            val lat2 = Math.toRadians(b.lat)
            val h = sin(dLat / 2) * sin(dLat / 2) +
                    cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
            // Haversine great-circle distance in meters on a sphere of radius 6371 km.
            return 2 * r * atan2(sqrt(h), sqrt(1 - h))
        }
    }
}
