/*
 * Wraps the chat API's friend-invitation and friend endpoints as suspend calls through ApiClient,
 * turning JSON responses into small data classes or ids. A link string is first parsed locally
 * into a Target by invitationTarget. That Target then goes to preview, which returns the inviter's
 * name, and to accept, which joins; both send the same handle-and-token body. A missing required
 * response field surfaces as a JSONException from the org.json getters.
 */
package app.renvatia.net

import android.content.Context
import org.json.JSONObject
import java.net.URI
import java.util.regex.Pattern

/**
 * Friend invitations: creating, revoking, previewing and accepting invitation
 * links, plus friend requests and removal.
 */
object FriendApi {

    data class Invitation(val id: String, val url: String)
    data class Target(val handle: String, val token: String)
    data class Preview(val name: String, val target: Target)

    suspend fun create(context: Context): Invitation {
        val r = ApiClient.post(context, "/api/chat/friend-invites", JSONObject())
        val i = r.getJSONObject("invitation")
        return Invitation(id = i.getString("id"), url = i.getString("url"))
    }

    suspend fun revoke(context: Context, id: String) {
        ApiClient.delete(context, "/api/chat/friend-invites/$id")
    }

    /** Which handle and token an invitation link points at, or null
     * when the value isn't one of the app's invitation links. */
    fun invitationTarget(value: String): Target? = try {
        val uri = URI(value.trim())
        // The link is accepted only as https on the exact host, with no explicit port (-1) and no
        // user info.
        val ok = uri.scheme == "https" &&
            uri.host == "app-host.example" &&
            uri.port == -1 &&
            uri.userInfo == null
        // The raw path keeps percent-escapes, so encoded characters cannot sneak past the pattern;
        // an opaque URI has a null path, and the empty string never matches.
        val matcher = INVITE_PATH.matcher(uri.rawPath ?: "")
        // A handle of 3 to 30 characters and a token of exactly 43 are required, so a 42-character
        // token yields null.
        if (!ok || !matcher.matches()) null
        else Target(handle = matcher.group(1)!!, token = matcher.group(2)!!)
    } catch (e: Throwable) {
        // Any parse failure, such as a malformed URI, is reported as "not an invitation" rather
        // than thrown.
        null
    }

    suspend fun preview(context: Context, target: Target): Preview {
        val r = ApiClient.post(context, "/api/chat/friend-invites/preview", body(target))
        val name = r.getJSONObject("person").getString("name")
        return Preview(name, target)
    }

    suspend fun accept(context: Context, target: Target): String =
        ApiClient.post(context, "/api/chat/friend-invites/accept", body(target))
            .getString("conversationId")

    suspend fun request(context: Context, handle: String): String {
        val r = ApiClient.post(
            context, "/api/chat/friends/request", JSONObject().put("handle", handle)
        )
        return r.getJSONObject("conversation").getString("id")
    }

    /** Removes a friend; returns how many shares, adult, spaces and passes entries were removed in total. */
    suspend fun unfriend(context: Context, userId: String): Int {
        val r = ApiClient.post(
            context, "/api/chat/friends/remove", JSONObject().put("userId", userId)
        )
        val removed = r.getJSONObject("removed")
        // optInt gives 0 for an absent key, so {"shares":2,"spaces":1} sums to 3.
        return removed.optInt("shares") +
            removed.optInt("adult") +
            removed.optInt("spaces") +
            removed.optInt("passes")
    }

    private fun body(target: Target): JSONObject =
        JSONObject().put("handle", target.handle).put("token", target.token)

    /** Matched against the raw (undecoded) path. */
    private val INVITE_PATH = Pattern.compile(
        "^/([a-z0-9][a-z0-9_-]{2,29})/friends/invite/([A-Za-z0-9_-]{43})$"
    )
}
