/*
 * Plain immutable data shapes grouped in one class, with no behavior. An Expense nests lists of
 * Face and ExpensePhoto, and ExpenseWrite wraps either a full Expense or only an id.
 */
package app.renvatia.net

class CalendarApi {

    /**
     * dueDate is a bare Int, and startMonth and endMonth are optional strings; nothing here checks
     * their range or format.
     */
    data class Debt(
        val id: String,
        val name: String,
        val creditor: String?,
        val amount: Double,
        val dueDate: Int,
        val category: String,
        val isFlexible: Boolean,
        val startMonth: String?,
        val endMonth: String?,
        val status: String,
    )

    data class ExpensePhoto(
        val fileId: String,
        val url: String,
        val originalUrl: String,
    )

    /**
     * sharedWith, spentTime and photos have defaults, so an expense can be built from only the
     * first six fields.
     */
    data class Expense(
        val id: String,
        val spentOn: String,
        val categoryId: String?,
        val amount: Double,
        val note: String?,
        val store: String?,
        val sharedWith: List<Face> = emptyList(),
        val spentTime: String? = null,
        val photos: List<ExpensePhoto> = emptyList(),
    )

    data class Face(
        val userId: String,
        val name: String,
        val avatarUrl: String?,
    )

    /** Result of writing an expense: the saved entry, or the id of a deleted one. */
    sealed interface ExpenseWrite {
        data class Saved(val expense: Expense) : ExpenseWrite
        data class Deleted(val id: String) : ExpenseWrite
    }

}
