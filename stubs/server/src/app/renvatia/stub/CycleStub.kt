/*
 * The cycle tracker's endpoints (web.example /api/cycle...): the logged days (flow, pain,
 * symptoms, mood, note; one entry a day), the birth-control pill pack and the days ticked as
 * taken, long-acting contraception records and the reminder settings. GET /api/cycle works out
 * the forecast from the logged days (periods, average cycle and period length, the next period,
 * ovulation and the fertile window, today's cycle day) and the pack's place and streak for today.
 * The calendar's month shows the same forecast as "cycle" rows (CalendarStub).
 */
package app.renvatia.stub

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class CycleStub(api: StubApi) : StubArea(api) {
  private val kinds = setOf("iud_copper", "iud_hormonal", "implant", "injection", "ring", "patch", "other")

  override fun authed(c: StubCall, me: JSONObject): StubAnswer? {
    val uid = me.getString("userId")
    val seg = c.path.removePrefix("/api/").split('/')
    if (seg[0] != "cycle") return null
    val today = LocalDate.now()
    return when (seg.getOrNull(1) to c.method) {
      null to "GET" -> ok(state(uid, today))
      "day" to "POST" -> if (seg.size == 2) saveDay(c.json, uid, today) else null
      "day" to "DELETE" -> seg.getOrNull(2)?.let { d ->
        if (!remove(coll(uid, "cycle_days")) { it.getString("day") == d }) refuse(404, "not_found", "No such day")
        ok()
      }
      "pill" to "PUT" -> if (seg.size == 2) savePill(c.json, uid) else null
      "pill" to "DELETE" -> { coll(uid, "cycle_pill").clear(); ok() }
      "pill" to "POST" -> if (seg.getOrNull(2) == "take") take(c.json, uid, today) else null
      "larc" to "POST" -> if (seg.size == 2) ok(larc(c.json, JSONObject().put("id", store.newId("larc"))).also { coll(uid, "cycle_larc").put(it) }) else null
      "larc" to "PUT" -> ok(larc(c.json, findLarc(uid, seg.getOrNull(2))))
      "larc" to "DELETE" -> { val l = findLarc(uid, seg.getOrNull(2)); remove(coll(uid, "cycle_larc")) { it === l }; ok() }
      "settings" to "PATCH" -> settings(c.json, uid)
      else -> null
    }
  }

  private fun coll(uid: String, name: String) = store.coll(uid, name)

  private fun JSONArray.clear() { for (i in length() - 1 downTo 0) remove(i) }

  /** Removes the items [drop] picks: whether any was there. */
  private fun remove(a: JSONArray, drop: (JSONObject) -> Boolean): Boolean {
    var any = false
    for (i in a.length() - 1 downTo 0) if (drop(a.getJSONObject(i))) { a.remove(i); any = true }
    return any
  }

  private fun date(v: Any?, what: String): LocalDate =
    (v as? String)?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: refuse(400, "invalid_$what", "$what must be a date (yyyy-MM-dd)")

  private fun text(b: JSONObject, key: String): String? = b.optString(key).takeIf { b.has(key) && !b.isNull(key) && it.isNotBlank() }

  private fun int(b: JSONObject, key: String, range: IntRange): Int {
    val v = b.opt(key) as? Number ?: refuse(400, "invalid_$key", "$key must be a number")
    return v.toInt().takeIf { it in range } ?: refuse(400, "invalid_$key", "$key must be within ${range.first}..${range.last}")
  }

  // ── The day log ──────────────────────────────────────────────────────

  private fun saveDay(b: JSONObject, uid: String, today: LocalDate): StubAnswer {
    val day = date(b.opt("day"), "day")
    if (day.isAfter(today)) refuse(400, "future_day", "A day to come cannot be logged")
    val entry = JSONObject().put("day", day.toString()).put("flow", int(b, "flow", 0..4))
      .put("pain", if (b.isNull("pain")) JSONObject.NULL else int(b, "pain", 0..10))
      .put("symptoms", b.optJSONArray("symptoms") ?: JSONArray())
      .put("mood", text(b, "mood") ?: JSONObject.NULL).put("note", text(b, "note") ?: JSONObject.NULL)
    val days = coll(uid, "cycle_days")
    remove(days) { it.getString("day") == day.toString() }
    days.put(entry)
    return ok()
  }

  /** The logged days with flow, in runs: a run goes on while no more than one day is skipped. */
  fun periods(uid: String): List<Pair<LocalDate, LocalDate>> {
    val flowDays = items(coll(uid, "cycle_days")).filter { it.getInt("flow") > 0 }.map { LocalDate.parse(it.getString("day")) }.sorted()
    val runs = mutableListOf<Pair<LocalDate, LocalDate>>()
    for (d in flowDays) {
      val last = runs.lastOrNull()
      if (last != null && ChronoUnit.DAYS.between(last.second, d) <= 2) runs[runs.size - 1] = last.first to d else runs.add(d to d)
    }
    return runs
  }

  /**
   * The forecast on [today]: averages over the last six cycles (start to next start) and periods;
   * the next period one average cycle (28 days until two periods are logged) after the last start,
   * ovulation 14 days before it and the fertile window the 7 days from 19 to 13 days before it. A
   * period goes on while today or yesterday has flow logged.
   */
  fun forecast(uid: String, today: LocalDate): JSONObject {
    val runs = periods(uid)
    val f = JSONObject().put("periods", JSONArray(runs.map { (s, e) ->
      JSONObject().put("start", s.toString()).put("end", e.toString()).put("days", ChronoUnit.DAYS.between(s, e) + 1)
    })).put("onPeriod", false)
    val last = runs.lastOrNull() ?: return f
    val cycles = runs.zipWithNext { a, b -> ChronoUnit.DAYS.between(a.first, b.first).toInt() }.takeLast(6)
    val avgCycle = cycles.takeIf { it.isNotEmpty() }?.average()?.roundToInt()
    val avgPeriod = runs.takeLast(6).map { ChronoUnit.DAYS.between(it.first, it.second) + 1 }.average().roundToInt()
    val next = last.first.plusDays((avgCycle ?: 28).toLong())
    f.put("avgCycle", avgCycle ?: JSONObject.NULL).put("avgPeriod", avgPeriod)
      .put("variation", avgCycle?.let { a -> cycles.maxOf { abs(it - a) } } ?: JSONObject.NULL)
      .put("nextStart", next.toString()).put("nextEnd", next.plusDays(avgPeriod - 1L).toString())
      .put("ovulation", next.minusDays(14).toString())
      .put("fertileFrom", next.minusDays(19).toString()).put("fertileTo", next.minusDays(13).toString())
      .put("daysUntilNext", ChronoUnit.DAYS.between(today, next))
    if (!today.isBefore(last.first)) {
      f.put("cycleDay", ChronoUnit.DAYS.between(last.first, today) + 1)
        .put("onPeriod", !last.second.isBefore(today.minusDays(1)))
    }
    return f
  }

  private fun state(uid: String, today: LocalDate): JSONObject {
    val settings = coll(uid, "cycle_settings").optJSONObject(0)
      ?: JSONObject().put("periodReminderDays", 2).put("larcReminderDays", 30)
    return JSONObject().put("today", today.toString())
      .put("days", JSONArray(items(coll(uid, "cycle_days")).sortedBy { it.getString("day") }))
      .put("forecast", forecast(uid, today))
      .put("pill", coll(uid, "cycle_pill").optJSONObject(0)?.let { pill(it, today) } ?: JSONObject.NULL)
      .put("larc", JSONArray(items(coll(uid, "cycle_larc")).sortedBy { it.getString("started") }))
      .put("settings", settings)
  }

  // ── The pill pack ────────────────────────────────────────────────────

  private fun savePill(b: JSONObject, uid: String): StubAnswer {
    val remindAt = text(b, "remindAt")
    if (remindAt != null && !Regex("([01]\\d|2[0-3]):[0-5]\\d").matches(remindAt)) refuse(400, "invalid_remindAt", "remindAt must be HH:mm")
    val pills = coll(uid, "cycle_pill")
    // A changed pack keeps the days already ticked.
    val taken = pills.optJSONObject(0)?.optJSONArray("taken") ?: JSONArray()
    pills.clear()
    pills.put(JSONObject().put("packStart", date(b.opt("packStart"), "packStart").toString())
      .put("activeDays", int(b, "activeDays", 1..90)).put("placeboDays", int(b, "placeboDays", 0..30))
      .put("remindAt", remindAt ?: JSONObject.NULL).put("taken", taken))
    return ok()
  }

  /** [day]'s place in the pack: its pack (from 1), its position in that pack (from 1), and whether
   *  it is an active day; null before the first pack starts. */
  private fun place(p: JSONObject, day: LocalDate): Triple<Int, Int, Boolean>? {
    val idx = ChronoUnit.DAYS.between(LocalDate.parse(p.getString("packStart")), day)
    if (idx < 0) return null
    val length = p.getInt("activeDays") + p.getInt("placeboDays")
    val pos = (idx % length).toInt() + 1
    return Triple((idx / length).toInt() + 1, pos, pos <= p.getInt("activeDays"))
  }

  private fun take(b: JSONObject, uid: String, today: LocalDate): StubAnswer {
    val p = coll(uid, "cycle_pill").optJSONObject(0) ?: refuse(404, "no_pill", "No pill pack is set up")
    val day = date(b.opt("day"), "day")
    if (day.isAfter(today) || place(p, day)?.third != true) refuse(400, "not_active_day", "Only an active pill day up to today can be ticked")
    val taken = p.getJSONArray("taken")
    val set = (0 until taken.length()).map { taken.getString(it) }.toSortedSet()
    if (b.optBoolean("taken")) set.add(day.toString()) else set.remove(day.toString())
    p.put("taken", JSONArray(set.toList()))
    return ok()
  }

  /**
   * The pack as the app reads it: today's place, whether today is ticked, and the streak: the
   * active days in a row ticked as taken, back from today (from yesterday while today is still
   * open), placebo days passed over.
   */
  private fun pill(p: JSONObject, today: LocalDate): JSONObject {
    val takenArr = p.getJSONArray("taken")
    val taken = (0 until takenArr.length()).map { takenArr.getString(it) }.toSet()
    val now = place(p, today)
    var d = if (now?.third == true && today.toString() !in taken) today.minusDays(1) else today
    var streak = 0
    while (true) {
      val at = place(p, d) ?: break
      if (at.third) { if (d.toString() in taken) streak++ else break }
      d = d.minusDays(1)
    }
    return JSONObject(p.toString()).put("streak", streak).put("takenToday", today.toString() in taken)
      .put("today", now?.let { (pack, pos, active) ->
        JSONObject().put("pos", pos).put("active", active).put("pack", pack).put("length", p.getInt("activeDays") + p.getInt("placeboDays"))
      } ?: JSONObject.NULL)
  }

  // ── Long-acting contraception and reminders ──────────────────────────

  private fun findLarc(uid: String, id: String?): JSONObject =
    items(coll(uid, "cycle_larc")).firstOrNull { it.getString("id") == id } ?: refuse(404, "not_found", "No such record")

  /** Writes [b]'s fields into [into] once they hold: a known kind, and an expiry not before the start. */
  private fun larc(b: JSONObject, into: JSONObject): JSONObject {
    val kind = text(b, "kind")?.takeIf { it in kinds } ?: refuse(400, "invalid_kind", "Unknown kind")
    val started = date(b.opt("started"), "started")
    val expires = date(b.opt("expires"), "expires")
    if (expires.isBefore(started)) refuse(400, "invalid_expires", "It cannot expire before it starts")
    return into.put("kind", kind).put("started", started.toString()).put("expires", expires.toString())
      .put("removed", if (b.isNull("removed")) JSONObject.NULL else date(b.opt("removed"), "removed").toString())
      .put("note", text(b, "note") ?: JSONObject.NULL)
  }

  private fun settings(b: JSONObject, uid: String): StubAnswer {
    val s = coll(uid, "cycle_settings")
    val set = JSONObject().put("periodReminderDays", int(b, "periodReminderDays", 0..60))
      .put("larcReminderDays", int(b, "larcReminderDays", 0..365))
    s.clear()
    s.put(set)
    return ok(set)
  }
}
