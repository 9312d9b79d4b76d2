/*
 * One GPS fix waiting in the gps_queue table for upload: position, motion, battery and fix-quality
 * readings, the owner it was recorded for, and the retry stamps the uploader keeps on it.
 */
package app.renvatia.data

data class GpsPoint(
    val id: Long = 0,
    val timestamp: String,
    val latitude: Double,
    val longitude: Double,
    val speed: Float,
    val accuracy: Float,
    val heading: Float?,
    val altitude: Double?,
    val batteryLevel: Float,
    val isCharging: Boolean,
    val isMoving: Boolean,
    val activityType: String,
    val odometer: Double,
    val retryCount: Int = 0,
    val lastAttemptMs: Long = 0,
    val sessionId: String? = null,
    val verticalAccuracy: Float? = null,
    val speedAccuracy: Float? = null,
    val bearingAccuracy: Float? = null,
    val provider: String? = null,
    val isMockLocation: Boolean = false,
    val satellitesUsed: Int? = null,
    val satellitesInView: Int? = null,
    val avgCn0: Float? = null,
    val networkType: String? = null,
    val pressureHpa: Float? = null,
    val ownerId: String?,
)
