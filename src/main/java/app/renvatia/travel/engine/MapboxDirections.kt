/*
 * Builds a Mapbox Directions request from waypoints and a routing plan, runs it on the calling
 * thread, and turns the JSON reply into NavRoute objects. planFor picks the profile and exclusions
 * first. route then assembles the URL, performs the request and stores the raw body in lastBody.
 * It hands the body to parse, which builds each route through parseRoute and parseStep, and
 * decodePolyline6 unpacks the route geometry into RoutePoints. The only shared state is lastBody,
 * which is overwritten after every successful fetch.
 */
package app.renvatia.travel.engine

import app.renvatia.travel.engine.RouteEngine.RoutePoint
import app.renvatia.travel.util.AppLog
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mapbox Directions v5 client + parser.
 */
object MapboxDirections {
    /**
     * The profile becomes the path segment after BASE, and the exclude values are sorted into the
     * exclude query parameter.
     */
    data class Plan(val profile: String, val exclude: Set<String>)

    /** Raw body of the most recent successful fetch. */
    @Volatile
    var lastBody: String? = null
        /**
         * Only route writes this, after a 2xx response and before parsing, so it keeps the body
         * even when parse then throws.
         */
        private set

    private const val BASE = "https://api.mapbox.com/directions/v5/mapbox"

    /** Map the user's BRouter profile + avoid-list to a Mapbox profile + exclude list. */
    fun planFor(brouterProfile: String, avoid: Set<String>): Plan = when (brouterProfile) {
        "car-vario.brf" -> Plan("driving-traffic", avoid)
        // Moped: always exclude motorway and toll roads.
        "moped.brf" -> Plan("driving-traffic", avoid + setOf("motorway", "toll"))
        "fastbike.brf" -> Plan("cycling", avoid.intersect(setOf("ferry")))
        "trekking.brf" -> Plan("walking", emptySet())
        else -> Plan("driving-traffic", avoid)
    }

