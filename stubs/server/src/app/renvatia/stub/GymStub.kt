/*
 * The gym's endpoints (/api/gym/...): each account's exercise library (its own exercises and those
 * imported from the free exercise set, stubs/server/data/gym-exercises.json), routines with their
 * progression rule, the week plan and single moved days, workouts and their sets, body weight and
 * the effort-scale setting. The server works out each routine line's next target from the last
 * workout, personal records as sets are logged (best Epley one-rep-max estimate, longest hold, most
 * reps without weight), one-rep-max estimates and their history, and the statistics of a range.
 * Exercise pictures (/gym/media/...) are plain placeholder pictures, one colour per picture.
 */
package app.renvatia.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.DayOfWeek
import javax.imageio.ImageIO
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers gym calls against per-account JSON arrays held in the store (routines, week plan, moves,
 * workouts with their sets nested inside, exercises, body weights, one settings object), which it
 * edits in place, while every read builds new output objects. authed picks a handler by a key made
 * of the method, the first path segment, the segment count and any third segment, so PUT
 * /api/gym/routines/abc matches "PUT routines/2" and POST …/workouts/abc/sets matches "POST
 * workouts/3/sets"; a path with no matching key gives null. Bad input ends through refuse with a
 * status and an error code. Logging a set first drops any set with the same exercise and idx, then
 * checks for a record against the remaining non-warmup sets of all workouts. Targets, one-rep-max
 * history and statistics are all worked out again from the stored workouts on each call. open
 * draws a 160×120 PNG for any GET under /gym/media/, taking its hue from the path's hash.
 */
class GymStub(api: StubApi) : StubArea(api) {
  private val rules = setOf("linear", "greyskull", "double", "time", "none")

  private val freeSet: List<JSONObject>
    get() = File(System.getProperty("stub.data", "stubs/server/data"), "gym-exercises.json").takeIf { it.isFile }
      ?.let { items(JSONObject(it.readText()).getJSONArray("exercises")) }.orEmpty()

  override fun open(c: StubCall): StubAnswer? {
    if (c.method != "GET" || !c.path.startsWith("/gym/media/")) return null
    val img = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color(0x2B2F3A); g.fillRect(0, 0, 160, 120)
    g.color = Color.getHSBColor((c.path.hashCode() and 0xffff) / 65535f, 0.6f, 0.85f)
    g.fillRoundRect(40, 20, 80, 80, 24, 24)
    g.dispose()
    return StubAnswer(200, JSONObject(), ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray(), "image/png")
  }

