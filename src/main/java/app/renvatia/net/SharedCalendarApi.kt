/*
 * Wraps the shared calendar space endpoints under one path prefix. Reader methods send uncached
 * GET requests through ApiClient, parse the reply as JSON and map the named arrays into model
 * objects. The builder methods only assemble JSON command bodies and do no network work. Output
 * from deposit or goalReminder is meant to be wrapped by envelope.
 */
package app.renvatia.net

import android.content.Context
import java.net.URLEncoder
import org.json.JSONObject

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
}
