/*
 * The app's data for its screens, by area. The calendar's saves debts through CalendarApi and
 * answers with a Result rather than throwing.
 */
package app.renvatia.domain

import android.content.Context
import app.renvatia.data.Result
import app.renvatia.net.CalendarApi
import app.renvatia.ui.AddDebtInput
import app.renvatia.ui.DebtInput
import kotlin.coroutines.cancellation.CancellationException

object Repos {
    fun calendar(ctx: Context) = CalendarRepo(ctx)
}

class CalendarRepo(private val ctx: Context) {
    suspend fun add(d: AddDebtInput): Result<CalendarApi.Debt> = result {
        CalendarApi.addDebt(
            ctx, d.name, d.opening_amount, d.due_day, d.category, d.creditor.orEmpty(), d.flexible,
            d.valid_from.orEmpty(), d.valid_to.orEmpty(),
        )
    }

    /** The debt's status stays as it is. */
    suspend fun update(id: String, d: DebtInput): Result<CalendarApi.Debt> = result {
        CalendarApi.updateDebt(ctx, id, d.name, d.amount, d.dueDay, d.category, d.creditor, d.flexible, d.validFrom, d.validTo, null)
    }

    private suspend fun <T> result(block: suspend () -> T): Result<T> = try {
        Result.Success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.Failure(e)
    }
}
