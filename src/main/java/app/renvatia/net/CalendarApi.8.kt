/*
 * Immutable value types whose equality, hashing and copy come from Kotlin data classes; none
 * carries behaviour.
 */
package app.renvatia.net

// Nested data holders for guesses, history days, kinds, monthly calendar data, payments and stores.
class CalendarApi {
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
