/*
 * Holds the data classes for trips (plans with their stops, pauses, moves, journey photos and
 * spend rows) as plain immutable values. Only MoneyContext has behaviour: it turns itself into a
 * JSONObject.
 */
package app.renvatia.net

import org.json.JSONException
import org.json.JSONObject

/**
 * Has no state and serves only as a namespace, so callers write TripApi.Plan, TripApi.Money and so
 * on.
 */
object TripApi {
    // Trip plans: itineraries with their stops, optionally shared.
    data class Plan(
        val id: String, val title: String, val body: String,
        val startsOn: String, val dueOn: String, val revision: Int,
        val shared: Boolean, val canEdit: Boolean, val fromHandle: String,
        val startTime: String, val endTime: String,
        val places: List<Stop>, val vehicle: String)

    // A pause in the trip; [ongoing] while it still lasts.
    data class Pause(
        val from: String, val to: String, val lat: Double, val lng: Double,
        val minutes: Int, val ongoing: Boolean,
        val name: String? = null, val spent: List<Spent> = emptyList())

    /**
     * Unlike Pause and Photo, every field is required and non-null, with distance held in whole
     * metres and duration in whole minutes.
     */
    data class Move(
        val placeId: String, val name: String, val lat: Double, val lng: Double,
        val metres: Int, val from: String, val minutes: Int)

    // ── journey photos ────────────────────────────────────────────────
    // Position and URLs may be missing.
    data class Photo(
        val id: String, val takenAt: String,
        val lat: Double?, val lng: Double?, val video: Boolean,
        val thumbUrl: String?, val fullUrl: String?)

    // ── trip money ────────────────────────────────────────────────────

    /// A single spend row.
    data class Money(
        val id: String, val placeId: String?, val expenseId: String?, val billId: String?,
        val title: String,
        val amount: Double, val date: String, val auto: Boolean = false)

    /// Plan-scoped context for spends: which plan the money lives on, and which
    /// place it's attributed to. A null placeId is sent as JSON null.
    data class MoneyContext(val planId: String, val placeId: String? = null) {
        /**
         * Both keys are always written, because put with a plain null removes the key. For
         * example, MoneyContext("p1") yields {"planId":"p1","placeId":null}.
         */
        @Throws(JSONException::class)
        fun json(): JSONObject = JSONObject()
            .put("planId", planId)
            .put("placeId", placeId ?: JSONObject.NULL)
    }
}
