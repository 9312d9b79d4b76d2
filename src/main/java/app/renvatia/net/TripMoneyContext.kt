/*
 * Stands in for the trip area's TripApi (split over TripApi*.kt, which are not in the build yet)
 * with the one member the calendar's expense and bill writes name: the trip a spend belongs to.
 * When the trip area's TripApi comes in, its MoneyContext (TripApi.5.kt) replaces this file.
 */
package app.renvatia.net

import org.json.JSONObject

object TripApi {
    /** The plan a spend lives on and the place it is attributed to; a null placeId is sent as JSON null. */
    data class MoneyContext(val planId: String, val placeId: String? = null) {
        fun json(): JSONObject = JSONObject().put("planId", planId).put("placeId", placeId ?: JSONObject.NULL)
    }
}
