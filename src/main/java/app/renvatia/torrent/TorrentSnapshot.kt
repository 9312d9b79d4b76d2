/*
 * Pairs a TorrentRecord with its file list and transfer figures.
 */
package app.renvatia.torrent

/**
 * Numbers default to zero and error to null.
 */
data class TorrentSnapshot(
    val record: TorrentRecord,
    val files: List<TorrentFile>,
    val progress: Float = 0f,
    val downRate: Int = 0,
    val upRate: Int = 0,
    val peers: Int = 0,
    val error: String? = null,
)
