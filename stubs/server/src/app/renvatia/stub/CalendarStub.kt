/*
 * The calendar and money endpoints of the stub server (web.example /api/...): the month's
 * activities, day notes and posts, the daily checklist, countdowns, expenses with their
 * categories, stores and guesses, recurring debts and their payments, split bills with bill
 * friends, payment receivers and finance preferences. Each account's data lives in its own
 * collections. Public holidays are outside data: stubs/server/data/holidays.json ("MM-dd": name,
 * or "yyyy-MM-dd": name for one year), read on each month asked (-Dstub.data=DIR points elsewhere);
 * their pictures on assets.example are plain discs drawn here.
 */
package app.renvatia.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToLong

class CalendarStub(api: StubApi) : StubArea(api) {

  override fun authed(c: StubCall, me: JSONObject): StubAnswer? {
    val uid = me.getString("userId")
    val p = c.path
    val seg = p.removePrefix("/api/").split('/')
    return when (seg[0]) {
      "calendar" -> if (seg.size == 1 && c.method == "GET") month(c, uid) else null
      "day-notes" -> dayNotes(c, uid, seg.getOrNull(1))
      "day-posts" -> dayPosts(c, uid, seg.getOrNull(1))
      "checklist" -> checklist(c, uid, seg.getOrNull(1))
      "date-calc" -> countdowns(c, uid, seg.getOrNull(1))
      "expense-categories" -> categories(c, uid, seg.getOrNull(1))
      "expense-stores" -> stores(c, uid, seg.getOrNull(1))
      "expenses" -> expenses(c, uid, seg.drop(1))
      "debts" -> debts(c, uid, seg.drop(1))
      "bills" -> bills(c, me, seg.drop(1))
      "bill-friends" -> friends(c, uid, seg.getOrNull(1))
      "settings" -> when (seg.getOrNull(1)) {
        "payment-receivers" -> receivers(c, uid)
        "finance-prefs" -> financePrefs(c, uid)
        else -> null
      }
      else -> null
    }
  }

  /**
   * The public page of a shared bill (bills.example/api/pay/{token}), where a friend says they
   * paid their part in cash: a pending payment the bill's owner approves or rejects.
   */
  override fun open(c: StubCall): StubAnswer? {
    if (c.host == "assets.example" && c.method == "GET" && Regex("/graphics/(calendar-holiday|cal-hint)-[a-z-]+\\.png").matches(c.path))
      return StubAnswer(200, JSONObject(), art(c.path), "image/png")
    val token = Regex("/api/pay/([^/]+)").matchEntire(c.path)?.groupValues?.get(1)
    if (c.host != "bills.example" || token == null || c.method != "POST") return null
    val data = store.root.getJSONObject("data")
    val bill = data.keys().asSequence().flatMap { uid -> items(store.coll(uid, "bills")).asSequence() }
      .firstOrNull { it.optString("shareToken") == token } ?: refuse(404, "not_found", "No such bill")
    val b = c.json
    val person = items(bill.getJSONArray("people")).firstOrNull { it.getString("id") == b.optString("personId") }
      ?: refuse(404, "not_found", "No such person on the bill")
    val pay = JSONObject().put("id", store.newId("bpay")).put("personId", person.getString("id")).put("method", "cash")
      .put("amount", b.getDouble("amount")).put("status", "pending").put("createdAt", store.now())
    bill.getJSONArray("payments").put(pay)
    return ok(JSONObject().put("payment", pay))
  }

