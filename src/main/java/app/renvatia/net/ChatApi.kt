/*
 * The chat's REST calls. So far only the passkey check the app lock needs; the chat feature adds
 * its people, conversations and messages here.
 */
package app.renvatia.net

import android.content.Context
import org.json.JSONObject

object ChatApi {
    /** Checks [passkey] against the account's: POST /api/chat/passkey/verify {passkey}. Returns
     *  on a match; a wrong one fails with 403, too many tries with 429. */
    suspend fun verifyPasskey(ctx: Context, passkey: String, timeoutMs: Long) {
        ApiClient.call(ctx, "POST", "/api/chat/passkey/verify", JSONObject().put("passkey", passkey), timeoutMs = timeoutMs)
    }
}
