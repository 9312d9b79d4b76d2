package app.renvatia.ui

import java.util.UUID

/** One editable finance line (form state). */
data class FinanceLineDraft(
    val key: String = UUID.randomUUID().toString(),
    val label: String = "",
    val amount: String = "",
    val memberIds: List<String> = emptyList(),
)
