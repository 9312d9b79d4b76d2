/*
 * Wraps the server's album and photo endpoints for the app. Read calls fetch JSON through
 * ApiClient, take the named array of objects and map each entry into an immutable data class.
 * Write calls build a JSON body and ignore the response. Every call suspends and passes its
 * Context straight to ApiClient. Missing fields mostly fall back to org.json opt defaults, which
 * are empty strings, zero or false, so a sparse entry still maps.
 */
package app.renvatia.net

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/** Photos catalog and albums. */
object PhotosApi {

    /**
     * The count field is read from fileCount, and visibility becomes "private" when the key is
     * absent.
     */
    data class Album(
        val id: String,
        val title: String,
        val description: String?,
        val coverFileId: String?,
        val visibility: String,
        val count: Int,
    )

    data class Photo(
        val id: String,
        val name: String,
        val kind: String,
        val size: Long,
        val width: Int?,
        val height: Int?,
        val durationMs: Long?,
        val takenAt: String?,
        val lat: Double?,
        val lng: Double?,
        val visibility: String,
        val starred: Boolean,
        val tags: List<String>,
        val thumbUrl: String,
        val previewUrl: String,
        val createdAt: String,
    )

    /**
     * The mapping here is repeated in createAlbum, so a field change must be made in both places.
     */
    suspend fun albums(ctx: Context): List<Album> =
        objects(ApiClient.get(ctx, "/api/albums"), "albums").map { o ->
            Album(
                id = o.optString("id"),
                title = o.optString("title"),
                description = o.stringOrNull("description"),
                coverFileId = o.stringOrNull("coverFileId"),
                visibility = o.optString("visibility", "private"),
                count = o.optInt("fileCount"),
            )
        }

    suspend fun createAlbum(ctx: Context, title: String): Album {
        val r = ApiClient.post(ctx, "/api/albums", JSONObject().put("title", title))
        // getJSONObject throws JSONException if the response has no "album" key, unlike the
        // lenient opt reads below.
        val o = r.getJSONObject("album")
        return Album(
            id = o.optString("id"),
            title = o.optString("title"),
            description = o.stringOrNull("description"),
            coverFileId = o.stringOrNull("coverFileId"),
            visibility = o.optString("visibility", "private"),
            count = o.optInt("fileCount"),
        )
    }

    suspend fun photos(ctx: Context, albumId: String? = null): List<Photo> {
        // When albumId is null the query string is left off, which requests photos without an
        // album filter.
        val q = if (albumId != null) "?albumId=$albumId" else ""
        return objects(ApiClient.get(ctx, "/api/photos$q"), "photos").map { o ->
            val tags = o.optJSONArray("tags") ?: JSONArray()
            // sizeBytes is read as a string and parsed, so "1048576" becomes 1048576L and a
            // non-numeric value becomes 0. The numeric nullable fields check isNull first, so a
            // missing key or JSON null gives null instead of optInt's 0. A missing tags array
            // gives an empty list.
            Photo(
                id = o.optString("id"),
                name = o.optString("name"),
                kind = o.optString("kind", "image"),
                size = o.optString("sizeBytes", "0").toLongOrNull() ?: 0L,
                width = o.run { if (isNull("width")) null else optInt("width") },
                height = o.run { if (isNull("height")) null else optInt("height") },
                durationMs = o.run { if (isNull("durationMs")) null else optLong("durationMs") },
                takenAt = o.stringOrNull("takenAt"),
                lat = o.run { if (isNull("gpsLat")) null else optDouble("gpsLat") },
                lng = o.run { if (isNull("gpsLng")) null else optDouble("gpsLng") },
                visibility = o.optString("visibility", "private"),
                starred = o.optBoolean("starred"),
                tags = (0 until tags.length()).map { tags.optString(it) },
                thumbUrl = o.optString("thumbUrl"),
                previewUrl = o.optString("previewUrl"),
                createdAt = o.optString("createdAt"),
            )
        }
    }

    /**
     * The id list is sent as a JSON array under fileIds, and removeFromAlbum sends the same body
     * shape.
     */
    suspend fun addToAlbum(ctx: Context, albumId: String, fileIds: List<String>) {
        ApiClient.post(
            ctx, "/api/albums/$albumId/files",
            JSONObject().put("fileIds", JSONArray(fileIds)),
        )
    }

    suspend fun removeFromAlbum(ctx: Context, albumId: String, fileIds: List<String>) {
        ApiClient.delete(
            ctx, "/api/albums/$albumId/files",
            JSONObject().put("fileIds", JSONArray(fileIds)),
        )
    }

    suspend fun updateAlbum(
        ctx: Context, albumId: String,
        title: String? = null, coverFileId: String? = null, visibility: String? = null,
    ) {
        // Only non-null arguments are added, so calling with all of them null sends an empty
        // object.
        val body = JSONObject()
        if (title != null) body.put("title", title)
        if (coverFileId != null) body.put("coverFileId", coverFileId)
        if (visibility != null) body.put("visibility", visibility)
        ApiClient.patch(ctx, "/api/albums/$albumId", body)
    }

    suspend fun deleteAlbum(ctx: Context, albumId: String) {
        ApiClient.delete(ctx, "/api/albums/$albumId")
    }
}
