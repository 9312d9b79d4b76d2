/*
 * A plain stand-in for Google's sign-in service, which cannot be reached here. It is not Google and
 * checks nothing about a real Google account: a test (or a person at the start command) names an
 * account, and idToken returns the ID token Google would hand the app for it, to pass to
 * RenvaTiaAuth.signInWithGoogle. The stub server's /api/auth/mobile/google accepts only tokens made
 * here: "<header>.<payload>.<signature>" in JWT form, payload {iss, aud, sub, email, name,
 * email_verified, exp}, signed with HMAC-SHA256 under the fixed key below.
 */
package app.renvatia.stub

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object GoogleStandIn {
  private val KEY = "renvatia-stub-google-stand-in".toByteArray()
  private val b64 = Base64.getUrlEncoder().withoutPadding()

  /** The ID token for the Google account [email]; valid for an hour. */
  fun idToken(email: String, name: String = email.substringBefore('@'), sub: String = "google-" + email.lowercase()): String {
    val header = JSONObject().put("alg", "HS256").put("typ", "JWT")
    val payload = JSONObject().put("iss", "https://accounts.google.com").put("aud", "renvatia")
      .put("sub", sub).put("email", email).put("name", name).put("email_verified", true)
      .put("exp", System.currentTimeMillis() / 1000 + 3600)
    val signed = b64.encodeToString(header.toString().toByteArray()) + "." + b64.encodeToString(payload.toString().toByteArray())
    return signed + "." + b64.encodeToString(mac(signed))
  }

  /** The payload of a token made by [idToken], or null when it is forged, malformed or expired. */
  fun verify(token: String): JSONObject? = runCatching {
    val parts = token.split('.')
    if (parts.size != 3 || b64.encodeToString(mac(parts[0] + "." + parts[1])) != parts[2]) return null
    JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
      .takeIf { it.getLong("exp") > System.currentTimeMillis() / 1000 }
  }.getOrNull()

  private fun mac(text: String): ByteArray =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(KEY, "HmacSHA256")) }.doFinal(text.toByteArray())
}
