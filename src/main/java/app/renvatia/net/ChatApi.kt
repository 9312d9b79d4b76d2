/*
 * The chat's REST calls and the shapes they carry: people, conversations (rooms) with their
 * members and my own membership, and messages. Everything lives under /api/chat/; the live link
 * (new messages, typing, presence, call signalling) is the WebSocket that [socket] opens at
 * /api/chat/socket and ChatHub keeps. A message's kind is "text", "image", "video", "audio",
 * "file", "sticker", "location", "proposal", "call", "system" or "notice"; stickers, locations, a
 * shared space's plan to answer (proposal), link previews, replies and reactions ride in its meta.
 */
package app.renvatia.net

import android.content.Context
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

object ChatApi {
    data class Person(
        val id: String,
        val name: String,
        val handle: String,
        val avatarUrl: String?,
        val displayName: String? = null,
    )

    data class Member(val person: Person, val role: String, val nickname: String?)

    /** My own place in a room: "active", or "request" while a contact request waits for me. */
    data class Membership(
        val status: String,
        val archived: Boolean,
        val muted: Boolean,
        val pinned: Boolean,
        val wallpaper: String?,
        val unread: Int,
    )

    data class Conversation(
        val id: String,
        /** "direct", "group" or "notifications". */
        val kind: String,
        val title: String?,
        val avatarUrl: String?,
        val theme: String?,
        val members: List<Member>,
        val ownerId: String?,
        val sharedSpaceId: String?,
        val isSealed: Boolean,
        /** The room key of a sealed room (base64 AES key), null when not held. */
        val key: String?,
        val me: Membership,
        val last: Message?,
        val updatedAt: String,
    ) {
        fun others(me: String?): List<Member> = members.filter { it.person.id != me }

        /** The title, else the other members' nicknames or names. */
        fun label(me: String?): String = title?.takeIf { it.isNotBlank() }
            ?: others(me).joinToString(", ") { it.nickname ?: it.person.name }.ifBlank { members.firstOrNull()?.person?.name.orEmpty() }
    }

    data class File(val id: String?, val url: String?, val thumbUrl: String?, val name: String?, val kind: String?)

    data class Message(
        val id: String?,
        val clientId: String?,
        val conversationId: String,
        val senderId: String?,
        val kind: String,
        val body: String?,
        val createdAt: String,
        val editedAt: String?,
        val unsentAt: String?,
        val file: File?,
        val meta: JSONObject,
        /** Sent and refused, or not sent: it waits in ChatHub's queue. */
        val failed: Boolean = false,
        val pending: Boolean = false,
    ) {
        /** What a forward sends again: kind, body, the file and the meta without reactions or reply. */
        val content: JSONObject get() = JSONObject().put("kind", kind).putOpt("body", body)
            .putOpt("fileId", file?.id).putOpt("fileKind", file?.kind)
            .put("meta", JSONObject(meta.toString()).apply { remove("reactions"); remove("replyTo"); remove("pinned") })
    }

    /** A stored file sent along a message. */
    data class Media(val fileId: String, val kind: String)

    // ── Parsing ─────────────────────────────────────────────────────────

    fun person(j: JSONObject) = Person(j.getString("id"), j.optString("name"), j.optString("handle"),
        j.stringOrNull("avatarUrl"), j.stringOrNull("displayName"))

    fun message(j: JSONObject) = Message(
        j.stringOrNull("id"), j.stringOrNull("clientId"), j.getString("conversationId"), j.stringOrNull("senderId"),
        j.optString("kind", "text"), j.stringOrNull("body"), j.optString("createdAt"), j.stringOrNull("editedAt"),
        j.stringOrNull("unsentAt"),
        j.optJSONObject("file")?.let { File(it.stringOrNull("id"), it.stringOrNull("url"), it.stringOrNull("thumbUrl"), it.stringOrNull("name"), it.stringOrNull("kind")) },
        j.optJSONObject("meta") ?: JSONObject(),
        j.optBoolean("failed"), j.optBoolean("pending"),
    )

    fun conversation(j: JSONObject): Conversation {
        val me = j.optJSONObject("me") ?: JSONObject()
        return Conversation(
            j.getString("id"), j.optString("kind", "direct"), j.stringOrNull("title"), j.stringOrNull("avatarUrl"),
            j.stringOrNull("theme"),
            j.objects("members").map { Member(person(it.getJSONObject("person")), it.optString("role", "member"), it.stringOrNull("nickname")) },
            j.stringOrNull("ownerId"), j.stringOrNull("sharedSpaceId"), j.optBoolean("sealed"), j.stringOrNull("key"),
            Membership(me.optString("status", "active"), me.optBoolean("archived"), me.optBoolean("muted"),
                me.optBoolean("pinned"), me.stringOrNull("wallpaper"), me.optInt("unread")),
            j.optJSONObject("last")?.let(::message), j.optString("updatedAt"),
        )
    }

    /** A message as the queue keeps it and the screens show it (the server's shape). */
    fun json(m: Message): JSONObject = JSONObject().putOpt("id", m.id).putOpt("clientId", m.clientId)
        .put("conversationId", m.conversationId).putOpt("senderId", m.senderId).put("kind", m.kind).putOpt("body", m.body)
        .put("createdAt", m.createdAt).putOpt("editedAt", m.editedAt).putOpt("unsentAt", m.unsentAt)
        .putOpt("file", m.file?.let { JSONObject().putOpt("id", it.id).putOpt("url", it.url).putOpt("thumbUrl", it.thumbUrl).putOpt("name", it.name).putOpt("kind", it.kind) })
        .put("meta", m.meta).put("failed", m.failed).put("pending", m.pending)

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // ── Rooms ───────────────────────────────────────────────────────────

