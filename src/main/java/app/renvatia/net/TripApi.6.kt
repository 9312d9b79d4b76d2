/*
 * Models an editable trip plan, validates it and turns it into the body sent to the server. Plan
 * is an immutable data class: each edit (dates, move, insertAfter) returns a copy, so callers must
 * keep the returned value. ordered() is the one route order that numbered(), checkout(), move()
 * and payload() all build on, so changing its sort changes what is shown, edited and sent.
 * problem() reports a coarse category, "range" for plan-level values or "place" for a bad stop, or
 * null when valid.
 */
package app.renvatia.net

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object TripApi {
    data class Plan(
        val id: String,
        val title: String,
        val body: String,
        val startsOn: String,
        val dueOn: String,
        val revision: Int,
        val shared: Boolean,
        val canEdit: Boolean,
        // Who shared it (null = you).
        val fromHandle: String?,
        // Whole-trip times on the first/last day, sent under `trip`. Null =
        // not set.
        val startTime: String?,
        val endTime: String?,
        val places: List<Stop>,
        val vehicle: String?,
    ) {
        /**
         * A plan you own is always editable; a shared one is editable only when canEdit is set.
         */
        val editable: Boolean get() = !shared || canEdit

        // --- Dates ---
        fun dates(start: String, end: String): Plan {
            // The start and finish signposts follow the trip's dates.
            val dated = places.map { s ->
                when (s.routeRole) {
                    "start" -> s.copy(on = start)
                    "finish" -> s.copy(on = end)
                    else -> s
                }
            }
            // Only the two signposts are re-dated. Other places keep their day even if it now
            // falls outside the new range, which outOfRange() and problem() then catch.
            return copy(startsOn = start, dueOn = end, places = dated)
        }

        // Every day of the trip as ISO dates, at most 366; empty when the
        // dates don't parse.
        fun days(): List<String> =
            runCatching {
                // A malformed date throws here and runCatching turns it into the empty list.
                val from = LocalDate.parse(startsOn)
                val to = LocalDate.parse(dueOn)
                // The sequence is endless, so takeWhile stops it at dueOn and take(366) caps it. D
                // to D+2 yields three entries, and a dueOn before startsOn yields none.
                generateSequence(from) { it.plusDays(1L) }
                    .takeWhile { !it.isAfter(to) }
                    .take(366)
                    .map { it.toString() }
                    .toList()
            }.getOrDefault(emptyList())

        // The day a place is left: a stay's own end day, else the day of the
        // next dated place — never before the day it starts.
        fun checkout(id: String): String? {
            // Positions are taken in route order, so "next" means the next stop the editor shows,
            // not the next entry in places.
            val skeleton = ordered()
            val at = skeleton.indexOfFirst { it.id == id }
            val stop = skeleton.getOrNull(at) ?: return null
            val from = stop.on
            // Non-stays and undated stops leave on their own day, or null.
            if (stop.kind != "stay" || from == null) return from
            // An explicit end day wins, clamped so it is never earlier than the start day.
            stop.until?.let { return if (it <= from) from else it }
            // Otherwise the first later dated stop decides. A stay on day 3 followed by a stop on
            // day 5 checks out on day 5; if that stop were on day 3, it stays day 3.
            return skeleton.drop(at + 1).mapNotNull { it.on }.firstOrNull()
                ?.takeIf { it > from } ?: from
        }

        // Moving a place up or down among the other places on its day.
        // Endpoints stay put.
        fun move(id: String, by: Int): Plan {
            val ordered = ordered()
            val stop = ordered.firstOrNull { it.id == id } ?: return this
            if (stop.endpoint) return this // the signposts stay put
            // Only non-endpoint stops on the same day are candidates, so a move never crosses days
            // or passes a signpost. Stepping past either end of the day returns the plan
            // unchanged.
            val day = ordered.filter { !it.endpoint && it.on == stop.on }
            val target = day.getOrNull(day.indexOf(stop) + by) ?: return this
            val list = ordered.toMutableList()
            list.remove(stop)
            // Removing first shifts indices, so the slot is recomputed from target. With day [A,
            // B, C], moving C by -1 gives A, C, B, and moving A by +1 gives B, A, C.
            list.add(list.indexOf(target) + if (by > 0) 1 else 0, stop)
            return copy(places = list)
        }

        // --- Route order ---

        // The ordered route with each stop's position counted from 1.
        fun numbered(): List<Stop> =
            ordered().mapIndexed { i, s -> s.copy(position = i + 1) }

        // What the editor shows and saves: endpoints pinned to their end of the
        // route, everything between by day (undated last).
        fun ordered(): List<Stop> =
            places
                .sortedWith(
                    compareBy<Stop> {
                        // Undated stops map to "9999", which sorts after any ISO date.
                        when (it.routeRole) {
                            "start" -> -1
                            "finish" -> 1
                            else -> 0
                        }
                    }
                        .thenBy { it.on ?: "9999" },
                ) // stable: ties keep array order

        // Dated places that fall outside the trip's dates.
        fun outOfRange(): List<Stop> =
            places.filter { s ->
                val on = s.on
                val until = s.until
                // ISO dates compare correctly as strings. A stay is also flagged when its end day
                // passes dueOn, and undated places are never flagged.
                on != null && (on < startsOn || on > dueOn || until != null && until > dueOn)
            }

        // Place `found` after the place `id`, on the same day. Returns the new
        // plan plus the new stop's id, or null when there is no such stop or
        // the trip is full.
        fun insertAfter(id: String, found: SearchResult): Pair<Plan, String>? {
            // The anchor is found in the stored places list, not the ordered route.
            val at = places.indexOfFirst { it.id == id }
            val dated = places.getOrNull(at) ?: return null
            // The cap matches the 50-place limit in problem().
            if (places.size >= 50) return null
            val stop = Stop(
                name = found.name,
                on = dated.on,
                lat = found.lat,
                lng = found.lng,
            )
            // The new place goes immediately after the row it was invoked on.
            val list = places.take(at + 1) + stop + places.drop(at + 1)
            // The new stop takes its day from the anchor row and its coordinates from the search
            // result.
            return copy(places = list) to stop.id
        }

        // The body sent to the server.
        fun payload(): JSONObject {
            // The title is trimmed only in what is sent; the plan keeps it as typed.
            val root = JSONObject()
                .put("title", title.trim())
                .put("body", body)
                .put("startsOn", startsOn)
                .put("dueOn", dueOn)
                .put("expectedRevision", revision)
            // Unset times and vehicle go out as explicit JSON null rather than being left out.
            return root
                .put("trip", JSONObject()
                    .put("startTime", startTime ?: JSONObject.NULL)
                    .put("endTime", endTime ?: JSONObject.NULL)
                    .put("places", JSONArray(ordered().map { it.json() }))
                    .put("vehicle", vehicle ?: JSONObject.NULL))
        }

        fun problem(): String? {
            // Checks return at the first failure, so only one category is ever reported.
            if (title.isBlank() || title.length > 200 || body.length > 20000 || revision < 0) {
                return "range"
            }
            if (!tripDayValid(startsOn) || !tripDayValid(dueOn) || dueOn < startsOn) return "range"
            val ids = places.map { it.id }
            // At most 50 places.
            if (places.size > 50) return "place"
            // Ids must be unique because checkout, move and insertAfter look stops up by id and
            // act on the first match.
            if (ids.distinct().size != ids.size) return "place"
            if (listOf("start", "finish").any { role -> places.count { it.routeRole == role } > 1 }) {
                return "place"
            }
            if (listOfNotNull(startTime, endTime).any { !tripTimeValid(it) }) return "range"
            // Same-day trip: end time not before start.
            val s = startTime; val e = endTime
            // This applies only when both times are set; on a multi-day trip the end time may be
            // earlier.
            if (startsOn == dueOn && s != null && e != null && e < s) return "range"
            // Each place must be well-formed and within the trip's dates.
            for (stop in places) {
                val on = stop.on
                val until = stop.until
                val name = stop.name
                if (name.isBlank() || name.length > 200 || stop.note.length > 2000) return "place"
                // Coordinates come in pairs: both or neither.
                if ((stop.lat == null) != (stop.lng == null)) return "place"
                if (stop.lat != null && !stop.located) return "place"
                if (on != null && (!tripDayValid(on) || on < startsOn || on > dueOn)) return "place"
                if (until != null) {
                    // Only a dated stay may carry an end day, and it must lie between its start
                    // day and dueOn.
                    if (stop.kind != "stay" || on == null || !tripDayValid(until) ||
                        until < on || until > dueOn
                    ) return "place"
                }
                // A signpost must be a located visit on the trip's first day for start or its last
                // day for finish, matching what dates() assigns.
                if (stop.endpoint && (!stop.located || stop.kind != "visit" || on != if (stop.routeRole == "start") startsOn else dueOn)) {
                    return "place"
                }
                val arrival = stop.arrivalTime
                val departure = stop.departureTime
                if (listOfNotNull(arrival, departure).any { !tripTimeValid(it) }) return "place"
                // Times are compared only when the stop starts and ends on one day, so a multi-day
                // stay may depart at an earlier clock time.
                if (until == null || until == on) {
                    // A same-day visit's departure may not precede its arrival.
                    if (arrival != null && departure != null && departure < arrival) return "place"
                }
                // A map link is https and at most 4000 characters, or absent.
                val mapUrl = stop.mapUrl
                if (mapUrl != null && (!mapUrl.startsWith("https://") || mapUrl.length > 4000)) return "place"
            }
            // Null means every check passed.
            return null
        }
    }

}