  override fun authed(c: StubCall, me: JSONObject): StubAnswer? {
    if (!c.path.startsWith("/api/gym/")) return null
    val uid = me.getString("userId")
    val seg = c.path.removePrefix("/api/gym/").split('/')
    val b = c.json
    return when ("${c.method} ${seg[0]}/${seg.size}" + (seg.getOrNull(2)?.let { "/$it" } ?: "")) {
      "GET day/1" -> day(uid, date(c.query["date"]))
      "GET plan/1" -> ok(JSONObject().put("routines", JSONArray(routines(uid).map { routineOut(uid, it) }))
        .put("week", JSONObject().apply { weekOf(uid).forEach { (d, r) -> put(d.toString(), r ?: JSONObject.NULL) } })
        .put("moves", JSONObject().apply { items(coll(uid, "gym_moves")).forEach { put(it.getString("date"), it.opt("routineId")) } }))
      "POST routines/1" -> ok(JSONObject().put("routine", saveRoutine(uid, JSONObject().put("id", store.newId("gr")).also { coll(uid, "gym_routines").put(it) }, b)))
      "PUT routines/2" -> ok(JSONObject().put("routine", saveRoutine(uid, routine(uid, seg[1]), b)))
      "DELETE routines/2" -> {
        routine(uid, seg[1])
        remove(coll(uid, "gym_routines")) { it.getString("id") == seg[1] }
        remove(coll(uid, "gym_week")) { it.optString("routineId") == seg[1] }
        remove(coll(uid, "gym_moves")) { it.optString("routineId") == seg[1] }
        ok(JSONObject().put("deleted", true))
      }
      "PUT week/2" -> {
        val dow = seg[1].toIntOrNull()?.takeIf { it in 1..7 } ?: refuse(400, "invalid_day", "A weekday is 1 (Monday) to 7")
        val rid = text(b, "routineId")?.also { routine(uid, it) }
        remove(coll(uid, "gym_week")) { it.getInt("day") == dow }
        if (rid != null) coll(uid, "gym_week").put(JSONObject().put("day", dow).put("routineId", rid))
        ok()
      }
      "PUT moves/2" -> {
        val d = date(seg[1]).toString()
        val rid = text(b, "routineId")?.also { routine(uid, it) }
        remove(coll(uid, "gym_moves")) { it.getString("date") == d }
        coll(uid, "gym_moves").put(JSONObject().put("date", d).put("routineId", rid ?: JSONObject.NULL))
        ok()
      }
      "DELETE moves/2" -> { remove(coll(uid, "gym_moves")) { it.getString("date") == date(seg[1]).toString() }; ok() }
      "GET workouts/1" -> {
        val all = workouts(uid).sortedByDescending { it.getString("startedAt") }
        val from = c.query["cursor"]?.toIntOrNull() ?: 0
        val page = all.drop(from).take(20)
        ok(JSONObject().put("workouts", JSONArray(page.map { workoutOut(it) }))
          .put("next", if (from + 20 < all.size) (from + 20).toString() else JSONObject.NULL))
      }
      "POST workouts/1" -> start(uid, b)
      "GET workouts/2" -> ok(JSONObject().put("workout", workoutOut(workout(uid, seg[1]))))
      "DELETE workouts/2" -> {
        workout(uid, seg[1])
        remove(coll(uid, "gym_workouts")) { it.getString("id") == seg[1] }
        ok(JSONObject().put("deleted", true))
      }
      "POST workouts/3/sets" -> logSet(uid, workout(uid, seg[1]), b)
      "POST workouts/3/finish" -> {
        val w = workout(uid, seg[1])
        if (w.isNull("finishedAt")) w.put("finishedAt", store.now())
        ok(JSONObject().put("workout", workoutOut(w)))
      }
      "GET last/1" -> ok(JSONObject().put("last", JSONObject().apply {
        c.query["exercises"].orEmpty().split(',').filter { it.isNotBlank() }.forEach { ex ->
          workouts(uid).filter { w -> !w.isNull("finishedAt") && sets(w).any { it.getString("exercise") == ex } }
            .maxByOrNull { it.getString("startedAt") }
            ?.let { w -> put(ex, JSONObject().put("sets", JSONArray(sets(w).filter { it.getString("exercise") == ex }.sortedBy { it.getInt("idx") }))) }
        }
      }))
      "GET bodyweight/1" -> ok(JSONObject().put("weights", JSONArray(items(coll(uid, "gym_weights")).sortedBy { it.getString("day") }))
        .put("target", settings(uid).opt("target") ?: JSONObject.NULL))
      "PUT bodyweight/1" -> {
        val d = date(b.optString("date")).toString()
        val kg = b.optDouble("kg").takeIf { it.isFinite() && it > 0 } ?: refuse(400, "invalid_weight", "A weight is a number of kilograms above 0")
        remove(coll(uid, "gym_weights")) { it.getString("day") == d }
        coll(uid, "gym_weights").put(JSONObject().put("day", d).put("kg", kg))
        if (b.has("target")) settings(uid).put("target", b.optDouble("target").takeIf { it.isFinite() && it > 0 } ?: JSONObject.NULL)
        ok()
      }
      "GET settings/1" -> ok(JSONObject().put("effortScale", settings(uid).opt("effortScale") ?: JSONObject.NULL))
      "PATCH settings/1" -> {
        val scale = text(b, "effortScale")
        if (scale != null && scale !in setOf("rpe", "rir")) refuse(400, "invalid_scale", "The effort scale is rpe, rir or null")
        settings(uid).put("effortScale", scale ?: JSONObject.NULL)
        ok(JSONObject().put("effortScale", scale ?: JSONObject.NULL))
      }
      "GET stats/1" -> stats(uid, c.query["range"] ?: "month")
      "GET exercises/1" -> {
        val q = c.query["q"].orEmpty().trim().lowercase()
        val muscle = c.query["muscle"]?.takeIf { it.isNotBlank() }
        val found = library(uid).filter { e ->
          (q.isEmpty() || e.getString("name").lowercase().contains(q)) &&
            (muscle == null || muscle in strings(e, "primary") || muscle in strings(e, "secondary"))
        }.sortedBy { it.getString("name").lowercase() }
        val page = c.query["page"]?.toIntOrNull() ?: 0
        ok(JSONObject().put("exercises", JSONArray(found.drop(page * 30).take(30)))
          .put("next", if ((page + 1) * 30 < found.size) page + 1 else JSONObject.NULL))
      }
      "POST exercises/1" -> {
        val name = text(b, "name") ?: refuse(400, "invalid_name", "An exercise needs a name")
        val cat = text(b, "category") ?: "strength"
        val e = JSONObject().put("ref", store.newId("custom-")).put("name", name.trim()).put("category", cat)
          .put("primary", JSONArray(listOfNotNull(text(b, "primary")))).put("secondary", JSONArray()).put("steps", JSONArray())
          .put("images", JSONArray()).put("custom", true).put("cardio", cat == "cardio")
        coll(uid, "gym_exercises").put(e)
        ok(JSONObject().put("exercise", e))
      }
      "POST exercises/2" -> {
        if (seg[1] != "import") return null
        val have = library(uid).map { it.getString("ref") }.toSet()
        val add = freeSet.filter { it.getString("ref") !in have }.take(b.optInt("count", 100).coerceAtLeast(0))
        add.forEach { e ->
          val ref = e.getString("ref")
          coll(uid, "gym_exercises").put(JSONObject(e.toString()).put("custom", false)
            .put("images", JSONArray(listOf("$ref/0.jpg", "$ref/1.jpg"))))
        }
        ok(JSONObject().put("imported", add.size))
      }
      "GET exercises/3/one-rm" -> {
        val byDay = allSets(uid).filter { it.first.getString("exercise") == seg[1] && est(it.first) != null }
        val best = byDay.maxByOrNull { est(it.first)!! }?.first
        ok(JSONObject().put("oneRm", best?.let {
          JSONObject().put("kg", round1(est(it)!!)).put("fromWeight", it.getDouble("weightKg")).put("fromReps", it.getInt("reps"))
        } ?: JSONObject.NULL).put("history", JSONArray(byDay.groupBy { it.second }.toSortedMap().map { (d, l) ->
          JSONObject().put("day", d).put("kg", round1(l.maxOf { est(it.first)!! }))
        })))
      }
      else -> null
    }
  }

