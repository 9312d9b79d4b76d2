/*
 * The chat's REST calls. So far only the passkey check the app lock needs; the chat feature adds
 * its people, conversations and messages here.
 */
package app.renvatia.net

import android.content.Context
import org.json.JSONObject

object ChatApi {
    /** Someone the account can send to (a chat contact). */
    data class Person(val id: String, val handle: String, val name: String, val avatarUrl: String?)

    /** The people the account can send to: GET /api/chat/recipients {people:[{id,handle,name,avatarUrl}]}. */
    suspend fun recipients(ctx: Context): List<Person> =
        ApiClient.get(ctx, "/api/chat/recipients").objects("people").map {
            Person(it.optString("id"), it.optString("handle"), it.optString("name").ifBlank { it.optString("handle") },
                absoluteUrl(it.stringOrNull("avatarUrl")))
        }

    /** Checks [passkey] against the account's: POST /api/chat/passkey/verify {passkey}. Returns
     *  on a match; a wrong one fails with 403, too many tries with 429. */
    suspend fun verifyPasskey(ctx: Context, passkey: String, timeoutMs: Long) {
        ApiClient.call(ctx, "POST", "/api/chat/passkey/verify", JSONObject().put("passkey", passkey), timeoutMs = timeoutMs)
    }
}
