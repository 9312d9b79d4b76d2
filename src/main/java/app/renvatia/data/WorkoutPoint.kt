/*
 * One location fix within a session; altitude may be null.
 */
package app.renvatia.data

data class WorkoutPoint(
  val id: Long = 0,
  val sessionId: String,
  val lat: Double,
  val lng: Double,
  val speedKmh: Float,
  val accuracy: Float,
  val altitude: Double?,
  val timeMs: Long
)
