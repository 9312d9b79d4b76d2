/*
 * Turns the server's JSON replies for the market watchlist, market sections, symbol search, hourly
 * weather and reverse geocoding into immutable Kotlin data classes. Each public suspend function
 * makes one ApiClient call and then parses the reply, so no state is kept between calls. The
 * watchlist round-trips through a pair of functions: list reads entries tagged by "kind", and json
 * writes the same shape back. Two private helpers at the end turn missing, null or non-numeric
 * JSON numbers into Kotlin nulls instead of NaN.
 */
package app.renvatia.net

import android.content.Context
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Watchlist, market fetch, symbol search and home weather over the network. */
object DayApi {
    data class SymbolHit(val symbol: String, val name: String, val exchange: String, val group: String, val flag: String)

    // ── Watchlist ──
    sealed interface Watch {
        data object Ptt : Watch
        data object GoldThai : Watch
        data class Quote(val group: String, val symbol: String, val name: String, val sub: String? = null, val flag: String? = null) : Watch
        data class Fx(val base: String, val quote: String) : Watch
    }

    data class WatchList(val entries: List<Watch>, val custom: Boolean, val currencies: List<String>)

    /**
     * Entries whose "kind" is not one of the four known tags are dropped rather than failing the
     * whole list. When the reply has no "currencies" array, the list falls back to THB and USD.
     */
    private fun list(obj: JSONObject): WatchList = WatchList(
        entries = obj.objects("entries").mapNotNull { o ->
            when (o.optString("kind")) {
                "ptt" -> Watch.Ptt
                "goldThai" -> Watch.GoldThai
                "quote" -> Watch.Quote(
                    o.optString("group"), o.optString("symbol"), o.optString("name"),
                    o.stringOrNull("sub"), o.stringOrNull("flag"),
                )
                "fx" -> Watch.Fx(o.optString("base"), o.optString("quote"))
                else -> null
            }
        },
        custom = obj.optBoolean("custom"),
        currencies = obj.optJSONArray("currencies")?.let { a -> (0 until a.length()).map { a.optString(it) } }
            ?: listOf("THB", "USD"),
    )

    /**
     * Writes the same "kind" tags and keys that list reads. For a Quote, "sub" and "flag" are left
     * out when null, so list reads them back as null again.
     */
    private fun json(w: Watch): JSONObject = when (w) {
        Watch.Ptt -> JSONObject().put("kind", "ptt")
        Watch.GoldThai -> JSONObject().put("kind", "goldThai")
        is Watch.Quote -> JSONObject().put("kind", "quote")
            .put("group", w.group).put("symbol", w.symbol).put("name", w.name)
            .also { o -> w.sub?.let { o.put("sub", it) }; w.flag?.let { o.put("flag", it) } }
        is Watch.Fx -> JSONObject().put("kind", "fx").put("base", w.base).put("quote", w.quote)
    }

    suspend fun watch(context: Context): WatchList = list(ApiClient.get(context, "/api/market/watch"))

    /**
     * Sends the complete list under "entries", not a diff. The server's reply is parsed as the new
     * WatchList, so callers should use the return value instead of their local copy.
     */
    suspend fun saveWatch(context: Context, entries: List<Watch>): WatchList {
        val body = JSONObject().put("entries", JSONArray(entries.map { json(it) }))
        return list(ApiClient.put(context, "/api/market/watch", body))
    }

    suspend fun resetWatch(context: Context): WatchList = list(ApiClient.delete(context, "/api/market/watch"))

    /**
     * The query is URL-encoded as UTF-8, so spaces and non-ASCII text such as Thai names reach the
     * server intact.
     */
    suspend fun searchSymbols(context: Context, q: String): List<SymbolHit> =
        ApiClient.get(context, "/api/market/search?q=${URLEncoder.encode(q, "UTF-8")}")
            .objects("results").map { o ->
                SymbolHit(o.optString("symbol"), o.optString("name"), o.optString("exchange"), o.optString("group"), o.optString("flag"))
            }

    // ── Market ──
    data class Item(
        val id: String, val label: String, val sub: String?, val flag: String?,
        val currency: String?, val value: Double?, val alt: Double?, val changePct: Double?,
        val series: List<Double>, val prevClose: Double?,
    )

