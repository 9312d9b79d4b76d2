/*
 * The things endpoints of the stub server (web.example /api/...): the asset register with its
 * photos, documents, accessories, service records, linked purchases and loan; vehicles (assets of
 * the category "vehicles") with their odometer readings, tagged fuel, service and wash expenses and
 * the figures worked out from them (km, km/L, cost per km, months, segments, today's travel from
 * the GPS fixes and the vehicle in use); investment holdings and their trades; contacts; passes
 * (a share of my library that members join for a term, with a GB limit) and the marketplace where
 * a pass is listed. Each account's data lives in its own collections: "assets", "vehicles" (also
 * read by GpsStub), "odometer", "expense_vehicle", "holdings", "trades", "contacts", "passes" (with
 * their members, pinned items, reports and listing); expenses, their categories and debts are
 * CalendarStub's, songs, playlists and movies MusicStub's. Market quotes and fuel prices are
 * outside data: the file stubs/data/outside.json (-Dstub.outside points elsewhere), read on each
 * request. No payment runs here: members join when the owner adds them, and the marketplace's
 * billing answers that buying is not available.
 */
package app.renvatia.stub

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class ThingsStub(api: StubApi) : StubArea(api) {

  override fun authed(c: StubCall, me: JSONObject): StubAnswer? {
    val uid = me.getString("userId")
    val seg = c.path.removePrefix("/api/").split('/')
    return when (seg[0]) {
      "assets" -> assets(c, uid, seg.drop(1))
      "vehicles" -> vehicles(c, me, seg.drop(1))
      "expenses" -> if (seg.size == 3 && seg[2] == "vehicle") tag(c, uid, seg[1]) else null
      "holdings" -> holdings(c, uid, seg.drop(1))
      "contacts" -> contacts(c, uid, seg.getOrNull(1))
      "passes" -> passes(c, me, seg.drop(1))
      "marketplace" -> marketplace(c, me, seg.drop(1))
      else -> null
    }
  }

  private fun coll(uid: String, name: String) = store.coll(uid, name)
  private fun find(a: JSONArray, id: String?, what: String = "item") =
    items(a).firstOrNull { it.optString("id") == id } ?: refuse(404, "not_found", "No such $what")
  private fun remove(a: JSONArray, drop: (JSONObject) -> Boolean): Boolean {
    var any = false
    for (i in a.length() - 1 downTo 0) if (drop(a.getJSONObject(i))) { a.remove(i); any = true }
    return any
  }
  private fun text(b: JSONObject, key: String): String? =
    if (!b.has(key) || b.isNull(key)) null else b.optString(key).trim().takeIf { it.isNotEmpty() }
  private fun num(b: JSONObject, key: String): Double? =
    if (!b.has(key) || b.isNull(key)) null else b.optDouble(key).takeIf { !it.isNaN() }
  private fun day(s: String?, what: String): String? = s?.let {
    runCatching { LocalDate.parse(it.take(10)).toString() }.getOrNull() ?: refuse(400, "invalid_$what", "A $what is yyyy-MM-dd")
  }
  private fun nul(v: Any?): Any = v ?: JSONObject.NULL
  private fun fileUrl(fileId: String) = "/api/files/$fileId?size=thumb"
  private fun today(): LocalDate = LocalDate.now()

  // ── Outside data: market quotes and fuel prices ──────────────────────

  private fun outside(): JSONObject? =
    File(System.getProperty("stub.outside") ?: "stubs/data/outside.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) }

  /** A fuel grade's price per litre on [day]: the feed's closes end today, one a day before it. */
  private fun fuelPrice(grade: String, day: LocalDate): Double? {
    val g = outside()?.optJSONArray("ptt")?.let { items(it) }?.firstOrNull { it.getString("id") == grade } ?: return null
    val closes = g.getJSONArray("closes")
    val back = ChronoUnit.DAYS.between(day, today()).toInt().coerceAtLeast(0)
    return closes.getDouble((closes.length() - 1 - back).coerceAtLeast(0))
  }

  /** A symbol's last close in [currency] (through the feed's rates per US dollar), or null. */
  private fun quote(symbol: String?, currency: String): Double? {
    val o = outside() ?: return null
    val q = items(o.getJSONArray("quotes")).firstOrNull { it.getString("symbol").equals(symbol, ignoreCase = true) } ?: return null
    val closes = q.getJSONArray("closes")
    val rates = o.getJSONObject("rates")
    val from = rates.optDouble(q.getString("currency"), Double.NaN)
    val to = rates.optDouble(currency, Double.NaN)
    if (from.isNaN() || to.isNaN()) return null
    return closes.getDouble(closes.length() - 1) / from * to
  }

  // ── Assets ───────────────────────────────────────────────────────────

  private fun assets(c: StubCall, uid: String, rest: List<String>): StubAnswer? {
    val list = coll(uid, "assets")
    val id = rest.getOrNull(0)
    val sub = rest.getOrNull(1)
    return when {
      id == null && c.method == "GET" -> ok(JSONObject().put("assets", JSONArray(items(list).map { assetOut(uid, it) })))
      id == null && c.method == "POST" -> {
        val n = items(list).size + 1
        val a = JSONObject().put("id", store.newId("as")).put("code", "A-%03d".format(n))
          .put("images", JSONArray()).put("documents", JSONArray()).put("accessories", JSONArray())
          .put("maintenance", JSONArray()).put("links", JSONArray()).put("createdAt", store.now())
        assetFields(uid, c.json, a)
        list.put(a)
        ok(JSONObject().put("asset", assetOut(uid, a)))
      }
      id == "maintenance" && c.method == "GET" -> ok(JSONObject().put("records", JSONArray(items(list).flatMap { a ->
        items(a.getJSONArray("maintenance")).map { JSONObject(it.toString()).put("assetId", a.getString("id")) }
      })))
      id == "loan-plans" && c.method == "GET" -> ok(JSONObject().put("plans", JSONArray(items(coll(uid, "debts")).map { d ->
        JSONObject().put("id", d.getString("id")).put("name", d.getString("name")).put("creditor", d.opt("creditor") ?: JSONObject.NULL)
          .put("monthly", d.optDouble("amount", 0.0)).put("status", d.optString("status", "active"))
      })))
      id != null && sub == null && c.method == "PUT" -> {
        val a = find(list, id, "asset")
        assetFields(uid, c.json, a)
        ok(JSONObject().put("asset", assetOut(uid, a)))
      }
      id != null && sub == null && c.method == "DELETE" -> {
        find(list, id, "asset")
        remove(list) { it.getString("id") == id }
        remove(coll(uid, "vehicles")) { it.getString("id") == id }
        remove(coll(uid, "odometer")) { it.getString("assetId") == id }
        ok()
      }
      id != null && sub != null -> assetPart(c, uid, find(list, id, "asset"), sub)
      else -> null
    }
  }

  /** An asset's fields from a create or edit body; a vehicle's profile follows its asset. */
  private fun assetFields(uid: String, b: JSONObject, a: JSONObject) {
    val name = text(b, "name") ?: refuse(400, "invalid_name", "An asset needs a name")
    a.put("name", name)
    for (k in listOf("category", "brand", "model", "location", "description", "serialNumber", "condition", "notes"))
      if (b.has(k)) a.put(k, nul(text(b, k)))
    for (k in listOf("currentValue", "currentOdometer", "depreciationRate")) if (b.has(k)) a.put(k, nul(num(b, k)))
    num(b, "purchasePrice")?.let { if (it < 0) refuse(400, "invalid_price", "A price is 0 or more"); a.put("purchasePrice", it) }
    if (b.has("purchaseDate")) a.put("purchaseDate", nul(day(text(b, "purchaseDate"), "purchaseDate")))
    if (b.has("warrantyUntil")) a.put("warrantyUntil", nul(day(text(b, "warrantyUntil"), "warrantyUntil")))
    text(b, "status")?.let {
      if (it !in setOf("active", "maintenance", "stored", "disposed")) refuse(400, "invalid_status", "No such status")
      a.put("status", it)
    }
    if (!a.has("status")) a.put("status", "active")
    b.optJSONArray("tags")?.let { t -> a.put("tags", JSONArray((0 until t.length()).map { t.getString(it).trim() }.filter { it.isNotEmpty() }.distinct())) }
    if (b.has("soldOn")) {
      a.put("soldOn", nul(day(text(b, "soldOn"), "soldOn")))
      a.put("soldPrice", if (a.isNull("soldOn")) JSONObject.NULL else nul(num(b, "soldPrice")))
    }
    if (a.optString("category") == "vehicles") {
      val vs = coll(uid, "vehicles")
      val v = items(vs).firstOrNull { it.getString("id") == a.getString("id") }
        ?: JSONObject().put("id", a.getString("id")).put("kind", "motorcycle").put("fuelGrade", "gsh95")
          .put("aliases", JSONArray()).also { vs.put(it) }
      v.put("name", name).put("archived", a.getString("status") == "disposed" || !a.isNull("soldOn"))
      text(b, "kind")?.let { v.put("kind", it) }
    }
  }

  /** The asset's parts: images, documents, accessories, service records, linked purchases, loan. */
  private fun assetPart(c: StubCall, uid: String, a: JSONObject, sub: String): StubAnswer? {
    val b = c.json
    val q = c.query
    fun record(key: String, idKey: String): StubAnswer {
      if (!remove(a.getJSONArray(key)) { it.getString("id") == q[idKey] }) refuse(404, "not_found", "No such record")
      return ok()
    }
    return when {
      sub == "images" && c.method == "POST" -> {
        val fileId = text(b, "fileId") ?: refuse(400, "invalid_file", "An image needs its file id")
        val img = JSONObject().put("id", store.newId("im")).put("fileId", fileId).put("url", fileUrl(fileId))
        val acc = text(b, "accessoryId")
        (if (acc == null) a else find(a.getJSONArray("accessories"), acc, "accessory").also { if (!it.has("images")) it.put("images", JSONArray()) })
          .getJSONArray("images").put(img)
        ok(JSONObject().put("image", img))
      }
      // An image of the asset or of one of its accessories.
      sub == "images" && c.method == "DELETE" -> {
        val gone = remove(a.getJSONArray("images")) { it.getString("id") == q["imageId"] } or
          items(a.getJSONArray("accessories")).any { acc -> acc.optJSONArray("images")?.let { im -> remove(im) { it.getString("id") == q["imageId"] } } == true }
        if (!gone) refuse(404, "not_found", "No such image")
        ok()
      }
      sub == "documents" && c.method == "POST" -> {
        val fileId = text(b, "fileId") ?: refuse(400, "invalid_file", "A document needs its file id")
        val f = items(coll(uid, "files")).firstOrNull { it.getString("id") == fileId }
        val d = JSONObject().put("id", store.newId("doc")).put("fileId", fileId).put("kind", text(b, "kind") ?: "other")
          .put("name", f?.optString("name") ?: fileId).put("mime", nul(f?.optString("mime"))).put("url", "/api/files/$fileId")
        a.getJSONArray("documents").put(d)
        ok(JSONObject().put("document", d))
      }
      sub == "documents" && c.method == "DELETE" -> record("documents", "documentId")
      sub == "accessories" && c.method == "POST" -> {
        val acc = JSONObject().put("id", store.newId("ac")).put("name", text(b, "name") ?: refuse(400, "invalid_name", "An accessory needs a name"))
          .put("boughtOn", nul(day(text(b, "boughtOn"), "boughtOn"))).put("cost", num(b, "cost") ?: 0.0)
          .put("description", nul(text(b, "description"))).put("images", JSONArray())
        a.getJSONArray("accessories").put(acc)
        ok(JSONObject().put("accessory", acc))
      }
      sub == "accessories" && c.method == "DELETE" -> {
        record("accessories", "recordId")
        remove(a.getJSONArray("links")) { it.optString("accessoryId") == q["recordId"] }
        ok()
      }
      sub == "maintenance" && c.method == "POST" -> {
        val m = JSONObject().put("id", store.newId("mt")).put("type", nul(text(b, "type")))
          .put("servicedOn", nul(day(text(b, "servicedOn"), "servicedOn"))).put("cost", num(b, "cost") ?: 0.0)
          .put("description", nul(text(b, "description"))).put("odometer", nul(num(b, "odometer")))
          .put("nextDue", nul(day(text(b, "nextDue"), "nextDue")))
        if (m.isNull("type") && m.isNull("description")) refuse(400, "invalid_record", "A service record needs a type or a note")
        a.getJSONArray("maintenance").put(m)
        ok(JSONObject().put("record", m))
      }
      sub == "maintenance" && c.method == "DELETE" -> record("maintenance", "recordId")
      // A purchase (an expense) counted for the asset or one of its accessories.
      sub == "expenses" && c.method == "POST" -> {
        val ex = text(b, "expenseId") ?: refuse(400, "invalid_expense", "A link needs an expense")
        find(coll(uid, "expenses"), ex, "expense")
        val acc = text(b, "accessoryId")?.also { find(a.getJSONArray("accessories"), it, "accessory") }
        remove(a.getJSONArray("links")) { it.getString("expenseId") == ex }
        a.getJSONArray("links").put(JSONObject().put("expenseId", ex).put("accessoryId", nul(acc)))
        ok()
      }
      sub == "expenses" && c.method == "DELETE" -> {
        val acc = q["accessoryId"]
        if (!remove(a.getJSONArray("links")) { it.getString("expenseId") == q["expenseId"] && (acc == null || it.optString("accessoryId") == acc) })
          refuse(404, "not_found", "No such purchase")
        ok()
      }
      sub == "loan" && c.method == "PUT" -> {
        val debt = text(b, "debtId")?.also { find(coll(uid, "debts"), it, "debt") }
        a.put("loanDebtId", nul(debt)).put("loanNone", debt == null)
        ok(JSONObject().put("asset", assetOut(uid, a)))
      }
      else -> null
    }
  }

  private val electronics = setOf("phone", "tablet", "computer", "smartwatch", "appliance")

  /** An asset as the app reads it, its value, costs, dues, purchases and loan worked out. */
  private fun assetOut(uid: String, a: JSONObject): JSONObject {
    val o = shown(a)
    o.put("displayCode", a.getString("code"))
    val price = a.optDouble("purchasePrice", 0.0)
    val category = a.optString("category").takeIf { !a.isNull("category") } ?: "other"
    val auto = a.isNull("depreciationRate") || !a.has("depreciationRate")
    val rate = if (auto) DEPRECIATION[category] ?: 10.0 else a.getDouble("depreciationRate")
    o.put("depreciationRate", rate).put("depreciationAuto", auto)
    // The book value falls by the rate each year from the purchase date.
    fun bookValue(at: LocalDate): Double {
      val bought = a.optString("purchaseDate").takeIf { !a.isNull("purchaseDate") && it.isNotEmpty() }?.let(LocalDate::parse) ?: return price
      val years = ChronoUnit.DAYS.between(bought, at).coerceAtLeast(0) / 365.25
      return price * (1 - rate / 100).pow(years)
    }
    val value = if (a.isNull("currentValue") || !a.has("currentValue")) bookValue(today()) else a.getDouble("currentValue")
    o.put("currentValue", Math.round(value * 100) / 100.0)
    if (a.isNull("warrantyUntil") || !a.has("warrantyUntil")) {
      val auto1y = category in electronics && a.has("purchaseDate") && !a.isNull("purchaseDate")
      o.put("warrantyUntil", if (auto1y) LocalDate.parse(a.getString("purchaseDate")).plusYears(1).toString() else JSONObject.NULL)
      o.put("warrantyAuto", auto1y)
    }
    // Vehicle ledger: tagged fuel, service and wash expenses.
    val ledger = if (category == "vehicles") entries(uid, a.getString("id")) else emptyList()
    fun spent(kind: String) = ledger.filter { it.getString("kind") == kind }.sumOf { it.getDouble("amount") }
    val costs = JSONObject().put("service", spent("service")).put("fuel", spent("fuel")).put("wash", spent("wash"))
      .put("services", JSONArray(ledger.filter { it.getString("kind") == "service" }.map { expenseOut(uid, findExpense(uid, it.getString("id"))!!) }))
    o.put("costs", costs)
    val readings = if (category == "vehicles") points(uid, a.getString("id")).maxOfOrNull { it.second } else null
    o.put("currentOdometer", nul(listOfNotNull(readings, num(a, "currentOdometer")).maxOrNull()))
    // Purchases linked to it, and expenses that look like its purchases.
    val links = items(a.getJSONArray("links"))
    o.put("purchases", JSONArray(links.mapNotNull { l ->
      findExpense(uid, l.getString("expenseId"))?.let { expenseOut(uid, it).put("accessoryId", l.opt("accessoryId")).put("covered", JSONObject.NULL).put("auto", false) }
    }))
    val linked = items(coll(uid, "assets")).flatMap { items(it.getJSONArray("links")) }.map { it.getString("expenseId") }.toSet()
    val names = listOf(null to a.getString("name")) + items(a.getJSONArray("accessories")).map { it.getString("id") to it.getString("name") }
    o.put("suggestions", JSONArray(items(coll(uid, "expenses")).filter { it.getString("id") !in linked }.mapNotNull { e ->
      val said = listOfNotNull(e.optString("note").takeIf { !e.isNull("note") }, e.optString("store").takeIf { !e.isNull("store") }).joinToString(" ").lowercase()
      names.lastOrNull { (_, n) -> n.length >= 3 && n.lowercase() in said }?.let { (acc, _) -> expenseOut(uid, e).put("accessoryId", nul(acc)) }
    }))
    val extra = links.mapNotNull { findExpense(uid, it.getString("expenseId"))?.optDouble("amount") }.sum()
    val upkeep = items(a.getJSONArray("maintenance")).sumOf { it.optDouble("cost", 0.0) } +
      items(a.getJSONArray("accessories")).sumOf { it.optDouble("cost", 0.0) }
    o.put("totalCost", price + extra + upkeep + ledger.sumOf { it.getDouble("amount") })
    // A month's running cost over the last year, and the value lost a month.
    val yearAgo = today().minusYears(1).toString()
    val running = (ledger.filter { it.getString("day") > yearAgo }.sumOf { it.getDouble("amount") } +
      items(a.getJSONArray("maintenance")).filter { it.optString("servicedOn") > yearAgo }.sumOf { it.optDouble("cost", 0.0) }) / 12
    val live = a.getString("status") != "disposed" && (a.isNull("soldOn") || !a.has("soldOn"))
    val dep = if (live) value * rate / 100 / 12 else 0.0
    o.put("monthlyCost", JSONObject().put("running", running).put("depreciation", dep).put("total", if (live) running + dep else 0.0))
    val sold = a.optString("soldOn").takeIf { a.has("soldOn") && !a.isNull("soldOn") }
    o.put("saleGain", if (sold != null && a.has("soldPrice") && !a.isNull("soldPrice")) a.getDouble("soldPrice") - bookValue(LocalDate.parse(sold)) else JSONObject.NULL)
    o.put("renewals", JSONArray())
    a.optString("loanDebtId").takeIf { a.has("loanDebtId") && !a.isNull("loanDebtId") }?.let { debtId ->
      items(coll(uid, "debts")).firstOrNull { it.getString("id") == debtId }?.let { d ->
        val paid = items(coll(uid, "debt_payments")).filter { it.getString("debtId") == debtId }
        o.put("loan", JSONObject().put("debtId", debtId).put("name", d.getString("name")).put("creditor", d.opt("creditor") ?: JSONObject.NULL)
          .put("monthly", d.optDouble("amount", 0.0)).put("dueDay", d.optInt("dueDate")).put("status", d.optString("status", "active"))
          .put("closedOn", d.opt("closedOn") ?: JSONObject.NULL).put("paidCount", paid.size).put("paidTotal", paid.sumOf { it.getDouble("amount") })
          .put("lastMonth", nul(paid.maxOfOrNull { it.getString("month") })).put("auto", false))
      }
    }
    o.put("loanNone", a.optBoolean("loanNone"))
    o.remove("links"); o.remove("code"); o.remove("loanDebtId")
    return o
  }

  private fun findExpense(uid: String, id: String) = items(coll(uid, "expenses")).firstOrNull { it.getString("id") == id }

  private fun expenseOut(uid: String, e: JSONObject): JSONObject {
    val cat = items(coll(uid, "expense_categories")).firstOrNull { it.getString("id") == e.optString("categoryId") }
    return JSONObject().put("id", e.getString("id")).put("spentOn", e.getString("spentOn")).put("amount", e.getDouble("amount"))
      .put("note", e.opt("note") ?: JSONObject.NULL).put("store", e.opt("store") ?: JSONObject.NULL)
      .put("category", nul(cat?.getString("name")))
  }

  // ── Vehicles ─────────────────────────────────────────────────────────

  /** A cost category's kind by its slug: fuel, service (repairs too) or wash; null for the rest. */
  private fun costKind(cat: JSONObject?): String? {
    val slug = cat?.optString("slug").orEmpty()
    return when {
      "fuel" in slug || "gas" in slug -> "fuel"
      "service" in slug || "repair" in slug || "maintenance" in slug -> "service"
      "wash" in slug -> "wash"
      else -> null
    }
  }

  private fun kindOf(uid: String, e: JSONObject): String? =
    costKind(items(coll(uid, "expense_categories")).firstOrNull { it.getString("id") == e.optString("categoryId") })

  private fun tagOf(uid: String, expenseId: String) = items(coll(uid, "expense_vehicle")).firstOrNull { it.getString("expenseId") == expenseId }

  /** A vehicle's ledger, oldest first: its tagged expenses with their kind, odometer and litres. */
  private fun entries(uid: String, vid: String): List<JSONObject> {
    val grade = items(coll(uid, "vehicles")).firstOrNull { it.getString("id") == vid }?.optString("fuelGrade") ?: "gsh95"
    val tags = items(coll(uid, "expense_vehicle")).filter { it.optString("assetId") == vid }.associateBy { it.getString("expenseId") }
    return items(coll(uid, "expenses")).filter { it.getString("id") in tags }.sortedBy { it.getString("spentOn") }.map { e ->
      val t = tags.getValue(e.getString("id"))
      val kind = kindOf(uid, e) ?: "fuel"
      val price = if (kind == "fuel") fuelPrice(grade, LocalDate.parse(e.getString("spentOn"))) else null
      JSONObject().put("id", e.getString("id")).put("day", e.getString("spentOn")).put("amount", e.getDouble("amount"))
        .put("note", e.opt("note") ?: JSONObject.NULL).put("store", e.opt("store") ?: JSONObject.NULL).put("kind", kind)
        .put("auto", t.optBoolean("auto")).put("odometer", t.opt("odometer") ?: JSONObject.NULL).put("full", t.optBoolean("fullTank"))
        .put("litres", t.opt("litres") ?: JSONObject.NULL).put("price", nul(price))
        .put("estLitres", nul(price?.let { Math.round(e.getDouble("amount") / it * 100) / 100.0 }))
    }
  }

  /** Odometer points of a vehicle, oldest first: its readings and the odometer of its tagged fills. */
  private fun points(uid: String, vid: String): List<Pair<String, Double>> =
    (items(coll(uid, "odometer")).filter { it.getString("assetId") == vid }.map { it.getString("at").take(10) to it.getDouble("km") } +
      entries(uid, vid).filter { !it.isNull("odometer") }.map { it.getString("day") to it.getDouble("odometer") }).sortedBy { it.first }

  private fun litres(e: JSONObject): Double = if (!e.isNull("litres")) e.getDouble("litres") else e.optDouble("estLitres", 0.0).takeIf { !it.isNaN() } ?: 0.0

  /** A vehicle's profile with its figures: km, km/L (full tank to full tank, else overall), costs. */
  private fun vehicleOut(uid: String, v: JSONObject): Pair<JSONObject, JSONObject> {
    val vid = v.getString("id")
    val asset = items(coll(uid, "assets")).firstOrNull { it.getString("id") == vid }
    val ledger = entries(uid, vid)
    val fuel = ledger.filter { it.getString("kind") == "fuel" }
    val pts = points(uid, vid)
    val km = if (pts.size >= 2) pts.maxOf { it.second } - pts.minOf { it.second } else 0.0
    val fills = fuel.filter { it.optBoolean("full") && !it.isNull("odometer") }
    val segments = fuel.filter { !it.isNull("odometer") }.zipWithNext { a, b ->
      val d = b.getDouble("odometer") - a.getDouble("odometer")
      val l = litres(b)
      JSONObject().put("from", a.getString("day")).put("to", b.getString("day")).put("km", d).put("source", "odometer")
        .put("litres", l).put("kmPerL", if (l > 0) d / l else JSONObject.NULL)
    }
    val allLitres = fuel.sumOf { litres(it) }
    val (kmPerL, method) = when {
      // The litres put in after the first full tank, up to the last one, burnt the km between them.
      fills.size >= 2 -> {
        val l = fuel.subList(fuel.indexOf(fills.first()) + 1, fuel.indexOf(fills.last()) + 1).sumOf { litres(it) }
        (if (l > 0) (fills.last().getDouble("odometer") - fills.first().getDouble("odometer")) / l else null) to "full-tank"
      }
      // Overall: the last fill is not burnt yet.
      km > 0 && allLitres > 0 -> km / ((allLitres - litres(fuel.last())).takeIf { it > 0 } ?: allLitres) to "rolling"
      else -> null to null
    }
    val fuelBaht = fuel.sumOf { it.getDouble("amount") }
    val total = ledger.sumOf { it.getDouble("amount") }
    val month = YearMonth.now().toString()
    val odoNow = listOfNotNull(pts.maxOfOrNull { it.second }, asset?.let { num(it, "currentOdometer") }).maxOrNull()
    val months = ledger.groupBy { it.getString("day").take(7) }.toSortedMap().map { (m, es) ->
      val inMonth = pts.filter { it.first.startsWith(m) }
      fun sum(k: String) = es.filter { it.getString("kind") == k }.sumOf { it.getDouble("amount") }
      JSONObject().put("month", m).put("fuel", sum("fuel")).put("service", sum("service")).put("wash", sum("wash"))
        .put("km", if (inMonth.size >= 2) inMonth.maxOf { it.second } - inMonth.minOf { it.second } else 0.0)
    }.takeLast(12)
    val out = JSONObject().put("id", vid).put("code", asset?.optString("code") ?: vid).put("name", v.optString("name"))
      .put("brand", asset?.opt("brand") ?: JSONObject.NULL).put("model", asset?.opt("model") ?: JSONObject.NULL)
      .put("kind", v.optString("kind", "motorcycle")).put("fuelGrade", v.optString("fuelGrade", "gsh95"))
      .put("tankL", v.opt("tankL") ?: JSONObject.NULL).put("aliases", v.optJSONArray("aliases") ?: JSONArray())
      .put("archived", v.optBoolean("archived"))
      .put("imageUrl", nul(asset?.getJSONArray("images")?.let { if (it.length() > 0) it.getJSONObject(0).getString("url") else null }))
      .put("kmPerL", nul(kmPerL)).put("method", nul(method))
      .put("bahtPerKm", nul(fuelBaht.takeIf { km > 0 }?.div(km))).put("costPerKm", nul(total.takeIf { km > 0 }?.div(km)))
      .put("km", km).put("kmSource", if (pts.size >= 2) "readings" else JSONObject.NULL).put("fills", fuel.size)
      .put("monthBaht", ledger.filter { it.getString("day").startsWith(month) }.sumOf { it.getDouble("amount") })
      .put("totalBaht", total).put("odometerNow", nul(odoNow))
      .put("readings", items(coll(uid, "odometer")).count { it.getString("assetId") == vid })
      .put("serviceKm", v.opt("serviceKm") ?: JSONObject.NULL)
    fuel.lastOrNull()?.let { out.put("lastFill", JSONObject().put("day", it.getString("day")).put("amount", it.getDouble("amount"))) }
    // The service due: km since the last service (its odometer, else the reading by its day).
    val every = v.optDouble("serviceKm", 0.0).takeIf { !v.isNull("serviceKm") && it > 0 }
    val lastService = ledger.lastOrNull { it.getString("kind") == "service" }
    if (every != null && lastService != null && odoNow != null) {
      val at = if (!lastService.isNull("odometer")) lastService.getDouble("odometer")
        else pts.lastOrNull { it.first <= lastService.getString("day") }?.second ?: pts.firstOrNull()?.second ?: odoNow
      out.put("service", JSONObject().put("lastDay", lastService.getString("day")).put("kmSince", odoNow - at)
        .put("everyKm", every).put("dueInKm", every - (odoNow - at)))
    }
    val stats = JSONObject().put("fills", fuel.size).put("litres", allLitres).put("fuelBaht", fuelBaht).put("km", km)
      .put("kmSource", out.get("kmSource")).put("kmPerL", nul(kmPerL)).put("method", nul(method))
      .put("bahtPerKm", out.get("bahtPerKm")).put("costPerKm", out.get("costPerKm"))
      .put("avgPricePerL", nul(fuelBaht.takeIf { allLitres > 0 }?.div(allLitres)))
      .put("segments", JSONArray(segments)).put("months", JSONArray(months)).put("odometerNow", nul(odoNow))
    return out to stats
  }

  private fun vehicles(c: StubCall, me: JSONObject, rest: List<String>): StubAnswer? {
    val uid = me.getString("userId")
    val vs = coll(uid, "vehicles")
    val id = rest.getOrNull(0)
    return when {
      id == null && c.method == "GET" -> ok(overview(me))
      id == null && c.method == "POST" -> {
        val b = c.json
        val name = text(b, "name") ?: refuse(400, "invalid_name", "A vehicle needs a name")
        val kind = text(b, "kind") ?: "motorcycle"
        val a = JSONObject().put("id", store.newId("as")).put("code", "A-%03d".format(items(coll(uid, "assets")).size + 1))
          .put("images", JSONArray()).put("documents", JSONArray()).put("accessories", JSONArray())
          .put("maintenance", JSONArray()).put("links", JSONArray()).put("createdAt", store.now())
        assetFields(uid, JSONObject().put("name", name).put("category", "vehicles").put("kind", kind)
          .put("brand", b.opt("brand")).put("model", b.opt("model")), a)
        coll(uid, "assets").put(a)
        val v = find(vs, a.getString("id"))
        profile(v, b)
        num(b, "odometer")?.let { addReading(uid, v.getString("id"), it) }
        ok(JSONObject().put("id", v.getString("id")))
      }
      id == "price" && c.method == "GET" -> {
        val grade = c.query["grade"] ?: refuse(400, "invalid_grade", "A price needs a fuel grade")
        val d = LocalDate.parse(day(c.query["day"] ?: today().toString(), "day")!!)
        val p = fuelPrice(grade, d)
        ok(JSONObject().put("price", if (p == null) JSONObject.NULL else JSONObject().put("grade", grade).put("day", d.toString()).put("price", p)))
      }
      id == "current" -> null
      id != null && rest.size == 1 && c.method == "GET" -> {
        val (v, stats) = vehicleOut(uid, find(vs, id, "vehicle"))
        ok(JSONObject().put("vehicle", v).put("stats", stats)
          .put("entries", JSONArray(entries(uid, id).reversed()))
          .put("readings", JSONArray(items(coll(uid, "odometer")).filter { it.getString("assetId") == id }.sortedByDescending { it.getString("at") }.map { shown(it) })))
      }
      id != null && rest.getOrNull(1) == "profile" && c.method == "PUT" -> { profile(find(vs, id, "vehicle"), c.json); ok() }
      id != null && rest.getOrNull(1) == "odometer" && rest.size == 2 && c.method == "POST" -> {
        find(vs, id, "vehicle")
        val km = num(c.json, "km")?.takeIf { it >= 0 } ?: refuse(400, "invalid_km", "A reading is 0 km or more")
        ok(JSONObject().put("reading", shown(addReading(uid, id, km))))
      }
      id != null && rest.getOrNull(1) == "odometer" && rest.size == 3 && c.method == "DELETE" -> {
        if (!remove(coll(uid, "odometer")) { it.getString("assetId") == id && it.getString("id") == rest[2] }) refuse(404, "not_found", "No such reading")
        ok()
      }
      else -> null
    }
  }

  private fun profile(v: JSONObject, b: JSONObject) {
    text(b, "kind")?.let { v.put("kind", it) }
    text(b, "fuelGrade")?.let { v.put("fuelGrade", it) }
    if (b.has("tankL")) v.put("tankL", nul(num(b, "tankL")))
    b.optJSONArray("aliases")?.let { v.put("aliases", it) }
    if (b.has("archived")) v.put("archived", b.optBoolean("archived"))
    if (b.has("serviceKm")) v.put("serviceKm", nul(num(b, "serviceKm")))
  }

  private fun addReading(uid: String, vid: String, km: Double): JSONObject =
    JSONObject().put("id", store.newId("od")).put("assetId", vid).put("at", store.now()).put("km", km).put("source", "manual")
      .also { coll(uid, "odometer").put(it) }

  /** The vehicle list with this month's spend, the untagged cost expenses and today's travel. */
  private fun overview(me: JSONObject): JSONObject {
    val uid = me.getString("userId")
    val outs = items(coll(uid, "vehicles")).map { vehicleOut(uid, it).first }
    val month = YearMonth.now().toString()
    val cats = items(coll(uid, "expense_categories"))
    val byKind = cats.groupBy { costKind(it) }
    val since = today().minusDays(60).toString()
    val untagged = items(coll(uid, "expenses")).filter { e ->
      kindOf(uid, e) != null && e.getString("spentOn") >= since && tagOf(uid, e.getString("id")) == null
    }.sortedByDescending { it.getString("spentOn") }.map { e ->
      JSONObject().put("id", e.getString("id")).put("day", e.getString("spentOn")).put("amount", e.getDouble("amount"))
        .put("note", e.opt("note") ?: JSONObject.NULL).put("store", e.opt("store") ?: JSONObject.NULL).put("kind", kindOf(uid, e))
    }
    val out = JSONObject().put("today", today().toString()).put("vehicles", JSONArray(outs))
      .put("monthBaht", outs.sumOf { it.getDouble("monthBaht") }).put("untagged", JSONArray(untagged))
      .put("categories", JSONObject().apply {
        for (k in listOf("fuel", "service", "wash")) put(k, JSONArray(byKind[k].orEmpty().map { it.getString("id") }))
      })
    items(coll(uid, "vehicle_current")).lastOrNull()?.let { out.put("current", JSONObject().put("assetId", it.opt("assetId") ?: JSONObject.NULL).put("since", it.getString("since"))) }
    todayTravel(me, outs)?.let { out.put("todayTravel", it) }
    return out
  }

  /**
   * Today's km per vehicle (today in the account's time zone): the distance between today's GPS
   * fixes, each step counted for the vehicle in use at its end; its cost at the vehicle's km/L and
   * today's price of its grade.
   */
  private fun todayTravel(me: JSONObject, vehicles: List<JSONObject>): JSONObject? {
    val uid = me.getString("userId")
    val zone = runCatching { ZoneId.of(me.getJSONObject("settings").optString("timezone", "Asia/Bangkok")) }.getOrDefault(ZoneId.of("Asia/Bangkok"))
    val start = LocalDate.now(zone).atStartOfDay(zone).toInstant()
    val fixes = items(coll(uid, "gps_points")).filter { Instant.parse(it.getString("at")) >= start }.sortedBy { it.getString("at") }
    val timeline = items(coll(uid, "vehicle_current")).sortedBy { it.getString("since") }
    val km = mutableMapOf<String, Double>()
    fixes.zipWithNext { a, b ->
      val inUse = timeline.lastOrNull { it.getString("since") <= b.getString("at") }?.optString("assetId")?.takeIf { it.isNotEmpty() && it != "null" }
        ?: return@zipWithNext
      km[inUse] = (km[inUse] ?: 0.0) + metres(a, b) / 1000
    }
    if (km.isEmpty()) return null
    val rows = km.mapNotNull { (vid, d) ->
      val v = vehicles.firstOrNull { it.getString("id") == vid } ?: return@mapNotNull null
      val perL = v.optDouble("kmPerL").takeIf { !v.isNull("kmPerL") }
      val price = fuelPrice(v.getString("fuelGrade"), today())
      val cost = if (perL != null && perL > 0 && price != null) d / perL * price else null
      JSONObject().put("id", vid).put("name", v.getString("name")).put("km", d).put("kmPerL", nul(perL))
        .put("pricePerL", nul(price)).put("cost", nul(cost))
    }
    val costs = rows.map { it.opt("cost") }
    return JSONObject().put("km", rows.sumOf { it.getDouble("km") })
      .put("cost", if (costs.any { it == JSONObject.NULL }) JSONObject.NULL else rows.sumOf { it.getDouble("cost") })
      .put("vehicles", JSONArray(rows))
  }

  private fun metres(a: JSONObject, b: JSONObject): Double {
    val lat = Math.toRadians((a.getDouble("lat") + b.getDouble("lat")) / 2)
    val dx = Math.toRadians(b.getDouble("lng") - a.getDouble("lng")) * cos(lat)
    val dy = Math.toRadians(b.getDouble("lat") - a.getDouble("lat"))
    return sqrt(dx * dx + dy * dy) * 6_371_000
  }

  /** An expense's vehicle: read, or set (a vehicle, or none on purpose) with a fill's odometer and litres. */
  private fun tag(c: StubCall, uid: String, expenseId: String): StubAnswer? {
    find(coll(uid, "expenses"), expenseId, "expense")
    val tags = coll(uid, "expense_vehicle")
    return when (c.method) {
      "GET" -> ok(JSONObject().put("tag", tagOf(uid, expenseId)?.let { shown(it).apply { remove("expenseId") } } ?: JSONObject.NULL))
      "PUT" -> {
        val b = c.json
        val vid = text(b, "assetId")?.also { find(coll(uid, "vehicles"), it, "vehicle") }
        num(b, "litres")?.let { if (it <= 0) refuse(400, "invalid_litres", "Litres are above 0") }
        remove(tags) { it.getString("expenseId") == expenseId }
        val t = JSONObject().put("expenseId", expenseId).put("assetId", nul(vid)).put("auto", false)
          .put("odometer", nul(vid?.let { num(b, "odometer") })).put("litres", nul(vid?.let { num(b, "litres") }))
          .put("fullTank", vid != null && b.optBoolean("fullTank"))
        tags.put(t)
        ok(JSONObject().put("tag", shown(t).apply { remove("expenseId") }))
      }
      else -> null
    }
  }

  // ── Holdings ─────────────────────────────────────────────────────────

  private fun holdings(c: StubCall, uid: String, rest: List<String>): StubAnswer? {
    val list = coll(uid, "holdings")
    val trades = coll(uid, "trades")
    val id = rest.getOrNull(0)
    return when {
      id == null && c.method == "GET" -> ok(JSONObject().put("holdings", JSONArray(items(list).map { holdingOut(uid, it) })))
      id == null && c.method == "POST" -> {
        val b = c.json
        val name = text(b, "name") ?: refuse(400, "invalid_name", "A holding needs a name")
        val ccy = text(b, "currency")?.uppercase()?.takeIf { Regex("[A-Z]{3}").matches(it) } ?: refuse(400, "invalid_currency", "A currency is three letters")
        val h = JSONObject().put("id", store.newId("ho")).put("name", name).put("kind", text(b, "kind") ?: "other")
          .put("symbol", nul(text(b, "symbol")?.uppercase())).put("currency", ccy).put("note", nul(text(b, "note")))
        list.put(h)
        ok(JSONObject().put("holding", holdingOut(uid, h)))
      }
      id != null && rest.size == 1 && c.method == "DELETE" -> {
        find(list, id, "holding")
        remove(list) { it.getString("id") == id }
        remove(trades) { it.getString("holdingId") == id }
        ok()
      }
      id != null && rest.getOrNull(1) == "trades" && c.method == "GET" -> {
        find(list, id, "holding")
        ok(JSONObject().put("trades", JSONArray(items(trades).filter { it.getString("holdingId") == id }.sortedBy { it.getString("tradedOn") })))
      }
      id != null && rest.getOrNull(1) == "trades" && c.method == "POST" -> {
        val h = find(list, id, "holding")
        val b = c.json
        val side = text(b, "side")?.takeIf { it == "buy" || it == "sell" } ?: refuse(400, "invalid_side", "A trade buys or sells")
        val units = num(b, "units")?.takeIf { it > 0 } ?: refuse(400, "invalid_units", "A trade has units above 0")
        val price = num(b, "price")?.takeIf { it >= 0 } ?: refuse(400, "invalid_price", "A trade has a price")
        val on = text(b, "tradedOn")?.takeIf { runCatching { Instant.parse(it) }.isSuccess || runCatching { java.time.OffsetDateTime.parse(it) }.isSuccess || runCatching { LocalDate.parse(it) }.isSuccess }
          ?: refuse(400, "invalid_time", "A trade has its time")
        if (side == "sell" && units > position(uid, id).first + 1e-9) refuse(400, "not_enough_units", "Not that many units held")
        val t = JSONObject().put("id", store.newId("tr")).put("holdingId", id).put("tradedOn", on).put("side", side)
          .put("units", units).put("price", price).put("fee", num(b, "fee") ?: 0.0).put("note", nul(text(b, "note")))
        trades.put(t)
        ok(JSONObject().put("trade", t).put("holding", holdingOut(uid, h)))
      }
      else -> null
    }
  }

  /** Units held and their average cost (fees included) after the holding's trades, and the last trade's time. */
  private fun position(uid: String, hid: String): Triple<Double, Double, String?> {
    var units = 0.0
    var cost = 0.0
    val ts = items(coll(uid, "trades")).filter { it.getString("holdingId") == hid }.sortedBy { it.getString("tradedOn") }
    for (t in ts) {
      val u = t.getDouble("units")
      if (t.getString("side") == "buy") { cost += u * t.getDouble("price") + t.optDouble("fee", 0.0); units += u }
      else { cost -= if (units > 0) cost / units * u else 0.0; units -= u }
    }
    return Triple(units, if (units > 1e-9) cost / units else 0.0, ts.lastOrNull()?.getString("tradedOn"))
  }

  private fun holdingOut(uid: String, h: JSONObject): JSONObject {
    val (units, avg, last) = position(uid, h.getString("id"))
    val price = quote(h.optString("symbol").takeIf { !h.isNull("symbol") }, h.getString("currency"))
    return shown(h).put("units", units.toString()).put("avgCost", avg.toString())
      .put("lastPrice", price?.toString() ?: JSONObject.NULL).put("lastPricedOn", if (price != null) today().toString() else JSONObject.NULL)
      .put("closedAt", if (units <= 1e-9 && last != null) last else JSONObject.NULL)
  }

  // ── Contacts ─────────────────────────────────────────────────────────

  private fun contacts(c: StubCall, uid: String, id: String?): StubAnswer? {
    val list = coll(uid, "contacts")
    return when {
      id == null && c.method == "GET" -> ok(JSONObject().put("contacts", JSONArray(items(list).sortedBy { it.getString("name").lowercase() }.map { shown(it) })))
      id == null && c.method == "POST" -> {
        val ct = contactFields(c.json, JSONObject().put("id", store.newId("ct")).put("photoUrl", JSONObject.NULL))
        list.put(ct)
        ok(JSONObject().put("contact", shown(ct)))
      }
      id != null && c.method == "PUT" -> ok(JSONObject().put("contact", shown(contactFields(c.json, find(list, id, "contact")))))
      id != null && c.method == "PATCH" -> {
        val ct = find(list, id, "contact")
        if (c.json.has("photoFileId")) {
          val f = text(c.json, "photoFileId")
          ct.put("photoFileId", nul(f)).put("photoUrl", nul(f?.let(::fileUrl)))
        }
        ok(JSONObject().put("contact", shown(ct)))
      }
      id != null && c.method == "DELETE" -> {
        if (!remove(list) { it.getString("id") == id }) refuse(404, "not_found", "No such contact")
        ok()
      }
      else -> null
    }
  }

  private fun contactFields(b: JSONObject, into: JSONObject): JSONObject {
    into.put("name", text(b, "name") ?: refuse(400, "invalid_name", "A contact needs a name"))
    for (k in listOf("nickname", "company", "email", "phone1", "phone2", "phone3", "notes")) into.put(k, nul(text(b, k)))
    text(b, "email")?.let { if ('@' !in it) refuse(400, "invalid_email", "An email has an @") }
    into.put("birthday", nul(day(text(b, "birthday"), "birthday")))
    val at = text(b, "addressCoordinates")
    if (at != null && !Regex("-?\\d+(\\.\\d+)?,\\s*-?\\d+(\\.\\d+)?").matches(at)) refuse(400, "invalid_coordinates", "A place is lat,lng")
    into.put("addressCoordinates", nul(at))
    return into
  }

  // ── Passes ───────────────────────────────────────────────────────────

  /** A pass by id, whoever owns it, with its owner's id. */
  private fun passOf(id: String?): Pair<String, JSONObject>? =
    store.accounts.keys().asSequence().firstNotNullOfOrNull { uid -> items(coll(uid, "passes")).firstOrNull { it.getString("id") == id }?.let { uid to it } }

  private fun myPass(uid: String, id: String?): JSONObject = items(coll(uid, "passes")).firstOrNull { it.getString("id") == id } ?: refuse(404, "not_found", "No such pass")

  private fun activeMember(m: JSONObject) = !m.optBoolean("revoked") && Instant.parse(m.getString("periodEnd")) > Instant.now()

  private fun memberOut(m: JSONObject) = JSONObject().put("id", m.getString("id")).put("handle", m.getString("handle"))
    .put("name", m.opt("name") ?: JSONObject.NULL).put("avatarUrl", m.opt("avatarUrl") ?: JSONObject.NULL)
    .put("active", activeMember(m)).put("revoked", m.optBoolean("revoked")).put("periodEnd", m.getString("periodEnd"))
    .put("gbLimit", m.getInt("gbLimit")).put("bytesUsed", m.optLong("bytesUsed"))

  private fun passOut(uid: String, p: JSONObject): JSONObject {
    val ms = items(p.getJSONArray("members"))
    val active = ms.filter(::activeMember)
    return JSONObject().put("id", p.getString("id")).put("title", p.getString("title")).put("description", p.opt("description") ?: JSONObject.NULL)
      .put("priceThb", p.getInt("priceThb")).put("defaultMemberGb", p.getInt("defaultMemberGb")).put("status", p.getString("status"))
      .put("sources", p.getJSONArray("sources")).put("members", ms.size).put("activeMembers", active.size)
      .put("bytesUsed", ms.sumOf { it.optLong("bytesUsed") }).put("creatorDueSatang", 0)
      .put("bandwidthReserveSatang", active.sumOf { reserveSatang(it.getInt("gbLimit")) })
  }

  /** What keeping [gb] GB for a member a term costs: 50 satang a GB. */
  private fun reserveSatang(gb: Int): Long = gb * 50L

  /** The price's split: the payment fee of the channel, the bandwidth reserve, the creator's share. */
  private fun quote(gb: Int, price: Int, channel: String): JSONObject {
    val rate = if (channel == "web") 0.0365 else 0.15
    val fee = Math.round(price * 100 * rate)
    val reserve = reserveSatang(gb)
    val creator = price * 100L - fee - reserve
    val minimum = Math.ceil(reserve / 100.0 / (1 - rate)).toInt()
    return JSONObject().put("available", true).put("minimumPriceThb", minimum).put("feeSatang", fee)
      .put("creatorSatang", creator).put("reserveSatang", reserve).put("funded", creator >= 0)
  }

  /** What a pass offers: the items of its sources and the ones pinned, from its owner's library. */
  private fun passItems(owner: String, p: JSONObject, adult: Boolean): List<JSONObject> {
    val tracks = items(coll(owner, "tracks"))
    val movies = items(coll(owner, "movies"))
    fun song(t: JSONObject) = JSONObject().put("kind", "song").put("id", t.getString("id")).put("title", t.getString("title"))
      .put("artist", t.opt("artist") ?: JSONObject.NULL).put("album", t.opt("album") ?: JSONObject.NULL)
      .put("durationMs", t.opt("durationMs") ?: JSONObject.NULL).put("fileId", t.getString("fileId")).put("folder", t.opt("folder") ?: JSONObject.NULL)
    fun movie(m: JSONObject, kind: String) = JSONObject().put("kind", kind).put("id", m.getString("id")).put("title", m.getString("title"))
      .put("year", m.opt("year") ?: JSONObject.NULL).put("durationMs", m.opt("durationMs") ?: JSONObject.NULL).put("fileId", m.getString("fileId"))
      .put("catalogType", m.opt("catalogType") ?: JSONObject.NULL).put("seriesId", m.opt("seriesId") ?: JSONObject.NULL)
    val out = mutableListOf<JSONObject>()
    if (!adult) for (s in items(p.getJSONArray("sources"))) {
      val target = s.getString("target")
      when (s.getString("kind")) {
        "playlist" -> items(coll(owner, "playlists")).firstOrNull { it.getString("id") == target }?.optJSONArray("trackIds")
          ?.let { ids -> (0 until ids.length()).mapNotNull { i -> tracks.firstOrNull { it.getString("id") == ids.getString(i) } }.forEach { out += song(it) } }
        "musicFolder" -> tracks.filter { it.optString("folder") == target }.forEach { out += song(it) }
        "movies" -> movies.filter { it.optString("visibility") != "xxx" }.forEach { out += movie(it, "movie") }
      }
    }
    for (pin in items(p.getJSONArray("pins"))) {
      val kind = pin.getString("kind")
      if ((kind == "adult") != adult) continue
      val found = when (kind) {
        "song" -> tracks.firstOrNull { it.getString("id") == pin.getString("target") }?.let(::song)
        else -> movies.firstOrNull { it.getString("id") == pin.getString("target") }?.let { movie(it, kind) }
      }
      found?.put("addedAt", pin.getString("at"))?.let { out += it }
    }
    return out.distinctBy { it.getString("kind") + it.getString("id") }
  }

  private fun passFields(b: JSONObject, into: JSONObject): JSONObject {
    into.put("title", text(b, "title")?.take(120) ?: refuse(400, "invalid_title", "A pass needs a title"))
      .put("description", nul(text(b, "description")?.take(2000)))
    val price = b.optInt("priceThb", 0).takeIf { it > 0 } ?: refuse(400, "invalid_price", "A pass has a price")
    val gb = b.optInt("defaultMemberGb", 0).takeIf { it in 1..1000 } ?: refuse(400, "invalid_gb", "A member gets 1 to 1000 GB")
    into.put("priceThb", price).put("defaultMemberGb", gb)
    b.optJSONArray("sources")?.let { into.put("sources", it) }
    return into
  }

  private fun passes(c: StubCall, me: JSONObject, rest: List<String>): StubAnswer? {
    val uid = me.getString("userId")
    val list = coll(uid, "passes")
    val id = rest.getOrNull(0)
    val sub = rest.getOrNull(1)
    return when {
      id == null && c.method == "GET" -> {
        val joined = store.accounts.keys().asSequence().filter { it != uid }.flatMap { owner ->
          items(coll(owner, "passes")).mapNotNull { p ->
            items(p.getJSONArray("members")).firstOrNull { it.getString("userId") == uid && !it.optBoolean("revoked") }?.let { m ->
              val o = store.account(owner)!!
              JSONObject().put("id", p.getString("id")).put("title", p.getString("title")).put("description", p.opt("description") ?: JSONObject.NULL)
                .put("priceThb", p.getInt("priceThb")).put("open", p.getString("status") == "open")
                .put("owner", JSONObject().put("id", owner).put("handle", o.getString("handle")).put("name", o.optString("displayName")).put("avatarUrl", JSONObject.NULL))
                .put("periodEnd", m.getString("periodEnd")).put("active", activeMember(m)).put("gbLimit", m.getInt("gbLimit")).put("bytesUsed", m.optLong("bytesUsed"))
            }
          }.asSequence()
        }.toList()
        ok(JSONObject().put("mine", JSONArray(items(list).map { passOut(uid, it) })).put("joined", JSONArray(joined)))
      }
      id == null && c.method == "POST" -> {
        if (!c.json.optBoolean("acceptTerms")) refuse(400, "terms_required", "The pass terms must be accepted")
        val p = passFields(c.json, JSONObject().put("id", store.newId("ps")).put("status", "open").put("sources", JSONArray())
          .put("members", JSONArray()).put("pins", JSONArray()).put("reports", JSONArray()).put("createdAt", store.now()))
        list.put(p)
        ok(JSONObject().put("pass", passOut(uid, p)))
      }
      id == "options" && c.method == "GET" -> {
        val tracks = items(coll(uid, "tracks"))
        ok(JSONObject().put("playlists", JSONArray(items(coll(uid, "playlists")).map {
          JSONObject().put("id", it.getString("id")).put("title", it.getString("title")).put("count", it.optJSONArray("trackIds")?.length() ?: 0)
        })).put("musicFolders", JSONArray(tracks.mapNotNull { it.optString("folder").takeIf { f -> !it.isNull("folder") && f.isNotEmpty() } }
          .groupingBy { it }.eachCount().map { (f, n) -> JSONObject().put("name", f).put("count", n) }))
          .put("movieFolders", JSONArray()).put("movies", items(coll(uid, "movies")).size)
          .put("priceTiers", JSONArray(listOf(29, 49, 79, 99, 149, 199, 299, 499))))
      }
      id == "pricing" && c.method == "GET" -> {
        val gb = c.query["gb"]?.toIntOrNull()?.takeIf { it > 0 } ?: refuse(400, "invalid_gb", "A quote needs the GB")
        val price = c.query["price"]?.toIntOrNull()?.takeIf { it > 0 } ?: refuse(400, "invalid_price", "A quote needs the price")
        ok(JSONObject().put("quote", quote(gb, price, c.query["channel"] ?: "web")))
      }
      id != null && sub == null && c.method == "GET" -> {
        val p = myPass(uid, id)
        ok(JSONObject().put("pass", passOut(uid, p)).put("members", JSONArray(items(p.getJSONArray("members")).map(::memberOut))))
      }
      id != null && sub == null && c.method == "PATCH" -> {
        val p = myPass(uid, id)
        val b = c.json
        if (b.has("title")) passFields(b, p)
        text(b, "status")?.let { if (it != "open" && it != "closed") refuse(400, "invalid_status", "A pass is open or closed"); p.put("status", it) }
        ok(JSONObject().put("pass", passOut(uid, p)))
      }
      id != null && sub == null && c.method == "DELETE" -> { myPass(uid, id); remove(list) { it.getString("id") == id }; ok() }
      id != null && sub == "report" && c.method == "POST" -> {
        val (_, p) = passOf(id) ?: refuse(404, "not_found", "No such pass")
        p.getJSONArray("reports").put(JSONObject().put("by", uid).put("reason", text(c.json, "reason") ?: refuse(400, "invalid_reason", "A report needs its reason")).put("at", store.now()))
        ok()
      }
      id != null && sub == "members" -> {
        val p = myPass(uid, id)
        val ms = p.getJSONArray("members")
        val handle = rest.getOrNull(2)
        when {
          handle == null && c.method == "POST" -> {
            val who = text(c.json, "handle")?.removePrefix("@")?.let { store.findAccount(it) } ?: refuse(404, "no_account", "No such account")
            if (who.getString("userId") == uid) refuse(400, "own_pass", "The pass is yours")
            val had = items(ms).firstOrNull { it.getString("userId") == who.getString("userId") }
            if (had != null && activeMember(had)) refuse(409, "already_member", "Already a member")
            val gb = c.json.optInt("gbLimit", p.getInt("defaultMemberGb")).takeIf { it > 0 } ?: refuse(400, "invalid_gb", "A limit is above 0 GB")
            val m = had ?: JSONObject().put("id", store.newId("mb")).put("userId", who.getString("userId")).also { ms.put(it) }
            m.put("handle", who.getString("handle")).put("name", who.optString("displayName")).put("revoked", false)
              .put("periodEnd", Instant.now().plus(30, ChronoUnit.DAYS).toString()).put("gbLimit", gb).put("bytesUsed", 0)
          }
          handle != null && c.method == "PATCH" -> {
            val m = items(ms).firstOrNull { it.getString("handle") == handle } ?: refuse(404, "not_member", "No such member")
            val b = c.json
            if (b.has("gbLimit")) m.put("gbLimit", b.optInt("gbLimit").takeIf { it > 0 } ?: refuse(400, "invalid_gb", "A limit is above 0 GB"))
            // A new term starts where the current one ends, or now when it has ended.
            if (b.optBoolean("extend")) m.put("periodEnd", maxOf(Instant.parse(m.getString("periodEnd")), Instant.now()).plus(30, ChronoUnit.DAYS).toString()).put("revoked", false)
            if (b.optBoolean("revoke")) m.put("revoked", true)
          }
          else -> return null
        }
        ok(JSONObject().put("members", JSONArray(items(ms).map(::memberOut))))
      }
      id != null && sub == "items" -> {
        val p = myPass(uid, id)
        val adult = c.query["adult"] == "1"
        when (c.method) {
          "GET" -> ok(JSONObject().put("items", JSONArray(passItems(uid, p, adult))))
          "POST", "DELETE" -> {
            val kind = text(c.json, "kind")?.takeIf { it in setOf("song", "movie", "adult") } ?: refuse(400, "invalid_kind", "No such kind of item")
            val targets = c.json.optJSONArray("targets")?.let { t -> (0 until t.length()).map { t.getString(it) } }.orEmpty()
            val pins = p.getJSONArray("pins")
            remove(pins) { it.getString("kind") == kind && it.getString("target") in targets }
            if (c.method == "POST") targets.forEach { pins.put(JSONObject().put("kind", kind).put("target", it).put("at", store.now())) }
            ok()
          }
          else -> null
        }
      }
      id != null && sub == "listing" -> listing(c, uid, myPass(uid, id))
      else -> null
    }
  }

  // ── Marketplace ──────────────────────────────────────────────────────

  /** My pass's listing: read, submitted (reviewed at once: an open pass with items is published), or unlisted. */
  private fun listing(c: StubCall, uid: String, p: JSONObject): StubAnswer? {
    val l = p.optJSONObject("listing")
    fun stale() { if (l != null && c.json.optInt("revision", -1) != l.getInt("revision")) refuse(409, "stale_revision", "The listing changed meanwhile") }
    return when (c.method) {
      "GET" -> ok(JSONObject().put("listing", l ?: JSONObject.NULL))
      "PUT" -> {
        stale()
        val b = c.json
        val title = text(b, "title")?.takeIf { it.length <= 120 } ?: refuse(400, "invalid_title", "A listing has a title of up to 120")
        val description = text(b, "description").orEmpty().also { if (it.length > 2000) refuse(400, "invalid_description", "A description is up to 2000") }
        val category = text(b, "category")?.takeIf { it in setOf("mixed", "music", "movie", "series", "anime") } ?: refuse(400, "invalid_category", "No such category")
        val offers = passItems(uid, p, false).isNotEmpty()
        val (status, note) = when {
          p.getString("status") != "open" -> "rejected" to "The pass is closed"
          !offers -> "rejected" to "The pass has nothing in it yet"
          else -> "published" to null
        }
        val out = JSONObject().put("title", title).put("description", description).put("category", category)
          .put("status", if (b.optBoolean("submit")) status else "draft").put("reviewNote", nul(if (b.optBoolean("submit")) note else null))
          .put("revision", (l?.getInt("revision") ?: 0) + 1)
        p.put("listing", out)
        ok(JSONObject().put("listing", out))
      }
      "DELETE" -> {
        if (l == null) refuse(404, "not_found", "The pass is not listed")
        stale()
        l.put("status", "unlisted").put("revision", l.getInt("revision") + 1)
        ok(JSONObject().put("listing", l))
      }
      else -> null
    }
  }

  private fun listingOut(owner: String, p: JSONObject): JSONObject {
    val l = p.getJSONObject("listing")
    val offered = passItems(owner, p, false)
    return JSONObject().put("id", p.getString("id")).put("title", l.getString("title")).put("description", l.getString("description"))
      .put("category", l.getString("category")).put("priceThb", p.getInt("priceThb")).put("memberGb", p.getInt("defaultMemberGb"))
      .put("songs", offered.count { it.getString("kind") == "song" }).put("movies", offered.count { it.getString("kind") != "song" })
      .put("revision", l.getInt("revision")).put("seller", JSONObject().put("handle", store.account(owner)!!.getString("handle")))
  }

  private fun marketplace(c: StubCall, me: JSONObject, rest: List<String>): StubAnswer? {
    val uid = me.getString("userId")
    val id = rest.getOrNull(0)
    // Published listings of open passes, everyone's, newest first.
    fun published() = store.accounts.keys().asSequence().flatMap { owner ->
      items(coll(owner, "passes")).filter { it.optJSONObject("listing")?.optString("status") == "published" && it.getString("status") == "open" }
        .map { owner to it }.asSequence()
    }.sortedByDescending { it.second.getString("createdAt") }.toList()
    fun one(): Pair<String, JSONObject> = published().firstOrNull { it.second.getString("id") == id } ?: refuse(404, "not_found", "No such listing")
    return when {
      id == null && c.method == "GET" -> {
        val q = c.query["q"].orEmpty().trim().lowercase()
        val cat = c.query["category"].orEmpty()
        val all = published().map { (o, p) -> listingOut(o, p) }.filter { l ->
          (cat.isEmpty() || l.getString("category") == cat) &&
            (q.isEmpty() || q in l.getString("title").lowercase() || q in l.getString("description").lowercase())
        }
        val from = c.query["cursor"]?.toIntOrNull() ?: 0
        val page = all.drop(from).take(PAGE)
        ok(JSONObject().put("items", JSONArray(page)).put("nextCursor", if (from + PAGE < all.size) (from + PAGE).toString() else JSONObject.NULL))
      }
      id != null && rest.size == 1 && c.method == "GET" -> one().let { (o, p) -> ok(JSONObject().put("listing", listingOut(o, p))) }
      id != null && rest.getOrNull(1) == "offer" && c.method == "GET" -> {
        val (owner, p) = one()
        val m = items(p.getJSONArray("members")).firstOrNull { it.getString("userId") == uid }
        ok(JSONObject().put("offer", JSONObject().put("isOwner", owner == uid).put("member", m?.let(::memberOut) ?: JSONObject.NULL))
          .put("billing", JSONObject().put("available", false)))
      }
      id != null && rest.getOrNull(1) == "report" && c.method == "POST" -> {
        one().second.getJSONArray("reports").put(JSONObject().put("by", uid).put("reason", text(c.json, "reason") ?: refuse(400, "invalid_reason", "A report needs its reason")).put("at", store.now()))
        ok()
      }
      else -> null
    }
  }

  private companion object {
    const val PAGE = 20

    /** The yearly depreciation (percent) of an asset's category. */
    val DEPRECIATION = mapOf(
      "phone" to 20.0, "tablet" to 15.0, "computer" to 12.0, "smartwatch" to 15.0, "appliance" to 8.0, "car" to 15.0,
      "jewellery" to 0.0, "furniture" to 5.0, "music" to 0.0, "other" to 10.0,
    )
  }
}
