/*
 * Runs trip requests for the signed-in user, decodes trip JSON into run views, and formats or
 * parses coordinates typed as text. The private request helper sends each call through ApiClient
 * with no-store caching. It rejects the result if the user signed out or switched accounts while
 * the call was running. runView builds a RunView from the response and fills every missing field
 * with an empty list, zero, null or a fixed default. coordinates parses typed text, and
 * coordinatesInvalid calls it to tell a bad coordinate apart from ordinary text.
 */
package app.renvatia.net

import android.content.Context

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime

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

}
