/*
 * Turns the shared-calendar server's JSON into notes, spaces, members, relationships and savings,
 * and builds the action objects that change them. Reads call ApiClient.call with GET and a
 * no-store cache header, then hand the body to parse or note. The action builders only assemble a
 * JSONObject; nothing leaves the device until that object is passed to send with an idempotency
 * key. Parsing is strict for required keys and lenient elsewhere, with absent optional keys
 * falling back to fixed defaults.
 */
package app.renvatia.net

import android.content.Context
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the SharedCalendarApi object. This part builds requests and parses
// calendar notes, spaces, relationships and savings from JSON. Members used here but declared
// in other parts of the object:
//   private suspend fun plannerRead(context: Context, s: String): JSONObject
//   private fun strings(obj: JSONObject, s: String): List<String>
//   class Member
//   class Milestone
//   class Note
//   class Page
//   class Relationship
//   class Saving
//   class Space
//   class Wish
object SharedCalendarApi {
    /**
     * Required keys use get* calls, which throw JSONException when a key is absent, so one
     * malformed note fails the whole parse. Optional keys get defaults: deleted and proposal
     * default to false, allDay to true, category to "note". Missing assignees become an empty
     * list, but missing reminderOffsets stay null.
     */
    internal fun note(j: JSONObject): Note = Note(
        id = j.getString("id"), spaceId = j.getString("spaceId"), title = j.getString("title"),
        body = j.getString("body"), startsOn = j.getString("startsOn"),
        endsOn = j.getString("endsOn"), version = j.getInt("version"),
        updatedBy = j.getString("updatedBy"), updatedAt = j.getString("updatedAt"),
        deleted = j.optBoolean("deleted"), allDay = j.optBoolean("allDay", true),
        startsAt = j.stringOrNull("startsAt"), endsAt = j.stringOrNull("endsAt"),
        location = j.stringOrNull("location"), mapUrl = j.stringOrNull("mapUrl"),
        category = j.optString("category", "note"),
        status = j.optString("status", "planned"),
        visibility = j.optString("visibility", "shared"),
        rrule = j.stringOrNull("rrule"),
        assignees = j.optJSONArray("assignees")?.let { a -> List(a.length()) { a.getString(it) } }
            ?: emptyList(),
        createdBy = j.stringOrNull("createdBy"),
        reminderOffsets = j.optJSONArray("reminderOffsets")?.let { a -> List(a.length()) { a.getInt(it) } },
        proposal = j.optBoolean("proposal"),
    )

    /**
     * Reads one occurrence of a recurring note: the response holds the occurrence as `note`
     * and its series as `series`.
     */
    suspend fun occurrence(
        context: Context, space: String, id: String, on: String
    ): Pair<Note, Note> {
        // The no-store header keeps the occurrence from being served out of an HTTP cache, so an
        // edited series is read fresh.
        val out = ApiClient.call(
            context,
            "GET",
            "/api/calendar/spaces?space=$space&note=$id&on=$on",
            null,
            headers = mapOf("Cache-Control" to "no-store"),
        )
        val body = out.json()
        // Both halves go through note, so both must carry every required note key.
        return note(body.getJSONObject("note")) to note(body.getJSONObject("series"))
    }

    internal fun parse(j: JSONObject): Page {
        // Faces are members with placeholder handle, role and status. Only their userId, name and
        // avatar come from the JSON.
        val spaces = j.objects("spaces").map { Space(
            it.getString("id"), it.getString("name"), it.getString("kind"), it.getString("ownerId"),
            it.stringOrNull("role"), it.getString("status"), it.optBoolean("archived"),
            it.stringOrNull("transferTo"), it.optInt("ownershipVersion"),
            it.objects("faces").map { face -> Member(
                face.optString("userId"), "", "editor", "active",
                // Relative avatar paths are made absolute.
                face.stringOrNull("name"), face.stringOrNull("avatarUrl")?.let { url ->
                    if (url.startsWith("http")) url else "https://app.example$url"
                },
            ) },
            it.optInt("peopleCount"), it.optLong("owedMinor"),
        ) }
        // When "seq" is absent it defaults to the string "0". Revisions are parsed with the same
        // note rules as notes.
        return Page(
            spaces,
            j.objects("members").map { Member(it.getString("userId"), it.getString("handle"),
                it.getString("role"), it.getString("status"), it.stringOrNull("name"),
                it.stringOrNull("avatarUrl")?.let(::mediaPreviewUrl)) },
            j.objects("notes").map(::note), j.stringOrNull("next"), j.optString("seq", "0"),
            j.objects("revisions").map(::note),
        )
    }

