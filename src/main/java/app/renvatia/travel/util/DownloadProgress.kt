/*
 * Immutable snapshot of one file's download, with an optional error.
 */
package app.renvatia.travel.util

data class DownloadProgress(
    val fileName: String,
    val bytesDownloaded: Long,
    val totalBytes: Long,
    val completed: Boolean = false,
    val error: String? = null
)
