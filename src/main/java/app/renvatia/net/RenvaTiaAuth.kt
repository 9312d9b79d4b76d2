/*
 * Keeps the app's server session and the account fields cached beside it, all in one encrypted
 * preference store that prefs opens lazily and every other member reads through. The sign-in paths
 * post credentials. Then store writes the returned tokens with an absolute expiry and rebinds the
 * app lock. accessToken and refresh hand out a still-valid access token, or mint a new pair under
 * a mutex; a 401 or 403 on refresh ends the session and records its owner. signOut revokes the
 * session on the server in the background and clears local state, while syncAccountSettings pulls
 * profile settings for the signed-in account and hands a serial ticket to cacheClock, so stale
 * answers never overwrite clock preferences.
 */
package app.renvatia.net

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.renvatia.LogBus
import app.renvatia.chat.ChatHub
import app.renvatia.core.design.R
import app.renvatia.ui.AppLock
import app.renvatia.ui.AppPrefs
import java.io.IOException
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * A process-wide singleton, so the opened store, the cached clock and the clock serial are shared
 * by every caller in the process.
 */
object RenvaTiaAuth {

    // ── Configuration ────────────────────────────────────────────────────
    const val DEFAULT_API_BASE = "https://api.service.example"

    /** Only debuggable builds may point the app at another API base. */
    fun canOverrideOrigin(ctx: Context): Boolean =
        (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    /**
     * Name of the older plaintext store; it is read only by the migration step in prefs.
     */
    private const val PREFS = "gps_settings"
    private const val KEY_ACCESS = "auth_access_token"
    private const val KEY_ACCESS_EXP = "auth_access_expires_at"
    private const val KEY_REFRESH = "auth_refresh_token"
    private const val KEY_EMAIL = "auth_user_email"
    private const val KEY_HANDLE = "auth_user_handle"
    private const val KEY_DISPLAY_NAME = "auth_user_display_name"
    private const val KEY_PLAN = "auth_user_plan"
    private const val KEY_USER_ID = "auth_user_id"
    /**
     * User id of an account whose refresh token was rejected with 401. It outlives that expired
     * sign-out and is cleared by a deliberate sign-out or by clearExpiredOwner.
     */
    private const val KEY_EXPIRED_OWNER = "auth_expired_owner"
    /**
     * Holds a file name, not a URL; avatarUrl builds the URL from it.
     */
    private const val KEY_AVATAR = "account_avatar"
    /**
     * Written by syncAccountSettings and read through timeZoneId.
     */
    private const val KEY_TIMEZONE = "auth_user_timezone"
    private const val KEY_BIRTH = "account_birth"
    /** Namespaced per account by [cacheClock]. */
    private const val KEY_CLOCK = "account_clock"
    /**
     * Stored per account under "account_gender:" followed by the user id, so one account's value
     * is never read for another.
     */
    private const val KEY_GENDER = "account_gender"
    private const val KEY_LOCALE = "auth_user_locale"
    /** Locale tag changed but not yet confirmed by the server; a later
     *  sync replays it. Removed once the server accepted it. */
    private const val KEY_LOCALE_UNSYNCED = "locale_unsynced"
    /**
     * Read only when canOverrideOrigin holds; otherwise apiBase ignores it.
     */
    private const val KEY_API_BASE = "api_base"

    /** Access tokens count as expired this long before their stated expiry. */
    private const val EXPIRY_SKEW_MS = 60_000L

    /**
     * Redirects are not followed, so a 3xx answer counts as unsuccessful and reaches errorMessage
     * instead of being sent on elsewhere. All requests share this client and therefore the
     * connection pool that dropConnections evicts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Content type for every request body sent from here.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** Serializes [refresh] and [refreshForce]. */
    private val refreshLock = Mutex()

    /** Called after every sign-out. */
    @Volatile var onSignedOut: (() -> Unit)? = null

    /**
     * Gives "unknown" both when the package lookup throws and when versionName is null.
     */
    private fun appVersion(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "unknown"
    } catch (_: Exception) { "unknown" }

    /** `{"error":"..."}` / `{"message":"..."}` → message, falling back to
     *  a generic line (401 maps to the localized wrong-credentials text). */
    private fun errorMessage(ctx: Context, body: String, code: Int): String = try {
        // Example: {"message":"","error":"bad"} gives "bad", and {} with code 500 gives "HTTP
        // 500". Only a body that is not JSON reaches the catch, so a JSON 401 with neither field
        // still reads "HTTP 401".
        val o = JSONObject(body)
        o.optString("message").ifBlank { o.optString("error") }.ifBlank { "HTTP $code" }
    } catch (_: Exception) {
        if (code == 401) ctx.getString(R.string.mobile_loginWrong) else "HTTP $code"
    }

    /** Session store, opened on first use. */
    @Volatile private var secure: SharedPreferences? = null

    /** Opens the encrypted session store. An unreadable store is deleted
     *  and created again once; when the keystore cannot be used at all,
     *  the session is kept in memory only. */
    private fun prefs(context: Context): SharedPreferences {
        // Once opened, the same instance is returned for the rest of the process, and the volatile
        // field makes it visible across threads.
        secure?.let { return it }
        val app = context.applicationContext
        // runCatching keeps the exception so each of the next two steps can try its own fallback.
        var prefs = runCatching { prefsOpen(app) }
        prefs.exceptionOrNull()?.let { err ->
            prefs = runCatching {
                LogBus.log(
                    "AUTH", "secure store unreadable (${err.javaClass.simpleName}); " +
                        "starting it again"
                )
                // Deleting the file drops any session stored in it, so the user must sign in
                // again, but the app keeps working.
                app.deleteSharedPreferences("auth_secure")
                prefsOpen(app)
            }
        }
        prefs.exceptionOrNull()?.let { err ->
            LogBus.log("AUTH", "keystore unusable (${err.javaClass.simpleName}); " +
                "session kept in memory only")
            // Any session made after this point is lost when the process ends.
            prefs = Result.success(MemoryPrefs())
        }
        // Cannot throw here, because every failure above has been replaced by a success.
        val result = prefs.getOrThrow()
        // Migrate an existing session out of the old plaintext store so no
        // one is signed out by this change.
        val plain = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The identity check keeps the plaintext store from being copied into itself. Removing the
        // refresh token below makes this run once: afterwards the plaintext store no longer
        // contains it.
        if (result !== plain && plain.contains(KEY_REFRESH)) {
            val s = result.edit()
            // Profile fields and the API base are copied but stay in the plaintext store; only the
            // three token keys are removed from it.
            for (k in listOf(KEY_ACCESS, KEY_REFRESH, KEY_EMAIL, KEY_HANDLE,
                    KEY_DISPLAY_NAME, KEY_PLAN, KEY_USER_ID, KEY_API_BASE))
                plain.getString(k, null)?.let { s.putString(k, it) }
            if (plain.contains(KEY_ACCESS_EXP))
                // The expiry is stored as a long, so it is copied with getLong rather than in the
                // string loop.
                s.putLong(KEY_ACCESS_EXP, plain.getLong(KEY_ACCESS_EXP, 0))
            s.apply()
            val cleared = plain.edit()
            for (k in listOf(KEY_ACCESS, KEY_ACCESS_EXP, KEY_REFRESH)) cleared.remove(k)
            cleared.apply()
        }
        // Cached only after migration, so a second caller never sees a store missing the migrated
        // session.
        secure = result
        return result
    }

    /**
     * The master key lives in the Android Keystore. Key names use deterministic AES256-SIV so the
     * same name can be found again, while values use AES256-GCM.
     */
    private fun prefsOpen(app: Context): SharedPreferences =
        EncryptedSharedPreferences.create(
            app,
            "auth_secure",
            MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

    /**
     * Gives other code in the module the same store and instance as the session.
     */
    internal fun appSecurityPrefs(ctx: Context): SharedPreferences = prefs(ctx)

    /** True while a non-blank refresh token exists for this install. */
    fun isSignedIn(ctx: Context): Boolean =
        !prefs(ctx).getString(KEY_REFRESH, null).isNullOrBlank()

    /**
     * label prefers the display name: a blank displayName with handle "ann" gives "ann".
     */
    data class Account(
        val handle: String,
        val email: String,
        val displayName: String,
        val plan: String,
    ) { val label get() = displayName.ifBlank { handle } }

    /** The signed-in account, or null when not signed in. */
    fun account(ctx: Context): Account? {
        // Needs a refresh token and at least one of handle or email, so a session holding tokens
        // but no identity fields gives null even though isSignedIn is true.
        val p = prefs(ctx)
        val refresh = p.getString(KEY_REFRESH, null)
        if (refresh.isNullOrBlank()) return null
        val handle = p.getString(KEY_HANDLE, null).orEmpty()
        val email = p.getString(KEY_EMAIL, null).orEmpty()
        if (handle.isBlank() && email.isBlank()) return null
        return Account(
            handle = handle,
            email = email,
            displayName = p.getString(KEY_DISPLAY_NAME, null).orEmpty(),
            plan = p.getString(KEY_PLAN, null).orEmpty(),
        )
    }

    /** API base used to reach the server, defaulting to production. */
    fun apiBase(ctx: Context): String =
        if (canOverrideOrigin(ctx)) {
            // getString returns the non-null default when the key is absent, so the !! only
            // narrows the type. A stored "base/" comes back as "base".
            prefs(ctx).getString(KEY_API_BASE, DEFAULT_API_BASE)!!.trimEnd('/')
        } else DEFAULT_API_BASE

    /** Persist the API base, trimmed and without a trailing slash. It is
     *  only used in builds where [canOverrideOrigin] holds. */
    fun setApiBase(ctx: Context, base: String) {
        // " base/ " is stored as "base". The value is written in every build but read only in
        // debuggable ones.
        prefs(ctx).edit().putString(KEY_API_BASE, base.trim().trimEnd('/')).apply()
    }

    // ── Public entry points ──────────────────────────────────────────────

    /** The message of the last failed password sign-in; null after a success. */
    @Volatile var lastError: String? = null
        private set

    /** Password sign-in; yields the account label on success. */
    suspend fun signIn(context: Context, login: String, password: String): Result<String> =
        withContext(Dispatchers.IO) {
            // The login is trimmed, but the password is sent as typed, so leading or trailing
            // spaces in it are kept.
            val body = JSONObject().put("login", login.trim()).put("password", password).toString()
                .toRequestBody(JSON)
            val req = Request.Builder().url("${apiBase(context)}/v1/auth/login")
                .header("x-device-name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                .header("x-platform", "android")
                .header("x-app-version", appVersion(context))
                .post(body)
                .build()
            try {
                // use closes the response, and with it the body, on every path.
                client.newCall(req).execute().use { r ->
                    val text = r.body?.string().orEmpty()
                    if (!r.isSuccessful) {
                        // errorMessage turns the body into the text the caller shows.
                        val msg = errorMessage(context, text, r.code)
                        LogBus.log("AUTH", "sign-in failed: $msg")
                        lastError = msg
                        return@use Result.failure(IllegalStateException(msg))
                    }
                    val json = JSONObject(text)
                    // If the user object is missing, all four profile fields become empty
                    // strings, and store then keeps whatever fields were saved before, since it
                    // writes only non-blank values.
                    val user = json.optJSONObject("user")
                    val handle = user?.optString("handle").orEmpty()
                    val email = user?.optString("email").orEmpty()
                    val displayName = user?.optString("displayName").orEmpty()
                    val accountId = user?.optString("userId").orEmpty()
                    // The plan is read from the top level of the answer, not from user.
                    store(context, json, handle, email, displayName, json.optString("plan"), accountId)
                    val display = handle.ifBlank { email.ifBlank { login.trim() } }
                    LogBus.log("AUTH", "signed in as $display")
                    lastError = null
                    Result.success(display)
                }
            } catch (e: Exception) {
                LogBus.log("AUTH", "sign-in error: ${e.message}")
                lastError = e.message
                Result.failure(e)
            }
        }

    /** POSTs [body] to [url] and hands a successful JSON answer to [onSuccess]. */
    private suspend fun <T> postForTokens(
        context: Context, url: String, body: JSONObject, onSuccess: (JSONObject) -> T,
    ): Result<T> = withContext(Dispatchers.IO) {
        // The same request shape as signIn, but onSuccess decides what to build from the JSON. It
        // runs inside runCatching on the IO dispatcher, so its own exceptions also become
        // failures.
        runCatching {
            val request = Request.Builder()
                .url(url)
                .header("x-device-name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                .header("x-platform", "android")
                .header("x-app-version", appVersion(context))
                .post(body.toString().toRequestBody(JSON))
                .build()
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The body is read before the status check so that errorMessage can build the
                // message from the server's text and status code.
                if (!resp.isSuccessful) {
                    val msg = errorMessage(context, text, resp.code)
                    LogBus.log("AUTH", "${url.substringAfterLast('/')} failed: $msg")
                    throw IllegalStateException(msg)
                }
                onSuccess(JSONObject(text))
            }
        }.onFailure { if (it !is IllegalStateException) LogBus.log("AUTH", "${url.substringAfterLast('/')} error: ${it.message}") }
    }

    /** Creates an account and signs it in: POST {apiBase}/v1/auth/signup answers like login,
     *  plus `words`, the recovery word list returned here. Throws on failure. */
    suspend fun signUp(
        context: Context, handle: String, email: String, password: String, name: String, birthDate: String?,
    ): List<String> = postForTokens(
        context, "${apiBase(context)}/v1/auth/signup",
        JSONObject().put("handle", handle).put("email", email).put("password", password)
            .put("displayName", name).put("birthDate", birthDate),
    ) { json ->
        val user = json.optJSONObject("user")
        store(context, json, user?.optString("handle") ?: handle, user?.optString("email") ?: email,
            user?.optString("displayName") ?: name, json.optString("plan"), user?.optString("userId"))
        LogBus.log("AUTH", "signed up as $handle")
        json.optJSONArray("words")?.let { a -> List(a.length()) { a.optString(it) } }.orEmpty()
    }.getOrThrow()

    /** Asks for a password-reset mail: public POST /api/auth/forgot {email}. Throws on failure. */
    suspend fun requestPasswordReset(context: Context, email: String) {
        ApiClient.public(context, "POST", "/api/auth/forgot", JSONObject().put("email", email.trim()))
    }

    // ── Google sign-in ───────────────────────────────────────────────────

    /** Result of a Google sign-in attempt. A Google identity with no
     *  linked account carries a [ticket] into the completion step. */
    sealed class GoogleOutcome {
        data class SignedIn(val label: String) : GoogleOutcome()
        /**
         * The ticket is passed unchanged to completeGoogleSignup. Each field is blank when the
         * server omits it.
         */
        data class NeedsHandle(
            val ticket: String,
            val email: String,
            val displayName: String,
            val suggestedHandle: String,
        ) : GoogleOutcome()
    }

    /** Sign in with a Google ID token. */
    suspend fun signInWithGoogle(context: Context, idToken: String): Result<GoogleOutcome> =
        postForTokens(
            context, "https://service.example/api/auth/mobile/google",
            JSONObject().put("idToken", idToken),
        ) { json ->
            if (json.optBoolean("needsHandle")) {
                // A missing suggested object gives blank suggestions rather than a failure.
                val suggested = json.optJSONObject("suggested") ?: JSONObject()
                GoogleOutcome.NeedsHandle(
                    ticket = json.optString("ticket"),
                    email = suggested.optString("email"),
                    displayName = suggested.optString("displayName"),
                    suggestedHandle = suggested.optString("handle"),
                )
            } else {
                // The tokens are stored before the outcome is returned, so the caller is already
                // signed in when it sees SignedIn.
                GoogleOutcome.SignedIn(storeFrom(context, json))
            }
        }

    /** Complete a signup started by [signInWithGoogle] returning
     *  NeedsHandle, then sign the registered session in. */
    suspend fun completeGoogleSignup(
        context: Context, ticket: String, handle: String, displayName: String?,
    ): Result<String> {
        // The handle is sent trimmed and lowercased: " Ann " goes out as "ann".
        val body = JSONObject().put("ticket", ticket)
            .put("handle", handle.trim().lowercase())
        // A null or blank display name leaves the field out of the body entirely.
        if (!displayName.isNullOrBlank()) body.put("displayName", displayName.trim())
        return postForTokens(context, "https://service.example/api/auth/mobile/google/complete", body) { json ->
            storeFrom(context, json)
        }
    }

    // ── Tokens ───────────────────────────────────────────────────────────

    /** A valid access token, refreshing first if it is missing or about
     *  to expire. Returns null when the app is signed out or the session
     *  can no longer be recovered. */
    suspend fun accessToken(context: Context): String? {
        // A lock-free fast path. Example: an expiry of 10:00:00 read at 09:59:30 lies inside the
        // 60 s skew, so it goes to refresh.
        val p = prefs(context)
        val token = p.getString(KEY_ACCESS, null)
        val exp = p.getLong(KEY_ACCESS_EXP, 0L)
        if (!token.isNullOrBlank() && System.currentTimeMillis() < exp - EXPIRY_SKEW_MS)
            return token
        // The token is read again because refresh writes the new one to the store rather than
        // returning it.
        return if (refresh(context)) p.getString(KEY_ACCESS, null) else null
    }

    /** Refreshes the session when the access token is missing or about to
     *  expire. Serialized through [refreshLock]: a token refreshed by
     *  another caller while waiting is taken as is. */
    suspend fun refresh(context: Context): Boolean = refreshLock.withLock {
        // The expiry is checked again under the lock, so callers queued behind a refresh reuse its
        // token instead of each spending the refresh token.
        val p = prefs(context)
        val token = p.getString(KEY_ACCESS, null)
        val exp = p.getLong(KEY_ACCESS_EXP, 0L)
        if (!token.isNullOrBlank() && System.currentTimeMillis() < exp - EXPIRY_SKEW_MS) true
        else refreshNow(context)
    }

    /** Refreshes the session regardless of the access token's expiry. */
    suspend fun refreshForce(context: Context): Boolean = refreshLock.withLock {
        // Skips the expiry check, for a token the clock still counts as valid but which must be
        // replaced anyway.
        refreshNow(context)
    }

    /** Mints a fresh pair from the stored refresh token. A rejected
     *  refresh token ends the session and remembers its owner. */
    private suspend fun refreshNow(context: Context): Boolean {
        // Without a refresh token it returns false and makes no network call.
        val refresh = prefs(context).getString(KEY_REFRESH, null)
        if (refresh.isNullOrBlank()) return false
        return withContext(Dispatchers.IO) {
            // The base is resolved once, before the request is built.
            val base = apiBase(context)
            runCatching {
                val request = Request.Builder()
                    .url("$base/v1/auth/refresh")
                    .post(JSONObject().put("token", refresh).toString().toRequestBody(JSON))
                    .build()
                client.newCall(request).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    when {
                        resp.isSuccessful -> {
                            // Null fallbacks mean only the tokens change and the account fields
                            // stay. The refresh token is replaced only when the answer carries
                            // one.
                            store(context, JSONObject(text), null, null, null, null, null)
                            true
                        }
                        // A refresh token replaced meanwhile (signed out, or another account signed
                        // in) says nothing about the session that is there now.
                        prefs(context).getString(KEY_REFRESH, null) != refresh -> false
                        // Only a 401 or 403 ends the session. Other codes (a 500 or 429, for
                        // example) and network errors give false and keep the tokens, so a later
                        // call can try again.
                        resp.code == 401 || resp.code == 403 -> {
                            LogBus.log("AUTH", "session expired — sign in again (tracking goes on for this account)")
                            // The owner must be saved before signOut, which removes the user id.
                            // Passing true keeps this saved value.
                            userId(context)?.let {
                                prefs(context).edit().putString(KEY_EXPIRED_OWNER, it).apply()
                            }
                            signOut(context, true)
                            false
                        }
                        else -> { LogBus.log("AUTH", "refresh failed (${resp.code}) — will retry"); false }
                    }
                }
            }.getOrElse { e ->
                // Network errors and unparseable success bodies land here, returning false
                // without signing out.
                LogBus.log("AUTH", "refresh error: ${e.message} — will retry")
                false
            }
        }
    }

    /**
     * Evicts pooled connections so the next request opens a new one; any error is swallowed.
     */
    internal fun dropConnections() {
        runCatching { client.connectionPool.evictAll() }
    }

    // ── Sign-out ─────────────────────────────────────────────────────────

    /** Deliberate sign-out (account switcher, Settings). */
    fun signOut(ctx: Context) = signOut(ctx, false)

    /** Ends the local session; [expired] keeps the remembered owner of an
     *  expired session. */
    private fun signOut(context: Context, expired: Boolean) {
        // A deliberate sign-out forgets the expired owner, so recordingOwner gives null
        // afterwards.
        if (!expired) prefs(context).edit().remove(KEY_EXPIRED_OWNER).apply()
        // The tokens are read before they are removed at the end, because the revoke below needs
        // them.
        val access = prefs(context).getString(KEY_ACCESS, null)
        val refresh = prefs(context).getString(KEY_REFRESH, null)
        if (!access.isNullOrBlank() || !refresh.isNullOrBlank()) {
            val base = apiBase(context)
            // signOut is not suspending and may run on the main thread, so the revoke runs on its
            // own thread. The base is captured before local state changes.
            Thread { revokeOnServer(base, access, refresh) }.start()
        }
        // The WebView cookie and storage calls are posted to the main thread; runCatching keeps a
        // WebView failure from escaping.
        Handler(Looper.getMainLooper()).post {
            runCatching {
                val cookies = CookieManager.getInstance()
                cookies.removeAllCookies(null)
                cookies.flush()
                WebStorage.getInstance().deleteAllData()
            }
        }
        // The callback runs on the caller's thread, and its exceptions are swallowed so cleanup
        // goes on.
        runCatching { onSignedOut?.invoke() }
        Handler(Looper.getMainLooper()).post { AppLock.bind(null) }
        runCatching { ChatHub.forget(context) }
        runCatching { ApiCache.forget(context) }
        TripDrafts.forget(context)
        // userId still answers here because the user id key is removed only in the final edit;
        // moving that edit up would skip these per-account removals.
        userId(context)?.let {
            context.getSharedPreferences("private_places", Context.MODE_PRIVATE).edit().remove(it).apply()
        }
        userId(context)?.let {
            // Drops this account's namespaced gender and clock entries.
            prefs(context).edit().remove("$KEY_GENDER:$it").remove("$KEY_CLOCK:$it").apply()
        }
        // Bumping the serial makes the ticket of any profile read still in flight stale, so
        // cacheClock drops its answer; the memory copy is cleared with it.
        clockSerial.incrementAndGet()
        activeClock = null
        runCatching {
            AdultApi.lock(context)
            AdultApi.forgetUploadTicket()
            AdultBiometric.forget(context)
        }
        // Locale, time zone, birth date, queued locale and API base are left in place; only tokens
        // and identity fields go.
        prefs(context).edit().remove(KEY_ACCESS).remove(KEY_ACCESS_EXP).remove(KEY_REFRESH)
            .remove(KEY_EMAIL).remove(KEY_HANDLE).remove(KEY_DISPLAY_NAME)
            .remove(KEY_AVATAR).remove(KEY_PLAN).remove(KEY_USER_ID).apply()
        LogBus.log("AUTH", "signed out")
    }

    /** Ends the session on the server. When the access token is not
     *  accepted, a fresh one is minted from the refresh token for the
     *  logout. */
    private fun revokeOnServer(base: String, access: String?, refresh: String?) {
        // True only for a 2xx answer; any exception counts as false.
        fun logout(token: String): Boolean = runCatching {
            val request = Request.Builder()
                .url("$base/v1/auth/logout")
                .header("Authorization", "Bearer $token")
                .post("{}".toRequestBody(JSON))
                .build()
            client.newCall(request).execute().use { it.isSuccessful }
        }.getOrDefault(false)

        // Tries the current access token first and stops if the server accepted the logout.
        if (!access.isNullOrBlank() && logout(access)) return
        if (refresh.isNullOrBlank()) return
        val fresh = runCatching {
            val request = Request.Builder()
                .url("$base/v1/auth/refresh")
                .post(JSONObject().put("token", refresh).toString().toRequestBody(JSON))
                .build()
            client.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    // A null body becomes "", which JSONObject rejects; runCatching turns that
                    // into null and the function returns.
                    JSONObject(resp.body?.string() ?: "").optString("accessToken").ifBlank { null }
                } else null
            }
        }.getOrNull() ?: return
        // The outcome of this second logout is not checked.
        logout(fresh)
    }

