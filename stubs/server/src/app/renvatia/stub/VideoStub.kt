/*
 * Movies and series in the stub server: the shelf (each of the account's uploads of the category
 * "movies" becomes a movie; movies and series others gave me and I accepted come along with their
 * sender), edits, plays and resume points, series edits and deletes, a video's subtitle files (the
 * account's .srt/.vtt/.ass uploads of the same base name), and matching titles to metadata. The
 * metadata is outside data: stubs/server/data/tmdb.json lists the movies and TV shows titles are
 * matched to (read on every call, so a test can change it); a file name reads as a query, a year
 * and a season and episode ("Night.Shift.Station.S01E03.mkv"). A TV match files the movie as an
 * episode of a series made for that show. The art host app.example/api/movies/art/w185/<name>
 * answers a poster drawn in one colour for each art name the data file holds.
 */
package app.renvatia.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class VideoStub(api: StubApi) : StubArea(api) {

  override fun authed(c: StubCall, me: JSONObject): StubAnswer? {
    val p = c.path
    if (!p.startsWith("/api/movies")) return null
    val uid = me.getString("userId")
    val m = c.method
    val seg = p.split('/')
    return when {
      p == "/api/movies" && m == "GET" && c.query["shelf"] == null -> ok(shelf(uid))
      p == "/api/movies" && m == "POST" -> ok(JSONObject().put("movie", shown(addMovie(uid, c.json.getString("fileId"), c.json.optString("title")))))
      p == "/api/movies/subtitles" && m == "GET" -> ok(JSONObject().put("subtitles", subtitles(uid, c.query["videoFileId"].orEmpty())))
      p == "/api/movies/details/search" && m == "GET" -> ok(suggest(parse(c.query["filename"].orEmpty()), c.query))
      p == "/api/movies/details/auto" && m == "POST" -> ok(auto(uid))
      seg.size == 5 && seg[3] == "series" && m == "PATCH" -> { editSeries(series(uid, seg[4]), c.json); ok() }
      seg.size == 5 && seg[3] == "series" && m == "DELETE" -> { deleteSeries(uid, series(uid, seg[4])); ok() }
      seg.size == 5 && seg[4] == "details" && m == "GET" -> ok(suggest(parse(name(uid, movie(uid, seg[3]))), c.query))
      seg.size == 5 && seg[4] == "details" && m == "POST" -> { apply(uid, movie(uid, seg[3]), c.json); ok(JSONObject().put("updated", 1)) }
      seg.size == 5 && seg[4] == "details" && m == "DELETE" -> { clear(movie(uid, seg[3])); ok() }
      seg.size == 4 && m == "PATCH" -> { edit(movie(uid, seg[3]), c.json); ok() }
      seg.size == 4 && m == "DELETE" -> { movie(uid, seg[3]).put("_deleted", true); ok() }
      else -> null
    }
  }

  /** The poster art of the data file's titles: a PNG in one colour for each art name. */
  override fun open(c: StubCall): StubAnswer? {
    if (c.host != "app.example" || !c.path.startsWith("/api/movies/art/w185/")) return null
    val name = "/" + c.path.substringAfterLast('/')
    val titles = catalogue().let { d -> listOf("movie", "tv").flatMap { items(d.optJSONArray(it) ?: JSONArray()) } }
    if (titles.none { it.optString("posterPath") == name || it.optString("backdropPath") == name }) refuse(404, "not_found", "No such art")
    val img = BufferedImage(185, 278, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = java.awt.Color(name.hashCode() and 0xFFFFFF)
    g.fillRect(0, 0, img.width, img.height)
    g.dispose()
    return StubAnswer(200, JSONObject(), ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray(), "image/png")
  }

  /** A movie or series offered to a friend carries its title and poster. */
  override fun offered(owner: JSONObject, type: String, id: String): JSONObject? {
    val uid = owner.getString("userId")
    val o = when (type) {
      "movie" -> movies(uid).firstOrNull { it.getString("id") == id }
      "series" -> allSeries(uid).firstOrNull { it.getString("id") == id }
      else -> null
    } ?: return null
    return JSONObject().put("title", o.getString("title")).put("thumbUrl", o.opt("posterUrl") ?: JSONObject.NULL)
  }

  // ── The shelf ────────────────────────────────────────────────────────

  private fun files(uid: String) = items(store.coll(uid, "files")).filter { it.isNull("trashedAt") }
  private fun movies(uid: String) = items(store.coll(uid, "movies")).filter { !it.optBoolean("_deleted") }
  private fun allSeries(uid: String) = items(store.coll(uid, "series"))

  private fun movie(uid: String, id: String) = movies(uid).firstOrNull { it.getString("id") == id }
    ?: refuse(404, "movie_not_found", "No such movie")

  private fun series(uid: String, id: String) = allSeries(uid).firstOrNull { it.getString("id") == id }
    ?: refuse(404, "series_not_found", "No such series")

  /** Each new upload of the category "movies" (or "play/movie", a kept torrent file) becomes a movie. */
  private fun sync(uid: String) {
    val used = items(store.coll(uid, "movies")).map { it.getString("fileId") }.toSet()
    files(uid).filter { it.optString("category") in setOf("movies", "play/movie") && it.getString("id") !in used }
      .forEach { addMovie(uid, it.getString("id"), null) }
  }

  /** My movies and series, then what others gave me, each with its sender. */
  private fun shelf(uid: String): JSONObject {
    sync(uid)
    val movies = movies(uid).map { shown(it) }.toMutableList()
    val series = allSeries(uid).map { shown(it) }.toMutableList()
    items(store.coll(uid, "grants")).filter {
      it.optString("direction") == "in" && it.optString("status") == "accepted" && it.optString("targetType") in setOf("movie", "series")
    }.forEach { g ->
      val from = store.findAccount(g.getString("fromHandle"))?.getString("userId") ?: return@forEach
      val sender = JSONObject().put("handle", g.getString("fromHandle")).put("grantId", g.getString("id"))
      val id = g.getString("targetId")
      if (g.getString("targetType") == "series") {
        allSeries(from).filter { it.getString("id") == id }.forEach { series += shown(it).put("sharedFrom", sender) }
        movies(from).filter { it.optString("seriesId") == id }.forEach { movies += shown(it).put("sharedFrom", sender) }
      } else movies(from).filter { it.getString("id") == id }.forEach { movies += shown(it).put("sharedFrom", sender) }
    }
    return JSONObject().put("movies", JSONArray(movies)).put("series", JSONArray(series))
  }

  private fun addMovie(uid: String, fileId: String, title: String?): JSONObject {
    val f = files(uid).firstOrNull { it.getString("id") == fileId } ?: refuse(404, "file_not_found", "No such file")
    return JSONObject().put("id", store.newId("mv")).put("fileId", fileId)
      .put("title", title?.takeIf { it.isNotBlank() } ?: f.getString("name").substringBeforeLast('.'))
      .put("videoUrl", "/api/files/$fileId/view").put("visibility", "private").put("addedAt", store.now())
      .put("playCount", 0).put("resumeMs", 0).put("isFavorite", false).put("tags", JSONArray())
      .also { store.coll(uid, "movies").put(it) }
  }

  /** The file name a movie is matched by: its reference title when set, else its file's name. */
  private fun name(uid: String, m: JSONObject): String =
    m.optString("referenceTitle").ifBlank { null }
      ?: files(uid).firstOrNull { it.getString("id") == m.getString("fileId") }?.getString("name") ?: m.getString("title")

  /** PATCH /api/movies/{id}: a play, a resume point, or the fields given. */
  private fun edit(m: JSONObject, b: JSONObject) {
    if (b.optBoolean("played")) m.put("playCount", m.optInt("playCount") + 1).put("lastPlayedAt", store.now())
    if (b.has("resumeMs")) m.put("resumeMs", b.getLong("resumeMs").coerceAtLeast(0))
    if (b.has("title")) m.put("title", b.getString("title").trim().ifEmpty { refuse(400, "title_required", "A movie needs a title") })
    if (b.has("year")) m.put("year", if (b.isNull("year")) JSONObject.NULL else b.getInt("year"))
    if (b.has("catalogType")) m.put("catalogType", catalog(b.getString("catalogType"), setOf("movie", "series", "anime")))
    for (k in listOf("synopsis", "isFavorite", "visibility", "referenceTitle")) if (b.has(k)) m.put(k, b.get(k))
  }

  private fun catalog(value: String, allowed: Set<String>) =
    value.takeIf { it in allowed } ?: refuse(400, "bad_catalog", "Catalog is one of ${allowed.joinToString()}")

  /** PATCH /api/movies/series/{id}: the title with its year (null clears it), catalog, favourite. */
  private fun editSeries(s: JSONObject, b: JSONObject) {
    if (b.has("title")) {
      s.put("title", b.getString("title").trim().ifEmpty { refuse(400, "title_required", "A series needs a title") })
      s.put("year", if (b.isNull("year")) JSONObject.NULL else b.getInt("year"))
    }
    if (b.has("catalogType")) s.put("catalogType", catalog(b.getString("catalogType"), setOf("series", "anime")))
    if (b.has("isFavorite")) s.put("isFavorite", b.getBoolean("isFavorite"))
  }

  /** A series goes with its episodes. */
  private fun deleteSeries(uid: String, s: JSONObject) {
    movies(uid).filter { it.optString("seriesId") == s.getString("id") }.forEach { it.put("_deleted", true) }
    val all = store.coll(uid, "series")
    (0 until all.length()).firstOrNull { all.getJSONObject(it) === s }?.let { all.remove(it) }
  }

  private fun subtitles(uid: String, videoFileId: String): JSONArray {
    val video = files(uid).firstOrNull { it.getString("id") == videoFileId } ?: refuse(404, "file_not_found", "No such file")
    val base = video.getString("name").substringBeforeLast('.')
    return JSONArray(files(uid).filter {
      it.getString("name").substringBeforeLast('.') == base && it.getString("name").substringAfterLast('.').lowercase() in SUBTITLES
    }.map {
      val ext = it.getString("name").substringAfterLast('.').lowercase()
      JSONObject().put("fileId", it.getString("id")).put("name", it.getString("name")).put("mime", SUBTITLES.getValue(ext))
    })
  }

  // ── Matching to metadata ─────────────────────────────────────────────

  private fun catalogue(): JSONObject =
    File(System.getProperty("stub.data", "stubs/server/data"), "tmdb.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()

  /** How a file name reads: kind (tv with SxxEyy), query, year, season and episode. */
  private fun parse(filename: String): JSONObject {
    val text = filename.substringBeforeLast('.').replace(Regex("[._]+"), " ")
    val ep = Regex("(?i)\\bS(\\d{1,2})E(\\d{1,3})\\b").find(text)
    val year = Regex("\\b(19|20)\\d\\d\\b").find(text)
    val cut = listOfNotNull(ep?.range?.first, year?.range?.first).minOrNull() ?: text.length
    return JSONObject().put("kind", if (ep != null) "tv" else "movie").put("query", text.substring(0, cut).trim())
      .put("year", year?.value?.toInt() ?: JSONObject.NULL)
      .put("season", ep?.groupValues?.get(1)?.toInt() ?: JSONObject.NULL)
      .put("episode", ep?.groupValues?.get(2)?.toInt() ?: JSONObject.NULL)
  }

  /** The titles of [kind] whose title or original title holds [query] (all its words), of [year] when given. */
  private fun search(kind: String, query: String, year: Int?): List<JSONObject> {
    val words = query.lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return emptyList()
    return items(catalogue().optJSONArray(kind) ?: JSONArray()).filter { t ->
      val names = (t.optString("title") + " " + t.optString("originalTitle")).lowercase()
      words.all { it in names } && (year == null || t.optInt("year") == year)
    }
  }

  /** GET …/details: the parse, with kind, q and year of the query over it (year= searches any year), and the candidates. */
  private fun suggest(parsed: JSONObject, q: Map<String, String>): JSONObject {
    val kind = q["kind"]?.takeIf { it == "movie" || it == "tv" } ?: parsed.getString("kind")
    val query = q["q"]?.takeIf { it.isNotBlank() } ?: parsed.getString("query")
    val year = if (q.containsKey("year")) q["year"]?.toIntOrNull() else parsed.opt("year") as? Int
    return JSONObject().put("parsed", parsed).put("candidates", JSONArray(search(kind, query, year).map { t ->
      JSONObject().put("kind", kind).put("tmdbId", t.getInt("tmdbId")).put("title", t.getString("title"))
        .put("originalTitle", t.opt("originalTitle")).put("year", t.opt("year")).put("overview", t.opt("overview"))
        .put("posterPath", t.opt("posterPath")).put("rating", t.opt("rating")).put("votes", t.optInt("votes"))
    }))
  }

  private fun art(path: Any?) = (path as? String)?.let { "https://app.example/api/movies/art/w185$it" } ?: JSONObject.NULL

  private fun people(t: JSONObject, key: String, role: String) = JSONArray(items(t.optJSONArray(key) ?: JSONArray()).map {
    JSONObject().put("name", it.getString("name")).put(role, it.opt(role)).put("profileUrl", JSONObject.NULL)
  })

  /** POST …/details: the title's details onto the movie; a TV show's files it as an episode of that show's series. */
  private fun apply(uid: String, m: JSONObject, b: JSONObject) {
    val kind = b.getString("kind")
    val t = items(catalogue().optJSONArray(kind) ?: JSONArray()).firstOrNull { it.getInt("tmdbId") == b.getInt("tmdbId") }
      ?: refuse(404, "title_not_found", "No such title")
    clear(m)
    m.put("tmdbId", t.getInt("tmdbId")).put("originalTitle", t.opt("originalTitle")).put("genres", t.optJSONArray("genres") ?: JSONArray())
      .put("rating", t.opt("rating")).put("cast", people(t, "cast", "character")).put("crew", people(t, "crew", "job"))
    if (kind == "movie") {
      m.put("title", t.getString("title")).put("year", t.opt("year")).put("synopsis", t.opt("overview"))
        .put("tagline", t.opt("tagline")).put("posterUrl", art(t.opt("posterPath"))).put("backdropUrl", art(t.opt("backdropPath")))
      return
    }
    val s = allSeries(uid).firstOrNull { it.optInt("tmdbId") == t.getInt("tmdbId") } ?: JSONObject().put("id", store.newId("se"))
      .put("tmdbId", t.getInt("tmdbId")).put("title", t.getString("title")).put("originalTitle", t.opt("originalTitle"))
      .put("year", t.opt("year")).put("overview", t.opt("overview")).put("tagline", t.opt("tagline"))
      .put("genres", t.optJSONArray("genres") ?: JSONArray()).put("rating", t.opt("rating"))
      .put("posterUrl", art(t.opt("posterPath"))).put("backdropUrl", art(t.opt("backdropPath")))
      .put("cast", people(t, "cast", "character")).put("crew", people(t, "crew", "job"))
      .put("seasons", t.optJSONArray("seasons") ?: JSONArray()).put("catalogType", "series").put("type", "tv")
      .put("isFavorite", false).also { it.put("bundleUrl", "https://app.example/movies/series/" + it.getString("id")) }
      .also { store.coll(uid, "series").put(it) }
    m.put("seriesId", s.getString("id")).put("season", b.opt("season") ?: 1).put("episode", b.opt("episode") ?: JSONObject.NULL)
      .put("backdropUrl", s.get("backdropUrl"))
  }

  /** DELETE …/details: the movie keeps its title and file, nothing matched. */
  private fun clear(m: JSONObject) {
    listOf("tmdbId", "originalTitle", "tagline", "genres", "rating", "cast", "crew", "posterUrl", "backdropUrl", "seriesId", "season", "episode")
      .forEach { m.remove(it) }
  }

  /** POST …/details/auto: every own movie without details, by its file name: one candidate is applied, several leave it unsure. */
  private fun auto(uid: String): JSONObject {
    var matched = 0
    var unsure = 0
    var left = 0
    sync(uid)
    movies(uid).filter { !it.has("tmdbId") }.forEach { m ->
      val p = parse(name(uid, m))
      val found = search(p.getString("kind"), p.getString("query"), p.opt("year") as? Int)
      when (found.size) {
        0 -> left++
        1 -> {
          apply(uid, m, JSONObject().put("kind", p.getString("kind")).put("tmdbId", found[0].getInt("tmdbId"))
            .put("season", p.opt("season")).put("episode", p.opt("episode")))
          matched++
        }
        else -> unsure++
      }
    }
    return JSONObject().put("matched", matched).put("unsure", unsure).put("left", left)
  }

  private companion object {
    val SUBTITLES = mapOf("srt" to "application/x-subrip", "vtt" to "text/vtt", "ass" to "text/x-ssa")
  }
}
