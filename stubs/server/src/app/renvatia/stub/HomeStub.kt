/*
 * Home and Life in the stub server. The day stream (/api/life), the home feed (/api/home), the
 * coming days and a year's review are computed from what the account keeps, as the other areas
 * keep it: its stories and clips ("stories", their pictures in "files"), expenses ("expenses"), GPS
 * fixes ("gps_points"), checklist items and ticks ("checklist", "checklist_ticks"), day notes
 * ("day_notes"), bills ("debts", "debt_payments"), countdowns ("date_calc"), the shares it accepted
 * ("grants") and its Life posts ("life_posts", with "life_sections" and "life_articles"). Weather, air quality and market quotes are computed from the outside data file
 * (stubs/data/outside.json, or -Dstub.outside), which stands in for those feeds; the watchlist is
 * kept per account ("watchlist"). Share blocks ("share_blocks") live here too.
 */
package app.renvatia.stub

import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the Home, Life, market and share-block routes for a signed-in account: authed matches
 * path and method, and returns null for any other route. The day stream, home feed, coming days
 * and yearly review are rebuilt on every call from the account's stored collections. Entries are
 * grouped by local day in the account's time zone, or Asia/Bangkok when none parses. Life posts,
 * sections and articles are edited in place in the store, and deleting a post also removes its
 * sections and their articles. Weather and quotes are recomputed from a JSON data file that is
 * read again on each request.
 */
class HomeStub(api: StubApi) : StubArea(api) {

  override fun authed(c: StubCall, me: JSONObject): StubAnswer? {
    val uid = me.getString("userId")
    val p = c.path
    val m = c.method
    val id = p.substringAfterLast('/')
    return when {
      p == "/api/home" && m == "GET" -> ok(home(uid, me))
      p == "/api/home/upcoming" && m == "GET" -> ok(upcoming(uid, me))
      p == "/api/home/weather" && m == "GET" -> ok(weather(c))
      p == "/api/life" && m == "GET" -> ok(JSONObject().put("days", days(uid, me, c.query)))
      p == "/api/life/day" && m == "GET" -> ok(JSONObject().put("lines", dayLines(uid, me, c.query)))
      p == "/api/life/year" && m == "GET" -> ok(review(uid, me, c.query["age"]))
      p == "/api/life/posts" && m == "GET" -> ok(JSONObject().put("posts", JSONArray(posts(uid).map { postOut(uid, it, false) })))
      p == "/api/life/posts" && m == "POST" -> ok(JSONObject().put("post", savePost(uid, null, c.json)))
      p == "/api/life/posts/sections" && m == "POST" -> ok(JSONObject().put("section", addSection(uid, c.json)))
      p.startsWith("/api/life/posts/sections/") && m == "DELETE" -> { deleteSection(uid, id); ok() }
      p == "/api/life/posts/articles" && m == "POST" -> ok(JSONObject().put("article", saveArticle(uid, null, c.json)))
      p.startsWith("/api/life/posts/articles/") && m == "PUT" -> ok(JSONObject().put("article", saveArticle(uid, id, c.json)))
      p.startsWith("/api/life/posts/articles/") && m == "DELETE" -> { article(uid, id).let { store.coll(uid, "life_articles").remove(it) }; ok() }
      p.matches(Regex("/api/life/posts/[^/]+/cover")) && m == "POST" -> ok(JSONObject().put("post", autoCover(uid, p.split('/')[4])))
      p.startsWith("/api/life/posts/") && m == "GET" -> ok(JSONObject().put("post", readPost(uid, id)))
      p.startsWith("/api/life/posts/") && m == "PUT" -> ok(JSONObject().put("post", savePost(uid, post(uid, id), c.json)))
      p.startsWith("/api/life/posts/") && m == "DELETE" -> { deletePost(uid, post(uid, id)); ok() }
      p == "/api/market" && m == "GET" -> ok(market(uid))
      p == "/api/market/watch" && m == "GET" -> ok(watchOut(uid))
      p == "/api/market/watch" && m == "PUT" -> { setWatch(uid, c.json.getJSONArray("entries")); ok(watchOut(uid)) }
      p == "/api/market/watch" && m == "DELETE" -> { store.coll(uid, "watchlist").clear(); ok(watchOut(uid)) }
      p == "/api/market/search" && m == "GET" -> ok(JSONObject().put("results", search(c.query["q"].orEmpty())))
      p == "/api/shares/blocks" && m == "POST" -> { block(uid, c.json.optString("handle")); ok() }
      else -> null
    }
  }

  // ── Time and the account's things ────────────────────────────────────

  private fun zone(me: JSONObject): ZoneId =
    runCatching { ZoneId.of(me.getJSONObject("settings").optString("timezone")) }.getOrDefault(ZoneId.of("Asia/Bangkok"))

  /** The local day an ISO instant (or a plain date) falls on. */
  private fun dayOf(at: String, zone: ZoneId): String =
    if (at.length == 10) at else runCatching { Instant.parse(at).atZone(zone).toLocalDate().toString() }.getOrDefault(at.take(10))

