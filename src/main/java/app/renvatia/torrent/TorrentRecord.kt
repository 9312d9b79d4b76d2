/*
 * Holds one torrent's data, keyed by owner and hash, with file lists and per-file maps stored as
 * JSON text.
 */
package app.renvatia.torrent

/**
 * Defaults are empty JSON arrays or objects and state "select". addedAt takes the clock at
 * construction, and copy() keeps it.
 */
data class TorrentRecord(
    val owner: String,
    val hash: String,
    val magnet: String = "",
    val name: String = "",
    val files: String = "[]",
    val selected: String = "",
    val deleted: String = "",
    val libraryJson: String = "{}",
    val state: String = "select",
    val seeding: Boolean = false,
    val seedUntil: Long = 0L,
    val addedAt: Long = System.currentTimeMillis(),
    val watchJson: String = "{}",
    val keepJson: String = "{}",
)
