/*
 * Defines the Asset record for one owned item, covering its identity, purchase, value, spending,
 * warranty, loan, running cost and sale. Callers must pass the first seventeen fields. Every later
 * field defaults to empty, zero, false or null, so an Asset can be built from summary values
 * alone.
 */
package app.renvatia.net

/**
 * Acts only as a namespace with no state, so the nested type is reached as ThingsApi.Asset.
 */
object ThingsApi {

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

}
