/*
 * CalendarApi turns app calls about day posts, countdowns, checklists, expenses, stores and debts
 * into ApiClient requests. Each method sends a GET or POST, casts the reply to a JSONObject and
 * converts the relevant key into a model with the to* helpers. The exception is addExpense, which
 * returns that reply unconverted. The only local state read is the WriteOutbox queue, which
 * checklistDay merges into the server's ticked set so unsent ticks show at once.
 */
package app.renvatia.net

import android.content.Context
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// 日历 / 记账接口的数据访问层：备忘（/api/day-posts）、倒数 / 日程（/api/date-calc）、
// 清单（/api/checklist）、账目（/api/expenses + 分类 + 店）、欠款（/api/debts）。
// 账目的钱字段复用 TripApi 的 MoneyContext。
object CalendarApi {

    // ── 清单 ──────────────────────────────────────────────
    suspend fun addChecklist(ctx: Context, label: String, daily: Boolean, startsOn: String): ChecklistItem {
        // repeatKind is "daily" when daily is true and "once" otherwise; startsOn is sent exactly
        // as given.
        val j = ApiClient.post(ctx, "/api/checklist", JSONObject()
            .put("label", label).put("repeatKind", if (daily) "daily" else "once").put("startsOn", startsOn)) as JSONObject
        // getJSONObject throws if the reply has no "item" object, unlike the opt* reads used
        // elsewhere.
        return toChecklist(j.getJSONObject("item"))
    }

    // 某天的清单：items + 当天已勾 id 集合，并叠加 WriteOutbox 里该天待上行的勾选 / 取消勾选。
    suspend fun checklistDay(ctx: Context, date: String): Pair<List<ChecklistItem>, Set<String>> {
        val j = ApiClient.get(ctx, "/api/checklist?date=$date") as JSONObject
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
        val j = ApiClient.get(ctx, "/api/checklist?from=$from&to=$to") as JSONObject
        return objects(j, "history").map {
            // Missing fields default to an empty date and zero counts.
            HistoryDay(it.optString("date"), it.optInt("done"), it.optInt("total"))
        }
    }

    // ── 倒数 / 日程 ───────────────────────────────────────
    suspend fun countdowns(ctx: Context): List<DateCalc> {
        val j = ApiClient.get(ctx, "/api/date-calc") as JSONObject
        return objects(j, "items").map { toDateCalc(it) }
    }

    suspend fun addCountdown(ctx: Context, name: String, kind: String, separator: String, startDate: String,
        endDate: String, target: String, repeat: String): DateCalc {
        // countdownBody assembles the request fields from the arguments.
        val j = ApiClient.post(ctx, "/api/date-calc",
            countdownBody(name, kind, separator, startDate, endDate, target, repeat)) as JSONObject
        return toDateCalc(j.getJSONObject("item"))
    }

    // ── 备忘 ──────────────────────────────────────────────
    suspend fun addDayPost(ctx: Context, date: String, content: String): DayPost {
        val j = ApiClient.post(ctx, "/api/day-posts",
            JSONObject().put("date", date).put("content", content)) as JSONObject
        return toDayPost(j.getJSONObject("post"))
    }

    // ── 账目 ──────────────────────────────────────────────
    suspend fun categories(ctx: Context): List<Category> {
        val j = ApiClient.get(ctx, "/api/expense-categories") as JSONObject
        return objects(j, "categories").map { toCategory(it) }
    }

    suspend fun addStore(ctx: Context, name: String): Store {
        val j = ApiClient.post(ctx, "/api/expense-stores", JSONObject().put("name", name)) as JSONObject
        val s = j.getJSONObject("store")
        // A missing id or name becomes an empty string rather than failing.
        return Store(s.optString("id"), s.optString("name"))
    }

    // 在 NonCancellable 里跑：调用方被取消时请求仍会走完。
    suspend fun addExpense(ctx: Context, itemDate: String, price: Double, item: String,
        category: String, location: String, money: TripApi.MoneyContext, note: String? = null): JSONObject =
        withContext(NonCancellable) {
            ApiClient.post(ctx, "/api/expenses", JSONObject()
            .put("itemDate", itemDate).put("price", price).put("item", item)
            .put("category", category).put("location", location)
            .also { body ->
                // 原币 / 币种没填时传空串。
                body.put("originalPrice", money.originalPrice ?: "")
                body.put("originalCurrency", money.originalCurrency ?: "")
                body.put("displayCurrency", money.displayCurrency ?: "")
                // rateToDisplay is left out entirely when null, whereas the other money fields are
                // always present.
                if (money.rateToDisplay != null) body.put("rateToDisplay", money.rateToDisplay)
                // A null note is omitted, so the request carries no note key.
                if (note != null) body.put("note", note)
            }
            ) as JSONObject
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
            debtBody(name, amount, expectedDay, nextDueDate, kind, includeLunar, currency, notes, null)) as JSONObject
        // Like the other add calls, this throws if the reply lacks a "debt" object.
        return toDebt(j.getJSONObject("debt"))
    }

}
