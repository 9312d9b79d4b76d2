/*
 * Pairs a file index with a job id, uri and optional file id.
 */
package app.renvatia.torrent

data class TorrentKeepPart(val index: Int, val jobId: Long, val uri: String, val fileId: String? = null)
