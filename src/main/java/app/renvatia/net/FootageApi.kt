/*
 * Turns each server reply about the footage space into one snapshot of the whole space. Reading,
 * opening (or renaming) a named folder, toggling GPS stripping, creating or closing the link and
 * closing the space each send their
 * request and pass the JSON reply through space(). So every change hands back the full new state,
 * not just the field that changed.
 */
package app.renvatia.net

import android.content.Context
import android.net.Uri
import app.renvatia.work.Uploads

import org.json.JSONObject

/**
 * Reads and changes the footage space on the server: its folder, its files and its shareable link.
 */
object FootageApi {
    data class Space(
        val folderId: String,
        val folderName: String,
        val stripGps: Boolean,
        /** The open link, or null when none is open. */
        val link: Link?,
        val linkBytes: Long,
        val linkCap: Long,
        val files: List<File>,
        /** Null when the server sends no value. */
        val free: Long?,
    )

    data class Link(val id: String, val url: String, val expiresAt: String)

    data class File(
        val id: String,
        val name: String,
        val kind: String,
        val bytes: Long,
        val width: Int?,
        val height: Int?,
        val durationMs: Long?,
        val takenAt: String,
        val thumbUrl: String?,
        val scan: String,
        val clip: String,
    )

    suspend fun read(context: Context): Space? = space(ApiClient.get(context, "/api/footage"))

    suspend fun open(context: Context, name: String): Space? =
        space(ApiClient.post(context, "/api/footage", JSONObject().put("name", name)))

    suspend fun setStrip(context: Context, stripGps: Boolean): Space? =
        space(ApiClient.patch(context, "/api/footage", JSONObject().put("stripGps", stripGps)))

    suspend fun newLink(context: Context): Space? =
        space(ApiClient.post(context, "/api/footage/link", JSONObject()))

    suspend fun closeLink(context: Context): Space? =
        space(ApiClient.delete(context, "/api/footage/link"))

    /** Closes the space: its folder and files go to the bin. */
    suspend fun destroy(context: Context): Space? =
        space(ApiClient.delete(context, "/api/footage"))

    /** Queues [uris] for upload into the space's folder. */
    suspend fun upload(context: Context, uris: List<Uri>, target: Space) =
        Uploads.enqueue(context, uris, "footage", folderId = target.folderId)

    /** Sends one of the space's files to the bin. */
    suspend fun deleteFile(context: Context, file: File) = DriveApi.trashFile(context, file.id)

    /**
     * Returns null when the reply has no "space" object. Otherwise, missing fields take org.json's
     * opt defaults: an empty string, false, or 0.
     */
    private fun space(o: JSONObject): Space? {
        val s = o.optJSONObject("space") ?: return null
        /**
         * An absent or null "link" leaves link null, meaning no link is open.
         */
        val l = s.optJSONObject("link")
        return Space(
            folderId = s.optString("folderId"),
            folderName = s.optString("folderName"),
            stripGps = s.optBoolean("stripGps"),
            link = l?.let { Link(it.optString("id"), it.optString("url"), it.optString("expiresAt")) },
            linkBytes = s.optLong("linkBytes"),
            linkCap = s.optLong("linkCap"),
            files = s.objects("files").map {
                File(
                    it.optString("id"), it.optString("name"), it.optString("kind"),
                    it.optLong("bytes"),
                    if (it.isNull("width")) null else it.optInt("width"),
                    if (it.isNull("height")) null else it.optInt("height"),
                    if (it.isNull("durationMs")) null else it.optLong("durationMs"),
                    it.optString("takenAt"), it.stringOrNull("thumbUrl"),
                    it.optString("scan"), it.optString("clip"),
                )
            },
            free = if (s.isNull("free")) null else s.optLong("free"),
        )
    }
}
