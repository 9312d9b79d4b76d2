/*
 * Keeps each signed-in user's calendar note drafts in a private preferences file, keyed
 * "spaceId:noteId", as JSON holding the note, an optional request envelope and a state string.
 * keep and remove write entries and bump changes, while get and all parse them back and silently
 * drop entries that fail to parse. flush posts every "pending" draft's envelope, then a reminder
 * command when the note has offsets, and deletes the draft only if it is unchanged. On a 400, 403,
 * 404 or 409 response it re-stores the draft as "conflict", "invalid" or "forbidden"; any other
 * failure ends the pass.
 */
package app.renvatia.net

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

object SharedCalendarDrafts {
    /**
     * flush only sends drafts whose state is "pending" and whose envelope is non-null.
     */
    data class Draft(val note: SharedCalendarApi.Note, val envelope: JSONObject?, val state: String)
    // Bumped whenever the stored drafts change.
    val changes = MutableStateFlow(0L)
    /**
     * Taken with tryLock, so a flush that overlaps a running one returns at once instead of
     * waiting.
     */
    private val sending = Mutex()

    private fun prefs(context: Context, userId: String): SharedPreferences =
        context.getSharedPreferences("calendar_drafts_$userId", Context.MODE_PRIVATE)

    /**
     * Stores the note's command JSON without "action", and writes reminderOffsets as JSON null
     * when the note has none.
     */
    private fun json(note: SharedCalendarApi.Note) = note.command()
        .apply {
            remove("action")
            put("spaceId", note.spaceId)
            put("updatedBy", note.updatedBy)
            put("updatedAt", note.updatedAt)
            put("reminderOffsets", note.reminderOffsets?.let { JSONArray(it) } ?: JSONObject.NULL)
        }

    /**
     * Overwrites any draft with the same space and id, and does nothing when no user is signed in.
     */
    fun keep(ctx: Context, note: SharedCalendarApi.Note, envelope: JSONObject? = null, state: String = "editing") {
        val userId = RenvaTiaAuth.userId(ctx) ?: return
        prefs(ctx, userId).edit().putString(
            "${note.spaceId}:${note.id}",
            JSONObject().put("note", json(note)).put("envelope", envelope ?: JSONObject.NULL).put("state", state).toString(),
        ).apply()
        changes.value = changes.value + 1L
    }

    /**
     * With id null this returns whichever of the space's drafts the preferences map yields first.
     */
    fun get(ctx: Context, space: String, id: String? = null): Draft? = all(ctx, space).firstOrNull { id == null || it.note.id == id }
    fun all(ctx: Context, space: String? = null): List<Draft> = RenvaTiaAuth.userId(ctx)?.let { userId ->
        prefs(ctx, userId).all.mapNotNull { runCatching {
            // A non-string value or malformed JSON makes runCatching give null, so that entry is
            // skipped.
            val root = JSONObject(it.value as String)
            Draft(SharedCalendarApi.note(root.getJSONObject("note")), root.optJSONObject("envelope"), root.getString("state"))
        }.getOrNull() }
    }.orEmpty().filter { space == null || it.note.spaceId == space }

    fun remove(ctx: Context, space: String, id: String? = null) {
        val userId = RenvaTiaAuth.userId(ctx) ?: return
        // Without an id this targets the space's first draft, and returns without changes if the
        // space has none.
        val key = "$space:${id ?: get(ctx, space)?.note?.id ?: return}"
        prefs(ctx, userId).edit().remove(key).apply()
        changes.value = changes.value + 1L
    }

    suspend fun flush(context: Context) {
        val userId = RenvaTiaAuth.userId(context) ?: return; if (!sending.tryLock()) return
        try { for ((key, value) in prefs(context, userId).all) {
            // Stops the whole pass if the signed-in user changed while earlier drafts were being
            // sent.
            if (RenvaTiaAuth.userId(context) != userId) return
            val root = runCatching { JSONObject(value as String) }.getOrNull() ?: continue
            if (root.optString("state") != "pending") continue
            val envelope = root.optJSONObject("envelope") ?: continue
            try { val result = ApiClient.call(context, "POST", "/api/calendar/spaces", envelope, userId = userId).json()
                val note = SharedCalendarApi.note(root.getJSONObject("note"))
                note.reminderOffsets?.let { offsets -> val operation = envelope.getString("operationId")
                    // A name-based UUID from the operationId gives a retried draft the same
                    // reminder id every time.
                    val reminderId = UUID.nameUUIDFromBytes("$operation:reminder".toByteArray()).toString()
                    val reminder = SharedCalendarApi.reminder(result.optString("noteId", note.id), offsets)
                    ApiClient.call(context, "POST", "/api/calendar/spaces", SharedCalendarApi.envelope(note.spaceId, reminder, reminderId), userId = userId) }
                // Comparing with the string that was sent keeps an edit made during the request
                // from being deleted.
                if (RenvaTiaAuth.userId(context) == userId && prefs(context, userId).getString(key, null) == value) remove(context, note.spaceId, note.id)
                ApiClient.changes.value = ApiClient.changes.value + 1L
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // Any other failure stops this flush; rejected drafts are marked and skipped.
                if (RenvaTiaAuth.userId(context) != userId || error !is ApiClient.ApiException ||
                    error.status !in listOf(400, 403, 404, 409)) return
                if (prefs(context, userId).getString(key, null) == value) {
                    val note = SharedCalendarApi.note(root.getJSONObject("note"))
                    // Traced: status 409 with code "calendar_conflict" gives "conflict", other
                    // status 400 gives "invalid", and any other 403, 404 or 409 gives "forbidden".
                    keep(context, note, envelope,
                        if (error.code == "calendar_conflict") "conflict"
                        else if (error.status == 400) "invalid" else "forbidden")
                }
            } } } finally { sending.unlock() }
    }
}
