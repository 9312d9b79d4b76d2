/*
 * Stand-in for Google's sign-in service (the device's account picker and Sign in with Google),
 * which can't be had here. The account it names is the one picked, and it hands the app the ID
 * token Google would: "<header>.<payload>.<signature>" in JWT form, payload {iss, aud, sub, email,
 * name, email_verified, exp}, signed with HMAC-SHA256 under a fixed key that only the server
 * replacement (stubs/server, GoogleStandIn.verify) accepts. The account comes from [chosen], or the
 * system property stub.google.account ("email" or "email|Display Name"); with none, the picker is
 * dismissed and null comes back.
 */
package stubs.google

import android.app.Activity
import android.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object GoogleAccounts {
    /** The account the picker answers with, as "email|Display Name"; null reads the property. */
    @Volatile var chosen: String? = null

    private val KEY = "renvatia-stub-google-stand-in".toByteArray()
    private const val FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    /** An ID token for the picked account, valid for an hour; null when no account is picked. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun idToken(activity: Activity, serverClientId: String): String? {
        val account = (chosen ?: System.getProperty("stub.google.account"))?.takeIf { it.isNotBlank() } ?: return null
        val email = account.substringBefore('|').trim()
        val name = account.substringAfter('|', email.substringBefore('@')).trim()
        val header = JSONObject().put("alg", "HS256").put("typ", "JWT")
        val payload = JSONObject().put("iss", "https://accounts.google.com").put("aud", "renvatia")
            .put("sub", "google-" + email.lowercase()).put("email", email).put("name", name)
            .put("email_verified", true).put("exp", System.currentTimeMillis() / 1000 + 3600)
        val signed = b64(header.toString().toByteArray()) + "." + b64(payload.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(KEY, "HmacSHA256")) }
        return signed + "." + b64(mac.doFinal(signed.toByteArray()))
    }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, FLAGS)
}
