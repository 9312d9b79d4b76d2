/*
 * Keeps a per-account app-lock passkey: it creates the passkey on the server, checks whether one
 * exists, starts recovery, and verifies entries against the server with a locally cached verifier
 * as fallback. All state lives in the app security preferences under keys from key(), scoped by
 * account id. create and verify share one mutex, so caching and attempt-counter writes never
 * interleave. requireAccount runs after every suspension, so a sign-out or account switch mid-call
 * fails with Changed instead of writing to another account.
 */
package app.renvatia.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64

import app.renvatia.ui.AppPasskeyException
import app.renvatia.ui.AppPasskeyFailure

import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

object AppPasskeys {
    private val verification = Mutex()

    /**
     * Cancellation is rethrown unchanged so coroutine cancellation still propagates; any other
     * exception becomes an AppPasskeyException through translate.
     */
    private suspend fun <T> api(block: suspend () -> T): T = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        throw translate(error)
    }

    /**
     * For example, key("u1", "failures") gives "app_lock:u1:failures".
     */
    private fun key(id: String, name: String) = "app_lock:$id:$name"

    /**
     * Throws Changed when nobody is signed in or a different user is signed in.
     */
    private fun requireAccount(context: Context, id: String) {
        if (!RenvaTiaAuth.isSignedIn(context) || RenvaTiaAuth.userId(context) != id) {
            throw AppPasskeyException(AppPasskeyFailure.Changed)
        }
    }

    /**
     * A null id counts as enabled, and a missing preference defaults to true, so the lock stays on
     * until it is switched off.
     */
    fun enabled(ctx: Context, id: String?) =
        id == null || RenvaTiaAuth.appSecurityPrefs(ctx).getBoolean(key(id, "enabled"), true)

    fun setEnabled(ctx: Context, id: String, enabled: Boolean) =
        (requireAccount(ctx, id)).let {
            RenvaTiaAuth.appSecurityPrefs(ctx).edit().putBoolean(key(id, "enabled"), enabled).commit()
        }

    suspend fun isSet(context: Context, id: String): Boolean {
        requireAccount(context, id)
        // A cached local verifier answers without a network call; only otherwise is the server
        // asked.
        if (RenvaTiaAuth.appSecurityPrefs(context).contains(key(id, "verifier"))) return true
        val server = api { hasPasskeyOnServer(context) }
        requireAccount(context, id)
        return server
    }

    suspend fun create(context: Context, id: String, passkey: String) = verification.withLock {
        requireAccount(context, id)
        api { createOnServer(context, passkey) }
        requireAccount(context, id)
        cache(context, id, passkey)
    }

    suspend fun forgot(context: Context, id: String): List<String> {
        requireAccount(context, id)
        val emails = api { recoveryEmails(context) }
        requireAccount(context, id)
        // This recovery flag stops verify from using the local verifier until cache clears it
        // after a server success or a create.
        RenvaTiaAuth.appSecurityPrefs(context).edit().putBoolean(key(id, "recovery"), true).commit()
        return emails
    }

    suspend fun verify(context: Context, id: String, passkey: String) = verification.withLock {
        requireAccount(context, id)
        val prefs = RenvaTiaAuth.appSecurityPrefs(context)
        val now = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        // BOOT_COUNT falls back to -1 when the setting is unavailable.
        val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        val attempts =
            PinAttempts(
                prefs.getInt(key(id, "failures"), 0),
                prefs.getLong(key(id, "blocked_wall"), 0L),
                prefs.getLong(key(id, "blocked_elapsed"), 0L),
                prefs.getInt(key(id, "boot"), -1),
            )
        // The lockout is checked before any network call, using the stored counters against the
        // current wall clock, elapsed realtime and boot count.
        if (attempts.blocked(now, elapsed, boot)) throw AppPasskeyException(AppPasskeyFailure.TooMany)
        try {
            // Server errors and network failures fall back to the locally cached verifier.
            val verified =
                if (!online(context)) false
                else try {
                    ChatApi.verifyPasskey(context, passkey, 8_000L)
                    true
                } catch (error: ApiClient.ApiException) {
                    // Statuses below 500, such as 403, go to the outer handler; a 5xx counts as
                    // unverified and falls through to the local check.
                    if (error.status < 500) throw error else false
                } catch (_: IOException) {
                    false
                }
            requireAccount(context, id)
            // A server success refreshes the local verifier and clears the recovery flag and the
            // attempt counters.
            if (verified) {
                cache(context, id, passkey)
                return@withLock
            }
            // In recovery mode there is no local fallback, so verification needs the server.
            if (prefs.getBoolean(key(id, "recovery"), false)) {
                throw AppPasskeyException(AppPasskeyFailure.Offline)
            }
            val verifier = prefs.getString(key(id, "verifier"), null)
                ?: throw AppPasskeyException(AppPasskeyFailure.Offline)
            // The comparison runs on the Default dispatcher, off the caller's thread.
            val matched = withContext(Dispatchers.Default) { matches(passkey, verifier) }
            requireAccount(context, id)
            if (!matched) {
                throw AppPasskeyException(AppPasskeyFailure.Wrong)
            }
            // A local match resets the lockout counters but keeps the recovery flag and the
            // verifier.
            clearAttempts(context, id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Only a local mismatch or a server 403 counts as a wrong passkey.
            val wrong =
                when (error) {
                    is AppPasskeyException -> error.reason == AppPasskeyFailure.Wrong
                    is ApiClient.ApiException -> error.status == 403
                    else -> false
                }
            // Only wrong passkeys count towards the lockout, and only for the same signed-in account.
            if (wrong) {
                if (RenvaTiaAuth.userId(context) == id && RenvaTiaAuth.isSignedIn(context)) {
                    // After five or more stored failures, counting restarts from a default
                    // PinAttempts before this failure is recorded.
                    val next =
                        (if (attempts.failures >= 5) PinAttempts() else attempts)
                            .failed(now, elapsed, boot)
                    prefs
                        .edit()
                        .putInt(key(id, "failures"), next.failures)
                        .putLong(key(id, "blocked_wall"), next.blockedWall)
                        .putLong(key(id, "blocked_elapsed"), next.blockedElapsed)
                        .putInt(key(id, "boot"), next.boot)
                        .commit()
                }
                throw translate(error)
            }
            // Errors that are not wrong passkeys, such as 429, Changed or a missing verifier, are
            // mapped without touching the counters.
            throw translate(error)
        }
    }

    private suspend fun cache(context: Context, id: String, passkey: String) {
        // The new verifier is written and the recovery and attempt keys are removed in one commit.
        val verifier = withContext(Dispatchers.Default) { encoded(passkey) }
        requireAccount(context, id)
        RenvaTiaAuth.appSecurityPrefs(context)
            .edit()
            .putString(key(id, "verifier"), verifier)
            .remove(key(id, "recovery"))
            .remove(key(id, "failures"))
            .remove(key(id, "blocked_wall"))
            .remove(key(id, "blocked_elapsed"))
            .remove(key(id, "boot"))
            .commit()
    }

    private fun clearAttempts(context: Context, id: String) {
        RenvaTiaAuth.appSecurityPrefs(context)
            .edit()
            .remove(key(id, "failures"))
            .remove(key(id, "blocked_wall"))
            .remove(key(id, "blocked_elapsed"))
            .remove(key(id, "boot"))
            .commit()
    }

    /**
     * Both the INTERNET and VALIDATED capabilities are required; if either is missing, verify
     * skips the server.
     */
    private fun online(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * The checks run in order, so a 403 carrying the invalid_passkey code still maps to Wrong;
     * anything unmatched, including non-API errors, becomes Offline.
     */
    private fun translate(error: Exception) =
        if (error is AppPasskeyException) error
        else
            AppPasskeyException(
                when {
                    error is ApiClient.ApiException && error.status == 403 -> AppPasskeyFailure.Wrong
                    error is ApiClient.ApiException && error.status == 429 -> AppPasskeyFailure.TooMany
                    error is ApiClient.ApiException && error.code == "invalid_passkey" -> AppPasskeyFailure.Weak
                    error is ApiClient.ApiException && error.status == 409 -> AppPasskeyFailure.Changed
                    else -> AppPasskeyFailure.Offline
                },
            )
}

// ── Server calls and the local verifier ─────────────────────────────────

/** Whether the account has a passkey on the server: GET /api/chat/passkey → {exists}. */
private suspend fun hasPasskeyOnServer(context: Context): Boolean =
    ApiClient.get(context, "/api/chat/passkey").optBoolean("exists")

/** Sets the account's passkey: POST /api/chat/passkey {passkey}; a weak one is refused with
 *  error "invalid_passkey". */
private suspend fun createOnServer(context: Context, passkey: String) {
    ApiClient.post(context, "/api/chat/passkey", JSONObject().put("passkey", passkey))
}

/** Starts recovery of a forgotten passkey: POST /api/chat/passkey/recovery → {emails:[…]}, the
 *  addresses the recovery mail went to. */
private suspend fun recoveryEmails(context: Context): List<String> =
    ApiClient.post(context, "/api/chat/passkey/recovery").optJSONArray("emails")
        ?.let { a -> List(a.length()) { a.optString(it) } }.orEmpty()

private const val VERIFIER_ROUNDS = 120_000

private fun pbkdf2(passkey: String, salt: ByteArray, rounds: Int): ByteArray =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(passkey.toCharArray(), salt, rounds, 256)).encoded

/** A salted PBKDF2 verifier of [passkey]: "pbkdf2$rounds$salt$hash" (Base64). */
private fun encoded(passkey: String): String {
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val b64 = { b: ByteArray -> Base64.encodeToString(b, Base64.NO_WRAP) }
    return "pbkdf2\$$VERIFIER_ROUNDS\$${b64(salt)}\$${b64(pbkdf2(passkey, salt, VERIFIER_ROUNDS))}"
}

/** True when [passkey] matches a verifier made by [encoded]. */
private fun matches(passkey: String, verifier: String): Boolean {
    val parts = verifier.split('$')
    if (parts.size != 4 || parts[0] != "pbkdf2") return false
    val rounds = parts[1].toIntOrNull() ?: return false
    val salt = Base64.decode(parts[2], Base64.NO_WRAP)
    return MessageDigest.isEqual(pbkdf2(passkey, salt, rounds), Base64.decode(parts[3], Base64.NO_WRAP))
}
