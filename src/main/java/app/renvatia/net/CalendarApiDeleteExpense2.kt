/*
 * Deletes an expense on the server or in the offline write queue. It then announces the deletion
 * on CalendarApi.expenseWrites and in the log. Ids with the "local:" prefix are handled only in
 * the queue.
 */
package app.renvatia.net

import android.content.Context
import app.renvatia.LogBus
import org.json.JSONObject

suspend fun deleteExpense2(id: String, ctx: Context) {
    // A row that never reached the server only needs its queued POST dropped.
    if (id.startsWith("local:")) WriteOutbox.remove(ctx, "expense:${id.removePrefix("local:")}")
    else try {
        ApiClient.delete(ctx, "/api/expenses/$id")
    } catch (e: Exception) {
        // Other failures propagate, so the emit and the log below are skipped.
        if (!WriteOutbox.unreachable(e)) throw e
        // Offline: drop any queued update for the row and queue the delete instead.
        WriteOutbox.remove(ctx, "expense-put:$id")
        WriteOutbox.add(ctx, "expense-del:$id", "DELETE", "/api/expenses/$id", JSONObject())
    }
    // This runs even when the delete is only queued, so listeners drop the row immediately.
    CalendarApi.expenseWrites.tryEmit(CalendarApi.ExpenseWrite.Deleted(id))
    LogBus.log("EXP", "deleted")
}