    data class Section(val key: String, val items: List<Item>)
    data class Market(val fetchedAt: Long, val sections: List<Section>)

    /**
     * Missing or non-numeric prices become null through num. In series, however, null points are
     * removed, so its indices need not match any other array.
     */
    suspend fun market(context: Context): Market {
        val obj = ApiClient.get(context, "/api/market")
        return Market(
            fetchedAt = obj.optLong("fetchedAt"),
            sections = obj.objects("sections").map { s ->
                Section(
                    key = s.optString("key"),
                    items = s.objects("items").map { o ->
                        Item(
                            id = o.optString("id"), label = o.optString("label"),
                            sub = o.stringOrNull("sub"), flag = o.stringOrNull("flag"),
                            currency = o.stringOrNull("currency"),
                            value = o.num("value"), alt = o.num("alt"), changePct = o.num("changePct"),
                            series = o.optJSONArray("series")?.doubles()?.filterNotNull() ?: emptyList(),
                            prevClose = o.num("prevClose"),
                        )
                    },
                )
            },
        )
    }

    // ── Weather ──
    data class Weather(
        val lat: Double, val lng: Double,
        val hours: List<String>,
        val temperature: List<Double?>,
        val feelsLike: List<Double?>,
        val humidity: List<Double?>,
        val rainChance: List<Double?>,
        val weatherCode: List<Int?>,
        val wind: List<Double?>,
        val pm25: List<Double?>,
        val aqi: List<Double?>,
    )

    suspend fun weather(context: Context, lat: Double?, lng: Double?): Weather {
        /**
         * The coordinates go into the query only when both are present; otherwise the server picks
         * the location. Locale.US keeps the decimal separator a dot and rounds to four places,
         * e.g. 13.75633 becomes "13.7563".
         */
        val query = if (lat != null && lng != null) String.format(Locale.US, "?lat=%.4f&lng=%.4f", lat, lng) else ""
        val obj = ApiClient.get(context, "/api/home/weather$query")
        /**
         * The hourly lists come from separate arrays and are not checked to have equal lengths.
         * Because doubles keeps null slots, each index still lines up with the same position in
         * hours.
         */
        return Weather(
            lat = obj.optDouble("lat"), lng = obj.optDouble("lng"),
            hours = obj.optJSONArray("hours")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
            temperature = obj.optJSONArray("temperature")?.doubles() ?: emptyList(),
            feelsLike = obj.optJSONArray("feelsLike")?.doubles() ?: emptyList(),
            humidity = obj.optJSONArray("humidity")?.doubles() ?: emptyList(),
            rainChance = obj.optJSONArray("rainChance")?.doubles() ?: emptyList(),
            weatherCode = obj.optJSONArray("weatherCode")?.doubles()?.map { it?.toInt() } ?: emptyList(),
            wind = obj.optJSONArray("wind")?.doubles() ?: emptyList(),
            pm25 = obj.optJSONArray("pm25")?.doubles() ?: emptyList(),
            aqi = obj.optJSONArray("aqi")?.doubles() ?: emptyList(),
        )
    }

    /** Place name for a coordinate, or null when it is blank or the lookup fails. */
    suspend fun placeName(context: Context, lat: Double, lng: Double): String? = runCatching {
        val obj = ApiClient.get(context, String.format(Locale.US, "/api/gps/geocode?lat=%.5f&lng=%.5f", lat, lng))
        // If name and locality are equal, distinct keeps only one of them, so "X" and "X" give "X"
        // while "X" and "Y" give "X, Y". When both are absent, the empty join becomes null through
        // takeIf.
        listOfNotNull(obj.stringOrNull("name"), obj.stringOrNull("locality"))
            .distinct().joinToString(", ").takeIf { it.isNotBlank() }
    }.getOrNull()

    // ── helpers ──
    private fun JSONObject.num(key: String): Double? = if (isNull(key) || !has(key)) null else optDouble(key).takeUnless { it.isNaN() }

    /**
     * Each slot becomes null when the entry is JSON null or cannot be read as a number, so the
     * result always has the array's length.
     */
    private fun JSONArray.doubles(): List<Double?> =
        (0 until length()).map { i -> if (isNull(i)) null else optDouble(i).takeUnless { it.isNaN() } }
}
