/*
 * Exchanges a refresh token for new tokens at apiBase's /v1/auth/refresh and returns true only
 * when the server accepts it. Every non-success path logs under AUTH and returns false.
 */
package app.renvatia.net

import android.content.Context

import app.renvatia.LogBus

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** One refresh attempt; stores the new tokens on success. A 401/403 ends the
 *  session; other failures are left for a later retry. */
internal suspend fun refreshNow(rt: String, ctx: Context): Boolean = withContext(Dispatchers.IO) {
    val body = JSONObject().put("token", rt).toString().toRequestBody(RenvaTiaAuth.JSON)
    val req = Request.Builder().url("${RenvaTiaAuth.apiBase(ctx)}/v1/auth/refresh").post(body).build()
    try {
        RenvaTiaAuth.client.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            when {
                // Only the token JSON is passed; the five profile arguments are null here, unlike
                // signIn, which fills them from the reply.
                r.isSuccessful -> { RenvaTiaAuth.store(ctx, JSONObject(text), null, null, null, null, null); true }
                // Only these two codes sign the user out. A 500 or 429, for example, takes the
                // else branch and keeps the stored tokens.
                r.code == 401 || r.code == 403 -> {
                    LogBus.log("AUTH", "session expired — sign in again (tracking goes on for this account)")
                    // Remember whose session expired before signing out.
                    RenvaTiaAuth.userId(ctx)?.let { RenvaTiaAuth.prefs(ctx).edit().putString("auth_expired_owner", it).apply() }
                    RenvaTiaAuth.signOut(ctx, true)
                    false
                }
                else -> { LogBus.log("AUTH", "refresh failed (${r.code}) — will retry"); false }
            }
        }
    } catch (e: Exception) {
        // Network errors and unparseable success bodies land here, returning false without signing
        // out.
        LogBus.log("AUTH", "refresh error: ${e.message} — will retry")
        false
    }
}
