/*
 * Wraps the shared calendar space endpoints under one path prefix. Reader methods send uncached
 * GET requests through ApiClient, parse the reply as JSON and map the named arrays into model
 * objects. The builder methods only assemble JSON command bodies and do no network work. Output
 * from deposit or goalReminder is meant to be wrapped by envelope.
 */
package app.renvatia.net

import android.content.Context
import android.net.Uri
import java.net.URLEncoder
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared-space calendar API. The caller passes the space slug.
 */
object SharedCalendarApi {
    /**
     * Prefix for every request; plannerRead adds a slash, so "goals?space=x" becomes
     * PATH/goals?space=x.
     */
    const val PATH = "/api/calendar/spaces"

    /** Uncached GET below [PATH]; returns the reply body as JSON. */
    private suspend fun plannerRead(context: Context, path: String): JSONObject =
        ApiClient.call(context, "GET", "$PATH/$path", null, headers = mapOf("Cache-Control" to "no-store")).json()

    /**
     * A missing key or a non-array value gives an empty list rather than throwing.
     */
    private fun strings(j: JSONObject, key: String): List<String> =
        j.optJSONArray(key)?.let { array -> (0 until array.length()).map { array.getString(it) } } ?: emptyList()

    @JvmName("stringsOf")
    private fun JSONObject.strings(key: String): List<String> = strings(this, key)

    /**
     * Returns true when the server reports a reset or at least one change since the given marker.
     */
    suspend fun changed(context: Context, space: String, since: String): Boolean {
        val j = ApiClient.call(context, "GET", "$PATH?space=$space&since=$since", null,
            headers = mapOf("Cache-Control" to "no-store")).json()
        // Reset is checked first, so a reset with no changes array still counts as changed.
        if (j.optBoolean("reset")) return true
        return (j.optJSONArray("changes")?.length() ?: 0) > 0
    }

    suspend fun goals(context: Context, space: String): List<Saving> {
        val j = plannerRead(context, "goals?space=$space")
        return j.objects("goals").map(::saving)
    }

    suspend fun lists(context: Context, space: String): List<ShoppingList> {
        val j = plannerRead(context, "lists?space=$space")
        return j.objects("lists").map(::shoppingList)
    }

    suspend fun detail(context: Context, list: String): List<ListItem> {
        val j = plannerRead(context, "lists/detail?list=$list")
        return j.objects("items").map { listItem(it) }
    }

    suspend fun deposits(context: Context, goal: String): List<Deposit> {
        val j = plannerRead(context, "goals/deposits?goal=$goal")
        return j.objects("deposits").map {
            // id, amountMinor and onDate are required and throw if absent; a missing note becomes
            // an empty string and a missing moneyId becomes null.
            Deposit(it.getString("id"), it.getLong("amountMinor"), it.getString("onDate"), it.optString("note"),
                it.stringOrNull("moneyId"))
        }
    }

    suspend fun findFriend(context: Context, handle: String): Member {
        // A handle of " @ab c" is trimmed to "ab c" and then encoded to "ab+c".
        val encoded = URLEncoder.encode(handle.trim().removePrefix("@"), "UTF-8")
        val person = ApiClient.call(context, "GET", "$PATH/friend?handle=$encoded", null,
            headers = mapOf("Cache-Control" to "no-store")).json().getJSONObject("person")
        val avatarUrl = person.stringOrNull("avatarUrl")
        // A found friend is always given role "editor" and status "active"; the avatar is mapped
        // only when present.
        return Member(person.getString("userId"), person.getString("handle"), "editor", "active",
            person.stringOrNull("name"), avatarUrl?.let { mediaPreviewUrl(it) })
    }

    /**
     * A null spaceId is written as JSON null, so the key is always present. Each call without an
     * operationId gets a fresh random UUID.
     */
    fun envelope(spaceId: String?, command: JSONObject, operationId: String = java.util.UUID.randomUUID().toString()) =
        JSONObject()
            .put("spaceId", spaceId ?: JSONObject.NULL)
            .put("command", command)
            .put("operationId", operationId)

    fun deposit(goal: String, amountMinor: Long, on: String, note: String, recordMoney: Boolean,
                id: String = java.util.UUID.randomUUID().toString()) =
        JSONObject().put("action", "goal.deposit").put("id", id).put("goalId", goal)
            .put("amountMinor", amountMinor).put("onDate", on).put("note", note).put("recordMoney", recordMoney)

    /**
     * Enabled passes [0] to reminder and disabled passes an empty list; the source is then set to
     * "goal".
     */
    fun goalReminder(id: String, enabled: Boolean) = reminder(id, if (enabled) listOf(0) else emptyList()).put("source", "goal")

