/*
 * Describes one playable video and its playback settings. local is derived from the URI scheme,
 * and original() builds a source from a media URL.
 */
package app.renvatia.player

import android.content.ContentResolver
import android.net.Uri
import app.renvatia.net.OriginalMediaSource

/**
 * 视频播放源及其播放参数。
 */
data class VideoSource(
    val key: String,
    val uri: String,
    val title: String = "",
    val resumeMs: Long = 0L,
    val subtitles: List<VideoSubtitle> = emptyList(),
    val `private`: Boolean = false,
    val vlcOnly: Boolean = false,
) {
    /**
     * This is true only for file: or content: URIs. An https URI or a string with no scheme gives
     * false.
     */
    val local: Boolean get() = Uri.parse(uri).scheme in setOf(
        ContentResolver.SCHEME_FILE,
        ContentResolver.SCHEME_CONTENT,
    )

    companion object {
        fun original(key: String, url: String): VideoSource {
            val source = OriginalMediaSource.from(null, url)
            // A file id takes priority and becomes a view URL. Without one, directUrl is used.
            val resolved = source.fileId?.let { "https://media.example/api/files/$it/view?v=orig" }
                ?: source.directUrl
                ?: ""
            return VideoSource(key, resolved)
        }
    }
}
