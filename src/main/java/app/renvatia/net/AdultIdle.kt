/*
 * The private area's inactivity timer: screens touch it while the user is active there, and the
 * session is locked once it has gone untouched for the idle window.
 */
package app.renvatia.net

import android.os.SystemClock

object AdultIdle {
    private const val WINDOW_MS = 5 * 60_000L
    @Volatile private var last = 0L

    fun touch() { last = SystemClock.elapsedRealtime() }

    /** True once the window passed since the last touch (or before any). */
    val expired get() = last == 0L || SystemClock.elapsedRealtime() - last > WINDOW_MS
}
