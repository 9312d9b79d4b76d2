/*
 * Wraps the app's REST endpoints for holdings, loan plans, plans, assets, bills and contacts,
 * turning JSON replies into model objects and caller fields into JSON request bodies. Every call
 * goes through ApiClient with the caller's Context and keeps no state between calls. List reads
 * expect a JSONObject that holds a named array, while saves expect a JSONObject that holds the
 * saved record under a single key. Each save follows one rule: a null id POSTs to the collection
 * path, and a non-null id PUTs to that record's path.
 */
package app.renvatia.net

import android.content.Context

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Data calls for holdings, loan plans, plans, assets, bills and contacts.
 */
object ThingsApi {

    suspend fun holdings(context: Context): List<Holding> {
        // The cast throws ClassCastException if the reply is not a JSON object, so a top-level
        // array reply fails here, not later.
        val obj = ApiClient.get(context, "/api/holdings") as JSONObject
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
        val obj = ApiClient.get(context, "/api/assets/loan-plans") as JSONObject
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

    suspend fun plans(context: Context): List<Plan> {
        val obj = ApiClient.get(context, "/api/plans") as JSONObject
        // Each element goes through toPlan, so any field rules live there.
        return obj.objects("plans").map { toPlan(it) }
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
        // The sale fields go out only when a pair is given. For example, Pair("2024-01-05", null)
        // sends soldOn plus soldPrice as JSON null, while a null pair sends neither key.
        if (sold != null) {
            body.put("soldOn", sold.first.orNull())
                .put("soldPrice", sold.second ?: JSONObject.NULL)
        }
        val obj = if (id != null) ApiClient.put(context, "/api/assets/$id", body)
        else ApiClient.post(context, "/api/assets", body)
        // getJSONObject throws JSONException if the reply lacks an "asset" object.
        return toAsset((obj as JSONObject).getJSONObject("asset"))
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
        return toBill((obj as JSONObject).getJSONObject("bill"))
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
        // The reply must be a JSON object holding "contact", otherwise the cast or getJSONObject
        // throws.
        val obj = if (id != null) ApiClient.put(context, "/api/contacts/$id", body)
        else ApiClient.post(context, "/api/contacts", body)
        return toContact((obj as JSONObject).getJSONObject("contact"))
    }

}
