/*
 * Talks to the account's /v1/devices endpoint to list the account's devices, mark one as default
 * and register this phone, caching the results in SharedPreferences. Every network call first
 * reads the signed-in user id and bearer token, runs a blocking request on Dispatchers.IO, and
 * discards the response if the user id changed during the call. accountKey suffixes stored keys
 * with the current user id, so each account keeps its own this-device id, identity binding and
 * default device. ownDeviceId reuses a cached id only while identityKey still matches the binding
 * saved at registration, and otherwise calls register, which may call list to find an older id.
 */
package app.renvatia.net

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import app.renvatia.LogBus
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Registers this phone as a device of the signed-in account and keeps track of the account's default device.
 */
object DeviceRegistry {
    /**
     * Keys in PREFS are account-scoped through accountKey, except KEY_SELECTED, which is unscoped:
     * register reads it as a fallback legacy id and removes it after a successful registration.
     */
    private const val PREFS = "gps_settings"
    private const val KEY_SELECTED = "selected_device_id"
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * One shared client, so each blocking execute call is bounded by the 15-second connect and
     * read timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Built only by toDevice: optional text fields are null when the server sends a blank or the
     * literal "null", and coordinates and battery are null when they are absent or not numeric.
     */
    data class Device(
        val id: String,
        val label: String,
        val name: String?,
        val platform: String?,
        val lastSeenAt: String?,
        val createdAt: String,
        val lastLatitude: Double? = null,
        val lastLongitude: Double? = null,
        val lastBattery: Double? = null,
        val isDefault: Boolean = false,
        /** False once the device was switched off (its points are no longer taken). */
        val isEnabled: Boolean = true,
    ) {
        // For example, name "  " with platform "android" and id "abc" gives "android · abc", and a
        // null name with a null platform gives "Device · abc".
        val displayName: String get() =
            ((name?.trim()?.takeIf(String::isNotBlank)) ?: platform ?: "Device") + " · $id"
    }

