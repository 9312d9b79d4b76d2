/*
 * Saves an expense form: a new expense becomes one expense per valid line, while an existing
 * expense is updated from the first line only, and cost-category lines may also get a vehicle tag.
 * invoke runs save and turns any non-cancellation throwable into a failed Result. On success it
 * queues photos against the id held in photoFor, celebrates only new expenses, then calls onSaved.
 * On failure it puts the message into errorState and logs it. save fills photoFor before invoke
 * reads it.
 */
package app.renvatia.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import app.renvatia.LogBus
import app.renvatia.net.CalendarApi
import app.renvatia.net.TripApi
import app.renvatia.net.VehicleApi
import app.renvatia.ui.kit.Celebrate
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

internal class ExpenseFormSaveLambda(
    private val existing: CalendarApi.Expense?,
    private val valid: List<Line>,
    private val ctx: Context,
    private val photoFor: Ref.ObjectRef<String?>,
    private val dateState: MutableState<java.time.LocalDate>,
    private val storeState: MutableState<String>,
    private val timeState: MutableState<String?>,
    private val travelPrefs: SharedPreferences,
    private val travelState: MutableState<VehicleApi.Overview?>,
    private val tripContext: TripApi.MoneyContext?,
    private val onSaved: () -> Unit,
    private val shotsState: MutableState<List<String>>,
    private val errorState: MutableState<String?>,
) {
    suspend operator fun invoke(): Result<Unit> {
        val result = try {
            save()
            Result.success(Unit)
        } catch (cause: kotlin.coroutines.cancellation.CancellationException) {
            throw cause
        } catch (t: Throwable) {
            Result.failure(t)
        }
        if (result.isSuccess) {
            expenseFormQueueShots(shotsState, ctx, photoFor.element)
            if (existing == null) Celebrate.now()
            onSaved()
        }
        result.exceptionOrNull()?.let { t ->
            errorState.value = t.message
            // The message is cut to 120 characters in the log, while errorState gets it in full.
            LogBus.log("EXP", "save failed: ${t.javaClass.simpleName} ${t.message?.take(120)}")
        }
        return result
    }

    private suspend fun save() {
        if (existing == null) {
            // New expense: one per line; photos attach to the first one saved.
            for (l in valid) {
                val made = CalendarApi.addExpense(
                    ctx, dateState.value.toString(), l.amount.toDouble(),
                    l.categoryId, l.note,
                    storeState.value, tripContext, timeState.value,
                )
                saveFuelTag(ctx, travelPrefs, travelState, storeState, l, made.id)
                // photoFor is set only while still null, so with lines saved as A, B and C the
                // photos attach to A.
                if (photoFor.element == null) photoFor.element = made.id
            }
        } else {
            // An empty list makes first() throw, and invoke reports that as a failure.
            val l = valid.first()
            app.renvatia.net.updateExpense2(
                dateState.value.toString(), l.amount.toDouble(),
                l.categoryId, l.note,
                storeState.value, existing.id, ctx, true, timeState.value,
            )
            saveFuelTag(ctx, travelPrefs, travelState, storeState, l, existing.id)
            photoFor.element = existing.id
        }
    }

    // Stores the vehicle tag for cost categories and remembers the last fuel vehicle.
    private suspend fun saveFuelTag(
        context: Context, preferences: SharedPreferences, travel: MutableState<VehicleApi.Overview?>,
        store: MutableState<String>, line: Line, expenseId: String,
    ) {
        // Lines whose category has no cost kind get no vehicle tag at all.
        if (costKind(travel, line.categoryId) == null) return
        val vehicle = vehicleOf(preferences, travel, store, line)
        // Persist when a vehicle is chosen, or when the row's vehicle was explicitly set.
        if (vehicle == null && !line.vehicleSet) return
        VehicleApi.setTag(
            context, expenseId, vehicle,
            line.odometer.toDoubleOrNull(), line.litres.toDoubleOrNull(), line.full,
        )
        // Only fuel lines with a chosen vehicle update the "last" preference.
        if (vehicle != null && costKind(travel, line.categoryId) == "fuel") {
            preferences.edit().putString("last", vehicle).apply()
        }
    }
}
