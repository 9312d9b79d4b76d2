/*
 * Holds the trip data shapes (members, route legs made of coordinate points, per-day totals,
 * activity entries and fuel records), nested in a class that keeps an ApiClient.
 */
package app.renvatia.net

class TripApi(private val client: ApiClient) {
    data class Member(val id: String, val handle: String, val name: String, val avatarUrl: String?, val role: String, val grantId: String?)
    data class Leg(val from: String, val to: String, val distance: Double, val duration: Double, val coordinates: List<Coordinate>)
    data class Coordinate(val lat: Double, val lng: Double)
    data class Day(val day: String, val km: Double, val fuel: Double?, val fills: Int?)
    /**
     * changes defaults to null and undo to false, so both may be left out when building an entry.
     */
    data class Activity(val id: String, val actor: String, val action: String, val at: String, val changes: List<String>? = null, val undo: Boolean = false)
    data class Fuel(val at: String, val lat: Double, val lng: Double, val amount: Double, val note: String?)
}
