/*
 * Spaces out repeated log lines: a line under a key is due when its signature changed since the
 * last logged one, or when [every] ms passed since then.
 */
package app.renvatia.torrent

internal class TorrentLogPace(private val every: Long = TorrentLog.EVERY_MS) {
    private val last = HashMap<String, Pair<String, Long>>()

    @Synchronized
    fun due(key: String, signature: String, now: Long): Boolean {
        val previous = last[key]
        if (previous != null && previous.first == signature && now - previous.second < every) return false
        last[key] = signature to now
        return true
    }
}
