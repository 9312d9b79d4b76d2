/*
 * Holds plain data types for shared list items, milestones and members; only a list item has
 * behaviour, building the JSON request bodies that check or update it.
 */
package app.renvatia.net

import org.json.JSONObject

class SharedCalendarApi {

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
}
