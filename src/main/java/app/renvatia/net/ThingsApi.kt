/*
 * Turns server JSON into the app's Asset and Bill model objects. toAsset walks the nested arrays
 * and objects of an asset record and passes the results by position to the Asset constructor. It
 * uses toAssetExpense for services, purchases and suggestions alike. toBill builds people, line
 * items and payments the same way. Missing numbers mostly fall back to 0.0, but fields where
 * absence must stay distinct from zero are checked with isNull first, because org.json's optDouble
 * without a default returns NaN for a missing key.
 */
package app.renvatia.net

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no mutable state, so the mappers can be called in any order and from any thread.
 */
object ThingsApi {

    /** Null or blank strings are sent as JSON null. */
    private fun orNull(s: String?): Any = s?.takeIf { it.isNotBlank() } ?: JSONObject.NULL

    /** One maintenance record, from an asset's list or the maintenance page's. */
    private fun toEntry(m: JSONObject) =
        Maintenance(
            m.optString("id"),
            m.stringOrNull("type"),
            m.stringOrNull("servicedOn"),
            m.optDouble("cost", 0.0),
            m.stringOrNull("description"),
            if (m.isNull("odometer")) null else m.optDouble("odometer"),
            m.stringOrNull("nextDue"),
        )

    /**
     * Every list and nested object is built first, then handed to Asset by position, so the
     * argument order here must follow the constructor exactly.
     */
    private fun toAsset(o: JSONObject): Asset {
        // The odometer is null when the key is absent or JSON null, rather than NaN or 0.0, so a
        // service with no reading stays distinct from a reading of zero.
        val maintenance = o.objects("maintenance").map { toEntry(it) }
        // Each accessory carries its own images, mapped the same way as the asset-level images
        // further down.
        val accessories = o.objects("accessories").map { a ->
            Accessory(
                a.optString("id"),
                a.optString("name"),
                a.stringOrNull("boughtOn"),
                a.optDouble("cost", 0.0),
                a.stringOrNull("description"),
                a.objects("images").map { img ->
                    AssetImage(img.optString("id"), img.optString("fileId"), img.optString("url"))
                },
            )
        }
        // Both imageUrls and assetImages read the same "images" array. mapNotNull drops entries
        // whose url gives null, so imageUrls can be shorter than assetImages, which keeps every
        // entry and uses optString's empty-string default.
        val imageUrls = o.objects("images").mapNotNull { it.stringOrNull("url") }
        // A missing tags array becomes an empty list. optString turns any non-string element into
        // its string form.
        val tagArray = o.optJSONArray("tags") ?: JSONArray()
        val tags = (0 until tagArray.length()).map { tagArray.optString(it) }
        val assetImages = o.objects("images").map { img ->
            AssetImage(img.optString("id"), img.optString("fileId"), img.optString("url"))
        }
        // Service expenses sit under costs.services, not at the top level. If there is no costs
        // object, the list is empty.
        val services = (o.optJSONObject("costs")?.objects("services") ?: emptyList()).map { toAssetExpense(it) }
        // Recorded purchases carry true in the fourth slot, while suggestions below carry false.
        // Coverage stays null when absent, not zero.
        val purchases = o.objects("purchases").map { p ->
            AssetPurchase(
                toAssetExpense(p),
                p.stringOrNull("accessoryId"),
                if (p.isNull("covered")) null else p.optDouble("covered"),
                true,
                p.optBoolean("auto"),
            )
        }
        // Suggestions are not purchases yet: no coverage, not auto.
        val suggestions = o.objects("suggestions").map { s ->
            AssetPurchase(toAssetExpense(s), s.stringOrNull("accessoryId"), null, false)
        }
        // Renewals without a next due date are skipped.
        val renewals = o.objects("renewals").mapNotNull { r ->
            r.stringOrNull("nextDue")?.let { nextDue ->
                Renewal(r.optString("kind"), r.optString("lastDay"), nextDue)
            }
        }
        // Loan is null when the record has no loan object. The separate loanNone flag is read on
        // its own, further down. A null dueDay stays null instead of becoming day 0.
        val loan = o.optJSONObject("loan")?.let { l ->
            Loan(
                l.optString("debtId"),
                l.optString("name"),
                l.stringOrNull("creditor"),
                l.optDouble("monthly", 0.0),
                if (l.isNull("dueDay")) null else l.optInt("dueDay"),
                l.optString("status", "active"),
                l.stringOrNull("closedOn"),
                l.optInt("paidCount"),
                l.optDouble("paidTotal", 0.0),
                l.stringOrNull("lastMonth"),
                l.optBoolean("auto"),
            )
        }
        // A document without a kind is treated as "other".
        val documents = o.objects("documents").map { d ->
            AssetDocument(
                d.optString("id"),
                d.optString("fileId"),
                d.optString("kind", "other"),
                d.optString("name"),
                d.stringOrNull("mime"),
                d.optString("url"),
            )
        }
        // If costs or monthlyCost is missing, each of their fields becomes 0.0 through the elvis
        // fallback. soldPrice and saleGain stay null for an unsold asset, so they never read as a
        // zero sale.
        return Asset(
            o.optString("id"),
            o.optString("displayCode"),
            o.optString("name"),
            o.stringOrNull("description"),
            o.stringOrNull("category"),
            o.optDouble("purchasePrice", 0.0),
            o.stringOrNull("purchaseDate"),
            o.stringOrNull("brand"),
            o.stringOrNull("model"),
            o.stringOrNull("location"),
            o.optString("status", "active"),
            o.optDouble("currentValue", 0.0),
            if (o.isNull("currentOdometer")) null else o.optDouble("currentOdometer"),
            o.optDouble("totalCost", 0.0),
            maintenance,
            accessories,
            imageUrls,
            o.stringOrNull("serialNumber"),
            o.stringOrNull("condition"),
            if (o.isNull("depreciationRate")) null else o.optDouble("depreciationRate"),
            o.stringOrNull("notes"),
            tags,
            assetImages,
            o.optJSONObject("costs")?.optDouble("service", 0.0) ?: 0.0,
            o.optJSONObject("costs")?.optDouble("fuel", 0.0) ?: 0.0,
            o.optJSONObject("costs")?.optDouble("wash", 0.0) ?: 0.0,
            services,
            purchases,
            suggestions,
            o.optBoolean("depreciationAuto"),
            o.stringOrNull("warrantyUntil"),
            o.optBoolean("warrantyAuto"),
            renewals,
            loan,
            o.optBoolean("loanNone"),
            o.optJSONObject("monthlyCost")?.optDouble("running", 0.0) ?: 0.0,
            o.optJSONObject("monthlyCost")?.optDouble("depreciation", 0.0) ?: 0.0,
            o.optJSONObject("monthlyCost")?.optDouble("total", 0.0) ?: 0.0,
            documents,
            o.stringOrNull("soldOn"),
            if (o.isNull("soldPrice")) null else o.optDouble("soldPrice"),
            if (o.isNull("saleGain")) null else o.optDouble("saleGain"),
        )
    }

