package app.renvatia.ui

/** Live-workout view of one set. */
data class LiveSet(
    val weight: String,
    val reps: String,
    val seconds: String,
    val done: Boolean,
    val pr: Boolean,
    val last: String?,
    /** Effort reading, "" when unset. */
    val effort: String = "",
)
