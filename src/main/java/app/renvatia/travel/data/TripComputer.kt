/*
 * Holds mutable trip statistics and derives an average speed and duration strings from them.
 * Callers update the fields, since nothing here changes them.
 */
package app.renvatia.travel.data

data class TripComputer(
    var maxSpeedKmh: Float = 0f,
    var totalDistanceMeters: Float = 0f,
    var movingTimeMs: Long = 0L,
    var stoppedTimeMs: Long = 0L,
    var currentAltitude: Double = 0.0,
    var lastLocationTime: Long = 0L,
    var isMoving: Boolean = false,
) {
    val averageSpeedKmh: Float
        get() {
            val hours = movingTimeMs / 3_600_000f
            // Only moving time is used, so stops do not lower the average, and it is 0 before any
            // moving time. For example, 5000 m over 1,800,000 ms is 0.5 h, giving 10 km/h.
            return if (hours > 0) (totalDistanceMeters / 1000f) / hours else 0f
        }

    val movingTimeFormatted: String
        get() = formatDuration(movingTimeMs / 1000)

    val stoppedTimeFormatted: String
        get() = formatDuration(stoppedTimeMs / 1000)

    companion object {
        private fun formatDuration(seconds: Long): String {
            val h = seconds / 3600
            val m = (seconds % 3600) / 60
            val s = seconds % 60
            // For example, 3725 s gives "1:02:05" and 125 s gives "02:05".
            return if (h > 0) "%d:%02d:%02d".format(h, m, s)
            else "%02d:%02d".format(m, s)
        }
    }
}
