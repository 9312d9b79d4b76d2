package app.renvatia.ui

/** Chrome metadata for one app tab: label, mark, sort [order], and whether it
 *  sits on the bottom bar ([onBar], true by default). */
data class TabSpec(
    val labelRes: Int,
    val markRes: Int,
    val order: Int,
    val onBar: Boolean = true,
)
