/*
 * Builds JSON request bodies for countdowns, debts and expenses, and turns server JSON into
 * Category, ChecklistItem, DateCalc, DayPost, Debt and Expense models. Expense lists from the
 * server are merged with writes still queued in WriteOutbox, so pending adds, edits and deletes
 * show up before they are sent. Queued expense entries are told apart only by their key prefix,
 * and fromBody reads back the same keys that expenseBody writes.
 */
package app.renvatia.net

import android.content.Context
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject

object CalendarApi {
    /**
     * The three prefixes never overlap: "expense:" differs from the other two at the character
     * after "expense", so each queued key matches exactly one startsWith test in withQueued.
     */
    const val EXPENSE_KEY = "expense:"
    private const val EXPENSE_PUT = "expense-put:"
    private const val EXPENSE_DEL = "expense-del:"

    private val expenseWrites = MutableSharedFlow<Unit>(extraBufferCapacity = 16)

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
        // If the response is not a JSONObject, the cast throws, and getJSONObject throws if
        // "category" is missing.
        val json = ApiClient.post(context, "/api/expense-categories", body) as JSONObject
        return toCategory(json.getJSONObject("category"))
    }
}
