/*
 * Fetches shared planner data with GET requests, turns the JSON replies into immutable records,
 * and builds JSON command objects for edits without sending them. Every read goes through read,
 * which adds the spaces endpoint prefix and turns off caching. The small parsers objects, entry,
 * summary and trip then map the arrays into data classes. Entry parsing is shared by activity,
 * search, timeline and summary, so each field falls back across several key names. Missing arrays
 * become empty lists, but a missing required string makes getString throw.
 */
package app.renvatia.net

import android.content.Context
import app.renvatia.runtime.NativeApplication
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Reads for shared planner spaces plus builders for their command payloads. */
object SharedPlannerApi {
    /**
     * One item of a space's activity feed; amountMinor is 0 when the reply has no amount, because
     * optLong defaults to zero.
     */
    data class Activity(val seq: String, val at: String, val name: String, val action: String,
                        val entry: Entry, val amountMinor: Long)

    /**
     * daysTogether is null when the key is absent or holds JSON null; the task counts default to
     * 0.
     */
    data class Summary(
        val daysTogether: Int?, val unfinished: Int, val today: Int,
        val upcoming: List<Entry>, val dates: List<Entry>, val goals: List<Goal>,
    )

    data class Entry(
        val source: String, val id: String, val title: String, val on: String,
        val startsAt: String? = null, val proposal: Boolean = false,
        val rsvps: List<Answer> = emptyList(),
        val reactions: List<Reaction> = emptyList(),
        /** A search hit's kind of row, the period it falls in, its kind's name and a piece of its text. */
        val type: String = "",
        val period: String = "",
        val subtype: String = "",
        val bodyPreview: String = "",
    )

    data class Reaction(val emoji: String, val count: Int, val mine: Boolean)
    data class Answer(val userId: String, val answer: String)
    data class Conflict(val title: String, val busy: Boolean)
    data class Goal(val id: String, val title: String, val percent: Int)
    data class Suggestion(val key: String, val id: String, val title: String, val on: String?)
    data class HomeSpace(val id: String, val name: String, val kind: String, val summary: Summary)
    data class Trip(
        val id: String, val title: String, val startsOn: String, val endsOn: String,
        val version: Int = 0, val visibility: String = "shared", val createdBy: String = "",
        val coverFile: String? = null, val coverUrl: String? = null, val noteId: String? = null,
        val listId: String? = null, val goalId: String? = null,
        val billIds: List<String> = emptyList(),
    ) {
        /**
         * Builds a trip.save payload that carries the current version; a missing coverFile is sent
         * as an explicit JSON null rather than left out.
         */
        fun command() = JSONObject().put("action", "trip.save").put("id", id)
            .put("version", version).put("title", title)
            .put("startsOn", startsOn).put("endsOn", endsOn)
            .put("visibility", visibility).put("coverFile", coverFile ?: JSONObject.NULL)

        /**
         * Builds a trip.link payload; a null linkId becomes JSON null, and on defaults to true.
         */
        fun link(kind: String, linkId: String?, on: Boolean = true) = JSONObject()
            .put("action", "trip.link").put("id", id).put("version", version)
            .put("kind", kind).put("linkId", linkId ?: JSONObject.NULL).put("on", on)
    }

    /**
     * Returns one page of activity paired with the reply's next field, which is null when that
     * field is absent or null.
     */
    suspend fun activity(context: Context, space: String, before: String? = null): Pair<List<Activity>, String?> {
        // The before parameter is added only when it is non-null: before "42" gives
        // "activity?space=s1&before=42", and null gives "activity?space=s1".
        val path = "activity?space=$space" + before?.let { "&before=$it" }.orEmpty()
        val body = read(context, path)
        val activity = objects(body, "activities").map {
            val actor = it.getJSONObject("actor"); val seq = it.getString("seq")
            Activity(seq, it.getString("at"),
                actor.stringOrNull("name") ?: actor.optString("handle"),
                it.getString("action"), entry(it), it.optLong("amountMinor"))
        }
        return activity to body.stringOrNull("next")
    }

    suspend fun home(context: Context): List<HomeSpace> {
        val body = read(context, "home")
        return objects(body, "spaces").map {
            HomeSpace(it.getString("id"), it.getString("name"),
                it.getString("kind"), summary(it.getJSONObject("summary")))
        }
    }

    suspend fun search(context: Context, space: String, query: String): List<Entry> {
        // The query is form-encoded, so "a b&c" is sent as "a+b%26c".
        fun q(value: String) = URLEncoder.encode(value, "UTF-8")
        val body = read(context, "search?space=$space&q=${q(query)}")
        return objects(body, "results").map(::entry)
    }

    suspend fun suggestions(context: Context, space: String): List<Suggestion> {
        val body = read(context, "suggestions?space=$space")
        return objects(body, "suggestions").map { suggestion ->
            val params = suggestion.getJSONObject("params")
            val key = suggestion.getString("key")
            Suggestion(key, params.getString("id"), params.getString("title"), params.stringOrNull("on"))
        }
    }

    suspend fun summary(context: Context, space: String): Summary =
        summary(read(context, "summary?space=$space").getJSONObject("summary"))

    suspend fun timeline(context: Context, space: String, startDate: String, endDate: String): List<Entry> {
        val body = read(context, "timeline?space=$space&from=$startDate&to=$endDate")
        return objects(body, "entries").map(::entry)
    }

    suspend fun trips(context: Context, space: String): List<Trip> =
        objects(read(context, "trips?space=$space"), "trips").map(::trip)