    /**
     * id, listId and name are required. A missing quantity or note becomes "", checked becomes
     * false and position becomes 0.
     */
    internal fun listItem(j: JSONObject) = ListItem(j.getString("id"), j.getString("listId"),
        j.getString("name"), j.optString("quantity"),
        j.optString("note"), j.optBoolean("checked"), j.optInt("position"))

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
            it.optInt("peopleCount"), it.optLong("owedMinor"), it.optDouble("strength", 0.0).toFloat(),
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
    suspend fun send(context: Context, action: JSONObject, idempotencyKey: String = action.getString("operationId")) =
        withContext(NonCancellable) { sendRequest(context, action, idempotencyKey) }

    /** Posts one envelope to [PATH]; the reply says what changed (a new space's id, a saved note's id). */
    private suspend fun sendRequest(context: Context, action: JSONObject, idempotencyKey: String): JSONObject =
        ApiClient.call(context, "POST", PATH, action, headers = mapOf("Idempotency-Key" to idempotencyKey)).json()
            .also { ApiClient.changed(PATH) }

    /** Sets the couple's start date, the command that [relationshipInput] builds. */
    suspend fun relationship(context: Context, space: String, input: JSONObject) =
        send(context, envelope(space, input))

    fun relationshipInput(startOn: String) = JSONObject().put("action", "relationship.set").put("startOn", startOn)

