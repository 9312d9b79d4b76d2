/*
 * A one-state Kalman filter over latitude/longitude: each fix is weighed by its reported accuracy
 * against the filter's variance, which grows with elapsed time at qMps metres per second.
 */
package app.renvatia.location

class KalmanLatLng {
    private var qMps = 3f
    private var lat = 0.0
    private var lng = 0.0
    private var timeMs = 0L
    // Variance in square metres; negative until the first fix seeds the filter.
    private var variance = -1.0

    fun setQMps(q: Float) {
        qMps = q
    }

    fun reset() {
        variance = -1.0
    }

    /** Feeds one fix and returns the smoothed (lat, lng). */
    fun process(latIn: Double, lngIn: Double, accuracy: Float, timeMsIn: Long): Pair<Double, Double> {
        val acc = accuracy.coerceAtLeast(1f).toDouble()
        if (variance < 0) {
            lat = latIn; lng = lngIn; timeMs = timeMsIn
            variance = acc * acc
        } else {
            val dt = timeMsIn - timeMs
            if (dt > 0) {
                variance += dt * qMps * qMps / 1000.0
                timeMs = timeMsIn
            }
            val k = variance / (variance + acc * acc)
            lat += k * (latIn - lat)
            lng += k * (lngIn - lng)
            variance *= 1 - k
        }
        return lat to lng
    }
}
