/*
 * Wraps the stylus-notebook HTTP endpoints: each function makes one ApiClient request and turns
 * the JSON reply into Notebook, PageInfo or Page values through the private parsers at the bottom.
 * Page stroke data and thumbnails travel as base64 text inside JSON; b64 encodes outgoing bytes
 * and page() decodes incoming ones. Saving is optimistic: the caller passes the revision it
 * loaded, and on a conflict the current page is fetched so the caller gets the server's copy.
 * Nothing is kept between calls.
 */
package app.renvatia.net

import android.content.Context
import android.util.Base64
import org.json.JSONObject

/** Client for the stylus notebooks. Strokes travel as opaque base64 blobs. */
object PenApi {

    data class Notebook(
        val id: String,
        val title: String,
        val cover: String,
        val paper: String,
        val pages: Int,
        val firstPage: String?,
        val updatedAt: String,
    )

    data class PageInfo(
        val id: String,
        val position: Double,
        val paper: String?,
        val strokes: Int,
        val revision: Int,
        val thumb: Boolean,
        val updatedAt: String,
    )

    /**
     * data is null when the reply carries no "data" string, so a page can come back with no
     * strokes.
     */
    class Page(val info: PageInfo, val notebookId: String, val data: ByteArray?)

    /** Thrown by [save] when the server reports the page changed — carries the server's current version. */
    class Conflict(val page: Page) : Exception("page_changed")

    suspend fun notebooks(ctx: Context): List<Notebook> =
        ApiClient.get(ctx, "/api/pen/notebooks")
            .objects("notebooks")
            .map { it.notebook() }

    suspend fun pages(ctx: Context, id: String): Pair<Notebook, List<PageInfo>> {
        val json = ApiClient.get(ctx, "/api/pen/notebooks/$id")
        // The notebook header and its page list come from the same single response, so they
        // describe one moment on the server.
        return json.getJSONObject("notebook").notebook() to
            json.objects("pages").map { it.pageInfo() }
    }

    suspend fun page(ctx: Context, pageId: String): Page =
        ApiClient.get(ctx, "/api/pen/pages/$pageId").getJSONObject("page").page()

    /**
     * Returns the raw response bytes rather than parsed JSON.
     */
    suspend fun thumb(ctx: Context, pageId: String): ByteArray? =
        ApiClient.bytes(ctx, "/api/pen/pages/$pageId/thumb")

    suspend fun create(ctx: Context, title: String, cover: String, paper: String): Notebook =
        ApiClient.post(ctx, "/api/pen/notebooks", JSONObject()
            .put("title", title).put("cover", cover).put("paper", paper))
            .getJSONObject("notebook").notebook()

    suspend fun update(
        ctx: Context, id: String,
        title: String? = null, cover: String? = null, paper: String? = null,
    ): Notebook {
        // Only arguments that are not null become keys, so a call with all three null sends an
        // empty object.
        val body = JSONObject()
        title?.let { body.put("title", it) }
        cover?.let { body.put("cover", it) }
        paper?.let { body.put("paper", it) }
        return ApiClient.patch(ctx, "/api/pen/notebooks/$id", body)
            .getJSONObject("notebook").notebook()
    }

    suspend fun delete(ctx: Context, id: String) {
        ApiClient.delete(ctx, "/api/pen/notebooks/$id")
    }

    /**
     * A null afterPageId is sent as an explicit JSON null rather than left out, so the "after" key
     * is always present.
     */
    suspend fun addPage(ctx: Context, notebookId: String, afterPageId: String?): PageInfo =
        ApiClient.post(ctx, "/api/pen/notebooks/$notebookId/pages", JSONObject()
            .put("after", afterPageId ?: JSONObject.NULL))
            .getJSONObject("page").pageInfo()

    suspend fun deletePage(ctx: Context, pageId: String) {
        ApiClient.delete(ctx, "/api/pen/pages/$pageId")
    }

    /** base — the revision the save is based on; paper is sent only when given.
     *  A 409 "page_changed" reply is turned into [Conflict] with the server's page. */
    suspend fun save(
        ctx: Context, pageId: String, base: Int, data: ByteArray,
        strokes: Int, thumb: ByteArray?, paper: String? = null,
    ): PageInfo {
        // thumb is always present, as JSON null when absent, while paper is added only when given.
        val body = JSONObject()
            .put("base", base)
            .put("data", b64(data))
            .put("strokes", strokes)
            .put("thumb", thumb?.let(::b64) ?: JSONObject.NULL)
        paper?.let { body.put("paper", it) }
        return try {
            ApiClient.put(ctx, "/api/pen/pages/$pageId", body)
                .getJSONObject("page").pageInfo()
        } catch (e: ApiClient.ApiException) {
            // The conflict path makes a second request through page(); if that request fails, its
            // exception is thrown instead of Conflict. Any other error is rethrown unchanged.
            if (e.status == 409 && e.code == "page_changed") throw Conflict(page(ctx, pageId))
            throw e
        }
    }

    /**
     * Missing fields fall back to defaults: cover "sage", paper "lined", pages 0, and an empty
     * string for id, title and updatedAt.
     */
    private fun JSONObject.notebook() = Notebook(
        id = optString("id"),
        title = optString("title"),
        cover = optString("cover", "sage"),
        paper = optString("paper", "lined"),
        pages = optInt("pages"),
        firstPage = stringOrNull("firstPage"),
        updatedAt = optString("updatedAt"),
    )

    /**
     * A reply of {"id":"p1"} yields position NaN (optDouble's fallback), strokes 0, revision 0 and
     * thumb false.
     */
    private fun JSONObject.pageInfo() = PageInfo(
        id = optString("id"),
        position = optDouble("position"),
        paper = stringOrNull("paper"),
        strokes = optInt("strokes"),
        revision = optInt("revision"),
        thumb = optBoolean("thumb"),
        updatedAt = optString("updatedAt"),
    )

    /**
     * Reads the PageInfo fields from the same object that holds notebookId and data; an invalid
     * base64 string makes Base64.decode throw IllegalArgumentException.
     */
    private fun JSONObject.page() = Page(
        info = pageInfo(),
        notebookId = optString("notebookId"),
        data = stringOrNull("data")
            ?.let { Base64.decode(it, Base64.DEFAULT) },
    )

    /**
     * NO_WRAP leaves out line breaks, so the encoded value is a single unbroken JSON string.
     */
    private fun b64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)
}
