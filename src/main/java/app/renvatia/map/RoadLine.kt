/*
 * One road-following line for the map: the leg it follows ([key]), its colour and its
 * [lng, lat] points.
 */
package app.renvatia.map

data class RoadLine(val key: String, val color: Int, val points: List<DoubleArray>)
