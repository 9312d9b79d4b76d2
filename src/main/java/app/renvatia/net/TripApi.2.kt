/*
 * Client calls for trip plans: creating, listing, deleting, pinning, sharing and routing them,
 * plus turning server JSON into Plan values. Each network call builds a small JSONObject body,
 * sends it through request with a method and path under /api/plans or /api/shares, and reads one
 * field of the reply. create and newTrip share a path: newTrip builds a local Plan with ordered
 * stops and suggested durations, and create sends that Plan's payload. plan() is the single
 * JSON-to-Plan mapping that both create and list use.
 */
package app.renvatia.net

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject

// This file is an excerpt of the TripApi object. It holds the trip-plan calls (create, list, move,
// share, directions and suggestions) and the helper that turns their JSON into plans.
// Members declared elsewhere in the object that this excerpt uses:
//   private fun link(obj: JSONObject): PublicLink
//   private suspend fun request(context: Context, method: String, path: String, body: JSONObject? = null, authenticated: Boolean = ...): JSONObject
//   private fun runView(obj: JSONObject): RunView
//   fun route(o: JSONObject): Route
//   fun stop(o: JSONObject): Stop
//   class Move
//   class Plan
//   class PublicLink
//   class SearchResult
//   class Stop
object TripApi {
    suspend fun create(context: Context, title: String, startsOn: String, dueOn: String, startTime: String?, points: List<SearchResult>): Plan {
        val body =
            newTrip(title, startsOn, dueOn, startTime, points)
                .payload()
        // The plan being created has no id yet, so any revision check in the payload is dropped
        // before posting.
        body.remove("expectedRevision")
        // The final true asks for an authenticated request, as every call that changes server
        // state here does; read calls use the default.
        val response = request(context, "POST", "/api/plans", body, true)
        return plan(response.getJSONObject("plan"))
    }

    suspend fun delete(context: Context, planId: String) {
        request(context, "DELETE", "/api/plans/$planId", null, true)
    }

    suspend fun detachMoney(context: Context, planId: String, moneyId: String) {
        request(context, "DELETE", "/api/plans/$planId/money/$moneyId", null, true)
    }

    /** The route for a day, as the server returns it. A blank day is sent as null. */
    suspend fun directions(context: Context, planId: String, day: String?, profile: String): Route {
        // Any day that is null, empty or only spaces is sent as JSON null, so the server never
        // receives a whitespace-only day.
        val body = JSONObject().put("day", day?.takeIf { it.isNotBlank() } ?: JSONObject.NULL).put("profile", profile)
        val response = request(context, "POST", "/api/plans/$planId/directions", body)
        return route(response.getJSONObject("route"))
    }

    /** The server's shared lookup table, with the built-in floor underneath so a fetch that fails
     * still leaves every category with an honest number. */
    suspend fun durationSuggestions(context: Context): Map<String, TripSchedule.Suggestion> {
        // The floor is computed before the fetch so it is available even when the request throws.
        val floor = TripSchedule.defaultSuggestions()
        // Any failure, including a missing "suggestions" object, turns into an empty map through
        // getOrDefault below.
        val fetched = runCatching {
            val suggestions = request(context, "GET", "/api/plans/duration-suggestions").getJSONObject("suggestions")
            // Only categories the server has a positive estimate for override the floor.
            TripSchedule.categories.mapNotNull { category ->
                suggestions.optJSONObject(category)
                    ?.let { TripSchedule.Suggestion(it.optInt("minutes"), it.optInt("samples")) }
                    ?.takeIf { it.minutes > 0 }
                    ?.let { category to it }
            }.toMap()
        }
        // Map plus lets the right side win, so a fetched category replaces its floor entry. A
        // category the server reports with zero minutes was filtered out, so it keeps its floor
        // value.
        return floor + fetched.getOrDefault(emptyMap())
    }

    /** The plan's public links. */
    suspend fun links(context: Context, planId: String): List<PublicLink> {
        val response = request(context, "GET", "/api/plans/$planId/public-links")
        return response.objects("links").map { link(it) }
    }

    suspend fun list(context: Context, day: String?): List<Plan> {
        // A day must parse as a LocalDate and print back unchanged, so only canonical ISO
        // yyyy-MM-dd text passes. Anything else throws IllegalArgumentException before any request
        // is made.
        require(day == null || runCatching { LocalDate.parse(day).toString() == day }.getOrDefault(false))
        val query = if (day == null) "" else "?day=$day"
        val response = request(context, "GET", "/api/plans$query")
        return response.objects("plans").map { plan(it) }
    }

