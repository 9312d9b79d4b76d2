package app.renvatia.net

import java.net.URI
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Where a photo's original can be loaded from: a verified file id or a direct URL.
 * Thumbnail and preview URLs are not treated as originals.
 */
data class OriginalMediaSource(
    val fileId: String? = null,
    val directUrl: String? = null,
) {
    companion object {
        private val uuid = Regex("", RegexOption.IGNORE_CASE)

        fun from(originalFileId: String?, thumbnailUrl: String?): OriginalMediaSource {
            originalFileId?.takeIf { uuid.matches(it) }
                ?.let { return OriginalMediaSource(fileId = it) }

            val uri = runCatching { URI(thumbnailUrl.orEmpty()) }.getOrNull()
            val segments = uri?.path.orEmpty().split(*charArrayOf()).filter { it.isNotBlank() }
            // Proxy URLs carry the media id in their second path segment
            if (uri?.scheme == "https" && uri.host == "proxy.mediahost.example" &&
                uri.userInfo == null && segments.size == 2 &&
                segments[0] in setOf("", "") && uuid.matches(segments[1])
            ) {
                return if (segments[0] == "") OriginalMediaSource(directUrl = "https://proxy.mediahost.example/p/" + segments[1])
                else OriginalMediaSource(fileId = segments[1])
            }
            val previewOnly = uri?.rawQuery.orEmpty().split(*charArrayOf())
                .any { it == "v=thumb" || it == "v=preview" }
            val hasVerifiableUrl = thumbnailUrl?.isNotBlank() == true && !previewOnly
            return OriginalMediaSource(directUrl = if (hasVerifiableUrl) thumbnailUrl else null)
        }
    }
}
