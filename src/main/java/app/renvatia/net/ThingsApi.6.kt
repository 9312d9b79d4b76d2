/*
 * Defines the asset data models as plain data classes with no behavior, so equality, hashing and
 * copy come from their constructor fields. Asset is the aggregate: it embeds lists of
 * AssetExpense, AssetImage and AssetDocument along with other referenced types, and it keeps dates
 * as strings and money as Double.
 */
package app.renvatia.net

/**
 * ThingsApi has no state or methods of its own; it only scopes the nested types.
 */
class ThingsApi {
    // ---- Assets ----
    data class AssetExpense(val id: String, val spentOn: String, val amount: Double, val note: String?, val store: String?, val category: String?)
    data class AssetImage(val id: String, val fileId: String, val url: String)
    data class AssetDocument(val id: String, val fileId: String, val kind: String, val name: String, val mime: String?, val url: String)
    /**
     * Nullable fields may be absent, but every list is non-null, so an empty list means none. The
     * totals and monthly figures are stored, not computed here.
     */
    data class Asset(val id: String, val code: String, val name: String, val description: String?, val category: String?, val purchasePrice: Double, val purchaseDate: String?, val brand: String?, val model: String?, val location: String?, val status: String, val currentValue: Double, val currentOdometer: Double?, val totalCost: Double, val maintenance: List<Maintenance>, val accessories: List<Accessory>,
        val imageUrls: List<String>, val serialNumber: String?, val condition: String?, val depreciationRate: Double?, val notes: String?, val tags: List<String>,
        val images: List<AssetImage>, val serviceSpent: Double, val fuelSpent: Double, val washSpent: Double, val serviceExpenses: List<AssetExpense>, val purchases: List<AssetPurchase>, val suggestions: List<AssetPurchase>, val depreciationAuto: Boolean, val warrantyUntil: String?, val warrantyAuto: Boolean, val renewals: List<Renewal>, val loan: Loan?, val loanNone: Boolean, val monthlyRunning: Double, val monthlyDepreciation: Double, val monthlyTotal: Double,
        val documents: List<AssetDocument>, val soldOn: String?, val soldPrice: Double?, val saleGain: Double?)
}
