/*
 * Unlocks in two requests: a GET fetches a challenge for keyId, the caller's sign function signs
 * its nonce, and a POST sends back keyId, nonce and signature.
 */
package app.renvatia.net

import android.content.Context

import org.json.JSONObject

/**
 * Biometric unlock: fetches a challenge for [keyId], has [sign] sign the returned nonce,
 * and posts the signature back.
 */
suspend fun adultApiUnlockSigned(
    ctx: Context,
    keyId: String,
    sign: suspend (nonce: String) -> String,
): JSONObject {
    val challenge = ApiClient.get(ctx, "/api/play/xxx/biometric/challenge?key=$keyId")
    // Throws JSONException if the challenge has no nonce, so sign is never called.
    val nonce = challenge.getString("nonce")
    return ApiClient.post(
        ctx,
        "/api/play/xxx/biometric/unlock",
        JSONObject().put("keyId", keyId).put("nonce", nonce).put("signature", sign(nonce)),
    )
}