  // ── Helpers ──────────────────────────────────────────────────────────

  private fun coll(uid: String, name: String) = store.coll(uid, name)
  private fun remove(a: JSONArray, drop: (JSONObject) -> Boolean) {
    for (i in a.length() - 1 downTo 0) if (drop(a.getJSONObject(i))) a.remove(i)
  }
  private fun text(b: JSONObject, k: String): String? = if (b.isNull(k)) null else b.optString(k).takeIf { it.isNotBlank() }
  private fun num(o: JSONObject, k: String): Double? = if (o.isNull(k)) null else o.optDouble(k).takeIf { it.isFinite() }
  private fun strings(o: JSONObject, k: String): List<String> = o.optJSONArray(k)?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
  private fun date(s: String?): LocalDate =
    runCatching { LocalDate.parse(s) }.getOrNull() ?: refuse(400, "invalid_date", "A date must be yyyy-MM-dd")
  private fun round1(v: Double) = (v * 10).roundToLong() / 10.0

  private fun settings(uid: String): JSONObject =
    coll(uid, "gym_settings").let { a -> a.optJSONObject(0) ?: JSONObject().also { a.put(it) } }

  private fun library(uid: String) = items(coll(uid, "gym_exercises"))
  private fun routines(uid: String) = items(coll(uid, "gym_routines"))
  private fun routine(uid: String, id: String) = routines(uid).firstOrNull { it.getString("id") == id }
    ?: refuse(404, "not_found", "No such routine")
  private fun workouts(uid: String) = items(coll(uid, "gym_workouts"))
  private fun workout(uid: String, id: String) = workouts(uid).firstOrNull { it.getString("id") == id }
    ?: refuse(404, "not_found", "No such workout")
  private fun sets(w: JSONObject) = items(w.getJSONArray("sets"))
  /** Every logged set with its workout's day, oldest workout first. */
  private fun allSets(uid: String) = workouts(uid).sortedBy { it.getString("startedAt") }.flatMap { w -> sets(w).map { it to w.getString("day") } }
  private fun weekOf(uid: String): Map<Int, String?> =
    (1..7).associateWith { d -> items(coll(uid, "gym_week")).firstOrNull { it.getInt("day") == d }?.getString("routineId") }