  private fun all(uid: String, name: String) = items(store.coll(uid, name))
  /** Stories and clips with their picture's kind, size, place and addresses (from "files"). */
  private fun stories(uid: String): List<JSONObject> {
    val files = all(uid, "files").associateBy { it.optString("id") }
    return all(uid, "stories").filter { it.optString("kind", "story") in setOf("story", "short") }.map { s ->
      val f = files[s.optString("fileId")]
      fun url(v: String) = f?.let { "https://files.example/api/files/${it.getString("id")}/view?v=$v&u=$uid&s=${it.optString("_sig")}" }
      JSONObject().put("id", s.getString("id")).put("fileId", s.opt("fileId") ?: JSONObject.NULL)
        .put("mediaType", if (f == null) "text" else f.optString("kind", "image")).put("caption", s.opt("caption") ?: JSONObject.NULL)
        .put("visibility", s.optString("visibility", "private")).put("takenAt", s.optString("takenAt"))
        .put("lat", f?.opt("gpsLat") ?: JSONObject.NULL).put("lng", f?.opt("gpsLng") ?: JSONObject.NULL)
        .put("width", f?.opt("width") ?: JSONObject.NULL).put("height", f?.opt("height") ?: JSONObject.NULL)
        .put("thumbUrl", url("thumb") ?: JSONObject.NULL).put("mediaUrl", url("preview") ?: JSONObject.NULL)
    }
  }
  private fun expenses(uid: String) = all(uid, "expenses")
  private fun points(uid: String) = all(uid, "gps_points").sortedBy { it.optString("at") }
  private fun posts(uid: String) = all(uid, "life_posts").sortedByDescending { it.optString("updatedAt") }
  private fun accepted(uid: String) = all(uid, "grants").filter { it.optString("direction") == "in" && it.optString("status") == "accepted" }

  private fun num(o: JSONObject, key: String): Double? = if (o.isNull(key)) null else o.optDouble(key).takeUnless { it.isNaN() }
  private fun money(v: Double) = String.format(Locale.US, "%.2f", v)

  /** Kilometres along [pts] (great-circle between consecutive fixes). */
  private fun km(pts: List<JSONObject>): Double = pts.zipWithNext().sumOf { (a, b) ->
    val la1 = Math.toRadians(a.getDouble("lat")); val la2 = Math.toRadians(b.getDouble("lat"))
    val dLa = la2 - la1; val dLo = Math.toRadians(b.getDouble("lng") - a.getDouble("lng"))
    2 * 6371.0 * asin(sqrt(sin(dLa / 2).pow(2) + cos(la1) * cos(la2) * sin(dLo / 2).pow(2)))
  }

  // ── Day stream ───────────────────────────────────────────────────────

  /** A story as a stream entry. */
  private fun storyEntry(s: JSONObject): JSONObject {
    val w = num(s, "width"); val h = num(s, "height")
    return JSONObject().put("kind", if (s.optString("mediaType") == "video") "short" else "story")
      .put("id", s.getString("id")).put("at", s.optString("takenAt")).put("title", JSONObject.NULL)
      .put("body", s.opt("caption") ?: JSONObject.NULL).put("thumbUrl", s.opt("thumbUrl") ?: JSONObject.NULL)
      .put("mediaUrl", s.opt("mediaUrl") ?: JSONObject.NULL)
      .put("ratio", if (w != null && h != null && h > 0) w / h else JSONObject.NULL)
      .put("isPublic", s.optString("visibility") == "public")
      .put("lat", s.opt("lat") ?: JSONObject.NULL).put("lng", s.opt("lng") ?: JSONObject.NULL)
      .put("mediaKind", if (s.optString("mediaType") == "video") "video" else "image")
  }

  /** Every entry of the account with the local day it belongs to, and each day's tallies. */
  private fun stream(uid: String, zone: ZoneId): Map<String, Pair<List<JSONObject>, List<JSONObject>>> {
    val entries = mutableListOf<Pair<String, JSONObject>>()
    stories(uid).forEach { entries += dayOf(it.optString("takenAt"), zone) to storyEntry(it) }
    posts(uid).forEach { p ->
      val at = p.optString("publishedAt").ifEmpty { p.optString("updatedAt") }
      entries += (p.optString("tripDate").takeIf { it.length == 10 } ?: dayOf(at, zone)) to JSONObject()
        .put("kind", "life").put("id", p.getString("id")).put("at", at).put("title", p.optString("title"))
        .put("body", p.opt("excerpt") ?: JSONObject.NULL).put("thumbUrl", p.opt("coverUrl") ?: JSONObject.NULL)
        .put("isPublic", p.optString("status") == "published")
    }
    expenses(uid).forEach { e ->
      entries += e.optString("spentOn") to JSONObject().put("kind", "expense").put("id", e.getString("id"))
        .put("at", e.optString("spentOn")).put("title", e.opt("note") ?: e.opt("store") ?: JSONObject.NULL)
        .put("body", "฿" + money(e.optDouble("amount")))
    }
    all(uid, "day_notes").forEach { n ->
      entries += n.optString("noteDate") to JSONObject().put("kind", "daynote").put("id", n.optString("id", n.optString("noteDate")))
        .put("at", n.optString("noteDate")).put("title", JSONObject.NULL).put("body", n.optString("content"))
    }
    accepted(uid).forEach { g ->
      val at = g.optString("respondedAt").ifEmpty { g.optString("createdAt") }
      val e = JSONObject().put("kind", g.optString("targetType")).put("id", g.getString("id")).put("at", at)
        .put("title", g.opt("title") ?: JSONObject.NULL).put("sharedBy", g.optString("fromHandle"))
        .put("sharedKind", g.optString("targetType")).put("targetId", g.optString("targetId"))
        .put("thumbUrl", g.opt("thumbUrl") ?: JSONObject.NULL).put("mediaUrl", g.opt("originalUrl") ?: JSONObject.NULL).put("mediaKind", g.opt("mediaKind") ?: JSONObject.NULL)
      if (g.optString("targetType") == "song")
        e.put("song", JSONObject().put("audioUrl", "/api/music/tracks/${g.optString("targetId")}/stream").put("trackId", g.optString("targetId")))
      entries += dayOf(at, zone) to e
    }
    val byDay = entries.groupBy({ it.first }, { it.second })
    val pointsByDay = points(uid).groupBy { dayOf(it.optString("at"), zone) }
    val expByDay = expenses(uid).groupBy { it.optString("spentOn") }
    return (byDay.keys + pointsByDay.keys).associateWith { d ->
      val tallies = mutableListOf<JSONObject>()
      expByDay[d]?.let { es -> tallies += JSONObject().put("kind", "expense").put("count", es.size).put("amount", money(es.sumOf { it.optDouble("amount") })) }
      pointsByDay[d]?.let { ps -> tallies += JSONObject().put("kind", "gps").put("count", ps.size).put("amount", String.format(Locale.US, "%.1f", km(ps))) }
      all(uid, "checklist_ticks").count { it.optString("date") == d }.takeIf { it > 0 }
        ?.let { tallies += JSONObject().put("kind", "checklist").put("count", it).put("amount", JSONObject.NULL) }
      (byDay[d].orEmpty().sortedByDescending { it.optString("at") }) to tallies
    }
  }

