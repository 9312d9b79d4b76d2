/*
 * Wraps the app server's drive endpoints as suspend functions on one stateless object, sending
 * every request through ApiClient and turning responses into immutable data classes. A listing
 * flows from list to listJson, which builds the query string and fetches raw JSON, and then to
 * parseListing, which maps folders, files, breadcrumbs and usage with the private toFolder and
 * toFile helpers. Mutations build small JSON bodies whose action field, together with the path and
 * HTTP method, selects the server operation. Only createFolder and shareLink return a value.
 * Parsing takes plain JSONObject input, so it can be exercised with hand-built JSON.
 */
package app.renvatia.net

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

import java.net.URLEncoder

/**
 * Drive API.
 *
 * • listDrive  → GET /api/drive                 → parseListing()
 * • mutations  → PATCH/POST/DELETE drive + share
 *
 * Response parsing is pure (JSONObject → data class) so it is unit-testable
 * without the Android framework.
 */
object DriveApi {

    // ── Models ───────────────────────────────────────────────────────────────

    data class Folder(
        val id: String,
        val parentId: String?,
        val name: String,
        val path: String,
        val trashedAt: String?,
        val files: Int = 0,
        val folders: Int = 0,
    )

    /**
     * Built by toFile. Optional fields are null when the key is absent or JSON null, text fields
     * fall back to empty strings, kind falls back to "other" and visibility to "private".
     */
    data class File(
        val id: String,
        val folderId: String?,
        val name: String,
        val ext: String?,
        val mime: String?,
        val kind: String,
        val size: Long,                // parsed from sizeBytes
        val visibility: String,
        val starred: Boolean,
        val tags: List<String>,
        val thumbUrl: String?,
        val previewUrl: String?,
        val width: Int?,
        val height: Int?,
        val durationMs: Long?,
        val takenAt: String?,
        val trashedAt: String?,
        val createdAt: String,
        val updatedAt: String,
    )

    /**
     * Byte totals from the listing's usage object, where each total falls back to 0 when it is
     * missing or not numeric; objects is the stored item count.
     */
    data class Usage(
        val used: Long,
        val trash: Long,
        val quota: Long,
        val objects: Int,
    )

    /**
     * Result of parseListing; current is null when the response has no currentFolder object, and
     * rootFolderId is empty when that key is absent.
     */
    data class Listing(
        val current: Folder?,
        val breadcrumbs: List<Folder>,
        val rootFolderId: String,
        val folders: List<Folder>,
        val files: List<File>,
        val usage: Usage,
    )

    /** Scope presets accepted by `GET /api/drive`. */
    val SCOPES = listOf("starred", "recent", "images", "videos", "audio", "documents")

    // ── Read ─────────────────────────────────────────────────────────────────

    suspend fun list(
        context: Context,
        folderId: String? = null,
        scope: String? = null,
        trash: Boolean = false,
        query: String? = null,
    ): Listing = parseListing(listJson(context, folderId, scope, trash, query))

    // ── Mutations ────────────────────────────────────────────────────────────
    // The server branches on the request shape (PATCH body fields) and
    // path/method:
    //   rename  → PATCH   { action, name }
    //   trash   → DELETE  /drive/{files|folders}/:id
    //   restore → PATCH   { action }
    //   purge   → PATCH   { action }
    //   props   → PATCH   { action:'properties', visibility? starred? tags? }

    suspend fun trashFile(ctx: Context, fileId: String) {
        // Trashing uses DELETE, while restore and purge PATCH the same path with an action body.
        ApiClient.delete(ctx, "/api/drive/files/$fileId")
    }

    suspend fun trashFolder(ctx: Context, folderId: String) {
        ApiClient.delete(ctx, "/api/drive/folders/$folderId")
    }

    suspend fun restoreFile(ctx: Context, fileId: String) {
        // The body carries only the action, so this string alone separates restore from purge on
        // the same path.
        ApiClient.patch(ctx, "/api/drive/files/$fileId", JSONObject().put("action", "restore"))
    }

    suspend fun restoreFolder(ctx: Context, folderId: String) {
        ApiClient.patch(ctx, "/api/drive/folders/$folderId", JSONObject().put("action", "restore"))
    }

    /** Permanently delete a trashed item. */
    suspend fun purgeFile(ctx: Context, fileId: String) {
        // Same path and method as restoreFile; only the action value makes the server remove the
        // item for good instead of restoring it.
        ApiClient.patch(ctx, "/api/drive/files/$fileId", JSONObject().put("action", "purge"))
    }

    suspend fun purgeFolder(ctx: Context, folderId: String) {
        ApiClient.patch(ctx, "/api/drive/folders/$folderId", JSONObject().put("action", "purge"))
    }

