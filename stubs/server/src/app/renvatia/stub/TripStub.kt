/*
 * The trip plans of the stub server. Plans are kept per owner ("plans"); one shared with me is one
 * whose grant (targetType "plan") I accepted, and I may change it when the owner allowed editing.
 * - the list (by day), create, save (expectedRevision must match, else 409), delete;
 * - the workspace: the plan, its members (owner and grants), its changes (each undoable back to
 *   the copy before it), and the money of my expenses and bills tied to it (their tripContext);
 * - directions worked out from the stops' coordinates: straight legs at a speed per profile;
 * - duration suggestions: the mean of the durations I set by hand, per kind of stop;
 * - place search over the outside data's places (stubs/server/data/nav.json, read on each call);
 * - public links, and the live run read from the runner's GPS fixes (visits of the stops, pauses,
 *   km per day, and a pause near a stop never reached offered as a moved pin), with the runner's
 *   photos and timed expenses of the run (fuel fills, what was spent in a pause) in the runner's zone.
 */
package app.renvatia.stub

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class TripStub(api: StubApi) : StubArea(api) {

  private val places: List<JSONObject>
    get() = items(JSONObject(File(System.getProperty("stub.data", "stubs/server/data"), "nav.json").readText()).getJSONArray("places"))

  /** A plan [uid] may open: its owner, the stored plan, whether [uid] may change it, and the grant it came by. */
  private class Access(val owner: String, val plan: JSONObject, val edit: Boolean, val grant: JSONObject?)

  override fun offered(owner: JSONObject, type: String, id: String): JSONObject? =
    if (type != "plan") null else items(store.coll(owner.getString("userId"), "plans")).firstOrNull { it.getString("id") == id }
      ?.let { JSONObject().put("title", it.getString("title")) }

  override fun authed(c: StubCall, me: JSONObject): StubAnswer? {
    if (c.path != "/api/plans" && !c.path.startsWith("/api/plans/")) return null
    val uid = me.getString("userId")
    val seg = c.path.removePrefix("/api/plans").split('/').filter { it.isNotEmpty() }
    return when {
      seg.isEmpty() && c.method == "GET" -> list(uid, c.query["day"])
      seg.isEmpty() && c.method == "POST" -> {
        val plan = fields(c.json, JSONObject().put("id", UUID.randomUUID().toString()).put("revision", 0)
          .put("_history", JSONArray()).put("_links", JSONArray()))
        store.coll(uid, "plans").put(plan)
        val a = Access(uid, plan, true, null)
        changed(a, me, "create", JSONObject())
        ok(JSONObject().put("plan", out(a, uid)))
      }
      seg == listOf("duration-suggestions") && c.method == "GET" -> suggestions(uid)
      seg == listOf("places", "search") && c.method == "POST" -> search(c.json)
      else -> plan(c, me, seg)
    }
  }

  // ── Plans and who may open them ──────────────────────────────────────

  private fun shared(uid: String) = items(store.coll(uid, "grants")).filter {
    it.optString("direction") == "in" && it.optString("targetType") == "plan" && it.optString("status") == "accepted"
  }

  private fun access(uid: String, id: String): Access {
    items(store.coll(uid, "plans")).firstOrNull { it.getString("id") == id }?.let { return Access(uid, it, true, null) }
    val g = shared(uid).firstOrNull { it.getString("targetId") == id } ?: refuse(404, "not_found", "No such plan")
    val owner = store.findAccount(g.getString("fromHandle"))?.getString("userId") ?: refuse(404, "not_found", "No such plan")
    val plan = items(store.coll(owner, "plans")).firstOrNull { it.getString("id") == id } ?: refuse(404, "not_found", "No such plan")
    return Access(owner, plan, g.optBoolean("canEdit"), g)
  }

  /** The plan as [uid] sees it: shared or mine, whether I may change it, and who shared it. */
  private fun out(a: Access, uid: String): JSONObject = shown(a.plan).put("shared", a.owner != uid).put("canEdit", a.edit)
    .put("fromHandle", if (a.owner != uid) store.account(a.owner)?.getString("handle") else JSONObject.NULL)

  private fun list(uid: String, day: String?): StubAnswer {
    val mine = items(store.coll(uid, "plans")).map { Access(uid, it, true, null) }
    val theirs = shared(uid).mapNotNull { g -> runCatching { access(uid, g.getString("targetId")) }.getOrNull() }
    val all = (mine + theirs).filter { day == null || (it.plan.getString("startsOn") <= day && day <= it.plan.getString("dueOn")) }
      .sortedWith(compareByDescending<Access> { it.plan.getString("startsOn") }.thenBy { it.plan.getString("title") })
    return ok(JSONObject().put("plans", JSONArray(all.map { out(it, uid) })))
  }

  private fun day(v: String, what: String): String =
    runCatching { LocalDate.parse(v).toString() }.getOrNull()?.takeIf { it == v } ?: refuse(400, "invalid_$what", "$what is a day (yyyy-MM-dd)")

  /** The plan's own fields from a saved body; each stop keeps its id (or gets one) and its place in the order. */
  private fun fields(b: JSONObject, into: JSONObject): JSONObject {
    val title = b.optString("title").trim()
    if (title.isEmpty() || title.length > 200) refuse(400, "invalid_title", "A plan needs a title of at most 200 characters")
    val start = day(b.optString("startsOn"), "startsOn")
    val due = day(b.optString("dueOn"), "dueOn")
    if (due < start) refuse(400, "invalid_range", "The plan ends before it starts")
    val trip = b.optJSONObject("trip") ?: JSONObject()
    val stops = items(trip.optJSONArray("places") ?: JSONArray())
    if (stops.size > 50) refuse(400, "too_many_places", "At most 50 places")
    val kept = JSONArray(stops.mapIndexed { i, s ->
      JSONObject(s.toString()).put("sequence", i + 1).apply { if (optString("id").isEmpty()) put("id", store.newId("stop")) }
    })
    return into.put("title", title).put("body", b.optString("body")).put("startsOn", start).put("dueOn", due)
      .put("trip", JSONObject().put("startTime", trip.opt("startTime") ?: JSONObject.NULL).put("endTime", trip.opt("endTime") ?: JSONObject.NULL)
        .put("places", kept).put("vehicle", trip.opt("vehicle") ?: JSONObject.NULL))
  }

  private val kept = listOf("title", "body", "startsOn", "dueOn", "trip")

  /** A new revision after [action], with an entry in the plan's changes that undo can take back to [before]. */
  private fun changed(a: Access, me: JSONObject, action: String, before: JSONObject) {
    val changes = kept.filter { before.opt(it)?.toString() != a.plan.opt(it)?.toString() }
    a.plan.put("revision", a.plan.getInt("revision") + 1).put("updatedAt", store.now())
    a.plan.getJSONArray("_history").put(JSONObject().put("id", store.newId("h")).put("actor", me.getString("handle"))
      .put("action", action).put("at", store.now()).put("changes", JSONArray(changes))
      .put("undo", action != "create" && action != "undo" && changes.isNotEmpty()).put("_before", before))
  }

  private fun copy(plan: JSONObject) = JSONObject().apply { kept.forEach { k -> put(k, JSONObject(plan.toString()).opt(k)) } }

  private fun plan(c: StubCall, me: JSONObject, seg: List<String>): StubAnswer? {
    val uid = me.getString("userId")
    val a = access(uid, seg[0])
    val rest = seg.drop(1)
    fun editable() { if (!a.edit) refuse(403, "forbidden", "You may only view this plan") }
    fun owner() { if (a.owner != uid) refuse(403, "forbidden", "Only the owner may do that") }
    return when {
      rest.isEmpty() && c.method == "PUT" -> {
        editable()
        if (c.json.optInt("expectedRevision", -1) != a.plan.getInt("revision")) refuse(409, "conflict", "The plan was changed meanwhile")
        val before = copy(a.plan)
        fields(c.json, a.plan)
        changed(a, me, "update", before)
        ok(JSONObject().put("plan", out(a, uid)))
      }
      rest.isEmpty() && c.method == "DELETE" -> {
        owner()
        val all = store.coll(uid, "plans")
        all.remove(items(all).indexOf(a.plan))
        ok()
      }
      rest == listOf("workspace") && c.method == "GET" -> ok(JSONObject().put("plan", out(a, uid)).put("members", members(a))
        .put("history", shown(items(a.plan.getJSONArray("_history")).reversed().take(30))).put("money", money(uid, a.plan.getString("id"))))
      rest == listOf("workspace") && c.method == "PATCH" -> {
        owner()
        val id = c.json.optString("grantId")
        val g = items(store.coll(uid, "grants")).firstOrNull { it.getString("id") == id && it.optString("direction") == "out" }
          ?: refuse(404, "not_found", "No such member")
        g.put("canEdit", c.json.optBoolean("edit"))
        store.findAccount(g.optString("toHandle"))?.let { to ->
          items(store.coll(to.getString("userId"), "grants")).firstOrNull { it.getString("id") == id }?.put("canEdit", c.json.optBoolean("edit"))
        }
        ok()
      }
      rest == listOf("directions") && c.method == "POST" -> ok(JSONObject().put("route", route(a.plan, c.json)))
      rest.size == 2 && rest[0] == "history" && c.method == "POST" -> {
        editable()
        val h = items(a.plan.getJSONArray("_history")).firstOrNull { it.getString("id") == rest[1] && it.optBoolean("undo") }
          ?: refuse(404, "not_found", "No such change to undo")
        val before = copy(a.plan)
        val back = h.getJSONObject("_before")
        kept.forEach { a.plan.put(it, back.get(it)) }
        h.put("undo", false)
        changed(a, me, "undo", before)
        ok(JSONObject().put("plan", out(a, uid)))
      }
      rest.firstOrNull() == "public-links" -> links(c, a, uid, rest.getOrNull(1))
      rest == listOf("run") && c.method == "GET" -> ok(runView(a, uid))
      rest == listOf("run") && c.method == "POST" -> {
        editable()
        when (c.json.optString("action")) {
          "start" -> a.plan.put("_run", JSONObject().put("startedAt", store.now()).put("endedAt", JSONObject.NULL).put("by", uid))
          "end" -> (a.plan.optJSONObject("_run") ?: refuse(409, "not_running", "The trip is not running"))
            .put("endedAt", c.json.optString("at").ifEmpty { store.now() })
          else -> refuse(400, "invalid_action", "Start or end")
        }
        ok(runView(a, uid))
      }
      rest == listOf("pin") && c.method == "POST" -> {
        editable()
        val b = c.json
        val before = copy(a.plan)
        val stop = items(a.plan.getJSONObject("trip").getJSONArray("places")).firstOrNull { it.optString("id") == b.optString("placeId") }
          ?: refuse(404, "not_found", "No such place")
        stop.put("lat", b.getDouble("lat")).put("lng", b.getDouble("lng"))
        changed(a, me, "pin", before)
        ok(runView(a, uid))
      }
      rest.size == 2 && rest[0] == "money" && c.method == "DELETE" -> {
        val tied = (items(store.coll(uid, "expenses")) + items(store.coll(uid, "bills"))).firstOrNull {
          it.getString("id") == rest[1] && it.optJSONObject("tripContext")?.optString("planId") == a.plan.getString("id")
        } ?: refuse(404, "not_found", "No such money on this plan")
        tied.remove("tripContext")
        ok()
      }
      else -> null
    }
  }

  private fun person(acc: JSONObject?, role: String, grant: String?) = JSONObject().put("id", acc?.getString("userId") ?: grant)
    .put("handle", acc?.getString("handle") ?: "").put("name", acc?.getString("displayName") ?: "")
    .put("avatarUrl", JSONObject.NULL).put("role", role).put("grantId", grant ?: JSONObject.NULL)

  /** The owner, then everyone the plan was offered to and has not declined. */
  private fun members(a: Access): JSONArray {
    val id = a.plan.getString("id")
    val given = items(store.coll(a.owner, "grants")).filter {
      it.optString("direction") == "out" && it.optString("targetType") == "plan" && it.optString("targetId") == id &&
        it.optString("status") in setOf("pending", "accepted")
    }
    return JSONArray(listOf(person(store.account(a.owner), "owner", null)) +
      given.map { person(store.findAccount(it.optString("toHandle")), if (it.optBoolean("canEdit")) "editor" else "viewer", it.getString("id")) })
  }

  /** My expenses and bills tied to the plan, by date. */
  private fun money(uid: String, planId: String): JSONArray {
    fun on(o: JSONObject) = o.optJSONObject("tripContext")?.takeIf { it.optString("planId") == planId }
    val expenses = items(store.coll(uid, "expenses")).mapNotNull { e -> on(e)?.let { t ->
      JSONObject().put("id", e.getString("id")).put("placeId", t.opt("placeId") ?: JSONObject.NULL).put("expenseId", e.getString("id"))
        .put("billId", JSONObject.NULL).put("title", e.optString("note")).put("amount", e.optDouble("amount")).put("date", e.getString("spentOn"))
    } }
    val bills = items(store.coll(uid, "bills")).mapNotNull { b -> on(b)?.let { t ->
      val total = items(b.getJSONArray("items")).sumOf { it.getDouble("amount") * it.optInt("qty", 1) }
      JSONObject().put("id", b.getString("id")).put("placeId", t.opt("placeId") ?: JSONObject.NULL).put("expenseId", JSONObject.NULL)
        .put("billId", b.getString("id")).put("title", b.getString("title")).put("amount", total).put("date", b.getString("spentOn"))
    } }
    return JSONArray((expenses + bills).sortedBy { it.getString("date") })
  }

  // ── Routes, suggestions, search ──────────────────────────────────────

  private fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
    return 2 * r * asin(sqrt(h))
  }

  private fun located(s: JSONObject) = s.has("lat") && s.has("lng") && !s.isNull("lat") && !s.isNull("lng")

  /** The route order: the start first, the finish last, the rest by day (undated last), as saved otherwise. */
  private fun ordered(plan: JSONObject) = items(plan.getJSONObject("trip").getJSONArray("places")).sortedWith(compareBy(
    { when (it.optString("routeRole")) { "start" -> -1; "finish" -> 1; else -> 0 } },
    { if (it.isNull("on") || !it.has("on")) "9999" else it.getString("on") },
  ))

  private fun onDay(s: JSONObject, day: String?): Boolean {
    val on = if (s.isNull("on") || !s.has("on")) null else s.getString("on")
    return when (day) {
      null -> true
      "unassigned" -> on == null
      else -> on != null && on <= day && day <= (if (s.isNull("until") || !s.has("until")) on else s.getString("until"))
    }
  }

  /** Straight legs between the located, not skipped stops of [b]'s day, at the profile's speed (km/h). */
  private fun route(plan: JSONObject, b: JSONObject): JSONObject {
    val day = if (b.isNull("day")) null else b.optString("day").ifBlank { null }
    val profile = b.optString("profile", "driving")
    val speed = mapOf("driving" to 50.0, "cycling" to 15.0, "walking" to 5.0)[profile] ?: refuse(400, "invalid_profile", "No such profile")
    val stops = ordered(plan).filter { located(it) && it.optString("state") != "skipped" && onDay(it, day) }
    val legs = stops.zipWithNext { x, y ->
      val d = metres(x.getDouble("lat"), x.getDouble("lng"), y.getDouble("lat"), y.getDouble("lng"))
      JSONObject().put("from", x.getString("id")).put("to", y.getString("id")).put("distance", d).put("duration", d / (speed / 3.6))
        .put("coordinates", JSONArray(listOf(x, y).map { JSONArray().put(it.getDouble("lng")).put(it.getDouble("lat")) }))
    }
    return JSONObject().put("revision", plan.getInt("revision")).put("profile", profile)
      .put("distance", legs.sumOf { it.getDouble("distance") }).put("duration", legs.sumOf { it.getDouble("duration") })
      .put("coordinates", JSONArray(stops.map { JSONArray().put(it.getDouble("lng")).put(it.getDouble("lat")) }))
      .put("legs", JSONArray(legs)).put("avoidanceViolation", false)
  }

  /** Per kind of stop, the mean of the durations set by hand on my plans' stops, and how many there were. */
  private fun suggestions(uid: String): StubAnswer {
    val stops = items(store.coll(uid, "plans")).flatMap { items(it.getJSONObject("trip").getJSONArray("places")) }
      .filter { it.optString("durationSource") == "manual" && it.optInt("durationMinutes") > 0 }
    fun kind(s: JSONObject) = when {
      s.optString("kind") == "stay" -> if (!s.isNull("until") && s.optString("until") > s.optString("on")) "stay" else "hotelVisit"
      s.optString("category") == "cafe" -> "cafe"
      s.optString("category") == "meal" -> "meal"
      else -> "visit"
    }
    val out = JSONObject()
    stops.groupBy(::kind).forEach { (k, list) ->
      out.put(k, JSONObject().put("minutes", list.map { it.getInt("durationMinutes") }.average().roundToInt()).put("samples", list.size))
    }
    return ok(JSONObject().put("suggestions", out))
  }

  /** The outside data's places whose name or address holds the query, nearest to "near" first. */
  private fun search(b: JSONObject): StubAnswer {
    val q = b.optString("query").trim()
    if (q.isEmpty()) refuse(400, "invalid_query", "Search for something")
    val near = b.optJSONObject("near")
    val hits = places.filter { it.getString("name").contains(q, true) || it.getString("address").contains(q, true) || it.optString("nameTh").contains(q) }
      .sortedBy { p -> near?.let { metres(it.getDouble("lat"), it.getDouble("lng"), p.getDouble("lat"), p.getDouble("lon")) } ?: 0.0 }
      .take(10)
    return ok(JSONObject().put("results", JSONArray(hits.map {
      JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("address", it.getString("address"))
        .put("lat", it.getDouble("lat")).put("lng", it.getDouble("lon"))
    })))
  }

  // ── Public links ─────────────────────────────────────────────────────

  private fun links(c: StubCall, a: Access, uid: String, lid: String?): StubAnswer? {
    val all = a.plan.getJSONArray("_links")
    if (c.method == "GET" && lid == null) return ok(JSONObject().put("links", all))
    if (a.owner != uid) refuse(403, "forbidden", "Only the owner may publish the plan")
    val b = c.json
    fun expiry() = b.optInt("expiresDays", 0).takeIf { !b.isNull("expiresDays") && it > 0 }
      ?.let { Instant.now().plusSeconds(it * 86_400L).toString() } ?: JSONObject.NULL
    val link = lid?.let { id -> items(all).firstOrNull { it.getString("id") == id } ?: refuse(404, "not_found", "No such link") }
    return when (c.method) {
      "POST", "PUT" -> {
        if (b.optInt("expectedRevision", -1) != a.plan.getInt("revision")) refuse(409, "conflict", "The plan was changed meanwhile")
        val l = link ?: JSONObject().put("id", store.newId("pl")).put("revokedAt", JSONObject.NULL)
          .put("token", UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")).also { all.put(it) }
        l.put("summary", b.optString("summary")).put("expiresAt", expiry()).put("updatedAt", store.now())
        ok(JSONObject().put("link", l))
      }
      "DELETE" -> { link?.put("revokedAt", store.now()) ?: refuse(404, "not_found", "No such link"); ok() }
      else -> null
    }
  }

  // ── The live run ─────────────────────────────────────────────────────

  private fun ms(iso: String) = runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(0L)

  /**
   * The run read from its runner's GPS fixes between its start and end: a stop is visited while
   * fixes stay within 150 m of it (each later stay is an "again"); ten minutes or more within 100 m
   * away from every stop is a pause, and a pause within a kilometre of a located stop never reached
   * is offered as that stop's new place.
   */
  private fun runView(a: Access, uid: String): JSONObject {
    val run = a.plan.optJSONObject("_run") ?: return JSONObject().put("run", JSONObject.NULL)
    val from = ms(run.getString("startedAt"))
    val ended = if (run.isNull("endedAt")) null else run.getString("endedAt")
    val to = ended?.let(::ms) ?: Long.MAX_VALUE
    val fixes = items(store.coll(run.getString("by"), "gps_points")).filter { ms(it.getString("at")) in from..to }
      .sortedBy { ms(it.getString("at")) }
    val stops = ordered(a.plan).filter(::located)
    fun dist(f: JSONObject, lat: Double, lng: Double) = metres(f.getDouble("lat"), f.getDouble("lng"), lat, lng)
    val visits = JSONObject()
    for (s in stops) {
      val spans = mutableListOf<JSONObject>()
      var open: JSONObject? = null
      for (f in fixes) {
        val near = dist(f, s.getDouble("lat"), s.getDouble("lng")) <= 150
        if (near && open == null) open = JSONObject().put("arrivedAt", f.getString("at")).put("leftAt", JSONObject.NULL).also { spans += it }
        if (!near && open != null) { open.put("leftAt", f.getString("at")); open = null }
      }
      if (open != null && ended != null) open.put("leftAt", ended)
      if (spans.isNotEmpty()) visits.put(s.getString("id"), spans.first().put("again", JSONArray(spans.drop(1))))
    }
    val by = run.getString("by")
    val zone = runCatching { ZoneId.of(store.account(by)!!.getJSONObject("settings").getString("timezone")) }.getOrDefault(ZoneId.of("Asia/Bangkok"))
    // The runner's expenses with a time (to the minute, in the runner's zone), as [expense, its minute's start].
    val cats = items(store.coll(by, "expense_categories")).associateBy { it.getString("id") }
    val timed = items(store.coll(by, "expenses")).filter { !it.isNull("spentTime") }
      .map { it to LocalDateTime.parse("${it.getString("spentOn")}T${it.getString("spentTime")}").atZone(zone).toInstant().toEpochMilli() }
    fun within(t: Long, a: Long, b: Long) = t + 59_999 >= a && t <= b
    val fuel = timed.filter { (e, t) -> within(t, from, to) && cats[e.optString("categoryId")]?.optString("slug").orEmpty().let { "fuel" in it || "gas" in it } }
      .mapNotNull { (e, t) -> fixes.minByOrNull { Math.abs(ms(it.getString("at")) - t) }?.let { f -> JSONObject().put("at", Instant.ofEpochMilli(t).toString())
        .put("lat", f.getDouble("lat")).put("lng", f.getDouble("lng")).put("amount", e.getDouble("amount")).put("note", e.opt("note") ?: JSONObject.NULL) } }
    fun dayOf(at: String) = Instant.parse(at).atZone(zone).toLocalDate().toString()
    val km = fixes.zipWithNext { x, y -> dist(x, y.getDouble("lat"), y.getDouble("lng")) / 1000 }
    val days = fixes.zipWithNext().zip(km).groupBy { (p, _) -> dayOf(p.second.getString("at")) }
      .map { (d, list) -> val fills = fuel.filter { dayOf(it.getString("at")) == d }
        JSONObject().put("day", d).put("km", list.sumOf { it.second }).put("fuel", fills.sumOf { it.getDouble("amount") }).put("fills", fills.size) }
    val pauses = mutableListOf<JSONObject>()
    var i = 0
    while (i < fixes.size) {
      val first = fixes[i]
      var j = i
      while (j + 1 < fixes.size && dist(fixes[j + 1], first.getDouble("lat"), first.getDouble("lng")) <= 100) j++
      val minutes = ((ms(fixes[j].getString("at")) - ms(first.getString("at"))) / 60_000).toInt()
      if (minutes >= 10 && stops.none { dist(first, it.getDouble("lat"), it.getDouble("lng")) <= 150 }) pauses += JSONObject()
        .put("from", first.getString("at")).put("to", fixes[j].getString("at")).put("lat", first.getDouble("lat"))
        .put("lng", first.getDouble("lng")).put("minutes", minutes).put("ongoing", ended == null && j == fixes.lastIndex)
        .put("spent", JSONArray(timed.filter { within(it.second, ms(first.getString("at")), ms(fixes[j].getString("at"))) }.map { (e, _) ->
          JSONObject().put("amount", e.getDouble("amount")).put("category", cats[e.optString("categoryId")]?.opt("name") ?: JSONObject.NULL)
            .put("note", e.opt("note") ?: JSONObject.NULL) }))
      i = j + 1
    }
    val moves = pauses.mapNotNull { p ->
      stops.filter { !visits.has(it.getString("id")) && it.optString("routeRole") == "stop" }
        .map { it to metres(p.getDouble("lat"), p.getDouble("lng"), it.getDouble("lat"), it.getDouble("lng")) }
        .filter { it.second <= 1000 }.minByOrNull { it.second }
        ?.let { (s, d) -> JSONObject().put("placeId", s.getString("id")).put("name", s.optString("name")).put("lat", p.getDouble("lat"))
          .put("lng", p.getDouble("lng")).put("metres", d.roundToInt()).put("from", p.getString("from")).put("minutes", p.getInt("minutes")) }
    }
    val photos = items(store.coll(by, "stories")).filter { !it.isNull("lat") && !it.isNull("lng") && ms(it.optString("takenAt")) in from..to }
      .sortedBy { ms(it.getString("takenAt")) }.map { JSONObject().put("id", it.getString("id")).put("takenAt", it.getString("takenAt"))
        .put("lat", it.getDouble("lat")).put("lng", it.getDouble("lng")).put("video", it.optString("mediaType") == "video")
        .put("thumbUrl", it.opt("thumbUrl") ?: JSONObject.NULL).put("fullUrl", it.opt("mediaUrl") ?: JSONObject.NULL) }
    val last = fixes.lastOrNull()
    return JSONObject()
      .put("run", JSONObject().put("startedAt", run.getString("startedAt")).put("endedAt", ended ?: JSONObject.NULL)
        .put("byMe", run.getString("by") == uid).put("visits", visits).put("km", km.sum()).put("pauses", JSONArray(pauses))
        .put("zone", zone.id))
      .put("live", JSONObject().put("track", JSONArray(fixes.map { JSONArray().put(it.getDouble("lat")).put(it.getDouble("lng")) }))
        .put("position", last?.let { JSONObject().put("lat", it.getDouble("lat")).put("lng", it.getDouble("lng")).put("at", it.getString("at")) } ?: JSONObject.NULL))
      .put("days", JSONArray(days)).put("moves", JSONArray(moves)).put("photos", JSONArray(photos)).put("fuel", JSONArray(fuel))
  }
}
