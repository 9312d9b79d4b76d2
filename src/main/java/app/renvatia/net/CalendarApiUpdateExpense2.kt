/*
 * Saves an edited expense and returns the resulting Expense. One request body from
 * CalendarApi.expenseBody goes to the queued create, a direct PUT, or a queued PUT when the server
 * is unreachable. On every route the result is emitted on CalendarApi.expenseWrites and logged.
 */
package app.renvatia.net

import android.content.Context
import app.renvatia.LogBus
import org.json.JSONObject

suspend fun updateExpense2(
    spentOn: String,
    amount: Double,
    categoryId: String?,
    note: String?,
    store: String?,
    id: String,
    ctx: Context,
    withTime: Boolean,
    spentTime: String?,
): CalendarApi.Expense {
    val body = CalendarApi.expenseBody(spentOn, amount, categoryId, note, store)
    // Send an explicit null when the time is cleared.
    if (withTime) body.put("spentTime", spentTime ?: JSONObject.NULL)
    val saved = if (id.startsWith("local:")) {
        // Not yet on the server: fold the edit into the queued create.
        val clientId = id.removePrefix("local:")
        // The body carries clientId, which matches the key suffix, and the returned Expense keeps
        // the local: id.
        WriteOutbox.add(ctx, "expense:$clientId", "POST", "/api/expenses", body.put("clientId", clientId))
        CalendarApi.fromBody(id, body)
    } else try {
        // On the online path the returned expense comes from the server's response, not from body.
        CalendarApi.toExpense(ApiClient.put(ctx, "/api/expenses/$id", body).getJSONObject("expense"))
    } catch (e: Exception) {
        // Only unreachable errors fall back to queuing; any other error propagates and nothing is
        // emitted.
        if (!WriteOutbox.unreachable(e)) throw e
        WriteOutbox.add(ctx, "expense-put:$id", "PUT", "/api/expenses/$id", body)
        CalendarApi.fromBody(id, body)
    }
    CalendarApi.expenseWrites.tryEmit(CalendarApi.ExpenseWrite.Saved(saved))
    LogBus.log("EXP", "updated ${saved.spentOn} ${saved.amount}")
    return saved
}