  /** Epley's one-rep-max estimate of a set with a weight and reps (the weight itself for a single). */
  private fun est(s: JSONObject): Double? {
    val w = num(s, "weightKg")?.takeIf { it > 0 } ?: return null
    val r = if (s.isNull("reps")) return null else s.optInt("reps").takeIf { it > 0 } ?: return null
    return if (r == 1) w else w * (1 + r / 30.0)
  }

  // ── Routines and their targets ───────────────────────────────────────

  private fun saveRoutine(uid: String, r: JSONObject, b: JSONObject): JSONObject {
    val name = text(b, "name") ?: refuse(400, "invalid_name", "A routine needs a name")
    val rule = b.optString("rule", "linear").takeIf { it in rules } ?: refuse(400, "invalid_rule", "Unknown progression rule")
    val lines = items(b.optJSONArray("items") ?: JSONArray()).map { i ->
      val ex = text(i, "exercise") ?: refuse(400, "invalid_item", "Each line needs an exercise")
      JSONObject(i.toString()).put("id", text(i, "id") ?: store.newId("gi")).put("exercise", ex)
        .put("sets", i.optInt("sets", 3).coerceIn(1, 20)).put("restSec", i.optInt("restSec", 90).coerceAtLeast(0))
    }
    return r.put("name", name.trim()).put("color", b.optString("color", "#0041AA")).put("rule", rule).put("items", JSONArray(lines))
  }

  /** A routine as the app reads it: each line with its exercise and its next target. */
  private fun routineOut(uid: String, r: JSONObject): JSONObject {
    val lib = library(uid).associateBy { it.getString("ref") }
    val out = JSONObject(r.toString())
    out.put("items", JSONArray(items(r.getJSONArray("items")).map { i ->
      JSONObject(i.toString()).put("info", lib[i.getString("exercise")] ?: JSONObject.NULL)
        .put("target", target(uid, i, i.optString("rule").takeIf { it in rules } ?: r.getString("rule")) ?: JSONObject.NULL)
    }))
    return out
  }

  /**
   * The next target of a routine line from the working sets of the last finished workout that had
   * its exercise. linear: every set reached the top of the rep range → the weight goes up a step,
   * else it holds; greyskull: the same, but a miss deloads by a tenth; double: reps climb to the top
   * of the range, then the weight goes up and the reps start again at the bottom; time: every hold
   * reached the time → 5 s more. None without a rule or a workout to go by.
   */
  private fun target(uid: String, item: JSONObject, rule: String): JSONObject? {
    if (rule == "none") return null
    val ex = item.getString("exercise")
    val last = workouts(uid).filter { w -> !w.isNull("finishedAt") && sets(w).any { it.getString("exercise") == ex } }
      .maxByOrNull { it.getString("startedAt") } ?: return null
    val done = sets(last).filter { it.getString("exercise") == ex && !it.optBoolean("warmup") }
    val step = num(item, "stepKg") ?: 2.5
    val lo = if (item.isNull("repsMin")) null else item.optInt("repsMin")
    val hi = if (item.isNull("repsMax")) lo else item.optInt("repsMax")
    fun t(kg: Double?, reps: Int?, sec: Int?, why: String, n: Double?) = JSONObject().put("weightKg", kg ?: JSONObject.NULL)
      .put("reps", reps ?: JSONObject.NULL).put("seconds", sec ?: JSONObject.NULL).put("reason", why).put("n", n ?: JSONObject.NULL)
    if (rule == "time") {
      val goal = if (item.isNull("seconds")) done.maxOfOrNull { it.optInt("seconds") } ?: return null else item.getInt("seconds")
      val best = done.maxOfOrNull { it.optInt("seconds") } ?: 0
      return if (done.size >= item.optInt("sets", 1) && done.all { it.optInt("seconds") >= goal }) t(null, null, goal + 5, "time_up", goal + 5.0)
      else t(null, null, maxOf(best, goal), "hold", null)
    }
    val kg = done.mapNotNull { num(it, "weightKg") }.maxOrNull() ?: return null
    val reps = done.minOfOrNull { it.optInt("reps") } ?: 0
    val all = done.size >= item.optInt("sets", 1) && hi != null && done.all { it.optInt("reps") >= hi }
    return when {
      rule == "double" && all -> t(kg + step, lo ?: hi, null, "up2", kg + step)
      rule == "double" -> t(kg, minOf(reps + 1, hi ?: reps + 1), null, "reps_up", null)
      all -> t(kg + step, hi, null, "up", kg + step)
      rule == "greyskull" -> (Math.round(kg * 0.9 / step) * step).let { t(it, hi, null, "deload", it) }
      else -> t(kg, hi, null, "hold", null)
    }
  }