    /**
     * As a side effect, this overwrites the cached default with the first device flagged
     * isDefault, or clears it when no device is flagged.
     */
    suspend fun list(context: Context): Result<List<Device>> = withContext(Dispatchers.IO) {
        val userId = RenvaTiaAuth.userId(context) ?: return@withContext Result.failure(IllegalStateException("Sign in first"))
        val token = RenvaTiaAuth.accessToken(context) ?: return@withContext Result.failure(IllegalStateException("ยังไม่ได้เข้าสู่ระบบ"))
        val request = Request.Builder()
            .url("${RenvaTiaAuth.apiBase(context)}/v1/devices")
            .header("Authorization", "Bearer $token")
            .get().build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) error(message(raw, response.code))
                // accountKey reads the user id at save time, so without this check one account's
                // results could be stored under another account's keys.
                if (RenvaTiaAuth.userId(context) != userId) error("Account changed")
                // A missing "devices" array gives an empty list, which also clears the cached
                // default below.
                val list = parse(JSONObject(raw).optJSONArray("devices"))
                val default = list.firstOrNull { it.isDefault }
                saveDefault(context, default?.id)
                list
            }
        }.onFailure { LogBus.log("DEV", "list failed: ${it.message}") }
    }

    /**
     * Sends a PATCH with {"isDefault":true}, then caches the id from the device the server returns
     * rather than the requested deviceId.
     */
    suspend fun chooseDefault(context: Context, deviceId: String): Result<Device> = withContext(Dispatchers.IO) {
        val userId = RenvaTiaAuth.userId(context) ?: return@withContext Result.failure(IllegalStateException("Sign in first"))
        val token = RenvaTiaAuth.accessToken(context) ?: return@withContext Result.failure(IllegalStateException("Sign in first"))
        val request = Request.Builder()
            .url("${RenvaTiaAuth.apiBase(context)}/v1/devices/$deviceId")
            .header("Authorization", "Bearer $token")
            .method("PATCH", JSONObject().put("isDefault", true).toString().toRequestBody(JSON))
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) error(message(raw, response.code))
                if (RenvaTiaAuth.userId(context) != userId) error("Account changed")
                val device = toDevice(JSONObject(raw).getJSONObject("device"))
                saveDefault(context, device.id)
                device
            }
        }
    }

    /** Switches a device off or on: PATCH /v1/devices/{id} {disabled} → {device}. */
    suspend fun setEnabled(context: Context, deviceId: String, disabled: Boolean): Result<Device> =
        send(context, "/v1/devices/$deviceId", "PATCH", JSONObject().put("disabled", disabled)) {
            toDevice(JSONObject(it).getJSONObject("device"))
        }

    /** Forgets a device of the account: DELETE /v1/devices/{id}. */
    suspend fun revoke(context: Context, deviceId: String): Result<Unit> =
        send(context, "/v1/devices/$deviceId", "DELETE", null) {
            val editor = prefs(context).edit()
            if (thisDeviceId(context) == deviceId) editor.remove(accountKey(context, "this_device_id")).remove(accountKey(context, "identity_binding"))
            if (selectedDeviceId(context) == deviceId) editor.remove(accountKey(context, "default_device_id"))
            editor.apply()
        }

    /** One authorised request to the devices endpoint; [read] gets the 2xx body. */
    private suspend fun <T> send(context: Context, path: String, method: String, body: JSONObject?,
                                 read: (String) -> T): Result<T> = withContext(Dispatchers.IO) {
        val userId = RenvaTiaAuth.userId(context) ?: return@withContext Result.failure(IllegalStateException("Sign in first"))
        val token = RenvaTiaAuth.accessToken(context) ?: return@withContext Result.failure(IllegalStateException("Sign in first"))
        val request = Request.Builder()
            .url("${RenvaTiaAuth.apiBase(context)}$path")
            .header("Authorization", "Bearer $token")
            .method(method, body?.toString()?.toRequestBody(JSON))
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) error(message(raw, response.code))
                if (RenvaTiaAuth.userId(context) != userId) error("Account changed")
                read(raw)
            }
        }
    }

    /** Returns this phone's device id, reusing the stored one only while its identity binding matches; otherwise registers. */
    suspend fun ownDeviceId(context: Context): Result<String> {
        // The cached id is rejected when no binding is stored or the binding differs, for example
        // after ANDROID_ID changes or a new fallback UUID is generated.
        thisDeviceId(context)?.takeIf {
            prefs(context).getString(accountKey(context, "identity_binding"), null) == identityKey(context)
        }?.let { return Result.success(it) }
        return register(context).map { it.id }
    }

    suspend fun register(context: Context): Result<Device> = withContext(Dispatchers.IO) {
        val userId = RenvaTiaAuth.userId(context) ?: return@withContext Result.failure(IllegalStateException("Sign in first"))
        val token = RenvaTiaAuth.accessToken(context) ?: return@withContext Result.failure(IllegalStateException("ยังไม่ได้เข้าสู่ระบบ"))
        // Both Build fields are joined with a space and trimmed.
        val name = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        // Legacy id chain: this account's stored id, else the unscoped selected id, else the id of
        // the account's only device when its name and platform match this phone. A failed list
        // call just yields null at that step.
        val legacy = thisDeviceId(context)
            ?: prefs(context).getString(KEY_SELECTED, null)
            ?: list(context).getOrNull()?.singleOrNull()?.takeIf { it.name == name && it.platform == "android" }?.id
        val body = JSONObject().also { if (legacy != null) it.put("legacyDeviceId", legacy) }.toString()
        val request = Request.Builder()
            .url("${RenvaTiaAuth.apiBase(context)}/v1/devices")
            .header("Authorization", "Bearer $token")
            .header("x-device-name", name)
            .header("x-platform", "android")
            .header("x-device-key", identityKey(context))
            .header("x-app-version", appVersion(context))
            .post(body.toRequestBody(JSON)).build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) error(message(raw, response.code))
                if (RenvaTiaAuth.userId(context) != userId) error("Account changed")
                val device = toDevice(JSONObject(raw).getJSONObject("device"))
                // The id is stored together with the identity it was registered under, so a later
                // ownDeviceId can reuse it. Removing KEY_SELECTED stops that value from being
                // offered as a legacy id again.
                prefs(context).edit()
                    .putString(accountKey(context, "this_device_id"), device.id)
                    .putString(accountKey(context, "identity_binding"), identityKey(context))
                    .remove(KEY_SELECTED).apply()
                // This step only sets the default and never clears it.
                if (device.isDefault) saveDefault(context, device.id)
                LogBus.log("DEV", "registered as ${device.label}")
                device
            }
        }.onFailure { LogBus.log("DEV", "register failed: ${it.message}") }
    }

    /** This phone's registered device id for the current account. */
    fun thisDeviceId(ctx: Context): String? =
        prefs(ctx).getString(accountKey(ctx, "this_device_id"), null)

    fun selectedDeviceId(ctx: Context): String? =
        prefs(ctx).getString(accountKey(ctx, "default_device_id"), null)
    /**
     * Prefers the JSON "message" field, then "error", then "HTTP <code>". A body that is not JSON,
     * such as an HTML error page with code 500, also yields "HTTP 500".
     */
    private fun message(raw: String, code: Int): String =
        runCatching { JSONObject(raw).let { it.optString("message").ifBlank { it.optString("error").ifBlank { "HTTP $code" } } } }.getOrDefault("HTTP $code")
    /**
     * Both a null versionName and a thrown exception become "unknown".
     */
    private fun appVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "unknown"

    /** Hashed install identity; falls back to a stored UUID when ANDROID_ID is missing, blank or the known shared value. */
    fun identityKey(ctx: Context): String {
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" } ?: fallbackIdentity(ctx)
        // A fixed prefix is hashed together with the id, so the x-device-key header carries only a
        // 64-character lowercase hex digest.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("1ife:android-device:$androidId".toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Synchronized so that two concurrent first calls in this process cannot each create a
     * different UUID. commit writes synchronously, so the UUID is persisted before it is returned.
     */
    @Synchronized
    private fun fallbackIdentity(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences("device_identity", Context.MODE_PRIVATE)
        return prefs.getString("installation", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("installation", it).commit()
        }
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * With no user signed in, the suffix is empty, giving a key such as "this_device_id:".
     */
    private fun accountKey(ctx: Context, key: String) = "$key:${RenvaTiaAuth.userId(ctx).orEmpty()}"
    private fun saveDefault(ctx: Context, deviceId: String?) =
        prefs(ctx).edit().putString(accountKey(ctx, "default_device_id"), deviceId).apply()
    /**
     * A null array gives an empty list, and each element must be a JSON object or getJSONObject
     * throws.
     */
    private fun parse(array: JSONArray?): List<Device> =
        if (array == null) emptyList() else (0 until array.length()).map { toDevice(array.getJSONObject(it)) }
    private fun toDevice(o: JSONObject) = Device(
        id = o.optString("id"), label = o.optString("label"),
        name = o.optString("name").takeIf(String::isNotBlank)?.takeIf { it != "null" },
        platform = o.optString("platform").takeIf(String::isNotBlank)?.takeIf { it != "null" },
        lastSeenAt = o.optString("lastSeenAt").takeIf(String::isNotBlank)?.takeIf { it != "null" },
        createdAt = o.optString("createdAt"),
        lastLatitude = num(o, "lastLatitude"), lastLongitude = num(o, "lastLongitude"),
        lastBattery = num(o, "lastBattery"), isDefault = o.optBoolean("isDefault"),
        isEnabled = !o.optBoolean("disabled"),
    )

    /**
     * isNull is true for both a missing key and an explicit null. optDouble returns NaN for values
     * it cannot convert to a number, such as "abc", so those also become null.
     */
    private fun num(o: JSONObject, k: String): Double? = if (o.isNull(k)) null else o.optDouble(k).takeIf { !it.isNaN() }
}
