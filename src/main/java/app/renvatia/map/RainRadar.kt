/*
 * Rain-radar frames for the map overlays: the manifest lists the recent radar frames, each with a
 * raster tile address ({z}/{x}/{y}) that a map layer can draw.
 */
package app.renvatia.map

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object RainRadar {
    /** One radar picture: its time (epoch seconds) and its tile address template. */
    data class Frame(val time: Long, val tiles: String)

    /** The frames on offer, oldest first; [latest] is the newest. */
    data class Manifest(val frames: List<Frame>) {
        val latest: Frame? get() = frames.lastOrNull()
    }

    private const val MANIFEST_URL = "https://api.rainviewer.com/public/weather-maps.json"
    private val http = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()

    /** Fetches the manifest; throws on a network or format failure. */
    suspend fun manifest(): Manifest = withContext(Dispatchers.IO) {
        val body = http.newCall(Request.Builder().url(MANIFEST_URL).build()).execute().use { r ->
            check(r.isSuccessful) { "radar manifest HTTP ${r.code}" }
            r.body?.string().orEmpty()
        }
        val root = JSONObject(body)
        val host = root.getString("host")
        val past = root.getJSONObject("radar").getJSONArray("past")
        Manifest((0 until past.length()).map { i ->
            val f = past.getJSONObject(i)
            // 256 px tiles, colour scheme 2, smoothed, with snow.
            Frame(f.getLong("time"), host + f.getString("path") + "/256/{z}/{x}/{y}/2/1_1.png")
        })
    }
}
