/*
 * Wraps the shared-space calendar endpoints: each suspend reader sends a GET with the space slug
 * in the query, either through ApiClient with Cache-Control no-store or through plannerRead, and
 * passes the decoded JSON to internal mappers that build ShoppingList, Task, Upcoming and Wish
 * values. The mappers read required fields with getString or getInt, which throw JSONException
 * when the key is absent, and read optional fields with opt* defaults. Each mapper builds its
 * result from a single JSONObject and keeps no state between calls.
 */
package app.renvatia.net

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

/**
 * Shared-space calendar API. The caller passes the space slug.
 */
object SharedCalendarApi {

    /**
     * Returns the raw response object without mapping it, with the token sent as the settings
     * query parameter next to the space slug.
     */
    suspend fun settings(context: Context, spaceSlug: String, token: String): JSONObject {
        return ApiClient.call(
            context,
            "GET",
            "/api/calendar/spaces?space=$spaceSlug&settings=$token",
            body = null,
            headers = mapOf("Cache-Control" to "no-store"),
        ).json()
    }

    // ─── Shopping / Tasks / Upcoming ────────────────────────────────────────

    internal fun shoppingList(j: JSONObject): ShoppingList = ShoppingList(
        j.getString("id"),
        j.getString("name"),
        j.getInt("version"),
        j.optString("icon"),
        j.stringOrNull("plannedOn"),
        j.optString("visibility", "shared"),
        j.optString("createdBy"),
        j.optInt("itemCount"),
        j.optInt("checkedCount"),
    )

    /**
     * A task without reminderOffsets gets an empty list, and any element that is not an int
     * throws. calendarVisible defaults to true, bucket to "later" and priority to "normal".
     */
    @Throws(JSONException::class)
    internal fun task(j: JSONObject): Task = Task(
        id = j.getString("id"), title = j.getString("title"), version = j.getInt("version"),
        description = j.optString("description"),
        assignees = j.strings("assignees"), occurrenceAssignees = j.strings("occurrenceAssignees"),
        dueOn = j.stringOrNull("dueOn"), dueAt = j.stringOrNull("dueAt"),
        priority = j.optString("priority", "normal"), status = j.optString("status", "pending"),
        rrule = j.stringOrNull("rrule"), rotate = j.optBoolean("rotate"),
        calendarVisible = j.optBoolean("calendarVisible", true),
        visibility = j.optString("visibility", "shared"), createdBy = j.optString("createdBy"),
        bucket = j.optString("bucket", "later"), occurrenceOn = j.stringOrNull("occurrenceOn"),
        reminderOffsets = (j.optJSONArray("reminderOffsets")?.let { a ->
            (0 until a.length()).map { a.getInt(it) }
        }) ?: emptyList(),
    )

    /**
     * Takes the object that reminder builds for these offsets and sets its source to "task",
     * overwriting any source already there.
     */
    fun taskReminder(id: String, offsets: List<Int>): JSONObject =
        reminder(id, offsets).put("source", "task")

    suspend fun tasks(context: Context, spaceSlug: String): Tasks {
        val r = ApiClient.call(context, "GET", "/api/calendar/spaces/tasks?space=$spaceSlug",
            body = null,
            headers = mapOf("Cache-Control" to "no-store")).json()
        // Pairs the server's "today" string with the mapped tasks, so a response without "today"
        // throws before any task is read.
        return Tasks(r.getString("today"),
            objects(r, "tasks").map { task(it) })
    }

    suspend fun upcoming(context: Context, spaceSlug: String): List<Upcoming> {
        val r = ApiClient.call(context, "GET", "/api/calendar/spaces/upcoming?space=$spaceSlug",
            body = null,
            headers = mapOf("Cache-Control" to "no-store")).json()
        return objects(r, "entries").map {
            // When an entry has no occurrenceOn, it takes the nextOn value. nextOn is read even
            // when occurrenceOn is present, so an entry missing nextOn always throws.
            Upcoming(it.getString("sourceId"), it.getString("title"), it.getString("category"),
                it.getString("nextOn"), it.getInt("daysUntil"), it.optString("occurrenceOn", it.getString("nextOn")))
        }
    }

    // ─── Wishes ─────────────────────────────────────────────────────────────

    /** Only server image paths are turned into absolute [Wish.imageUrl]s; anything else becomes null. */
    internal fun wish(w: JSONObject): Wish = Wish(
        id = w.getString("id"), title = w.getString("title"), version = w.getInt("version"),
        description = w.optString("description"), category = w.optString("category", "custom"),
        priceMinor = if (w.isNull("priceMinor")) null else w.getLong("priceMinor"),
        url = w.stringOrNull("url"),
        imageFile = w.stringOrNull("imageFile"),
        imageUrl = w.stringOrNull("imageUrl").let { if (it != null && it.startsWith("/api/calendar/spaces/wishes/image?")) "https://planner.example$it" else null },
        likedBy = w.strings("likedBy"), plannedOn = w.stringOrNull("plannedOn"),
        status = w.optString("status", "idea"),
        planLinks = w.optJSONObject("planLinks")?.let { links ->
            links.keys().asSequence().associateWith { links.getString(it) }
        } ?: emptyMap(),
        visibility = w.optString("visibility", "shared"), createdBy = w.optString("createdBy"),
    )

    suspend fun wishes(context: Context, spaceSlug: String, category: String): List<Wish> {
        // A blank category drops the filter: "" gives "wishes?space=<slug>", while "books" appends
        // "&category=books".
        val q = "wishes?space=$spaceSlug" + if (category.isBlank()) "" else "&category=$category"
        // The cast throws ClassCastException if plannerRead returns anything other than a
        // JSONObject.
        val r = plannerRead(context, q) as JSONObject
        return objects(r, "wishes").map { wish(it) }
    }

    /**
     * amountMinor is a Long count of minor currency units. note defaults to an empty string and
     * moneyId to null.
     */
    data class Deposit(
        val id: String,
        val amountMinor: Long,
        val onDate: String,
        val note: String = "",
        val moneyId: String? = null,
    )

}
