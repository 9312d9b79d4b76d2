/*
 * Wraps the account-settings HTTP endpoints as suspend functions that send requests through
 * ApiClient and turn JSON replies into immutable data classes. Every reply that carries a
 * `settings` object goes through parseAccount, so account, update, uploadAvatar and removeAvatar
 * all return the same Account shape. Only account and update read the signed-in user id up front
 * and scope the request to it. They refuse the result with a 409-coded error if a different user
 * is signed in when the reply arrives, and write the clock preferences (time format, residence
 * country, timezone) into RenvaTiaAuth's cache. The remaining calls are plain reads that map lists
 * or scalars, or writes whose reply is discarded.
 */
package app.renvatia.net

import android.content.Context

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Settings: profile / preferences, recovery email, avatar, password, usage,
 * sessions, shared links and API keys.
 *
 * All calls throw ApiClient.ApiException on failure.
 */
object SettingsApi {

    // ── Account read + update ──────────────────────────────────────────────

    /** Account-settings wire shape (the `settings` object of `GET /api/settings/profile`). */
    data class Account(
        val handle: String,
        val email: String,
        val displayName: String?,
        val avatarFile: String?,
        val gender: String?,
        val bio: String?,
        val birthDate: String?,
        val locale: String,
        val timezone: String,
        val residenceCountry: String?,
        val defaultVisibility: String,
        val hasPin: Boolean,
        /** Normalized at the wire boundary via ClockPreferences.normalize. */
        val timeFormat: String = "auto"
    )

    // One wire shape: every reply carrying `settings` parses through the same decoder.
    private fun parseAccount(json: JSONObject) = Account(
        handle = json.optString("handle"),
        email = json.optString("email"),
        displayName = json.stringOrNull("displayName"),
        avatarFile = json.stringOrNull("avatarFile"),
        gender = json.stringOrNull("gender"),
        bio = json.stringOrNull("bio"),
        birthDate = json.stringOrNull("birthDate"),
        locale = json.optString("locale", "en"),
        timezone = json.optString("timezone", "UTC"),
        residenceCountry = json.stringOrNull("residenceCountry"),
        defaultVisibility = json.optString("defaultVisibility", "private"),
        hasPin = json.optBoolean("hasPin", false),
        timeFormat = ClockPreferences.normalize(json.stringOrNull("timeFormat"))
    )

    /**
     * Reads the full profile and refreshes the cached clock preferences from it as a side effect.
     */
    suspend fun account(context: Context): Account {
        /**
         * A signed-out caller fails with a 401-coded ApiException before any request is made, so
         * owner is non-null from here on.
         */
        val owner = RenvaTiaAuth.userId(context)
            ?: throw ApiClient.ApiException(401, "signed_out", "signed_out")
        // Taken before the request and cached together with its result.
        val readTicket = RenvaTiaAuth.clockReadTicket()
        /**
         * The no-store directive asks that no cached HTTP response be used, and userId
         * ties the request to the owner captured above.
         */
        val reply = ApiClient.call(context, "GET", "/api/settings/profile", null,
            headers = mapOf("Cache-Control" to "no-store"), userId = owner)
        /**
         * A reply without a `settings` object makes org.json's getJSONObject throw a JSONException
         * here.
         */
        val account = parseAccount(reply.json().getJSONObject("settings"))
        // Never cache the clock of one account under a different signed-in account.
        if (owner != RenvaTiaAuth.userId(context))
            /**
             * The check runs after parsing but before caching, so a user switch during the request
             * ends in this error and nothing is cached.
             */
            throw ApiClient.ApiException(409, "account_changed", "account_changed")
        /**
         * The cache key is the owner captured at the start, which the check above has just
         * confirmed is still the signed-in user.
         */
        RenvaTiaAuth.cacheClock(context, owner,
            ClockPreferences(account.timeFormat, account.residenceCountry, account.timezone),
            readTicket)
        return account
    }