    suspend fun renameFolder(ctx: Context, folderId: String, name: String) {
        // The new name is sent exactly as given, with no trimming or checks on this side.
        ApiClient.patch(
            ctx, "/api/drive/folders/$folderId",
            JSONObject().put("action", "rename").put("name", name),
        )
    }

    suspend fun renameFile(ctx: Context, fileId: String, name: String) {
        ApiClient.patch(
            ctx, "/api/drive/files/$fileId",
            JSONObject().put("action", "rename").put("name", name),
        )
    }

    /** Create a folder under [parentId] (sent as JSON null when absent). Returns the new folder. */
    suspend fun createFolder(ctx: Context, name: String, parentId: String?): Folder {
        val j = ApiClient.post(
            ctx, "/api/drive/folders",
            JSONObject().put("name", name).put("parentId", parentId ?: JSONObject.NULL),
        )
        // getJSONObject throws JSONException when the folder key is missing.
        val obj = j.getJSONObject("folder")
        // An empty counts object is passed because this response has no folderCounts, so files and
        // folders on the returned Folder are both 0.
        return obj.toFolder(JSONObject())
    }

    /** Move files + folders into [targetFolderId]. */
    suspend fun move(ctx: Context, targetFolderId: String?, fileIds: List<String>, folderIds: List<String>) {
        // Files and folders move together in one request, and either id list may be empty.
        ApiClient.post(
            ctx, "/api/drive/move",
            JSONObject()
                .put("targetFolderId", targetFolderId)
                .put("fileIds", JSONArray(fileIds))
                .put("folderIds", JSONArray(folderIds)),
        )
    }

    suspend fun setVisibility(ctx: Context, fileId: String, visibility: String) {
        // Each properties setter sends one field with the properties action, so changing
        // visibility and tags takes two separate calls.
        ApiClient.patch(
            ctx, "/api/drive/files/$fileId",
            JSONObject().put("action", "properties").put("visibility", visibility),
        )
    }

    suspend fun setTags(ctx: Context, fileId: String, tags: List<String>) {
        // The whole tag list is sent as a JSON array, in the caller's order.
        ApiClient.patch(
            ctx, "/api/drive/files/$fileId",
            JSONObject().put("action", "properties").put("tags", JSONArray(tags)),
        )
    }

    suspend fun setStarred(ctx: Context, fileId: String, starred: Boolean) {
        // Sent as a JSON boolean, not a string.
        ApiClient.patch(
            ctx, "/api/drive/files/$fileId",
            JSONObject().put("action", "properties").put("starred", starred),
        )
    }

    /**
     * Create a share link for a drive item via `POST /api/shares`.
     * Returns `share.url` (or the top-level `url` when there is no `share`
     * object); when that is blank, builds a share URL from the id so callers
     * always get something copy-able.
     */
    suspend fun shareLink(
        ctx: Context,
        targetType: String,
        targetId: String,
        expiresInDays: Int,
        allowDownload: Boolean,
    ): String {
        // expiresInDays and allowDownload go out as a JSON number and a boolean, exactly as
        // passed.
        val body = ApiClient.post(
            ctx, "/api/shares",
            JSONObject()
                .put("targetType", targetType)
                .put("targetId", targetId)
                .put("expiresInDays", expiresInDays)
                .put("allowDownload", allowDownload),
        )
        // Accepts both shapes: with {"share":{"url":"u"}} or {"url":"u"}, url becomes "u".
        val share = body.optJSONObject("share") ?: body
        val url = share.optString("url")
        // optString gives an empty string for a missing url, so ifBlank covers an absent, empty or
        // whitespace url, and the fallback appends the share's id to a fixed prefix.
        return url.ifBlank { "https://app.example/share/" + share.optString("id") }
    }

    /** Links to several files, shared as one text: [title] and one link per file. */
    data class FileShare(val title: String, val urls: List<String>)

    /** A week-long link to each of the files [ids] (POST /api/shares per file). */
    suspend fun shareFiles(ctx: Context, ids: List<String>): Result<FileShare> = runCatching {
        FileShare("${ids.size} files", ids.map { shareLink(ctx, "file", it, 7, true) })
    }

    /** The links of [s], one a line; null when it has none. */
    fun shareSummary(s: FileShare): String? = s.urls.joinToString("\n").ifEmpty { null }

    /** Sends the files [ids] to the bin. */
    suspend fun deleteItems(ctx: Context, ids: List<String>) = ids.forEach { trashFile(ctx, it) }

    /** Removes the binned files [ids] for good. */
    suspend fun permanentlyDelete(ctx: Context, ids: List<String>) = ids.forEach { purgeFile(ctx, it) }

    /** Every folder of the drive, the root (no parent) first, read folder by folder. */
    suspend fun mountNodes(ctx: Context): List<Folder> {
        val top = list(ctx)
        val out = mutableListOf<Folder>()
        top.current?.let { out += it }
        val queue = ArrayDeque(top.folders)
        while (queue.isNotEmpty()) {
            val f = queue.removeFirst()
            out += f
            if (f.folders > 0) queue.addAll(list(ctx, f.id).folders)
        }
        return out
    }

