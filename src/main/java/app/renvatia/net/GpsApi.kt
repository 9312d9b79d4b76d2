/*
 * Fetches a device's GPS track from the backend over HTTP and turns the JSON reply into the
 * Device, Point and Track data classes. track builds the URL from the configured base URL plus
 * optional query filters, sends an authenticated GET on the IO dispatcher, and maps the "devices"
 * and "points" arrays through toDevice and parsePoint. Every error, including HTTP failures raised
 * as ApiException, comes back inside a failed Result instead of being thrown. One OkHttp client
 * with fixed timeouts is shared by all calls.
 */
package app.renvatia.net

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Client for the RenvaTia GPS-tracking endpoints. */
object GpsApi {

    /**
     * Built once and reused for every request; a connect attempt waits at most 15 seconds and each
     * read at most 20.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** A connected device, as listed in a [Track]. */
    data class Device(
        val id: String,
        val label: String,
        val name: String?,
        val lastLatitude: Double?,
        val lastLongitude: Double?,
        val lastSeenAt: String?,
        val lastBattery: Double?,
        val lastIsCharging: Boolean,
        val platform: String? = null,
        val lastGpsTimestamp: String? = null,
        val lastActivityType: String? = null,
        val isDefault: Boolean = false,
    ) {
        /** Name shown in the picker: the custom name (or the label), followed by the id. */
        val displayName: String get() = "${name?.trim()?.takeIf { it.isNotBlank() } ?: label} \u00b7 $id"
    }

    /** One sampled location fix. */
    data class Point(
        val id: Long = 0,
        val lat: Double,
        val lng: Double,
        val speed: Double,
        val battery: Double,
        val accuracy: Double,
        val activityType: String,
        val at: String,
        val heading: Double? = null,
        val altitude: Double? = null,
        val isCharging: Boolean = false,
    )

    /** The track for a device: optional devices-list + points. */
    data class Track(
        val devices: List<Device>,
        val points: List<Point>,
        val total: Int = points.size,
    )

    /**
     * Picks the error text from a failed response: the "message" field if non-blank, else "error",
     * else "HTTP <code>". A body that is not a JSON object, such as an HTML page on a 502, falls
     * through to "HTTP 502".
     */
    private fun message(body: String, code: Int): String = runCatching {
        val j = JSONObject(body)
        j.optString("message").ifBlank { j.optString("error").ifBlank { "HTTP $code" } }
    }.getOrElse { "HTTP $code" }

    /**
     * A missing array gives an empty list, so an absent "devices" or "points" key yields no
     * entries rather than a failure. getJSONObject throws if an element is not an object, and that
     * fails the whole track call.
     */
    private fun JSONArray?.objects(): List<JSONObject> =
        this?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } ?: emptyList()

    /**
     * Blank strings and the literal text "null" become null, and optDouble's NaN for a missing or
     * non-numeric value also becomes null, so a device that has never reported shows no position.
     */
    private fun JSONObject.toDevice(): Device = Device(
        id = optString("id"),
        label = optString("deviceKey"),
        name = optString("name").takeIf { it.isNotBlank() && it != "null" },
        lastLatitude = optDouble("lastLatitude").takeIf { !it.isNaN() },
        lastLongitude = optDouble("lastLongitude").takeIf { !it.isNaN() },
        lastSeenAt = optString("lastSeenAt").takeIf { it.isNotBlank() && it != "null" },
        lastBattery = optDouble("lastBattery").takeIf { !it.isNaN() },
        lastIsCharging = optBoolean("lastIsCharging", false),
        platform = stringOrNull("platform"),
        lastGpsTimestamp = stringOrNull("lastGpsTimestamp"),
        lastActivityType = stringOrNull("lastActivityType"),
        isDefault = optBoolean("isDefault", false),
    )

    /**
     * Unlike toDevice, the core numbers are not filtered, so a missing lat or speed stays NaN.
     * Only heading and altitude become null, for NaN and for infinity alike. A missing id gives 0
     * and a missing activityType gives "unknown".
     */
    fun parsePoint(o: JSONObject): Point = Point(
        id = o.optLong("id"),
        lat = o.optDouble("lat"),
        lng = o.optDouble("lng"),
        speed = o.optDouble("speed"),
        battery = o.optDouble("battery"),
        accuracy = o.optDouble("accuracy"),
        activityType = o.optString("activityType", "unknown"),
        at = o.optString("at"),
        heading = o.optDouble("heading").takeIf { !it.isNaN() && !it.isInfinite() },
        altitude = o.optDouble("altitude").takeIf { !it.isNaN() && !it.isInfinite() },
        isCharging = o.optBoolean("isCharging", false),
    )

    /**
     * Fetch the GPS track. When [withDevices] is true (first load), also returns the
     * authenticated user's devices for the picker; subsequent refreshes pass false to skip it.
     */
    suspend fun track(
        context: Context,
        deviceKey: String? = null,
        start: String? = null,
        end: String? = null,
        cursor: String? = null,
        activityType: String? = null,
        withDevices: Boolean = true,
    ): Result<Track> = withContext(Dispatchers.IO) {
        // Catches network errors, JSON errors and the ApiException thrown below, returning each as
        // Result.failure.
        runCatching {
            // A malformed base URL makes toHttpUrl throw, and that also ends up as a failed
            // Result.
            val base = RenvaTiaAuth.apiBase(context)
            val url = base.toHttpUrl().newBuilder().apply {
                addPathSegment("api"); addPathSegment("gps"); addPathSegment("track")
                deviceKey?.let { addQueryParameter("d", it) }
                start?.let { addQueryParameter("time_start", it) }
                end?.let { addQueryParameter("time_end", it) }
                cursor?.let { addQueryParameter("cursor", it) }
                activityType?.let { addQueryParameter("activityType", it) }
                // Without this parameter the server sends no devices, so the returned list is
                // empty.
                if (withDevices) addQueryParameter("include", "devices")
            }.build()

            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer ${RenvaTiaAuth.accessToken(context)}")
                .get()
                .build()

            // execute blocks the calling thread, which is why the call runs on Dispatchers.IO; use
            // closes the response. The body is read first so the error paths can use it.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()

                // A 401 refreshes the session (RenvaTiaAuth.refresh) before failing, and uses a fixed message
                // instead of the server's text.
                if (response.code == 401) {
                    RenvaTiaAuth.refresh(context)
                    throw ApiClient.ApiException(
                        response.code, "http_401",
                        "Session expired — sign in from the RenvaTia app.",
                    )
                }
                if (!response.isSuccessful) throw ApiClient.ApiException(response.code, "http_${response.code}", message(body, response.code))

                // A successful response whose body is not a JSON object throws here and returns as
                // a failure.
                val json = JSONObject(body)

                // devices — only returned when include=devices was requested.
                val devices = json.optJSONArray("devices").objects().map { it.toDevice() }

                val points = json.optJSONArray("points").objects().map { parsePoint(it) }

                // If the server omits "total", the count of points received is used; for example,
                // 40 parsed points give a total of 40.
                Track(devices = devices, points = points, total = json.optInt("total", points.size))
            }
        }
    }
}
