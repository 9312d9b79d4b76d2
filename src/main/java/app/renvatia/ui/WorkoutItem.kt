package app.renvatia.ui

import app.renvatia.data.WorkoutSession

/** A workout summary with its trace sketch and an optional local session. */
internal data class WorkoutItem(
    val sessionId: String,
    val activity: String,
    val startedAtMs: Long,
    val distanceM: Double,
    val durationSec: Long,
    val fixes: Int,
    val maxSpeedKmh: Double,
    val sketch: List<Pair<Double, Double>>,
    /** The matching local session, or null if there is none. */
    val local: WorkoutSession?,
)
