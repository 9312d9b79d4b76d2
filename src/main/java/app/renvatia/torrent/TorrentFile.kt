/*
 * Describes one torrent file, grouping it as video, audio or subtitle by its lowercased extension.
 */
package app.renvatia.torrent

data class TorrentFile(val index: Int, val path: String, val size: Long, val downloaded: Long = 0, val deleted: Boolean = false) {
    /**
     * A path without a dot yields an empty extension, so "Movie.MKV" gives "mkv".
     */
    val extension: String get() = path.substringAfterLast('.', "").lowercase()
    val video: Boolean get() = extension in setOf("mp4", "mkv", "webm", "avi", "mov", "m4v", "ts", "mpeg", "mpg")
    val audio: Boolean get() = extension in setOf("mp3", "flac", "m4a", "aac", "ogg", "opus", "wav", "wma")
    val subtitle: Boolean get() = extension in setOf("srt", "ass", "ssa", "vtt")
    /**
     * A zero-size file is never ready.
     */
    val ready: Boolean get() = !deleted && size > 0 && downloaded >= size
}