  /** The routine of [d]: a move's (moved, null for a rest day), else the week plan's. */
  fun routineOn(uid: String, d: LocalDate): Pair<JSONObject?, Boolean> {
    val move = items(coll(uid, "gym_moves")).firstOrNull { it.getString("date") == d.toString() }
    val id = if (move != null) text(move, "routineId") else weekOf(uid)[d.dayOfWeek.value]
    return id?.let { rid -> routines(uid).firstOrNull { it.getString("id") == rid } } to (move != null)
  }

  private fun day(uid: String, d: LocalDate): StubAnswer {
    val (r, moved) = routineOn(uid, d)
    return ok(JSONObject().put("routine", r?.let { routineOut(uid, it) } ?: JSONObject.NULL).put("moved", moved)
      .put("workouts", JSONArray(workouts(uid).filter { it.getString("day") == d.toString() }.sortedBy { it.getString("startedAt") }
        .map { JSONObject().put("id", it.getString("id")).put("finishedAt", it.opt("finishedAt")) })))
  }

  // ── Workouts ─────────────────────────────────────────────────────────

  private fun start(uid: String, b: JSONObject): StubAnswer {
    val d = date(b.optString("date"))
    val r = text(b, "routineId")?.let { routine(uid, it) }
    val w = JSONObject().put("id", store.newId("gw")).put("routineId", r?.getString("id") ?: JSONObject.NULL)
      .put("name", r?.getString("name") ?: text(b, "name") ?: "Workout").put("day", d.toString())
      .put("startedAt", store.now()).put("finishedAt", JSONObject.NULL)
      .put("bodyweight", num(b, "bodyweight") ?: JSONObject.NULL).put("sets", JSONArray())
    coll(uid, "gym_workouts").put(w)
    return ok(JSONObject().put("workout", workoutOut(w)))
  }

  /**
   * Logs a set (again, when that exercise's set [idx] was logged). It is a personal record when it
   * beats every earlier set of the exercise: a higher one-rep-max estimate, or, for sets without a
   * weight, a longer hold or more reps. The first set of an exercise has nothing to beat.
   */
  private fun logSet(uid: String, w: JSONObject, b: JSONObject): StubAnswer {
    val ex = text(b, "exercise") ?: refuse(400, "invalid_set", "A set needs its exercise")
    val idx = b.optInt("idx")
    val s = JSONObject().put("exercise", ex).put("name", b.optString("name", ex)).put("idx", idx)
      .put("weightKg", num(b, "weightKg") ?: JSONObject.NULL).put("reps", if (b.isNull("reps")) JSONObject.NULL else b.optInt("reps"))
      .put("seconds", if (b.isNull("seconds")) JSONObject.NULL else b.optInt("seconds"))
      .put("effort", num(b, "effort") ?: JSONObject.NULL).put("warmup", b.optBoolean("warmup")).put("at", store.now())
    if (s.isNull("reps") && s.isNull("seconds")) refuse(400, "invalid_set", "A set needs reps or a time")
    remove(w.getJSONArray("sets")) { it.getString("exercise") == ex && it.getInt("idx") == idx }
    val before = allSets(uid).map { it.first }.filter { it.getString("exercise") == ex && !it.optBoolean("warmup") }
    val e = est(s)
    val pr = !s.optBoolean("warmup") && before.isNotEmpty() && when {
      e != null -> before.all { (est(it) ?: 0.0) < e }
      !s.isNull("seconds") -> before.all { it.optInt("seconds") < s.getInt("seconds") }
      else -> before.all { num(it, "weightKg") == null && it.optInt("reps") < s.getInt("reps") }
    }
    w.getJSONArray("sets").put(s.put("pr", pr))
    return ok(JSONObject().put("pr", pr).put("set", s))
  }