  /** The calendar's art from assets.example: a plain disc, its colour from the picture's name. */
  private fun art(path: String): ByteArray {
    val img = BufferedImage(96, 64, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    g.color = Color.getHSBColor((path.hashCode() and 0xffff) / 65535f, 0.55f, 0.9f)
    g.fillOval(20, 4, 56, 56)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
  }

  private fun coll(uid: String, name: String) = store.coll(uid, name)
  private fun find(a: JSONArray, id: String) = items(a).firstOrNull { it.optString("id") == id }
    ?: refuse(404, "not_found", "No such item")
  private fun remove(a: JSONArray, keep: (JSONObject) -> Boolean) {
    for (i in a.length() - 1 downTo 0) if (!keep(a.getJSONObject(i))) a.remove(i)
  }
  private fun day(s: String?, what: String = "date"): LocalDate =
    runCatching { LocalDate.parse(s) }.getOrNull() ?: refuse(400, "invalid_$what", "A $what must be yyyy-MM-dd")
  private fun ym(s: String?): YearMonth =
    runCatching { YearMonth.parse(s) }.getOrNull() ?: refuse(400, "invalid_month", "A month must be yyyy-MM")
  private fun text(b: JSONObject, key: String): String? = b.optString(key).takeIf { b.has(key) && !b.isNull(key) && it.isNotBlank() }
  private fun nul(v: Any?): Any = v ?: JSONObject.NULL

  // ── The month ────────────────────────────────────────────────────────

  private fun month(c: StubCall, uid: String): StubAnswer {
    val m = ym(c.query["month"])
    val acts = JSONArray()
    fun act(type: String, id: String, date: String, title: String?, meta: JSONObject = JSONObject()) =
      acts.put(JSONObject().put("type", type).put("id", id).put("date", date).put("title", nul(title)).put("meta", meta))
    // A note spanning days shows on each of its days in the month, with its place in the span.
    for (n in items(coll(uid, "day_notes"))) {
      val start = LocalDate.parse(n.getString("noteDate"))
      val end = n.optString("endDate").takeIf { it.isNotBlank() && it != "null" }?.let(LocalDate::parse) ?: start
      val days = end.toEpochDay() - start.toEpochDay() + 1
      var d = start
      while (!d.isAfter(end)) {
        if (YearMonth.from(d) == m) act("daynote", n.getString("noteDate"), d.toString(), n.getString("content"),
          if (days > 1) JSONObject().put("start", start).put("end", end).put("days", days).put("index", d.toEpochDay() - start.toEpochDay() + 1)
          else JSONObject())
        d = d.plusDays(1)
      }
    }
    for (cd in items(coll(uid, "date_calc"))) {
      val d = LocalDate.parse(cd.getString("anchorDate"))
      if (YearMonth.from(d) == m) act("countdown", cd.getString("id"), d.toString(), cd.getString("name"))
    }
    val paid = items(coll(uid, "debt_payments")).filter { it.getString("month") == m.toString() }.map { it.getString("debtId") }.toSet()
    for (d in items(coll(uid, "debts"))) {
      if (d.getString("status") != "active" || !runsIn(d, m.toString())) continue
      val due = m.atDay(minOf(d.getInt("dueDate"), m.lengthOfMonth()))
      act("debt", d.getString("id"), due.toString(), d.getString("name"),
        JSONObject().put("amount", d.optDouble("amount", 0.0)).put("paid", d.getString("id") in paid))
    }
    for (e in items(coll(uid, "expenses")).filter { it.getString("spentOn").startsWith(m.toString()) }.groupBy { it.getString("spentOn") })
      act("expense", "expense-${e.key}", e.key, null, JSONObject().put("total", e.value.sumOf { it.getDouble("amount") }).put("count", e.value.size))
    // Cycle days (CycleStub keeps them): logged periods, then the forecast's period, fertile window and ovulation.
    val cycle = CycleStub(api)
    val f = cycle.forecast(uid, LocalDate.now())
    fun span(a: LocalDate, b: LocalDate) = generateSequence(a) { it.plusDays(1) }.takeWhile { !it.isAfter(b) }.toList()
    fun span(from: String, to: String) = if (f.has(from)) span(LocalDate.parse(f.getString(from)), LocalDate.parse(f.getString(to))) else emptyList()
    val bled = cycle.periods(uid).flatMap { (s, e) -> span(s, e) }.toSet()
    val fertile = span("fertileFrom", "fertileTo").toSet()
    for (d in (bled + span("nextStart", "nextEnd") + fertile).filter { YearMonth.from(it) == m }.sorted())
      act("cycle", "cycle-$d", d.toString(), null, if (d in bled) JSONObject() else JSONObject()
        .put("ovulation", d.toString() == f.optString("ovulation")).put("fertile", d in fertile).put("predicted", true))
    // Gym days (GymStub keeps them): each workout, else the routine the gym plan gives the day.
    val gym = GymStub(api)
    val trained = items(coll(uid, "gym_workouts")).filter { it.getString("day").startsWith(m.toString()) }
    trained.forEach { act("gym", it.getString("id"), it.getString("day"), it.getString("name")) }
    for (d in 1..m.lengthOfMonth()) if (trained.none { it.getString("day") == m.atDay(d).toString() })
      gym.routineOn(uid, m.atDay(d)).first?.let { act("gym", "plan-${m.atDay(d)}", m.atDay(d).toString(), it.getString("name")) }
    val types = JSONArray()
    listOf(
      arrayOf("daynote", "Note", "📝", "#3B82F6"), arrayOf("countdown", "Countdown", "⏳", "#8B5CF6"),
      arrayOf("debt", "Bill", "🧾", "#F59E0B"), arrayOf("expense", "Expense", "฿", "#EF4444"),
      arrayOf("cycle", "Cycle", "💧", "#E11D48"),
      arrayOf("gym", "Gym", "🏋", "#0E7C66"),
    ).forEach { (t, l, i, col) -> types.put(JSONObject().put("type", t).put("label", l).put("icon", i).put("color", col)) }
    return ok(JSONObject().put("month", m.toString()).put("timezone", "Asia/Bangkok").put("activities", acts)
      .put("types", types).put("checklistItems", JSONArray(checklistOn(uid, m.atDay(1)))).put("holidays", holidays(m)))
  }

  /** The month's public holidays from the data file; a dated entry wins over a yearly one. */
  private fun holidays(m: YearMonth): JSONObject {
    val f = File(System.getProperty("stub.data", "stubs/server/data"), "holidays.json")
    val all = if (f.isFile) JSONObject(f.readText()) else JSONObject()
    val out = JSONObject()
    for (k in all.keys()) {
      val date = when {
        k.length == 5 -> runCatching { m.atDay(1).withMonth(k.take(2).toInt()).withDayOfMonth(k.takeLast(2).toInt()) }.getOrNull()
        else -> runCatching { LocalDate.parse(k) }.getOrNull()
      } ?: continue
      if (YearMonth.from(date) == m && (k.length > 5 || !out.has(date.toString()))) out.put(date.toString(), all.getString(k))
    }
    return out
  }

  // ── Day notes and posts ──────────────────────────────────────────────

  private fun dayNotes(c: StubCall, uid: String, date: String?): StubAnswer? {
    val notes = coll(uid, "day_notes")
    return when {
      date == null && c.method == "GET" -> {
        val limit = c.query["limit"]?.toIntOrNull() ?: 20
        ok(JSONObject().put("notes", JSONArray(items(notes).sortedByDescending { it.getString("updatedAt") }.take(limit))))
      }
      date != null && c.method == "GET" -> ok(JSONObject().put("note", nul(items(notes).firstOrNull { it.getString("noteDate") == date })))
      date != null && c.method == "PUT" -> {
        val start = day(date)
        val b = c.json
        val end = text(b, "endDate")?.let { day(it, "endDate") }
        if (end != null && (!end.isAfter(start) || end.isAfter(start.plusDays(366))))
          refuse(400, "invalid_range", "A note ends after its day and within 366 days")
        val content = b.optString("content")
        remove(notes) { it.getString("noteDate") != date }
        // An empty note is no note.
        if (content.isNotBlank()) notes.put(JSONObject().put("noteDate", date).put("content", content)
          .put("endDate", nul(end?.toString())).put("updatedAt", store.now()))
        ok()
      }
      else -> null
    }
  }

  private fun dayPosts(c: StubCall, uid: String, id: String?): StubAnswer? {
    val posts = coll(uid, "day_posts")
    return when {
      id == null && c.method == "GET" -> {
        val before = c.query["before"]
        // Newest first; a page is 20 posts, and "next" is the last one's time when more follow.
        val all = items(posts).sortedByDescending { it.getString("createdAt") + it.getString("id") }
          .filter { before == null || it.getString("createdAt") < before }
        val page = all.take(20)
        ok(JSONObject().put("posts", JSONArray(page)).put("next", nul(if (all.size > 20) page.last().getString("createdAt") else null)))
      }
      id == null && c.method == "POST" -> {
        val b = c.json
        val content = b.optString("content").trim()
        if (content.isEmpty() || content.length > 1000) refuse(400, "invalid_content", "A post is 1 to 1000 characters")
        val p = JSONObject().put("id", store.newId("dp")).put("date", day(b.optString("date")).toString())
          .put("content", content).put("createdAt", store.now())
        posts.put(p)
        ok(JSONObject().put("post", p))
      }
      id != null && c.method == "DELETE" -> { find(posts, id); remove(posts) { it.getString("id") != id }; ok() }
      else -> null
    }
  }

  // ── Checklist ────────────────────────────────────────────────────────

  /** The items that count on [d]: started by then, not ended, daily ones every day, a one-off on its day. */
  private fun checklistOn(uid: String, d: LocalDate): List<JSONObject> =
    items(coll(uid, "checklist")).filter {
      val starts = LocalDate.parse(it.getString("startsOn"))
      val ends = it.optString("endsOn").takeIf { e -> e.isNotBlank() && e != "null" }?.let(LocalDate::parse)
      !d.isBefore(starts) && (ends == null || !d.isAfter(ends)) &&
        (it.getString("repeatKind") == "daily" || d == starts)
    }.sortedBy { it.getInt("order") }

  private fun checklist(c: StubCall, uid: String, id: String?): StubAnswer? {
    val list = coll(uid, "checklist")
    val ticks = coll(uid, "checklist_ticks")
    return when {
      id == null && c.method == "GET" && c.query["date"] != null -> {
        val d = day(c.query["date"])
        val on = checklistOn(uid, d)
        val done = items(ticks).filter { t -> t.getString("date") == d.toString() && on.any { it.getString("id") == t.getString("itemId") } }
        ok(JSONObject().put("items", JSONArray(on)).put("done", JSONArray(done.map { it.getString("itemId") })))
      }
      id == null && c.method == "GET" -> {
        val from = day(c.query["from"], "from")
        val to = day(c.query["to"], "to")
        val history = JSONArray()
        var d = from
        while (!d.isAfter(to)) {
          val on = checklistOn(uid, d).map { it.getString("id") }
          val done = items(ticks).count { it.getString("date") == d.toString() && it.getString("itemId") in on }
          history.put(JSONObject().put("date", d.toString()).put("done", done).put("total", on.size))
          d = d.plusDays(1)
        }
        ok(JSONObject().put("history", history))
      }
      id == null && c.method == "POST" -> {
        val b = c.json
        val label = text(b, "label") ?: refuse(400, "invalid_label", "An item needs a label")
        val kind = b.optString("repeatKind", "daily")
        if (kind != "daily" && kind != "once") refuse(400, "invalid_repeat", "An item repeats daily or once")
        val item = JSONObject().put("id", store.newId("cl")).put("label", label.trim()).put("active", true)
          .put("repeatKind", kind).put("startsOn", day(b.optString("startsOn"), "startsOn").toString())
          .put("endsOn", JSONObject.NULL).put("order", list.length())
        list.put(item)
        ok(JSONObject().put("item", item))
      }
      // A tick: to the given state, or the other one when none is given.
      id == null && c.method == "PATCH" -> {
        val b = c.json
        val item = b.getString("itemId").also { find(list, it) }
        val d = day(b.optString("date")).toString()
        val had = items(ticks).any { it.getString("itemId") == item && it.getString("date") == d }
        val done = if (b.has("done")) b.getBoolean("done") else !had
        remove(ticks) { !(it.getString("itemId") == item && it.getString("date") == d) }
        if (done) ticks.put(JSONObject().put("itemId", item).put("date", d))
        ok(JSONObject().put("done", done))
      }
      id == null && c.method == "PUT" -> {
        val order = c.json.getJSONArray("order")
        for (i in 0 until order.length()) find(list, order.getString(i)).put("order", i)
        ok()
      }
      id != null && c.method == "PUT" -> {
        find(list, id).put("label", text(c.json, "label")?.trim() ?: refuse(400, "invalid_label", "An item needs a label"))
        ok()
      }
      id != null && c.method == "PATCH" -> {
        val item = find(list, id)
        val ends = text(c.json, "endsOn")?.let { day(it, "endsOn") }
        item.put("endsOn", nul(ends?.toString())).put("active", ends == null)
        ok(JSONObject().put("item", item))
      }
      id != null && c.method == "DELETE" -> {
        find(list, id)
        remove(list) { it.getString("id") != id }
        remove(ticks) { it.getString("itemId") != id }
        ok()
      }
      else -> null
    }
  }

  // ── Countdowns ───────────────────────────────────────────────────────

  private fun countdownFields(b: JSONObject, into: JSONObject): JSONObject {
    val name = text(b, "name") ?: refuse(400, "invalid_name", "A countdown needs a name")
    val type = b.optString("type", "until")
    if (type != "until" && type != "since") refuse(400, "invalid_type", "A countdown is until or since")
    val anchor = day(b.optString("anchorDate"), "anchorDate")
    val end = if (type == "since") text(b, "endDate")?.let { day(it, "endDate") } else null
    if (end != null && end.isBefore(anchor)) refuse(400, "invalid_range", "The end is before the date")
    return into.put("name", name.trim()).put("type", type).put("anchorDate", anchor.toString())
      .put("endDate", nul(end?.toString())).put("icon", nul(text(b, "icon"))).put("note", nul(text(b, "note")))
      .put("category", nul(text(b, "category")))
  }

  private fun countdowns(c: StubCall, uid: String, id: String?): StubAnswer? {
    val list = coll(uid, "date_calc")
    return when {
      id == null && c.method == "GET" -> ok(JSONObject().put("items", JSONArray(items(list).sortedBy { it.getInt("order") })))
      id == null && c.method == "POST" -> {
        val item = countdownFields(c.json, JSONObject().put("id", store.newId("dc")).put("order", list.length()))
        list.put(item)
        ok(JSONObject().put("item", item))
      }
      id == null && c.method == "PATCH" -> {
        val order = c.json.getJSONArray("order")
        for (i in 0 until order.length()) find(list, order.getString(i)).put("order", i)
        ok()
      }
      id != null && c.method == "PUT" -> ok(JSONObject().put("item", countdownFields(c.json, find(list, id))))
      id != null && c.method == "DELETE" -> { find(list, id); remove(list) { it.getString("id") != id }; ok() }
      else -> null
    }
  }

  // ── Expense categories and stores ────────────────────────────────────

  /** The account's categories; a new account starts with the usual ones. */
  private fun cats(uid: String): JSONArray {
    val list = coll(uid, "expense_categories")
    if (list.length() == 0 && !store.root.getJSONObject("data").getJSONObject(uid).has("_cats_made")) {
      store.root.getJSONObject("data").getJSONObject(uid).put("_cats_made", true)
      listOf(
        arrayOf("food", "Food", "🍜", "#EF4444"), arrayOf("transport", "Transport", "🚌", "#3B82F6"),
        arrayOf("fuel", "Fuel", "⛽", "#F59E0B"), arrayOf("shopping", "Shopping", "🛍", "#8B5CF6"),
        arrayOf("home", "Home", "🏠", "#10B981"), arrayOf("other", "Other", "📌", "#666666"),
      ).forEach { (slug, name, icon, col) ->
        list.put(JSONObject().put("id", store.newId("cat")).put("slug", slug).put("name", name).put("icon", icon).put("color", col))
      }
    }
    return list
  }

  private fun categories(c: StubCall, uid: String, id: String?): StubAnswer? {
    val list = cats(uid)
    return when {
      id == null && c.method == "GET" -> ok(JSONObject().put("categories", list))
      id == null && c.method == "POST" -> {
        val b = c.json
        val name = text(b, "name")?.trim() ?: refuse(400, "invalid_name", "A category needs a name")
        if (items(list).any { it.getString("name").equals(name, ignoreCase = true) }) refuse(409, "exists", "That category exists")
        val cat = JSONObject().put("id", store.newId("cat")).put("slug", name.lowercase().replace(Regex("[^a-z0-9]+"), "-"))
          .put("name", name).put("icon", text(b, "icon")?.take(2) ?: "📌").put("color", "#666666")
        list.put(cat)
        ok(JSONObject().put("category", cat))
      }
      id != null && c.method == "PATCH" -> {
        val cat = find(list, id)
        val b = c.json
        text(b, "name")?.let { cat.put("name", it.trim()) }
        text(b, "icon")?.let { cat.put("icon", it.take(2)) }
        ok(JSONObject().put("category", cat))
      }
      // Its expenses keep their amounts and lose the category.
      id != null && c.method == "DELETE" -> {
        find(list, id)
        remove(list) { it.getString("id") != id }
        items(coll(uid, "expenses")).filter { it.optString("categoryId") == id }.forEach { it.put("categoryId", JSONObject.NULL) }
        ok()
      }
      else -> null
    }
  }

  private fun stores(c: StubCall, uid: String, id: String?): StubAnswer? {
    val list = coll(uid, "expense_stores")
    return when {
      id == null && c.method == "GET" -> {
        val kept = items(list).sortedBy { it.getString("name").lowercase() }
        // Without managed=1 the names seen on expenses count too (they have no id).
        val seen = if (c.query["managed"] == "1") emptyList() else
          items(coll(uid, "expenses")).mapNotNull { text(it, "store") }.distinct()
            .filter { s -> kept.none { it.getString("name").equals(s, ignoreCase = true) } }
            .map { JSONObject().put("id", "").put("name", it) }
        ok(JSONObject().put("stores", JSONArray(kept + seen)))
      }
      id == null && c.method == "POST" -> {
        val name = text(c.json, "name")?.trim()?.take(160) ?: refuse(400, "invalid_name", "A store needs a name")
        items(list).firstOrNull { it.getString("name").equals(name, ignoreCase = true) }?.let { return ok(JSONObject().put("store", it)) }
        val s = JSONObject().put("id", store.newId("st")).put("name", name)
        list.put(s)
        ok(JSONObject().put("store", s))
      }
      id != null && c.method == "DELETE" -> { find(list, id); remove(list) { it.getString("id") != id }; ok() }
      else -> null
    }
  }

  // ── Expenses ─────────────────────────────────────────────────────────

  /** An expense's fields from a body: the expense's own keys, as the app's create and edit send them. */
  private fun expenseFields(uid: String, b: JSONObject, into: JSONObject): JSONObject {
    val amount = b.optDouble("amount", Double.NaN)
    if (amount.isNaN() || amount <= 0 || amount > 100_000_000) refuse(400, "invalid_amount", "An amount is above 0")
    val cat = text(b, "categoryId")
    if (cat != null) find(cats(uid), cat)
    into.put("spentOn", day(b.optString("spentOn"), "spentOn").toString()).put("amount", amount)
      .put("categoryId", nul(cat)).put("note", nul(text(b, "note"))).put("store", nul(text(b, "store")))
    if (b.has("spentTime")) {
      val t = text(b, "spentTime")
      if (t != null && !Regex("\\d{2}:\\d{2}").matches(t)) refuse(400, "invalid_time", "A time is HH:mm")
      into.put("spentTime", nul(t))
    }
    return into
  }

  private fun expenses(c: StubCall, uid: String, rest: List<String>): StubAnswer? {
    val list = coll(uid, "expenses")
    val id = rest.getOrNull(0)
    return when {
      id == null && c.method == "GET" -> {
        val m = ym(c.query["month"]).toString()
        ok(JSONObject().put("expenses", shown(items(list).filter { it.getString("spentOn").startsWith(m) }
          .sortedWith(compareBy({ it.getString("spentOn") }, { it.optString("spentTime") })))))
      }
      id == null && c.method == "POST" -> {
        val b = c.json
        // A queued create sent again (same client id) is the one saved before.
        text(b, "clientId")?.let { cid -> items(list).firstOrNull { it.optString("_clientId") == cid }?.let { return ok(JSONObject().put("expense", shown(it))) } }
        val e = expenseFields(uid, b, JSONObject().put("id", store.newId("ex")).put("photos", JSONArray()).put("spentTime", JSONObject.NULL))
        text(b, "clientId")?.let { e.put("_clientId", it) }
        b.optJSONObject("tripContext")?.let { e.put("tripContext", it) }
        list.put(e)
        ok(JSONObject().put("expense", shown(e)))
      }
      id == "guess" && c.method == "POST" -> guess(uid, c.json)
      id != null && rest.size == 1 && c.method == "PUT" -> ok(JSONObject().put("expense", shown(expenseFields(uid, c.json, find(list, id)))))
      id != null && rest.size == 1 && c.method == "DELETE" -> { find(list, id); remove(list) { it.getString("id") != id }; ok() }
      id != null && rest.getOrNull(1) == "files" && c.method == "POST" -> {
        val fileId = text(c.json, "fileId") ?: refuse(400, "invalid_file", "A photo needs its file id")
        find(list, id).getJSONArray("photos").put(JSONObject().put("fileId", fileId)
          .put("url", "/api/files/$fileId?size=thumb").put("originalUrl", "/api/files/$fileId"))
        ok()
      }
      id != null && rest.getOrNull(1) == "files" && c.method == "DELETE" -> {
        remove(find(list, id).getJSONArray("photos")) { it.getString("fileId") != c.query["fileId"] }
        ok()
      }
      else -> null
    }
  }

  /**
   * The guess for an expense being entered. Quick text ("coffee 60") splits into the note and
   * the amount; a note seen before brings its category, store and usual amounts (most used first);
   * otherwise a category whose name or slug is in the note. A same-amount expense already saved
   * on that day is a likely duplicate.
   */
  private fun guess(uid: String, b: JSONObject): StubAnswer {
    var note = text(b, "note")?.trim().orEmpty()
    var amount: Double? = if (b.has("amount") && !b.isNull("amount")) b.getDouble("amount") else null
    text(b, "text")?.let { t ->
      val m = Regex("^(.*?)\\s*([0-9]+(?:[.,][0-9]{1,2})?)\\s*(.*)$").find(t.trim())
      if (m != null) {
        amount = m.groupValues[2].replace(',', '.').toDouble()
        note = listOf(m.groupValues[1], m.groupValues[3]).filter { it.isNotBlank() }.joinToString(" ").trim()
      } else note = t.trim()
    }
    val past = items(coll(uid, "expenses")).filter { it.optString("note").equals(note, ignoreCase = true) && note.isNotEmpty() }
      .sortedByDescending { it.getString("spentOn") }
    val categories = items(cats(uid))
    val cat = past.firstNotNullOfOrNull { text(it, "categoryId") }
      ?: categories.firstOrNull { c -> note.isNotEmpty() && listOf(c.getString("name"), c.getString("slug")).any { note.contains(it, ignoreCase = true) } }?.getString("id")
    val pastStore = past.firstNotNullOfOrNull { text(it, "store") }
    val amounts = past.groupingBy { it.getDouble("amount") }.eachCount().entries.sortedByDescending { it.value }.take(4).map { it.key }
    val spentOn = text(b, "spentOn")
    val dup = if (spentOn != null && amount != null) items(coll(uid, "expenses")).firstOrNull {
      it.getString("spentOn") == spentOn && (it.getDouble("amount") * 100).roundToLong() == (amount!! * 100).roundToLong()
    } else null
    return ok(JSONObject().put("amount", nul(amount)).put("note", note).put("store", nul(text(b, "store") ?: pastStore))
      .put("storeGuessed", text(b, "store") == null && pastStore != null).put("categoryId", nul(cat))
      .put("amounts", JSONArray(amounts))
      .put("duplicate", nul(dup?.let { JSONObject().put("spentTime", it.opt("spentTime")).put("note", it.opt("note")).put("amount", it.getDouble("amount")) })))
  }

  // ── Debts and payments ───────────────────────────────────────────────

  private fun runsIn(d: JSONObject, month: String): Boolean {
    val from = text(d, "startMonth")
    val to = text(d, "endMonth")
    return (from == null || month >= from) && (to == null || month <= to)
  }

  private fun debtFields(b: JSONObject, into: JSONObject): JSONObject {
    val name = text(b, "name")?.trim() ?: refuse(400, "invalid_name", "A bill needs a name")
    val due = b.optInt("dueDate", 0)
    if (due !in 1..31) refuse(400, "invalid_due", "A due day is 1 to 31")
    val flexible = b.optBoolean("isFlexible")
    val amount = if (b.has("amount") && !b.isNull("amount")) b.getDouble("amount") else null
    if (!flexible && (amount == null || amount <= 0)) refuse(400, "invalid_amount", "A fixed bill needs its amount")
    val from = text(b, "startMonth")?.also { ym(it) }
    val to = text(b, "endMonth")?.also { ym(it) }
    if (from != null && to != null && to < from) refuse(400, "invalid_range", "A bill ends after it starts")
    into.put("name", name).put("dueDate", due).put("category", b.optString("category", "debt")).put("isFlexible", flexible)
      .put("amount", amount ?: 0.0).put("creditor", nul(text(b, "creditor"))).put("startMonth", nul(from)).put("endMonth", nul(to))
    if (b.has("status")) into.put("status", if (b.getString("status") == "active") "active" else "closed")
      .put("closedOn", if (b.getString("status") == "active") JSONObject.NULL else text(into, "closedOn") ?: LocalDate.now().toString())
    return into
  }

  private fun debts(c: StubCall, uid: String, rest: List<String>): StubAnswer? {
    val list = coll(uid, "debts")
    val payments = coll(uid, "debt_payments")
    val id = rest.getOrNull(0)
    return when {
      id == null && c.method == "GET" -> {
        val year = c.query["year"]?.toIntOrNull() ?: LocalDate.now().year
        ok(JSONObject().put("debts", list).put("payments", JSONArray(items(payments).filter { it.getString("month").startsWith("$year-") })))
      }
      id == null && c.method == "POST" -> {
        val d = debtFields(c.json, JSONObject().put("id", store.newId("db")).put("status", "active"))
        list.put(d)
        ok(JSONObject().put("debt", d))
      }
      id != null && rest.size == 1 && c.method == "PUT" -> ok(JSONObject().put("debt", debtFields(c.json, find(list, id))))
      id != null && rest.size == 1 && c.method == "DELETE" -> {
        find(list, id)
        remove(list) { it.getString("id") != id }
        remove(payments) { it.getString("debtId") != id }
        ok()
      }
      // A month's payment: an amount sets it (0 undoes it); no amount turns the month paid at the
      // bill's amount, or back to unpaid when it was paid.
      id != null && rest.getOrNull(1) == "payment" && c.method == "POST" -> {
        val d = find(list, id)
        val b = c.json
        val month = text(b, "month")?.let { ym(it).toString() } ?: YearMonth.now().toString()
        val had = items(payments).firstOrNull { it.getString("debtId") == id && it.getString("month") == month }
        remove(payments) { !(it.getString("debtId") == id && it.getString("month") == month) }
        val amount = when {
          b.has("amount") && !b.isNull("amount") -> b.getDouble("amount").takeIf { it > 0 }
          had != null -> null
          else -> d.getDouble("amount")
        }
        if (amount != null) payments.put(JSONObject().put("id", store.newId("pay")).put("debtId", id).put("month", month)
          .put("amount", amount).put("paidAt", store.now()))
        ok(JSONObject().put("paid", amount != null))
      }
      else -> null
    }
  }

  // ── Split bills and bill friends ─────────────────────────────────────

  private fun billFields(uid: String, b: JSONObject, into: JSONObject): JSONObject {
    val title = text(b, "title")?.trim() ?: refuse(400, "invalid_title", "A bill needs a title")
    val spentOn = day(b.optString("spentOn"), "spentOn")
    val peopleIn = b.optJSONArray("people") ?: JSONArray()
    if (peopleIn.length() !in 1..24) refuse(400, "invalid_people", "A bill has 1 to 24 people")
    val before = items(into.optJSONArray("people") ?: JSONArray())
    val people = JSONArray()
    for (p in items(peopleIn)) {
      val kept = text(p, "id")?.let { pid -> before.firstOrNull { it.getString("id") == pid } }
      val paidAt = when {
        !p.has("paid") || p.isNull("paid") -> kept?.opt("paidAt") ?: JSONObject.NULL
        p.getBoolean("paid") -> kept?.opt("paidAt")?.takeIf { it != JSONObject.NULL } ?: store.now()
        else -> JSONObject.NULL
      }
      val friend = text(p, "friendId")?.let { fid -> items(coll(uid, "bill_friends")).firstOrNull { it.getString("id") == fid } }
      people.put(JSONObject().put("id", kept?.getString("id") ?: store.newId("bp")).put("name", text(p, "name") ?: "?")
        .put("colour", p.optString("colour", "blue")).put("friendId", nul(friend?.getString("id")))
        .put("photoUrl", friend?.opt("photoUrl") ?: JSONObject.NULL).put("paidAt", paidAt))
    }
    val lines = JSONArray()
    for (l in items(b.optJSONArray("items") ?: JSONArray())) {
      val amount = l.optDouble("amount", Double.NaN)
      if (amount.isNaN() || amount < 0) refuse(400, "invalid_amount", "A line's amount is 0 or more")
      val who = l.optJSONArray("people") ?: JSONArray()
      lines.put(JSONObject().put("id", store.newId("bl")).put("label", l.optString("label")).put("amount", amount)
        .put("qty", l.optInt("qty", 1)).put("personIds", JSONArray((0 until who.length()).mapNotNull {
          people.optJSONObject(who.getInt(it))?.getString("id")
        })))
    }
    return into.put("title", title).put("spentOn", spentOn.toString()).put("note", nul(text(b, "note")))
      .put("promptpay", nul(text(b, "promptpay"))).put("receiptFileId", nul(text(b, "receiptFileId")))
      .put("receiptUrl", nul(text(b, "receiptFileId")?.let { "/api/files/$it" }))
      .put("people", people).put("items", lines).put("version", into.optInt("version", 0) + 1)
  }

  private fun bills(c: StubCall, me: JSONObject, rest: List<String>): StubAnswer? {
    val uid = me.getString("userId")
    val list = coll(uid, "bills")
    val id = rest.getOrNull(0)
    return when {
      id == null && c.method == "GET" -> ok(JSONObject().put("bills", JSONArray(items(list).sortedByDescending { it.getString("spentOn") })))
      id == null && c.method == "POST" -> {
        val bill = billFields(uid, c.json, JSONObject().put("id", store.newId("bill")).put("shareToken", store.secret(12))
          .put("payments", JSONArray()))
        c.json.optJSONObject("tripContext")?.let { bill.put("tripContext", it) }
        list.put(bill)
        ok(JSONObject().put("bill", bill))
      }
      id != null && rest.size == 1 && c.method == "PUT" -> ok(JSONObject().put("bill", billFields(uid, c.json, find(list, id))))
      id != null && rest.size == 1 && c.method == "DELETE" -> { find(list, id); remove(list) { it.getString("id") != id }; ok() }
      // A cash payment a friend told of: approving it marks that person paid.
      id != null && rest.getOrNull(1) == "cash" && c.method == "POST" -> {
        val bill = find(list, id)
        val b = c.json
        val pay = items(bill.getJSONArray("payments")).firstOrNull { it.getString("id") == b.optString("paymentId") }
          ?: refuse(404, "not_found", "No such payment")
        if (pay.getString("status") != "pending") refuse(409, "settled", "That payment was settled")
        val approve = b.optString("action") == "approve" || b.optBoolean("approve")
        pay.put("status", if (approve) "approved" else "rejected")
        if (approve) items(bill.getJSONArray("people")).firstOrNull { it.getString("id") == pay.getString("personId") }
          ?.put("paidAt", store.now())
        bill.put("version", bill.getInt("version") + 1)
        ok(JSONObject().put("bill", bill))
      }
      else -> null
    }
  }

  private fun friends(c: StubCall, uid: String, id: String?): StubAnswer? {
    val list = coll(uid, "bill_friends")
    return when {
      id == null && c.method == "GET" -> ok(JSONObject().put("friends", list))
      id == null && c.method == "POST" -> {
        val name = text(c.json, "name")?.trim() ?: refuse(400, "invalid_name", "A friend needs a name")
        val f = JSONObject().put("id", store.newId("bf")).put("name", name).put("colour", c.json.optString("colour", "blue"))
          .put("photoUrl", JSONObject.NULL)
        list.put(f)
        ok(JSONObject().put("friend", f))
      }
      id != null && c.method == "PUT" -> {
        val f = find(list, id)
        val b = c.json
        text(b, "name")?.let { f.put("name", it.trim()) }
        text(b, "colour")?.let { f.put("colour", it) }
        if (b.has("photoFileId")) f.put("photoUrl", nul(text(b, "photoFileId")?.let { "/api/files/$it" }))
        ok(JSONObject().put("friend", f))
      }
      id != null && c.method == "DELETE" -> { find(list, id); remove(list) { it.getString("id") != id }; ok() }
      else -> null
    }
  }

  // ── Payment receivers and finance preferences ────────────────────────

  private fun receivers(c: StubCall, uid: String): StubAnswer? {
    val list = coll(uid, "payment_receivers")
    val id = c.query["id"]
    when {
      c.method == "GET" -> Unit
      c.method == "POST" -> {
        val b = c.json
        val pp = text(b, "promptpay")?.filter { it.isDigit() } ?: ""
        if (pp.length != 10 && pp.length != 13) refuse(400, "invalid_promptpay", "A PromptPay id is a 10-digit phone or a 13-digit id")
        val first = list.length() == 0
        if (b.optBoolean("isDefault") || first) items(list).forEach { it.put("isDefault", false) }
        list.put(JSONObject().put("id", store.newId("rc")).put("promptpay", pp)
          .put("label", text(b, "label") ?: pp).put("isDefault", b.optBoolean("isDefault") || first))
      }
      c.method == "PATCH" && id != null -> { find(list, id); items(list).forEach { it.put("isDefault", it.getString("id") == id) } }
      c.method == "DELETE" && id != null -> {
        val gone = find(list, id)
        remove(list) { it.getString("id") != id }
        // The first one left becomes the default when the default goes.
        if (gone.getBoolean("isDefault") && list.length() > 0) list.getJSONObject(0).put("isDefault", true)
      }
      else -> return null
    }
    return ok(JSONObject().put("receivers", list))
  }

  private fun financePrefs(c: StubCall, uid: String): StubAnswer? {
    val prefs = coll(uid, "finance_prefs")
    if (prefs.length() == 0) prefs.put(JSONObject().put("autoBillExpense", true))
    val p = prefs.getJSONObject(0)
    return when (c.method) {
      "GET" -> ok(p)
      "PUT" -> ok(p.put("autoBillExpense", c.json.getBoolean("autoBillExpense")))
      else -> null
    }
  }
}
