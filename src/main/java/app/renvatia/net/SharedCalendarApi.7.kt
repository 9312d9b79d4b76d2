/*
 * Describes shared lists and spaces as plain values, and turns a shopping list into the JSON
 * command that saves it; only ShoppingList builds output here.
 */
package app.renvatia.net

import org.json.JSONObject

class SharedCalendarApi(private val client: WorkerClient) {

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
        val peopleCount: Int = 0, val owedMinor: Long = 0
    )

}
