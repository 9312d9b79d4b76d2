/*
 * Wraps the trip-planning server's HTTP endpoints and turns their JSON replies into Kotlin values.
 * Each suspend function builds an optional JSON body, passes method and path to request, and hands
 * the returned object to a parser such as plan, route, stop or runView. The parsers mostly use
 * org.json opt* lookups, so a missing field becomes 0, "", false or NaN instead of an error, while
 * the few get* lookups throw and fail the whole call. Coordinate lists are filtered so that only
 * finite, in-range points survive. save always issues a second request, a fresh read, after its
 * write.
 */
package app.renvatia.net

import android.content.Context
import org.json.JSONObject
import java.util.UUID

/** Trip planning API: endpoint calls and JSON parsing of their responses. */
object TripApi {
    /** A trip the user can see. */
    data class PlanSummary(
        val id: String,
        val name: String,
        val role: String,
        val revision: Int,
        val updatedAt: String,
    )

    /** A lat/lng point. */
    data class Coordinate(val lat: Double, val lng: Double)

    /** One route leg, already decoded to coordinates. */
    data class Leg(
        val from: String,
        val to: String,
        val distance: Double,
        val duration: Double,
        val coordinates: List<Coordinate>,
    )

    /** A computed route: decoded coordinate path + per-leg breakdown + totals. */
    data class Route(
        val revision: Int,
        val profile: String,
        val distance: Double,
        val duration: Double,
        val coordinates: List<Coordinate>,
        val legs: List<Leg>,
        val avoidanceViolation: Boolean,
    )

    /** One place search hit. */
    data class SearchResult(
        val id: String,
        val name: String,
        val address: String,
        val lat: Double,
        val lng: Double,
    )

    /**
     * The whole object is kept as manual, and only revision, updatedAt and dateFromBookings are
     * lifted out, defaulting to 0, "" and false when absent.
     */
    fun plan(o: JSONObject): Plan = Plan(
        manual = o,
        revision = o.optInt("revision"),
        updatedAt = o.optString("updatedAt"),
        dateFromBookings = o.optBoolean("dateFromBookings"),
    )

    /**
     * Returns null for an absent key, an explicit JSON null, or a value that optDouble cannot read
     * as a number (it yields NaN), so "lat": "abc" gives null rather than NaN.
     */
    private fun finite(obj: JSONObject, key: String): Double? =
        if (obj.has(key) && !obj.isNull(key)) obj.optDouble(key).takeIf { it.isFinite() } else null

    private fun coordinates(obj: JSONObject, key: String): List<Coordinate> {
        // `?: return` smart-casts the declared-nullable optJSONArray to non-null for the loop.
        val array = obj.optJSONArray(key) ?: return emptyList()
        // Each entry must itself be an array; non-array entries are dropped rather than failing
        // the list, so the result can be shorter than the input array.
        return (0 until array.length()).mapNotNull { index ->
            val pair = array.optJSONArray(index) ?: return@mapNotNull null
            // Pairs are read as [lng, lat], longitude first; a missing element comes back as NaN
            // and is then rejected.
            val lng = pair.optDouble(0)
            val lat = pair.optDouble(1)
            // Points out of range are dropped, e.g. [200.0, 10.0] has lng 200 outside -180..180
            // and is skipped.
            if (lat.isFinite() && lng.isFinite() && lat in -90.0..90.0 && lng in -180.0..180.0) {
                Coordinate(lat, lng)
            } else null
        }
    }

    /** Creates a public link for the plan, or updates [linkId] when one is given. */
    suspend fun publish(
        context: Context,
        planId: String,
        expectedRevision: Int,
        summary: String,
        expiresDays: Int?,
        linkId: String?,
    ): PublicLink {
        // A null linkId creates a new link with POST to .../public-links, and linkId "abc" updates
        // with PUT to .../public-links/abc.
        val method = if (linkId == null) "POST" else "PUT"
        val suffix = linkId?.let { "/$it" } ?: ""
        // expiresDays is written as JSON NULL when absent because org.json's put with a Kotlin
        // null would remove the key instead of sending it.
        val body = JSONObject()
            .put("expectedRevision", expectedRevision)
            .put("summary", summary)
            .put("expiresDays", expiresDays ?: JSONObject.NULL)
        // getJSONObject throws if the reply has no "link" object.
        return link(request(context, method, "/api/plans/$planId/public-links$suffix", body, true).getJSONObject("link"))
    }

    /**
     * Unlike the optInt fields, a missing distance or duration becomes NaN, not 0, so totals
     * should be checked before arithmetic.
     */
    fun route(o: JSONObject): Route = Route(
        revision = o.optInt("revision"),
        profile = o.optString("profile"),
        distance = o.optDouble("distance"),
        duration = o.optDouble("duration"),
        coordinates = coordinates(o, "coordinates"),
        legs = o.objects("legs").map {
            // Each leg's coordinates pass through the same finite and range filter as the route's
            // own path.
            Leg(
                from = it.optString("from"),
                to = it.optString("to"),
                distance = it.optDouble("distance"),
                duration = it.optDouble("duration"),
                coordinates = coordinates(it, "coordinates"),
            )
        },
        avoidanceViolation = o.optBoolean("avoidanceViolation"),
    )

