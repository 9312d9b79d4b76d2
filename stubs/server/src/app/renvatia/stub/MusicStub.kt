/*
 * Music in the stub server: the library (tracks, playlists, categories), favourites and plays,
 * sharing (songs and playlists are offered through the grants of StubApi; a category or the whole
 * library is shared here as an accepted "music" grant), what is new in what others share, YouTube imports and the
 * account's YouTube session, and the song bytes the player and offline copies fetch. Tracks are
 * the account's uploads of the category "music" (the Files area's "files" collection, bytes under
 * _data): the first library read after an upload makes each one a track; audio files uploaded
 * elsewhere are listed as importable. YouTube is outside data: stubs/server/data/youtube.json names
 * the videos a link may point at (title, artist, length, whether a signed-in session is needed),
 * read on every call so a test can change it. An import runs as a job that is done 1.5 s after it
 * starts and then holds a generated MP3 of the video's length.
 */
package app.renvatia.stub

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class MusicStub(api: StubApi) : StubArea(api) {

  override fun authed(c: StubCall, me: JSONObject): StubAnswer? {
    val uid = me.getString("userId")
    val p = c.path
    val m = c.method
    val id = p.substringAfterLast('/')
    return when {
      p == "/api/music" && m == "GET" -> ok(library(me))
      p == "/api/music" && m == "POST" -> ok(JSONObject().put("track", trackOut(uid, addTrack(uid, c.json.getString("fileId"), c.json.optString("title")))))
      p == "/api/music/shelf" && m == "POST" -> ok(JSONObject().put("moved", shelf(uid, c.json)))
      p == "/api/music/playlists" && m == "POST" -> ok(JSONObject().put("playlist", shown(newPlaylist(uid, c.json))))
      p.startsWith("/api/music/playlists/") && m == "PATCH" -> { playlistTrack(uid, playlist(uid, id), c.json); ok() }
      p.startsWith("/api/music/playlists/") && m == "DELETE" -> { remove(store.coll(uid, "playlists"), playlist(uid, id)); ok() }
      p == "/api/music/share" && m == "POST" -> { shareCollection(me, c.json); ok() }
      p == "/api/music/shared/seen" && m == "POST" -> { seen(uid, c.json.getJSONArray("grantIds")); ok() }
      p == "/api/music/download/check" && m == "POST" -> ok(check(uid, c.json.getString("url")))
      p == "/api/music/download" && m == "POST" -> ok(JSONObject().put("jobId", startJob(uid, c.json)))
      p.startsWith("/api/music/download/") && m == "GET" -> ok(job(uid, id))
      p == "/api/music/youtube/session" -> youtube(uid, m, c.json)
      Regex("/api/music/[^/]+").matches(p) && m == "PATCH" -> { edit(track(uid, id), c.json); ok() }
      Regex("/api/music/[^/]+").matches(p) && m == "DELETE" -> { deleteTrack(uid, track(uid, id)); ok() }
      else -> null
    }
  }

  /** The song bytes: https://app.example/api/music/{id}/audio?u={owner}&s={signature}, or the Range asked for. */
  override fun open(c: StubCall): StubAnswer? {
    if (c.host != "app.example" || !Regex("/api/music/[^/]+/audio").matches(c.path)) return null
    val uid = c.query["u"].orEmpty()
    val t = tracks(uid).firstOrNull { it.getString("id") == c.path.split('/')[3] && it.getString("_sig") == c.query["s"] }
      ?: refuse(403, "bad_signature", "This address is not valid")
    val data = audio(uid, t)
    val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(c.header("Range").orEmpty())
      ?: return StubAnswer(200, JSONObject(), data, "audio/mpeg")
    val from = range.groupValues[1].toInt()
    val to = (range.groupValues[2].toIntOrNull() ?: (data.size - 1)).coerceAtMost(data.size - 1)
    return StubAnswer(206, JSONObject(), data.copyOfRange(from, to + 1), "audio/mpeg",
      mapOf("Content-Range" to "bytes $from-$to/${data.size}", "Accept-Ranges" to "bytes"))
  }

  /** A song or playlist offered to a friend carries its title and cover. */
  override fun offered(owner: JSONObject, type: String, id: String): JSONObject? {
    val uid = owner.getString("userId")
    return when (type) {
      "song" -> tracks(uid).firstOrNull { it.getString("id") == id }?.let {
        JSONObject().put("title", it.getString("title")).put("thumbUrl", it.opt("coverUrl") ?: JSONObject.NULL)
      }
      "playlist" -> playlists(uid).firstOrNull { it.getString("id") == id }?.let { JSONObject().put("title", it.getString("title")) }
      else -> null
    }
  }

  // ── The library ──────────────────────────────────────────────────────

  private fun tracks(uid: String) = items(store.coll(uid, "tracks"))
  private fun playlists(uid: String) = items(store.coll(uid, "playlists"))
  private fun files(uid: String) = items(store.coll(uid, "files")).filter { it.isNull("trashedAt") }

  private fun track(uid: String, id: String) = tracks(uid).firstOrNull { it.getString("id") == id }
    ?: refuse(404, "track_not_found", "No such track")

  private fun playlist(uid: String, id: String) = playlists(uid).firstOrNull { it.getString("id") == id }
    ?: refuse(404, "playlist_not_found", "No such playlist")

  private fun library(me: JSONObject): JSONObject {
    val uid = me.getString("userId")
    val used = tracks(uid).map { it.getString("fileId") }.toSet()
    files(uid).filter { it.optString("category") == "music" && it.getString("id") !in used }
      .forEach { addTrack(uid, it.getString("id"), null) }
    val own = tracks(uid).map { trackOut(uid, it) }
    val shared = sharedTracks(uid)
    val taken = tracks(uid).map { it.getString("fileId") }.toSet()
    val importable = files(uid).filter { it.optString("kind") == "audio" && it.getString("id") !in taken }
      .map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("sizeBytes", it.getString("sizeBytes").toLong()) }
    return JSONObject().put("tracks", JSONArray(own + shared)).put("total", own.size + shared.size)
      .put("playlists", shown(playlists(uid))).put("importable", JSONArray(importable))
  }

  private fun addTrack(uid: String, fileId: String, title: String?): JSONObject {
    val f = files(uid).firstOrNull { it.getString("id") == fileId } ?: refuse(404, "file_not_found", "No such file")
    val now = store.now()
    return JSONObject().put("id", store.newId("tr")).put("fileId", fileId)
      .put("title", title?.takeIf { it.isNotBlank() } ?: f.getString("name").substringBeforeLast('.'))
      .put("artist", JSONObject.NULL).put("album", JSONObject.NULL).put("folder", JSONObject.NULL)
      .put("durationMs", mp3Length(Base64.getDecoder().decode(f.getString("_data"))) ?: JSONObject.NULL)
      .put("playCount", 0).put("isFavorite", false).put("visibility", "private").put("coverUrl", JSONObject.NULL)
      .put("addedAt", now).put("folderAt", now).put("_sig", store.secret(12))
      .also { store.coll(uid, "tracks").put(it) }
  }

  private fun audio(uid: String, t: JSONObject): ByteArray =
    items(store.coll(uid, "files")).firstOrNull { it.getString("id") == t.getString("fileId") }
      ?.let { Base64.getDecoder().decode(it.getString("_data")) } ?: refuse(404, "file_not_found", "The song's file is gone")

  /**
   * A track as its owner sees it, or as [grant]'s recipient sees it: a track of a shared category
   * is new until the recipient opens it after it came into that category.
   */
  private fun trackOut(uid: String, t: JSONObject, grant: JSONObject? = null, list: JSONObject? = null): JSONObject {
    val o = shown(t).put("audioUrl", "/api/music/${t.getString("id")}/audio?u=$uid&s=${t.getString("_sig")}")
    o.remove("folderAt")
    if (grant == null) return o
    val collection = grant.optString("targetType") == "music"
    val at = t.getString(if (collection) "folderAt" else "addedAt")
    val seen = grant.optString("seenAt").ifEmpty { null }
    return o.put("isFavorite", false).put("sharedFrom", JSONObject().put("handle", grant.getString("fromHandle"))
      .put("grantId", grant.getString("id")).put("name", grant.opt("fromName") ?: JSONObject.NULL)
      .put("message", grant.optString("message").ifEmpty { null } ?: JSONObject.NULL).put("at", grant.getString("createdAt"))
      .put("allowReshare", grant.optBoolean("allowReshare")).put("isNew", collection && (seen == null || Instant.parse(at) > Instant.parse(seen))).put("addedAt", at)
      .put("playlist", list ?: JSONObject.NULL))
  }

  private fun edit(t: JSONObject, b: JSONObject) {
    if (b.optBoolean("played")) t.put("playCount", t.getInt("playCount") + 1)
    if (b.has("title")) t.put("title", b.getString("title").trim().ifEmpty { refuse(400, "title_required", "A track needs a title") })
    for (k in listOf("artist", "album")) if (b.has(k)) t.put(k, str(b, k)?.trim()?.ifEmpty { null } ?: JSONObject.NULL)
    if (b.has("folder")) file(t, if (b.isNull("folder")) null else b.getString("folder"))
    if (b.has("isFavorite")) t.put("isFavorite", b.getBoolean("isFavorite"))
    if (b.has("visibility")) t.put("visibility", b.getString("visibility").takeIf { it in setOf("private", "public") }
      ?: refuse(400, "bad_visibility", "Visibility is private or public"))
  }

  /** Files [t] under [folder] (trimmed; blank clears it); a track that changes category counts as new there. */
  private fun file(t: JSONObject, folder: String?) {
    val to = folder?.trim()?.ifEmpty { null }
    if (to == str(t, "folder")) return
    t.put("folder", to ?: JSONObject.NULL).put("folderAt", store.now())
  }

  private fun deleteTrack(uid: String, t: JSONObject) {
    remove(store.coll(uid, "tracks"), t)
    // its music upload goes too, or the next library read would make it a track again
    files(uid).firstOrNull { it.getString("id") == t.getString("fileId") && it.optString("category") == "music" }?.let { remove(store.coll(uid, "files"), it) }
    playlists(uid).forEach { p -> p.put("trackIds", JSONArray(ids(p).filter { it != t.getString("id") })) }
  }

  /** {trackIds, folder}: files those tracks; {rename, to}: renames a category (to null removes it). The count moved. */
  private fun shelf(uid: String, b: JSONObject): Int {
    val renaming = b.has("rename")
    val chosen = if (renaming) {
      val from = b.getString("rename").trim()
      tracks(uid).filter { str(it, "folder")?.trim() == from }
    } else {
      val ids = ids(b, "trackIds").toSet()
      tracks(uid).filter { it.getString("id") in ids }
    }
    val to = str(b, if (renaming) "to" else "folder")
    chosen.forEach { file(it, to) }
    return chosen.size
  }

  private fun newPlaylist(uid: String, b: JSONObject): JSONObject {
    val title = b.optString("title").trim().ifEmpty { refuse(400, "title_required", "A playlist needs a title") }
    return JSONObject().put("id", store.newId("pl")).put("title", title)
      .put("description", b.optString("description").ifEmpty { null } ?: JSONObject.NULL).put("trackIds", JSONArray())
      .also { store.coll(uid, "playlists").put(it) }
  }

  /** {trackId, present}: puts a track of the library into the playlist, or takes it out. */
  private fun playlistTrack(uid: String, p: JSONObject, b: JSONObject) {
    val id = b.getString("trackId")
    val list = ids(p).filter { it != id }
    if (b.getBoolean("present") && tracks(uid).none { it.getString("id") == id } && sharedTracks(uid).none { it.getString("id") == id })
      refuse(404, "track_not_found", "No such track")
    p.put("trackIds", JSONArray(if (b.getBoolean("present")) list + id else list))
  }

  // ── Sharing ──────────────────────────────────────────────────────────

  /** Songs, playlists and collections others gave me that I accepted, as tracks of my library. */
  private fun sharedTracks(uid: String): List<JSONObject> = items(store.coll(uid, "grants")).filter {
    it.optString("direction") == "in" && it.optString("status") == "accepted" && it.optString("targetType") in SHARED
  }.flatMap { g ->
    val owner = store.findAccount(g.getString("fromHandle")) ?: return@flatMap emptyList()
    val from = owner.getString("userId")
    val id = g.getString("targetId")
    val out = when (g.getString("targetType")) {
      "song" -> tracks(from).filter { it.getString("id") == id }.map { trackOut(from, it, g) }
      "playlist" -> playlists(from).filter { it.getString("id") == id }.flatMap { p ->
        val list = JSONObject().put("id", id).put("title", p.getString("title")).put("collection", false)
        ids(p).mapNotNull { t -> tracks(from).firstOrNull { it.getString("id") == t } }.map { trackOut(from, it, g, list) }
      }
      else -> {
        val folder = g.opt("folder") as? String
        val list = JSONObject().put("id", g.getString("id")).put("title", g.optString("title")).put("collection", true)
        tracks(from).filter { g.optString("scope") == "all" || str(it, "folder") == folder }.map { trackOut(from, it, g, list) }
      }
    }
    g.put("newCount", out.count { it.getJSONObject("sharedFrom").getBoolean("isNew") })
      .put("latestAt", out.maxOfOrNull { it.getJSONObject("sharedFrom").getString("addedAt") } ?: g.getString("createdAt"))
    out
  }

  /** {scope: category|all, folder, title, handle, message?}: shares a category, or the whole library, with a friend (no answer asked). */
  private fun shareCollection(me: JSONObject, b: JSONObject) {
    val to = store.findAccount(b.getString("handle").trim().removePrefix("@"))
      ?.takeIf { it.getString("userId") != me.getString("userId") } ?: refuse(404, "user_not_found", "No such account")
    val scope = b.getString("scope").takeIf { it == "category" || it == "all" } ?: refuse(400, "bad_scope", "Share a category or all")
    val folder = if (scope == "all" || b.isNull("folder")) null else b.getString("folder")
    val id = store.newId("g")
    val common = JSONObject().put("id", id).put("targetType", "music").put("targetId", folder ?: scope)
      .put("title", b.getString("title")).put("scope", scope).put("folder", folder ?: JSONObject.NULL)
      .put("status", "accepted").put("createdAt", store.now()).put("respondedAt", store.now())
    store.coll(to.getString("userId"), "grants").put(JSONObject(common.toString()).put("direction", "in")
      .put("fromHandle", me.getString("handle")).put("fromName", me.getString("displayName"))
      .put("message", b.optString("message")))
    store.coll(me.getString("userId"), "grants").put(JSONObject(common.toString()).put("direction", "out")
      .put("toHandle", to.getString("handle")).put("toName", to.getString("displayName")))
  }

  /** What the listed grants share counts as seen from now on. */
  private fun seen(uid: String, grantIds: JSONArray) {
    val wanted = (0 until grantIds.length()).map { grantIds.getString(it) }.toSet()
    items(store.coll(uid, "grants")).filter { it.optString("direction") == "in" && it.getString("id") in wanted }
      .forEach { it.put("seenAt", store.now()).put("newCount", 0) }
  }

  // ── YouTube ──────────────────────────────────────────────────────────

  private val videos: JSONObject
    get() = File(System.getProperty("stub.data", "stubs/server/data"), "youtube.json").takeIf { it.isFile }
      ?.let { JSONObject(it.readText()).optJSONObject("videos") } ?: JSONObject()

  /** The video id of a YouTube watch link, or null. */
  private fun videoId(url: String): String? = runCatching {
    val u = URI(url.trim())
    val host = u.host.lowercase().removePrefix("www.").removePrefix("m.").removePrefix("music.")
    when {
      host == "youtu.be" -> u.path.trim('/')
      host == "youtube.com" && u.path == "/watch" -> u.rawQuery.split('&').first { it.startsWith("v=") }.removePrefix("v=")
      else -> null
    }
  }.getOrNull()

  /** {url, title, matches}: the video's title, and the library's songs that look like it (score 0.5 and up, best first). */
  private fun check(uid: String, url: String): JSONObject {
    val v = videoId(url)?.let { videos.optJSONObject(it) } ?: refuse(404, "video_not_found", "No such video")
    val name = words(v.getString("title") + " " + str(v, "artist").orEmpty())
    val matches = tracks(uid).map { it to similarity(name, words(it.getString("title") + " " + str(it, "artist").orEmpty())) }
      .filter { it.second >= 0.5 }.sortedByDescending { it.second }
      .map { (t, score) ->
        JSONObject().put("id", t.getString("id")).put("title", t.getString("title")).put("artist", t.opt("artist"))
          .put("folder", t.opt("folder")).put("score", score)
      }
    return JSONObject().put("url", "https://www.youtube.com/watch?v=${videoId(url)}").put("title", v.getString("title"))
      .put("matches", JSONArray(matches))
  }

  private fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

  /** The share of words two names have in common (Jaccard). */
  private fun similarity(a: Set<String>, b: Set<String>) =
    if (a.isEmpty() || b.isEmpty()) 0.0 else (a intersect b).size.toDouble() / (a union b).size

  private fun startJob(uid: String, b: JSONObject): String {
    val url = b.getString("url")
    videoId(url) ?: refuse(400, "bad_url", "Not a YouTube video link")
    return JSONObject().put("id", store.newId("dl")).put("url", url).put("folder", b.opt("folder") ?: JSONObject.NULL)
      .put("status", "queued").put("progress", 0).put("errorCode", JSONObject.NULL).put("trackId", JSONObject.NULL)
      .put("_started", System.currentTimeMillis()).also { store.coll(uid, "downloads").put(it) }.getString("id")
  }

  /** A job's state: it fails at once when the video is gone or needs a signed-in session the account lacks. */
  private fun job(uid: String, id: String): JSONObject {
    val j = items(store.coll(uid, "downloads")).firstOrNull { it.getString("id") == id } ?: refuse(404, "job_not_found", "No such job")
    if (j.getString("status") in setOf("queued", "downloading", "converting", "uploading")) {
      val v = videos.optJSONObject(videoId(j.getString("url"))!!)
      val elapsed = System.currentTimeMillis() - j.getLong("_started")
      when {
        v == null -> j.put("status", "error").put("errorCode", "video_unavailable")
        v.optBoolean("signIn") && !connected(uid) -> j.put("status", "error").put("errorCode", "youtube_sign_in_required")
        elapsed >= JOB_MS -> j.put("status", "done").put("progress", 100).put("trackId", importVideo(uid, v, j))
        else -> j.put("status", listOf("downloading", "converting", "uploading")[(elapsed * 3 / JOB_MS).toInt()])
          .put("progress", (elapsed * 100 / JOB_MS).toInt())
      }
    }
    return JSONObject().put("status", j.getString("status")).put("progress", j.getInt("progress"))
      .put("errorCode", j.opt("errorCode")).put("trackId", j.opt("trackId"))
  }

  /** The downloaded song: a file of the category "music" and its track in the job's category. */
  private fun importVideo(uid: String, v: JSONObject, j: JSONObject): String {
    val data = mp3(v.getLong("durationMs"))
    val title = v.getString("title")
    val f = JSONObject().put("id", store.newId("fi")).put("folderId", JSONObject.NULL).put("name", "$title.mp3")
      .put("ext", "mp3").put("mime", "audio/mpeg").put("kind", "audio").put("sizeBytes", data.size.toString())
      .put("visibility", "private").put("starred", false).put("tags", JSONArray()).put("trashedAt", JSONObject.NULL)
      .put("createdAt", store.now()).put("updatedAt", store.now()).put("category", "music").put("_sig", store.secret(12))
      .put("_data", Base64.getEncoder().encodeToString(data))
    store.coll(uid, "files").put(f)
    val t = addTrack(uid, f.getString("id"), title).put("artist", v.opt("artist") ?: JSONObject.NULL)
    file(t, if (j.isNull("folder")) null else j.getString("folder"))
    return t.getString("id")
  }

  private fun connected(uid: String) = items(store.coll(uid, "youtube")).firstOrNull()?.optBoolean("connected") == true

  /** GET: the session; PUT {ownerId, cookies}: a Netscape cookie file with a signed-in YouTube cookie connects; DELETE ends it. */
  private fun youtube(uid: String, m: String, b: JSONObject): StubAnswer {
    val all = store.coll(uid, "youtube")
    val s = items(all).firstOrNull() ?: JSONObject().put("connected", false).also { all.put(it) }
    when (m) {
      "PUT" -> {
        if (b.getString("ownerId") != uid) refuse(403, "wrong_owner", "This session belongs to another account")
        val signedIn = b.getString("cookies").lines().map { it.split('\t') }.any { cols ->
          cols.size == 7 && cols[0].trimStart('.').let { it == "youtube.com" || it.endsWith(".youtube.com") } && cols[5] in SIGNED_IN
        }
        if (!signedIn) refuse(400, "youtube_cookies_invalid", "No signed-in YouTube cookie in this file")
        s.put("connected", true).put("_cookies", b.getString("cookies")).put("connectedAt", store.now())
      }
      "DELETE" -> s.put("connected", false).remove("_cookies")
      "GET" -> {}
      else -> return refuse(405, "method_not_allowed", "GET, PUT or DELETE")
    }
    return ok(JSONObject().put("ownerId", uid).put("connected", s.getBoolean("connected")))
  }

  // ── Helpers ──────────────────────────────────────────────────────────

  /** A string field, null when missing or JSON null. */
  private fun str(o: JSONObject, key: String): String? = if (o.isNull(key)) null else o.getString(key)

  private fun ids(o: JSONObject, key: String = "trackIds") = o.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()

  private fun remove(coll: JSONArray, o: JSONObject) {
    (0 until coll.length()).firstOrNull { coll.getJSONObject(it) === o }?.let { coll.remove(it) }
  }

  /** An MP3 of [ms] of silence: MPEG-1 Layer III frames at 32 kb/s, 44.1 kHz, mono (104 bytes, 1152 samples each). */
  private fun mp3(ms: Long): ByteArray {
    val out = ByteArrayOutputStream()
    repeat((ms * 44_100 / 1000 / 1152).toInt().coerceAtLeast(1)) {
      out.write(byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x10, 0xC0.toByte()))
      out.write(ByteArray(100))
    }
    return out.toByteArray()
  }

  /** The length of an MP3 made of such frames (null for other files). */
  private fun mp3Length(data: ByteArray): Long? =
    if (data.size >= 4 && data[0] == 0xFF.toByte() && data[1] == 0xFB.toByte() && data[2] == 0x10.toByte())
      data.size / 104 * 1152 * 1000L / 44_100 else null

  private companion object {
    val SHARED = setOf("song", "playlist", "music")
    val SIGNED_IN = setOf("SAPISID", "__Secure-1PSID", "__Secure-3PSID", "LOGIN_INFO")
    const val JOB_MS = 1500L
  }
}
