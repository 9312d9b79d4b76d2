/*
 * The GPS area of the stub server. The tracker's ingest (api.tracker.example/v1/ingest/gps) keeps each
 * device's fixes; everything else is computed from them: the track of a period, per-day and period
 * summaries, workouts (fixes sharing a sessionId), trip-card images, live-share links and their
 * pause state, the live location of friends whose "gps" offers this account accepted, saved places
 * and the vehicle in use. Outside data (weather, place names for a reverse lookup, Open-Meteo's wind)
 * comes from stubs/server/data/gps.json, read on every call so a test can change it.
 */
package app.renvatia.stub

import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class GpsStub(api: StubApi) : StubArea(api) {

  private val data: JSONObject
    get() = File(System.getProperty("stub.data", "stubs/server/data"), "gps.json").takeIf { it.isFile }
      ?.let { JSONObject(it.readText()) } ?: JSONObject()

  override fun open(c: StubCall): StubAnswer? = when {
    c.host == "api.tracker.example" && c.path == "/v1/ingest/gps" && c.method == "POST" -> ingest(c, api.user(c))
    c.host == "api.open-meteo.com" && c.path == "/v1/forecast" -> wind(c)
    else -> null
  }

  override fun authed(c: StubCall, me: JSONObject): StubAnswer? {
    val uid = me.getString("userId")
    val p = c.path
    val tail = p.substringAfterLast('/')
    return when {
      p == "/api/gps/track" && c.method == "GET" -> track(c, uid)
      p == "/api/gps/summary" && c.method == "GET" -> summary(c, me)
      p == "/api/gps/workouts" && c.method == "GET" -> ok(JSONObject().put("workouts", JSONArray(workouts(uid, c.query["device"]).map { it.second })))
      p.startsWith("/api/gps/workouts/") && c.method == "GET" -> workout(uid, tail)
      p.startsWith("/api/gps/location/") && c.method == "DELETE" -> deletePoint(uid, tail)
      p == "/api/gps/geocode" && c.method == "GET" -> geocode(c)
      p == "/api/gps/weather" && c.method == "GET" -> ok(data.optJSONObject("weather") ?: JSONObject())
      p == "/api/gps/card" && c.method == "GET" -> card(c, me)
      p == "/api/gps/share" && c.method == "GET" -> ok(JSONObject().put("shares", shown(liveShares(uid, c.query["device"]))))
      p == "/api/gps/share" && c.method == "POST" -> createShare(c, me)
      p.startsWith("/api/gps/share/") && p != "/api/gps/share/state" && c.method == "DELETE" -> deleteShare(uid, tail)
      p == "/api/gps/share/state" && c.method == "GET" -> ok(JSONObject().put("devices", JSONArray(devices(uid).map {
        JSONObject().put("id", it.getString("id")).put("paused", it.optBoolean("_sharePaused"))
      })))
      p == "/api/gps/share/state" && c.method == "POST" -> shareState(c, uid)
      p == "/api/gps/friends" && c.method == "GET" -> ok(JSONObject().put("friends", JSONArray(friendGrants(uid).map { friend(it) })))
      p.startsWith("/api/gps/friends/") && c.method == "GET" -> friendTrack(uid, tail)
      p == "/api/gps/places" && c.method == "GET" -> places(c, uid)
      p == "/api/gps/places" && c.method == "POST" -> savePlace(c, uid, null)
      p.startsWith("/api/gps/places/") && c.method == "PATCH" -> savePlace(c, uid, tail)
      p.startsWith("/api/gps/places/") && c.method == "DELETE" -> deletePlace(uid, tail)
      p == "/api/vehicles/current" && c.method == "GET" -> currentVehicle(c, uid)
      p == "/api/vehicles/current" && c.method == "POST" -> switchVehicle(c, uid)
      p.startsWith("/api/shares/grants/") && c.method == "DELETE" -> revokeGrant(uid, tail)
      else -> null
    }
  }

  // ── Fixes ────────────────────────────────────────────────────────────

  private fun devices(uid: String) = items(store.coll(uid, "devices"))
  private fun fixes(uid: String) = items(store.coll(uid, "gps_points"))
  private fun ms(iso: String) = runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(0L)

  /** Stores one fix or a batch {points:[…]} of the device named in each; the device's last fix follows. */
  private fun ingest(c: StubCall, me: JSONObject): StubAnswer {
    val uid = me.getString("userId")
    val body = c.json
    val batch = body.optJSONArray("points")?.let { items(it) } ?: listOf(body)
    if (batch.size > 200) refuse(422, "gps_batch_too_large", "At most 200 points")
    val mine = devices(uid)
    val all = store.coll(uid, "gps_points")
    for (f in batch) {
      val device = mine.firstOrNull { it.getString("id") == f.optString("deviceId") }
        ?: refuse(400, "gps_device_unknown", "No such device")
      if (!f.has("lat") || !f.has("lng") || !f.has("at")) refuse(400, "gps_point_invalid", "lat, lng and at are required")
      val fix = JSONObject().put("id", store.newId("").toLong()).put("deviceId", device.getString("id"))
      for (k in listOf("lat", "lng", "speed", "battery", "accuracy", "activityType", "at", "heading", "altitude", "isCharging", "sessionId"))
        if (f.has(k) && !f.isNull(k)) fix.put(k, f.get(k))
      all.put(fix)
      if (ms(fix.getString("at")) >= ms(device.optString("lastGpsTimestamp"))) {
        device.put("lastLatitude", fix.get("lat")).put("lastLongitude", fix.get("lng")).put("lastGpsTimestamp", fix.getString("at"))
          .put("lastSeenAt", store.now()).put("lastBattery", fix.opt("battery") ?: JSONObject.NULL)
          .put("lastIsCharging", fix.optBoolean("isCharging")).put("lastActivityType", fix.optString("activityType", "unknown"))
      }
    }
    val live = liveShares(uid, null).maxOfOrNull { it.getString("expiresAt") }
    return ok(JSONObject().put("liveUntil", live ?: JSONObject.NULL).put("results", JSONArray(batch.map { JSONObject() })))
  }

  /** Fixes of [device] (id or key, all devices when null) in [from, to), oldest first. */
  private fun fixesOf(uid: String, device: String?, from: Long?, to: Long?): List<JSONObject> {
    val ids = device?.let { d -> devices(uid).filter { it.getString("id") == d || it.optString("label") == d }.map { it.getString("id") } }
    return fixes(uid).filter { f ->
      val t = ms(f.getString("at"))
      (ids == null || f.getString("deviceId") in ids) && (from == null || t >= from) && (to == null || t < to)
    }.sortedBy { ms(it.getString("at")) }
  }

  private fun point(f: JSONObject) = JSONObject().put("id", f.getLong("id")).put("lat", f.getDouble("lat")).put("lng", f.getDouble("lng"))
    .put("speed", f.optDouble("speed", 0.0)).put("battery", f.optDouble("battery", 0.0)).put("accuracy", f.optDouble("accuracy", 0.0))
    .put("activityType", f.optString("activityType", "unknown")).put("at", f.getString("at"))
    .put("heading", f.opt("heading") ?: JSONObject.NULL).put("altitude", f.opt("altitude") ?: JSONObject.NULL)
    .put("isCharging", f.optBoolean("isCharging"))

  private fun track(c: StubCall, uid: String): StubAnswer {
    val list = fixesOf(uid, c.query["d"], c.query["time_start"]?.let(::ms), c.query["time_end"]?.let(::ms))
      .filter { f -> c.query["activityType"]?.let { f.optString("activityType") == it } ?: true }
    val out = JSONObject().put("points", JSONArray(list.map(::point))).put("total", list.size)
    if (c.query["include"] == "devices") out.put("devices", JSONArray(devices(uid).map { d ->
      shown(d).put("deviceKey", d.optString("label"))
    }))
    return ok(out)
  }

  private fun deletePoint(uid: String, id: String): StubAnswer {
    val all = store.coll(uid, "gps_points")
    val i = (0 until all.length()).firstOrNull { all.getJSONObject(it).optLong("id").toString() == id }
      ?: refuse(404, "not_found", "No such point")
    all.remove(i)
    return ok()
  }

  // ── Figures ──────────────────────────────────────────────────────────

  private fun metres(a: JSONObject, b: JSONObject): Double {
    val la1 = Math.toRadians(a.getDouble("lat")); val la2 = Math.toRadians(b.getDouble("lat"))
    val h = sin((la2 - la1) / 2).let { it * it } +
      cos(la1) * cos(la2) * sin(Math.toRadians(b.getDouble("lng") - a.getDouble("lng")) / 2).let { it * it }
    return 2 * 6_371_000.0 * asin(sqrt(h))
  }

  /** Distance (m), moving time (s, at 0.7 m/s or more, gaps over 5 min left out), top speed (m/s), climb (m, 3 m steps). */
  private fun figures(list: List<JSONObject>): JSONObject {
    var distance = 0.0; var moving = 0.0; var climb = 0.0
    var base: Double? = null
    list.forEachIndexed { i, f ->
      if (i > 0) {
        val dt = (ms(f.getString("at")) - ms(list[i - 1].getString("at"))) / 1000.0
        distance += metres(list[i - 1], f)
        if (f.optDouble("speed", 0.0) >= 0.7 && dt <= 300) moving += dt
      }
      if (!f.isNull("altitude") && f.has("altitude")) {
        val alt = f.getDouble("altitude")
        val b = base
        if (b == null || alt < b) base = alt else if (alt - b >= 3) { climb += alt - b; base = alt }
      }
    }
    return JSONObject().put("distance", distance).put("moving", moving).put("climb", climb)
      .put("topSpeed", list.maxOfOrNull { it.optDouble("speed", 0.0) } ?: 0.0).put("fixes", list.size)
  }

  private fun zone(me: JSONObject) =
    runCatching { ZoneId.of(me.getJSONObject("settings").optString("timezone", "Asia/Bangkok")) }.getOrDefault(ZoneId.of("Asia/Bangkok"))

  private fun dayOf(f: JSONObject, z: ZoneId) = Instant.parse(f.getString("at")).atZone(z).toLocalDate().toString()

  /** A month's (or a from–to range's) days, totals, activity shares, and every month with fixes. */
  private fun summary(c: StubCall, me: JSONObject): StubAnswer {
    val uid = me.getString("userId")
    val z = zone(me)
    val month = c.query["month"].orEmpty()
    val (first, last) = if (c.query["from"] != null && c.query["to"] != null)
      LocalDate.parse(c.query["from"]) to LocalDate.parse(c.query["to"])
    else runCatching { LocalDate.parse("$month-01") }.getOrElse { refuse(400, "bad_month", "month is yyyy-MM") }
      .let { it to it.plusMonths(1).minusDays(1) }
    val all = fixesOf(uid, c.query["device"], null, null)
    val byDay = all.groupBy { dayOf(it, z) }
    val shown = byDay.filterKeys { LocalDate.parse(it) in first..last }
    val days = shown.toSortedMap().map { (day, list) -> figures(list).put("day", day) }
    val inRange = shown.values.flatten()
    val totals = figures(inRange).apply {
      put("distance", days.sumOf { it.getDouble("distance") }).put("moving", days.sumOf { it.getDouble("moving") })
        .put("climb", days.sumOf { it.getDouble("climb") }).put("days", days.size)
    }
    val activity = inRange.groupingBy { it.optString("activityType", "unknown") }.eachCount().map { (type, n) ->
      JSONObject().put("type", type).put("count", n).put("percent", n * 100.0 / inRange.size)
    }
    return ok(JSONObject().put("month", if (c.query["from"] == null) month else JSONObject.NULL).put("days", JSONArray(days))
      .put("totals", totals).put("activity", JSONArray(activity))
      .put("months", JSONArray(byDay.keys.map { it.take(7) }.distinct().sorted())))
  }

  /** Workouts: the fixes of each sessionId, newest first, with their list entry. */
  private fun workouts(uid: String, device: String?): List<Pair<List<JSONObject>, JSONObject>> =
    fixesOf(uid, device, null, null).filter { it.optString("sessionId").isNotEmpty() }.groupBy { it.getString("sessionId") }
      .map { (id, list) ->
        val f = figures(list)
        val activity = list.groupingBy { it.optString("activityType", "unknown") }.eachCount().maxBy { it.value }.key
        val step = (list.size / 40).coerceAtLeast(1)
        list to JSONObject().put("sessionId", id).put("activity", activity).put("startedAt", list.first().getString("at"))
          .put("endedAt", list.last().getString("at")).put("fixes", list.size).put("distance", f.getDouble("distance"))
          .put("elapsed", (ms(list.last().getString("at")) - ms(list.first().getString("at"))) / 1000.0)
          .put("maxSpeed", f.getDouble("topSpeed")).put("climb", f.getDouble("climb"))
          .put("sketch", JSONArray(list.filterIndexed { i, _ -> i % step == 0 }.map { JSONArray().put(it.getDouble("lng")).put(it.getDouble("lat")) }))
      }.sortedByDescending { it.second.getString("startedAt") }

  private fun workout(uid: String, id: String): StubAnswer {
    val (list, w) = workouts(uid, null).firstOrNull { it.second.getString("sessionId") == id }
      ?: refuse(404, "not_found", "No such workout")
    val f = figures(list)
    val batteries = list.mapNotNull { it.opt("battery") as? Number }.map { it.toDouble() }
    val drop = if (batteries.size > 1 && batteries.last() <= batteries.first()) batteries.first() - batteries.last() else null
    val stats = JSONObject().put("distance", f.getDouble("distance")).put("elapsed", w.getDouble("elapsed"))
      .put("moving", f.getDouble("moving")).put("topSpeed", f.getDouble("topSpeed"))
      .put("avgMovingSpeed", if (f.getDouble("moving") > 0) f.getDouble("distance") / f.getDouble("moving") else 0.0)
      .put("elevationGain", f.getDouble("climb")).put("batteryDrop", drop ?: JSONObject.NULL)
    return ok(JSONObject().put("workout", JSONObject().put("sessionId", id).put("activity", w.getString("activity"))
      .put("points", JSONArray(list.map(::point))).put("stats", stats).put("fixes", list.size)))
  }

  // ── Outside data: place names, wind ──────────────────────────────────

  /** The nearest named place of the data file within 5 km, as "name, locality". */
  private fun geocode(c: StubCall): StubAnswer {
    val here = JSONObject().put("lat", c.query["lat"]?.toDouble() ?: refuse(400, "bad_request", "lat"))
      .put("lng", c.query["lng"]?.toDouble() ?: refuse(400, "bad_request", "lng"))
    val near = data.optJSONArray("places")?.let { items(it) }.orEmpty().minByOrNull { metres(it, here) }
      ?.takeIf { metres(it, here) <= 5_000 }
    return ok(JSONObject().put("name", near?.getString("name") ?: JSONObject.NULL)
      .put("locality", near?.optString("locality") ?: JSONObject.NULL)
      .put("address", near?.let { "${it.getString("name")}, ${it.optString("locality")}" } ?: JSONObject.NULL))
  }

  /** Open-Meteo's hourly wind for each place asked, from the data file's wind (the same everywhere). */
  private fun wind(c: StubCall): StubAnswer {
    val w = data.optJSONObject("wind") ?: JSONObject()
    // Only the latitude list is read: longitude, the hourly variables asked for, units, timezone,
    // past_days and forecast_days are all ignored. Open-Meteo refuses a request without
    // coordinates, but here an empty latitude still splits into one entry and gets one reply.
    val lats = c.query["latitude"].orEmpty().split(",")
    val now = Instant.now().truncatedTo(ChronoUnit.HOURS).epochSecond
    // The span is always 72 hours, from 24 hours before the current hour to 47 hours after it; for
    // example, at 10:37 it runs from 10:00 the day before to 09:00 two days on. Open-Meteo's
    // hourly span instead starts at midnight and follows past_days and forecast_days.
    val hours = (-24..47).map { now + it * 3600L }
    // Every place and every hour gets the same speed and direction from the data file, or 0 where
    // they are missing. Each reply carries only "hourly", with times in Unix seconds whatever
    // timeformat asks for, while Open-Meteo gives ISO 8601 times unless timeformat=unixtime and
    // also returns the position and units.
    val replies = lats.map {
      JSONObject().put("hourly", JSONObject().put("time", JSONArray(hours))
        .put("wind_speed_10m", JSONArray(hours.map { w.optDouble("speedKmh", 0.0) }))
        .put("wind_direction_10m", JSONArray(hours.map { w.optDouble("fromDegrees", 0.0) })))
    }
    return if (replies.size == 1) ok(replies[0]) else StubAnswer(200, JSONObject(), JSONArray(replies).toString().toByteArray(), "application/json")
  }

  // ── Trip card ────────────────────────────────────────────────────────

  /** A 1200×630 PNG of the day's or the session's track in the style and theme asked; 404 with no track. */
  private fun card(c: StubCall, me: JSONObject): StubAnswer {
    val uid = me.getString("userId")
    val z = zone(me)
    val list = c.query["session"]?.let { s -> fixesOf(uid, c.query["device"], null, null).filter { it.optString("sessionId") == s } }
      ?: c.query["day"]?.let { d -> fixesOf(uid, c.query["device"], null, null).filter { dayOf(it, z) == d } }
      ?: refuse(400, "bad_request", "day or session")
    if (list.size < 2) refuse(404, "empty_card", "Nothing recorded")
    val dark = c.query["theme"] == "dark"
    val ground = when (c.query["style"]) {
      "satellite" -> Color(0x2E3B2A); "dark" -> Color(0x1B1F27); "streets" -> Color(0xF2EFE9)
      else -> if (dark) Color(0x22272E) else Color(0xE8F0E0)
    }
    val img = BufferedImage(1200, 630, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = ground; g.fillRect(0, 0, 1200, 630)
    val k = cos(Math.toRadians(list.sumOf { it.getDouble("lat") } / list.size))
    val xs = list.map { it.getDouble("lng") * k }; val ys = list.map { it.getDouble("lat") }
    val scale = minOf(1080 / (xs.max() - xs.min()).coerceAtLeast(1e-9), 510 / (ys.max() - ys.min()).coerceAtLeast(1e-9))
    fun x(i: Int) = (600 + (xs[i] - (xs.max() + xs.min()) / 2) * scale).toInt()
    fun y(i: Int) = (315 - (ys[i] - (ys.max() + ys.min()) / 2) * scale).toInt()
    g.color = if (dark) Color(0x5AB0FF) else Color(0x1565C0); g.stroke = BasicStroke(8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
    for (i in 1 until list.size) g.drawLine(x(i - 1), y(i - 1), x(i), y(i))
    g.color = Color(0x1E8E3E); g.fillOval(x(0) - 12, y(0) - 12, 24, 24)
    g.color = Color(0xD93025); g.fillOval(x(list.lastIndex) - 12, y(list.lastIndex) - 12, 24, 24)
    g.dispose()
    val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
    return StubAnswer(200, JSONObject(), out.toByteArray(), "image/png")
  }

  // ── Live sharing ─────────────────────────────────────────────────────

  private fun liveShares(uid: String, device: String?): List<JSONObject> {
    val now = System.currentTimeMillis()
    return items(store.coll(uid, "gps_shares")).filter { ms(it.getString("expiresAt")) > now && (device == null || it.getString("deviceId") == device) }
  }

  private fun createShare(c: StubCall, me: JSONObject): StubAnswer {
    val uid = me.getString("userId")
    val b = c.json
    val device = devices(uid).firstOrNull { it.getString("id") == b.optString("deviceId") } ?: refuse(404, "gps_device_unknown", "No such device")
    val now = Instant.now()
    val expires = when (b.optString("duration")) {
      "2h" -> now.plus(2, ChronoUnit.HOURS); "12h" -> now.plus(12, ChronoUnit.HOURS); "24h" -> now.plus(24, ChronoUnit.HOURS)
      "eod" -> LocalDate.now(zone(me)).plusDays(1).atStartOfDay(zone(me)).toInstant()
      else -> refuse(400, "bad_duration", "duration is 2h, 12h, 24h or eod")
    }
    val token = store.secret(12)
    val share = JSONObject().put("id", store.newId("ls")).put("deviceId", device.getString("id"))
      .put("label", b.optString("label").take(80).ifBlank { null } ?: JSONObject.NULL).put("expiresAt", expires.toString())
      .put("viewCount", 0).put("createdAt", now.toString()).put("url", "https://web.example/live/$token")
    store.coll(uid, "gps_shares").put(share)
    return ok(JSONObject().put("share", shown(share)))
  }

  private fun deleteShare(uid: String, id: String): StubAnswer {
    val all = store.coll(uid, "gps_shares")
    val i = (0 until all.length()).firstOrNull { all.getJSONObject(it).getString("id") == id } ?: refuse(404, "not_found", "No such share")
    all.remove(i)
    return ok()
  }

  private fun shareState(c: StubCall, uid: String): StubAnswer {
    val d = devices(uid).firstOrNull { it.getString("id") == c.json.optString("deviceId") } ?: refuse(404, "gps_device_unknown", "No such device")
    when (c.json.optString("action")) {
      "pause" -> d.put("_sharePaused", true)
      "resume" -> d.put("_sharePaused", false)
      else -> refuse(400, "bad_action", "action is pause or resume")
    }
    return ok()
  }

  /** The "gps" offers this account accepted, each with the account that made it. */
  private fun friendGrants(uid: String): List<Pair<JSONObject, JSONObject>> =
    items(store.coll(uid, "grants")).filter { it.optString("direction") == "in" && it.optString("targetType") == "gps" && it.optString("status") == "accepted" }
      .mapNotNull { g -> store.findAccount(g.getString("fromHandle"))?.let { g to it } }

  private fun friend(gf: Pair<JSONObject, JSONObject>): JSONObject {
    val (g, owner) = gf
    val ouid = owner.getString("userId")
    val device = devices(ouid).firstOrNull { it.getString("id") == g.getString("targetId") }
    val last = fixesOf(ouid, device?.getString("id") ?: "-", null, null).lastOrNull()
    val paused = device?.optBoolean("_sharePaused") == true
    val kind = when {
      last == null -> "unknown"
      System.currentTimeMillis() - ms(last.getString("at")) > 45 * 60_000L -> "offline"
      else -> last.optString("activityType", "unknown")
    }
    return JSONObject().put("grantId", g.getString("id")).put("handle", owner.getString("handle"))
      .put("name", owner.optString("displayName")).put("avatarUrl", JSONObject.NULL)
      .put("deviceName", device?.optString("label") ?: "").put("lastSeenAt", last?.getString("at") ?: JSONObject.NULL)
      .put("lat", last?.takeIf { !paused }?.get("lat") ?: JSONObject.NULL).put("lng", last?.takeIf { !paused }?.get("lng") ?: JSONObject.NULL)
      .put("speed", last?.opt("speed") ?: JSONObject.NULL).put("battery", last?.opt("battery") ?: JSONObject.NULL)
      .put("activityType", last?.optString("activityType") ?: JSONObject.NULL).put("paused", paused)
      .put("sourceReady", device != null && last != null)
      .put("status", JSONObject().put("kind", kind).put("since", if (kind == "offline") last?.getString("at") else JSONObject.NULL))
  }

  /** The last 24 hours of the friend's device, none while they pause sharing. */
  private fun friendTrack(uid: String, grantId: String): StubAnswer {
    val (g, owner) = friendGrants(uid).firstOrNull { it.first.getString("id") == grantId } ?: refuse(404, "not_found", "No such share")
    val ouid = owner.getString("userId")
    val device = devices(ouid).firstOrNull { it.getString("id") == g.getString("targetId") }
    val list = if (device == null || device.optBoolean("_sharePaused")) emptyList()
      else fixesOf(ouid, device.getString("id"), System.currentTimeMillis() - 86_400_000L, null)
    return ok(JSONObject().put("points", JSONArray(list.map(::point))))
  }

  /** Takes back an offer I made: mine and the copy in the other account's inbox go. */
  private fun revokeGrant(uid: String, id: String): StubAnswer {
    var found = false
    store.accounts.keys().asSequence().toList().forEach { other ->
      val all = store.coll(other, "grants")
      (all.length() - 1 downTo 0).filter { all.getJSONObject(it).getString("id") == id &&
        (other != uid || all.getJSONObject(it).optString("direction") == "out") }
        .forEach { all.remove(it); if (other == uid) found = true }
    }
    if (!found) refuse(404, "not_found", "No such offer")
    return ok()
  }

  // ── Saved places ─────────────────────────────────────────────────────

  private fun places(c: StubCall, uid: String): StubAnswer {
    val all = items(store.coll(uid, "places")).sortedBy { it.getString("id") }
    val from = c.query["cursor"]?.let { cur -> all.indexOfFirst { it.getString("id") > cur }.takeIf { it >= 0 } ?: all.size } ?: 0
    val page = all.drop(from).take(PAGE)
    val next = if (from + PAGE < all.size) page.last().getString("id") else null
    return ok(JSONObject().put("places", shown(page)).put("nextCursor", next ?: JSONObject.NULL))
  }

  private fun savePlace(c: StubCall, uid: String, id: String?): StubAnswer {
    val b = c.json
    val all = store.coll(uid, "places")
    val name = b.optString("name").trim()
    val category = b.optString("category", "other")
    val lat = b.optDouble("lat"); val lng = b.optDouble("lng")
    if (name.isEmpty() || name.length > 120 || b.optString("note").length > 2000 || category !in CATEGORIES ||
      !(lat in -90.0..90.0) || !(lng in -180.0..180.0)) refuse(400, "invalid_place", "Check the name, note, category and position")
    val place = if (id == null) {
      val newId = b.optString("id").ifBlank { refuse(400, "invalid_place", "id is required") }
      if (items(all).any { it.getString("id") == newId }) refuse(409, "place_exists", "This place is saved already")
      JSONObject().put("id", newId).also { all.put(it) }
    } else items(all).firstOrNull { it.getString("id") == id } ?: refuse(404, "not_found", "No such place")
    place.put("name", name).put("note", b.optString("note")).put("category", category).put("lat", lat).put("lng", lng)
    return ok(JSONObject().put("place", shown(place)))
  }

  private fun deletePlace(uid: String, id: String): StubAnswer {
    val all = store.coll(uid, "places")
    val i = (0 until all.length()).firstOrNull { all.getJSONObject(it).getString("id") == id } ?: refuse(404, "not_found", "No such place")
    all.remove(i)
    return ok()
  }

  // ── Vehicle in use ───────────────────────────────────────────────────

  /** The vehicle chosen last before [at] (now when absent), and the account's vehicles. */
  private fun currentVehicle(c: StubCall, uid: String): StubAnswer {
    val at = c.query["at"]?.let(::ms) ?: Long.MAX_VALUE
    val cur = items(store.coll(uid, "vehicle_current")).lastOrNull { ms(it.getString("since")) <= at }
    val out = JSONObject().put("vehicles", JSONArray(items(store.coll(uid, "vehicles")).filterNot { it.optBoolean("archived") }.map {
      JSONObject().put("id", it.getString("id")).put("name", it.optString("name")).put("kind", it.optString("kind", "motorcycle"))
    }))
    if (cur != null) out.put("current", shown(cur))
    return ok(out)
  }

  private fun switchVehicle(c: StubCall, uid: String): StubAnswer {
    val asset = c.json.opt("assetId").takeIf { it is String }
    if (asset != null && items(store.coll(uid, "vehicles")).none { it.getString("id") == asset }) refuse(404, "not_found", "No such vehicle")
    store.coll(uid, "vehicle_current").put(JSONObject().put("assetId", asset ?: JSONObject.NULL).put("since", store.now()))
    return ok()
  }

  private companion object {
    const val PAGE = 50
    val CATEGORIES = setOf("cafe", "stay", "food", "scenic", "other")
  }
}
