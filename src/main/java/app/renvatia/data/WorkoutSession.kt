/*
 * One recorded workout (a row of workout_sessions): its type, start and end, the running
 * aggregates the service keeps up to date, and the account it belongs to.
 */
package app.renvatia.data

data class WorkoutSession(
    val sessionId: String,
    val type: String,
    val startMs: Long,
    val endMs: Long? = null,
    val distanceMeters: Double = 0.0,
    val durationSec: Long = 0,
    val maxSpeedKmh: Float = 0f,
    val pointCount: Int = 0,
    val elevationGainM: Float = 0f,
    val elevationLossM: Float = 0f,
    val ownerId: String? = null,
)