    /**
     * Update only the keys you pass. Pass [clearGender] / [clearResidenceCountry]
     * to null those fields; pass [clearPin] to turn the PIN off. The cached clock
     * preferences are refreshed when a time-related field was sent.
     */
    suspend fun update(
        context: Context,
        displayName: String? = null,
        bio: String? = null,
        gender: String? = null,
        clearGender: Boolean = false,
        timezone: String? = null,
        residenceCountry: String? = null,
        clearResidenceCountry: Boolean = false,
        defaultVisibility: String? = null,
        pin: String? = null,
        locale: String? = null,
        clearPin: Boolean = false,
        defaultPromptpay: String? = null,
        timeFormat: String? = null,
        birthDate: String? = null,
    ): Account {
        val owner = RenvaTiaAuth.userId(context)
            ?: throw ApiClient.ApiException(401, "signed_out", "signed_out")
        // Each key is added only when its argument is non-null, so null means leave unchanged; for
        // example update(ctx, bio = "hi") sends just {"bio":"hi"}.
        val body = JSONObject().apply {
            if (displayName != null) put("displayName", displayName)
            if (bio != null) put("bio", bio)
            // clearGender takes precedence over gender: with both passed, an explicit JSON null is
            // sent, which differs from omitting the key.
            if (clearGender) put("gender", JSONObject.NULL) else if (gender != null) put("gender", gender)
            if (timezone != null) put("timezone", timezone)
            if (timeFormat != null) put("timeFormat", timeFormat)
            // Same precedence as gender: clearResidenceCountry sends JSON null and ignores any
            // residenceCountry value.
            if (clearResidenceCountry) put("residenceCountry", JSONObject.NULL)
            else if (residenceCountry != null) put("residenceCountry", residenceCountry)
            if (defaultVisibility != null) put("defaultVisibility", defaultVisibility)
            // pin and clearPin are independent flags, so passing both sends the new pin and
            // clearPin:true in one body.
            if (pin != null) put("pin", pin)
            if (locale != null) put("locale", locale)
            if (clearPin) put("clearPin", true)
            if (defaultPromptpay != null) put("defaultPromptpay", defaultPromptpay)
            if (birthDate != null) put("birthDate", birthDate)
        }
        // Once sent, the write is allowed to finish even if the caller is cancelled.
        val reply = withContext(NonCancellable) {
            // The owner check comes after this block, so the server-side change is applied even
            // when the signed-in account switches mid-flight.
            ApiClient.call(context, "PATCH", "/api/settings", body, userId = owner).json()
        }
        // Checked before parsing, so a switched account gets the 409-coded error even though the
        // PATCH already succeeded.
        if (owner != RenvaTiaAuth.userId(context))
            throw ApiClient.ApiException(409, "account_changed", "account_changed")
        val account = parseAccount(reply.getJSONObject("settings"))
        // The cache refreshes only when a clock field was sent, using the values from the server
        // reply rather than the arguments; no read ticket is passed here.
        if (timeFormat != null || residenceCountry != null || clearResidenceCountry || timezone != null) {
            RenvaTiaAuth.cacheClock(context, owner,
                ClockPreferences(account.timeFormat, account.residenceCountry, account.timezone))
        }
        return account
    }

    /** The default PromptPay value from the profile settings, or null when absent. */
    suspend fun defaultPromptpay(context: Context): String? {
        // Unlike account, this read sends no no-store header and no session scope, does no owner
        // check, and reads one key instead of a full Account.
        val json = ApiClient.get(context, "/api/settings/profile")
        return json.getJSONObject("settings").stringOrNull("defaultPromptpay")
    }

    // ── Recovery email ─────────────────────────────────────────────────────

    data class Recovery(
        val email: String?,
        val verified: Boolean,
        val pending: String?
    )

    suspend fun recovery(context: Context): Recovery {
        val json = ApiClient.get(context, "/api/settings/recovery-email")
        /**
         * isNull is true both for JSON null and for a missing key, so verified is false unless
         * verifiedAt holds a value.
         */
        return Recovery(
            email = json.stringOrNull("email"),
            verified = !json.isNull("verifiedAt"),
            pending = json.stringOrNull("pending")
        )
    }

    // POST sets the recovery email; DELETE removes it.
    suspend fun setRecovery(context: Context, email: String) {
        // The reply is discarded; success means only that no exception was thrown.
        ApiClient.post(context, "/api/settings/recovery-email", JSONObject().put("email", email))
    }

    suspend fun removeRecovery(context: Context) {
        ApiClient.delete(context, "/api/settings/recovery-email")
    }

    // ── Avatar upload / remove ─────────────────────────────────────────────

    /** Upload an avatar as JPEG; returns the updated account. */
    suspend fun uploadAvatar(context: Context, bytes: ByteArray): Account {
        // The bytes are sent under the field name avatar with a fixed file name and JPEG type;
        // they are not checked or re-encoded here.
        val json = ApiClient.postFile(
            context, "/api/settings/avatar", "avatar", "avatar.jpg", "image/jpeg", bytes
        )
        // Neither avatar call checks the signed-in owner or refreshes the clock cache.
        return parseAccount(json.getJSONObject("settings"))
    }

    /** Remove the avatar; returns the updated account. */
    suspend fun removeAvatar(context: Context): Account {
        val json = ApiClient.delete(context, "/api/settings/avatar")
        return parseAccount(json.getJSONObject("settings"))
    }

    // ── Password change ────────────────────────────────────────────────────

    /** Change the password; returns the reply's `signedOut` value (0 when absent). */
    suspend fun changePassword(context: Context, currentPassword: String, nextPassword: String): Int {
        val json = ApiClient.post(context, "/api/settings/password", JSONObject().apply {
            put("current", currentPassword)
            put("next", nextPassword)
        })
        // optInt gives 0 when signedOut is missing or not numeric, so an absent field reads the
        // same as zero sessions signed out.
        return json.optInt("signedOut")
    }

