/*
 * Signs in with a login and password at apiBase's /v1/auth/login. It stores the returned tokens
 * and profile through RenvaTiaAuth.store and returns a name to show for the account. Work runs on
 * the IO dispatcher, and HTTP errors or exceptions come back as Result.failure after an AUTH log
 * line.
 */
package app.renvatia.net

import android.content.Context
import android.os.Build

import app.renvatia.LogBus

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun signIn(login: String, password: String, ctx: Context): Result<String> = withContext(Dispatchers.IO) {
    // The login is trimmed, but the password is sent as typed, so leading or trailing spaces in it
    // are kept.
    val body = JSONObject().put("login", login.trim()).put("password", password).toString()
        .toRequestBody(RenvaTiaAuth.JSON)
    val req = Request.Builder().url("${RenvaTiaAuth.apiBase(ctx)}/v1/auth/login")
        .header("x-device-name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        .header("x-platform", "android")
        .header("x-app-version", RenvaTiaAuth.appVersion(ctx))
        .post(body)
        .build()
    try {
        RenvaTiaAuth.client.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                val msg = RenvaTiaAuth.errorMessage(ctx, text, r.code)
                LogBus.log("AUTH", "sign-in failed: $msg")
                return@use Result.failure(IllegalStateException(msg))
            }
            val json = JSONObject(text)
            // If the user object is missing, all four profile fields become empty strings, not
            // null.
            val user = json.optJSONObject("user")
            val handle = user?.optString("handle").orEmpty()
            val email = user?.optString("email").orEmpty()
            val displayName = user?.optString("displayName").orEmpty()
            val accountId = user?.optString("userId").orEmpty()
            RenvaTiaAuth.store(ctx, json, handle, email, displayName, json.optString("plan"), accountId)
            val display = handle.ifBlank { email.ifBlank { login.trim() } }
            LogBus.log("AUTH", "signed in as $display")
            Result.success(display)
        }
    } catch (e: Exception) {
        LogBus.log("AUTH", "sign-in error: ${e.message}")
        Result.failure(e)
    }
}
