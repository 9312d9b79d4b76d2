/*
 * Wraps the app's remote endpoints for assets, holdings, bills, plans, documents and contacts,
 * turning JSON responses into Kotlin data classes and building JSON bodies for writes. Each fetch
 * asks ApiClient for a response, pulls a named array of objects from it and maps every element
 * through a converter, so ordering follows the server's array. Writes build a JSONObject and post
 * it, or send a delete with ids placed in the path or query string. The object holds no mutable
 * state, so calls can be made in any order, but a later fetch is needed to see a write's effect.
 */
package app.renvatia.net

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * API calls for the Things section: assets (with their maintenance, accessories,
 * images and documents), holdings, bills, plans and contacts.
 */
object ThingsApi {

    /** Depreciation per asset category. */
    val CATEGORY_DEPRECIATION = mapOf(
        "phone" to 20,
        "tablet" to 15,
        "computer" to 12,
        "smartwatch" to 15,
        "appliance" to 8,
        "car" to 15,
        "jewellery" to 0,
        "furniture" to 5,
        "music" to 0,
        "other" to 10,
    )

    /**
     * A null or blank category becomes "other", and a category missing from the map also falls
     * back to 10. For example, "car" gives 15, null gives 10 via "other", "jewellery" gives 0 and
     * "boat" gives 10.
     */
    fun depreciationFor(category: String?): Int =
        CATEGORY_DEPRECIATION[category.orEmpty().ifBlank { "other" }] ?: 10

    /**
     * One asset accessory; the optional fields mirror the nullable arguments of addAccessory.
     */
    data class Accessory(val id: String, val name: String, val boughtOn: String?, val cost: Double?, val description: String?)

    /**
     * A person a bill can be split with; colour is a plain string, "blue" when the server sends
     * none.
     */
    data class Friend(val id: String, val name: String, val colour: String, val photoUrl: String? = null)

    /**
     * A single checklist entry inside a Plan; done defaults to false when the server omits it.
     */
    data class Step(val id: String, val title: String, val entryDate: String?, val done: Boolean)

    /**
     * A plan with its ordered steps; progress is a whole number taken from the server, 0 when
     * absent.
     */
    data class Plan(
        val id: String, val title: String, val body: String?, val status: String,
        val startsOn: String?, val dueOn: String?, val progress: Int, val steps: List<Step>,
    )

    /**
     * Each element of the "assets" array becomes one Asset, in server order.
     */
    suspend fun assets(context: Context): List<Asset> =
        ApiClient.get(context, "/api/assets").objects("assets").map { toAsset(it) }

    /** Maintenance entries, keyed by the id of the asset they belong to. */
    suspend fun maintenance(context: Context): Map<String, List<MaintenancePage.Entry>> =
        withContext(Dispatchers.IO) {
            // Records are paired with their "assetId" and grouped, so each list keeps server
            // order. Assets without records get no key, so callers must handle a missing entry;
            // e.g. records for A, B, A give {A=[1st, 3rd], B=[2nd]}.
            ApiClient.get(context, "/api/assets/maintenance").objects("records")
                .map { e -> e.str("assetId") to toEntry(e) }
                .groupBy({ it.first }, { it.second })
        }

    /** Adds a maintenance record to the given asset. */
    suspend fun addMaintenance(
        context: Context, assetId: String, type: String?, servicedOn: String?,
        cost: Double?, description: String?, odometer: Double?, nextDue: String?,
    ) {
        // The four text fields are always passed through orNull before being written.
        val payload = JSONObject()
            .put("type", orNull(type))
            .put("servicedOn", orNull(servicedOn))
            .put("description", orNull(description))
            .put("nextDue", orNull(nextDue))
        // Numeric fields are added only when non-null, so an unset cost or odometer leaves the key
        // out of the body.
        cost?.let { payload.put("cost", it) }
        odometer?.let { payload.put("odometer", it) }
        // The asset id goes straight into the path, so it must be the server's id for an existing
        // asset.
        ApiClient.post(context, "/api/assets/$assetId/maintenance", payload)
    }

