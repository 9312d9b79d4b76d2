/*
 * How a failed call to the app's server reads to a person.
 */
package app.renvatia.net

import android.content.Context

object CloudSync {
    /** The server's own message for [t] (its `message`), [fallback] when it gave none. */
    fun readableError(ctx: Context, t: Throwable, fallback: String): String =
        t.message?.takeIf { it.isNotBlank() } ?: fallback
}
