/*
 * Posts a JSON body to a caller-given token URL on the IO dispatcher, with device, platform and
 * app-version headers, and returns whatever the read callback pulls from the reply. Non-2xx
 * replies and thrown exceptions both become Result.failure, with the reason logged under AUTH.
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

/** Posts a JSON body to a token endpoint and hands the parsed reply to [read]. */
internal suspend fun postForTokens(
    url: String, ctx: Context, body: JSONObject,
    read: (JSONObject) -> String?,
): Result<String?> = withContext(Dispatchers.IO) {
    val req = Request.Builder().url(url)
        .header("x-device-name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        .header("x-platform", "android")
        .header("x-app-version", RenvaTiaAuth.appVersion(ctx))
        .post(body.toString().toRequestBody(RenvaTiaAuth.JSON))
        .build()
    try {
        RenvaTiaAuth.client.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // The body is read before the status check so that errorMessage can build the message
            // from the server's text and status code.
            if (!r.isSuccessful) {
                val msg = RenvaTiaAuth.errorMessage(ctx, text, r.code)
                LogBus.log("AUTH", "google sign-in failed: $msg")
                return@use Result.failure(IllegalStateException(msg))
            }
            // A success body that is not valid JSON throws here and is caught below. A null from
            // read is still a success.
            Result.success(read(JSONObject(text)))
        }
    } catch (e: Exception) {
        LogBus.log("AUTH", "google sign-in error: ${e.message}")
        Result.failure(e)
    }
}
