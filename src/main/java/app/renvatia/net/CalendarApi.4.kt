/*
 * Wraps the server's calendar, expense, checklist, countdown, profile and store endpoints as
 * suspend calls through ApiClient. Reads cast the reply to a JSONObject and build Month, Guess or
 * Store values, falling back to defaults for missing fields. Most writes send a JSONObject body
 * and return nothing. putDayNote queues its write in WriteOutbox when the server can't be reached.
 * queuedExpenseSent reports sent expenses through the shared expenseWrites flow, which is the
 * object's only state.
 */
package app.renvatia.net

import android.content.Context

import java.net.URLEncoder

import kotlinx.coroutines.flow.MutableSharedFlow

import org.json.JSONArray
import org.json.JSONObject

// Calendar, expense, checklist, countdown, profile and store calls to the server.
object CalendarApi {
  /**
   * A null spaceId asks for the caller's own items with scope=mine. Otherwise it asks for the
   * space's items with finance data, so "abc" adds "&scope=space&finance=1&space=abc".
   */
  suspend fun month(context: Context, month: String, spaceId: String?): Month {
    val path = "/api/calendar?month=$month" +
      if (spaceId == null) "&scope=mine" else "&scope=space&finance=1&space=$spaceId"
    val json = if (spaceId != null) {
      // Shared-space months are fetched with Cache-Control: no-store
      ApiClient.call(context, "GET", path, null, headers = mapOf("Cache-Control" to "no-store")).json()
    } else ApiClient.get(context, path)
    // The cast throws if the reply isn't a JSON object, and it lets the code below use json as a
    // JSONObject.
    json as JSONObject
    // A missing "holidays" object gives an empty map; otherwise each key maps to its string value.
    val holidays = json.optJSONObject("holidays") ?: JSONObject()
    // A missing "month" falls back to the requested one, and a missing timezone to Asia/Bangkok.
    return Month(
      month = json.optString("month", month),
      timezone = json.optString("timezone", "Asia/Bangkok"),
      activities = json.objects("activities").map {
        // Missing fields take defaults: allDay true, category "note", status "planned", visibility
        // "shared", no assignees and an empty meta object.
        Activity(
          it.optString("type"), it.optString("id"), it.optString("date"),
          it.stringOrNull("title"), it.stringOrNull("thumbUrl"),
          it.optJSONObject("meta") ?: JSONObject(),
          it.stringOrNull("time"), it.optBoolean("allDay", true),
          it.optString("category", "note"), it.optString("status", "planned"),
          it.optString("visibility", "shared"),
          it.optJSONArray("assignees")?.let { a -> (0 until a.length()).map { i -> a.getString(i) } }
            ?: emptyList(),
          it.stringOrNull("occurrenceOn"),
        )
      },
      kinds = json.objects("types").map {
        Kind(it.optString("type"), it.optString("label"), it.optString("icon"), it.optString("color"))
      },
      checklist = json.objects("checklistItems").map { toChecklist(it) },
      holidays = holidays.keys().asSequence().associateWith { holidays.optString(it) },
    )
  }

  /** Records a payment against a debt for the given month. */
  suspend fun payDebt(context: Context, id: String, month: String?, amount: Double?) {
    ApiClient.post(
      context, "/api/debts/$id/payment",
      JSONObject().put("month", month).apply {
        // org.json drops a key put with a null value, so a null month leaves "month" out. A null
        // amount is never added.
        if (amount != null) put("amount", amount)
      },
    )
  }

  /** Saves a day note (PUT /api/day-notes/{id}); when the server can't be reached the write
   *  is queued in the outbox instead. */
  suspend fun putDayNote(context: Context, id: String, content: String?, endDate: String?) {
    val body = JSONObject()
      .put("content", content)
      .put("endDate", endDate ?: JSONObject.NULL)
    try { ApiClient.put(context, "/api/day-notes/$id", body) }
    catch (e: Exception) {
      // Only failures that WriteOutbox counts as unreachable are queued; any other error reaches
      // the caller.
      if (!WriteOutbox.unreachable(e)) throw e
      // The queued write is keyed "note:" plus the note id and replays the same method, path and
      // body.
      WriteOutbox.add(context, "note:$id", "PUT", "/api/day-notes/$id", body)
    }
  }

