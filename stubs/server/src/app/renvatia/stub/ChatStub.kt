/*
 * The chat's endpoints (/api/chat/...): rooms shared between accounts (direct, group, and each
 * account's notifications room), their messages, friends (requests, invite links, removal),
 * files sent in rooms, notices, ICE servers for calls, and the live link: a WebSocket at
 * /api/chat/socket over which the server pushes new messages, room changes, typing and presence,
 * and relays call signalling between the accounts in a call. Rooms, messages, invites and files
 * live in the store under the shared key "_chat"; open sockets and calls live in memory.
 * The sticker host's catalog (stickers.example/graphics/stickers/sets.json) comes from
 * stubs/server/data/sticker-sets.json.
 */
package app.renvatia.stub

import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.Base64
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ChatStub(api: StubApi) : StubArea(api) {
  private val sockets = mutableMapOf<String, MutableList<WebSocket>>()
  private val calls = mutableMapOf<String, JSONObject>()

  private fun coll(name: String) = store.coll("_chat", name)
  private val rooms get() = items(coll("rooms"))
  private val messages get() = items(coll("messages"))

  override fun open(c: StubCall): StubAnswer? {
    if (c.method == "GET" && c.host == "stickers.example" && c.path == "/graphics/stickers/sets.json")
      return ok(JSONObject(File("stubs/server/data/sticker-sets.json").readText()))
    return null
  }

  override fun authed(c: StubCall, me: JSONObject): StubAnswer? {
    val uid = me.getString("userId")
    val p = c.path
    val room = Regex("/api/chat/conversations/([^/]+)(/[a-z]+)?").matchEntire(p)
    val msg = Regex("/api/chat/messages/([^/]+)").matchEntire(p)
    return when {
      p == "/api/chat/socket" -> StubAnswer(101, JSONObject(), socket = listener(uid))
      p == "/api/chat/conversations" && c.method == "GET" -> {
        notificationsRoom(uid)
        ok(JSONObject().put("me", person(uid)).put("conversations",
          JSONArray(mine(uid).sortedByDescending { it.getString("updatedAt") }.map { view(it, uid) })))
      }
      room != null -> roomCall(c, uid, room.groupValues[1], room.groupValues[2])
      msg != null && c.method == "PATCH" -> act(c, uid, msg.groupValues[1])
      p == "/api/chat/search" && c.method == "GET" -> search(uid, c.query["q"].orEmpty())
      p == "/api/chat/recipients" && c.method == "GET" -> ok(JSONObject().put("people", JSONArray(friends(uid).map(::person))))
      p == "/api/chat/ice" && c.method == "GET" -> ice(uid)
      p == "/api/chat/files" && c.method == "POST" -> upload(c, uid)
      p.startsWith("/api/chat/files/") && c.method == "GET" -> download(uid, p.substringAfterLast('/'))
      p == "/api/chat/notices" && c.method == "POST" -> notice(c, uid)
      p == "/api/chat/friends/request" && c.method == "POST" -> request(c, uid)
      p == "/api/chat/friends/remove" && c.method == "POST" -> unfriend(c, uid)
      p == "/api/chat/friend-invites" && c.method == "POST" -> invite(me)
      p.startsWith("/api/chat/friend-invites/") -> inviteCall(c, uid, p.substringAfterLast('/'))
      else -> null
    }
  }

  // ── People and rooms as an account sees them ─────────────────────────

  private fun person(uid: String): JSONObject {
    val acc = store.account(uid) ?: return JSONObject().put("id", uid).put("name", "").put("handle", "")
    return JSONObject().put("id", uid).put("name", acc.getString("displayName")).put("displayName", acc.getString("displayName")).put("handle", acc.getString("handle"))
      .put("avatarUrl", acc.optString("avatarFile").takeIf { it.isNotBlank() && it != "null" }?.let { "https://service.example/avatars/$it" } ?: JSONObject.NULL)
  }

  private fun members(r: JSONObject) = items(r.getJSONArray("members"))
  private fun member(r: JSONObject, uid: String) = members(r).firstOrNull { it.getString("userId") == uid }
  private fun present(r: JSONObject) = members(r).filter { it.getString("status") != "left" }
  private fun mine(uid: String) = rooms.filter { r -> member(r, uid)?.let { it.getString("status") != "left" } == true }
  private fun roomOf(id: String, uid: String) = rooms.firstOrNull { it.getString("id") == id }
    ?.takeIf { r -> member(r, uid)?.let { it.getString("status") != "left" } == true }
    ?: refuse(404, "not_found", "No such conversation")

  private fun visible(m: JSONObject, uid: String) = m.optJSONArray("hiddenFor")?.let { h -> (0 until h.length()).none { h.getString(it) == uid } } ?: true
  private fun roomMessages(roomId: String, uid: String) =
    messages.filter { it.getString("conversationId") == roomId && visible(it, uid) }.sortedBy { it.getLong("_n") }

  /** The room as [uid] sees it: members, my own settings and unread count, the last message. */
  private fun view(r: JSONObject, uid: String): JSONObject {
    val m = member(r, uid)!!
    val list = roomMessages(r.getString("id"), uid)
    return JSONObject().put("id", r.getString("id")).put("kind", r.getString("kind"))
      .put("title", r.opt("title") ?: JSONObject.NULL).put("avatarUrl", JSONObject.NULL).put("theme", r.opt("theme") ?: JSONObject.NULL)
      .put("ownerId", r.opt("ownerId") ?: JSONObject.NULL).put("sharedSpaceId", r.opt("sharedSpaceId") ?: JSONObject.NULL)
      .put("sealed", false).put("updatedAt", r.getString("updatedAt"))
      .put("members", JSONArray(present(r).map {
        JSONObject().put("person", person(it.getString("userId"))).put("role", it.optString("role", "member"))
          .put("nickname", it.opt("nickname") ?: JSONObject.NULL)
      }))
      .put("me", JSONObject().put("status", m.getString("status")).put("archived", m.optBoolean("archived"))
        .put("muted", m.optBoolean("muted")).put("pinned", m.optBoolean("pinned")).put("wallpaper", m.opt("wallpaper") ?: JSONObject.NULL)
        .put("unread", list.count { it.optString("senderId") != uid && it.getLong("_n") > m.optLong("readN") }))
      .put("last", list.lastOrNull()?.let { shown(it) } ?: JSONObject.NULL)
  }

  private fun newRoom(kind: String, members: List<Pair<String, String>>, owner: String?): JSONObject {
    val r = JSONObject().put("id", store.newId("c")).put("kind", kind).put("ownerId", owner ?: JSONObject.NULL)
      .put("createdAt", store.now()).put("updatedAt", store.now())
      .put("members", JSONArray(members.map { (u, s) -> JSONObject().put("userId", u).put("status", s).put("role", if (u == owner) "admin" else "member") }))
    coll("rooms").put(r)
    return r
  }

  private fun notificationsRoom(uid: String): JSONObject =
    rooms.firstOrNull { it.getString("kind") == "notifications" && member(it, uid) != null }
      ?: newRoom("notifications", listOf(uid to "active"), null).put("title", "Notifications")

  private fun direct(a: String, b: String) =
    rooms.firstOrNull { r -> r.getString("kind") == "direct" && members(r).map { it.getString("userId") }.toSet() == setOf(a, b) }

  /** People I share an active direct room with. */
  private fun friends(uid: String): List<String> = rooms.filter { it.getString("kind") == "direct" }
    .filter { r -> members(r).all { it.getString("status") == "active" } && member(r, uid) != null }
    .flatMap { r -> members(r).map { it.getString("userId") } }.filter { it != uid }.distinct()

  // ── Room calls ───────────────────────────────────────────────────────

  private fun roomCall(c: StubCall, uid: String, id: String, sub: String): StubAnswer {
    val r = roomOf(id, uid)
    val m = member(r, uid)!!
    return when ("${c.method} $sub") {
      "GET " -> ok(JSONObject().put("conversation", view(r, uid)))
      "PATCH " -> patch(c.json, r, uid)
      "POST /accept" -> {
        if (m.getString("status") != "request") refuse(409, "not_a_request", "Nothing to accept")
        m.put("status", "active")
        pushRoom(r)
        ok(JSONObject().put("conversation", view(r, uid)))
      }
      "POST /members" -> {
        if (r.getString("kind") != "group" || m.optString("role") != "admin") refuse(403, "forbidden", "Only a group's admin adds people")
        val ids = c.json.getJSONArray("userIds").let { a -> (0 until a.length()).map { a.getString(it) } }
        val mates = friends(uid)
        for (u in ids) {
          if (u !in mates) refuse(400, "not_a_friend", "Only friends can be added")
          member(r, u)?.put("status", "active") ?: r.getJSONArray("members").put(JSONObject().put("userId", u).put("status", "active").put("role", "member"))
        }
        system(r, uid, "added " + ids.joinToString(", ") { person(it).getString("name") })
        ok(JSONObject().put("conversation", view(r, uid)))
      }
      "POST /leave" -> {
        if (r.getString("kind") != "group") refuse(400, "not_a_group", "Only groups can be left")
        if (r.optString("ownerId") == uid) refuse(403, "owner", "The owner can't leave")
        m.put("status", "left")
        send(uid, JSONObject().put("t", "gone").put("conversationId", id))
        system(r, uid, "left")
        ok()
      }
      "POST /read" -> { markRead(r, uid); ok() }
      "GET /messages" -> {
        val all = roomMessages(id, uid)
        val before = c.query["before"]?.let { b -> all.indexOfFirst { it.getString("id") == b } }?.takeIf { it >= 0 } ?: all.size
        markRead(r, uid)
        ok(JSONObject().put("messages", shown(all.subList(maxOf(0, before - 50), before))))
      }
      "POST /messages" -> post(c.json, r, uid)
      "GET /media" -> {
        val tab = c.query["tab"] ?: "media"
        val list = roomMessages(id, uid).filter { it.isNull("unsentAt") }.filter {
          when (tab) {
            "files" -> it.getString("kind") in setOf("file", "audio")
            "links" -> it.optJSONObject("meta")?.has("preview") == true
            else -> it.getString("kind") in setOf("image", "video")
          }
        }
        ok(JSONObject().put("messages", shown(list.reversed())))
      }
      "GET /pinned" -> ok(JSONObject().put("messages", shown(roomMessages(id, uid).filter { it.getJSONObject("meta").optBoolean("pinned") })))
      else -> refuse(404, "not_found", "No such room call")
    }
  }

  private fun markRead(r: JSONObject, uid: String) {
    member(r, uid)!!.put("readN", messages.filter { it.getString("conversationId") == r.getString("id") }.maxOfOrNull { it.getLong("_n") } ?: 0)
    send(uid, JSONObject().put("t", "conversation").put("conversation", view(r, uid)))
  }

  /** Theme, title and nicknames are the room's; wallpaper, muted, pinned and archived are mine. */
  private fun patch(b: JSONObject, r: JSONObject, uid: String): StubAnswer {
    val m = member(r, uid)!!
    var shared = false
    for (k in b.keys()) when (k) {
      "theme" -> { r.put(k, b.get(k)); shared = true }
      "title" -> {
        if (r.getString("kind") != "group" || m.optString("role") != "admin") refuse(403, "forbidden", "Only a group's admin renames it")
        r.put("title", b.getString(k).trim().ifBlank { null } ?: JSONObject.NULL); shared = true
      }
      "nicknames" -> {
        val n = b.getJSONObject(k)
        for (who in n.keys()) member(r, who)?.put("nickname", n.getString(who).trim().ifBlank { null } ?: JSONObject.NULL)
          ?: refuse(400, "not_a_member", "No such member")
        shared = true
      }
      "wallpaper" -> m.put(k, b.get(k))
      "muted", "pinned", "archived" -> m.put(k, b.getBoolean(k))
      else -> refuse(400, "unknown_setting", "Unknown room setting: $k")
    }
    if (shared) pushRoom(r) else send(uid, JSONObject().put("t", "conversation").put("conversation", view(r, uid)))
    return ok(JSONObject().put("conversation", view(r, uid)))
  }

  // ── Messages ─────────────────────────────────────────────────────────

  /** A message as a new one: kind, body, file, meta (sticker, location, reply, senders, sealed; a link's preview). */
  private fun post(b: JSONObject, r: JSONObject, uid: String): StubAnswer {
    if (member(r, uid)!!.getString("status") != "active" || r.getString("kind") == "notifications")
      refuse(403, "forbidden", "You can't write in this conversation")
    val clientId = b.optString("clientId").takeIf { it.isNotBlank() }
    messages.firstOrNull { clientId != null && it.optString("clientId") == clientId && it.optString("senderId") == uid }
      ?.let { return ok(JSONObject().put("message", shown(it))) }
    val kind = b.optString("kind", "text")
    if (kind !in KINDS) refuse(400, "bad_kind", "Unknown message kind")
    val text = b.optString("body").trim().takeIf { b.has("body") && it.isNotEmpty() }
    val inMeta = b.optJSONObject("meta") ?: JSONObject()
    val meta = JSONObject()
    for (k in listOf("sticker", "location", "proposal", "senders", "sealed")) inMeta.opt(k)?.let { meta.put(k, it) }
    inMeta.optString("replyTo").takeIf { it.isNotBlank() }?.let { id ->
      if (roomMessages(r.getString("id"), uid).none { it.getString("id") == id }) refuse(400, "bad_reply", "No such message to reply to")
      meta.put("replyTo", id)
    }
    val file = b.optString("fileId").takeIf { it.isNotBlank() }?.let { fileRef(it, b.optString("fileKind", kind)) }
    when (kind) {
      "text" -> if (text == null && !meta.has("sealed")) refuse(400, "empty", "Write something")
      "sticker" -> if (meta.optJSONObject("sticker")?.optString("name").isNullOrBlank()) refuse(400, "bad_sticker", "No sticker")
      "location" -> meta.optJSONObject("location")?.takeIf { it.has("lat") && it.has("lon") } ?: refuse(400, "bad_location", "No position")
      "proposal" -> meta.optJSONObject("proposal")?.takeIf { it.has("spaceId") && it.has("id") } ?: refuse(400, "bad_proposal", "No plan to answer")
      "image", "video", "audio", "file" -> if (file == null && !meta.has("sealed")) refuse(400, "no_file", "No file")
    }
    text?.let { t -> preview(t)?.let { meta.put("preview", it) } }
    val m = add(r, uid, kind, text, meta, file, clientId)
    return ok(JSONObject().put("message", shown(m)))
  }

  private fun add(r: JSONObject, sender: String?, kind: String, body: String?, meta: JSONObject, file: JSONObject? = null, clientId: String? = null): JSONObject {
    val id = store.newId("m")
    val m = JSONObject().put("id", id).put("_n", id.removePrefix("m").toLong()).put("clientId", clientId ?: JSONObject.NULL).put("conversationId", r.getString("id"))
      .put("senderId", sender ?: JSONObject.NULL).put("kind", kind).put("body", body ?: JSONObject.NULL)
      .put("createdAt", store.now()).put("editedAt", JSONObject.NULL).put("unsentAt", JSONObject.NULL)
      .put("file", file ?: JSONObject.NULL).put("meta", meta)
    coll("messages").put(m)
    r.put("updatedAt", store.now())
    sender?.let { s -> member(r, s)?.put("readN", m.getLong("_n")) }
    pushMessage(r, m)
    return m
  }

  private fun system(r: JSONObject, uid: String, what: String) =
    add(r, null, "system", person(uid).getString("name") + " " + what, JSONObject())

  /** A link's preview: the site and path as its title; an embed for YouTube, TikTok, Facebook, Instagram and plain videos. */
  private fun preview(text: String): JSONObject? {
    val url = Regex("https://\\S+").find(text)?.value ?: return null
    val u = runCatching { java.net.URI(url) }.getOrNull() ?: return null
    val host = u.host ?: return null
    val p = JSONObject().put("url", url).put("site", host.removePrefix("www.")).put("title", (host.removePrefix("www.") + (u.path ?: "")).trimEnd('/'))
    val yt = Regex("(?:youtube\\.com/watch\\?v=|youtu\\.be/)([A-Za-z0-9_-]{6,})").find(url)?.groupValues?.get(1)
    val embed = when {
      yt != null -> JSONObject().put("provider", "youtube").put("url", "https://www.youtube-nocookie.com/embed/$yt?rel=0").put("aspect", 16.0 / 9)
      host.endsWith("tiktok.com") -> Regex("/video/(\\d+)").find(url)?.let { JSONObject().put("provider", "tiktok").put("url", "https://www.tiktok.com/embed/v2/${it.groupValues[1]}").put("aspect", 9.0 / 16) }
      host.endsWith("instagram.com") -> Regex("/(p|reel)/([A-Za-z0-9_-]+)").find(url)?.let { JSONObject().put("provider", "instagram").put("url", "https://www.instagram.com/${it.groupValues[1]}/${it.groupValues[2]}/embed").put("aspect", 4.0 / 5) }
      host.endsWith("facebook.com") -> JSONObject().put("provider", "facebook").put("url", "https://www.facebook.com/plugins/video.php?href=" + java.net.URLEncoder.encode(url, "UTF-8")).put("aspect", 16.0 / 9)
      u.path.orEmpty().lowercase().let { it.endsWith(".mp4") || it.endsWith(".webm") } -> JSONObject().put("provider", "video").put("url", url).put("aspect", 16.0 / 9)
      else -> null
    }
    embed?.let { p.put("embed", it) }
    return p
  }

  /** Acts on one message: react, edit (mine, within 15 minutes), pin, unpin, unsend (mine), hide (for me), locate (my live location). */
  private fun act(c: StubCall, uid: String, id: String): StubAnswer {
    val m = messages.firstOrNull { it.getString("id") == id && visible(it, uid) } ?: refuse(404, "not_found", "No such message")
    val r = roomOf(m.getString("conversationId"), uid)
    val b = c.json
    val meta = m.getJSONObject("meta")
    val mine = m.optString("senderId") == uid
    when (b.optString("action")) {
      "react" -> {
        val all = meta.optJSONObject("reactions") ?: JSONObject().also { meta.put("reactions", it) }
        val e = b.getString("emoji")
        if (all.optString(uid) == e) all.remove(uid) else all.put(uid, e)
      }
      "edit" -> {
        if (!mine || m.getString("kind") != "text" || !m.isNull("unsentAt")) refuse(403, "forbidden", "Only your own text can be edited")
        if (Duration.between(Instant.parse(m.getString("createdAt")), Instant.now()) > Duration.ofMinutes(15)) refuse(403, "too_late", "Messages can be edited for 15 minutes")
        val text = b.optString("body").trim().ifBlank { refuse(400, "empty", "Write something") }
        m.put("body", text).put("editedAt", store.now())
        meta.remove("preview"); preview(text)?.let { meta.put("preview", it) }
      }
      "pin" -> meta.put("pinned", true)
      "unpin" -> meta.remove("pinned")
      "unsend" -> {
        if (!mine) refuse(403, "forbidden", "Only your own messages can be unsent")
        m.put("unsentAt", store.now()).put("body", JSONObject.NULL).put("file", JSONObject.NULL).put("meta", JSONObject())
      }
      "hide" -> {
        (m.optJSONArray("hiddenFor") ?: JSONArray().also { m.put("hiddenFor", it) }).put(uid)
        return ok(JSONObject().put("message", shown(m)))
      }
      "locate" -> {
        val loc = meta.optJSONObject("location")
        if (!mine || loc == null || !loc.optBoolean("live")) refuse(403, "forbidden", "Not your live location")
        if (Instant.now().isAfter(Instant.parse(loc.getString("until")))) refuse(410, "ended", "The live location has ended")
        loc.put("lat", b.getDouble("lat")).put("lon", b.getDouble("lon")).put("at", store.now())
      }
      else -> refuse(400, "bad_action", "Unknown action")
    }
    pushMessage(r, m)
    return ok(JSONObject().put("message", shown(m)))
  }

  private fun search(uid: String, q: String): StubAnswer {
    if (q.trim().length < 2) return ok(JSONObject().put("messages", JSONArray()))
    val ids = mine(uid).filter { member(it, uid)!!.getString("status") == "active" }.map { it.getString("id") }.toSet()
    val hits = messages.filter { it.getString("conversationId") in ids && visible(it, uid) && it.isNull("unsentAt") }
      .filter { it.optString("body").contains(q.trim(), ignoreCase = true) }.sortedByDescending { it.getLong("_n") }.take(50)
    return ok(JSONObject().put("messages", shown(hits)))
  }

  // ── Files, notices, ICE ──────────────────────────────────────────────

  private fun fileRef(id: String, kind: String): JSONObject {
    val f = items(coll("files")).firstOrNull { it.getString("id") == id }
    return if (f != null) JSONObject().put("id", id).put("url", "https://web.example/api/chat/files/$id")
      .put("thumbUrl", "https://web.example/api/chat/files/$id").put("name", f.getString("name")).put("kind", f.getString("kind"))
    else JSONObject().put("id", id).put("url", "https://web.example/api/files/$id/view?v=orig")
      .put("thumbUrl", "https://web.example/api/files/$id/view?v=thumb").put("name", JSONObject.NULL).put("kind", kind)
  }

  private fun upload(c: StubCall, uid: String): StubAnswer {
    val boundary = c.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotBlank() }
      ?: refuse(400, "not_multipart", "Send the file as multipart")
    MultipartReader(Buffer().write(c.raw), boundary).use { reader ->
      while (true) {
        val part = reader.nextPart() ?: break
        val disposition = part.headers["Content-Disposition"].orEmpty()
        if (!disposition.contains("name=\"file\"")) continue
        val name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "file"
        val mime = part.headers["Content-Type"] ?: "application/octet-stream"
        val bytes = part.body.readByteArray()
        if (bytes.isEmpty()) refuse(400, "empty_file", "The file is empty")
        val kind = when (mime.substringBefore('/')) { "image" -> "image"; "video" -> "video"; "audio" -> "audio"; else -> "file" }
        val id = store.newId("f")
        coll("files").put(JSONObject().put("id", id).put("ownerId", uid).put("name", name).put("mime", mime).put("kind", kind)
          .put("size", bytes.size).put("_data", Base64.getEncoder().encodeToString(bytes)))
        return ok(JSONObject().put("file", fileRef(id, kind)))
      }
    }
    refuse(400, "no_file", "No file part")
  }

  /** A room file, for its owner and for the members of a room it was sent in. */
  private fun download(uid: String, id: String): StubAnswer {
    val f = items(coll("files")).firstOrNull { it.getString("id") == id } ?: refuse(404, "not_found", "No such file")
    val rooms = mine(uid).map { it.getString("id") }.toSet()
    if (f.getString("ownerId") != uid && messages.none { it.getString("conversationId") in rooms && it.optJSONObject("file")?.optString("id") == id })
      refuse(404, "not_found", "No such file")
    return StubAnswer(200, JSONObject(), Base64.getDecoder().decode(f.getString("_data")), f.getString("mime"))
  }

  /** An app notice into my notifications room; a notice with the same key replaces the earlier one. */
  private fun notice(c: StubCall, uid: String): StubAnswer {
    val b = c.json
    val key = b.optString("key")
    val title = b.optString("title")
    val text = b.optString("text")
    if (key.isBlank() || key.length > 140 || title.length > 120 || text.length > 512) refuse(400, "bad_notice", "Key, title or text is too long or missing")
    val r = notificationsRoom(uid)
    val old = roomMessages(r.getString("id"), uid).firstOrNull { it.getJSONObject("meta").optString("key") == key }
    if (old != null) {
      old.put("body", text).put("editedAt", store.now()).getJSONObject("meta").put("title", title).put("type", b.optString("type"))
      r.put("updatedAt", store.now())
      pushMessage(r, old)
    } else add(r, null, "notice", text, JSONObject().put("title", title).put("type", b.optString("type")).put("key", key))
    return ok()
  }

  /** STUN and TURN for a call; the TURN password is an HMAC of "expiry:user", good for an hour. */
  private fun ice(uid: String): StubAnswer {
    val exp = Instant.now().plusSeconds(3600).epochSecond
    val user = "$exp:$uid"
    val mac = javax.crypto.Mac.getInstance("HmacSHA1").apply { init(javax.crypto.spec.SecretKeySpec("stub-turn-secret".toByteArray(), "HmacSHA1")) }
    return ok(JSONObject().put("ttl", 3600).put("iceServers", JSONArray()
      .put(JSONObject().put("urls", JSONArray().put("stun:turn.example:3478")))
      .put(JSONObject().put("urls", JSONArray().put("turn:turn.example:3478?transport=udp").put("turns:turn.example:5349"))
        .put("username", user).put("credential", Base64.getEncoder().encodeToString(mac.doFinal(user.toByteArray()))))))
  }

  // ── Friends ──────────────────────────────────────────────────────────

  /** Asks [handle] to be friends: a direct room, active for me, a request for them. */
  private fun request(c: StubCall, uid: String): StubAnswer {
    val to = store.findAccount(c.json.optString("handle").trim().removePrefix("@"))?.getString("userId")
      ?: refuse(404, "user_not_found", "No such account")
    if (to == uid) refuse(400, "self", "That is you")
    val r = direct(uid, to)
    if (r == null) {
      val n = newRoom("direct", listOf(uid to "active", to to "request"), null)
      pushRoom(n)
      return ok(JSONObject().put("conversation", JSONObject().put("id", n.getString("id"))))
    }
    member(r, uid)!!.put("status", "active")
    member(r, to)!!.let { if (it.getString("status") == "left") it.put("status", "request") }
    pushRoom(r)
    return ok(JSONObject().put("conversation", JSONObject().put("id", r.getString("id"))))
  }

  /** Ends a friendship: our direct room goes for both, and what we shared with each other is withdrawn. */
  private fun unfriend(c: StubCall, uid: String): StubAnswer {
    val other = c.json.optString("userId")
    val r = direct(uid, other)?.takeIf { other in friends(uid) } ?: refuse(404, "not_a_friend", "Not your friend")
    members(r).forEach { it.put("status", "left") }
    listOf(uid, other).forEach { send(it, JSONObject().put("t", "gone").put("conversationId", r.getString("id"))) }
    val handles = listOf(uid, other).map { store.account(it)!!.getString("handle") }
    var shares = 0
    var adult = 0
    for ((a, b) in listOf(uid to handles[1], other to handles[0])) {
      val grants = store.coll(a, "grants")
      for (i in grants.length() - 1 downTo 0) {
        val g = grants.getJSONObject(i)
        if (g.optString("fromHandle") == b || g.optString("toHandle") == b) {
          if (a == uid) { if (g.optString("targetType") == "xxx") adult++ else shares++ }
          grants.remove(i)
        }
      }
    }
    // each one's memberships in the other's shared spaces and passes end
    var spaces = 0
    var passes = 0
    for ((a, b) in listOf(uid to other, other to uid)) {
      items(store.coll("_spaces", "spaces")).filter { it.getString("ownerId") == a }.flatMap { items(it.getJSONArray("members")) }
        .filter { it.getString("userId") == b && it.getString("status") != "revoked" }.forEach { it.put("status", "revoked"); spaces++ }
      items(store.coll(a, "passes")).flatMap { items(it.getJSONArray("members")) }
        .filter { it.getString("userId") == b && !it.optBoolean("revoked") }.forEach { it.put("revoked", true); passes++ }
    }
    return ok(JSONObject().put("removed", JSONObject().put("shares", shares).put("adult", adult).put("spaces", spaces).put("passes", passes)))
  }

  private fun invite(me: JSONObject): StubAnswer {
    val token = store.secret(32)
    val inv = JSONObject().put("id", store.newId("i")).put("ownerId", me.getString("userId")).put("token", token)
      .put("status", "active").put("createdAt", store.now())
    coll("invites").put(inv)
    return ok(JSONObject().put("invitation", JSONObject().put("id", inv.getString("id"))
      .put("url", "https://app-host.example/${me.getString("handle")}/friends/invite/$token")))
  }

  private fun inviteCall(c: StubCall, uid: String, what: String): StubAnswer {
    val invites = items(coll("invites"))
    if (c.method == "DELETE") {
      val inv = invites.firstOrNull { it.getString("id") == what && it.getString("ownerId") == uid } ?: refuse(404, "not_found", "No such invitation")
      inv.put("status", "revoked")
      return ok()
    }
    val b = c.json
    val inv = invites.firstOrNull { it.getString("token") == b.optString("token") && it.getString("status") == "active" }
      ?.takeIf { store.account(it.getString("ownerId"))?.getString("handle") == b.optString("handle") }
      ?: refuse(404, "invalid_invite", "This invitation is not valid any more")
    val owner = inv.getString("ownerId")
    return when ("${c.method} $what") {
      "POST preview" -> ok(JSONObject().put("person", person(owner)))
      "POST accept" -> {
        if (owner == uid) refuse(400, "self", "That is your own invitation")
        val r = direct(uid, owner) ?: newRoom("direct", listOf(owner to "active", uid to "active"), null)
        members(r).forEach { it.put("status", "active") }
        inv.put("status", "used").put("usedBy", uid)
        pushRoom(r)
        ok(JSONObject().put("conversationId", r.getString("id")))
      }
      else -> refuse(404, "not_found", "No such invitation call")
    }
  }

  // ── The live link ────────────────────────────────────────────────────

  private fun send(uid: String, frame: JSONObject) {
    sockets[uid]?.toList()?.forEach { it.send(frame.toString()) }
  }

  private fun pushRoom(r: JSONObject) = present(r).forEach {
    val u = it.getString("userId")
    send(u, JSONObject().put("t", "conversation").put("conversation", view(r, u)))
  }

  private fun pushMessage(r: JSONObject, m: JSONObject) = present(r).forEach {
    val u = it.getString("userId")
    if (visible(m, u)) send(u, JSONObject().put("t", "message").put("message", shown(m)))
    send(u, JSONObject().put("t", "conversation").put("conversation", view(r, u)))
  }

  /** Everyone who shares a room with [uid]. */
  private fun mates(uid: String) = mine(uid).flatMap { present(it).map { m -> m.getString("userId") } }.toSet() - uid

  private fun listener(uid: String) = object : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(store) {
      val first = sockets[uid].isNullOrEmpty()
      sockets.getOrPut(uid) { mutableListOf() }.add(webSocket)
      webSocket.send(JSONObject().put("t", "presence").put("online", JSONArray(mates(uid).filter { !sockets[it].isNullOrEmpty() })).toString())
      if (first) mates(uid).forEach { send(it, JSONObject().put("t", "presence").put("userId", uid).put("online", true)) }
    }

    override fun onMessage(webSocket: WebSocket, text: String) = synchronized(store) {
      runCatching { frame(uid, JSONObject(text)) }
      store.save()
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

    private fun gone(webSocket: WebSocket) = synchronized(store) {
      val list = sockets[uid] ?: return@synchronized
      if (!list.remove(webSocket)) return@synchronized
      if (list.isEmpty()) mates(uid).forEach { send(it, JSONObject().put("t", "presence").put("userId", uid).put("online", false)) }
    }
  }

  /** What a client says over the link: typing, and call signalling. */
  private fun frame(uid: String, f: JSONObject) {
    val t = f.optString("t")
    if (t == "typing") {
      val r = roomOf(f.getString("conversationId"), uid)
      present(r).map { it.getString("userId") }.filter { it != uid }
        .forEach { send(it, JSONObject().put("t", "typing").put("conversationId", r.getString("id")).put("userId", uid)) }
      return
    }
    val callId = f.optString("callId")
    if (t == "call.start") {
      val r = roomOf(f.getString("conversationId"), uid)
      val invited = present(r).map { it.getString("userId") }.filter { it != uid && member(r, it)!!.getString("status") == "active" }
      val call = JSONObject().put("id", callId).put("conversationId", r.getString("id")).put("kind", f.optString("kind", "voice"))
        .put("callerId", uid).put("joined", JSONArray().put(uid)).put("invited", JSONArray(invited)).put("group", r.getString("kind") == "group")
      calls[callId] = call
      invited.forEach {
        send(it, JSONObject().put("t", "call.incoming").put("callId", callId).put("conversationId", r.getString("id"))
          .put("kind", call.getString("kind")).put("group", call.getBoolean("group")).put("from", person(uid)))
      }
      return
    }
    val call = calls[callId] ?: return
    val joined = call.getJSONArray("joined").strings()
    val invited = call.getJSONArray("invited").strings()
    fun everyone() = (call.getJSONArray("joined").strings() + call.getJSONArray("invited").strings()).distinct()
    when (t) {
      "call.accept" -> if (uid in invited) {
        call.put("invited", JSONArray(invited - uid)).put("joined", JSONArray(joined + uid))
        if (!call.has("startedAt")) call.put("startedAt", store.now())
        val frame = JSONObject().put("t", "call.accepted").put("callId", callId).put("userId", uid).put("joined", call.getJSONArray("joined"))
        everyone().forEach { send(it, frame) }
      }
      "call.decline" -> if (uid in invited) {
        call.put("invited", JSONArray(invited - uid))
        everyone().forEach { send(it, JSONObject().put("t", "call.declined").put("callId", callId).put("userId", uid)) }
        if (call.getJSONArray("invited").length() == 0 && joined.size <= 1) end(call, "declined")
      }
      "call.cancel" -> if (uid == call.getString("callerId") && joined.size <= 1) end(call, "missed")
      "call.end" -> if (uid in joined) {
        call.put("joined", JSONArray(joined - uid))
        if (joined.size <= 2) end(call, "completed")
        else (joined - uid).forEach { send(it, JSONObject().put("t", "call.left").put("callId", callId).put("userId", uid)) }
      }
      "call.offer", "call.answer", "call.ice" -> {
        val to = f.optString("to")
        if (uid in joined && to in everyone()) send(to, JSONObject(f.toString()).put("from", uid).apply { remove("to") })
      }
      "call.update" -> (joined - uid).forEach { send(it, JSONObject(f.toString()).put("from", uid)) }
    }
  }

  /** Ends a call for all in it and logs it in the room as a call message. */
  private fun end(call: JSONObject, result: String) {
    calls.remove(call.getString("id"))
    val secs = call.optString("startedAt").takeIf { it.isNotBlank() }?.let { Duration.between(Instant.parse(it), Instant.now()).seconds } ?: 0
    val frame = JSONObject().put("t", "call.ended").put("callId", call.getString("id")).put("result", result).put("durationSec", secs)
    (call.getJSONArray("joined").strings() + call.getJSONArray("invited").strings()).distinct().forEach { send(it, frame) }
    rooms.firstOrNull { it.getString("id") == call.getString("conversationId") }?.let { r ->
      add(r, call.getString("callerId"), "call", null, JSONObject().put("result", result).put("durationSec", secs).put("callKind", call.getString("kind")))
    }
  }

  private fun JSONArray.strings() = (0 until length()).map { getString(it) }

  private companion object {
    val KINDS = setOf("text", "image", "video", "audio", "file", "sticker", "location", "proposal")
  }
}
