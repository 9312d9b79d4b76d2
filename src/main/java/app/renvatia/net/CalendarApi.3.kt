/*
 * Wraps the app's calendar, note, expense and debt endpoints as suspend calls on ApiClient, each
 * turning a JSON reply into the app's data types. Reads go through ApiClient.get and pick fields
 * out with org.json opt accessors, so a missing field becomes a default value rather than an
 * error. Deletes and patches send the request and return nothing. Day notes and month expenses
 * also consult locally queued work, through waitingNote and withQueued, so unsent edits show in
 * place of or alongside the server copy.
 */
package app.renvatia.net

import android.content.Context

import java.net.URLEncoder

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

object CalendarApi {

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
}
