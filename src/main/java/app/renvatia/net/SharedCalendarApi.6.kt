/*
 * Data holders for paged shared-calendar results, relationship milestones and saving goals, nested
 * in SharedCalendarApi. Only Saving has behaviour: it turns its editable fields into a goal.save
 * command object.
 */
package app.renvatia.net

import org.json.JSONArray
import org.json.JSONObject

class SharedCalendarApi {

    /**
     * Every field has a default, so Page() is an empty page whose next is null and whose seq is
     * the string "0".
     */
    data class Page(
        val spaces: List<Space> = emptyList(),
        val members: List<Member> = emptyList(),
        val notes: List<Note> = emptyList(),
        val next: String? = null,
        val seq: String = "0",
        val revisions: List<Note> = emptyList(),
    )

    data class Relationship(
        val daysTogether: Int,
        val nextAnniversaryOn: String,
        val milestones: List<Milestone>,
    )

    data class Saving(
        val id: String,
        val title: String,
        val version: Int = 0,
        val description: String = "",
        val targetMinor: Long = 0,
        val targetOn: String? = null,
        val savedMinor: Long = 0,
        val remainingMinor: Long = 0,
        val percent: Double = 0.0,
        val daysLeft: Int? = null,
        val perDayMinor: Long? = null,
        val perMonthMinor: Long? = null,
        val visibility: String = "shared",
        val status: String = "active",
        val createdBy: String = "",
        val assignees: List<String> = emptyList(),
        val reminderOffsets: List<Int> = emptyList(),
    ) {
        /**
         * Sends only the editable fields with id and version; saved, remaining, percent, per-day
         * and per-month amounts, createdBy and reminderOffsets are left out. A null targetOn
         * becomes JSONObject.NULL so the key stays present as JSON null, since put with null would
         * drop it.
         */
        fun command(): JSONObject =
            JSONObject().put("action", "goal.save").put("id", id).put("version", version)
                .put("title", title).put("description", description)
                .put("targetMinor", targetMinor).put("targetOn", targetOn ?: JSONObject.NULL)
                .put("visibility", visibility).put("status", status)
                .put("assignees", JSONArray(assignees))
    }

}
