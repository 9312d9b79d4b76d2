/*
 * Runs trip requests for the signed-in user, decodes trip JSON into plans, routes, run views and
 * workspaces, and formats or parses coordinates typed as text. The private request helper sends
 * each call through ApiClient with no-store caching. It rejects the result if the user signed out
 * or switched accounts while the call was running. The data classes keep their own rules: Plan
 * edits return copies (ordered() is the one route order that numbered(), checkout(), move() and
 * payload() build on, problem() reports "range" or "place"), Stop serialises itself, PublicLink
 * tells whether it is live, MoneyContext ties a spend to a plan and stop. coordinates parses typed
 * text, and coordinatesInvalid calls it to tell a bad coordinate apart from ordinary text.
 */
package app.renvatia.net

import android.content.Context
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object TripApi {
    /**
     * Returns null for a missing key, a JSON null, NaN or an infinite value, so a non-null result
     * is always a finite number.
     */
    private fun finite(json: JSONObject, key: String): Double? {
        var out: Double? = null
        if (!json.isNull(key)) {
            val value = json.optDouble(key)
            if (!value.isInfinite() && !value.isNaN()) out = value
        }
        return out
    }

    // Prints a double as a plain decimal with trailing zeros stripped
    // ("37.20000" → "37.2"); zero and -0 both print as "0".
    private fun js(value: Double): String {
        // Going through toString gives the shortest decimal that reads back as the same double, so
        // 0.1 prints as "0.1" and not as its long binary expansion. Zero is handled on its own
        // before trailing zeros are stripped.
        val plain = BigDecimal(value.toString())
            .let { if (it.signum() == 0) BigDecimal.ZERO else it.stripTrailingZeros() }
            .toPlainString()
        return if (plain == "-0") "0" else plain
    }

    /**
     * getString throws when id or token is missing, so such a link fails to parse. The other
     * fields fall back to an empty string or null.
     */
    private fun link(json: JSONObject): PublicLink = PublicLink(
        id = json.getString("id"),
        token = json.getString("token"),
        summary = json.optString("summary"),
        expiresAt = json.stringOrNull("expiresAt"),
        revokedAt = json.stringOrNull("revokedAt"),
        updatedAt = json.optString("updatedAt"),
    )

    /** A request on behalf of the signed-in user. Without a session it fails with
     * 401 signed_out; if the account changes while the call runs it fails with
     * 409 account_changed. When [bumpChanges] is set, the shared change counter
     * is bumped once after the call succeeds. */
    private suspend fun request(
        context: Context,
        method: String,
        path: String,
        payload: JSONObject? = null,
        bumpChanges: Boolean = false,
    ): JSONObject {
        // The user id is read before the call so the response can later be checked against the
        // account that made it.
        val startId = RenvaTiaAuth.userId(context)
            ?: throw ApiClient.ApiException(401, "signed_out", "signed_out")
        val response = ApiClient.call(
            context,
            method,
            path,
            body = payload,
            headers = mapOf("Cache-Control" to "no-store"),
            userId = startId,
        ).json()
        // The id is read again after the suspending call. A sign-out or account switch during the
        // call makes the response belong to another session, so it is thrown away.
        if (RenvaTiaAuth.userId(context) != startId) {
            throw ApiClient.ApiException(409, "account_changed", "account_changed")
        }
        // The counter goes up only after both account checks pass, so observers refresh only for a
        // completed call by the same user.
        if (bumpChanges) ApiClient.changes.value = ApiClient.changes.value + 1
        return response
    }

    private fun runView(json: JSONObject): RunView {
        val run = json.optJSONObject("run")?.let {
            // Visits arrive as an object keyed by id and become a map with the same keys. A
            // missing object gives an empty map.
            val visitsJson = it.optJSONObject("visits") ?: JSONObject()
            val visits = visitsJson.keys().asSequence().associateWith { id ->
                val v = visitsJson.getJSONObject(id)
                Visit(
                    arrivedAt = v.optString("arrivedAt"),
                    leftAt = v.stringOrNull("leftAt"),
                    again = v.objects("again").map {
                        Visit(it.optString("arrivedAt"), it.stringOrNull("leftAt"))
                    },
                )
            }
            val pauses = it.objects("pauses").map { p ->
                Pause(
                    from = p.optString("from"),
                    to = p.optString("to"),
                    lat = p.optDouble("lat"),
                    lng = p.optDouble("lng"),
                    minutes = p.optInt("minutes"),
                    ongoing = p.optBoolean("ongoing"),
                    name = p.stringOrNull("name"),
                    spent = p.objects("spent").map { s ->
                        Spent(s.optDouble("amount"), s.stringOrNull("category"), s.stringOrNull("note"))
                    },
                )
            }
            Run(
                startedAt = it.optString("startedAt"),
                endedAt = it.stringOrNull("endedAt"),
                byMe = it.optBoolean("byMe"),
                visits = visits,
                km = it.optDouble("km", 0.0),
                pauses = pauses,
                zone = it.stringOrNull("zone") ?: "Asia/Bangkok",
                planShift = it.optJSONObject("planShift")?.let { shift ->
                    shift.keys().asSequence()
                        .associateWith { id -> shift.optInt(id) }
                        .filterValues { minutes -> minutes > 0 }
                } ?: emptyMap(),
            )
        }
        val live = json.optJSONObject("live")
        val liveTrack = live?.optJSONArray("track")
        // Track points that are not arrays are skipped. A missing live object or track gives an
        // empty list.
        val track = if (live != null && liveTrack != null) List(liveTrack.length()) { i ->
            liveTrack.optJSONArray(i)?.let {
                Coordinate(it.optDouble(0), it.optDouble(1))
            }
        }.filterNotNull() else null
        val position = live?.optJSONObject("position")
        // This local helper maps a JSON null or NaN to null for photo coordinates. Inside runView
        // it is the one called, not the object-level finite.
        fun finite(obj: JSONObject, key: String): Double? =
            if (obj.isNull(key)) null else obj.optDouble(key).takeUnless { it.isNaN() }
        return RunView(
            run = run,
            track = track ?: emptyList(),
            position = position?.let { Coordinate(it.optDouble("lat"), it.optDouble("lng")) },
            positionAt = position?.stringOrNull("at"),
            photos = json.objects("photos").map { p ->
                Photo(
                    id = p.optString("id"),
                    takenAt = p.optString("takenAt"),
                    lat = finite(p, "lat"),
                    lng = finite(p, "lng"),
                    video = p.optBoolean("video"),
                    thumbUrl = p.stringOrNull("thumbUrl"),
                    fullUrl = p.stringOrNull("fullUrl"),
                )
            },
            days = json.objects("days").map {
                Day(
                    day = it.optString("day"),
                    km = it.optDouble("km", 0.0),
                    fuel = if (it.has("fuel") && !it.isNull("fuel")) it.optDouble("fuel") else null,
                    fills = if (it.has("fills") && !it.isNull("fills")) it.optInt("fills") else null,
                )
            },
            fuel = json.objects("fuel").map { f ->
                Fuel(f.optString("at"), f.optDouble("lat"), f.optDouble("lng"),
                    f.optDouble("amount", 0.0), f.stringOrNull("note"))
            },
            moves = json.objects("moves").map { m ->
                Move(m.optString("placeId"), m.optString("name"), m.optDouble("lat"), m.optDouble("lng"),
                    m.optInt("metres"), m.optString("from"), m.optInt("minutes"))
            },
        )
    }

    /**
     * The length check allows only the four-digit-year yyyy-MM-dd form, so a day written with
     * one-digit month or day parts is rejected.
     */
    private fun tripDayValid(raw: String): Boolean =
        raw.length == 10 && runCatching { LocalDate.parse(raw).year in 1..9999 }.getOrDefault(false)

    /**
     * A length of five allows only HH:mm, so forms with seconds fail even though LocalTime.parse
     * would accept them.
     */
    private fun tripTimeValid(raw: String): Boolean =
        raw.length == 5 && runCatching { LocalTime.parse(raw) }.isSuccess

    /** [day] moved [shift] days on; null when there is no day or it doesn't parse. */
    private fun tripDate(plan: Plan, shift: Long, day: String?): String? =
        day?.let { runCatching { LocalDate.parse(it).plusDays(shift).toString() }.getOrNull() }

    /** Formats a coordinate as a `lat, lng` name. */
    fun coordinateName(c: Coordinate): String =
        "${js(c.lat)}, ${js(c.lng)}"

    /** Parses a complete `latitude, longitude` string, also accepting a
     * space-separated equivalent and optional surrounding parentheses. Only
     * coordinates inside the real globe range are accepted. */
    fun coordinates(query: String): Coordinate? {
        val source = query.trim().let {
            // Only one pair of outer parentheses is removed, and only when both are present.
            if (it.startsWith("(") && it.endsWith(")")) it.substring(1, it.length - 1).trim() else it
        }
        // Matches an optional sign with digits, with or without a fraction, such as "12", "12.",
        // ".5" or "+3.25".
        val number = "[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)"
        // The separator is a comma with optional spaces around it, or whitespace alone, so "13.75
        // 100.5" and "(13.75, 100.5)" both match.
        val match = Regex("""^($number)(?:\s*,\s*|\s+)($number)$""")
            .find(source) ?: return null
        val lat = match.groupValues[1].toDoubleOrNull() ?: return null
        val lng = match.groupValues[2].toDoubleOrNull() ?: return null
        // A pair can parse and still be out of range: "91, 0" returns null because latitude is
        // limited to ±90.
        return Coordinate(lat, lng).takeIf {
            it.lat.isFinite() && it.lng.isFinite() &&
                kotlin.math.abs(it.lat) <= 90.0 && kotlin.math.abs(it.lng) <= 180.0
        }
    }

    /** Detects a coordinate-shaped input that failed either the syntax or range
     * rule of [coordinates]. */
    fun coordinatesInvalid(query: String): Boolean {
        val source = query.trim()
        if (coordinates(source) != null) return false
        // The input counts as coordinate-shaped only if it uses digits, signs, dots, commas,
        // parentheses and whitespace, and contains a separator. For example, "91, 0" gives true,
        // while "12" and "abc" give false.
        val coordinateShaped = Regex("^[\\s()+\\-0-9.,]+$")
        return source.matches(coordinateShaped) &&
            Regex("[,()\\s]").containsMatchIn(source)
    }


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
        durationKnown = o.has("durationMinutes"),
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
                id = it.getString("id"),
                handle = it.optString("handle"),
                name = it.optString("name"),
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

    data class Member(val id: String, val handle: String, val name: String, val avatarUrl: String?, val role: String, val grantId: String?)
    data class Day(val day: String, val km: Double, val fuel: Double?, val fills: Int?)
    /**
     * changes defaults to null and undo to false, so both may be left out when building an entry.
     */
    data class Activity(val id: String, val actor: String, val action: String, val at: String, val changes: List<String>? = null, val undo: Boolean = false)
    data class Fuel(val at: String, val lat: Double, val lng: Double, val amount: Double, val note: String?)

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

    data class Plan(
        val id: String,
        val title: String,
        val body: String = "",
        val startsOn: String = "",
        val dueOn: String = "",
        val revision: Int = 0,
        val shared: Boolean = false,
        val canEdit: Boolean = false,
        // Who shared it (null = you).
        val fromHandle: String? = null,
        // Whole-trip times on the first/last day, sent under `trip`. Null =
        // not set.
        val startTime: String? = null,
        val endTime: String? = null,
        val places: List<Stop> = emptyList(),
        val vehicle: String? = null,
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
            ordered().mapIndexed { i, s -> s.copy(sequence = i + 1) }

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

        /**
         * Gives stop id the new role. A start or finish role pins that stop to the trip's start or due
         * date, clears until and keeps only the matching time, falling back to the trip's startTime or
         * endTime. Any other stop already holding that role is demoted to "stop", so the role moves
         * rather than being duplicated.
         */
        fun role(id: String, role: String): Plan =
            copy(
                places =
                    places.map {
                        when {
                            it.id == id && role != "stop" ->
                                it.copy(
                                    on = if (role == "start") startsOn else dueOn,
                                    until = null,
                                    routeRole = role,
                                    arrivalTime = if (role == "finish") it.arrivalTime ?: endTime else null,
                                    departureTime =
                                        if (role == "start") it.departureTime ?: startTime else null,
                                    kind = "visit",
                                )
                            it.id == id -> it.copy(routeRole = role)
                            role != "stop" && it.routeRole == role -> it.copy(routeRole = "stop")
                            else -> it
                        }
                    },
            )

        // Moving the start date shifts the due date and every stop by the same number of days.
        fun tripDate(key: String, value: String): Plan {
            // Shift is the day difference, used only when the start changes and both dates parse. Moving
            // the start three days later gives 3, while a parse failure gives 0 and falls through to
            // plain assignment.
            val shift =
                if (key == "startsOn" && value.isNotEmpty() && startsOn.isNotEmpty())
                    runCatching {
                            ChronoUnit.DAYS.between(LocalDate.parse(startsOn), LocalDate.parse(value))
                        }
                        .getOrDefault(0L)
                else 0L
            if (shift != 0L) {
                // If the shifted due date comes back null, the new start value becomes the due date.
                val finish = tripDate(this, shift, dueOn.ifEmpty { null }) ?: value
                return copy(
                    startsOn = value,
                    dueOn = finish,
                    places =
                        places.map {
                            it.copy(
                                on = tripDate(this, shift, it.on),
                                until = tripDate(this, shift, it.until),
                            )
                        },
                )
            }
            // With no shift, the edited key is set directly. A value for the other key still widens the
            // range when it falls outside it, compared as strings.
            val start = if (key == "startsOn" || (value.isNotEmpty() && startsOn.isNotEmpty() && value < startsOn)) value else startsOn
            val finish = if (key == "dueOn" || (value.isNotEmpty() && dueOn.isNotEmpty() && value > dueOn)) value else dueOn
            return copy(
                startsOn = start,
                dueOn = finish,
                places =
                    places.map {
                        // Stops holding the start or finish role follow the new range ends, and all other
                        // stops keep their dates.
                        val target = when {
                            it.routeRole == "start" && start.isNotEmpty() -> start
                            it.routeRole == "finish" && finish.isNotEmpty() -> finish
                            else -> null
                        }
                        target?.let { d -> it.copy(on = d) } ?: it
                    },
            )
        }

        fun visible(day: String): List<Stop> = numbered().filter { it.onDay(day) }
    }

    data class PublicLink(
        val id: String,
        val token: String,
        val summary: String,
        val expiresAt: String?,
        val revokedAt: String?,
        val updatedAt: String,
    ) {
        /**
         * A link is active when not revoked and its expiry is either absent or parses to a time after
         * now. An unparsable expiry counts as expired.
         */
        fun active(now: Instant = Instant.now()): Boolean =
            revokedAt == null && expiresAt?.let { runCatching { Instant.parse(it).isAfter(now) }.getOrDefault(false) } != false

        fun renewalDays(): Int? {
            val end = expiresAt ?: return null
            return runCatching {
                // Counts the days from the last update to expiry and rounds them. For example, 6.6 rounds
                // to 7 and is kept, but 14 or a parse failure becomes 30, and no expiry returns null.
                val days = Duration.between(Instant.parse(updatedAt), Instant.parse(end)).toMillis() / 86_400_000.0
                Math.rint(days).toInt().let { if (it in listOf(7, 30, 90)) it else 30 }
            }.getOrDefault(30)
        }
    }


    data class Run(
        val startedAt: String,
        val endedAt: String?,
        val byMe: Boolean,
        val visits: Map<String, Visit>,
        val km: Double,
        val pauses: List<Pause>,
        /** the run's time zone */
        val zone: String = "Asia/Bangkok",
        val planShift: Map<String, Int> = emptyMap(),
    ) {
        /** A run is live until it has an end time. */
        val live get() = endedAt == null
    }

    /** A run with its track and last known position. */
    data class RunView(
        val run: Run?,
        val track: List<Coordinate>,
        val position: Coordinate?,
        val positionAt: String?,
        val photos: List<Photo> = emptyList(),
        val days: List<Day> = emptyList(),
        val fuel: List<Fuel> = emptyList(),
        val moves: List<Move> = emptyList(),
    )

    /**
     * Only amount must be given; category and note may be null.
     */
    data class Spent(val amount: Double, val category: String?, val note: String?)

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


    suspend fun create(context: Context, title: String, startsOn: String, dueOn: String, startTime: String?, points: List<SearchResult> = emptyList()): Plan {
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

    suspend fun list(context: Context, day: String? = null): List<Plan> {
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
            places =
                points
                    .mapIndexed { i, point ->
                        Stop(
                            name = point.name.trim(),
                            category = "visit",
                            lat = point.lat,
                            lng = point.lng,
                            sequence = i + 1,
                            routeRole = if (points.size < 2) {
                                "stop"
                            } else if (i == 0) {
                                "start"
                            } else if (i == points.lastIndex) {
                                "finish"
                            } else {
                                "stop"
                            },
                            departureTime = if (i == 0 && points.size >= 2) startTime else null,
                            // The last of several stops lands on the end day; every other stop on the
                            // start day.
                            on = if (i == points.lastIndex) {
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
            places = trip?.objects("places")?.map { stop(it) } ?: emptyList(),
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