    /** Uploads a wish's picture; the wish (saved or still a draft) keeps it. Returns its image URL. */
    suspend fun uploadWishImage(context: Context, owner: String?, wish: Wish, uri: Uri): String? {
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("unreadable image")
        if (RenvaTiaAuth.userId(context) != owner) error("signed out")
        val reply = ApiClient.postFile(context, "$PATH/wishes/image", "image", "wish.${mime.substringAfter('/')}", mime, bytes,
            mapOf("wishId" to wish.id))
        return reply.optString("imageUrl").takeIf { it.startsWith("/api/calendar/spaces/wishes/image?") }
            ?.let { "${ApiClient.WEB_BASE}$it" }
    }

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
        imageUrl = w.stringOrNull("imageUrl").let { if (it != null && it.startsWith("/api/calendar/spaces/wishes/image?")) "${ApiClient.WEB_BASE}$it" else null },
        likedBy = w.strings("likedBy"), plannedOn = w.stringOrNull("plannedOn"),
        status = w.optString("status", "idea"),
        planLinks = w.optJSONObject("planLinks")?.let { links ->
            links.keys().asSequence().associateWith { links.getString(it) }
        } ?: emptyMap(),
        visibility = w.optString("visibility", "shared"), createdBy = w.optString("createdBy"),
        placeText = w.optString("placeText"), lat = if (w.isNull("lat")) null else w.getDouble("lat"),
        lng = if (w.isNull("lng")) null else w.getDouble("lng"), currency = w.optString("currency", "THB"),
        marketplaceUrl = w.optString("marketplaceUrl"),
    )

    suspend fun wishes(context: Context, spaceSlug: String, category: String): List<Wish> {
        // A blank category drops the filter: "" gives "wishes?space=<slug>", while "books" appends
        // "&category=books".
        val q = "wishes?space=$spaceSlug" + if (category.isBlank()) "" else "&category=$category"
        val r = plannerRead(context, q)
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

    data class ListItem(
        val id: String,
        val listId: String,
        val name: String,
        val quantity: String = "",
        val note: String = "",
        val checked: Boolean = false,
        val position: Int = 0,
    ) {
        // Request that flips the item's current checked state.
        fun check() = JSONObject().put("action", "item.check").put("id", id).put("listId", listId)
            .put("checked", !checked)
        /**
         * The update body carries name, quantity and note only; checked and position are never
         * included.
         */
        fun update() = JSONObject().put("action", "item.update").put("id", id).put("listId", listId)
            .put("name", name).put("quantity", quantity).put("note", note)
    }

    data class Milestone(val kind: String, val value: Int, val on: String)
    /**
     * Only name and avatarUrl may be null.
     */
    data class Member(
        val userId: String, val handle: String, val role: String, val status: String,
        val name: String? = null, val avatarUrl: String? = null,
    )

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

    /**
     * command() sends only id, name, version, icon, plannedOn and visibility, so createdBy,
     * itemCount and checkedCount never reach the saved command.
     */
    data class ShoppingList(
        val id: String, val name: String, val version: Int = 0,
        val icon: String = "shoppingCart", val plannedOn: String? = null,
        val visibility: String = "shared", val createdBy: String = "",
        val itemCount: Int = 0, val checkedCount: Int = 0
    ) {
        // Builds the "list.save" command; a missing plannedOn is sent as JSON null.
        fun command(): JSONObject {
            val o = JSONObject().put("action", "list.save").put("id", id)
                .put("name", name).put("version", version)
                .put("icon", icon)
            return o
                .put("plannedOn", plannedOn ?: JSONObject.NULL)
                .put("visibility", visibility)
        }
    }

    /**
     * Space holds data only; transferTo defaults to null and faces to an empty list, so callers
     * may omit both.
     */
    data class Space(
        val id: String, val name: String, val kind: String,
        val ownerId: String, val role: String?, val status: String,
        val archived: Boolean, val transferTo: String? = null,
        val ownershipVersion: Int = 0,
        val faces: List<Member> = emptyList(),
        val peopleCount: Int = 0, val owedMinor: Long = 0,
        /** How lively the space is, 0 to 1. */
        val strength: Float = 0f,
    )

    /**
     * occurrenceAssignees takes assignees only at construction, so copy(assignees = x) keeps the
     * old occurrence list unless it is passed too; command() writes absent dueOn, dueAt and rrule
     * as JSONObject.NULL because put with a Kotlin null would drop the key, and it leaves out
     * createdBy, bucket, occurrenceOn and reminderOffsets.
     */
    data class Task(
        val id: String,
        val title: String,
        val version: Int = 0,
        val description: String = "",
        val assignees: List<String> = emptyList(),
        /** Assignees of this occurrence; defaults to [assignees]. */
        val occurrenceAssignees: List<String> = assignees,
        val dueOn: String? = null,
        /** An optional time for the due day. */
        val dueAt: String? = null,
        val priority: String = "normal",
        val status: String = "pending",
        val rrule: String? = null,
        val rotate: Boolean = false,
        val calendarVisible: Boolean = true,
        val visibility: String = "shared",
        val createdBy: String = "",
        /** The task's due-day bucket. */
        val bucket: String = "later",
        /** This occurrence's date; null when not set. */
        val occurrenceOn: String? = null,
        /** Reminder offsets for this task. */
        val reminderOffsets: List<Int> = emptyList(),
    ) {
        /** The save command payload for this task. */
        fun command(): JSONObject = JSONObject()
            .put("action", "task.save")
            .put("id", id)
            .put("version", version)
            .put("title", title)
            .put("description", description)
            .put("assignees", JSONArray(assignees))
            .put("dueOn", dueOn ?: JSONObject.NULL)
            .put("dueAt", dueAt ?: JSONObject.NULL)
            .put("priority", priority)
            .put("status", status)
            .put("rrule", rrule ?: JSONObject.NULL)
            .put("rotate", rotate)
            .put("calendarVisible", calendarVisible)
            .put("visibility", visibility)

        /** The completion command for this task's occurrence. */
        fun complete(done: Boolean): JSONObject = JSONObject()
            .put("action", "task.complete")
            .put("id", id)
            .put("done", done)
            .put("occurrenceOn", occurrenceOn ?: JSONObject.NULL)
    }

    /**
     * Groups a task list with a day string held alongside it.
     */
    data class Tasks(
        val today: String,
        val tasks: List<Task>,
    )

    /** A dated note's next occurrence, [daysUntil] days from today. */
    data class Upcoming(
        val sourceId: String, val title: String, val category: String, val nextOn: String,
        val daysUntil: Int, val occurrenceOn: String,
    )

    /** A wish of the space's wishlist; planLinks maps a plan kind (event, goal, task, list) to its id. */
    data class Wish(
        val id: String,
        val title: String,
        val version: Int = 0,
        val description: String = "",
        val category: String = "custom",
        val priceMinor: Long? = null,
        val url: String? = null,
        val imageFile: String? = null,
        val imageUrl: String? = null,
        val likedBy: List<String> = emptyList(),
        val plannedOn: String? = null,
        val status: String = "idea",
        val planLinks: Map<String, String> = emptyMap(),
        val visibility: String = "shared",
        val createdBy: String = "",
        val placeText: String = "",
        val lat: Double? = null,
        val lng: Double? = null,
        val currency: String = "THB",
        val marketplaceUrl: String = "",
    ) {
        /** The "wish.save" command; likes and plans have commands of their own. */
        fun command(): JSONObject = JSONObject()
            .put("action", "wish.save").put("id", id).put("version", version).put("title", title)
            .put("description", description).put("category", category)
            .put("priceMinor", priceMinor ?: JSONObject.NULL).put("url", url ?: JSONObject.NULL)
            .put("placeText", placeText).put("lat", lat ?: JSONObject.NULL).put("lng", lng ?: JSONObject.NULL)
            .put("currency", currency).put("marketplaceUrl", marketplaceUrl).put("visibility", visibility)
    }
}
