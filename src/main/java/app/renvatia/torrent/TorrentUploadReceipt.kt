/*
 * Describes one upload for an owner, by id and uri.
 */
package app.renvatia.torrent

/**
 * fileId may be null.
 */
data class TorrentUploadReceipt(
    val owner: String,
    val id: Long,
    val uri: String,
    val done: Boolean,
    val fileId: String?,
)
