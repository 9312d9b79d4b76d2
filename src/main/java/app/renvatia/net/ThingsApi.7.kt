/*
 * Declares read-only data classes for asset purchases, shared bills, friends and contacts, which
 * gain value equality and copy from the data-class form.
 */
package app.renvatia.net

class ThingsApi {

    /**
     * Only auto has a default, so callers may omit it and get false.
     */
    data class AssetPurchase(
        val expense: AssetExpense, val accessoryId: String?, val covered: Double?,
        val linked: Boolean, val auto: Boolean = false
    )

    /**
     * Required people and items follow the defaulted receipt fields, so skipping those fields
     * takes named arguments; version and payments default to 0 and an empty list.
     */
    data class Bill(
        val id: String, val title: String, val note: String?, val spentOn: String,
        val promptpay: String?, val shareToken: String,
        val receiptUrl: String? = null, val receiptFileId: String? = null,
        val people: List<Person>, val items: List<Line>, val version: Int = 0,
        val payments: List<Payment> = emptyList()
    )

    data class Friend(val id: String, val name: String, val colour: String, val photoUrl: String?)
    data class Contact(
        val id: String, val name: String, val nickname: String?, val company: String?,
        val email: String?, val birthday: String?, val phones: List<String>,
        val coordinates: String?, val notes: String?, val photoUrl: String?
    )

}
