/*
 * Where a video of the photo library streams from.
 */
package app.renvatia.net

object VideosApi {
    /** The original of file [fileId] on the media host, which takes the session's token and serves ranges. */
    fun streamUrl(fileId: String) = "https://media.example/api/files/$fileId/view?v=orig"
}
