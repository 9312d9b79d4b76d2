/*
 * Defines immutable value types for holdings, bill lines and loans, nested in a class that keeps
 * an HTTP client and a base string for its instances.
 */
package app.renvatia.net

class ThingsApi(private val client: HttpClient, private val base: String) {

    /**
     * closedAt, lastPrice and lastPricedOn are nullable, so readers must handle a Holding that has
     * none of them.
     */
    data class Holding(
        val id: String,
        val kind: String,
        val symbol: String?,
        val name: String,
        val currency: String,
        val units: Double,
        val avgCost: Double,
        val note: String?,
        val closedAt: String?,
        val lastPrice: Double?,
        val lastPricedOn: String?,
    )

    data class Line(
        val id: String,
        val label: String,
        val amount: Double,
        val qty: Int,
        val personIds: List<String>,
    )

    /**
     * People are given here as Int values, while Line stores them as String ids.
     */
    data class LineInput(val label: String, val amount: Double, val qty: Int, val people: List<Int>)

    /**
     * dueDay, creditor, closedOn and lastMonth may be null; paidCount and paidTotal are stored
     * separately.
     */
    data class Loan(
        val debtId: String,
        val name: String,
        val creditor: String?,
        val monthly: Double,
        val dueDay: Int?,
        val status: String,
        val closedOn: String?,
        val paidCount: Int,
        val paidTotal: Double,
        val lastMonth: String?,
        val auto: Boolean,
    )

}
