/*
 * Drains the local queue of GPS points to an HTTP ingest endpoint. flush takes a non-blocking lock
 * and purges points that belong to no account or to an expired account. It then picks the current
 * user's pending points whose backoff has elapsed, resolves the token and device id once, and
 * posts the points in chunks. Each response decides whether a chunk is deleted or kept with its
 * retry count raised, and a 401 gets one forced token refresh and repost. Successful bodies update
 * the stored liveUntil value, which liveUntil and serverUrl read back from the same "gps_settings"
 * preferences.
 */
package app.renvatia.net

import android.content.Context
import android.os.Build
import app.renvatia.LogBus
import app.renvatia.data.GpsPoint
import app.renvatia.data.Repository
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.sync.Mutex
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object Uploader {

    /**
     * Upper bound on points per POST: 450 ready points go out as chunks of 200, 200 and 50.
     */
    private const val BATCH = 200

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    // Serializes flushes: a trigger arriving while a flush is running is skipped.
    private val flushLock = Mutex()

    /**
     * Computed once, on first use of the object; trim drops the leading or trailing space left
     * when one Build field is empty.
     */
    private val deviceName: String =
        "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    // Exponential backoff for points that previously failed: 30s << (retryCount-1),
    // capped at 1h. retryCount 0 = first attempt, always due.
    private fun isReadyForRetry(point: GpsPoint, now: Long): Boolean {
        if (point.retryCount == 0) return true
        // Worked values: retryCount 1 gives 30,000 ms and retryCount 3 gives 120,000 ms. From
        // retryCount 7 upward the shift stays at 6, which gives 1,920,000 ms and keeps the shift
        // from growing without bound.
        val backoff = min(
            30_000L shl (point.retryCount - 1).coerceAtMost(6),
            3_600_000L,
        )
        // now is read once at the start of flush, so every point in one flush is judged against
        // the same instant.
        return now - point.lastAttemptMs >= backoff
    }

    /**
     * Device-configuration errors the server may report in the body of a 2xx
     * response.
     */
    private fun isDeviceError(error: String): Boolean =
        error.startsWith("gps_device_") || error == "gps_default_required"

    // Extract the FIRST device-error from a 2xx body — single posts answer
    // {"error":"…"}, batches {"results":[{"error":"…"},…]}. Unparseable bodies
    // yield null.
    private fun errorOf(body: String): String? {
        // An empty or non-object body, such as the body of a 204, makes the JSONObject constructor
        // throw, and the catch turns that into null.
        return try {
            val json = JSONObject(body)
            // optString returns an empty string when the key is missing, and isDeviceError rejects
            // an empty string, so control falls through to the results array.
            val top = json.optString("error")
            if (isDeviceError(top)) return top
            val results = json.optJSONArray("results") ?: return null
            for (i in 0 until results.length()) {
                // Entries that are not objects are skipped rather than ending the scan.
                val error = results.optJSONObject(i)?.optString("error") ?: continue
                if (isDeviceError(error)) return error
            }
            null
        } catch (_: Throwable) {
            null
        }
    }

    // One POST attempt → (httpCode, body). -1 means a network/IO exception.
    private fun post(
        context: Context,
        list: List<GpsPoint>,
        token: String,
        deviceId: String,
    ): Pair<Int, String> {
        // Looked up on every post call; a failed lookup or a null versionName both become
        // "unknown".
        val appVersion = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "unknown"

        val body = if (list.size == 1) {
            PayloadBuilder.build(deviceId, list[0])               // single point → plain object
        } else {
            // Each payload string is parsed back into a JSONObject, so the array holds nested
            // objects rather than quoted strings.
            JSONObject().put(                                      // batch → { "points": [...] }
                "points",
                JSONArray(list.map { JSONObject(PayloadBuilder.build(deviceId, it)) }),
            ).toString()
        }
        val request = Request.Builder()
            .url(serverUrl(context))
            .header("Authorization", "Bearer $token")
            .header("x-device-key", DeviceRegistry.identityKey(context))
            .header("x-device-name", deviceName)
            .header("x-platform", "android")
            .header("x-app-version", appVersion)
            .post(body.toRequestBody(JSON))
            .build()
        // use closes the response. Any exception becomes -1 with an empty body, which flush treats
        // as a transient failure that ends the flush.
        return try {
            client.newCall(request).execute().use { resp -> resp.code to (resp.body?.string() ?: "") }
        } catch (e: Exception) {
            -1 to ""
        }
    }

    // The ingest response carries the account's `liveUntil` (ISO or null);
    // remember it as epoch-ms (0 when absent or unparseable).
    private fun rememberLive(context: Context, body: String) {
        // A body that is not a JSON object, or one without the key, leaves the stored value
        // untouched.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return
        if (!json.has("liveUntil")) return
        val iso = json.optString("liveUntil")
        // optString renders a JSON null as the text "null", hence that comparison; an unparseable
        // timestamp also stores 0.
        val until = if (iso.isNullOrBlank() || iso == "null") 0L
        else runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(0L)
        context.getSharedPreferences("gps_settings", Context.MODE_PRIVATE)
            .edit().putLong("live_until", until).apply()
    }

    suspend fun flush(context: Context, repository: Repository = Repository(context)) {
        // A false result means another flush holds the lock, and this call returns at once instead
        // of waiting. Because this return comes before try, unlock runs only after a successful
        // lock.
        if (!flushLock.tryLock()) return
        try {
            val now = System.currentTimeMillis()

            // Every early return below still passes through finally, so the lock is always
            // released.
            val userId = RenvaTiaAuth.userId(context) ?: return
            repository.dropUnowned()
            // Points of an account whose session expired are purged unless that
            // account is the current one.
            val expired = RenvaTiaAuth.expiredOwner(context)
            if (expired != null) {
                if (expired != userId) repository.dropOwner(expired)
                RenvaTiaAuth.clearExpiredOwner(context)
            }

            val ready = repository.getPending(userId).filter { isReadyForRetry(it, now) }
            if (ready.isEmpty()) return

            // Identity is resolved once per flush, never per point.
            var token = RenvaTiaAuth.accessToken(context) ?: run {
                LogBus.log("NET", "${ready.size} queued — not signed in to tracker.example")
                return
            }
            val registered = DeviceRegistry.ownDeviceId(context)
            if (registered.isFailure) {
                LogBus.log("NET", "device registration failed; queue retained")
                return
            }
            val deviceId = registered.getOrThrow()
            // The account can have changed while the device was being resolved;
            // the queue is then left for a later flush.
            if (RenvaTiaAuth.userId(context) != userId) return

            var sent = 0
            var deferred = 0

            for (batch in ready.chunked(BATCH)) {
                // Stop if the signed-in account changed mid-flush.
                if (RenvaTiaAuth.userId(context) != userId) break
                val ids = batch.map { it.id }

                // Destructured into vars so the retry result can overwrite both values.
                var (status, body) = post(context, batch, token, deviceId)

                // On 401, force a token refresh and retry once; without a fresh
                // token the batch is kept for a later flush.
                if (status == 401) {
                    val refreshed =
                        if (RenvaTiaAuth.refreshForce(context)) RenvaTiaAuth.accessToken(context) else null
                    if (refreshed == null) {
                        // break leaves later batches untouched: their retry counts are not raised
                        // and they are not counted as deferred.
                        repository.incrementRetryAll(ids)
                        deferred += batch.size
                        break
                    }
                    token = refreshed
                    val retry = post(context, batch, token, deviceId)
                    status = retry.first
                    body = retry.second
                }

                when {
                    // 400 and 422 are permanent rejections for this payload:
                    // drop and log them.
                    status == 400 || status == 422 -> {
                        // These points are removed and counted as neither sent nor deferred, so
                        // only the log records them.
                        repository.deleteAll(ids)
                        LogBus.log("NET", "batch rejected ($status): ${body.take(120)}")
                    }

                    // success — 204 or 200..202
                    status == 204 || status in 200..202 -> {
                        // The points are deleted before the body is checked, so a device error in
                        // a 2xx response still drops the batch.
                        repository.deleteAll(ids)
                        rememberLive(context, body)
                        // A device error in the body is logged instead of
                        // counting the batch as sent.
                        val error = errorOf(body)
                        if (error != null) {
                            LogBus.log("NET", "GPS rejected: $error")
                        } else {
                            sent += batch.size
                        }
                    }

                    // keep + retry any other status; a network error (-1), 5xx
                    // or 429 also ends this flush.
                    else -> {
                        repository.incrementRetryAll(ids)
                        deferred += batch.size
                        // Other codes, such as 403 or 404, defer only this batch, and the loop
                        // moves on to the next one.
                        if (status == -1 || status >= 500 || status == 429) break
                    }
                }
            }
            if (sent > 0 || deferred > 0) {
                // For example, 200 sent and 50 deferred log "sent 200 · kept 50 (will retry)". A
                // flush where only rejections occurred logs no summary.
                LogBus.log("NET", "sent $sent" + if (deferred > 0) " · kept $deferred (will retry)" else "")
            }
        } finally {
            flushLock.unlock()
        }
    }

    // Epoch-ms stored from the last ingest response (0 ⇒ none).
    fun liveUntil(ctx: Context): Long =
        ctx.getSharedPreferences("gps_settings", Context.MODE_PRIVATE).getLong("live_until", 0L)

    // Ingest endpoint. A non-blank stored override is used only when the
    // origin may be overridden; otherwise the default endpoint applies.
    fun serverUrl(ctx: Context): String {
        val stored = ctx.getSharedPreferences("gps_settings", Context.MODE_PRIVATE)
            .getString("server_url", null)
        // stored is non-null whenever usable is true, so the !! below cannot throw.
        val usable = stored != null && stored.isNotBlank() &&
            RenvaTiaAuth.canOverrideOrigin(ctx)
        return if (usable) stored!! else "https://api.tracker.example/v1/ingest/gps"
    }
}
