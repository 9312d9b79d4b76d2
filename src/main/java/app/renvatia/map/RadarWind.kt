/*
 * Wind for the rain-radar overlay (RadarWindOverlay): the circle of the map it covers, the grid of
 * places sampled in it, and each place's wind at a given hour from Open-Meteo's forecast, kept in
 * memory per places and hour.
 */
package app.renvatia.map

import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object RadarWind {
    data class Location(val lat: Double, val lng: Double)

    /** A round area of the map: its centre and radius. */
    data class Circle(val center: Location, val radiusKm: Double)

    /** The wind at [location] at [time] (epoch seconds): its speed and the way it blows to. */
    data class Sample(val location: Location, val time: Long, val speedKmh: Double, val toDegrees: Double) {
        /** Too light to draw an arrow for. */
        val calm: Boolean get() = speedKmh < CALM_KMH
    }

    const val CALM_KMH = 2.0
    private const val DEFAULT_RADIUS_KM = 25.0
    private const val FORECAST = "https://api.open-meteo.com/v1/forecast"
    private val http = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    private val cache = object : LinkedHashMap<String, List<Sample>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<Sample>>) = size > 16
    }

    private fun km(a: Location, b: Location): Double =
        RoadRoute.metres(doubleArrayOf(a.lng, a.lat), doubleArrayOf(b.lng, b.lat)) / 1000

    /** The circle holding [center] (the nearest one's centre wins), else one around [center]; null without a centre. */
    fun selectCircle(circles: List<Circle>, center: Location?): Circle? {
        center ?: return null
        return circles.filter { km(it.center, center) <= it.radiusKm }.minByOrNull { km(it.center, center) }
            ?: Circle(center, DEFAULT_RADIUS_KM)
    }

    /** The circle's centre and eight places around it at two thirds of its radius. */
    fun locations(circle: Circle): List<Location> {
        val r = circle.radiusKm * 2 / 3
        val dLat = r / 111.0
        val dLng = r / (111.0 * cos(Math.toRadians(circle.center.lat)).coerceAtLeast(0.01))
        return listOf(circle.center) + (0 until 8).map { i ->
            val a = Math.toRadians(i * 45.0)
            Location(circle.center.lat + dLat * cos(a), circle.center.lng + dLng * kotlin.math.sin(a))
        }
    }

    /** The start of the hour holding [epochSeconds]. */
    fun hourFor(epochSeconds: Long): Long = epochSeconds - Math.floorMod(epochSeconds, 3600L)

    private fun key(locations: List<Location>, hour: Long) =
        locations.joinToString(";") { String.format(Locale.US, "%.3f,%.3f", it.lat, it.lng) } + "@$hour"

    /** Samples fetched before for these places and hour. */
    fun cached(locations: List<Location>, hour: Long): List<Sample>? = synchronized(cache) { cache[key(locations, hour)] }

    /** Each place's wind at [hour]; null when the forecast can't be had or lacks that hour. */
    suspend fun fetch(locations: List<Location>, hour: Long): List<Sample>? = withContext(Dispatchers.IO) {
        runCatching {
            val url = FORECAST + "?latitude=" + locations.joinToString(",") { String.format(Locale.US, "%.4f", it.lat) } +
                "&longitude=" + locations.joinToString(",") { String.format(Locale.US, "%.4f", it.lng) } +
                "&hourly=wind_speed_10m,wind_direction_10m&wind_speed_unit=kmh&timeformat=unixtime&forecast_days=2&past_days=1"
            val body = http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                check(r.isSuccessful) { "wind HTTP ${r.code}" }
                r.body?.string().orEmpty()
            }
            // One place answers with an object, several with a list of them in the same order.
            val replies = body.trimStart().let { if (it.startsWith("[")) JSONArray(it) else JSONArray().put(JSONObject(it)) }
            locations.mapIndexed { i, loc ->
                val hourly = replies.getJSONObject(i).getJSONObject("hourly")
                val at = (0 until hourly.getJSONArray("time").length()).first { hourly.getJSONArray("time").getLong(it) == hour }
                // The forecast gives where the wind comes from; the arrow points where it goes.
                val from = hourly.getJSONArray("wind_direction_10m").getDouble(at)
                Sample(loc, hour, hourly.getJSONArray("wind_speed_10m").getDouble(at), (from + 180) % 360)
            }
        }.getOrNull()?.also { synchronized(cache) { cache[key(locations, hour)] = it } }
    }
}