    /** My rooms, newest first, and who I am: GET /api/chat/conversations. */
    suspend fun conversations(ctx: Context): Pair<List<Conversation>, Person?> {
        val r = ApiClient.get(ctx, "/api/chat/conversations")
        return r.objects("conversations").map(::conversation) to r.optJSONObject("me")?.let(::person)
    }

    suspend fun conversation(ctx: Context, id: String): Conversation =
        conversation(ApiClient.get(ctx, "/api/chat/conversations/$id").getJSONObject("conversation"))

    /** Changes my settings of a room (theme, wallpaper, muted, pinned, archived, nicknames, title). */
    suspend fun patch(ctx: Context, id: String, changes: JSONObject): Conversation =
        conversation(ApiClient.patch(ctx, "/api/chat/conversations/$id", changes).getJSONObject("conversation"))

    /** Takes a waiting contact request: the room becomes active. */
    suspend fun accept(ctx: Context, id: String): Conversation =
        conversation(ApiClient.post(ctx, "/api/chat/conversations/$id/accept").getJSONObject("conversation"))

    suspend fun addMembers(ctx: Context, id: String, userIds: List<String>): Conversation =
        conversation(ApiClient.post(ctx, "/api/chat/conversations/$id/members",
            JSONObject().put("userIds", JSONArray(userIds))).getJSONObject("conversation"))

    suspend fun leave(ctx: Context, id: String) {
        ApiClient.post(ctx, "/api/chat/conversations/$id/leave")
    }

    // ── Messages ────────────────────────────────────────────────────────

    /** A room's messages, oldest first; [before] pages back from a message id. Reading marks the room read. */
    suspend fun messages(ctx: Context, id: String, before: String? = null): List<Message> =
        ApiClient.get(ctx, "/api/chat/conversations/$id/messages" + (before?.let { "?before=" + enc(it) } ?: ""))
            .objects("messages").map(::message)

    /** Sends [content] {clientId, kind, body, fileId, fileKind, meta}; the server answers with the stored message. */
    suspend fun send(ctx: Context, id: String, content: JSONObject): Message =
        message(ApiClient.post(ctx, "/api/chat/conversations/$id/messages", content).getJSONObject("message"))

    /** Acts on one message: {action: react|edit|pin|unpin|unsend|hide, emoji?, body?}. */
    suspend fun act(ctx: Context, messageId: String, action: JSONObject): Message =
        message(ApiClient.patch(ctx, "/api/chat/messages/$messageId", action).getJSONObject("message"))

    /** A room's images and videos ("media"), files ("files") or links ("links"), newest first. */
    suspend fun media(ctx: Context, id: String, tab: String): List<Message> =
        ApiClient.get(ctx, "/api/chat/conversations/$id/media?tab=" + enc(tab)).objects("messages").map(::message)

    suspend fun pinned(ctx: Context, id: String): List<Message> =
        ApiClient.get(ctx, "/api/chat/conversations/$id/pinned").objects("messages").map(::message)

    /** Messages of all my rooms whose text holds [q]. */
    suspend fun search(ctx: Context, q: String): List<Message> =
        ApiClient.get(ctx, "/api/chat/search?q=" + enc(q)).objects("messages").map(::message)

    /** Stores a file to send in a room: {file:{id, url, thumbUrl, name, kind}}. */
    suspend fun upload(ctx: Context, name: String, mime: String, bytes: ByteArray): File {
        val f = ApiClient.postFile(ctx, "/api/chat/files", "file", name, mime, bytes, timeoutMs = 90_000).getJSONObject("file")
        return File(f.getString("id"), f.stringOrNull("url"), f.stringOrNull("thumbUrl"), f.stringOrNull("name"), f.stringOrNull("kind"))
    }

    // ── People ──────────────────────────────────────────────────────────

    /** My friends: the people I may send to. */
    suspend fun recipients(ctx: Context): List<Person> =
        ApiClient.get(ctx, "/api/chat/recipients").objects("people").map(::person)

    /** Removes a friend (FriendApi's call); the count of shares, private items, spaces and passes removed. */
    suspend fun unfriend(ctx: Context, userId: String): Int = FriendApi.unfriend(ctx, userId)

    /** The STUN/TURN servers for a call and how many seconds their credentials last. */
    suspend fun iceConfig(ctx: Context): Pair<JSONArray, Long> {
        val r = ApiClient.get(ctx, "/api/chat/ice")
        return r.getJSONArray("iceServers") to r.optLong("ttl")
    }

    /** Checks [passkey] against the account's: POST /api/chat/passkey/verify {passkey}. Returns
     *  on a match; a wrong one fails with 403, too many tries with 429. */
    suspend fun verifyPasskey(ctx: Context, passkey: String, timeoutMs: Long) {
        ApiClient.call(ctx, "POST", "/api/chat/passkey/verify", JSONObject().put("passkey", passkey), timeoutMs = timeoutMs)
    }

    /** Opens the live link (GET /api/chat/socket, upgraded) with the account's token; null when signed out. */
    suspend fun socket(ctx: Context, listener: WebSocketListener): WebSocket? {
        val token = RenvaTiaAuth.accessToken(ctx) ?: return null
        val req = Request.Builder().url(ApiClient.WEB_BASE + "/api/chat/socket")
            .header("Authorization", "Bearer $token").build()
        return ApiClient.http.newWebSocket(req, listener)
    }
}
