/*
 * Builds JSON request bodies for countdowns, debts and expenses, and turns server JSON into
 * Category, ChecklistItem, DateCalc, DayPost, Debt and Expense models. Expense lists from the
 * server are merged with writes still queued in WriteOutbox, so pending adds, edits and deletes
 * show up before they are sent. Queued expense entries are told apart only by their key prefix,
 * and fromBody reads back the same keys that expenseBody writes.
 */
package app.renvatia.net

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object CalendarApi {
    /**
     * The three prefixes never overlap: "expense:" differs from the other two at the character
     * after "expense", so each queued key matches exactly one startsWith test in withQueued.
     */
    const val EXPENSE_KEY = "expense:"
    private const val EXPENSE_PUT = "expense-put:"
    private const val EXPENSE_DEL = "expense-del:"

    // 相对路径补成完整地址；空串和已带 http 的原样返回
    private fun absolute(url: String): String =
        if (url.isNotEmpty() && !url.startsWith("http")) "https://server.example$url" else url

    // 空白字段一律写 JSON null；endDate 只对 since 类型有效
    private fun countdownBody(name: String, type: String, anchorDate: String, icon: String?, note: String?,
                              category: String?, endDate: String?): JSONObject =
        JSONObject().put("name", name).put("type", type).put("anchorDate", anchorDate)
            .put("icon", icon?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("note", note?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("category", category?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("endDate", endDate?.takeIf { it.isNotBlank() && type == "since" } ?: JSONObject.NULL)

    // amount 为 null 时不写（灵活还）；creditor 空白不写；status 为 null 不写
    private fun debtBody(name: String, amount: Double?, dueDate: Int, category: String, creditor: String?,
                         isFlexible: Boolean, startMonth: String?, endMonth: String?, status: String?): JSONObject {
        // The month bounds are always sent, as JSON null when blank, so these keys are present
        // even when amount, creditor or status are left out.
        val body = JSONObject().put("name", name).put("dueDate", dueDate).put("category", category)
            .put("isFlexible", isFlexible)
            .put("startMonth", startMonth?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("endMonth", endMonth?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        if (amount != null) body.put("amount", amount)
        if (!creditor.isNullOrBlank()) body.put("creditor", creditor)
        if (status != null) body.put("status", status)
        return body
    }

    /**
     * categoryId is sent as given, even when blank, while blank note and store become null. Its
     * keys match what fromBody reads, so a queued body can be turned back into an Expense;
     * spentTime is never written here.
     */
    internal fun expenseBody(spentOn: String, amount: Double, categoryId: String?, note: String?,
                             store: String?): JSONObject =
        JSONObject().put("spentOn", spentOn).put("amount", amount)
            .put("categoryId", categoryId ?: JSONObject.NULL)
            .put("note", note?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("store", store?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)

    // 由排队中的请求体还原一笔记账（没有共享人和照片）
    internal fun fromBody(id: String, body: JSONObject): Expense =
        Expense(
            id, body.optString("spentOn"), stringOrNull(body, "categoryId"),
            body.optDouble("amount", 0.0), stringOrNull(body, "note"), stringOrNull(body, "store"),
            spentTime = stringOrNull(body, "spentTime"),
        )

    private fun toCategory(j: JSONObject) =
        Category(
            j.optString("id"), j.optString("slug"), j.optString("name"),
            j.optString("icon", "\uD83D\uDCCC"), j.optString("color", "#666666"),
        )

    /**
     * A missing active flag counts as true, and a missing repeatKind as "daily".
     */
    private fun toChecklist(j: JSONObject) =
        ChecklistItem(
            j.optString("id"), j.optString("label"), j.optBoolean("active", true),
            j.optString("repeatKind", "daily"),
            stringOrNull(j, "startsOn"), stringOrNull(j, "endsOn"),
        )

    /**
     * A missing type falls back to "until", so endDate only matters when the server sends "since".
     */
    private fun toDateCalc(j: JSONObject) =
        DateCalc(
            j.optString("id"), j.optString("name"), stringOrNull(j, "icon"),
            j.optString("type", "until"), j.optString("anchorDate"),
            stringOrNull(j, "endDate"), stringOrNull(j, "note"), stringOrNull(j, "category"),
        )

    private fun toDayPost(j: JSONObject) =
        DayPost(j.optString("id"), j.optString("date"), j.optString("content"), j.optString("createdAt"))

    /**
     * Missing fields take defaults: amount 0.0, so a flexible debt without an amount reads as
     * zero, dueDate 1, category "debt" and status "active".
     */
    private fun toDebt(j: JSONObject) =
        Debt(
            j.optString("id"), j.optString("name"), stringOrNull(j, "creditor"),
            j.optDouble("amount", 0.0), j.optInt("dueDate", 1), j.optString("category", "debt"),
            j.optBoolean("isFlexible"), stringOrNull(j, "startMonth"), stringOrNull(j, "endMonth"),
            j.optString("status", "active"),
        )

    internal fun toExpense(j: JSONObject): Expense {
        val shared = j.optJSONObject("shared")?.let { objects(it, "people") }?.map { p ->
            val avatar = stringOrNull(p, "avatarUrl")?.let {
                // This uses the same prefix rule as absolute, but only when an avatar is present,
                // so a missing avatar stays null instead of becoming an empty string.
                if (it.startsWith("http")) it else "https://server.example$it"
            }
            Face(p.optString("userId"), p.optString("name"), avatar)
        } ?: emptyList()
        // If there is no originalUrl, the thumbnail url is used for both fields.
        val photos = objects(j, "photos").map { p ->
            ExpensePhoto(
                p.optString("fileId"),
                absolute(p.optString("url")),
                absolute(stringOrNull(p, "originalUrl") ?: p.optString("url")),
            )
        }
        return Expense(
            j.optString("id"), j.optString("spentOn"), stringOrNull(j, "categoryId"),
            j.optDouble("amount", 0.0), stringOrNull(j, "note"), stringOrNull(j, "store"),
            shared, stringOrNull(j, "spentTime"), photos,
        )
    }

    // 溢出仓里该日还没发出的备注，取最后一次
    private fun waitingNote(context: Context, date: String): JSONObject? =
        WriteOutbox.waiting(context, "note:$date").lastOrNull()?.let { JSONObject(it.body) }

    // 把溢出仓里排队的记账叠到服务端列表上：删掉待删的、替换待改的、追加本月待新增的
    private fun withQueued(context: Context, month: String, list: List<Expense>): List<Expense> {
        // The single "expense" prefix pulls add, put and delete entries together in one read.
        val queued = WriteOutbox.waiting(context, "expense")
        if (queued.isEmpty()) return list
        val deleted = queued.filter { it.key.startsWith(EXPENSE_DEL) }
            .map { it.key.removePrefix(EXPENSE_DEL) }.toSet()
        val edited = queued.filter { it.key.startsWith(EXPENSE_PUT) }
            .associate { it.key.removePrefix(EXPENSE_PUT) to JSONObject(it.body) }
        // Added entries get a "local:" id, so they cannot collide with server ids in the deleted
        // or edited lookups.
        val added = queued.filter { it.key.startsWith(EXPENSE_KEY) }
            .map { fromBody("local:" + it.key.removePrefix(EXPENSE_KEY), JSONObject(it.body)) }
        // Deletes are applied before edits, and added entries are not checked against deletes.
        // Example: the server returns a and b, and the queue holds expense-del:a, expense-put:b
        // and expense:x with spentOn in this month. The result is b rebuilt from its queued body,
        // with no shared people or photos, followed by local:x.
        return list.filter { it.id !in deleted }
            .map { e -> edited[e.id]?.let { fromBody(e.id, it) } ?: e } +
            added.filter { it.spentOn.startsWith(month) }
    }

    suspend fun addCategory(context: Context, name: String, icon: String?): Category {
        val body = JSONObject().put("name", name)
        // Unlike countdownBody, a blank icon leaves the key out instead of sending null.
        if (!icon.isNullOrBlank()) body.put("icon", icon)
        // getJSONObject throws if "category" is missing.
        val json = ApiClient.post(context, "/api/expense-categories", body)
        return toCategory(json.getJSONObject("category"))
    }

    /*
     * CalendarApi turns app calls about day posts, countdowns, checklists, expenses, stores and debts
     * into ApiClient requests. Each method sends a GET or POST, casts the reply to a JSONObject and
     * converts the relevant key into a model with the to* helpers. The only local state read is the WriteOutbox queue, which
     * checklistDay merges into the server's ticked set so unsent ticks show at once.
     */
    // 日历 / 记账接口的数据访问层：备忘（/api/day-posts）、倒数 / 日程（/api/date-calc）、
    // 清单（/api/checklist）、账目（/api/expenses + 分类 + 店）、欠款（/api/debts）。
    // 账目的钱字段复用 TripApi 的 MoneyContext。

    // ── 清单 ──────────────────────────────────────────────
    suspend fun addChecklist(ctx: Context, label: String, daily: Boolean, startsOn: String): ChecklistItem {
        // repeatKind is "daily" when daily is true and "once" otherwise; startsOn is sent exactly
        // as given.
        val j = ApiClient.post(ctx, "/api/checklist", JSONObject()
            .put("label", label).put("repeatKind", if (daily) "daily" else "once").put("startsOn", startsOn))
        // getJSONObject throws if the reply has no "item" object, unlike the opt* reads used
        // elsewhere.
        return toChecklist(j.getJSONObject("item"))
    }

    // 某天的清单：items + 当天已勾 id 集合，并叠加 WriteOutbox 里该天待上行的勾选 / 取消勾选。
    suspend fun checklistDay(ctx: Context, date: String): Pair<List<ChecklistItem>, Set<String>> {
        val j = ApiClient.get(ctx, "/api/checklist?date=$date")
        // A reply without a "done" array is treated as nothing ticked that day.
        val jd = j.optJSONArray("done") ?: JSONArray()
        // Ids go into a set, so a duplicate id from the server counts once.
        var done = (0 until jd.length()).map { jd.optString(it) }.toSet()
        // Queued rows are applied in the order WriteOutbox.waiting returns them, so the last row
        // for an item wins: a tick then an untick of id "a" leaves "a" out.
        for (row in WriteOutbox.waiting(ctx, "tick:")) {
            val b = JSONObject(row.body)
            // Queued rows for other dates leave this day's set unchanged.
            if (b.optString("date") != date) continue
            // A row whose body lacks "done" reads as false and so removes the item.
            done = if (b.optBoolean("done")) done + b.optString("itemId") else done - b.optString("itemId")
        }
        val items = objects(j, "items").map { toChecklist(it) }
        return items to done
    }

    // 区间内每天的清单完成数 / 总数。
    suspend fun checklistHistory(ctx: Context, from: String, to: String): List<HistoryDay> {
        val j = ApiClient.get(ctx, "/api/checklist?from=$from&to=$to")
        return objects(j, "history").map {
            // Missing fields default to an empty date and zero counts.
            HistoryDay(it.optString("date"), it.optInt("done"), it.optInt("total"))
        }
    }

    // ── 倒数 / 日程 ───────────────────────────────────────
    suspend fun countdowns(ctx: Context): List<DateCalc> {
        val j = ApiClient.get(ctx, "/api/date-calc")
        return objects(j, "items").map { toDateCalc(it) }
    }

    suspend fun addCountdown(ctx: Context, name: String, kind: String, separator: String, startDate: String,
        endDate: String, target: String, repeat: String): DateCalc {
        // countdownBody assembles the request fields from the arguments.
        val j = ApiClient.post(ctx, "/api/date-calc",
            countdownBody(name, kind, separator, startDate, endDate, target, repeat))
        return toDateCalc(j.getJSONObject("item"))
    }

    // ── 备忘 ──────────────────────────────────────────────
    suspend fun addDayPost(ctx: Context, date: String, content: String): DayPost {
        val j = ApiClient.post(ctx, "/api/day-posts",
            JSONObject().put("date", date).put("content", content))
        return toDayPost(j.getJSONObject("post"))
    }

    // ── 账目 ──────────────────────────────────────────────
    suspend fun categories(ctx: Context): List<Category> {
        val j = ApiClient.get(ctx, "/api/expense-categories")
        return objects(j, "categories").map { toCategory(it) }
    }

    suspend fun addStore(ctx: Context, name: String): Store {
        val j = ApiClient.post(ctx, "/api/expense-stores", JSONObject().put("name", name))
        val s = j.getJSONObject("store")
        // A missing id or name becomes an empty string rather than failing.
        return Store(s.optString("id"), s.optString("name"))
    }

    // 在 NonCancellable 里跑：调用方被取消时请求仍会走完。
    // The body is the expense's own shape (expenseBody, as the queued create sends it) with its time
    // and the trip it belongs to. When the server can't be reached the create is queued under a
    // client id and comes back as a "local:" row.
    suspend fun addExpense(ctx: Context, spentOn: String, amount: Double, categoryId: String?,
        note: String?, store: String?, money: TripApi.MoneyContext?, spentTime: String? = null): Expense =
        withContext(NonCancellable) {
            val body = expenseBody(spentOn, amount, categoryId, note, store).put("spentTime", spentTime)
            if (money != null) body.put("tripContext", money.json())
            try {
                toExpense(ApiClient.post(ctx, "/api/expenses", body).getJSONObject("expense"))
            } catch (e: Exception) {
                if (!WriteOutbox.unreachable(e)) throw e
                val clientId = java.util.UUID.randomUUID().toString()
                WriteOutbox.add(ctx, EXPENSE_KEY + clientId, "POST", "/api/expenses", body.put("clientId", clientId))
                fromBody("local:$clientId", body)
            }
        }

    // 把已上传的收款照片关联到账目。
    suspend fun addExpensePhoto(ctx: Context, expenseId: String, fileId: String) {
        // The reply is discarded; only success or an exception from ApiClient reaches the caller.
        ApiClient.post(ctx, "/api/expenses/$expenseId/files",
            JSONObject().put("fileId", fileId))
    }

    // ── 欠款 ──────────────────────────────────────────────
    suspend fun addDebt(ctx: Context, name: String, amount: Double?, expectedDay: Int,
        nextDueDate: String, kind: String, includeLunar: Boolean, currency: String,
        notes: String): Debt {
        val j = ApiClient.post(ctx, "/api/debts",
            debtBody(name, amount, expectedDay, nextDueDate, kind, includeLunar, currency, notes, null))
        // Like the other add calls, this throws if the reply lacks a "debt" object.
        return toDebt(j.getJSONObject("debt"))
    }


    /*
     * Wraps the app's calendar, note, expense and debt endpoints as suspend calls on ApiClient, each
     * turning a JSON reply into the app's data types. Reads go through ApiClient.get and pick fields
     * out with org.json opt accessors, so a missing field becomes a default value rather than an
     * error. Deletes and patches send the request and return nothing. Day notes and month expenses
     * also consult locally queued work, through waitingNote and withQueued, so unsent edits show in
     * place of or alongside the server copy.
     */

    /**
     * A reply without a settings object falls to 0 through the elvis, and a settings object
     * without dailyBudget also gives 0 through the optInt default.
     */
    suspend fun dailyBudget(context: Context): Int =
        ApiClient.get(context, "/api/settings/profile").optJSONObject("settings")?.optInt("dailyBudget", 0) ?: 0

    /** The note text for a day; a note still waiting to be sent wins over the server copy. */
    suspend fun dayNote(context: Context, date: String): String {
        // Returning from inside let leaves the function early, so the server is never asked for a
        // day whose note is still queued.
        waitingNote(context, date)?.optString("content")?.let { return it }
        return ApiClient.get(context, "/api/day-notes/$date").optJSONObject("note")?.optString("content") ?: ""
    }

    /** The note for a day, or null when the server has none; a waiting note is returned first. */
    suspend fun dayNoteFor(context: Context, date: String): DayNote? {
        waitingNote(context, date)?.let {
            // A queued note has not reached the server, so it carries no updatedAt and that field
            // is null.
            return DayNote(date, it.optString("content"), null, stringOrNull(it, "endDate"))
        }
        // A reply without a note object means the day has no note, so this returns null, whereas
        // dayNote gives an empty string in the same case.
        val note = ApiClient.get(context, "/api/day-notes/$date").optJSONObject("note") ?: return null
        return DayNote(
            note.optString("noteDate", date),
            note.optString("content"),
            stringOrNull(note, "updatedAt"),
            stringOrNull(note, "endDate"),
        )
    }

    suspend fun dayNotes(context: Context, limit: Int): List<DayNote> =
        ApiClient.get(context, "/api/day-notes?limit=$limit").objects("notes").map {
            DayNote(
                it.optString("noteDate", it.optString("date")),
                it.optString("content"),
                stringOrNull(it, "updatedAt"),
                stringOrNull(it, "endDate"),
            )
        }

    /** One page of day posts older than [before] (all newest when null), plus the cursor of the next page. */
    suspend fun dayPosts(context: Context, before: String?): Pair<List<DayPost>, String?> {
        // The cursor is URL-encoded because it goes into a query string, so characters such as '+'
        // or '&' reach the server intact. A null before sends no query and fetches the newest
        // page.
        val query = before?.let { "?before=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        val o = ApiClient.get(context, "/api/day-posts" + query)
        // Pass the returned cursor back as before to fetch the following, older page.
        return o.objects("posts").map { toDayPost(it) } to stringOrNull(o, "next")
    }

    suspend fun dayStops(context: Context, date: String): List<DayStop> =
        ApiClient.get(context, "/api/expenses/stops?date=$date").objects("stops").map {
            DayStop(
                it.optString("from"),
                it.optString("to"),
                it.optInt("minutes"),
                stringOrNull(it, "name"),
                if (it.isNull("spent")) null else it.optDouble("spent"),
            )
        }

    /** The debts of a year and their payments. */
    suspend fun debts(context: Context, year: Int): Pair<List<Debt>, List<Payment>> {
        val o = ApiClient.get(context, "/api/debts?year=$year")
        val debts = o.objects("debts").map { toDebt(it) }
        val payments = o.objects("payments").map {
            Payment(
                it.optString("id"),
                it.optString("debtId"),
                it.optString("month"),
                it.optDouble("amount", 0.0),
                stringOrNull(it, "paidAt"),
            )
        }
        return debts to payments
    }

    /**
     * Like the other deletes except deleteExpense, this call is not wrapped in NonCancellable.
     */
    suspend fun deleteCategory(context: Context, id: String) {
        ApiClient.delete(context, "/api/expense-categories/$id")
    }

    suspend fun deleteChecklist(context: Context, id: String) {
        ApiClient.delete(context, "/api/checklist/$id")
    }

    suspend fun deleteCountdown(context: Context, id: String) {
        ApiClient.delete(context, "/api/date-calc/$id")
    }

    suspend fun deleteDayPost(context: Context, id: String) {
        ApiClient.delete(context, "/api/day-posts/$id")
    }

    suspend fun deleteDebt(context: Context, id: String) {
        ApiClient.delete(context, "/api/debts/$id")
    }

    /** Delete an expense. Runs under NonCancellable so cancelling the caller does not abort the delete. */
    suspend fun deleteExpense(context: Context, id: String) {
        withContext(NonCancellable) {
            ApiClient.delete(context, "/api/expenses/$id")
        }
    }

    suspend fun deleteStore(context: Context, id: String) {
        ApiClient.delete(context, "/api/expense-stores/$id")
    }

    /** Set the end date of a checklist item; null clears it. */
    suspend fun endChecklist(context: Context, id: String, endsOn: String?) {
        // JSONObject.NULL is needed because putting a Kotlin null removes the key in org.json, so
        // the request would not carry the clear at all.
        ApiClient.patch(context, "/api/checklist/$id", JSONObject().put("endsOn", endsOn ?: JSONObject.NULL))
    }

    /**
     * The expenses for a month (GET /api/expenses?month= -> {expenses}), merged with the still-queued
     * ones by [withQueued].
     */
    suspend fun expenses(context: Context, month: String): List<Expense> =
        withQueued(
            context,
            month,
            ApiClient.get(context, "/api/expenses?month=$month").objects("expenses")
                .map { toExpense(it) },
        )

    /*
     * Wraps the server's calendar, expense, checklist, countdown, profile and store endpoints as
     * suspend calls through ApiClient. Reads cast the reply to a JSONObject and build Month, Guess or
     * Store values, falling back to defaults for missing fields. Most writes send a JSONObject body
     * and return nothing. putDayNote queues its write in WriteOutbox when the server can't be reached.
     * queuedExpenseSent reports sent expenses through the shared expenseWrites flow, which is the
     * object's only state.
     */
    // Calendar, expense, checklist, countdown, profile and store calls to the server.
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
    val json = ApiClient.post(context, "/api/expenses/guess", body)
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
    val json = ApiClient.get(context, "/api/expense-stores?managed=1")
    return json.objects("stores").map { Store(it.optString("id"), it.optString("name")) }
  }

    /*
     * Wraps calendar REST endpoints in suspend functions. Each one builds a JSONObject body, sends it
     * through ApiClient, and turns the reply's named sub-object into a model with toExpense, toDebt,
     * toCategory or toDateCalc. Only tick has an offline path: if the server is unreachable and a
     * target state was given, the PATCH goes to WriteOutbox instead of failing.
     */

    /** 取消费记录里出现过的商店名。 */
    suspend fun stores(context: Context): List<String> {
        val o = ApiClient.get(context, "/api/expense-stores")
        // optString means a store entry without "name" does not throw a JSONException.
        return o.objects("stores").map { it.optString("name") }
    }

    /**
     * 勾选/取消一条事项打卡。`done` 非 null 时把目标状态随请求发给服务端;传 null 则请求里不带 done。
     */
    suspend fun tick(context: Context, itemId: String, date: String, done: Boolean? = null) {
        val body = JSONObject().put("itemId", itemId).put("date", date)
        if (done != null) body.put("done", done)
        // The queued entry is keyed "tick:<itemId>:<date>", so the same item on the same day
        // always gives the same key.
        try {
            ApiClient.patch(context, "/api/checklist", body)
        } catch (e: Exception) {
            // 服务端不可达且显式给了目标状态(done 非空)时记到待发队列稍后补发,其余情况照常抛出。
            if (done != null && WriteOutbox.unreachable(e)) WriteOutbox.add(context, "tick:$itemId:$date", "PATCH", "/api/checklist", body)
            else throw e
        }
    }

    // 在 NonCancellable 里执行:调用方被取消时这次修改也会做完。
    suspend fun updateExpense(
        context: Context,
        id: String,
        name: String,
        amount: Double,
        date: String?,
        time: String?,
        category: String?,
        store: String?,
        allDay: Boolean
    ): Expense = withContext(NonCancellable) {
        // With org.json, putting null removes the key, so a null date, time or category is left
        // out of the body, while a null store is sent as an empty string.
        val body = JSONObject()
            .put("name", name)
            .put("amount", amount)
            .put("date", date)
            .put("time", time)
            .put("category", category)
            .put("store", store ?: "")
            .put("allDay", allDay)
        val o = ApiClient.put(context, "/api/expenses/$id", body)
        // getJSONObject throws JSONException if the reply lacks "expense", and NonCancellable
        // still lets that error reach the caller.
        toExpense(o.getJSONObject("expense"))
    }

    /**
     * This is not wrapped in NonCancellable, unlike updateExpense, so cancelling the caller can
     * abort the request.
     */
    suspend fun updateDebt(
        context: Context,
        id: String,
        name: String, amount: Double?, importance: Int,
        date: String, time: String?, allDay: Boolean,
        location: String?, repeat: String?, note: String?
    ): Debt {
        val o = ApiClient.put(context, "/api/debts/$id",
            debtBody(name, amount, importance, date, time, allDay, location, repeat, note))
        return toDebt(o.getJSONObject("debt"))
    }

    suspend fun updateCategory(context: Context, id: String, name: String?, icon: String?): Category {
        // A blank icon becomes null and, like a null name, is then dropped from the PATCH body
        // instead of being sent.
        val o = ApiClient.patch(context, "/api/expense-categories/$id", JSONObject().put("name", name).put("icon", icon?.ifBlank { null }))
        return toCategory(o.getJSONObject("category"))
    }

    suspend fun updateCountdown(
        context: Context, id: String, label: String,
        startDate: String, startTime: String, endDate: String?, endTime: String?,
        repeat: String?, note: String?
    ): DateCalc {
        // The reply carries the updated countdown under "item", not under a type-specific key.
        val o = ApiClient.put(context, "/api/date-calc/$id",
            countdownBody(label, startDate, startTime, endDate, endTime, repeat, note))
        return toDateCalc(o.getJSONObject("item"))
    }

    /** 日历上某一天的一条活动。 */
    data class Activity(
        val type: String, val id: String, val date: String, val title: String?,
        val thumbUrl: String?, val meta: JSONObject,
        val time: String? = null,
        val allDay: Boolean = true,
        val category: String = "note",
        val status: String = "planned",
        val visibility: String = "shared",
        val assignees: List<String> = emptyList(),
        val occurrenceOn: String? = null,
    )

    /** id 以 "local:" 开头的消费还只是本机的占位记录,尚未被服务端确认。 */
    fun waitingToSend(e: Expense): Boolean = e.id.startsWith("local:")

    /*
     * Groups plain immutable data holders for calendar records under one object; none carry behavior,
     * and dates and timestamps stay as strings, so any parsing or checking happens wherever they are
     * read.
     */

    data class DayPost(val id: String, val date: String, val content: String, val createdAt: String)

    data class Category(
        val id: String,
        val slug: String,
        val name: String,
        val icon: String,
        val color: String,
    )

    /**
     * endDate defaults to null, so callers may omit it, while updatedAt is nullable but must
     * always be passed.
     */
    data class DayNote(val date: String, val content: String, val updatedAt: String?, val endDate: String? = null)

    data class ChecklistItem(
        val id: String,
        val label: String,
        val active: Boolean,
        val repeatKind: String,
        val startsOn: String?,
        val endsOn: String?,
    )

    data class DateCalc(
        val id: String,
        val name: String,
        val icon: String?,
        val type: String,
        val anchorDate: String,
        val endDate: String?,
        val note: String?,
        val category: String? = null,
    )

    data class DayStop(val from: String, val to: String, val minutes: Int, val name: String?, val spent: Double?)


    /*
     * Plain immutable data shapes grouped in one class, with no behavior. An Expense nests lists of
     * Face and ExpensePhoto, and ExpenseWrite wraps either a full Expense or only an id.
     */

    /**
     * dueDate is a bare Int, and startMonth and endMonth are optional strings; nothing here checks
     * their range or format.
     */
    data class Debt(
        val id: String,
        val name: String,
        val creditor: String?,
        val amount: Double,
        val dueDate: Int,
        val category: String,
        val isFlexible: Boolean,
        val startMonth: String?,
        val endMonth: String?,
        val status: String,
    )

    data class ExpensePhoto(
        val fileId: String,
        val url: String,
        val originalUrl: String,
    )

    /**
     * sharedWith, spentTime and photos have defaults, so an expense can be built from only the
     * first six fields.
     */
    data class Expense(
        val id: String,
        val spentOn: String,
        val categoryId: String?,
        val amount: Double,
        val note: String?,
        val store: String?,
        val sharedWith: List<Face> = emptyList(),
        val spentTime: String? = null,
        val photos: List<ExpensePhoto> = emptyList(),
    )

    data class Face(
        val userId: String,
        val name: String,
        val avatarUrl: String?,
    )

    /** Result of writing an expense: the saved entry, or the id of a deleted one. */
    sealed interface ExpenseWrite {
        data class Saved(val expense: Expense) : ExpenseWrite
        data class Deleted(val id: String) : ExpenseWrite
    }


    /*
     * Immutable value types whose equality, hashing and copy come from Kotlin data classes; none
     * carries behaviour.
     */
    // Nested data holders for guesses, history days, kinds, monthly calendar data, payments and stores.
    data class Month(
        val month: String,
        val timezone: String,
        val activities: List<Activity>,
        val kinds: List<Kind>,
        val checklist: List<ChecklistItem>,
        val holidays: Map<String, String>,
    )
    data class Kind(val type: String, val label: String, val icon: String, val color: String)
    /**
     * Amount, store, categoryId and duplicate may be null, while amounts is always a list,
     * possibly empty.
     */
    data class Guess(val amount: Double?, val note: String, val store: String?, val storeGuessed: Boolean, val categoryId: String?, val amounts: List<Double>, val duplicate: String?)
    data class Store(val id: String, val name: String)
    data class HistoryDay(val date: String, val done: Int, val total: Int)
    /**
     * A null paidAt lets a payment record exist without a paid time.
     */
    data class Payment(val id: String, val debtId: String, val month: String, val amount: Double, val paidAt: String?)
}
