/*
 * Stories, clips, vlogs, the photo library, albums and photo sets in the stub server. Media stories
 * are the account's uploaded files of the categories "stories", "shorts" and "vlogs" (the Files
 * area's "files" collection, bytes under _data): the first listing after an upload makes each one
 * a story, clip or vlog in "stories" (kind story|short|vlog, with the file's kind, size, place and
 * pictures, which Home reads too), where its caption, visibility and views live; text stories are
 * made here, and an item put there without a kind counts as a story. Pictures are fetched by the
 * signed files.example addresses the Files area serves (a thumb, a preview or the original of what
 * was uploaded). Days and years are
 * the account's own (its time zone setting). Photo sets ("photoShares") hold stories' files for a
 * number of days, are offered to friends as grants of type "album", and are read by their owner and
 * by those friends until they expire or are closed.
 */
package app.renvatia.stub

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class StoriesStub(api: StubApi) : StubArea(api) {

  override fun authed(c: StubCall, me: JSONObject): StubAnswer? {
    val uid = me.getString("userId")
    val p = c.path
    val m = c.method
    val id = p.substringAfterLast('/')
    return when {
      p == "/api/stories" && m == "GET" -> ok(listing(uid, c.query))
      p == "/api/stories" && m == "POST" -> ok(JSONObject().put("story", storyOut(textStory(uid, c.json))))
      p == "/api/shorts" && m == "GET" -> ok(JSONObject().put("shorts", JSONArray(live(uid, "short").map { shortOut(uid, it) })))
      p == "/api/vlogs" && m == "GET" -> ok(JSONObject().put("vlogs", JSONArray(live(uid, "vlog").map { vlogOut(uid, it) })))
      p.startsWith("/api/shorts/") && p.endsWith("/view") && m == "POST" -> {
        // my own clip, or one a friend shared with me that I accepted (counted on theirs)
        val g = items(store.coll(uid, "grants")).firstOrNull { it.optString("direction") == "in" && it.optString("status") == "accepted" && it.optString("targetType") == "short" && it.optString("targetId") == p.split('/')[3] }
        val s = item(g?.let { store.findAccount(it.getString("fromHandle"))?.getString("userId") } ?: uid, "short", p.split('/')[3])
        s.put("viewCount", s.optInt("viewCount") + 1); ok()
      }
      Regex("/api/(stories|shorts|vlogs)/[^/]+").matches(p) && m == "PATCH" -> { edit(item(uid, kindOf(p), id), c.json); ok() }
      Regex("/api/(stories|shorts|vlogs)/[^/]+").matches(p) && m == "DELETE" -> { remove(uid, item(uid, kindOf(p), id)); ok() }
      p == "/api/photos" && m == "GET" -> ok(JSONObject().put("photos", JSONArray(photos(uid, c.query["albumId"]).map { photoOut(uid, it) })))
      p.startsWith("/api/albums") -> albums(c, uid)
      p == "/api/photo-shares" && m == "GET" -> c.query["from"]?.let { ok(JSONObject().put("title", suggest(uid, it, c.query["to"] ?: it))) }
        ?: ok(JSONObject().put("shares", JSONArray(shares(uid).map { shareSummary(uid, it) })))
      p == "/api/photo-shares" && m == "POST" -> ok(JSONObject().put("share", makeShare(me, c.json)))
      p.startsWith("/api/photo-shares/") && m == "GET" -> ok(JSONObject().put("share", readShare(uid, id)))
      p.startsWith("/api/photo-shares/") && m == "PATCH" -> { editShare(me, share(uid, id), c.json); ok() }
      else -> null
    }
  }

  /** What an offer of one of [owner]'s stories or clips carries to its recipient: the picture to open. */
  override fun offered(owner: JSONObject, type: String, id: String): JSONObject? {
    if (type != "story" && type != "short") return null
    val uid = owner.getString("userId")
    val s = stories(uid).firstOrNull { it.getString("id") == id && it.getString("kind") == type } ?: return null
    val f = s.optString("fileId").takeIf { it.isNotEmpty() }?.let { file(uid, it) }
    return JSONObject().put("title", s.opt("caption") ?: JSONObject.NULL)
      .put("fileId", s.opt("fileId") ?: JSONObject.NULL)
      .put("mediaKind", if (f?.getString("kind") == "video") "video" else "image")
      .put("thumbUrl", f?.let { url(uid, it, "thumb") } ?: JSONObject.NULL)
      .put("originalUrl", f?.let { url(uid, it, "orig") } ?: JSONObject.NULL)
  }

  // ── Stories, clips and vlogs ─────────────────────────────────────────

  private fun files(uid: String) = items(store.coll(uid, "files"))
  private fun file(uid: String, id: String) = files(uid).firstOrNull { it.getString("id") == id }

  /** The account's stories, clips and vlogs: each uploaded file of those categories becomes one. */
  private fun stories(uid: String): List<JSONObject> {
    val all = store.coll(uid, "stories")
    val known = items(all).map { it.optString("fileId") }.toSet()
    for (f in files(uid)) {
      val kind = KINDS[f.optString("category")] ?: continue
      if (f.getString("id") in known || !f.isNull("trashedAt")) continue
      all.put(JSONObject().put("id", store.newId("st")).put("kind", kind).put("fileId", f.getString("id"))
        .put("mediaType", f.getString("kind")).put("caption", JSONObject.NULL).put("title", JSONObject.NULL)
        .put("viewCount", 0).put("visibility", defaultVisibility(uid)).put("bgGradient", JSONObject.NULL)
        .put("takenAt", f.opt("takenAt").takeIf { it is String } ?: f.getString("createdAt"))
        .put("width", f.opt("width") ?: JSONObject.NULL).put("height", f.opt("height") ?: JSONObject.NULL)
        .put("lat", f.opt("gpsLat") ?: JSONObject.NULL).put("lng", f.opt("gpsLng") ?: JSONObject.NULL)
        .put("thumbUrl", url(uid, f, "thumb")).put("mediaUrl", url(uid, f, "preview")))
    }
    // An item put there without an id or kind (as a feature that keeps stories elsewhere would) is a story.
    return items(all).onEach { s ->
      if (!s.has("id")) s.put("id", store.newId("st"))
      if (!s.has("kind")) s.put("kind", "story").put("visibility", s.optString("visibility", "private"))
    }
  }

  /** Those of one kind whose file is still there (text stories have none), newest first. */
  private fun live(uid: String, kind: String) = stories(uid)
    .filter { it.getString("kind") == kind && !it.optBoolean("removed") && (it.optString("fileId").isEmpty() || it.isNull("fileId") || file(uid, it.getString("fileId"))?.isNull("trashedAt") == true) }
    .sortedByDescending { Instant.parse(it.getString("takenAt")) }

  private fun item(uid: String, kind: String, id: String) =
    stories(uid).firstOrNull { it.getString("id") == id && it.getString("kind") == kind }
      ?: refuse(404, "not_found", "No such ${kind}")

  private fun kindOf(path: String) = when (path.split('/')[2]) { "shorts" -> "short"; "vlogs" -> "vlog"; else -> "story" }

  private fun defaultVisibility(uid: String) =
    store.account(uid)?.getJSONObject("settings")?.optString("defaultVisibility")?.takeIf { it == "public" } ?: "private"

  private fun zone(uid: String): ZoneId =
    runCatching { ZoneId.of(store.account(uid)!!.getJSONObject("settings").getString("timezone")) }.getOrDefault(ZoneId.of("UTC"))

  private fun day(uid: String, s: JSONObject): LocalDate = Instant.parse(s.getString("takenAt")).atZone(zone(uid)).toLocalDate()

  /** A page of stories, filtered to a year or a day, or those of this day in earlier years. */
  private fun listing(uid: String, q: Map<String, String>): JSONObject {
    val all = live(uid, "story")
    q["onThisDay"]?.let { asked ->
      // "yyyy-MM-dd" (today, so this year's are left out) or "MM-dd".
      val today = runCatching { LocalDate.parse(asked) }.getOrNull()
      val md = asked.takeLast(5)
      val hits = all.filter { day(uid, it).toString().endsWith(md) && (today == null || day(uid, it).year < today.year) }
      return JSONObject().put("stories", JSONArray(hits.map { storyOut(it) }))
    }
    val year = q["year"]?.let { it.toIntOrNull() ?: refuse(400, "bad_year", "year must be a number") }
    val onDay = q["day"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: refuse(400, "bad_day", "day must be yyyy-MM-dd") }
    val hits = all.filter { (year == null || day(uid, it).year == year) && (onDay == null || day(uid, it) == onDay) }
    val offset = (q["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
    val limit = (q["limit"]?.toIntOrNull() ?: 200).coerceIn(1, 500)
    return JSONObject().put("stories", JSONArray(hits.drop(offset).take(limit).map { storyOut(it) }))
      .put("years", JSONArray(all.map { day(uid, it).year }.distinct().sortedDescending())).put("total", hits.size)
  }

  private fun textStory(uid: String, b: JSONObject): JSONObject {
    val caption = b.optString("caption").trim()
    if (caption.isEmpty()) refuse(400, "caption_required", "A text story needs its text")
    if (caption.length > 600) refuse(400, "caption_too_long", "Keep a text story to 600 characters")
    val gradient = b.optString("bgGradient").takeIf { GRADIENT.containsMatchIn(it) }
      ?: refuse(400, "bad_gradient", "bgGradient must be a linear-gradient of two colours")
    return JSONObject().put("id", store.newId("st")).put("kind", "story").put("fileId", JSONObject.NULL)
      .put("caption", caption).put("bgGradient", gradient).put("visibility", defaultVisibility(uid))
      .put("mediaType", "text").put("takenAt", store.now()).also { store.coll(uid, "stories").put(it) }
  }

  private fun edit(s: JSONObject, b: JSONObject) {
    for (k in b.keys()) when (k) {
      "caption", "title" -> s.put(k, b.opt(k).takeIf { it is String && it.isNotBlank() }?.let { (it as String).trim() } ?: JSONObject.NULL)
      "visibility" -> s.put(k, b.getString(k).takeIf { it == "public" || it == "private" }
        ?: refuse(400, "bad_visibility", "visibility is public or private"))
      else -> refuse(400, "unknown_field", "Unknown field: $k")
    }
  }

  /**
   * A story goes with its file (into the trash), a text story alone. A vlog's video stays in Files, as the
   * vlog editor tells the user; the vlog is only marked removed, so that its file does not bring it back.
   */
  private fun remove(uid: String, s: JSONObject) {
    if (s.getString("kind") == "vlog") { s.put("removed", true); return }
    s.optString("fileId").takeIf { it.isNotEmpty() && !s.isNull("fileId") }?.let { file(uid, it) }?.put("trashedAt", store.now())
    val all = store.coll(uid, "stories")
    (0 until all.length()).firstOrNull { all.getJSONObject(it) === s }?.let { all.remove(it) }
  }

  /** A signed address of a file's [variant] (thumb, preview or orig), served by the Files area. */
  private fun url(uid: String, f: JSONObject, variant: String) =
    "https://files.example/api/files/${f.getString("id")}/view?v=$variant&u=$uid&s=${f.getString("_sig")}"

  private fun storyOut(s: JSONObject) = JSONObject().put("id", s.getString("id"))
    .put("fileId", s.opt("fileId") ?: JSONObject.NULL).put("mediaType", s.optString("mediaType", "image"))
    .put("caption", s.opt("caption") ?: JSONObject.NULL).put("visibility", s.getString("visibility"))
    .put("takenAt", s.getString("takenAt")).put("bgGradient", s.opt("bgGradient") ?: JSONObject.NULL)
    .put("gpsLat", s.opt("lat") ?: JSONObject.NULL).put("gpsLng", s.opt("lng") ?: JSONObject.NULL)
    .put("width", s.opt("width") ?: JSONObject.NULL).put("height", s.opt("height") ?: JSONObject.NULL)
    .put("thumbUrl", s.opt("thumbUrl") ?: JSONObject.NULL).put("mediaUrl", s.opt("mediaUrl") ?: JSONObject.NULL)

  private fun shortOut(uid: String, s: JSONObject): JSONObject {
    val f = file(uid, s.getString("fileId"))!!
    return JSONObject().put("id", s.getString("id")).put("fileId", f.getString("id"))
      .put("caption", s.opt("caption") ?: JSONObject.NULL).put("durationMs", f.opt("durationMs") ?: JSONObject.NULL)
      .put("visibility", s.getString("visibility")).put("takenAt", s.getString("takenAt"))
      .put("thumbUrl", url(uid, f, "thumb")).put("videoUrl", url(uid, f, "orig")).put("viewCount", s.optInt("viewCount"))
  }

  private fun vlogOut(uid: String, s: JSONObject): JSONObject {
    val f = file(uid, s.getString("fileId"))!!
    return JSONObject().put("id", s.getString("id")).put("fileId", f.getString("id"))
      .put("title", s.opt("title") ?: JSONObject.NULL).put("durationMs", f.opt("durationMs") ?: JSONObject.NULL)
      .put("width", f.opt("width") ?: JSONObject.NULL).put("height", f.opt("height") ?: JSONObject.NULL)
      .put("takenAt", s.getString("takenAt")).put("thumbUrl", url(uid, f, "thumb")).put("videoUrl", url(uid, f, "orig"))
  }

  // ── Photo library and albums ─────────────────────────────────────────

  /** The account's pictures and videos outside the private area, newest first; those of an album. */
  private fun photos(uid: String, albumId: String?): List<JSONObject> {
    val inAlbum = albumId?.let { a -> album(uid, a).getJSONArray("fileIds").let { ids -> (0 until ids.length()).map { ids.getString(it) } } }
    return files(uid).filter {
      it.isNull("trashedAt") && it.getString("kind") in setOf("image", "video") &&
        !it.getString("category").startsWith("play/xxx") && (inAlbum == null || it.getString("id") in inAlbum)
    }.sortedByDescending { Instant.parse(it.opt("takenAt").takeIf { t -> t is String } as String? ?: it.getString("createdAt")) }
  }

  private fun photoOut(uid: String, f: JSONObject) = JSONObject().put("id", f.getString("id")).put("name", f.getString("name"))
    .put("kind", f.getString("kind")).put("sizeBytes", f.getString("sizeBytes"))
    .put("width", f.opt("width") ?: JSONObject.NULL).put("height", f.opt("height") ?: JSONObject.NULL)
    .put("durationMs", f.opt("durationMs") ?: JSONObject.NULL).put("takenAt", f.opt("takenAt") ?: JSONObject.NULL)
    .put("gpsLat", f.opt("gpsLat") ?: JSONObject.NULL).put("gpsLng", f.opt("gpsLng") ?: JSONObject.NULL)
    .put("visibility", f.getString("visibility")).put("starred", f.optBoolean("starred")).put("tags", f.optJSONArray("tags") ?: JSONArray())
    .put("thumbUrl", url(uid, f, "thumb")).put("previewUrl", url(uid, f, "preview")).put("createdAt", f.getString("createdAt"))

  private fun album(uid: String, id: String) = items(store.coll(uid, "albums")).firstOrNull { it.getString("id") == id }
    ?: refuse(404, "album_not_found", "No such album")

  private fun albumOut(a: JSONObject) = shown(a).put("fileCount", a.getJSONArray("fileIds").length()).apply { remove("fileIds") }

  private fun albums(c: StubCall, uid: String): StubAnswer? {
    val parts = c.path.split('/')
    val all = store.coll(uid, "albums")
    return when {
      parts.size == 3 && c.method == "GET" -> ok(JSONObject().put("albums", JSONArray(items(all).map { albumOut(it) })))
      parts.size == 3 && c.method == "POST" -> {
        val title = c.json.optString("title").trim().ifEmpty { refuse(400, "title_required", "Name the album") }
        val a = JSONObject().put("id", store.newId("al")).put("title", title).put("description", JSONObject.NULL)
          .put("coverFileId", JSONObject.NULL).put("visibility", "private").put("fileIds", JSONArray())
        all.put(a)
        ok(JSONObject().put("album", albumOut(a)))
      }
      parts.size == 4 && c.method == "PATCH" -> {
        val a = album(uid, parts[3])
        val b = c.json
        if (b.has("title")) a.put("title", b.getString("title").trim().ifEmpty { refuse(400, "title_required", "Name the album") })
        if (b.has("coverFileId")) a.put("coverFileId", b.getString("coverFileId").also { id ->
          if (photos(uid, null).none { it.getString("id") == id }) refuse(404, "file_not_found", "No such photo") })
        if (b.has("visibility")) a.put("visibility", b.getString("visibility").takeIf { it in setOf("private", "friends", "public") }
          ?: refuse(400, "bad_visibility", "visibility is private, friends or public"))
        ok()
      }
      parts.size == 4 && c.method == "DELETE" -> {
        val a = album(uid, parts[3])
        (0 until all.length()).first { all.getJSONObject(it) === a }.let { all.remove(it) }
        ok()
      }
      parts.size == 5 && parts[4] == "files" && (c.method == "POST" || c.method == "DELETE") -> {
        val a = album(uid, parts[3])
        val have = a.getJSONArray("fileIds").let { ids -> (0 until ids.length()).map { ids.getString(it) } }
        val given = c.json.getJSONArray("fileIds").let { ids -> (0 until ids.length()).map { ids.getString(it) } }
        val mine = photos(uid, null).map { it.getString("id") }.toSet()
        if (given.any { it !in mine }) refuse(404, "file_not_found", "No such photo")
        val next = if (c.method == "POST") (have + given).distinct() else have - given.toSet()
        a.put("fileIds", JSONArray(next))
        if (a.optString("coverFileId") !in next) a.put("coverFileId", next.firstOrNull() ?: JSONObject.NULL)
        ok()
      }
      else -> null
    }
  }

  // ── Photo sets ───────────────────────────────────────────────────────

  private fun shares(uid: String) = items(store.coll(uid, "photoShares")).sortedByDescending { it.getString("createdAt") }

  private fun share(uid: String, id: String) = shares(uid).firstOrNull { it.getString("id") == id }
    ?: refuse(404, "share_not_found", "No such photo set")

  private fun expired(s: JSONObject) = !Instant.now().isBefore(Instant.parse(s.getString("expiresAt")))

  /** A title for photos taken between [from] and [to]: the day, the month or the span of months. */
  private fun suggest(uid: String, from: String, to: String): String {
    fun local(t: String) = runCatching { Instant.parse(t).atZone(zone(uid)).toLocalDate() }.getOrElse { LocalDate.parse(t.take(10)) }
    val a = minOf(local(from), local(to))
    val b = maxOf(local(from), local(to))
    fun f(p: String, d: LocalDate) = d.format(DateTimeFormatter.ofPattern(p, Locale.ENGLISH))
    return when {
      a == b -> f("d MMMM yyyy", a)
      a.year == b.year && a.month == b.month -> "${a.dayOfMonth}–${f("d MMMM yyyy", b)}"
      a.year == b.year -> "${f("MMMM", a)} – ${f("MMMM yyyy", b)}"
      else -> "${f("MMMM yyyy", a)} – ${f("MMMM yyyy", b)}"
    }
  }

  /** The friend a handle or user id names (never the owner). */
  private fun friend(me: JSONObject, who: String): JSONObject =
    (store.account(who) ?: store.findAccount(who.removePrefix("@")))?.takeIf { it.getString("userId") != me.getString("userId") }
      ?: refuse(404, "user_not_found", "No such account: $who")

  /** Offers set [s] to [to]: a pending grant of type "album" in their inbox, and one given here. */
  private fun offer(me: JSONObject, s: JSONObject, to: JSONObject) {
    val common = JSONObject().put("id", store.newId("g")).put("targetType", "album").put("targetId", s.getString("id"))
      .put("title", s.getString("title")).put("status", "pending").put("createdAt", store.now())
    store.coll(to.getString("userId"), "grants").put(JSONObject(common.toString()).put("direction", "in")
      .put("fromHandle", me.getString("handle")).put("fromName", me.getString("displayName")).put("message", ""))
    store.coll(me.getString("userId"), "grants").put(JSONObject(common.toString()).put("direction", "out")
      .put("toHandle", to.getString("handle")).put("toName", to.getString("displayName")))
    s.getJSONArray("friends").put(to.getString("userId"))
  }

  private fun days(b: JSONObject) = b.optInt("days", 7).takeIf { it in 1..365 } ?: refuse(400, "bad_days", "days is 1 to 365")

  private fun makeShare(me: JSONObject, b: JSONObject): JSONObject {
    val uid = me.getString("userId")
    val title = b.optString("title").trim().ifEmpty { refuse(400, "title_required", "Name the photo set") }
    val asked = b.optJSONArray("storyIds")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
    if (asked.isEmpty()) refuse(400, "no_photos", "Pick the photos to share")
    val mine = live(uid, "story").associateBy { it.getString("id") }
    val fileIds = asked.mapNotNull { mine[it]?.opt("fileId") as? String }.distinct()
    if (fileIds.isEmpty()) refuse(400, "no_photos", "None of these stories has a photo or video")
    val friends = b.optJSONArray("friends")?.let { a -> (0 until a.length()).map { friend(me, a.getString(it)) } }.orEmpty()
    val s = JSONObject().put("id", store.newId("ps")).put("title", title).put("fileIds", JSONArray(fileIds))
      .put("stripGps", b.optBoolean("stripGps")).put("friends", JSONArray()).put("token", store.secret(12))
      .put("createdAt", store.now()).put("expiresAt", Instant.now().plus(days(b).toLong(), ChronoUnit.DAYS).toString())
    store.coll(uid, "photoShares").put(s)
    friends.distinctBy { it.getString("userId") }.forEach { offer(me, s, it) }
    return JSONObject().put("id", s.getString("id")).put("url", "https://app.example/photos/${s.getString("token")}")
      .put("count", fileIds.size).put("skipped", asked.size - fileIds.size).put("sent", s.getJSONArray("friends").length())
  }

  private fun shareFiles(uid: String, s: JSONObject) =
    s.getJSONArray("fileIds").let { a -> (0 until a.length()).mapNotNull { file(uid, a.getString(it)) } }

  private fun shareSummary(uid: String, s: JSONObject): JSONObject {
    val given = items(store.coll(uid, "grants")).filter { it.optString("direction") == "out" && it.optString("targetId") == s.getString("id") }
    val files = shareFiles(uid, s)
    return JSONObject().put("id", s.getString("id")).put("title", s.getString("title"))
      .put("url", "https://app.example/photos/${s.getString("token")}").put("expiresAt", s.getString("expiresAt"))
      .put("expired", expired(s)).put("stripGps", s.getBoolean("stripGps")).put("count", files.size)
      .put("bytes", files.sumOf { it.getString("sizeBytes").toLong() })
      .put("coverUrl", files.firstOrNull()?.let { url(uid, it, "thumb") } ?: JSONObject.NULL)
      .put("friends", JSONArray(given.map {
        JSONObject().put("handle", it.getString("toHandle")).put("name", it.optString("toName")).put("status", it.getString("status"))
      }))
  }

  /** A set as its owner sees it, or as a friend it was offered to sees it until it expires. */
  private fun readShare(uid: String, id: String): JSONObject {
    val (ownerId, s) = shares(uid).firstOrNull { it.getString("id") == id }?.let { uid to it }
      ?: store.accounts.keys().asSequence().firstNotNullOfOrNull { other ->
        items(store.coll(other, "photoShares")).firstOrNull { it.getString("id") == id }?.let { other to it }
      }?.takeIf { (_, s) -> s.getJSONArray("friends").let { f -> (0 until f.length()).any { f.getString(it) == uid } } }
      ?: refuse(404, "share_not_found", "No such photo set")
    if (ownerId != uid && expired(s)) refuse(410, "share_expired", "This photo set has expired")
    val owner = store.account(ownerId)!!
    val files = shareFiles(ownerId, s)
    return JSONObject().put("id", id).put("title", s.getString("title")).put("ownerHandle", owner.getString("handle"))
      .put("ownerName", owner.getString("displayName")).put("expiresAt", s.getString("expiresAt")).put("expired", expired(s))
      .put("stripGps", s.getBoolean("stripGps")).put("role", if (ownerId == uid) "owner" else "viewer")
      .put("bytes", files.sumOf { it.getString("sizeBytes").toLong() })
      .put("photos", JSONArray(files.map { f ->
        JSONObject().put("fileId", f.getString("id")).put("name", f.getString("name")).put("kind", f.getString("kind"))
          .put("bytes", f.getString("sizeBytes").toLong()).put("width", f.opt("width") ?: JSONObject.NULL)
          .put("height", f.opt("height") ?: JSONObject.NULL).put("takenAt", f.opt("takenAt").takeIf { it is String } ?: f.getString("createdAt"))
          .put("thumbUrl", url(ownerId, f, "thumb")).put("previewUrl", url(ownerId, f, "preview")).put("downloadUrl", url(ownerId, f, "orig"))
      }))
  }

  private fun editShare(me: JSONObject, s: JSONObject, b: JSONObject) {
    when {
      b.optBoolean("close") -> s.put("expiresAt", store.now())
      b.has("days") -> s.put("expiresAt", maxOf(Instant.parse(s.getString("expiresAt")), Instant.now()).plus(days(b).toLong(), ChronoUnit.DAYS).toString())
      b.has("friends") -> {
        val a = b.getJSONArray("friends")
        val offered = s.getJSONArray("friends").let { f -> (0 until f.length()).map { f.getString(it) }.toSet() }
        (0 until a.length()).map { friend(me, a.getString(it)) }.filter { it.getString("userId") !in offered }
          .distinctBy { it.getString("userId") }.forEach { offer(me, s, it) }
      }
      else -> refuse(400, "nothing_to_change", "Send close, days or friends")
    }
  }

  private companion object {
    val KINDS = mapOf("stories" to "story", "shorts" to "short", "vlogs" to "vlog")
    val GRADIENT = Regex("^linear-gradient\\(.*#[0-9a-fA-F]{6}.*#[0-9a-fA-F]{6}")
  }
}
