/*
 * Wraps the app's REST calls for plans, contacts, assets, bills, holdings and friends. Each
 * suspend function builds a JSONObject payload and sends it through ApiClient with the given
 * Context. Where a result is needed, the JSON response is mapped into a model. No state is kept
 * between calls. setPaid works by rebuilding the bill's people and lines from the current Bill and
 * passing them to saveBill. shares is the only function that makes no request; it takes its
 * amounts from BillSplit. Accessory and Asset only hold data.
 */
package app.renvatia.net

import android.content.Context
import org.json.JSONObject

object ThingsApi {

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
        return res.getJSONObject("plan").toPlan()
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
                personIds = line.personIds.mapNotNull { index[it] },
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

    /**
     * A tracked asset with its costs, linked records and sale.
     */
    class Asset(
        val id: String, val code: String?, val name: String, val description: String?,
        val category: String?, val purchasePrice: Double,
        val purchaseDate: String?, val brand: String?, val model: String?,
        val location: String?, val status: String?, val currentValue: Double,
        val currentOdometer: Double?, val totalCost: Double, val maintenance: List<Maintenance>,
        val accessories: List<Accessory>, val imageUrls: List<String>,
        val serialNumber: String?,
        val condition: String?,
        val depreciationRate: Double?,
        val notes: String?, val tags: List<String>,
        val images: List<AssetImage>,
        val serviceSpent: Double,
        val fuelSpent: Double,
        val washSpent: Double,
        val serviceExpenses: List<AssetExpense>,
        val purchases: List<AssetPurchase>,
        val suggestions: List<AssetPurchase>,
        val depreciationAuto: Boolean,
        val warrantyUntil: String?, val warrantyAuto: Boolean,
        val renewals: List<Renewal>,
        /** The debt financing this asset, if any. */
        val loan: Loan?,
        val loanNone: Boolean,
        val monthlyRunning: Double,
        val monthlyDepreciation: Double,
        val monthlyTotal: Double,
        val documents: List<AssetDocument>,
        val soldOn: String?,
        val soldPrice: Double?,
        val saleGain: Double?,
    )

}
