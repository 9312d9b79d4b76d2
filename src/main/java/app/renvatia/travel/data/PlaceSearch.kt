/*
 * Online place search through Mapbox's Search Box API (with MapboxConfig.TOKEN). Suggestions while
 * typing carry no position: they share a session token with the retrieve that resolves the picked
 * one. A full search and a category search answer with positions at once; a category search along a
 * route looks in the route's box and keeps the places within 1 km of the route, nearest along it
 * first. Places come back as PoiRepository.Poi: the Thai name, the address as the second line, the
 * kind, and the distance from the device (along the route, for a route search). A failed call gives
 * an empty list, so the search screen falls back to the offline places.
 */
package app.renvatia.travel.data

import android.content.Context
import android.location.Location
import android.location.LocationManager
import app.renvatia.map.MapboxConfig
import app.renvatia.net.LiveFix
import app.renvatia.travel.engine.RouteEngine.RoutePoint
import app.renvatia.travel.util.AppLog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.cos
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PlaceSearch {
    /** The search's category chips, with Mapbox's category id. */
    enum class Category(val id: String) {
        FUEL("gas_station"), COFFEE("cafe"), FOOD("restaurant"), SHOP("convenience_store"), PARKING("parking_lot"), EV("charging_station"),
    }

    private const val BASE = "https://api.mapbox.com/search/searchbox/v1/"
    private const val CORRIDOR_M = 1_000.0

    /** Suggestions for [query] near the device; each needs [resolve] for its position. */
    suspend fun suggest(ctx: Context, query: String, session: String): List<PoiRepository.Poi> =
        call("suggest", near(ctx) + mapOf("q" to query, "session_token" to session)) { j ->
            j.optJSONArray("suggestions")?.let { a -> (0 until a.length()).map { poi(a.getJSONObject(it), 0.0, 0.0) } }.orEmpty()
        }

    /** Places matching [query], with their positions. */
    suspend fun search(ctx: Context, query: String): List<PoiRepository.Poi> =
        call("forward", near(ctx) + mapOf("q" to query), ::features)

    /** Places of [category] near the device, or along [along] when a route is given. */
    suspend fun category(ctx: Context, category: Category, along: List<RoutePoint>? = null): List<PoiRepository.Poi> {
        val route = along?.takeIf { it.size >= 2 }
            ?: return call("category/${category.id}", near(ctx) + mapOf("limit" to "25"), ::features)
        // The route's box, widened by about a kilometre.
        val box = listOf(route.minOf { it.lon } - 0.01, route.minOf { it.lat } - 0.01, route.maxOf { it.lon } + 0.01, route.maxOf { it.lat } + 0.01)
        return call("category/${category.id}", mapOf("bbox" to box.joinToString(",") { "%.5f".format(Locale.US, it) }, "limit" to "25"), ::features)
            .mapNotNull { p -> alongRoute(route, p.lat, p.lon)?.let { p.copy(distanceM = it) } }
            .sortedBy { it.distanceM }
    }

    /** [poi] with its position: a suggestion is looked up under the same [session]; null when that fails. */
    suspend fun resolve(poi: PoiRepository.Poi, session: String): PoiRepository.Poi? {
        if (poi.mapboxId == null || poi.lat != 0.0 || poi.lon != 0.0) return poi
        return call("retrieve/${poi.mapboxId}", mapOf("session_token" to session), ::features).firstOrNull()
            ?.let { it.copy(distanceM = poi.distanceM) }
    }

    private suspend fun call(path: String, params: Map<String, String>, read: (JSONObject) -> List<PoiRepository.Poi>) =
        withContext(Dispatchers.IO) {
            runCatching {
                val query = (params + mapOf("language" to "th", "access_token" to MapboxConfig.TOKEN)).entries
                    .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
                val conn = (URL("$BASE$path?$query").openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 15000 }
                try {
                    check(conn.responseCode in 200..299) { "search ${conn.responseCode}" }
                    read(JSONObject(conn.inputStream.bufferedReader().readText()))
                } finally { conn.disconnect() }
            }.onFailure { AppLog.w("NAV", "place search $path: ${it.message}") }.getOrDefault(emptyList())
        }

    private fun features(j: JSONObject): List<PoiRepository.Poi> = j.optJSONArray("features")?.let { a ->
        (0 until a.length()).map { i ->
            val f = a.getJSONObject(i)
            val c = f.getJSONObject("geometry").getJSONArray("coordinates")
            poi(f.getJSONObject("properties"), c.getDouble(1), c.getDouble(0))
        }
    }.orEmpty()

    private fun poi(p: JSONObject, lat: Double, lon: Double) = PoiRepository.Poi(
        name = p.optString("full_address").ifBlank { p.optString("place_formatted") },
        nameTh = p.optString("name"), lat = lat, lon = lon, category = PoiRepository.PoiCategory.PLACE,
        kind = p.optJSONArray("poi_category")?.optString(0)?.takeIf { it.isNotBlank() },
        distanceM = if (p.has("distance")) p.getDouble("distance") else null,
        mapboxId = p.optString("mapbox_id").takeIf { it.isNotBlank() },
    )

    private fun near(ctx: Context): Map<String, String> =
        lastFix(ctx)?.let { mapOf("proximity" to "%.6f,%.6f".format(Locale.US, it.lon, it.lat)) }.orEmpty()

    /**
     * How far along [route] (metres from its start) the point nearest to [lat], [lon] lies, or null
     * when the place is more than 1 km off the route.
     */
    internal fun alongRoute(route: List<RoutePoint>, lat: Double, lon: Double): Double? {
        // Metres on a local flat projection, fine at corridor scale.
        val k = cos(Math.toRadians(lat))
        fun x(p: RoutePoint) = (p.lon - lon) * 111_320.0 * k
        fun y(p: RoutePoint) = (p.lat - lat) * 110_540.0
        var done = 0.0
        var best: Pair<Double, Double>? = null  // distance off the route, distance along it
        for ((a, b) in route.zipWithNext()) {
            val dx = x(b) - x(a); val dy = y(b) - y(a)
            val len = hypot(dx, dy)
            val t = if (len == 0.0) 0.0 else ((-x(a)) * dx + (-y(a)) * dy).div(len * len).coerceIn(0.0, 1.0)
            val off = hypot(x(a) + t * dx, y(a) + t * dy)
            if (best == null || off < best.first) best = off to done + t * len
            done += len
        }
        return best?.takeIf { it.first <= CORRIDOR_M }?.second
    }
}

/** The device's position: the app's latest tracked fix, else the system's last known one. */
internal fun lastFix(ctx: Context): RoutePoint? {
    LiveFix.fix.value?.let { return RoutePoint(it.lat, it.lng) }
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .mapNotNull { runCatching<Location?> { lm.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time }?.let { RoutePoint(it.latitude, it.longitude) }
}
