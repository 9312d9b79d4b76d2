package app.renvatia.ui

/**
 * A single stat entry.
 *
 * @property kind Identifier of the stat
 * @property text The formatted display string
 */
data class Stat(val kind: String, val text: String)
