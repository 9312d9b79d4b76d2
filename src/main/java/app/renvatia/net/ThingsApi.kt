/*
 * Turns server JSON into the app's Asset and Bill model objects. toAsset walks the nested arrays
 * and objects of an asset record and passes the results by position to the Asset constructor. It
 * uses toAssetExpense for services, purchases and suggestions alike. toBill builds people, line
 * items and payments the same way. Missing numbers mostly fall back to 0.0, but fields where
 * absence must stay distinct from zero are checked with isNull first, because org.json's optDouble
 * without a default returns NaN for a missing key.
 */
package app.renvatia.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state, so the mappers can be called in any order and from any thread.
 */
object ThingsApi {

    /** Default depreciation rate per asset category. */
    private val CATEGORY_DEPRECIATION: Map<String, Int> = mapOf(
        "vehicles" to 15, "furniture" to 10, "electronics" to 25, "tools" to 15,
        "parts_supplies" to 20, "real_estate" to 0, "jewelry_valuables" to 0,
        "appliances" to 15, "sports_hobby" to 15, "collectibles" to 0,
        "books_media" to 10, "other" to 10,
    )

    /** Null or blank strings are sent as JSON null. */
    private fun orNull(s: String?): Any = s?.takeIf { it.isNotBlank() } ?: JSONObject.NULL

    /**
     * Every list and nested object is built first, then handed to Asset by position, so the
     * argument order here must follow the constructor exactly.
     */
    private fun toAsset(o: JSONObject): Asset {
        // The odometer is null when the key is absent or JSON null, rather than NaN or 0.0, so a
        // service with no reading stays distinct from a reading of zero.
        val maintenance = o.objects("maintenance").map { m ->
            Maintenance(
                m.optString("id"),
                m.stringOrNull("type"),
                m.stringOrNull("servicedOn"),
                m.optDouble("cost", 0.0),
                m.stringOrNull("description"),
                if (m.isNull("odometer")) null else m.optDouble("odometer"),
                m.stringOrNull("nextDue"),
            )
        }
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
}
