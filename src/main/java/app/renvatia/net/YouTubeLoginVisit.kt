/*
 * One visit of the in-app YouTube sign-in browser: whose it is and when it began. It may go on
 * (after the app lock, say) only for the same signed-in account and within the browser's ten
 * minutes.
 */
package app.renvatia.net

class YouTubeLoginVisit(val owner: String, private val startedAt: Long) {
    /** Whether the visit may go on for [owner] at [now] (elapsed-realtime ms). */
    fun canResume(owner: String?, signedIn: Boolean, now: Long): Boolean =
        signedIn && owner == this.owner && now - startedAt in 0 until LIFETIME_MS

    private companion object {
        const val LIFETIME_MS = 10L * 60L * 1000L
    }
}
