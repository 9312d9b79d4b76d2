/*
 * Plain data holders for people, their payments, maintenance records and loan plans, with dates
 * kept as strings.
 */
package app.renvatia.net

object ThingsApi {

    /**
     * Only id, name, colour and paidAt must be given, and paidAt may be null; the other fields
     * default to null.
     */
    data class Person(
        val id: String,
        val name: String,
        val colour: String,
        val paidAt: String?,
        val photoUrl: String? = null,
        val friendId: String? = null,
        val cashRequestedAt: String? = null,
        val slipUrl: String? = null,
    )

    data class Payment(
        val id: String,
        val personId: String,
        val method: String,
        val amount: Double,
        val status: String,
        val createdAt: String,
        val receiverName: String? = null,
    )

    /**
     * Not a data class, so two inputs with the same values are not equal and there is no copy;
     * paid is nullable but defaults to false.
     */
    class PersonInput(
        val name: String,
        val colour: String,
        val friendId: String? = null,
        val paid: Boolean? = false,
        val id: String? = null,
    )

    /**
     * Only cost is required to be non-null among the values.
     */
    data class Maintenance(
        val id: String,
        val type: String?,
        val servicedOn: String?,
        val cost: Double,
        val description: String?,
        val odometer: Double?,
        val nextDue: String?,
    )

    data class LoanPlan(
        val id: String,
        val name: String,
        val creditor: String?,
        val monthly: Double,
        val status: String,
    )

}
