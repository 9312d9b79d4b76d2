/*
 * Pairs a key with a coords string, stamped with its creation time in milliseconds.
 */
package app.renvatia.data

data class RoadLeg(
  val key: String,
  val coords: String,
  val at: Long = System.currentTimeMillis()
)
