/*
 * Holds plain data classes nested in ThingsApi, with no behavior of their own; a Plan carries its
 * own Step list, and dates stay strings, so parsing and ordering fall to callers.
 */
package app.renvatia.net

class ThingsApi {

    /**
     * A Trade links to a holding only through holdingId, and side is free text.
     */
    data class Trade(
        val id: String,
        val holdingId: String,
        val tradedOn: String,
        val side: String,
        val units: Double,
        val price: Double,
        val fee: Double,
        val note: String?,
    )

    data class Step(
        val id: String,
        val title: String,
        val entryDate: String?,
        val done: Boolean,
    )

    /**
     * Nothing here checks progress against the done flags in steps.
     */
    data class Plan(
        val id: String,
        val title: String,
        val body: String?,
        val status: String,
        val startsOn: String?,
        val dueOn: String?,
        val progress: Int,
        val steps: List<Step>,
    )

    data class Renewal(
        val kind: String,
        val lastDay: String,
        val nextDue: String,
    )
}
