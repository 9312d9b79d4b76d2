/*
 * Defines the trip data models, chiefly Stop, an immutable stop record whose duration helpers
 * return edited copies, whose json() builds its JSON form and whose onDay() filters it by date.
 * Visit nests repeat visits inside itself, and Workspace bundles a plan with its members, history
 * and money lists.
 */
package app.renvatia.net

import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class TripApi {
    /**
     * Every field has a default, so Stop() builds a planned, unassigned stop, and each
     * construction draws a fresh random UUID as its id.
     */
    data class Stop(
        val id: String = UUID.randomUUID().toString(),
        val name: String = "",
        val kind: String = "visit",
        val on: String? = null,
        val until: String? = null,
        val lat: Double? = null,
        val lng: Double? = null,
        val arrivalTime: String? = null,
        val departureTime: String? = null,
        val note: String = "",
        val mapUrl: String? = null,
        val routeRole: String = "stop",
        val state: String = "planned",
        val sequence: Int = 0,
        val durationMinutes: Int? = null,
        val durationSource: String? = null,
        val durationKnown: Boolean = false,
        val category: String? = null
    ) {
        /** Both coordinates present, finite and inside the valid latitude/longitude range. */
        val located: Boolean get() {
            // A missing coordinate returns false at once through the elvis operator.
            val la = lat ?: return false; val lo = lng ?: return false
            if (la.isInfinite() || la.isNaN() || lo.isInfinite() || lo.isNaN()) return false
            return la in -90.0..90.0 && lo in -180.0..180.0
        }
        /**
         * Only the roles "start" and "finish" count, so the default "stop" role is never an
         * endpoint.
         */
        val endpoint: Boolean get() = routeRole == "start" || routeRole == "finish"
        /** Drops any stored duration and marks it as unknown. */
        fun clearDuration(): Stop =
            copy(durationMinutes = null, durationSource = null, durationKnown = false)

        /** Stores the given duration and its source and marks the duration as known. */
        fun withDuration(minutes: Int?, source: String?): Stop =
            copy(durationMinutes = minutes, durationSource = source, durationKnown = true)

        /** Serialises the stop; blank map links become null, the duration is only written when known
         *  and the category only when it is one of the known category keys. */
        @Throws(JSONException::class)
        fun json(): JSONObject {
            // Only the name is trimmed, and null fields are written as JSONObject.NULL, so their
            // keys stay present rather than being dropped.
            val obj = JSONObject().put("id", id).put("name", name.trim()).put("kind", kind)
                .put("on", on ?: JSONObject.NULL)
                .put("until", until ?: JSONObject.NULL)
                .put("lat", lat ?: JSONObject.NULL)
                .put("lng", lng ?: JSONObject.NULL)
                .put("arrivalTime", arrivalTime ?: JSONObject.NULL)
                .put("departureTime", departureTime ?: JSONObject.NULL)
                .put("note", note)
                .put("mapUrl", mapUrl?.takeUnless { it.isBlank() } ?: JSONObject.NULL)
                .put("routeRole", routeRole).put("state", state)
            // withDuration(null, source) still counts as known and writes a null durationMinutes,
            // while an unknown duration omits the key entirely.
            if (durationKnown) {
                obj.put("durationMinutes", durationMinutes ?: JSONObject.NULL)
                durationSource?.let { obj.put("durationSource", it) }
            }
            // A category outside TripCategories.keys is silently left out.
            category?.takeIf { it in TripCategories.keys }?.let { obj.put("category", it) }
            return obj
        }

        /** Assigned days are inclusive ranges; unassigned stops have no `on` value. A null or blank
         *  day matches every stop. */
        fun onDay(date: String?): Boolean {
            if (date.isNullOrBlank()) return true
            if (date == "unassigned") return on == null
            val start = on ?: return false
            // Without an until value the stop covers only its on day.
            val end = until ?: start
            // The strings are compared lexicographically, which orders days correctly only if
            // every value uses the same fixed-width format.
            return start <= date && end >= date
        }
    }

    /**
     * A Visit can hold further Visit entries in again, so repeat visits form a tree.
     */
    data class Visit(val arrivedAt: String, val leftAt: String?, val again: List<Visit> = emptyList())
    data class Workspace(val plan: Plan, val members: List<Member>, val history: List<Activity>, val money: List<Money>)

}
