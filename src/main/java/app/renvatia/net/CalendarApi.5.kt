/*
 * Wraps calendar REST endpoints in suspend functions. Each one builds a JSONObject body, sends it
 * through ApiClient, and turns the reply's named sub-object into a model with toExpense, toDebt,
 * toCategory or toDateCalc. Only tick has an offline path: if the server is unreachable and a
 * target state was given, the PATCH goes to WriteOutbox instead of failing.
 */
package app.renvatia.net

import android.content.Context
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

object CalendarApi {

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
        name: String?, amount: Double?, importance: Int,
        date: String?, time: String?, allDay: Boolean,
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
        context: Context, id: String, label: String?,
        startDate: String?, startTime: String?, endDate: String?, endTime: String?,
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
}