  /** Days newest first, before the [q] cursor date, at most limit of them (1 to 60). */
  private fun days(uid: String, me: JSONObject, q: Map<String, String>): JSONArray {
    val limit = (q["limit"]?.toIntOrNull() ?: 10).coerceIn(1, 60)
    val before = q["before"]
    if (before != null && runCatching { LocalDate.parse(before) }.isFailure) refuse(400, "bad_cursor", "before must be yyyy-MM-dd")
    val days = stream(uid, zone(me)).entries.filter { before == null || it.key < before }.sortedByDescending { it.key }.take(limit)
    return JSONArray(days.map { (d, v) -> JSONObject().put("date", d).put("entries", JSONArray(v.first)).put("tallies", JSONArray(v.second)) })
  }

  /** A day's lines of one kind: its expenses with their amounts, or its entries of that kind. */
  private fun dayLines(uid: String, me: JSONObject, q: Map<String, String>): JSONArray {
    val date = q["date"]?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess } ?: refuse(400, "bad_date", "date must be yyyy-MM-dd")
    val kind = q["kind"].orEmpty()
    if (kind == "expense") return JSONArray(expenses(uid).filter { it.optString("spentOn") == date }.map { e ->
      JSONObject().put("id", e.getString("id")).put("label", e.optString("note").ifEmpty { e.optString("categoryId").ifEmpty { "Expense" } })
        .put("detail", e.opt("store") ?: JSONObject.NULL).put("amount", money(e.optDouble("amount")))
    })
    return JSONArray(stream(uid, zone(me))[date]?.first.orEmpty().filter { it.optString("kind") == kind }.map { e ->
      JSONObject().put("id", e.getString("id")).put("label", e.optString("title").ifEmpty { e.optString("body") })
        .put("detail", e.optString("at").drop(11).take(5).ifEmpty { null } ?: JSONObject.NULL).put("amount", JSONObject.NULL)
    })
  }

  // ── Home feed and the coming days ────────────────────────────────────

  private fun home(uid: String, me: JSONObject): JSONObject {
    val zone = zone(me)
    val today = LocalDate.now(zone)
    val st = stories(uid).sortedByDescending { it.optString("takenAt") }
    fun feed(s: JSONObject) = JSONObject().put("id", s.getString("id")).put("mediaType", s.optString("mediaType", "image"))
      .put("takenAt", s.optString("takenAt")).put("caption", s.opt("caption") ?: JSONObject.NULL)
      .put("thumbUrl", s.opt("thumbUrl") ?: JSONObject.NULL).put("mediaUrl", s.opt("mediaUrl") ?: JSONObject.NULL)
      .put("width", s.opt("width") ?: JSONObject.NULL).put("height", s.opt("height") ?: JSONObject.NULL)
      .put("visibility", s.optString("visibility", "private"))
    val day = { s: JSONObject -> dayOf(s.optString("takenAt"), zone) }
    val md = today.toString().drop(5)
    val from = today.minusDays(179).toString()
    val storyDays = st.groupBy(day)
    val lifeDays = posts(uid).groupBy { dayOf(it.optString("updatedAt"), zone) }
    val activity = (storyDays.keys + lifeDays.keys).filter { it >= from && it <= today.toString() }.sorted().map { d ->
      val s = storyDays[d].orEmpty().size; val l = lifeDays[d].orEmpty().size
      JSONObject().put("date", d).put("count", s + l).put("storyCount", s).put("lifeCount", l)
    }
    val pins = st.filter { num(it, "lat") != null && num(it, "lng") != null }
      .groupBy { "%.3f,%.3f".format(Locale.US, it.getDouble("lat"), it.getDouble("lng")) }.values.map { g ->
        val s = g.first()
        JSONObject().put("id", s.getString("id")).put("lat", s.getDouble("lat")).put("lng", s.getDouble("lng"))
          .put("caption", s.opt("caption") ?: JSONObject.NULL).put("thumbUrl", s.opt("thumbUrl") ?: JSONObject.NULL)
          .put("mediaType", s.optString("mediaType", "image")).put("takenAt", s.optString("takenAt")).put("count", g.size)
      }
    val month = today.toString().take(7)
    val files = all(uid, "files")
    val paid = me.optString("plan", "free") != "free"
    return JSONObject().put("today", today.toString()).put("timeZone", zone.id)
      .put("todays", JSONArray(st.filter { day(it) == today.toString() }.map(::feed)))
      .put("onThisDay", JSONArray(st.filter { day(it).drop(5) == md && day(it) < today.toString() }.map(::feed)))
      .put("activity", JSONArray(activity))
      .put("usage", JSONObject().put("used", files.sumOf { it.optString("sizeBytes").toLongOrNull() ?: it.optLong("sizeBytes") })
        .put("quota", if (paid) 1L shl 40 else 5L shl 30)
        .put("transferred", files.filter { it.optString("createdAt").startsWith(month) }.sumOf { it.optString("sizeBytes").toLongOrNull() ?: it.optLong("sizeBytes") })
        .put("transferQuota", if (paid) 1L shl 40 else 10L shl 30))
      .put("pins", JSONArray(pins))
      .put("track", JSONObject().put("points", JSONArray(points(uid).filter { dayOf(it.optString("at"), zone) == today.toString() })))
  }

  /** Today and the next seven days: countdowns, bills falling due that are not paid yet, and
   *  one-off checklist items. */
  private fun upcoming(uid: String, me: JSONObject): JSONObject {
    val today = LocalDate.now(zone(me))
    val until = today.plusDays(7)
    val inRange = { d: LocalDate -> !d.isBefore(today) && !d.isAfter(until) }
    val items = mutableListOf<JSONObject>()
    all(uid, "date_calc").forEach { c ->
      runCatching { LocalDate.parse(c.optString("anchorDate")) }.getOrNull()?.takeIf(inRange)
        ?.let { items += JSONObject().put("date", it.toString()).put("type", "countdown").put("title", c.optString("name")) }
    }
    val paid = all(uid, "debt_payments").map { it.optString("debtId") + "@" + it.optString("month") }.toSet()
    all(uid, "debts").filter { it.optString("status", "active") == "active" }.forEach { d ->
      for (m in listOf(today, until).map { java.time.YearMonth.from(it) }.distinct()) {
        val due = m.atDay(minOf(d.optInt("dueDate", 1), m.lengthOfMonth()))
        if (inRange(due) && d.optString("id") + "@" + m !in paid) items += JSONObject().put("date", due.toString()).put("type", "debt")
          .put("title", d.optString("name")).put("meta", JSONObject().put("amount", d.optDouble("amount", 0.0)))
      }
    }
    all(uid, "checklist").filter { it.optString("repeatKind") != "daily" }.forEach { c ->
      runCatching { LocalDate.parse(c.optString("startsOn")) }.getOrNull()?.takeIf(inRange)
        ?.let { items += JSONObject().put("date", it.toString()).put("type", "checklist").put("title", c.optString("title")) }
    }
    return JSONObject().put("today", today.toString()).put("until", until.toString())
      .put("items", JSONArray(items.sortedBy { it.getString("date") }))
  }

  // ── A year of my life ────────────────────────────────────────────────

  private fun review(uid: String, me: JSONObject, ageText: String?): JSONObject {
    val birth = me.optString("birthDate").takeIf { it.length == 10 }?.let { LocalDate.parse(it) }
      ?: refuse(400, "no_birth_date", "Set your birth date first")
    val zone = zone(me)
    val today = LocalDate.now(zone)
    val current = Period.between(birth, today).years
    val age = ageText?.toIntOrNull()?.takeIf { it in 0..current } ?: refuse(400, "bad_age", "age must be 0 to $current")
    val from = birth.plusYears(age.toLong())
    val to = from.plusYears(1).minusDays(1)
    val inYear = { d: String -> d >= from.toString() && d <= to.toString() }
    val st = stories(uid).filter { inYear(dayOf(it.optString("takenAt"), zone)) }.sortedByDescending { it.optString("takenAt") }
    val ex = expenses(uid).filter { inYear(it.optString("spentOn")) }
    val pts = points(uid).filter { inYear(dayOf(it.optString("at"), zone)) }.groupBy { dayOf(it.optString("at"), zone) }
    val kmByDay = pts.mapValues { km(it.value) }
    val ticks = all(uid, "checklist_ticks").filter { inYear(it.optString("date")) }
    val notes = all(uid, "day_notes").filter { inYear(it.optString("noteDate")) }.map { it.optString("noteDate") }.toSet()
    val photosByDay = st.filter { it.optString("mediaType") == "image" }.groupBy { dayOf(it.optString("takenAt"), zone) }
    val last = minOf(to, today)
    val days = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(last) }.map { d ->
      val k = d.toString()
      JSONObject().put("day", k).put("photos", photosByDay[k].orEmpty().size).put("km", kmByDay[k] ?: JSONObject.NULL)
        .put("ticks", ticks.count { it.optString("date") == k }).put("note", k in notes)
    }.toList()
    val months = days.groupBy { it.getString("day").take(7) }.map { (mo, ds) ->
      val spent = ex.filter { it.optString("spentOn").startsWith(mo) }.sumOf { it.optDouble("amount") }
      val moKm = ds.sumOf { num(it, "km") ?: 0.0 }
      JSONObject().put("month", mo).put("photos", ds.sumOf { it.getInt("photos") })
        .put("clips", st.count { it.optString("mediaType") == "video" && dayOf(it.optString("takenAt"), zone).startsWith(mo) })
        .put("km", if (moKm > 0) moKm else JSONObject.NULL).put("spent", if (spent > 0) spent else JSONObject.NULL)
        .put("ticks", ds.sumOf { it.getInt("ticks") }).put("notes", ds.count { it.getBoolean("note") })
    }
    val mine = posts(uid).filter { it.opt("age") == age }
    val shelves = LIFE_CATEGORIES.map { cat ->
      val p = mine.firstOrNull { it.optString("category") == cat }
      JSONObject().put("category", cat).put("id", p?.getString("id") ?: JSONObject.NULL).put("slug", p?.opt("slug") ?: JSONObject.NULL)
        .put("title", p?.opt("title") ?: JSONObject.NULL).put("excerpt", p?.opt("excerpt") ?: JSONObject.NULL)
        .put("status", p?.opt("status") ?: JSONObject.NULL)
    }
    val gps = if (pts.isEmpty()) JSONObject.NULL else {
      val moving = pts.values.sumOf { day -> day.zipWithNext().sumOf { (a, b) ->
        val gap = Duration.between(Instant.parse(a.getString("at")), Instant.parse(b.getString("at"))).seconds
        if (gap in 1..600 && a.optDouble("speed", 0.0) > 0.5) gap.toDouble() else 0.0 } } / 3600
      val longest = kmByDay.maxBy { it.value }
      JSONObject().put("km", kmByDay.values.sum()).put("days", kmByDay.count { it.value > 0 }).put("movingHours", moving)
        .put("longestDay", JSONObject().put("day", longest.key).put("km", longest.value))
    }
    val moneyOut = if (ex.isEmpty()) JSONObject.NULL else JSONObject().put("total", ex.sumOf { it.optDouble("amount") }).put("count", ex.size)
      .put("top", JSONArray(ex.groupBy { it.optString("categoryId").ifEmpty { "other" } }.map { (k, v) -> k to v.sumOf { it.optDouble("amount") } }
        .sortedByDescending { it.second }.take(3).map { (k, v) -> JSONObject().put("name", k).put("icon", k).put("total", v) }))
      .put("months", JSONArray(ex.groupBy { it.optString("spentOn").take(7) }.toSortedMap()
        .map { (k, v) -> JSONObject().put("month", k).put("total", v.sumOf { it.optDouble("amount") }) }))
    val items = all(uid, "checklist")
    // The items due on a day: started by then, not ended, daily ones every day, a one-off on its day.
    fun due(d: LocalDate) = items.count { c ->
      val starts = runCatching { LocalDate.parse(c.optString("startsOn")) }.getOrNull() ?: return@count false
      val ends = runCatching { LocalDate.parse(c.optString("endsOn")) }.getOrNull()
      !d.isBefore(starts) && (ends == null || !d.isAfter(ends)) && (c.optString("repeatKind") == "daily" || d == starts)
    }
    val checklist = if (items.isEmpty()) JSONObject.NULL else {
      val dueDays = days.map { LocalDate.parse(it.getString("day")) }.filter { due(it) > 0 }
      val perfect = dueDays.filter { d -> ticks.count { it.optString("date") == d.toString() } >= due(d) }
      var streak = 0; var run = 0; var prev: LocalDate? = null
      perfect.forEach { d -> run = if (prev?.plusDays(1) == d) run + 1 else 1; streak = maxOf(streak, run); prev = d }
      JSONObject().put("days", dueDays.size).put("ticks", ticks.size).put("perfect", perfect.size).put("streak", streak)
    }
    val monthKeys = days.map { it.getString("day").take(7) }.distinct()
    val bills = all(uid, "debts").filter { it.optString("status", "active") == "active" }
    val payments = all(uid, "debt_payments").filter { it.optString("month") in monthKeys }
    val plans = all(uid, "date_calc").filter { inYear(it.optString("anchorDate")) }
    val trades = all(uid, "trades").filter { inYear(dayOf(it.optString("tradedOn"), zone)) }
    val kept = JSONObject().put("notes", notes.size).put("billsPaid", payments.size).put("billsCount", bills.size * monthKeys.size)
      .put("trades", trades.size).put("bought", trades.count { it.optString("side") == "buy" }).put("sold", trades.count { it.optString("side") == "sell" })
      .put("plansDone", plans.count { it.optString("anchorDate") < today.toString() }).put("plansDue", plans.size)
    val reviewOut = JSONObject().put("age", age).put("from", from.toString()).put("to", to.toString())
      .put("photos", st.count { it.optString("mediaType") == "image" }).put("clips", st.count { it.optString("mediaType") == "video" })
      .put("places", st.filter { num(it, "lat") != null }.map { "%.2f,%.2f".format(Locale.US, it.getDouble("lat"), it.getDouble("lng")) }.toSet().size)
      .put("strip", JSONArray(st.filter { !it.isNull("thumbUrl") }.take(12).map { JSONObject().put("thumbUrl", it.getString("thumbUrl")).put("takenAt", it.optString("takenAt")) }))
      .put("days", JSONArray(days)).put("months", JSONArray(months)).put("shelves", JSONArray(shelves))
      .put("gps", gps).put("money", moneyOut).put("checklist", checklist).put("kept", kept)
    val chapter = mine.firstOrNull { it.optString("category") == "chronicle" }
    return JSONObject().put("currentAge", current).put("review", reviewOut)
      .put("year", chapter?.let { postOut(uid, it, true) } ?: JSONObject.NULL)
  }

  // ── Life posts, their sections and articles ──────────────────────────

  private fun post(uid: String, id: String) = all(uid, "life_posts").firstOrNull { it.getString("id") == id }
    ?: refuse(404, "not_found", "No such post")

  private fun postOut(uid: String, p: JSONObject, full: Boolean): JSONObject {
    val out = shown(p)
    if (full) out.put("sections", JSONArray(all(uid, "life_sections").filter { it.optString("postId") == p.getString("id") }.map { s ->
      shown(s).put("articles", JSONArray(all(uid, "life_articles").filter { it.optString("sectionId") == s.getString("id") }.map { shown(it) }))
    }))
    return out
  }

  /** My post, or one shared with me that I accepted (each read counts a view of another's post). */
  private fun readPost(uid: String, id: String): JSONObject {
    all(uid, "life_posts").firstOrNull { it.getString("id") == id }?.let { return postOut(uid, it, true) }
    val grant = accepted(uid).firstOrNull { it.optString("targetType") == "life" && it.optString("targetId") == id }
      ?: refuse(404, "not_found", "No such post")
    val owner = store.findAccount(grant.optString("fromHandle"))?.getString("userId") ?: refuse(404, "not_found", "No such post")
    val p = post(owner, id)
    p.put("viewCount", p.optInt("viewCount") + 1)
    return postOut(owner, p, true)
  }

  private fun savePost(uid: String, existing: JSONObject?, b: JSONObject): JSONObject {
    val title = b.optString("title").trim().ifEmpty { refuse(400, "title_required", "A post needs a title") }
    val category = b.optString("category").takeIf { it in LIFE_CATEGORIES } ?: refuse(400, "bad_category", "Unknown category")
    val status = b.optString("status", "draft").takeIf { it == "draft" || it == "published" } ?: refuse(400, "bad_status", "Status is draft or published")
    val age = if (b.isNull("age")) null else b.optInt("age", -1).takeIf { it in 0..150 } ?: refuse(400, "bad_age", "Age is 0 to 150")
    val id = existing?.getString("id") ?: store.newId("lp")
    val slug = b.optString("slug").trim().lowercase().ifEmpty { slugFor(category, age) }.ifEmpty { id }
    if (!Regex("[a-z0-9-]+").matches(slug)) refuse(400, "bad_slug", "A slug has lowercase letters, digits and dashes")
    if (all(uid, "life_posts").any { it.getString("id") != id && it.optString("slug") == slug })
      refuse(409, "slug_taken", "Another post has the slug $slug")
    val p = existing ?: JSONObject().put("id", id).put("viewCount", 0).put("createdAt", store.now()).also { store.coll(uid, "life_posts").put(it) }
    val cover = b.opt("coverFileId")?.takeIf { it != JSONObject.NULL }?.toString()
    p.put("slug", slug).put("title", title).put("category", category).put("status", status).put("age", age ?: JSONObject.NULL)
    for (k in listOf("excerpt", "content", "titleEn", "tripDate", "locationName")) p.put(k, b.opt(k)?.takeIf { it != JSONObject.NULL } ?: JSONObject.NULL)
    p.put("tags", b.optJSONArray("tags") ?: JSONArray())
    if (cover != null) p.put("coverFileId", cover).put("coverUrl", "https://web.example/api/files/$cover/view")
    else if (b.has("coverFileId") && !p.has("_autoCover")) p.put("coverFileId", JSONObject.NULL).put("coverUrl", JSONObject.NULL)
    if (status == "published" && p.isNull("publishedAt")) p.put("publishedAt", store.now())
    if (!p.has("publishedAt")) p.put("publishedAt", JSONObject.NULL)
    p.put("updatedAt", store.now())
    return postOut(uid, p, true)
  }

  private fun deletePost(uid: String, p: JSONObject) {
    val sections = all(uid, "life_sections").filter { it.optString("postId") == p.getString("id") }
    sections.forEach { deleteSection(uid, it.getString("id")) }
    store.coll(uid, "life_posts").remove(p)
  }

  /** The server's pick of a cover: the newest photo of the post's year of age (of any time when it
   *  has no age). */
  private fun autoCover(uid: String, id: String): JSONObject {
    val p = post(uid, id)
    val birth = store.account(uid)?.optString("birthDate")?.takeIf { it.length == 10 }?.let { LocalDate.parse(it) }
    val age = p.opt("age") as? Int
    val range = if (birth != null && age != null) birth.plusYears(age.toLong()).toString() to birth.plusYears(age + 1L).toString() else null
    val photo = stories(uid).filter { it.optString("mediaType") == "image" && !it.isNull("thumbUrl") }
      .filter { s -> range == null || s.optString("takenAt").take(10).let { it >= range.first && it < range.second } }
      .maxByOrNull { it.optString("takenAt") } ?: refuse(404, "no_photo", "No photo to make a cover of")
    p.put("coverUrl", photo.getString("thumbUrl")).put("coverFileId", photo.opt("fileId") ?: JSONObject.NULL)
      .put("_autoCover", true).put("updatedAt", store.now())
    return postOut(uid, p, true)
  }

  private fun addSection(uid: String, b: JSONObject): JSONObject {
    val p = post(uid, b.optString("postId"))
    val title = b.optString("title").trim().ifEmpty { refuse(400, "title_required", "A section needs a title") }
    val s = JSONObject().put("id", store.newId("ls")).put("postId", p.getString("id")).put("title", title).put("icon", JSONObject.NULL)
    store.coll(uid, "life_sections").put(s)
    return shown(s).put("articles", JSONArray())
  }

  private fun deleteSection(uid: String, id: String) {
    val s = all(uid, "life_sections").firstOrNull { it.getString("id") == id } ?: refuse(404, "not_found", "No such section")
    all(uid, "life_articles").filter { it.optString("sectionId") == id }.forEach { store.coll(uid, "life_articles").remove(it) }
    store.coll(uid, "life_sections").remove(s)
  }

  private fun article(uid: String, id: String) = all(uid, "life_articles").firstOrNull { it.getString("id") == id }
    ?: refuse(404, "not_found", "No such article")

  private fun saveArticle(uid: String, id: String?, b: JSONObject): JSONObject {
    val section = all(uid, "life_sections").firstOrNull { it.getString("id") == b.optString("sectionId") }
      ?: refuse(404, "not_found", "No such section")
    val title = b.opt("title")?.takeIf { it != JSONObject.NULL }?.toString()
    val content = b.opt("content")?.takeIf { it != JSONObject.NULL }?.toString()
    if (title.isNullOrBlank() && content.isNullOrBlank()) refuse(400, "empty_article", "An article needs a title or text")
    val a = id?.let { article(uid, it) } ?: JSONObject().put("id", store.newId("la")).also { store.coll(uid, "life_articles").put(it) }
    a.put("sectionId", section.getString("id")).put("title", title ?: JSONObject.NULL).put("content", content ?: JSONObject.NULL)
    return shown(a)
  }

  // ── Weather and markets (from the outside data file) ─────────────────

  private fun outside(): JSONObject = JSONObject(File(System.getProperty("stub.outside") ?: "stubs/data/outside.json").readText())

  /** Today's hours: the feel from heat and humidity, the chance of rain from cloud and rain, the
   *  WMO code, and the US AQI from PM2.5. */
  private fun weather(c: StubCall): JSONObject {
    // Unlike a live weather feed, every place gets the same hours from the data file. The lat and
    // lng in the query are only echoed back, and each hour is dated today in Bangkok time,
    // whatever the account's own zone is.
    val w = outside().getJSONObject("weather")
    val hours = items(w.getJSONArray("hours"))
    val today = LocalDate.now(ZoneId.of("Asia/Bangkok"))
    fun arr(f: (JSONObject) -> Any) = JSONArray(hours.map(f))
    return JSONObject()
      .put("lat", c.query["lat"]?.toDoubleOrNull() ?: w.getJSONObject("place").getDouble("lat"))
      .put("lng", c.query["lng"]?.toDoubleOrNull() ?: w.getJSONObject("place").getDouble("lng"))
      .put("hours", arr { "${today}T%02d:00".format(it.getInt("hour")) })
      .put("temperature", arr { it.getDouble("tempC") })
      .put("feelsLike", arr { feels(it.getDouble("tempC"), it.getDouble("humidity")) })
      .put("humidity", arr { it.getDouble("humidity") })
      .put("rainChance", arr { (it.getDouble("cloud") * 0.5 + it.getDouble("rainMm") * 20).coerceIn(0.0, 100.0).roundToInt() })
      .put("weatherCode", arr { wmo(it.getDouble("cloud"), it.getDouble("rainMm")) })
      .put("wind", arr { it.getDouble("windKmh") })
      .put("pm25", arr { it.getDouble("pm25") })
      .put("aqi", arr { aqi(it.getDouble("pm25")) })
  }

  /** Heat index (NWS regression) above 27 °C; the air temperature below it. */
  private fun feels(t: Double, rh: Double): Double {
    if (t < 27) return t
    val f = t * 9 / 5 + 32
    val hi = -42.379 + 2.04901523 * f + 10.14333127 * rh - 0.22475541 * f * rh - 0.00683783 * f * f -
      0.05481717 * rh * rh + 0.00122874 * f * f * rh + 0.00085282 * f * rh * rh - 0.00000199 * f * f * rh * rh
    return ((hi - 32) * 5 / 9 * 10).roundToInt() / 10.0
  }

  private fun wmo(cloud: Double, rain: Double) = when {
    rain >= 2.5 -> 63; rain > 0 -> 61; cloud >= 85 -> 3; cloud >= 40 -> 2; cloud >= 10 -> 1; else -> 0
  }

  /** US EPA AQI from a PM2.5 concentration, by its breakpoints. */
  private fun aqi(pm: Double): Int {
    val bp = listOf(0.0 to 12.0 to (0 to 50), 12.1 to 35.4 to (51 to 100), 35.5 to 55.4 to (101 to 150),
      55.5 to 150.4 to (151 to 200), 150.5 to 250.4 to (201 to 300), 250.5 to 500.4 to (301 to 500))
    val (range, idx) = bp.firstOrNull { pm <= it.first.second } ?: bp.last()
    return ((idx.second - idx.first) / (range.second - range.first) * (pm.coerceAtMost(500.4) - range.first) + idx.first).roundToInt()
  }

  private fun watch(uid: String): JSONArray =
    store.coll(uid, "watchlist").optJSONObject(0)?.getJSONArray("entries") ?: outside().getJSONArray("defaultWatch")

  private fun watchOut(uid: String) = JSONObject().put("entries", watch(uid)).put("custom", store.coll(uid, "watchlist").length() > 0)
    .put("currencies", JSONArray(outside().getJSONObject("rates").keySet().sorted()))

  /** Keeps a checked list: known symbols and currencies, no repeats, at most 30. */
  private fun setWatch(uid: String, entries: JSONArray) {
    val o = outside()
    val rates = o.getJSONObject("rates")
    val symbols = items(o.getJSONArray("quotes")).map { it.getString("symbol") }.toSet()
    val seen = mutableSetOf<String>()
    val kept = items(entries).filter { e ->
      val key = when (e.optString("kind")) {
        "ptt", "goldThai" -> e.getString("kind")
        "quote" -> e.optString("symbol").also { if (it !in symbols) refuse(400, "unknown_symbol", "Unknown symbol $it") }
        "fx" -> "${e.optString("base")}/${e.optString("quote")}".also {
          if (!rates.has(e.optString("base")) || !rates.has(e.optString("quote")) || e.optString("base") == e.optString("quote"))
            refuse(400, "bad_pair", "Unknown currency pair $it")
        }
        else -> refuse(400, "bad_entry", "Unknown watchlist entry")
      }
      seen.add(key)
    }
    if (kept.size > 30) refuse(400, "too_many", "At most 30 entries")
    store.coll(uid, "watchlist").apply { clear(); put(JSONObject().put("entries", JSONArray(kept))) }
  }

  private fun search(q: String): JSONArray {
    if (q.isBlank()) return JSONArray()
    val k = q.trim().lowercase()
    return JSONArray(items(outside().getJSONArray("quotes")).filter { k in it.getString("symbol").lowercase() || k in it.getString("name").lowercase() }
      .map { JSONObject().put("symbol", it.getString("symbol")).put("name", it.getString("name")).put("exchange", it.getString("exchange"))
        .put("group", it.getString("group")).put("flag", it.getString("flag")) })
  }

  /** A quote item from its closes: the last one, its change on the one before, the series. */
  private fun item(id: String, label: String, sub: String?, flag: String?, currency: String?, closes: List<Double>, alt: Double? = null): JSONObject {
    val last = closes.last(); val prev = closes.getOrNull(closes.size - 2)
    return JSONObject().put("id", id).put("label", label).put("sub", sub ?: JSONObject.NULL).put("flag", flag ?: JSONObject.NULL)
      .put("currency", currency ?: JSONObject.NULL).put("value", last).put("alt", alt ?: JSONObject.NULL)
      .put("changePct", prev?.takeIf { it != 0.0 }?.let { (last - it) / it * 100 } ?: JSONObject.NULL)
      .put("series", JSONArray(closes)).put("prevClose", prev ?: JSONObject.NULL)
  }

  /** My watchlist's quotes, in sections: fuel, Thai gold, then the searched groups and currencies. */
  private fun market(uid: String): JSONObject {
    val o = outside()
    val rates = o.getJSONObject("rates")
    val quotes = items(o.getJSONArray("quotes")).associateBy { it.getString("symbol") }
    fun closes(q: JSONObject) = q.getJSONArray("closes").let { a -> (0 until a.length()).map { a.getDouble(it) } }
    val sections = LinkedHashMap<String, MutableList<JSONObject>>()
    for (e in items(watch(uid))) when (e.getString("kind")) {
      "ptt" -> items(o.getJSONArray("ptt")).forEach { f ->
        sections.getOrPut("fuel") { mutableListOf() } += item("ptt-" + f.getString("id"), f.getString("label"), "PTT", "⛽", "THB", closes(f))
      }
      "goldThai" -> {
        val g = o.getJSONObject("goldThai")
        val perBaht = g.getDouble("bahtGrams") / 31.1035 * g.getDouble("purity") * rates.getDouble("THB")
        val series = closes(quotes.getValue("XAU")).map { (it * perBaht / 50).roundToInt() * 50.0 }
        sections.getOrPut("gold") { mutableListOf() } += item("gold-thai", "Gold bar 96.5%", "1 baht", "\uD83C\uDDF9\uD83C\uDDED", "THB",
          series, series.last() - g.getDouble("spread"))
      }
      "quote" -> quotes[e.getString("symbol")]?.let { q ->
        sections.getOrPut(q.getString("group")) { mutableListOf() } +=
          item(q.getString("symbol"), q.getString("name"), q.getString("exchange"), q.getString("flag"), q.getString("currency"), closes(q))
      }
      "fx" -> {
        val b = e.getString("base"); val qc = e.getString("quote")
        sections.getOrPut("fx") { mutableListOf() } += item("$b$qc", "$b/$qc", null, null, qc, listOf(rates.getDouble(qc) / rates.getDouble(b)))
      }
    }
    // fetchedAt is the time of the request, but the closes come from the fixed data file. Repeated
    // calls therefore return the same quotes under new times until the file changes.
    return JSONObject().put("fetchedAt", System.currentTimeMillis())
      .put("sections", JSONArray(sections.map { (k, v) -> JSONObject().put("key", k).put("items", JSONArray(v)) }))
  }

  // ── Shares ───────────────────────────────────────────────────────────

  /** Blocks [handle]: its pending offers to me are declined, and it can offer me nothing more. */
  private fun block(uid: String, handle: String) {
    val h = handle.trim().removePrefix("@").lowercase()
    val from = store.findAccount(h) ?: refuse(404, "user_not_found", "No such account")
    val blocks = store.coll(uid, "share_blocks")
    if (items(blocks).none { it.optString("handle") == h }) blocks.put(JSONObject().put("handle", h).put("createdAt", store.now()))
    all(uid, "grants").filter { it.optString("direction") == "in" && it.optString("fromHandle") == h && it.optString("status") == "pending" }
      .forEach { g ->
        g.put("status", "declined").put("respondedAt", store.now())
        all(from.getString("userId"), "grants").firstOrNull { it.getString("id") == g.getString("id") }
          ?.put("status", "declined")?.put("respondedAt", store.now())
      }
  }

  private companion object {
    val LIFE_CATEGORIES = listOf("chronicle", "health", "money", "love", "travel", "work", "learning", "hobby", "journal")

    fun slugFor(category: String, age: Int?) = when {
      category == "chronicle" -> if (age != null) "age-$age" else ""
      age != null -> "age-$age-$category"
      category == "journal" -> ""
      else -> category
    }

    fun JSONArray.clear() { while (length() > 0) remove(0) }

    fun JSONArray.remove(o: JSONObject) { (0 until length()).firstOrNull { opt(it) === o }?.let { remove(it) } }
  }
}