    /** Move the plan's pin to a saved place (`placeId`) or a point (`lat`,`lng`). */
    suspend fun movePin(context: Context, planId: String, move: Move): RunView {
        val body = JSONObject().put("placeId", move.placeId).put("lat", move.lat).put("lng", move.lng)
        val response = request(context, "POST", "/api/plans/$planId/pin", body, true)
        return runView(response)
    }

    /**
     * The returned Plan is local only: its id is empty, and its stops are numbered from 1 in input
     * order. With no points the title may stay empty and there are no stops.
     */
    fun newTrip(title: String, startsOn: String, dueOn: String, startTime: String?, points: List<SearchResult>): Plan =
        Plan(
            id = "",
            title =
                title.trim().ifEmpty {
                    // Two or more points make a run ("home -> work"); one is just a place.
                    if (points.size >= 2) {
                        "${points.first().name.trim()} → ${points.last().name.trim()}".take(200)
                    } else {
                        ""
                    }
                },
            startsOn = startsOn,
            dueOn = dueOn,
            startTime = startTime.takeIf { points.size >= 2 },
            // One stop per point, in order, with suggested durations filled in.
            stops =
                points
                    .mapIndexed { i, point ->
                        Stop(
                            name = point.name.trim(),
                            category = "visit",
                            lat = point.lat,
                            lng = point.lng,
                            ord = i + 1,
                            role = if (points.size < 2) {
                                "stop"
                            } else if (i == 0) {
                                "start"
                            } else if (i == points.lastIndex) {
                                "finish"
                            } else {
                                "stop"
                            },
                            time = if (i == 0 && points.size >= 2) startTime else null,
                            // The last of several stops lands on the end day; every other stop on the
                            // start day.
                            date = if (i == points.lastIndex) {
                                // A single point is both first and last, so it takes startsOn.
                                // With three points the dates come out as startsOn, startsOn,
                                // dueOn.
                                if (i > 0) dueOn else startsOn
                            } else {
                                startsOn
                            },
                        )
                    }.let { TripSchedule.withSuggested(it) },
        )

    suspend fun offer(context: Context, planId: String, handle: String) {
        // The share is addressed by the recipient's handle, not by an account id, and goes through
        // the generic grants endpoint with the target typed as "plan".
        val body = JSONObject().put("targetType", "plan").put("targetId", planId).put("handle", handle)
        request(context, "POST", "/api/shares/grants", body, true)
    }

    /** Grant or revoke "Can edit" on a trip share. */
    suspend fun permission(context: Context, planId: String, grantId: String, canEdit: Boolean) {
        // Edit rights are changed on the plan's workspace by grant id, so the same call both
        // grants and revokes.
        val body = JSONObject().put("grantId", grantId).put("edit", canEdit)
        request(context, "PATCH", "/api/plans/$planId/workspace", body, true)
    }

    fun plan(o: JSONObject): Plan {
        // When "trip" is absent, the start and end times and the vehicle are null and stops is
        // empty. A missing "id" makes getString throw.
        val trip = o.optJSONObject("trip")
        return Plan(
            id = o.getString("id"),
            title = o.optString("title"),
            body = o.stringOrNull("body").orEmpty(),
            startsOn = o.stringOrNull("startsOn").orEmpty(),
            dueOn = o.stringOrNull("dueOn").orEmpty(),
            revision = o.optInt("revision"),
            shared = o.optBoolean("shared"),
            canEdit = o.optBoolean("canEdit"),
            fromHandle = o.stringOrNull("fromHandle"),
            startTime = trip?.stringOrNull("startTime"),
            endTime = trip?.stringOrNull("endTime"),
            stops = trip?.objects("places")?.map { stop(it) } ?: emptyList(),
            vehicle = trip?.stringOrNull("vehicle"),
        )
    }

    /** The public page URL for a trip link. */
    fun publicUrl(handle: String, link: PublicLink): String {
        // Both checks throw IllegalArgumentException before the URL is built. The handle needs 3
        // to 30 letters, digits, underscores or hyphens, and the token needs exactly 64 lowercase
        // hex characters.
        require(handle.matches(Regex("[A-Za-z0-9_-]{3,30}")))
        require(link.token.matches(Regex("[a-f0-9]{64}")))
        // The link's last update time, in epoch millis, versions the URL; an unparsable time gives 0.
        val v = runCatching { Instant.parse(link.updatedAt).toEpochMilli() }.getOrDefault(0L)
        // Because v changes whenever updatedAt changes, an edited link gets a new URL.
        return "https://app.example/$handle/calendar/trip/${link.token}?v=$v"
    }
}