    /**
     * Blocking Directions call: alternatives on (when only two points), turn-by-turn steps with
     * voice + banner instructions, full polyline6 overview, congestion/maxspeed annotations under
     * driving profiles. Throws IllegalStateException carrying the start of the body on any non-2xx.
     */
    fun route(
        token: String,
        waypoints: List<RoutePoint>,
        plan: Plan,
        language: String,
        bearing: Float? = null,
        departAt: String? = null,
    ): List<NavRoute> {
        // The 2..25 bound is checked before any network work, and require throws
        // IllegalArgumentException outside it.
        require(waypoints.size in 2..25) { "2\u201325 waypoints" }
        // Coordinates go lon,lat with six decimals, and Locale.US keeps the separator a dot. For
        // example, lat 52.5 and lon 13.4 become "13.400000,52.500000".
        val coords = waypoints.joinToString(";") { String.format(Locale.US, "%.6f,%.6f", it.lon, it.lat) }
        val url = buildString {
            append("$BASE/${plan.profile}/$coords")
            // This appends the literal "true" or "false", so alternatives are asked for only on
            // two-point trips.
            append("?alternatives=").append(waypoints.size == 2)
            append("&steps=true&banner_instructions=true&voice_instructions=true")
            append("&voice_units=metric&language=").append(language)
            append("&overview=full&geometries=polyline6")
            // Only driving profiles request congestion and maxspeed, and parseRoute records just
            // the annotation arrays that come back.
            if (plan.profile.startsWith("driving")) append("&annotations=congestion,maxspeed,duration,distance")
            else append("&annotations=duration,distance")
            // Sorting makes the query the same for the same set, so {toll, motorway} becomes
            // "motorway,toll".
            if (plan.exclude.isNotEmpty()) append("&exclude=").append(plan.exclude.sorted().joinToString(","))
            if (bearing != null) {
                append("&bearings=")
                // The bearing is folded into 0..359 even when negative: -30 gives -30 + 360 = 330,
                // and 725 gives 5 + 360 = 365, then 365 % 360 = 5. The 45-degree tolerance applies
                // to the first waypoint, and the empty slots that follow leave later waypoints
                // unconstrained.
                append(String.format(Locale.US, "%d,45", ((bearing % 360) + 360).toInt() % 360))
                repeat(waypoints.size - 1) { append(";") }
            }
            // For non-driving profiles departAt is dropped without error.
            if (departAt != null && plan.profile.startsWith("driving")) append("&depart_at=").append(departAt)
            append("&access_token=").append(token)
        }
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // Both timeouts are in milliseconds: 8 s to connect and 15 s between reads.
            connectTimeout = 8000; readTimeout = 15000
        }
        val body = try {
            val code = conn.responseCode
            // Error replies are read from errorStream so their text can go into the exception, and
            // a null stream yields "".
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText() } ?: ""
            // Only the first 160 characters of the error body are kept in the message.
            if (code !in 200..299) throw IllegalStateException("directions $code: ${text.take(160)}")
            text
        } finally { conn.disconnect() }
        lastBody = body
        val routes = parse(body)
        // For example, 12345 m and 900 s are logged as "12.3 km 15 min", and the first-route part
        // reads null when there are no routes.
        AppLog.i("NAV", "mapbox ${plan.profile} ${routes.size} route(s), first ${routes.firstOrNull()?.let { "%.1f km %.0f min".format(it.distanceMeters / 1000, it.durationSeconds / 60) }}")
        return routes
    }

    /** Convert a Mapbox Directions response body to the app-wide [NavRoute] model. */
    fun parse(body: String): List<NavRoute> {
        val root = JSONObject(body)
        // A body whose code is not "Ok" throws even after an HTTP 200, carrying the service's
        // message.
        if (root.optString("code") != "Ok") {
            throw IllegalStateException("directions ${root.optString("code")}: ${root.optString("message")}")
        }
        // A reply without a routes array gives an empty list instead of an exception.
        val arr = root.optJSONArray("routes") ?: return emptyList()
        // Non-object entries are skipped, so the result can be shorter than the array.
        return (0 until arr.length()).mapNotNull { i -> parseRoute(arr.optJSONObject(i) ?: return@mapNotNull null) }
    }

    private fun parseRoute(obj: JSONObject): NavRoute {
        // A missing geometry gives "", which decodes to an empty point list.
        val poly = obj.optString("geometry")
        val pts = decodePolyline6(poly)
        val legs = obj.optJSONArray("legs") ?: JSONArray()
        val steps = mutableListOf<NavRoute.Step>()
        // Each has-flag tells an absent annotation, stored as null, apart from a present but empty
        // one. Values from all legs are appended in leg order into one list.
        val durations = mutableListOf<Double>(); var hasDur = false
        val congestion = mutableListOf<String>(); var hasCong = false
        val maxspeed = mutableListOf<Int?>(); var hasMax = false
        val summaries = mutableListOf<String>()
        for (l in 0 until legs.length()) {
            val leg = legs.optJSONObject(l) ?: continue
            // Blank leg summaries are dropped, and the rest are joined with " · ".
            leg.optString("summary").takeIf { it.isNotBlank() }?.let(summaries::add)
            val ls = leg.optJSONArray("steps") ?: JSONArray()
            for (s in 0 until ls.length()) ls.optJSONObject(s)?.let { steps.add(parseStep(it)) }
            leg.optJSONObject("annotation")?.let { ann ->
                ann.optJSONArray("duration")?.let { a -> hasDur = true; for (i in 0 until a.length()) durations.add(a.optDouble(i, 0.0)) }
                ann.optJSONArray("congestion")?.let { a -> hasCong = true; for (i in 0 until a.length()) congestion.add(a.optString(i, "unknown")) }
                ann.optJSONArray("maxspeed")?.let { a ->
                    hasMax = true
                    for (i in 0 until a.length()) {
                        val d = a.optJSONObject(i)
                        // An entry becomes null when it is not an object, is flagged unknown or
                        // none, or has no speed. Otherwise mph is converted, so 30 mph becomes 48
                        // (30 × 1.609 = 48.27, truncated).
                        maxspeed.add(if (d == null || d.optBoolean("unknown") || d.optBoolean("none") || !d.has("speed")) null
                        else { val v = d.optInt("speed"); if (d.optString("unit") == "mph") (v * 1.609).toInt() else v })
                    }
                }
            }
        }
        return NavRoute(
            points = pts,
            distanceMeters = obj.optDouble("distance", 0.0),
            durationSeconds = obj.optDouble("duration", 0.0),
            typicalSeconds = if (obj.has("duration_typical")) obj.optDouble("duration_typical") else null,
            steps = steps,
            segDurations = if (hasDur) durations.toDoubleArray() else null,
            segCongestion = if (hasCong) congestion else null,
            segMaxspeed = if (hasMax) maxspeed else null,
            summary = summaries.joinToString(" · "),
        )
    }

    private fun parseStep(obj: JSONObject): NavRoute.Step {
        // A missing maneuver becomes an empty object, so the later lookups fall back to their
        // defaults.
        val man = obj.optJSONObject("maneuver") ?: JSONObject()
        val loc = man.optJSONArray("location")
        // Entries that are not objects, or have a blank announcement, are left out.
        val voice = obj.optJSONArray("voiceInstructions")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { v ->
                NavRoute.Voice(v.optDouble("distanceAlongGeometry", 0.0), v.optString("announcement"))
            } }
        }.orEmpty().filter { it.text.isNotBlank() }
        val banners = obj.optJSONArray("bannerInstructions")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { b ->
                val primary = b.optJSONObject("primary") ?: return@mapNotNull null
                val lanes = b.optJSONObject("sub")?.optJSONArray("components")?.let { c ->
                    (0 until c.length()).mapNotNull { ci ->
                        val comp = c.optJSONObject(ci) ?: return@mapNotNull null
                        // Only lane components from the sub block are kept, and every other
                        // component type is dropped.
                        if (comp.optString("type") != "lane") return@mapNotNull null
                        NavRoute.Lane(
                            indications = comp.optJSONArray("directions")
                                ?.let { d -> (0 until d.length()).map { d.optString(it) } }.orEmpty(),
                            active = comp.optBoolean("active"),
                        )
                    }
                }.orEmpty()
                NavRoute.Banner(
                    distanceAlong = b.optDouble("distanceAlongGeometry", 0.0),
                    primary = primary.optString("text"), type = primary.optString("type").takeIf { it.isNotBlank() },
                    modifier = primary.optString("modifier").takeIf { it.isNotBlank() },
                    secondary = b.optJSONObject("secondary")?.optString("text")?.takeIf { it.isNotBlank() },
                    lanes = lanes,
                )
            } }
        }.orEmpty()
        return NavRoute.Step(
            distance = obj.optDouble("distance", 0.0), duration = obj.optDouble("duration", 0.0),
            name = obj.optString("name").takeIf { it.isNotBlank() },
            instruction = man.optString("instruction"), type = man.optString("type"),
            modifier = man.optString("modifier").takeIf { it.isNotBlank() },
            location = RoutePoint(loc?.optDouble(1) ?: 0.0, loc?.optDouble(0) ?: 0.0),
            voice = voice, banners = banners,
        )
    }

    /** Google encoded polyline, precision 6 (Mapbox geometries=polyline6). */
    fun decodePolyline6(encoded: String): List<RoutePoint> {
        var lat = 0L; var lng = 0L; var i = 0
        // The initial capacity assumes about four characters per point.
        val out = ArrayList<RoutePoint>(encoded.length / 4)
        while (i < encoded.length) {
            var result = 0L; var shift = 0
            // Each character minus 63 gives a 5-bit chunk, filled in least significant first. Bit
            // 0x20 marks that another chunk follows.
            do { val b = encoded[i++].code - 63; result = result or ((b and 0x1F).toLong() shl shift); shift += 5 } while (b >= 0x20)
            // The low bit carries the sign: result 3 gives -2 via inv() of 1, and result 4 gives
            // 2.
            val dlat = if ((result and 1L) != 0L) (result shr 1).inv() else result shr 1
            // Values are deltas from the previous point, and result and shift must be reset before
            // the longitude is read.
            lat += dlat; result = 0L; shift = 0
            do { val b = encoded[i++].code - 63; result = result or ((b and 0x1F).toLong() shl shift); shift += 5 } while (b >= 0x20)
            val dlng = if ((result and 1L) != 0L) (result shr 1).inv() else result shr 1
            lng += dlng
            // Precision 6 means dividing by 1e6, so 52500000 becomes 52.5.
            out += RoutePoint(lat / 1e6, lng / 1e6)
        }
        return out
    }
}