    /**
     * An id-less stop gets a random UUID on every parse, so parsing the same JSON twice yields
     * different ids; kind, routeRole and state default to "visit", "stop" and "planned".
     */
    fun stop(o: JSONObject): Stop = Stop(
        id = o.stringOrNull("id") ?: UUID.randomUUID().toString(),
        name = o.optString("name"),
        kind = o.optString("kind", "visit"),
        on = o.stringOrNull("on"),
        until = o.stringOrNull("until"),
        lat = finite(o, "lat"),
        lng = finite(o, "lng"),
        arrivalTime = o.stringOrNull("arrivalTime"),
        departureTime = o.stringOrNull("departureTime"),
        note = o.optString("note"),
        mapUrl = o.stringOrNull("mapUrl"),
        routeRole = o.optString("routeRole", "stop"),
        state = o.optString("state", "planned"),
        sequence = o.optInt("sequence"),
        durationMinutes = if (o.has("durationMinutes") && !o.isNull("durationMinutes")) o.optInt("durationMinutes") else null,
        durationSource = o.stringOrNull("durationSource"),
        hasDurationMinutes = o.has("durationMinutes"),
        category = o.stringOrNull("category")?.takeIf { it in TripCategories.keys },
    )

    /**
     * The plan object is required: a reply without "plan" throws from getJSONObject before
     * members, history or money are read.
     */
    suspend fun read(context: Context, planId: String): Workspace {
        val root = request(context, "GET", "/api/plans/$planId/workspace")
        val plan = plan(root.getJSONObject("plan"))
        // The server's "id", "handle" and "name" map to userId, username and displayName; a member
        // without "id" makes getString throw and fails the whole read.
        val members = root.objects("members").map {
            Member(
                userId = it.getString("id"),
                username = it.optString("handle"),
                displayName = it.optString("name"),
                avatarUrl = it.stringOrNull("avatarUrl"),
                role = it.optString("role"),
                grantId = it.stringOrNull("grantId"),
            )
        }
        // changes stays null when the key is absent or not an array, which is distinct from an
        // empty list.
        val history = root.objects("history").map {
            Activity(
                id = it.optString("id"),
                actor = it.optString("actor"),
                action = it.optString("action"),
                at = it.optString("at"),
                changes = it.optJSONArray("changes")?.let { array ->
                    (0 until array.length()).map(array::optString)
                },
                undo = it.optBoolean("undo"),
            )
        }
        // A money entry missing "amount" gets NaN from optDouble.
        val money = root.objects("money").map {
            Money(
                id = it.optString("id"),
                placeId = it.stringOrNull("placeId"),
                expenseId = it.stringOrNull("expenseId"),
                billId = it.stringOrNull("billId"),
                title = it.optString("title"),
                amount = it.optDouble("amount"),
                date = it.optString("date"),
                auto = it.optBoolean("auto"),
            )
        }
        return Workspace(plan, members, history, money)
    }

    /**
     * The reply is discarded; only an exception from request signals failure.
     */
    suspend fun revoke(context: Context, grantId: String) {
        request(context, "DELETE", "/api/shares/grants/$grantId", null, true)
    }

    suspend fun revokePublic(context: Context, planId: String, linkId: String) {
        request(context, "DELETE", "/api/plans/$planId/public-links/$linkId", null, true)
    }

    /**
     * Stops go through stop, so they receive its defaults and generated ids.
     */
    private fun runView(obj: JSONObject): RunView = RunView(
        planName = obj.optString("planName"),
        revision = obj.optInt("revision"),
        updatedAt = obj.optString("updatedAt"),
        startDate = obj.stringOrNull("startDate"),
        endDate = obj.stringOrNull("endDate"),
        stops = obj.objects("stops").map(::stop),
        moneySummary = obj.optString("moneySummary"),
    )

    /** Current run view of the plan. */
    suspend fun run(context: Context, planId: String): RunView =
        runView(request(context, "GET", "/api/plans/$planId/run"))

    /** Posts a runner action, with an optional time. */
    suspend fun runAction(context: Context, planId: String, action: String, at: String? = null): RunView {
        // at is added only when given, so the server sees no "at" key rather than a null.
        val body = JSONObject().put("action", action).also { if (at != null) it.put("at", at) }
        return runView(request(context, "POST", "/api/plans/$planId/run", body, true))
    }

    /** PUT [plan] and return a fresh read of the saved plan. */
    suspend fun save(context: Context, plan: Plan): Plan {
        // The PUT reply is ignored; the returned plan comes from a separate read, so a failure in
        // that read throws even though the PUT already succeeded.
        request(context, "PUT", "/api/plans/${plan.id}", plan.payload(), true)
        return read(context, plan.id).plan
    }

    /** Place search for [query], biased towards [near] when given. */
    suspend fun search(context: Context, query: String, near: Coordinate?): List<SearchResult> {
        // The query is trimmed before sending, and near becomes a nested {"lat", "lng"} object
        // only when non-null.
        val body = JSONObject().put("query", query.trim()).also { if (near != null) it.put("near", JSONObject().put("lat", near.lat).put("lng", near.lng)) }
        return request(context, "POST", "/api/plans/places/search", body).objects("results")
            .map {
                // lat and lng use getDouble, so one result without numeric coordinates throws and
                // fails the whole search, unlike coordinates, which just drops bad points.
                SearchResult(
                    id = it.optString("id"),
                    name = it.optString("name"),
                    address = it.optString("address"),
                    lat = it.getDouble("lat"),
                    lng = it.getDouble("lng"),
                )
            }
    }

    /** Undoes one history entry of the plan. */
    suspend fun undo(context: Context, planId: String, historyId: String) {
        // An empty JSON object is posted as the body, and the reply is discarded.
        request(context, "POST", "/api/plans/$planId/history/$historyId", JSONObject(), true)
    }
}
