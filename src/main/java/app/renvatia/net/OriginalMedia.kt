/*
 * Where a file's full-size original is loaded from, and how large to decode it. A verified file id
 * goes through OriginalApi.describe (its proxy URL); a direct URL is used as it is.
 */
package app.renvatia.net

import android.content.Context
import kotlin.math.sqrt

object OriginalMedia {
    /** The URL of the original of [fileId] (or of [sourceUrl]); [protected] for a private-area file. */
    suspend fun url(ctx: Context, fileId: String?, sourceUrl: String?, protected: Boolean): String {
        val source = OriginalMediaSource.from(fileId, sourceUrl)
        source.fileId?.let { return OriginalApi.describe(ctx, it, protected).url }
        return source.directUrl ?: throw IllegalStateException("original_unavailable")
    }

    /**
     * The longest edge, in pixels, an original is decoded at with a heap of [maxMemory] bytes: a
     * decoded picture (4 bytes a pixel) takes at most an eighth of the heap, between 1024 and 4096.
     */
    fun decodeEdge(maxMemory: Long): Int = sqrt(maxMemory / 8.0 / 4.0).toInt().coerceIn(1024, 4096)
}
