package app.renvatia.player

/**
 * The media files (addresses) a player has open right now, counted per use, so that no one
 * removes a file that still plays.
 */
object ActiveMediaFiles {
    private val open = mutableMapOf<String, Int>()

    @Synchronized fun acquire(uri: String) { open[uri] = (open[uri] ?: 0) + 1 }

    @Synchronized fun release(uri: String) {
        val left = (open[uri] ?: return) - 1
        if (left > 0) open[uri] = left else open.remove(uri)
    }

    @Synchronized fun contains(uri: String) = uri in open
}

/** [ms] as a player shows it: 1:02:05, or 2:05 under an hour. */
fun videoTime(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
