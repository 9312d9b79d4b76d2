/*
 * One recorded position of a trip: where, the ground height there (metres), the speed since the
 * point before (m/s) and when (epoch milliseconds).
 */
package app.renvatia.travel.data

data class TrackPoint(
    val lat: Double,
    val lon: Double,
    val altitude: Double = 0.0,
    val speed: Float = 0f,
    val timestamp: Long,
)