    /**
     * Shared by services, purchases and suggestions, so a change here affects all three lists. An
     * absent amount counts as 0.0.
     */
    private fun toAssetExpense(o: JSONObject): AssetExpense = AssetExpense(
        o.optString("id"),
        o.optString("spentOn"),
        o.optDouble("amount", 0.0),
        o.stringOrNull("note"),
        o.stringOrNull("store"),
        o.stringOrNull("category"),
    )

    /**
     * Builds a Bill the same way as toAsset: nested lists first, then positional constructor
     * arguments.
     */
    private fun toBill(o: JSONObject): Bill {
        // A person with no colour gets "blue".
        val people = o.objects("people").map { p ->
            Person(
                p.optString("id"),
                p.optString("name"),
                p.optString("colour", "blue"),
                p.stringOrNull("paidAt"),
                p.stringOrNull("photoUrl"),
                p.stringOrNull("friendId"),
                p.stringOrNull("cashRequestedAt"),
                p.stringOrNull("slipUrl"),
            )
        }
        val items = o.objects("items").map { i ->
            val personIds = i.optJSONArray("personIds") ?: JSONArray()
            // amountBaht wins; otherwise the raw amount string is parsed.
            val fallback = i.optString("amount", "0").toDoubleOrNull() ?: 0.0
            // Example: with no amountBaht and amount "120.50", the fallback is 120.5 and becomes
            // the line amount. With amount "abc", it becomes 0.0. optDouble also returns the
            // fallback when amountBaht is present but not numeric. qty defaults to 1.
            Line(
                i.optString("id"),
                i.optString("label"),
                i.optDouble("amountBaht", fallback),
                i.optInt("qty", 1),
                (0 until personIds.length()).map { personIds.optString(it) },
            )
        }
        // A bill without a version reads as version 0.
        val version = o.optInt("version", 0)
        // receiverName is only read when a verificationData object exists; otherwise it is null.
        val payments = o.objects("payments").map { p ->
            Payment(
                p.optString("id"),
                p.optString("personId"),
                p.optString("method"),
                p.optDouble("amount", 0.0),
                p.optString("status"),
                p.optString("createdAt"),
                p.optJSONObject("verificationData")?.stringOrNull("receiverName"),
            )
        }
        // Arguments are positional, so their order must match the Bill constructor.
        return Bill(
            o.optString("id"),
            o.optString("title"),
            o.stringOrNull("note"),
            o.optString("spentOn"),
            o.stringOrNull("promptpay"),
            o.optString("shareToken"),
            o.stringOrNull("receiptUrl"),
            o.stringOrNull("receiptFileId"),
            people,
            items,
            version,
            payments,
        )
    }