  private fun volume(w: JSONObject) = sets(w).sumOf { (num(it, "weightKg") ?: 0.0) * it.optInt("reps") }
  private fun minutes(w: JSONObject): Long? =
    if (w.isNull("finishedAt")) null else Duration.between(Instant.parse(w.getString("startedAt")), Instant.parse(w.getString("finishedAt"))).toMinutes()

  private fun workoutOut(w: JSONObject) = JSONObject().put("id", w.getString("id")).put("name", w.getString("name"))
    .put("day", w.getString("day")).put("startedAt", w.getString("startedAt")).put("finishedAt", w.opt("finishedAt"))
    .put("sets", JSONArray(sets(w).sortedWith(compareBy({ it.getString("at") }, { it.getInt("idx") }))))
    .put("prs", sets(w).count { it.optBoolean("pr") }).put("volumeKg", round1(volume(w))).put("bodyweight", w.opt("bodyweight"))

  // ── Statistics ───────────────────────────────────────────────────────

  /**
   * Totals of the range's workouts (week, month and year end today; all has no start), the sets
   * each muscle group got (a secondary muscle counts half), daily minutes over the last year,
   * weekly volume and sessions by Monday, and each exercise's best set of the range.
   */
  private fun stats(uid: String, range: String): StubAnswer {
    val today = LocalDate.now()
    val from = when (range) {
      "week" -> today.minusDays(6); "month" -> today.minusMonths(1).plusDays(1); "year" -> today.minusYears(1).plusDays(1)
      "all" -> LocalDate.MIN; else -> refuse(400, "invalid_range", "The range is week, month, year or all")
    }
    val all = workouts(uid)
    val ws = all.filter { !LocalDate.parse(it.getString("day")).isBefore(from) && !LocalDate.parse(it.getString("day")).isAfter(today) }
    val lib = library(uid).associateBy { it.getString("ref") }
    val muscles = JSONObject()
    ws.flatMap(::sets).filter { !it.optBoolean("warmup") }.forEach { s ->
      val e = lib[s.getString("exercise")] ?: return@forEach
      strings(e, "primary").forEach { muscles.put(it, muscles.optDouble(it, 0.0) + 1) }
      strings(e, "secondary").forEach { muscles.put(it, muscles.optDouble(it, 0.0) + 0.5) }
    }
    val yearAgo = today.minusYears(1)
    val heat = all.filter { LocalDate.parse(it.getString("day")).isAfter(yearAgo) }.groupBy { it.getString("day") }.toSortedMap()
      .map { (d, l) -> JSONObject().put("day", d).put("minutes", l.sumOf { minutes(it) ?: 0 }) }
    val weeks = all.groupBy { LocalDate.parse(it.getString("day")).with(DayOfWeek.MONDAY).toString() }.toSortedMap()
      .map { (wk, l) -> JSONObject().put("week", wk).put("volume", l.sumOf { volume(it) }.roundToLong()).put("sessions", l.size) }
    val records = ws.flatMap { w -> sets(w).map { it to w.getString("day") } }.filter { !it.first.optBoolean("warmup") }
      .groupBy { it.first.getString("exercise") }.values.map { l ->
        val (s, d) = l.maxWith(compareBy({ est(it.first) ?: 0.0 }, { it.first.optInt("seconds") }, { it.first.optInt("reps") }))
        JSONObject().put("name", s.optString("name")).put("weightKg", s.opt("weightKg")).put("reps", s.opt("reps"))
          .put("seconds", s.opt("seconds")).put("day", d)
      }.sortedBy { it.getString("name") }
    return ok(JSONObject().put("today", today.toString()).put("workouts", ws.size).put("minutes", ws.sumOf { minutes(it) ?: 0 })
      .put("sets", ws.sumOf { sets(it).size }).put("volume", ws.sumOf { volume(it) }.roundToLong()).put("muscles", muscles)
      .put("heatmap", JSONArray(heat)).put("weeks", JSONArray(weeks)).put("records", JSONArray(records)))
  }
}
