package app.renvatia.map

/** A request to focus the map on [lat]/[lng] at [zoom]; [nonce] tells
 *  otherwise equal requests apart. */
data class TripFocus(
    val lat: Double,
    val lng: Double,
    val nonce: Int,
    val zoom: Double = 15.0,
)