    /** Removes a maintenance entry from the given asset. */
    suspend fun deleteMaintenance(context: Context, assetId: String, recordId: String) {
        // The record to remove travels as a query parameter, while the owning asset is in the
        // path.
        ApiClient.delete(context, "/api/assets/$assetId/maintenance?recordId=$recordId")
    }

    /** Removes a holding. */
    suspend fun deleteHolding(context: Context, holdingId: String) {
        ApiClient.delete(context, "/api/holdings/$holdingId")
    }

    /** Adds an item to an asset's accessories list. */
    suspend fun addAccessory(
        context: Context, assetId: String, name: String, boughtOn: String?,
        cost: Double?, description: String?,
    ) {
        // name is required and written as given; boughtOn and description go through orNull.
        val payload = JSONObject().put("name", name)
            .put("boughtOn", orNull(boughtOn))
            .put("description", orNull(description))
        // As with maintenance, cost is left out of the body entirely when null.
        cost?.let { payload.put("cost", it) }
        ApiClient.post(context, "/api/assets/$assetId/accessories", payload)
    }

    /** Removes an accessory from the given asset. */
    suspend fun deleteAccessory(context: Context, assetId: String, recordId: String) {
        ApiClient.delete(context, "/api/assets/$assetId/accessories?recordId=$recordId")
    }

    /** Attaches an uploaded file to an asset as an image. */
    suspend fun addAssetImage(context: Context, assetId: String, fileId: String) {
        // fileId must refer to a file already uploaded elsewhere; this call only links it to the
        // asset.
        ApiClient.post(context, "/api/assets/$assetId/images", JSONObject().put("fileId", fileId))
    }

    /** Removes an image from the given asset. */
    suspend fun deleteAssetImage(context: Context, assetId: String, imageId: String) {
        ApiClient.delete(context, "/api/assets/$assetId/images?imageId=$imageId")
    }

    /** Removes an asset. */
    suspend fun deleteAsset(context: Context, assetId: String) {
        ApiClient.delete(context, "/api/assets/$assetId")
    }

    /**
     * Unlike assets and bills, the request and mapping run on Dispatchers.IO.
     */
    suspend fun holdings(context: Context): List<AssetsApi.Holding> = withContext(Dispatchers.IO) {
        // value stays null when the "value" key is absent; otherwise getDouble reads it, throwing
        // JSONException if it is not a number.
        ApiClient.get(context, "/api/holdings").objects("holdings").map { h ->
            AssetsApi.Holding(
                id = h.str("id"), kind = h.str("kind"), name = h.str("name"),
                symbol = h.strOrNull("symbol"), currency = h.str("currency"),
                note = h.strOrNull("note"), quotedAt = h.strOrNull("quotedAt"),
                value = if (h.has("value")) h.getDouble("value") else null,
            )
        }
    }

    suspend fun addHolding(
        context: Context, name: String, kind: String, symbol: String?, currency: String, note: String?,
    ) {
        // name, kind and currency are sent as given, while symbol and note go through orNull.
        ApiClient.post(
            context, "/api/holdings",
            JSONObject()
                .put("name", name)
                .put("kind", kind)
                .put("symbol", orNull(symbol))
                .put("currency", currency)
                .put("note", orNull(note)),
        )
    }

    // ---- Bill splitting (remote) ----

    suspend fun bills(context: Context): List<Bill> =
        ApiClient.get(context, "/api/bills").objects("bills").map { toBill(it) }

    suspend fun friends(context: Context): List<Friend> =
        ApiClient.get(context, "/api/bill-friends").objects("friends").map {
            // id and name come back as empty strings when missing, and colour falls back to
            // "blue".
            Friend(
                it.optString("id"), it.optString("name"), it.optString("colour", "blue"),
                photoUrl = it.stringOrNull("photoUrl"),
            )
        }

    suspend fun addFriend(context: Context, name: String, colour: String) {
        // The colour string is posted unchecked; friends() reads it back under the same "colour"
        // key.
        ApiClient.post(
            context, "/api/bill-friends",
            JSONObject().put("name", name).put("colour", colour),
        )
    }

    suspend fun deleteFriend(context: Context, friendId: String) {
        ApiClient.delete(context, "/api/bill-friends/$friendId")
    }

