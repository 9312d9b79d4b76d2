/*
 * Groups plain immutable data holders for calendar records under one object; none carry behavior,
 * and dates and timestamps stay as strings, so any parsing or checking happens wherever they are
 * read.
 */
package app.renvatia.net

object CalendarApi {

    data class DayPost(val id: String, val date: String, val content: String, val createdAt: String)

    data class Category(
        val id: String,
        val slug: String,
        val name: String,
        val icon: String,
        val color: String,
    )

    /**
     * endDate defaults to null, so callers may omit it, while updatedAt is nullable but must
     * always be passed.
     */
    data class DayNote(val date: String, val content: String, val updatedAt: String?, val endDate: String? = null)

    data class ChecklistItem(
        val id: String,
        val label: String,
        val active: Boolean,
        val repeatKind: String,
        val startsOn: String?,
        val endsOn: String?,
    )

    data class DateCalc(
        val id: String,
        val name: String,
        val icon: String?,
        val type: String,
        val anchorDate: String,
        val endDate: String?,
        val note: String?,
        val category: String? = null,
    )

    data class DayStop(val from: String, val to: String, val minutes: Int, val name: String?, val spent: Double?)

}
