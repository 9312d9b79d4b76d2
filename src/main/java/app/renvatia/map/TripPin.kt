package app.renvatia.map

/**
 * One numbered pin on the trip map. [endpoint] marks a route endpoint; the optional [day],
 * [startsOn], [leave] and [category] describe the stop, and [skipped] marks a skipped stop.
 */
data class TripPin(
    val id: String,
    val number: Int,
    val lat: Double,
    val lng: Double,
    val endpoint: Boolean,
    val day: String? = null,
    val startsOn: String? = null,
    val leave: String? = null,
    val category: String? = null,
    val skipped: Boolean = false,
)
