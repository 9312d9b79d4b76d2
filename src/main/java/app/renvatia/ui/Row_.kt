/*
 * Models the rows a chat list renders: a day header, or a message flagged as the first or last of
 * its run.
 */
package app.renvatia.ui

import app.renvatia.net.ChatApi

/** A rendered row: a day-separator header or a message (possibly grouped). */
sealed class Row_ {
    abstract val key: String
    data class Day(val label: String, override val key: String) : Row_()
    data class Msg(
        val m: ChatApi.Message,
        val firstOfRun: Boolean,
        val lastOfRun: Boolean,
        override val key: String,
    ) : Row_()
}