    // ── Usage + storage quota ──────────────────────────────────────────────

    /** Current usage: storage used vs quota and transfer vs transfer quota. */
    data class Usage(val used: Long, val quota: Long, val transferred: Long, val transferQuota: Long)

    suspend fun usage(context: Context): Usage {
        val json = ApiClient.get(context, "/api/settings/usage")
        /**
         * optLong yields 0 for any missing field, so a reply without quota gives quota 0 and a
         * used/quota ratio would divide by zero.
         */
        return Usage(
            used = json.optLong("used"),
            quota = json.optLong("quota"),
            transferred = json.optLong("transferred"),
            transferQuota = json.optLong("transferQuota")
        )
    }

    // ── Sessions (device management) ───────────────────────────────────────

    /** One signed-in session. */
    data class Session(
        val id: String,
        val kind: String,
        val deviceName: String?,
        val platform: String?,
        val appVersion: String?,
        val ip: String?,
        val lastSeenAt: String?,
        /** Whether this is the session making the request. */
        val current: Boolean
    )

    /** The account's sessions. */
    suspend fun sessions(context: Context): List<Session> {
        val json = ApiClient.get(context, "/api/auth/sessions")
        return json.objects("sessions").map {
            // id and kind use optString, so missing values become empty strings rather than null;
            // current defaults to false.
            Session(
                id = it.optString("id"),
                kind = it.optString("kind"),
                deviceName = it.stringOrNull("deviceName"),
                platform = it.stringOrNull("platform"),
                appVersion = it.stringOrNull("appVersion"),
                ip = it.stringOrNull("ip"),
                lastSeenAt = it.stringOrNull("lastSeenAt"),
                current = it.optBoolean("current")
            )
        }
    }

    /** Revoke one session by id (`DELETE /api/auth/sessions/{id}`). */
    suspend fun revokeSession(context: Context, id: String) {
        // The id is placed into the path as given, and nothing here stops revoking the session
        // marked current.
        ApiClient.delete(context, "/api/auth/sessions/$id")
    }

    // ── Shares (shared links) ──────────────────────────────────────────────

    /** A shared-link row. */
    data class Share(
        val id: String,
        val targetType: String,
        val label: String?,
        val expiresAt: String?,
        val viewCount: Int,
        val revokedAt: String?,
        val createdAt: String,
        val url: String
    )

    /** The account's shared links. */
    suspend fun shares(context: Context): List<Share> {
        val json = ApiClient.get(context, "/api/shares")
        return json.objects("shares").map {
            // viewCount defaults to 0, and createdAt and url fall back to empty strings when
            // missing; only label, expiresAt and revokedAt can be null.
            Share(
                id = it.optString("id"),
                targetType = it.optString("targetType"),
                label = it.stringOrNull("label"),
                expiresAt = it.stringOrNull("expiresAt"),
                viewCount = it.optInt("viewCount", 0),
                revokedAt = it.stringOrNull("revokedAt"),
                createdAt = it.optString("createdAt"),
                url = it.optString("url")
            )
        }
    }

    /** Revoke a shared link in-app. */
    suspend fun revokeShare(context: Context, id: String) {
        // Only the request is sent; a list the caller already holds does not change until shares
        // is called again.
        ApiClient.delete(context, "/api/shares/$id")
    }

    // ── API keys ───────────────────────────────────────────────────────────

    /** An API key row. */
    data class ApiKey(
        val id: String,
        val name: String,
        val prefix: String,
        val active: Boolean,
        val lastUsedAt: String?,
        val expiresAt: String?
    )

    /** The account's API keys. */
    suspend fun apiKeys(context: Context): List<ApiKey> {
        val json = ApiClient.get(context, "/api/keys")
        /**
         * Read by index rather than through objects, so a missing or non-array `keys` gives a null
         * here and an empty list below.
         */
        val keys = json.optJSONArray("keys")
        /**
         * The range is empty when keys is null, so the non-null assertion inside only runs when
         * keys exists.
         */
        return (0 until (keys?.length() ?: 0)).map { index ->
            val it = keys!!.getJSONObject(index)
            // The wire names differ from the field names (keyPrefix, isActive), and active
            // defaults to true, so a key without the flag shows as active.
            ApiKey(
                id = it.optString("id"),
                name = it.optString("name"),
                prefix = it.optString("keyPrefix"),
                active = it.optBoolean("isActive", true),
                lastUsedAt = it.stringOrNull("lastUsedAt"),
                expiresAt = it.stringOrNull("expiresAt")
            )
        }
    }

    /** Revoke an API key. */
    suspend fun revokeApiKey(context: Context, id: String) {
        // As with the other revokes, the reply is ignored and failures surface only as the
        // exception from ApiClient.
        ApiClient.delete(context, "/api/keys/$id")
    }
}