    /**
     * Resolve the view redirect for a file via `GET /api/files/:id/view`.
     *
     * [variant] is passed as `?v=`.
     */
    suspend fun viewUrl(ctx: Context, fileId: String, variant: String = "orig"): String =
        ApiClient.redirectOf(ctx, "/api/files/$fileId/view?v=$variant")

    // ── Parsing (pure) ───────────────────────────────────────────────────────

    fun parseListing(j: JSONObject): Listing {
        // Missing folderCounts or usage become empty objects, so later lookups fall back to
        // defaults instead of throwing.
        val folderCounts = j.optJSONObject("folderCounts") ?: JSONObject()
        val usageObj = j.optJSONObject("usage") ?: JSONObject()

        // One folderCounts map supplies counts to the current folder, the breadcrumbs and the
        // child folders alike.
        val current = j.optJSONObject("currentFolder")?.toFolder(folderCounts)
        val breadcrumbs = j.objects("breadcrumbs").map { it.toFolder(folderCounts) }
        val folders = j.objects("folders").map { it.toFolder(folderCounts) }
        val files = j.objects("files").map { it.toFile() }

        // Byte totals are read as strings and then parsed, so usedBytes given as "1048576" or as
        // 1048576 both yield 1048576L, while "abc" or an absent key yields 0.
        return Listing(
            current = current,
            breadcrumbs = breadcrumbs,
            rootFolderId = j.optString("rootFolderId"),
            folders = folders,
            files = files,
            usage = Usage(
                used = usageObj.optString("usedBytes", "0").toLongOrNull() ?: 0L,
                trash = usageObj.optString("trashBytes", "0").toLongOrNull() ?: 0L,
                quota = usageObj.optString("quotaBytes", "0").toLongOrNull() ?: 0L,
                objects = usageObj.optInt("objectCount"),
            ),
        )
    }

    // ── Internals ────────────────────────────────────────────────────────────

    suspend fun listJson(
        ctx: Context,
        folderId: String? = null,
        scope: String? = null,
        trash: Boolean = false,
        query: String? = null,
    ) = run {
        // Parameters are joined with & in a fixed order: folderId, scope, view, q. For example,
        // folderId "f1", trash true and query "tax forms" give
        // /api/drive?folderId=f1&view=trash&q=tax+forms.
        val params = buildList {
            folderId?.let { add("folderId=$it") }
            scope?.let { add("scope=$it") }
            if (trash) add("view=trash")
            // A null or blank query adds no q parameter, and URLEncoder turns spaces into +.
            if (!query.isNullOrBlank()) add("q=${URLEncoder.encode(query, "UTF-8")}")
        }.joinToString("&")
        // With no parameters the path stays /api/drive, with no trailing "?".
        val query2 = if (params.isNotEmpty()) "?$params" else ""
        ApiClient.get(ctx, "/api/drive$query2")
    }

    private fun JSONObject.toFolder(folderCounts: JSONObject): Folder {
        val id = optString("id")
        // folderCounts is keyed by folder id, so {"f1":{"files":3,"folders":1}} gives folder f1
        // counts of 3 and 1, and an id with no entry gets 0 for both.
        val counts = folderCounts.optJSONObject(id)
        return Folder(
            id = id,
            parentId = stringOrNull("parentId"),
            name = optString("name"),
            path = optString("path"),
            trashedAt = stringOrNull("trashedAt"),
            files = counts?.optInt("files") ?: 0,
            folders = counts?.optInt("folders") ?: 0,
        )
    }

    private fun JSONObject.toFile(): File {
        // Missing tags give an empty list, and optString turns non-string entries into their
        // string form.
        val tagsArr = optJSONArray("tags") ?: JSONArray()
        return File(
            id = optString("id"),
            folderId = stringOrNull("folderId"),
            name = optString("name"),
            ext = stringOrNull("ext"),
            mime = stringOrNull("mime"),
            kind = optString("kind", "other"),
            size = optString("sizeBytes", "0").toLongOrNull() ?: 0L,
            visibility = optString("visibility", "private"),
            starred = optBoolean("starred", false),
            tags = (0 until tagsArr.length()).map { tagsArr.optString(it) },
            thumbUrl = stringOrNull("thumbUrl"),
            previewUrl = stringOrNull("previewUrl"),
            width = if (isNull("width")) null else optInt("width"),
            height = if (isNull("height")) null else optInt("height"),
            // null when the field is absent or JSON null.
            durationMs = if (isNull("durationMs")) null else optLong("durationMs"),
            takenAt = stringOrNull("takenAt"),
            trashedAt = stringOrNull("trashedAt"),
            createdAt = optString("createdAt"),
            updatedAt = optString("updatedAt"),
        )
    }

}