    /**
     * Uploads a trip's cover photo (the same bytes are stored once) and returns the stored file's
     * id, which a trip's coverFile names.
     */
    suspend fun ensureEventPhotoBytes(filename: String, bytes: ByteArray, mime: String): String =
        ApiClient.postFile(NativeApplication.appContext, "/api/calendar/spaces/trips/image", "image", filename, mime, bytes)
            .getString("fileId")

    fun reaction(source: String, id: String, emoji: String, on: Boolean): JSONObject =
        JSONObject().put("action", "reaction.set").put("source", source)
            .put("id", id).put("emoji", emoji).put("on", on)

    fun answer(id: String, answer: String): JSONObject =
        JSONObject().put("action", "rsvp.set").put("id", id).put("answer", answer)

    /** Sets or clears the user's [emoji] on a note. */
    suspend fun react(context: Context, note: SharedCalendarApi.Note, emoji: String, on: Boolean) =
        react(context, note.spaceId, note.id, emoji, on)

    /** Sets or clears the user's [emoji] on an item of [space] ([source] kind). */
    suspend fun react(context: Context, space: String, id: String, emoji: String, on: Boolean, source: String = "note") =
        SharedCalendarApi.send(context, SharedCalendarApi.envelope(space, reaction(source, id, emoji, on)))

    /** Answers a proposed note yes, maybe or no. */
    suspend fun answer(context: Context, note: SharedCalendarApi.Note, answer: String) =
        SharedCalendarApi.send(context, SharedCalendarApi.envelope(note.spaceId, answer(note.id, answer)))

    /**
     * startsAt and endsAt must be non-null, or the !! throws. Assignees are joined with commas,
     * and the note's own id is sent as exclude.
     */
    suspend fun conflicts(context: Context, note: SharedCalendarApi.Note): List<Conflict> {
        fun q(value: String) = URLEncoder.encode(value, "UTF-8")
        val path = "conflicts?space=${note.spaceId}&startsAt=${q(note.startsAt!!)}" +
            "&endsAt=${q(note.endsAt!!)}&assignees=${note.assignees.joinToString(",")}" +
            "&exclude=${note.id}"
        return objects(read(context, path), "conflicts")
            .map { Conflict(it.getString("title"), it.optBoolean("busy")) }
    }

    /**
     * Appends path to the spaces endpoint, sends no body, and asks with no-store that the reply
     * not be served from a cache.
     */
    private suspend fun read(context: Context, path: String) =
        ApiClient.call(context, "GET", "/api/calendar/spaces/$path", null,
            headers = mapOf("Cache-Control" to "no-store")).json()

    internal fun summary(j: JSONObject): Summary {
        val entries = objects(j, "upcomingEvents").map(::entry)
        // Important dates always get the source "note", whatever source the reply gives.
        val dates = objects(j, "importantDates").map { entry(it).copy(source = "note") }
        val goals = objects(j, "activeGoals").map { goal ->
            val id = goal.getString("id")
            // Percent is read as a double and truncated, so 66.7 becomes 66; a missing percent
            // gives NaN, which toInt turns into 0.
            Goal(id, goal.getString("name"), goal.optDouble("percent").toInt())
        }
        return Summary(if (j.isNull("daysTogether")) null else j.getInt("daysTogether"),
            j.optInt("unfinishedTasks"), j.optInt("todayTasks"), entries, dates, goals)
    }

    internal fun entry(j: JSONObject) = Entry(
        j.optString("sourceType", j.optString("source")),
        j.stringOrNull("parentId") ?: j.optString("sourceId", j.optString("id")),
        j.getString("title"),
        j.optString("occurrenceOn", j.optString("on", j.optString("nextOn"))),
        j.stringOrNull("startsAt"), j.optBoolean("proposal"),
        answers(j), reactions(j), j.optString("type"), j.optString("period"), j.optString("subtype"),
        j.optString("bodyPreview"))
    /**
     * Version is required, and getInt throws when it is absent; visibility defaults to "shared".
     */
    internal fun trip(j: JSONObject) = Trip(
        j.getString("id"), j.getString("title"), j.getString("startsOn"),
        j.getString("endsOn"), j.getInt("version"),
        j.optString("visibility", "shared"), j.optString("createdBy"),
        j.stringOrNull("coverFile"),
            // Only the trip image endpoint is accepted as a cover URL.
            j.stringOrNull("coverUrl")?.takeIf {
                // For example, "/api/calendar/spaces/trips/image?f=a" is kept and prefixed with
                // the fixed origin, while any other value, absolute URLs included, gives null.
                it.startsWith("/api/calendar/spaces/trips/image?")
            }?.let { "https://planner.example$it" },
        j.stringOrNull("noteId"),
        j.stringOrNull("listId"), j.stringOrNull("goalId"),
        j.optJSONArray("billIds")?.strings().orEmpty())

    private fun JSONArray.strings() = List(length()) { getString(it) }

    /**
     * A missing key or a non-array value gives an empty list; an element that is not an object
     * throws.
     */
    internal fun objects(j: JSONObject, key: String) =
        j.optJSONArray(key)?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()

    /**
     * mine is false when the reply leaves it out, but emoji and count are required.
     */
    fun reactions(j: JSONObject) = objects(j, "reactions").map {
        Reaction(it.getString("emoji"), it.getInt("count"), it.optBoolean("mine"))
    }

    /**
     * userId falls back to user_id and then to an empty string; answer is required.
     */
    fun answers(j: JSONObject) = objects(j, "rsvps")
        .map { Answer(it.optString("userId", it.optString("user_id")), it.getString("answer")) }
}