    suspend fun read(
        context: Context, space: String? = null, before: String? = null, note: String? = null,
    ): Page {
        // Only the non-null arguments become query pairs. For example, space "a" and note "n" give
        // "space=a&note=n", and no arguments give a blank query, so no "?" is appended.
        val query = listOfNotNull(
            space?.let { "space=$it" }, before?.let { "after=$it" }, note?.let { "note=$it" },
        ).joinToString("&")
        val out = ApiClient.call(
            context,
            "GET",
            "/api/calendar/spaces" + if (query.isBlank()) "" else "?$query",
            null,
            headers = mapOf("Cache-Control" to "no-store"),
        )
        return parse(out.json())
    }
    /**
     * This read goes through plannerRead rather than ApiClient.call directly.
     */
    suspend fun relationship(context: Context, space: String): Relationship? {
        val body = plannerRead(context, "relationship?space=$space")
        // A response without a relationship object yields null instead of throwing.
        val j = body.optJSONObject("relationship") ?: return null
        return Relationship(j.getInt("daysTogether"), j.getString("nextAnniversaryOn"),
            j.objects("milestones").map { Milestone(it.getString("kind"), it.getInt("value"),
                it.getString("on")) })
    }

    /** Builds the `wish.plan` action; `targetMinor` is only sent when given. */
    fun plan(wish: Wish, make: String, on: String, targetMinor: Long?) = JSONObject()
        .put("action", "wish.plan").put("id", wish.id).put("version", wish.version)
        .put("make", make).put("on", on).also { if (targetMinor != null) it.put("targetMinor", targetMinor) }

    /**
     * The ids array keeps the order of the list, which carries the new order.
     */
    fun reorder(list: String, ids: List<String>) =
        JSONObject().put("action", "item.reorder").put("listId", list)
            .put("ids", JSONArray(ids))

    /**
     * NonCancellable lets the request run to completion even if the calling coroutine is cancelled
     * mid-send.
     */
    suspend fun send(context: Context, action: JSONObject, idempotencyKey: String) =
        withContext(NonCancellable) { sendRequest(context, action, idempotencyKey) }

    /**
     * Unlike note, this uses isNull checks, so a daysLeft or per-period amount that is missing or
     * JSON null becomes null. A missing percent becomes 0.0 and missing reminderOffsets an empty
     * list.
     */
    internal fun saving(j: JSONObject) = Saving(
        j.getString("id"), j.getString("title"), j.getInt("version"), j.optString("description"),
        j.getLong("targetMinor"), j.stringOrNull("targetOn"), j.optLong("savedMinor"),
        j.optLong("remainingMinor"), j.optDouble("percent", 0.0),
        if (j.isNull("daysLeft")) null else j.getInt("daysLeft"),
        if (j.isNull("perDayMinor")) null else j.getLong("perDayMinor"),
        if (j.isNull("perMonthMinor")) null else j.getLong("perMonthMinor"),
        j.optString("visibility", "shared"),
        j.optString("status", "active"), j.optString("createdBy"),
        strings(j, "assignees"), j.optJSONArray("reminderOffsets")?.let { a -> List(a.length()) { a.getInt(it) } } ?: emptyList(),
    )


    /**
     * The source is always "note" and recipients always "all", so only the note id and offsets
     * vary.
     */
    fun reminder(id: String, offsets: List<Int>) = JSONObject().put("action", "reminder.set")
        .put("source", "note").put("id", id).put("offsets", JSONArray(offsets)).put("recipients", "all")

    /**
     * The item id comes from the caller rather than from the server.
     */
    fun quickAdd(list: String, name: String, id: String) =
        JSONObject().put("action", "item.add").put("listId", list).put("id", id).put("name", name)

}
