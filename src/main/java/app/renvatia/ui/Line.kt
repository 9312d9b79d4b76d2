package app.renvatia.ui

import java.util.UUID

/** A single entry line. */
data class Line(
    val categoryId: String?,
    val amount: String,
    val note: String,
    /** Vehicle the line belongs to; only meaningful once [vehicleSet] is true. */
    val vehicleId: String? = null,
    val vehicleSet: Boolean = false,
    /** Odometer reading as typed. */
    val odometer: String = "",
    /** Litres as typed. */
    val litres: String = "",
    /** Whether this was a full fill-up. */
    val full: Boolean = false,
    /** Stable identity for the line; [categoryId] may repeat. */
    val key: String = UUID.randomUUID().toString(),
    /** True when [categoryId] was filled in as a guess rather than picked. */
    val guessed: Boolean = false,
    /** True once the user has interacted with this line's category. */
    val touched: Boolean = false,
    /** Candidate amounts for this line; empty when there are none. */
    val amounts: List<Double> = emptyList(),
)
