/*
 * The server's side of the Google sign-in stand-in (the app's side is stubs/google/GoogleAccounts,
 * which plays the account picker and makes the ID tokens): the stub server's
 * /api/auth/mobile/google accepts only tokens signed there, "<header>.<payload>.<signature>" in JWT
 * form, HMAC-SHA256 under the fixed key below.
 */
package app.renvatia.stub

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object GoogleStandIn {
  private val KEY = "renvatia-stub-google-stand-in".toByteArray()
  private val b64 = Base64.getUrlEncoder().withoutPadding()

  /** The payload of a token made by GoogleAccounts.idToken, or null when it is forged, malformed or expired. */
  fun verify(token: String): JSONObject? = runCatching {
    val parts = token.split('.')
    if (parts.size != 3 || b64.encodeToString(mac(parts[0] + "." + parts[1])) != parts[2]) return null
    JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
      .takeIf { it.getLong("exp") > System.currentTimeMillis() / 1000 }
  }.getOrNull()

  private fun mac(text: String): ByteArray =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(KEY, "HmacSHA256")) }.doFinal(text.toByteArray())
}
