/*
 * Holds playback position and duration in milliseconds, plus a watched flag.
 */
package app.renvatia.torrent

/**
 * Every field defaults to zero or false.
 */
data class TorrentWatch(
    val positionMs: Long = 0, val durationMs: Long = 0, val watched: Boolean = false,
)