  /** Expense writes for whoever is listening: optimistic tiles dropped and confirmed rows saved. */
  val expenseWrites = MutableSharedFlow<ExpenseWrite>(extraBufferCapacity = 16)

  /** A queued expense was sent: its local tile drops, and the saved row is emitted when the
   *  server answered with one. */
  internal fun queuedExpenseSent(clientId: String, answer: JSONObject) {
    // The "local:" id names the optimistic tile shown before sending. tryEmit doesn't suspend, so
    // this can run outside a coroutine.
    expenseWrites.tryEmit(ExpenseWrite.Deleted("local:$clientId"))
    answer.optJSONObject("expense")?.let { expenseWrites.tryEmit(ExpenseWrite.Saved(toExpense(it))) }
  }

  suspend fun removeExpensePhoto(context: Context, id: String, fileId: String) {
    // The file id is URL-encoded because it goes into the query string.
    ApiClient.delete(
      context,
      "/api/expenses/$id/files?fileId=${URLEncoder.encode(fileId, "UTF-8")}",
    )
  }

  suspend fun renameChecklist(context: Context, id: String, label: String) {
    ApiClient.put(context, "/api/checklist/$id", JSONObject().put("label", label))
  }

  /**
   * Drag-to-reorder — the whole list's new order in one call.
   */
  suspend fun reorderChecklist(context: Context, ids: List<String>) {
    ApiClient.put(context, "/api/checklist", JSONObject().put("order", JSONArray(ids)))
  }

  /** The countdown screen's reorder — same request shape as the checklist's. */
  suspend fun reorderCountdowns(context: Context, ids: List<String>) {
    // The countdown order is sent with PATCH, while the checklist order uses PUT.
    ApiClient.patch(context, "/api/date-calc", JSONObject().put("order", JSONArray(ids)))
  }

  /**
   * Saves the daily budget through PATCH /api/settings/profile.
   */
  suspend fun setDailyBudget(context: Context, amount: Int) {
    ApiClient.patch(context, "/api/settings/profile", JSONObject().put("dailyBudget", amount))
  }

  // ───── store guessing for the expense entry sheet ─────

  /** POST /api/expenses/guess — the server's guess for an expense being entered; a blank
   *  store is left out of the request. */
  suspend fun guess(
    context: Context, text: String?, note: String?, store: String?, spentOn: String?, amount: Double?,
  ): Guess {
    val body = JSONObject()
    if (text != null) body.put("text", text)
    if (note != null) body.put("note", note)
    store?.takeIf { it.isNotBlank() }?.let { body.put("store", it) }
    if (spentOn != null) body.put("spentOn", spentOn)
    if (amount != null) body.put("amount", amount)
    val json = ApiClient.post(context, "/api/expenses/guess", body) as JSONObject
    val duplicate = json.optJSONObject("duplicate")
    // isNull is true for a missing or null amount, and both give a null amount.
    return Guess(
      if (json.isNull("amount")) null else json.optDouble("amount"),
      json.optString("note"),
      json.stringOrNull("store"),
      json.optBoolean("storeGuessed"),
      json.stringOrNull("categoryId"),
      json.optJSONArray("amounts")?.let { a -> (0 until a.length()).map { i -> a.optDouble(i) } }
        ?: emptyList(),
      // A one-line description of the possible duplicate: time, note and amount in baht
      duplicate?.let {
        // Missing time or note parts are skipped. Time "12:30", note "Lunch" and amount 1234 give
        // "12:30 Lunch ฿1,234", with grouping set by the default locale.
        listOfNotNull(
          it.stringOrNull("spentTime"),
          it.stringOrNull("note"),
          "\u0e3f" + "%,.0f".format(it.optDouble("amount")),
        ).joinToString(" ")
      },
    )
  }

  suspend fun storeList(context: Context): List<Store> {
    // The store list is read from the "stores" array, each entry giving an id and a name.
    val json = ApiClient.get(context, "/api/expense-stores?managed=1") as JSONObject
    return json.objects("stores").map { Store(it.optString("id"), it.optString("name")) }
  }
}