    // ── Account fields ───────────────────────────────────────────────────

    fun signedInEmail(ctx: Context): String? =
        prefs(ctx).getString(KEY_EMAIL, null)

    /**
     * This id namespaces the gender, clock and private-places entries.
     */
    fun userId(ctx: Context): String? =
        prefs(ctx).getString(KEY_USER_ID, null)

    fun locale(ctx: Context): String? =
        prefs(ctx).getString(KEY_LOCALE, null)

    fun expiredOwner(ctx: Context): String? =
        prefs(ctx).getString(KEY_EXPIRED_OWNER, null)

    fun clearExpiredOwner(ctx: Context) {
        prefs(ctx).edit().remove(KEY_EXPIRED_OWNER).apply()
    }

    /**
     * Gives null when signed out, because the key needs the current user id.
     */
    fun gender(ctx: Context): String? =
        userId(ctx)?.let { prefs(ctx).getString("$KEY_GENDER:$it", null) }

    /** Profile picture URL, or null. */
    fun avatarUrl(ctx: Context): String? =
        prefs(ctx).getString(KEY_AVATAR, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { "https://service.example/avatars/$it" }

    /** Account birth date as `yyyy-MM-dd`, or null until loaded. */
    fun birthDate(ctx: Context): String? {
        // A value of any other length, such as year and month only, gives null.
        val stored = prefs(ctx).getString(KEY_BIRTH, null) ?: return null
        // Only a full day value is accepted.
        return stored.takeIf { it.length == 10 }
    }

    /** The account's time zone, falling back to Bangkok when none is
     *  stored and to the device zone when the stored id is invalid. */
    fun timeZoneId(ctx: Context): String =
        safeZoneId(prefs(ctx).getString(KEY_TIMEZONE, null))

    /**
     * Example: null falls to "Asia/Bangkok", which ZoneId accepts, while an unknown id such as
     * "Mars/Base" makes ZoneId.of throw and gives the device zone.
     */
    fun safeZoneId(id: String?): String {
        val zone = id.orEmpty().ifBlank { "Asia/Bangkok" }
        return if (runCatching { ZoneId.of(zone) }.isFailure) ZoneId.systemDefault().id else zone
    }

    /**
     * Compose state, so composables reading clockPreferences recompose on change. neverEqualPolicy
     * notifies on every assignment, even of an equal pair. The pair is keyed by user id.
     */
    private var activeClock by mutableStateOf<Pair<String, ClockPreferences>?>(null, neverEqualPolicy())

    /**
     * Every read ticket and every unticketed write increments this. A ticketed write is accepted
     * only if nothing incremented it in between.
     */
    private val clockSerial = AtomicLong(0L)

    /** The signed-in account's clock preferences, defaults when none are cached. */
    fun clockPreferences(ctx: Context): ClockPreferences {
        // Signed out gives the defaults.
        val userId = userId(ctx) ?: return ClockPreferences()
        // The memory copy is used only when it belongs to the current account.
        val current = activeClock?.takeIf { it.first == userId }
        if (current != null) return current.second
        // Otherwise the stored JSON is parsed on each call without filling the memory copy; a
        // parse failure gives defaults.
        val raw = prefs(ctx).getString("$KEY_CLOCK:$userId", null)
            ?: return ClockPreferences()
        return runCatching {
            val json = JSONObject(raw)
            ClockPreferences(
                timeFormat = ClockPreferences.normalize(
                    json.stringOrNull("timeFormat"),
                ),
                residenceCountry = json.stringOrNull("residenceCountry"),
                timezone = json.stringOrNull("timezone"),
            )
        }.getOrDefault(ClockPreferences())
    }

    /** Ticket that lets [cacheClock] reject stale profile responses. */
    @Synchronized
    internal fun clockReadTicket(): Long = clockSerial.incrementAndGet()

    /** Store only the current account's resolved display values. */
    @Synchronized
    internal fun cacheClock(
        ctx: Context,
        userId: String?,
        clock: ClockPreferences,
        ticket: Long? = null,
    ) {
        // Writes for an account that is no longer signed in are dropped.
        if (userId == null || userId != userId(ctx)) return
        // Example: ticket 5 is taken, a sign-out bumps the serial to 6, and the answer that
        // arrives with 5 is ignored.
        if (ticket != null && ticket != clockSerial.get()) return
        // A direct write bumps the serial so reads started before it cannot overwrite it.
        if (ticket == null) clockSerial.incrementAndGet()
        prefs(ctx).edit()
            .putString("$KEY_CLOCK:$userId", JSONObject()
                .put("timeFormat", clock.timeFormat)
                .put("residenceCountry", clock.residenceCountry ?: JSONObject.NULL)
                .put("timezone", clock.timezone ?: JSONObject.NULL)
                .toString())
            .apply()
        // Publishes the new value to Compose readers right away.
        activeClock = userId to clock
    }

    /** Updates the cached plan when [userId] is still the signed-in account. */
    fun cachePlan(ctx: Context, userId: String?, plan: String) {
        // Drops the value when the account changed while it was being fetched.
        if (userId == null || userId != userId(ctx)) return
        prefs(ctx).edit().putString(KEY_PLAN, plan).apply()
    }

    /** The signed-in account, or else the owner of the last expired session. */
    fun recordingOwner(ctx: Context): String? =
        userId(ctx) ?: expiredOwner(ctx)

    // ── Locale ───────────────────────────────────────────────────────────

    /** Remember a locale tag that still has to reach the server. */
    fun queueLocale(ctx: Context, tag: String) {
        // Overwrites any earlier queued tag, so only the latest one is sent.
        prefs(ctx).edit().putString(KEY_LOCALE_UNSYNCED, tag).apply()
    }

    /** Send the locale to the server; a failure keeps it queued. */
    suspend fun pushLocale(context: Context, tag: String) {
        // On failure the tag is written to the queue even if it was not queued before, so the next
        // syncAccountSettings sends it again.
        runCatching { SettingsApi.update(context, locale = tag) }
            .onSuccess { prefs(context).edit().remove(KEY_LOCALE_UNSYNCED).apply() }
            .onFailure {
                prefs(context).edit().putString(KEY_LOCALE_UNSYNCED, tag).apply()
                LogBus.log("AUTH", "locale not synced: ${it.message}")
            }
    }

    /** Best-effort sync of the account settings and profile fields. A
     *  failure is silent and the cached values stay.
     *
     *  The answer is dropped if another account signed in meanwhile. The
     *  clock ticket is taken before the settings request and checked by
     *  cacheClock, so a stale response never overwrites newer clock values;
     *  the other profile fields are written from every answer. */
    suspend fun syncAccountSettings(context: Context) {
        // The owner is captured up front; both requests check their answers against it.
        val owner = userId(context) ?: return

        // Push a locale change that has not reached the server yet.
        prefs(context).getString(KEY_LOCALE_UNSYNCED, null)?.let { tag ->
            pushLocale(context, tag)
        }

        // runCatching is inline, so a plain return inside this block leaves syncAccountSettings
        // entirely and skips the profile request below.
        runCatching {
            // The ticket is taken before the request, so a clock write made while it is in flight
            // makes this answer's clock stale.
            val ticket = clockReadTicket()
            val response = ApiClient.call(
                context,
                "GET",
                "/api/settings/profile",
                null,
                headers = mapOf("Cache-Control" to "no-store"),
                userId = owner,
            )
            val settings = response.json().optJSONObject("settings") ?: return
            // Discards the answer if the account changed meanwhile.
            if (userId(context) != owner) return
            // A birth date that is not ten characters becomes null, which removes the stored value
            // instead of keeping an old one.
            prefs(context).edit()
                .putString(
                    KEY_TIMEZONE,
                    settings.optString("timezone").ifBlank { "Asia/Bangkok" },
                )
                .putString(KEY_LOCALE, settings.optString("locale"))
                .putString(
                    KEY_BIRTH,
                    settings.optString("birthDate").takeIf { it.length == 10 },
                )
                .putString(
                    "$KEY_GENDER:$owner",
                    if (settings.isNull("gender")) {
                        // An explicit JSON null clears the stored gender, because putString with
                        // null removes the key.
                        null
                    } else {
                        // A blank value clears it as well.
                        settings.optString("gender").takeIf { it.isNotBlank() }
                    },
                )
                .apply()
            // Hands over the ticket taken before the request: cacheClock, being synchronized, drops
            // this write if the serial moved since (a newer read, a direct write or a sign-out).
            cacheClock(
                context,
                userId = owner,
                clock = ClockPreferences(
                    timeFormat = ClockPreferences.normalize(
                        settings.stringOrNull("timeFormat"),
                    ),
                    residenceCountry = settings.stringOrNull("residenceCountry"),
                    timezone = settings.stringOrNull("timezone"),
                ),
                ticket = ticket,
            )
            // The raw locale string is passed on, even when blank.
            val tag = settings.optString("locale")
            AppPrefs.seedLocaleFromAccount(context, tag)
        }

        // Runs even if the settings block threw, because runCatching caught that.
        runCatching {
            val me = ApiClient.get(context, "/api/auth/me")
            // The labelled return leaves only this block.
            val user = me.optJSONObject("user") ?: return@runCatching
            // Discards the answer if the account changed meanwhile.
            if (userId(context) != owner) return@runCatching
            prefs(context).edit()
                .putString(KEY_AVATAR, user.stringOrNull("avatarFile"))
                .putString(
                    KEY_DISPLAY_NAME,
                    user.optString("displayName").ifBlank {
                        // A blank display name from the server keeps the stored one.
                        prefs(context).getString(KEY_DISPLAY_NAME, "")
                    },
                )
                .apply()
        }
    }

    // ── Storage ──────────────────────────────────────────────────────────

    /** Stores a Google token response with its `user` fields and returns
     *  the account label. */
    private fun storeFrom(context: Context, json: JSONObject): String {
        // Unlike signIn, missing fields become blank strings; store skips blanks, so the result is
        // the same.
        val user = json.optJSONObject("user")
        val handle = user?.optString("handle") ?: ""
        val email = user?.optString("email") ?: ""
        val displayName = user?.optString("displayName") ?: ""
        val plan = json.optString("plan")
        val userId = user?.optString("userId") ?: ""
        store(context, json, handle, email, displayName, plan, userId)
        val label = handle.ifBlank { email }
        // The label can be blank if the answer had neither handle nor email.
        LogBus.log("AUTH", "signed in with Google as $label")
        return label
    }

    /** Saves the tokens and the non-blank account fields of a token response. */
    private fun store(
        context: Context,
        json: JSONObject,
        fallbackHandle: String?,
        fallbackEmail: String?,
        fallbackDisplayName: String?,
        fallbackPlan: String?,
        fallbackUserId: String?,
    ) {
        // optString gives "" for a missing field, which the blank checks below skip.
        val access = json.optString("accessToken")
        val refresh = json.optString("refreshToken")
        // Without expiresIn the token is given 900 s. Example: expiresIn 3600 stores now plus
        // 3,600,000 ms, and accessToken treats it as expired 60 s earlier.
        val expiresInSec = json.optLong("expiresIn", 900L)

        val p = prefs(context).edit()
        if (access.isNotBlank()) {
            p.putString(KEY_ACCESS, access)
                .putLong(KEY_ACCESS_EXP, System.currentTimeMillis() + expiresInSec * 1000L)
        }
        // A refresh answer without a new refresh token keeps the old one.
        if (refresh.isNotBlank()) p.putString(KEY_REFRESH, refresh)
        if (!fallbackHandle.isNullOrBlank()) p.putString(KEY_HANDLE, fallbackHandle)
        if (!fallbackEmail.isNullOrBlank()) p.putString(KEY_EMAIL, fallbackEmail)
        if (!fallbackDisplayName.isNullOrBlank())
            p.putString(KEY_DISPLAY_NAME, fallbackDisplayName)
        if (!fallbackPlan.isNullOrBlank()) p.putString(KEY_PLAN, fallbackPlan)
        if (!fallbackUserId.isNullOrBlank()) p.putString(KEY_USER_ID, fallbackUserId)
        p.apply()

        // Rebind the app lock to the account that is now signed in.
        Handler(Looper.getMainLooper()).post {
            // Evaluated when the post runs on the main thread, so it binds to whichever account is
            // signed in at that moment, or to null if there is none.
            val owner = if (isSignedIn(context)) userId(context) else null
            AppLock.bind(owner, AppPasskeys.enabled(context, owner))
        }
    }

}
