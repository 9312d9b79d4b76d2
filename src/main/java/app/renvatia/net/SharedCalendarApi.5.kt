/*
 * Turns a shared-calendar note into a JSON "note.save" request. Note holds the note's data, and
 * its command() builds a fresh JSONObject from it each time it is called. The nested Note class is
 * written as SharedCalendarApi.Note from outside.
 */
package app.renvatia.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state or members of its own; it only encloses Note.
 */
class SharedCalendarApi {

    // A note in a shared calendar space; command() builds its "note.save" request.
    data class Note(
        val id: String,
        val spaceId: String,
        val title: String,
        val body: String,
        val startsOn: String,
        val endsOn: String,
        val version: Int,
        val updatedBy: String,
        val updatedAt: String,
        val deleted: Boolean = false,
        val allDay: Boolean = true,
        val startsAt: String? = null,
        val endsAt: String? = null,
        val location: String? = null,
        val mapUrl: String? = null,
        val category: String = "note",
        val status: String = "planned",
        val visibility: String = "shared",
        val rrule: String? = null,
        val assignees: List<String> = emptyList(),
        val createdBy: String? = null,
        val reminderOffsets: List<Int>? = null,
        val proposal: Boolean = false,
    ) {
        /**
         * Null optional strings are written as JSONObject.NULL, because org.json's put with a null
         * value removes the key. The keys stay present, so location = null gives "location": null.
         * Assignees become an array, and an empty list gives []. spaceId, updatedBy, updatedAt,
         * deleted, createdBy and reminderOffsets are not written.
         */
        fun command(): JSONObject = JSONObject()
            .put("action", "note.save").put("id", id).put("title", title).put("body", body)
            .put("startsOn", startsOn).put("endsOn", endsOn).put("version", version)
            .put("proposal", proposal).put("allDay", allDay)
            .put("startsAt", startsAt ?: JSONObject.NULL)
            .put("endsAt", endsAt ?: JSONObject.NULL)
            .put("location", location ?: JSONObject.NULL)
            .put("mapUrl", mapUrl ?: JSONObject.NULL)
            .put("category", category).put("status", status).put("visibility", visibility)
            .put("rrule", rrule ?: JSONObject.NULL)
            .put("assignees", JSONArray(assignees))
    }
}
