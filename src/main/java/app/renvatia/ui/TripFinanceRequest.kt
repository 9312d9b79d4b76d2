/*
 * Immutable record of kind, money context, title and date, with existingId defaulting to null.
 */
package app.renvatia.ui

import app.renvatia.net.TripApi

data class TripFinanceRequest(
    val kind: String,
    val context: TripApi.MoneyContext,
    val title: String,
    val date: String,
    val existingId: String? = null,
)