    /*
     * Wraps the app's remote endpoints for assets, holdings, bills, plans, documents and contacts,
     * turning JSON responses into Kotlin data classes and building JSON bodies for writes. Each fetch
     * asks ApiClient for a response, pulls a named array of objects from it and maps every element
     * through a converter, so ordering follows the server's array. Writes build a JSONObject and post
     * it, or send a delete with ids placed in the path or query string. The object holds no mutable
     * state, so calls can be made in any order, but a later fetch is needed to see a write's effect.
     */
    /**
     * API calls for the Things section: assets (with their maintenance, accessories,
     * images and documents), holdings, bills, plans and contacts.
     */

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
    suspend fun maintenance(context: Context): Map<String, List<Maintenance>> =
        withContext(Dispatchers.IO) {
            // Records are paired with their "assetId" and grouped, so each list keeps server
            // order. Assets without records get no key, so callers must handle a missing entry;
            // e.g. records for A, B, A give {A=[1st, 3rd], B=[2nd]}.
            ApiClient.get(context, "/api/assets/maintenance").objects("records")
                .map { e -> e.optString("assetId") to toEntry(e) }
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

    /** Attaches an uploaded file to an asset (or to one of its accessories) as an image. */
    suspend fun addAssetImage(context: Context, assetId: String, fileId: String, accessoryId: String? = null) {
        // fileId must refer to a file already uploaded elsewhere; this call only links it to the
        // asset.
        ApiClient.post(context, "/api/assets/$assetId/images", JSONObject().put("fileId", fileId)
            .apply { if (accessoryId != null) put("accessoryId", accessoryId) })
    }

    /** Removes an image from the given asset. */
    suspend fun deleteAssetImage(context: Context, assetId: String, imageId: String) {
        ApiClient.delete(context, "/api/assets/$assetId/images?imageId=$imageId")
    }

    /** Removes an asset. */
    suspend fun deleteAsset(context: Context, assetId: String) {
        ApiClient.delete(context, "/api/assets/$assetId")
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

    /*
     * Wraps the app's REST endpoints for holdings, loan plans, plans, assets, bills and contacts,
     * turning JSON replies into model objects and caller fields into JSON request bodies. Every call
     * goes through ApiClient with the caller's Context and keeps no state between calls. List reads
     * expect a JSONObject that holds a named array, while saves expect a JSONObject that holds the
     * saved record under a single key. Each save follows one rule: a null id POSTs to the collection
     * path, and a non-null id PUTs to that record's path.
     */
    /**
     * Data calls for holdings, loan plans, plans, assets, bills and contacts.
     */

    suspend fun holdings(context: Context): List<Holding> {
        val obj = ApiClient.get(context, "/api/holdings")
        // Numeric fields are read with optString and then parsed, so both JSON numbers and numeric
        // strings work. For example, "12.5" gives 12.5, while a missing or unparsable "units"
        // gives 0.0. A bad lastPrice gives null instead, which keeps "no price" apart from zero.
        return obj.objects("holdings").map { o ->
            Holding(
                id = o.optString("id"),
                kind = o.optString("kind", "other"),
                symbol = o.stringOrNull("symbol"),
                name = o.optString("name"),
                currency = o.optString("currency", "THB"),
                units = o.optString("units", "0").toDoubleOrNull() ?: 0.0,
                avgCost = o.optString("avgCost", "0").toDoubleOrNull() ?: 0.0,
                note = o.stringOrNull("note"),
                closedAt = o.stringOrNull("closedAt"),
                lastPrice = o.stringOrNull("lastPrice")?.toDoubleOrNull(),
                lastPricedOn = o.stringOrNull("lastPricedOn"),
            )
        }
    }

    suspend fun loanPlans(context: Context): List<LoanPlan> {
        val obj = ApiClient.get(context, "/api/assets/loan-plans")
        // The arguments are positional, so their order must match LoanPlan's constructor.
        // optDouble yields 0.0 when "monthly" is missing or not numeric.
        return obj.objects("plans").map { o ->
            LoanPlan(
                o.optString("id"), o.optString("name"),
                o.stringOrNull("creditor"),
                o.optDouble("monthly", 0.0),
                o.optString("status", "active"),
            )
        }
    }

    suspend fun linkPurchase(context: Context, assetId: String, expenseId: String, accessoryId: String?) {
        val body = JSONObject().put("expenseId", expenseId)
        // When accessoryId is null the key is left out of the body entirely, rather than being
        // sent as JSON null.
        if (accessoryId != null) body.put("accessoryId", accessoryId)
        ApiClient.post(context, "/api/assets/$assetId/expenses", body)
    }

    suspend fun resolveCash(context: Context, billId: String, paymentId: String, approve: Boolean) {
        // The boolean becomes the action string: true sends "approve" and false sends "reject".
        val body = JSONObject().put("paymentId", paymentId)
            .put("action", if (approve) "approve" else "reject")
        ApiClient.post(context, "/api/bills/$billId/cash", body)
    }

    suspend fun removeDocument(context: Context, assetId: String, documentId: String) {
        ApiClient.delete(context, "/api/assets/$assetId/documents?documentId=$documentId")
    }

    /** Create (`id == null`) or edit an asset; returns the full saved asset. */
    @Throws(JSONException::class)
    suspend fun saveAsset(
        context: Context, id: String?, name: String,
        category: String?, purchasePrice: Double?, purchaseDate: String?,
        brand: String?, model: String?, location: String?,
        status: String?, description: String?, serialNumber: String?,
        condition: String?, depreciationRate: Double?,
        currentValue: Double?, currentOdometer: Double?, notes: String?,
        tags: List<String>?, warrantyUntil: String?,
        sold: Pair<String, Double?>?, // (soldOn, soldPrice)
        kind: String? = null, // a vehicle's kind (category "vehicles")
    ): Asset {
        // Fields passed through JSONObject.NULL are always present, as an explicit null when
        // unset, so the server can clear them on edit.
        val body = JSONObject()
            .put("name", name)
            .put("category", category.orNull())
            .put("purchaseDate", purchaseDate.orNull())
            .put("brand", brand.orNull())
            .put("model", model.orNull())
            .put("location", location.orNull())
            .put("description", description.orNull())
            .put("serialNumber", serialNumber.orNull())
            .put("condition", condition.orNull())
            .put("notes", notes.orNull())
            .put("currentValue", currentValue ?: JSONObject.NULL)
            .put("currentOdometer", currentOdometer ?: JSONObject.NULL)
        // purchasePrice is simply omitted when null, unlike depreciationRate below, which is sent
        // as an explicit null.
        if (purchasePrice != null) body.put("purchasePrice", purchasePrice)
        // status is only sent when the caller set it
        if (status != null) body.put("status", status)
        body.put("depreciationRate", depreciationRate ?: JSONObject.NULL)
            .put("warrantyUntil", warrantyUntil.orNull())
        // tags only when the caller set it, same rule as status
        if (tags != null) body.put("tags", JSONArray(tags))
        if (kind != null) body.put("kind", kind)
        // The sale fields go out only when a pair is given. For example, Pair("2024-01-05", null)
        // sends soldOn plus soldPrice as JSON null, while a null pair sends neither key.
        if (sold != null) {
            body.put("soldOn", sold.first.orNull())
                .put("soldPrice", sold.second ?: JSONObject.NULL)
        }
        val obj = if (id != null) ApiClient.put(context, "/api/assets/$id", body)
        else ApiClient.post(context, "/api/assets", body)
        // getJSONObject throws JSONException if the reply lacks an "asset" object.
        return toAsset(obj.getJSONObject("asset"))
    }

    /**
     * Save a bill: create (`id == null`) or replace; returns the saved bill.
     * `tripContext` is only sent on create.
     */
    suspend fun saveBill(
        context: Context,
        id: String?,
        title: String,
        spentOn: String,
        note: String?,
        promptpay: String?,
        people: List<PersonInput>,
        lines: List<LineInput>,
        receiptFileId: String? = null,
        tripContext: TripApi.MoneyContext? = null,
    ): Bill {
        // For each person, paid and id are added only when non-null, whereas friendId is always
        // present and may be null. Each item sends label, amount, qty and its own people array,
        // copied from the LineInput.
        val body = JSONObject()
            .put("title", title)
            .put("spentOn", spentOn)
            .put("note", note.orNull())
            .put("promptpay", promptpay.orNull())
            .put("receiptFileId", receiptFileId ?: JSONObject.NULL)
            .put("people", JSONArray(people.map { p ->
                JSONObject().put("name", p.name).put("colour", p.colour)
                    .put("friendId", p.friendId ?: JSONObject.NULL)
                    .apply { if (p.paid != null) put("paid", p.paid) }
                    .apply { if (p.id != null) put("id", p.id) }
            }))
            .put("items", JSONArray(lines.map { l ->
                JSONObject().put("label", l.label).put("amount", l.amount)
                    .put("qty", l.qty).put("people", JSONArray(l.people))
            }))
            // creation-only
            .apply { if (id == null && tripContext != null) put("tripContext", tripContext.json()) }
        // On edit the same body goes to PUT, but tripContext is left out because id is non-null.
        val obj = if (id != null) ApiClient.put(context, "/api/bills/$id", body)
        else ApiClient.post(context, "/api/bills", body)
        return toBill(obj.getJSONObject("bill"))
    }

    /**
     * Create (`id == null`) or fully replace a contact.
     *
     * All three phone slots are always sent: entries filled, the
     * remainder null.
     */
    suspend fun saveContact(
        context: Context,
        id: String?,
        name: String,
        nickname: String?,
        company: String?,
        email: String?,
        birthday: String?,
        phones: List<String>,
        addressCoordinates: String?,
        notes: String?,
    ): Contact {
        // Phone slots map by index through getOrNull. A list of one number fills phone1 from it
        // and gives phone2 and phone3 from null, and any entries past the third are dropped.
        val body = JSONObject()
            .put("name", name)
            .put("nickname", nickname.orNull())
            .put("company", company.orNull())
            .put("email", email.orNull())
            .put("birthday", birthday.orNull())
            .put("phone1", phones.getOrNull(0).orNull())
            .put("phone2", phones.getOrNull(1).orNull())
            .put("phone3", phones.getOrNull(2).orNull())
            .put("addressCoordinates", addressCoordinates.orNull())
            .put("notes", notes.orNull())
        // The reply must hold "contact", otherwise getJSONObject throws.
        val obj = if (id != null) ApiClient.put(context, "/api/contacts/$id", body)
        else ApiClient.post(context, "/api/contacts", body)
        return toContact(obj.getJSONObject("contact"))
    }


    /*
     * Wraps the app's REST calls for plans, contacts, assets, bills, holdings and friends. Each
     * suspend function builds a JSONObject payload and sends it through ApiClient with the given
     * Context. Where a result is needed, the JSON response is mapped into a model. No state is kept
     * between calls. setPaid works by rebuilding the bill's people and lines from the current Bill and
     * passing them to saveBill. shares is the only function that makes no request; it takes its
     * amounts from BillSplit. Accessory and Asset only hold data.
     */

    /**
     * Create a plan, or update the existing one when [id] is set.
     */
    suspend fun savePlan(
        context: Context,
        id: String?,
        title: String,
        body: String?,
        status: String,
        startsOn: String?,
        dueOn: String?,
        progress: Int?,
    ): Plan {
        // The optional text fields go through orNull before being put; status and title are always
        // sent as given.
        val payload = JSONObject()
            .put("title", title).put("body", body.orNull())
            .put("status", status)
            .put("startsOn", startsOn.orNull()).put("dueOn", dueOn.orNull())
        // progress is added only when given, so a null progress leaves the key out of the payload
        // entirely.
        if (progress != null) payload.put("progress", progress)
        // A null id creates the plan with POST to the collection, and any other id updates it with
        // PUT on its own path. Either way, the response must contain a "plan" object, or
        // getJSONObject throws.
        val res = if (id == null) ApiClient.post(context, "/api/plans", payload)
                  else ApiClient.put(context, "/api/plans/$id", payload)
        return toPlan(res.getJSONObject("plan"))
    }

    /**
     * Set a contact's avatar photo; null clears it.
     */
    suspend fun setContactPhoto(context: Context, id: String, photoFileId: String?) {
        // JSONObject.NULL is used because org.json's put with a Kotlin null removes the key. An
        // explicit JSON null is what asks for the photo to be cleared.
        val payload = JSONObject().put("photoFileId", photoFileId ?: JSONObject.NULL)
        ApiClient.patch(context, "/api/contacts/$id", payload)
    }

    /**
     * Link (or unlink, with no debtId) the debt that records an asset's loan.
     */
    suspend fun setLoan(context: Context, assetId: String, debtId: String?) {
        // As with the contact photo, a null debtId becomes an explicit JSON null so the request
        // still carries the key and unlinks the loan.
        val payload = JSONObject().put("debtId", debtId ?: JSONObject.NULL)
        ApiClient.put(context, "/api/assets/$assetId/loan", payload)
    }

    /**
     * Mark one person paid (or undo it) by saving the bill again with that
     * person's [paid] set.
     */
    suspend fun setPaid(
        context: Context,
        bill: Bill,
        personId: String,
        paid: Boolean,
    ) = run {
        // Map person id -> index, because lines attach by index in the API.
        val index = bill.people.withIndex().associate { (i, p) -> p.id to i }
        // Every person keeps their id, name, colour and friendId. For example, with people A, B
        // and C, personId B and paid true, the flags sent are null, true, null.
        val people = bill.people.map { p ->
            PersonInput(
                name = p.name,
                colour = p.colour,
                friendId = p.friendId,
                // Only this person's flag is sent; the others go as null.
                paid = if (p.id == personId) paid else null,
                id = p.id,
            )
        }
        // Each line's person ids are turned into positions in bill.people. With people [p1, p2]
        // and a line holding [p2, pX], the line sends [1]. Ids not found among the people are
        // dropped by mapNotNull.
        val lines = bill.items.map { line ->
            LineInput(
                label = line.label, amount = line.amount, qty = line.qty,
                people = line.personIds.mapNotNull { index[it] },
            )
        }
        // All other bill fields go back unchanged, and setPaid returns whatever saveBill returns.
        saveBill(context, bill.id, bill.title, bill.spentOn, bill.note, bill.promptpay, people, lines, bill.receiptFileId)
    }

    /**
     * Tick a step off (or back on).
     */
    suspend fun setStepDone(context: Context, id: String, done: Boolean) {
        // Sends only the done flag, so the step's other fields are not part of the request.
        ApiClient.patch(context, "/api/plan-steps/$id", JSONObject().put("done", done))
    }

    /**
     * Each person's share of [bill]: personId -> amount.
     */
    fun shares(bill: Bill): Map<String, Double> =
        BillSplit.split(bill.items, bill.people)
            .people.associate { it.personId to it.amount }

    /**
     * Record a trade against a holding.
     */
    suspend fun trade(
        context: Context,
        holdingId: String,
        tradedOn: String,
        side: String,
        units: Double,
        price: Double,
        fee: Double?,
        note: String?,
    ) {
        val payload = JSONObject()
            .put("tradedOn", tradedOn).put("side", side)
            .put("units", units).put("price", price)
            .put("note", note.orNull())
        // fee is added only when given, just like progress in savePlan.
        if (fee != null) payload.put("fee", fee)
        ApiClient.post(context, "/api/holdings/$holdingId/trades", payload)
    }

    /**
     * Every trade recorded against a holding.
     */
    suspend fun trades(context: Context, holdingId: String): List<Trade> {
        val res = ApiClient.get(context, "/api/holdings/$holdingId/trades")
        // Numeric fields are read as strings and then parsed. A missing or unparsable value
        // becomes 0.0, so a trade without a fee reads as 0.0 fee rather than null. For example,
        // "12.5" gives 12.5 and "abc" gives 0.0.
        return res.objects("trades").map { json ->
            Trade(
                id = json.optString("id"),
                holdingId = json.optString("holdingId"),
                tradedOn = json.optString("tradedOn"),
                side = json.optString("side"),
                units = json.optString("units", "0").toDoubleOrNull() ?: 0.0,
                price = json.optString("price", "0").toDoubleOrNull() ?: 0.0,
                fee = json.optString("fee", "0").toDoubleOrNull() ?: 0.0,
                note = json.stringOrNull("note"),
            )
        }
    }

    /**
     * Remove a purchase's link to this asset.
     *
     * @param accessoryId null to unlink at the asset level, set to unlink a
     * purchase attached to one of this asset's accessories.
     */
    suspend fun unlinkPurchase(
        context: Context,
        assetId: String,
        expenseId: String,
        accessoryId: String?,
    ) {
        // The accessory filter is appended as a second query parameter. For example, assetId a1,
        // expenseId e9 and accessoryId x2 give
        // /api/assets/a1/expenses?expenseId=e9&accessoryId=x2.
        val accQ = if (accessoryId != null) "&accessoryId=$accessoryId" else ""
        ApiClient.delete(context, "/api/assets/$assetId/expenses?expenseId=$expenseId$accQ")
    }

    /**
     * Edit an existing friend.
     *
     * [photoFileId] set replaces the avatar, [clearPhoto] removes it, both
     * unset leaves the photo alone.
     */
    suspend fun updateFriend(
        context: Context,
        id: String,
        name: String,
        colour: String,
        photoFileId: String?,
        clearPhoto: Boolean,
    ) {
        val payload = JSONObject().put("name", name).put("colour", colour)
        // clearPhoto is checked first, so it wins when both are set. With neither set, the
        // photoFileId key is absent and the photo is left as it is.
        when {
            clearPhoto -> payload.put("photoFileId", JSONObject.NULL)
            photoFileId != null -> payload.put("photoFileId", photoFileId)
        }
        ApiClient.put(context, "/api/bill-friends/$id", payload)
    }

    /**
     * An item attached to an Asset; images defaults to empty when none are given.
     */
    data class Accessory(
        val id: String, val name: String, val boughtOn: String?,
        val cost: Double, val description: String?, val images: List<AssetImage> = emptyList(),
    )



    /*
     * Defines the Asset record for one owned item, covering its identity, purchase, value, spending,
     * warranty, loan, running cost and sale. Callers must pass the first seventeen fields. Every later
     * field defaults to empty, zero, false or null, so an Asset can be built from summary values
     * alone.
     */
    /**
     * Acts only as a namespace with no state, so the nested type is reached as ThingsApi.Asset.
     */

    /**
     * As a data class, its equals, hashCode and copy cover every constructor field, lists
     * included. Nullable fields such as description or currentOdometer still need an explicit
     * argument, even when null, because only the fields after imageUrls have defaults.
     */
    data class Asset(
        val id: String, val code: String, val name: String,
        val description: String?, val category: String?,
        val purchasePrice: Double, val purchaseDate: String?,
        val brand: String?, val model: String?,
        val location: String?, val status: String,
        val currentValue: Double,
        val currentOdometer: Double?, val totalCost: Double,
        val maintenance: List<Maintenance>,
        val accessories: List<Accessory>, val imageUrls: List<String>,
        // Optional extras. Kept defaulted so code paths that
        // only need the summary fields can ignore them.
        val serialNumber: String? = null,
        val condition: String? = null,
        val depreciationRate: Double? = null,
        val notes: String? = null,
        val tags: List<String> = emptyList(),
        val images: List<AssetImage> = emptyList(),
        // Spend rollups + the expense ledger.
        val serviceSpent: Double = 0.0,
        val fuelSpent: Double = 0.0,
        val washSpent: Double = 0.0,
        val serviceExpenses: List<AssetExpense> = emptyList(),
        // Purchases + suggested purchases.
        val purchases: List<AssetPurchase> = emptyList(),
        val suggestions: List<AssetPurchase> = emptyList(),
        val depreciationAuto: Boolean = false,
        // Warranty expiry + its auto flag.
        val warrantyUntil: String? = null,
        val warrantyAuto: Boolean = false,
        val renewals: List<Renewal> = emptyList(),
        // Loan attached to this asset, if any.
        val loan: Loan? = null,
        val loanNone: Boolean = false,
        // Monthly running cost, depreciation and total.
        val monthlyRunning: Double = 0.0,
        val monthlyDepreciation: Double = 0.0,
        val monthlyTotal: Double = 0.0,
        val documents: List<AssetDocument> = emptyList(),
        // Sale details: date, price and gain.
        val soldOn: String? = null,
        val soldPrice: Double? = null,
        val saleGain: Double? = null,
    )


    /*
     * Defines the asset data models as plain data classes with no behavior, so equality, hashing and
     * copy come from their constructor fields. Asset is the aggregate: it embeds lists of
     * AssetExpense, AssetImage and AssetDocument along with other referenced types, and it keeps dates
     * as strings and money as Double.
     */
    /**
     * ThingsApi has no state or methods of its own; it only scopes the nested types.
     */
    // ---- Assets ----
    data class AssetExpense(val id: String, val spentOn: String, val amount: Double, val note: String?, val store: String?, val category: String?)
    data class AssetImage(val id: String, val fileId: String, val url: String)
    data class AssetDocument(val id: String, val fileId: String, val kind: String, val name: String, val mime: String?, val url: String)

    /*
     * Declares read-only data classes for asset purchases, shared bills, friends and contacts, which
     * gain value equality and copy from the data-class form.
     */

    /**
     * Only auto has a default, so callers may omit it and get false.
     */
    data class AssetPurchase(
        val expense: AssetExpense, val accessoryId: String?, val covered: Double?,
        val linked: Boolean, val auto: Boolean = false
    )

    /**
     * Required people and items follow the defaulted receipt fields, so skipping those fields
     * takes named arguments; version and payments default to 0 and an empty list.
     */
    data class Bill(
        val id: String, val title: String, val note: String?, val spentOn: String,
        val promptpay: String?, val shareToken: String,
        val receiptUrl: String? = null, val receiptFileId: String? = null,
        val people: List<Person>, val items: List<Line>, val version: Int = 0,
        val payments: List<Payment> = emptyList()
    )



    /*
     * Defines immutable value types for holdings, bill lines and loans, nested in a class that keeps
     * an HTTP client and a base string for its instances.
     */

    /**
     * closedAt, lastPrice and lastPricedOn are nullable, so readers must handle a Holding that has
     * none of them.
     */
    data class Holding(
        val id: String,
        val kind: String,
        val symbol: String?,
        val name: String,
        val currency: String,
        val units: Double,
        val avgCost: Double,
        val note: String?,
        val closedAt: String?,
        val lastPrice: Double?,
        val lastPricedOn: String?,
    )

    data class Line(
        val id: String,
        val label: String,
        val amount: Double,
        val qty: Int,
        val personIds: List<String>,
    )

    /**
     * People are given here as Int values, while Line stores them as String ids.
     */
    data class LineInput(val label: String, val amount: Double, val qty: Int, val people: List<Int>)

    /**
     * dueDay, creditor, closedOn and lastMonth may be null; paidCount and paidTotal are stored
     * separately.
     */
    data class Loan(
        val debtId: String,
        val name: String,
        val creditor: String?,
        val monthly: Double,
        val dueDay: Int?,
        val status: String,
        val closedOn: String?,
        val paidCount: Int,
        val paidTotal: Double,
        val lastMonth: String?,
        val auto: Boolean,
    )


    /*
     * Plain data holders for people, their payments, maintenance records and loan plans, with dates
     * kept as strings.
     */

    /**
     * Only id, name, colour and paidAt must be given, and paidAt may be null; the other fields
     * default to null.
     */
    data class Person(
        val id: String,
        val name: String,
        val colour: String,
        val paidAt: String?,
        val photoUrl: String? = null,
        val friendId: String? = null,
        val cashRequestedAt: String? = null,
        val slipUrl: String? = null,
    )

    data class Payment(
        val id: String,
        val personId: String,
        val method: String,
        val amount: Double,
        val status: String,
        val createdAt: String,
        val receiverName: String? = null,
    )

    /**
     * Not a data class, so two inputs with the same values are not equal and there is no copy;
     * paid is nullable but defaults to false.
     */
    class PersonInput(
        val name: String,
        val colour: String,
        val friendId: String? = null,
        val paid: Boolean? = false,
        val id: String? = null,
    )

    /**
     * Only cost is required to be non-null among the values.
     */
    data class Maintenance(
        val id: String,
        val type: String?,
        val servicedOn: String?,
        val cost: Double,
        val description: String?,
        val odometer: Double?,
        val nextDue: String?,
    )

    data class LoanPlan(
        val id: String,
        val name: String,
        val creditor: String?,
        val monthly: Double,
        val status: String,
    )


    /*
     * Holds plain data classes nested in ThingsApi, with no behavior of their own; a Plan carries its
     * own Step list, and dates stay strings, so parsing and ordering fall to callers.
     */

    /**
     * A Trade links to a holding only through holdingId, and side is free text.
     */
    data class Trade(
        val id: String,
        val holdingId: String,
        val tradedOn: String,
        val side: String,
        val units: Double,
        val price: Double,
        val fee: Double,
        val note: String?,
    )

    data class Renewal(
        val kind: String,
        val lastDay: String,
        val nextDue: String,
    )
}