    suspend fun deleteBill(context: Context, billId: String) {
        ApiClient.delete(context, "/api/bills/$billId")
    }

    // ---- Plans (remote) ----

    suspend fun plans(context: Context): List<Plan> = withContext(Dispatchers.IO) {
        ApiClient.get(context, "/api/plans").objects("plans").map { toPlan(it) }
    }

    /**
     * Missing fields fall back to defaults: status "draft", progress 0, and done false for each
     * step.
     */
    private fun toPlan(plan: JSONObject): Plan = Plan(
        plan.optString("id"),
        plan.optString("title"),
        plan.stringOrNull("body"),
        plan.optString("status", "draft"),
        plan.stringOrNull("startsOn"),
        plan.stringOrNull("dueOn"),
        plan.optInt("progress"),
        plan.objects("steps").map { step ->
            Step(
                step.optString("id"), step.optString("title"),
                step.stringOrNull("entryDate"), step.optBoolean("done"),
            )
        },
    )

    suspend fun deletePlan(context: Context, planId: String) {
        ApiClient.delete(context, "/api/plans/$planId")
    }

    /**
     * Steps are added under their plan's path but deleted by step id alone through deleteStep.
     */
    suspend fun addStep(context: Context, planId: String, title: String, entryDate: String?) {
        ApiClient.post(
            context, "/api/plans/$planId/steps",
            JSONObject().put("title", title).put("entryDate", orNull(entryDate)),
        )
    }

    /**
     * Only the step id is needed here, using a separate "plan-steps" path rather than one nested
     * under the plan.
     */
    suspend fun deleteStep(context: Context, stepId: String) {
        ApiClient.delete(context, "/api/plan-steps/$stepId")
    }

    // ---- Documents (remote) ----

    suspend fun addDocument(context: Context, assetId: String, fileId: String, kind: String) {
        // kind labels the document and fileId links an already uploaded file, as addAssetImage
        // does for images.
        ApiClient.post(
            context, "/api/assets/$assetId/documents",
            JSONObject().put("fileId", fileId).put("kind", kind),
        )
    }

    // ---- Contacts (remote) ----

    /** A saved contact. */
    data class Contact(
        val id: String,
        val name: String,
        val nickname: String?,
        val company: String?,
        val email: String?,
        val birthday: String?,
        val phones: List<String>,
        val address: String?,
        val notes: String?,
        val photoUrl: String? = null,
    )

    private fun toContact(contact: JSONObject): Contact {
        // Prefers the "phones" array; otherwise falls back to the phone1..phone3 fields.
        val array = contact.optJSONArray("phones")
        /**
         * When a "phones" array is present, even an empty one, the phone1 to phone3 fields are
         * ignored.
         */
        val phones = if (array != null) {
            (0 until array.length()).map { array.optString(it) }
        } else {
            // listOfNotNull keeps only the phone fields that were found, in order 1 to 3.
            listOfNotNull(
                contact.stringOrNull("phone1"), contact.stringOrNull("phone2"), contact.stringOrNull("phone3"),
            )
        }
        /**
         * Blank numbers from either source are dropped, so ["", "555"] yields ["555"].
         */
        return Contact(
            contact.optString("id"),
            contact.optString("name"),
            contact.stringOrNull("nickname"),
            contact.stringOrNull("company"),
            contact.stringOrNull("email"),
            contact.stringOrNull("birthday"),
            phones.filter { it.isNotBlank() },
            contact.stringOrNull("addressCoordinates"),
            contact.stringOrNull("notes"),
            contact.stringOrNull("photoUrl"),
        )
    }

    /**
     * Each element of the "contacts" array goes through toContact, in server order.
     */
    suspend fun contacts(context: Context): List<Contact> =
        ApiClient.get(context, "/api/contacts").objects("contacts").map { toContact(it) }

    /**
     * The contact id goes straight into the path; nothing is changed locally, so callers refetch
     * contacts to see the removal.
     */
    suspend fun deleteContact(context: Context, contactId: String) {
        ApiClient.delete(context, "/api/contacts/$contactId")
    }
}
