/*
 * Wraps the server's GPS endpoints. Each suspend function builds a path and query string, calls
 * ApiClient and maps the reply's fields into immutable data classes.
 * Missing numbers mostly default to 0.0 or 0, while fields that may be absent go through num,
 * optNum or stringOrNull. LiveStatus.of is the one piece of logic computed locally, from
 * timestamps, activity names and speed. Calls share no state; every call takes the Context that
 * ApiClient needs.
 */
package app.renvatia.net

import android.content.Context
import java.net.URLEncoder
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

object GpsWebApi {

    data class Workout(
        val sessionId: String,
        val activity: String,
        val startedAt: String,
        val endedAt: String,
        val fixes: Int,
        val distance: Double,
        val elapsed: Double,
        val maxSpeed: Double,
        val climb: Double,
        val sketch: List<Pair<Double, Double>>,
    )

    suspend fun workouts(context: Context, device: String? = null): List<Workout> {
        /**
         * A null device gives an empty query string, so no device filter is sent.
         */
        val q = device?.let { "?device=$it" }.orEmpty()
        val root = ApiClient.get(context, "/api/gps/workouts$q")
        /**
         * Each sketch entry must itself be an array read as (index 0, index 1). mapNotNull drops
         * entries that are not arrays, and optDouble turns missing values into NaN.
         */
        return root.objects("workouts").map { o ->
            val sketch = o.optJSONArray("sketch")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONArray(i)?.let { Pair(it.optDouble(0), it.optDouble(1)) }
                }
            } ?: emptyList()
            // A missing activity becomes "unknown", missing numeric stats become 0.0 and a missing
            // fixes count becomes 0.
            Workout(
                sessionId = o.optString("sessionId"),
                activity = o.optString("activity", "unknown"),
                startedAt = o.optString("startedAt"),
                endedAt = o.optString("endedAt"),
                fixes = o.optInt("fixes"),
                distance = o.optDouble("distance", 0.0),
                elapsed = o.optDouble("elapsed", 0.0),
                maxSpeed = o.optDouble("maxSpeed", 0.0),
                climb = o.optDouble("climb", 0.0),
                sketch = sketch,
            )
        }
    }

    /**
     * batteryDrop is the only nullable stat. It is read through num so that an absent value stays
     * distinct from a real zero.
     */
    data class Stats(
        val distance: Double,
        val elapsed: Double,
        val moving: Double,
        val topSpeed: Double,
        val avgMovingSpeed: Double,
        val elevationGain: Double,
        val batteryDrop: Double?,
    )

    data class WorkoutDetail(
        val sessionId: String,
        val activity: String,
        val points: List<GpsApi.Point>,
        val stats: Stats,
        val fixes: Int,
    )

    /**
     * isNull is true both for a missing key and for JSON null. A value that is present but not
     * numeric, such as "abc", makes optDouble return NaN, which is also turned into null.
     */
    private fun num(json: JSONObject, key: String): Double? {
        if (json.isNull(key)) return null
        val d = json.optDouble(key)
        return if (d.isNaN()) null else d
    }

    /**
     * The session id is form-encoded, so a space becomes '+'. getJSONObject throws JSONException
     * when "workout" or "stats" is missing, unlike the list endpoints, which fall back to
     * defaults.
     */
    suspend fun workout(context: Context, sessionId: String): WorkoutDetail {
        val root = ApiClient.get(
            context,
            "/api/gps/workouts/" + URLEncoder.encode(sessionId, "UTF-8"),
        )
        val w = root.getJSONObject("workout")
        val s = w.getJSONObject("stats")
        return WorkoutDetail(
            sessionId = w.optString("sessionId"),
            activity = w.optString("activity", "unknown"),
            points = w.objects("points").map(GpsApi::parsePoint),
            stats = Stats(
                s.optDouble("distance", 0.0),
                s.optDouble("elapsed", 0.0),
                s.optDouble("moving", 0.0),
                s.optDouble("topSpeed", 0.0),
                s.optDouble("avgMovingSpeed", 0.0),
                s.optDouble("elevationGain", 0.0),
                num(s, "batteryDrop"),
            ),
            fixes = w.optInt("fixes"),
        )
    }

    data class Share(
        val id: String,
        val deviceId: String,
        val label: String?,
        val expiresAt: String,
        val viewCount: Int,
        val createdAt: String,
        val url: String,
    )

    data class Friend(
        val grantId: String,
        val handle: String,
        val name: String?,
        val avatarUrl: String?,
        val deviceName: String,
        val lastSeenAt: String?,
        val lat: Double?,
        val lng: Double?,
        val speed: Double?,
        val battery: Double?,
        val activityType: String?,
        val paused: Boolean,
        val sourceReady: Boolean = true,
        val status: LiveStatus? = null,
    ) {
        val displayName: String get() = name?.takeIf { it.isNotBlank() } ?: "@$handle"
    }

    /**
     * of produces only the kinds unknown, offline, still, walking, running, cycling and vehicle,
     * and since is an ISO-8601 instant or null. Instances built in friends carry whatever kind the
     * server sent.
     */
    data class LiveStatus(val kind: String, val since: String?) {
        companion object {
            /**
             * 45 minutes, which is 2,700,000 ms.
             */
            const val OFFLINE_AFTER_MS = 45 * 60_000L
            /**
             * 10 minutes, which is 600,000 ms.
             */
            const val STOPPED_AFTER_MS = 10 * 60_000L

            /**
             * Returns null for a null or unparseable timestamp instead of throwing.
             */
            private fun ms(iso: String?): Long? =
                runCatching { iso?.let { Instant.parse(it).toEpochMilli() } }.getOrNull()

            // Derives a live status from the reported activity, falling back to speed when the activity is unknown.
            fun of(
                deviceActivity: String?,
                at: String?,
                lastSeenAt: String?,
                activitySince: String? = null,
                speed: Double? = null,
                now: Long = System.currentTimeMillis(),
            ): LiveStatus {
                // atMs is kept on its own because the stopped check below looks only at the
                // activity timestamp, not at lastSeenAt.
                val atMs = ms(at)
                // An unparsed timestamp counts as 0, so latest is the newer of the two valid ones.
                val latest = maxOf(ms(lastSeenAt) ?: 0L, atMs ?: 0L)
                // Neither timestamp parsed, so the status is unknown with no since.
                if (latest == 0L) return LiveStatus("unknown", null)
                // The comparison is strict. A device last seen 50 minutes ago (3,000,000 >
                // 2,700,000) is offline, with since set to that moment, while one seen exactly 45
                // minutes ago is not.
                if (now - latest > OFFLINE_AFTER_MS)
                    return LiveStatus("offline", Instant.ofEpochMilli(latest).toString())

                // Lowercasing lets "WALKING" match. Null or unrecognised names map to "unknown".
                val base = when (deviceActivity?.lowercase()) {
                    "still", "tilting" -> "still"
                    "walking", "on_foot" -> "walking"
                    "running" -> "running"
                    "cycling", "on_bicycle" -> "cycling"
                    "driving", "in_vehicle" -> "vehicle"
                    else -> "unknown"
                }
                val activity = if (base != "unknown") {
                    base
                } else if (speed != null) {
                    // Multiplying by 3.6 turns m/s into km/h, and each threshold is inclusive. For
                    // example, 2.0 m/s becomes 7.2 km/h and maps to running, while 0.3 m/s becomes
                    // 1.08 km/h and maps to still.
                    val kmh = speed * 3.6
                    when {
                        kmh >= 25 -> "vehicle"
                        kmh >= 12 -> "cycling"
                        kmh >= 7 -> "running"
                        kmh >= 1.5 -> "walking"
                        else -> "still"
                    }
                } else {
                    // With no usable activity and no speed, the result stays "unknown".
                    base
                }
                // Still and unknown are exempt from the demotion below.
                val isStale = activity == "still" || activity == "unknown"
                // A moving activity whose own timestamp is over 10 minutes old is demoted to
                // still, even if lastSeenAt is fresh. For example, "running" reported 12 minutes
                // ago with lastSeenAt 1 minute ago becomes still. When at did not parse, no
                // demotion happens.
                if (!isStale && atMs != null && now - atMs > STOPPED_AFTER_MS)
                    return LiveStatus("still", at)

                // Only a still status carries since, preferring activitySince over at. Moving
                // kinds and unknown get null.
                return LiveStatus(activity, if (activity == "still") activitySince ?: at else null)
            }
        }
    }

    private const val GEOCODE = "/api/gps/geocode"

    /**
     * The reply is ignored, so only a failure thrown by ApiClient reaches the caller.
     */
    suspend fun setShareState(context: Context, deviceId: String, action: String) {
        ApiClient.post(context, "/api/gps/share/state",
            JSONObject().put("deviceId", deviceId).put("action", action))
    }

    /**
     * Locale.US keeps the decimal point a '.' in every device locale, and "%.5f" rounds, so
     * 52.123456 is sent as 52.12346.
     */
    suspend fun place(context: Context, lat: Double, lng: Double): String? {
        val root = ApiClient.get(
            context,
            GEOCODE + "?lat=" + String.format(Locale.US, "%.5f", lat) +
                "&lng=" + String.format(Locale.US, "%.5f", lng),
        )
        return root.stringOrNull("address")
    }

    /**
     * avatarUrl passes through absoluteUrl before it is stored. A missing sourceReady counts as
     * true, and status is set only when a "status" object is present, with its kind defaulting to
     * "unknown".
     */
    suspend fun friends(context: Context): List<Friend> {
        val root = ApiClient.get(context, "/api/gps/friends")
        return root.objects("friends").map { o ->
            val st = o.optJSONObject("status")
            Friend(
                grantId = o.optString("grantId"),
                handle = o.optString("handle"),
                name = o.stringOrNull("name"),
                avatarUrl = absoluteUrl(o.stringOrNull("avatarUrl")),
                deviceName = o.optString("deviceName"),
                lastSeenAt = o.stringOrNull("lastSeenAt"),
                lat = num(o, "lat"),
                lng = num(o, "lng"),
                speed = num(o, "speed"),
                battery = num(o, "battery"),
                activityType = o.stringOrNull("activityType"),
                paused = o.optBoolean("paused"),
                sourceReady = o.optBoolean("sourceReady", true),
                status = st?.let { LiveStatus(it.optString("kind", "unknown"), it.stringOrNull("since")) },
            )
        }
    }

    suspend fun friendTrack(context: Context, grantId: String): List<GpsApi.Point> {
        val root = ApiClient.get(context, "/api/gps/friends/$grantId")
        return root.objects("points").map(GpsApi::parsePoint)
    }

    /**
     * Only devices with paused true contribute their id, and a missing flag counts as false. toSet
     * collapses duplicate ids.
     */
    suspend fun pausedDevices(context: Context): Set<String> {
        val root = ApiClient.get(context, "/api/gps/share/state")
        return root.objects("devices")
            .filter { it.optBoolean("paused") }
            .map { it.optString("id") }
            .toSet()
    }

    suspend fun shares(context: Context, device: String? = null): List<Share> {
        val q = device?.let { "?device=$it" }.orEmpty()
        val root = ApiClient.get(context, "/api/gps/share$q")
        return root.objects("shares").map { shareOf(it) }
    }

    /**
     * The label is sent only when it is not blank, and it is trimmed first, so "  run " is sent as
     * "run". getJSONObject throws if the reply has no "share" object.
     */
    suspend fun createShare(context: Context, deviceId: String, duration: String, label: String? = null): Share {
        val body = JSONObject().put("deviceId", deviceId).put("duration", duration)
        if (!label.isNullOrBlank()) body.put("label", label.trim())
        val root = ApiClient.post(context, "/api/gps/share", body)
        return shareOf(root.getJSONObject("share"))
    }

    suspend fun deleteShare(context: Context, shareId: String) {
        ApiClient.delete(context, "/api/gps/share/$shareId")
    }

    suspend fun deletePoint(context: Context, id: Long) {
        ApiClient.delete(context, "/api/gps/location/$id")
    }

    private fun shareOf(o: JSONObject) = Share(
        id = o.optString("id"),
        deviceId = o.optString("deviceId"),
        label = o.stringOrNull("label"),
        expiresAt = o.optString("expiresAt"),
        viewCount = o.optInt("viewCount"),
        createdAt = o.optString("createdAt"),
        url = o.optString("url"),
    )

    val DURATIONS = listOf("2h", "12h", "24h", "eod")

    private const val CARD = "/api/gps/card"

    data class Day(
        val day: String,
        val distance: Double,
        val fixes: Int,
        val moving: Double,
        val topSpeed: Double,
        val climb: Double,
    )

    /**
     * Each activity triple is (type, count, percent).
     */
    data class Summary(
        val month: String?,
        val days: List<Day>,
        val distance: Double,
        val moving: Double,
        val climb: Double,
        val topSpeed: Double,
        val fixes: Int,
        val trackedDays: Int,
        val activity: List<Triple<String, Int, Double>>,
        val months: List<String>,
    )

    data class Weather(val temperature: Double?, val feelsLike: Double?, val humidity: Double?, val wind: Double?, val weatherCode: Int?)

    /**
     * Unlike num, optNum does not filter NaN, so a non-numeric value yields NaN rather than null.
     */
    private fun optNum(json: JSONObject, key: String): Double? =
        if (json.isNull(key)) null else json.optDouble(key)

    suspend fun weather(context: Context, lat: Double, lng: Double): Weather {
        val root = ApiClient.get(
            context,
            "/api/gps/weather?lat=" + String.format(Locale.US, "%.5f", lat) +
                "&lng=" + String.format(Locale.US, "%.5f", lng),
        )
        /**
         * weatherCode is null when missing or JSON null, and is otherwise read with optInt.
         */
        return Weather(
            temperature = optNum(root, "temperature"),
            feelsLike = optNum(root, "feelsLike"),
            humidity = optNum(root, "humidity"),
            wind = optNum(root, "wind"),
            weatherCode = if (root.isNull("weatherCode")) null else root.optInt("weatherCode"),
        )
    }

    suspend fun summary(
        context: Context,
        month: String? = null,
        device: String? = null,
        from: String? = null,
        to: String? = null,
    ): Summary {
        // A date range is used only when both from and to are given. Otherwise month is sent, and
        // a null month sends "month=" with an empty value.
        val range = if (from != null && to != null) "from=$from&to=$to" else "month=${month ?: ""}"
        val q = "$range${device?.let { "&device=$it" }.orEmpty()}"
        val root = ApiClient.get(context, "/api/gps/summary?$q")
        // A missing totals object is replaced by an empty one, so every total defaults to 0.
        val t = root.optJSONObject("totals") ?: JSONObject()
        return Summary(
            month = root.stringOrNull("month"),
            days = root.objects("days").map {
                Day(
                    day = it.optString("day"),
                    distance = it.optDouble("distance", 0.0),
                    fixes = it.optInt("fixes"),
                    moving = it.optDouble("moving", 0.0),
                    topSpeed = it.optDouble("topSpeed", 0.0),
                    climb = it.optDouble("climb", 0.0),
                )
            },
            distance = t.optDouble("distance", 0.0),
            moving = t.optDouble("moving", 0.0),
            climb = t.optDouble("climb", 0.0),
            topSpeed = t.optDouble("topSpeed", 0.0),
            fixes = t.optInt("fixes"),
            trackedDays = t.optInt("days"),
            activity = root.objects("activity").map {
                Triple(it.optString("type"), it.optInt("count"), it.optDouble("percent", 0.0))
            },
            months = root.optJSONArray("months")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }
            } ?: emptyList(),
        )
    }

    suspend fun card(
        context: Context,
        day: String? = null,
        session: String? = null,
        device: String? = null,
        dark: Boolean,
        style: String = "outdoors",
    ): ByteArray {
        // Session wins over day when both are set, and neither adds no selector at all. Style and
        // theme are always sent. For example, day "d", session "s" and dark true give
        // "session=s&style=outdoors&theme=dark".
        val q = buildList {
            when {
                session != null -> add("session=${URLEncoder.encode(session, "UTF-8")}")
                day != null -> add("day=$day")
            }
            if (device != null) add("device=$device")
            add("style=$style")
            add("theme=${if (dark) "dark" else "light"}")
        }.joinToString("&")
        // Returns the raw response body as bytes rather than parsed JSON.
        return ApiClient.bytes(context, "$CARD?$q")
    }
}
