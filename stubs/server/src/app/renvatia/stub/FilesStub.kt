/*
 * Drive, uploads, file views and the footage space in the stub server. Each account has a folder
 * tree under a root folder ("folders"), its files with their bytes ("files", the bytes under _data),
 * its upload sessions ("uploads", the parts under _parts) and its footage space ("footage").
 * Uploads: presign (dedupe by sha256, single PUT up to PART bytes, else multipart parts of PART
 * bytes), the PUTs to proxy.uploads.example (signed per upload; the answer's ETag is the part's),
 * progress checkpoints, resume and session look-ups, and complete, which checks the parts and makes
 * the file (in the folder given, in the root for drive uploads). Files are fetched from
 * files.example and proxy.mediahost.example by signed URL, from web.example /api/files/{id}/view by
 * a redirect to one, and from app.example, app-host.example and media.example with the bearer token;
 * thumb and preview variants of images are scaled down, and a Range header is honoured.
 */
package app.renvatia.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class FilesStub(api: StubApi) : StubArea(api) {

  override fun authed(c: StubCall, me: JSONObject): StubAnswer? {
    val uid = me.getString("userId")
    val p = c.path
    val m = c.method
    val id = p.substringAfterLast('/')
    return when {
      p == "/api/drive" && m == "GET" -> ok(listing(uid, c.query))
      p == "/api/drive/folders" && m == "POST" -> ok(JSONObject().put("folder",
        folderOut(uid, newFolder(uid, c.json.getString("name"), text(c.json, "parentId")))))
      p.startsWith("/api/drive/folders/") && m == "PATCH" -> ok(editFolder(uid, folder(uid, id), c.json))
      p.startsWith("/api/drive/folders/") && m == "DELETE" -> { trashFolder(uid, folder(uid, id), store.now()); ok() }
      p.startsWith("/api/drive/files/") && m == "PATCH" -> ok(editFile(uid, file(uid, id), c.json))
      p.startsWith("/api/drive/files/") && m == "DELETE" -> { file(uid, id).put("trashedAt", store.now()); ok() }
      p == "/api/drive/move" && m == "POST" -> { move(uid, c.json); ok() }
      p.startsWith("/api/files/") -> fileCall(c, uid, p.removePrefix("/api/files/").substringBefore('/'), p.substringAfterLast('/'))
      p.startsWith("/api/uploads/") && m == "POST" -> ok(upload(uid, p.removePrefix("/api/uploads/"), c.json))
      p == "/api/footage" -> footage(uid, c)
      p == "/api/footage/link" -> footageLink(uid, m)
      else -> null
    }
  }

  override fun open(c: StubCall): StubAnswer? = when {
    c.host == "proxy.uploads.example" && c.method == "PUT" -> putPart(c)
    c.host == "files.example" && c.path.startsWith("/api/files/") -> signed(c, c.path.split('/')[3], c.query["v"] ?: "orig")
    c.host == "proxy.mediahost.example" && c.path.startsWith("/p/") -> signed(c, c.path.removePrefix("/p/"), "orig")
    c.host in BEARER_HOSTS && c.path.startsWith("/api/files/") && c.path.endsWith("/view") -> {
      val uid = api.user(c).getString("userId")
      bytes(c, file(uid, c.path.split('/')[3]), c.query["v"] ?: "orig")
    }
    else -> null
  }

  // ── Folders and files ────────────────────────────────────────────────

  private fun folders(uid: String) = items(store.coll(uid, "folders"))
  private fun files(uid: String) = items(store.coll(uid, "files"))

  /** The account's root folder, made on first use. */
  private fun root(uid: String): JSONObject = folders(uid).firstOrNull { it.isNull("parentId") }
    ?: JSONObject().put("id", store.newId("fo")).put("parentId", JSONObject.NULL).put("name", "My files")
      .put("trashedAt", JSONObject.NULL).put("createdAt", store.now()).also { store.coll(uid, "folders").put(it) }

  private fun folder(uid: String, id: String?): JSONObject =
    if (id == null) root(uid) else folders(uid).firstOrNull { it.getString("id") == id }
      ?: refuse(404, "folder_not_found", "No such folder")

  private fun file(uid: String, id: String): JSONObject =
    files(uid).firstOrNull { it.getString("id") == id } ?: refuse(404, "file_not_found", "No such file")

  private fun parentOf(uid: String, f: JSONObject) =
    text(f, "parentId")?.let { p -> folders(uid).firstOrNull { it.getString("id") == p } }

  /** Root first, [f] last. */
  private fun trail(uid: String, f: JSONObject): List<JSONObject> =
    generateSequence(f) { parentOf(uid, it) }.toList().reversed()

  private fun trashed(o: JSONObject) = !o.isNull("trashedAt")

  /** The text under [key], null when it is missing, null or empty. */
  private fun text(o: JSONObject, key: String) = if (o.isNull(key)) null else o.getString(key).ifEmpty { null }

  /** [f] and every folder under it. */
  private fun subtree(uid: String, f: JSONObject): List<JSONObject> =
    listOf(f) + folders(uid).filter { it.optString("parentId") == f.getString("id") }.flatMap { subtree(uid, it) }

  private fun newFolder(uid: String, name: String, parentId: String?): JSONObject {
    if (name.isBlank()) refuse(400, "name_required", "A folder needs a name")
    val parent = folder(uid, parentId)
    return JSONObject().put("id", store.newId("fo")).put("parentId", parent.getString("id")).put("name", name.trim())
      .put("trashedAt", JSONObject.NULL).put("createdAt", store.now()).also { store.coll(uid, "folders").put(it) }
  }

  private fun folderOut(uid: String, f: JSONObject) = shown(f)
    .put("path", "/" + trail(uid, f).drop(1).joinToString("/") { it.getString("name") })

  private fun fileOut(uid: String, f: JSONObject): JSONObject {
    val image = f.getString("kind") == "image"
    return shown(f).put("thumbUrl", if (image) url(uid, f, "thumb") else JSONObject.NULL)
      .put("previewUrl", if (image) url(uid, f, "preview") else JSONObject.NULL)
  }

  private fun url(uid: String, f: JSONObject, v: String) =
    "https://files.example/api/files/${f.getString("id")}/view?v=$v&u=$uid&s=${f.getString("_sig")}"

  /** GET /api/drive: a folder (root by default), a scope, the bin (view=trash), or a search (q). */
  private fun listing(uid: String, q: Map<String, String>): JSONObject {
    val root = root(uid)
    val scope = q["scope"]
    val bin = q["view"] == "trash"
    val text = q["q"]?.trim()?.lowercase().orEmpty()
    val current = if (scope == null && !bin) folder(uid, q["folderId"]) else null
    val live = files(uid).filter { !trashed(it) && !it.getString("category").startsWith("play/xxx/") }
    var (fo, fi) = when {
      bin -> folders(uid).filter { trashed(it) && parentOf(uid, it)?.let(::trashed) != true } to
        files(uid).filter { f -> trashed(f) && f.optString("folderId").let { id -> folders(uid).none { it.getString("id") == id && trashed(it) } } }
      scope != null -> emptyList<JSONObject>() to when (scope) {
        "recent" -> live.sortedByDescending { it.getString("createdAt") }.take(50)
        "starred" -> live.filter { it.optBoolean("starred") }
        "images", "videos" -> live.filter { it.getString("kind") == scope.dropLast(1) }
        "audio" -> live.filter { it.getString("kind") == "audio" }
        "documents" -> live.filter { it.getString("kind") in setOf("pdf", "doc") }
        else -> refuse(400, "bad_scope", "No such scope")
      }
      text.isNotEmpty() -> folders(uid).filter { !trashed(it) && !it.isNull("parentId") } to live
      else -> folders(uid).filter { it.optString("parentId") == current!!.getString("id") && !trashed(it) } to
        live.filter { it.optString("folderId") == current!!.getString("id") }
    }
    if (text.isNotEmpty()) {
      fo = fo.filter { text in it.getString("name").lowercase() }
      fi = fi.filter { text in it.getString("name").lowercase() }
    }
    val crumbs = current?.let { trail(uid, it) }.orEmpty()
    val counts = JSONObject()
    (fo + crumbs).forEach { f ->
      val id = f.getString("id")
      counts.put(id, JSONObject().put("files", live.count { it.optString("folderId") == id })
        .put("folders", folders(uid).count { it.optString("parentId") == id && !trashed(it) }))
    }
    val all = files(uid)
    return JSONObject()
      .put("currentFolder", current?.let { folderOut(uid, it) } ?: JSONObject.NULL)
      .put("breadcrumbs", JSONArray(crumbs.map { folderOut(uid, it) }))
      .put("rootFolderId", root.getString("id"))
      .put("folders", JSONArray(fo.sortedBy { it.getString("name").lowercase() }.map { folderOut(uid, it) }))
      .put("files", JSONArray(fi.map { fileOut(uid, it) }))
      .put("folderCounts", counts)
      .put("usage", JSONObject().put("usedBytes", all.sumOf { size(it) }.toString())
        .put("trashBytes", all.filter(::trashed).sumOf { size(it) }.toString())
        .put("quotaBytes", QUOTA.toString()).put("objectCount", all.size))
  }

  private fun size(f: JSONObject) = f.getString("sizeBytes").toLong()

  private fun editFile(uid: String, f: JSONObject, b: JSONObject): JSONObject {
    when (b.getString("action")) {
      "restore" -> {
        f.put("trashedAt", JSONObject.NULL)
        // a file whose folder is still in the bin comes back to the root
        if (folders(uid).any { it.getString("id") == f.optString("folderId") && trashed(it) }) f.put("folderId", root(uid).getString("id"))
      }
      "purge" -> remove(store.coll(uid, "files"), f)
      "rename" -> f.put("name", b.getString("name").trim().ifEmpty { refuse(400, "name_required", "A file needs a name") })
      "properties" -> {
        if (b.has("visibility")) f.put("visibility", b.getString("visibility"))
        if (b.has("starred")) f.put("starred", b.getBoolean("starred"))
        if (b.has("tags")) f.put("tags", b.getJSONArray("tags"))
      }
      else -> refuse(400, "bad_action", "Unknown action")
    }
    f.put("updatedAt", store.now())
    return JSONObject()
  }

  private fun editFolder(uid: String, f: JSONObject, b: JSONObject): JSONObject {
    if (f.isNull("parentId")) refuse(400, "root_folder", "The root folder can't be changed")
    when (b.getString("action")) {
      "rename" -> f.put("name", b.getString("name").trim().ifEmpty { refuse(400, "name_required", "A folder needs a name") })
      "restore" -> {
        val at = f.optString("trashedAt")
        // what went to the bin with it comes back with it
        subtree(uid, f).forEach { d ->
          if (d.optString("trashedAt") == at) d.put("trashedAt", JSONObject.NULL)
          files(uid).filter { it.optString("folderId") == d.getString("id") && it.optString("trashedAt") == at }
            .forEach { it.put("trashedAt", JSONObject.NULL) }
        }
        if (parentOf(uid, f)?.let(::trashed) == true) f.put("parentId", root(uid).getString("id"))
      }
      "purge" -> subtree(uid, f).forEach { d ->
        files(uid).filter { it.optString("folderId") == d.getString("id") }.forEach { remove(store.coll(uid, "files"), it) }
        remove(store.coll(uid, "folders"), d)
      }
      else -> refuse(400, "bad_action", "Unknown action")
    }
    return JSONObject()
  }

  private fun trashFolder(uid: String, f: JSONObject, at: String) {
    if (f.isNull("parentId")) refuse(400, "root_folder", "The root folder can't be trashed")
    subtree(uid, f).filter { !trashed(it) }.forEach { d ->
      d.put("trashedAt", at)
      files(uid).filter { it.optString("folderId") == d.getString("id") && !trashed(it) }.forEach { it.put("trashedAt", at) }
    }
  }

  private fun move(uid: String, b: JSONObject) {
    val target = folder(uid, text(b, "targetFolderId"))
    val fileIds = b.optJSONArray("fileIds") ?: JSONArray()
    val folderIds = b.optJSONArray("folderIds") ?: JSONArray()
    for (i in 0 until folderIds.length()) {
      val f = folder(uid, folderIds.getString(i))
      if (trail(uid, target).any { it.getString("id") == f.getString("id") })
        refuse(400, "move_into_self", "A folder can't go inside itself")
      f.put("parentId", target.getString("id"))
    }
    for (i in 0 until fileIds.length()) file(uid, fileIds.getString(i)).put("folderId", target.getString("id"))
  }

  private fun remove(coll: JSONArray, o: JSONObject) {
    (0 until coll.length()).firstOrNull { coll.getJSONObject(it).getString("id") == o.getString("id") }?.let(coll::remove)
  }

  // ── File views ───────────────────────────────────────────────────────

  private fun fileCall(c: StubCall, uid: String, id: String, what: String): StubAnswer? {
    val f = file(uid, id)
    return when ("${c.method} $what") {
      // the view redirects to a signed address, which players and image loaders follow
      "GET view" -> StubAnswer(302, JSONObject(), headers = mapOf("Location" to url(uid, f, c.query["v"] ?: "orig")))
      "GET details" -> ok(JSONObject().put("file", shown(f)
        .put("folder", f.optString("folderId").takeIf { it.isNotEmpty() }?.let { folder(uid, it).getString("name") } ?: JSONObject.NULL)
        .put("uses", JSONArray(listOf(f.getString("category")).filter { it != "drive" }))
        .put("camera", JSONObject())))
      "GET original" -> ok(JSONObject().put("fileId", id).put("name", f.getString("name")).put("mime", f.getString("mime"))
        .put("sizeBytes", f.getString("sizeBytes")).put("protected", f.getString("category").startsWith("play/xxx/"))
        .put("url", "https://proxy.mediahost.example/p/$id?u=$uid&s=${f.getString("_sig")}"))
      else -> null
    }
  }

  /** A file fetched by signed address. */
  private fun signed(c: StubCall, id: String, variant: String): StubAnswer {
    val uid = c.query["u"].orEmpty()
    val f = files(uid).firstOrNull { it.getString("id") == id && it.getString("_sig") == c.query["s"] }
      ?: refuse(403, "bad_signature", "This address is not valid")
    return bytes(c, f, variant)
  }

  /** The file's bytes, an image's thumb (320 px) or preview (1280 px), or the Range asked for. */
  private fun bytes(c: StubCall, f: JSONObject, variant: String): StubAnswer {
    val data = Base64.getDecoder().decode(f.getString("_data"))
    val edge = mapOf("thumb" to 320, "preview" to 1280)[variant]
    if (edge != null && f.getString("kind") == "image") scaled(data, edge)?.let { return StubAnswer(200, JSONObject(), it, "image/jpeg") }
    // Only the single-span forms "bytes=N-" and "bytes=N-M" match here; a suffix range such as
    // "bytes=-500" or a list of several ranges fails the match, so the whole file goes back with
    // 200 rather than the parts HTTP range requests describe.
    val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(c.header("Range").orEmpty())
      ?: return StubAnswer(200, JSONObject(), data, f.getString("mime"), mapOf("Accept-Ranges" to "bytes"))
    val from = range.groupValues[1].toInt()
    val to = (range.groupValues[2].toIntOrNull() ?: (data.size - 1)).coerceAtMost(data.size - 1)
    if (from > to) return StubAnswer(416, JSONObject(), ByteArray(0), f.getString("mime"), mapOf("Content-Range" to "bytes */${data.size}"))
    return StubAnswer(206, JSONObject(), data.copyOfRange(from, to + 1), f.getString("mime"),
      mapOf("Content-Range" to "bytes $from-$to/${data.size}", "Accept-Ranges" to "bytes"))
  }

  private fun scaled(data: ByteArray, edge: Int): ByteArray? {
    val img = runCatching { ImageIO.read(ByteArrayInputStream(data)) }.getOrNull() ?: return null
    val k = minOf(1.0, edge.toDouble() / maxOf(img.width, img.height))
    val w = maxOf(1, (img.width * k).toInt())
    val h = maxOf(1, (img.height * k).toInt())
    val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    out.createGraphics().apply { drawImage(img, 0, 0, w, h, null); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(out, "jpg", it) }.toByteArray()
  }

  // ── Uploads ──────────────────────────────────────────────────────────

  private fun uploads(uid: String) = items(store.coll(uid, "uploads"))

  private fun session(uid: String, id: String) = uploads(uid).firstOrNull { it.getString("id") == id }
    ?: refuse(404, "upload_not_found", "No such upload")

  private fun upload(uid: String, what: String, b: JSONObject): JSONObject = when (what) {
    "presign" -> JSONObject().put("upload", presign(uid, b))
    "resume" -> JSONObject().put("upload", uploads(uid).lastOrNull { u ->
      u.getString("state") == "open" && u.getString("filename") == b.getString("filename") &&
        u.getLong("sizeBytes") == b.getLong("sizeBytes") && u.getString("category") == b.getString("category") &&
        text(u, "folderId") == text(b, "folderId")
    }?.let { uploadOut(uid, it) } ?: JSONObject.NULL)
    "sign-batch" -> {
      val u = openSession(uid, b.getString("uploadId"))
      val ns = b.getJSONArray("partNumbers")
      JSONObject().put("urls", JSONArray((0 until ns.length()).map { i ->
        val n = ns.getInt(i)
        if (n !in 1..u.getInt("partCount")) refuse(400, "bad_part", "No part $n in this upload")
        JSONObject().put("partNumber", n).put("url", partUrl(uid, u, n))
      }))
    }
    "progress" -> {
      val u = openSession(uid, b.getString("uploadId"))
      val parts = b.getJSONArray("parts")
      for (i in 0 until parts.length()) {
        val p = parts.getJSONObject(i)
        val got = u.getJSONObject("_parts").optJSONObject(p.getString("partNumber"))
        if (got?.getString("etag") == p.getString("etag")) got.put("confirmed", true)
      }
      JSONObject()
    }
    "complete" -> JSONObject().put("file", complete(uid, openSession(uid, b.getString("uploadId")), b.optJSONArray("parts")))
    else -> {
      if (!what.startsWith("session/")) refuse(404, "not_found", "No such upload call")
      val u = session(uid, what.removePrefix("session/"))
      if (u.getString("state") == "aborted") refuse(410, "upload_aborted", "This upload was stopped")
      if (Instant.parse(u.getString("expiresAt")).isBefore(Instant.now())) refuse(410, "upload_expired", "This upload has expired")
      JSONObject().put("upload", uploadOut(uid, u))
    }
  }

  private fun openSession(uid: String, id: String) =
    session(uid, id).also { if (it.getString("state") != "open") refuse(409, "upload_closed", "This upload is finished") }

  private fun presign(uid: String, b: JSONObject): JSONObject {
    val size = b.getLong("sizeBytes")
    if (size < 0) refuse(400, "bad_size", "The size can't be negative")
    val used = files(uid).sumOf { size(it) }
    if (used + size > QUOTA) refuse(413, "quota_exceeded", "Your storage is full")
    // a private upload's folder is one of the vault's (VaultStub checks it)
    text(b, "folderId")?.takeIf { !b.getString("category").startsWith("play/xxx/") }?.let { folder(uid, it) }
    val sha = b.optString("sha256").lowercase().takeIf { it.isNotEmpty() }
    val same = sha?.let { s -> files(uid).firstOrNull { it.optString("sha256") == s && !trashed(it) } }
    val u = JSONObject().put("id", store.newId("up")).put("filename", b.getString("filename"))
      .put("mime", b.optString("mime", "application/octet-stream")).put("sizeBytes", size)
      .put("category", b.getString("category")).put("folderId", b.opt("folderId") ?: JSONObject.NULL)
      .put("capturedAt", b.opt("capturedAt") ?: JSONObject.NULL)
      .put("gpsLat", b.opt("gpsLat") ?: JSONObject.NULL).put("gpsLng", b.opt("gpsLng") ?: JSONObject.NULL)
      .put("sha256", sha ?: JSONObject.NULL).put("_sig", store.secret(12)).put("_parts", JSONObject())
      .put("expiresAt", Instant.now().plus(1, ChronoUnit.DAYS).toString())
    when {
      same != null -> u.put("mode", "deduplicated").put("state", "completed").put("fileId", same.getString("id"))
      size <= PART -> u.put("mode", "single").put("state", "open").put("partSize", size).put("partCount", 1)
      else -> u.put("mode", "multipart").put("state", "open").put("partSize", PART).put("partCount", ((size + PART - 1) / PART).toInt())
    }
    store.coll(uid, "uploads").put(u)
    return uploadOut(uid, u)
  }

  private fun partUrl(uid: String, u: JSONObject, n: Int) =
    "https://proxy.uploads.example/$uid/${u.getString("id")}/$n?s=${u.getString("_sig")}"

  /** The upload as the app reads it; a finished one says so and names its file. */
  private fun uploadOut(uid: String, u: JSONObject): JSONObject {
    val out = JSONObject().put("id", u.getString("id"))
    if (u.getString("state") == "completed")
      return out.put("mode", if (u.getString("mode") == "deduplicated") "deduplicated" else "completed").put("existingFileId", u.getString("fileId"))
    out.put("mode", u.getString("mode")).put("partSize", u.getLong("partSize")).put("partCount", u.getInt("partCount"))
    if (u.getString("mode") == "single")
      return out.put("uploadUrl", partUrl(uid, u, 1)).put("headers", JSONObject().put("content-type", u.getString("mime")))
    val parts = u.getJSONObject("_parts")
    return out.put("completed", JSONArray(parts.keySet().sortedBy { it.toInt() }.map { parts.getJSONObject(it) }
      .filter { it.optBoolean("confirmed") }.map { JSONObject().put("partNumber", it.getInt("partNumber")).put("etag", it.getString("etag")) }))
  }

  /** PUT https://proxy.uploads.example/{user}/{upload}/{part}?s=: stores the part; its ETag answers. */
  private fun putPart(c: StubCall): StubAnswer {
    val (uid, id, n) = c.path.removePrefix("/").split('/').also { if (it.size != 3) refuse(404, "not_found", "No such upload address") }
    val u = uploads(uid).firstOrNull { it.getString("id") == id && it.getString("_sig") == c.query["s"] && it.getString("state") == "open" }
      ?: refuse(403, "bad_signature", "This upload address is not valid")
    val part = n.toIntOrNull()?.takeIf { it in 1..u.getInt("partCount") } ?: refuse(400, "bad_part", "No such part")
    val want = if (part < u.getInt("partCount")) u.getLong("partSize") else u.getLong("sizeBytes") - (part - 1) * u.getLong("partSize")
    if (c.raw.size.toLong() != want) refuse(400, "bad_part_size", "Part $part must be $want bytes")
    val etag = "\"" + hex("MD5", c.raw) + "\""
    u.getJSONObject("_parts").put(part.toString(), JSONObject().put("partNumber", part).put("etag", etag)
      .put("data", Base64.getEncoder().encodeToString(c.raw)))
    return StubAnswer(200, JSONObject(), ByteArray(0), "text/plain", mapOf("ETag" to etag))
  }

  private fun complete(uid: String, u: JSONObject, listed: JSONArray?): JSONObject {
    val parts = u.getJSONObject("_parts")
    val count = u.getInt("partCount")
    if (u.getString("mode") == "multipart") {
      val sent = (0 until (listed?.length() ?: 0)).map { listed!!.getJSONObject(it) }
      if (sent.map { it.getInt("partNumber") } != (1..count).toList() ||
        sent.any { parts.optJSONObject(it.getString("partNumber"))?.getString("etag") != it.getString("etag") })
        refuse(400, "upload_incomplete", "Some parts are missing or changed")
    }
    val out = ByteArrayOutputStream()
    for (n in 1..count) out.write(Base64.getDecoder().decode(parts.optJSONObject(n.toString())?.getString("data")
      ?: refuse(400, "upload_incomplete", "Part $n was not sent")))
    val data = out.toByteArray()
    val f = newFile(uid, u, data)
    u.put("state", "completed").put("fileId", f.getString("id")).put("_parts", JSONObject())
    return fileOut(uid, f)
  }

  private fun newFile(uid: String, u: JSONObject, data: ByteArray): JSONObject {
    val name = u.getString("filename")
    val mime = u.getString("mime")
    val category = u.getString("category")
    val folderId = text(u, "folderId")
      ?: if (category in setOf("drive", "files", "documents")) root(uid).getString("id") else null
    val img = if (mime.startsWith("image/")) runCatching { ImageIO.read(ByteArrayInputStream(data)) }.getOrNull() else null
    val strip = category == "footage" && footageSpace(uid)?.optBoolean("stripGps") == true
    val now = store.now()
    return JSONObject().put("id", store.newId("fi")).put("folderId", folderId ?: JSONObject.NULL).put("name", name)
      .put("ext", name.substringAfterLast('.', "").lowercase().ifEmpty { null } ?: JSONObject.NULL)
      .put("mime", mime).put("kind", kind(mime, name)).put("sizeBytes", data.size.toString())
      .put("visibility", "private").put("starred", false).put("tags", JSONArray())
      .put("width", img?.width ?: JSONObject.NULL).put("height", img?.height ?: JSONObject.NULL)
      .put("durationMs", JSONObject.NULL).put("takenAt", u.opt("capturedAt") ?: JSONObject.NULL)
      .put("gpsLat", if (strip) JSONObject.NULL else u.opt("gpsLat")).put("gpsLng", if (strip) JSONObject.NULL else u.opt("gpsLng"))
      .put("trashedAt", JSONObject.NULL).put("createdAt", now).put("updatedAt", now).put("category", category)
      .put("sha256", hex("SHA-256", data)).put("_sig", store.secret(12))
      .put("_data", Base64.getEncoder().encodeToString(data))
      .also { store.coll(uid, "files").put(it) }
  }

  private fun kind(mime: String, name: String): String {
    val ext = name.substringAfterLast('.', "").lowercase()
    return when {
      mime.startsWith("image/") -> "image"
      mime.startsWith("video/") -> "video"
      mime.startsWith("audio/") -> "audio"
      mime == "application/pdf" || ext == "pdf" -> "pdf"
      mime.startsWith("text/") || ext in setOf("doc", "docx", "odt", "rtf", "txt", "md", "xls", "xlsx", "ppt", "pptx") -> "doc"
      ext in setOf("zip", "rar", "7z", "gz", "tar") -> "zip"
      ext in setOf("kt", "java", "js", "ts", "py", "json", "xml", "html", "css", "sh") -> "code"
      else -> "other"
    }
  }

  private fun hex(algorithm: String, data: ByteArray) =
    MessageDigest.getInstance(algorithm).digest(data).joinToString("") { "%02x".format(it) }

  // ── Footage ──────────────────────────────────────────────────────────

  private fun footageSpace(uid: String) = items(store.coll(uid, "footage")).firstOrNull()

  /**
   * GET: the space or null. POST {name}: opens it (a folder in the root), or renames its folder.
   * PATCH {stripGps}. DELETE: closes it; its folder and files go to the bin.
   */
  private fun footage(uid: String, c: StubCall): StubAnswer {
    val s = footageSpace(uid)
    val name = c.json.optString("name").trim()
    when (c.method) {
      "GET" -> {}
      "POST" -> if (s == null) store.coll(uid, "footage").put(JSONObject()
        .put("folderId", newFolder(uid, name, null).getString("id")).put("stripGps", true).put("link", JSONObject.NULL))
      else folder(uid, s.getString("folderId")).put("name", name.ifEmpty { refuse(400, "name_required", "A folder needs a name") })
      "PATCH" -> (s ?: refuse(404, "no_footage", "No footage space")).put("stripGps", c.json.getBoolean("stripGps"))
      "DELETE" -> if (s != null) {
        trashFolder(uid, folder(uid, s.getString("folderId")), store.now())
        store.coll(uid, "footage").remove(0)
      }
      else -> refuse(405, "bad_method", "Not allowed")
    }
    return ok(JSONObject().put("space", spaceOut(uid)))
  }

  /** POST: a new public link to the space (7 days; the last one stops working). DELETE: closes it. */
  private fun footageLink(uid: String, method: String): StubAnswer {
    val s = footageSpace(uid) ?: refuse(404, "no_footage", "No footage space")
    when (method) {
      "POST" -> {
        val token = store.secret(16)
        s.put("link", JSONObject().put("id", store.newId("fl")).put("url", "https://app.example/footage/$token")
          .put("expiresAt", Instant.now().plus(7, ChronoUnit.DAYS).toString()))
      }
      "DELETE" -> s.put("link", JSONObject.NULL)
      else -> refuse(405, "bad_method", "Not allowed")
    }
    return ok(JSONObject().put("space", spaceOut(uid)))
  }

  private fun spaceOut(uid: String): Any {
    val s = footageSpace(uid) ?: return JSONObject.NULL
    val f = folders(uid).firstOrNull { it.getString("id") == s.getString("folderId") && !trashed(it) }
      ?: return JSONObject.NULL.also { store.coll(uid, "footage").remove(0) }
    val inside = files(uid).filter { it.optString("folderId") == f.getString("id") && !trashed(it) }
    val used = files(uid).sumOf { size(it) }
    return JSONObject().put("folderId", f.getString("id")).put("folderName", f.getString("name"))
      .put("stripGps", s.optBoolean("stripGps")).put("link", s.opt("link") ?: JSONObject.NULL)
      .put("linkBytes", inside.sumOf { size(it) }).put("linkCap", LINK_CAP).put("free", QUOTA - used)
      .put("files", JSONArray(inside.sortedByDescending { it.getString("createdAt") }.map {
        val out = fileOut(uid, it)
        JSONObject().put("id", out.getString("id")).put("name", out.getString("name")).put("kind", out.getString("kind"))
          .put("bytes", size(it)).put("width", out.opt("width")).put("height", out.opt("height"))
          .put("durationMs", out.opt("durationMs")).put("takenAt", out.optString("takenAt").ifEmpty { out.getString("createdAt") })
          .put("thumbUrl", out.opt("thumbUrl")).put("scan", "done").put("clip", "done")
      }))
  }

  private companion object {
    const val QUOTA = 5L shl 30
    const val PART = 5L shl 20
    const val LINK_CAP = 2L shl 30
    val BEARER_HOSTS = setOf("app.example", "app-host.example", "media.example")
  }
}
