/*
 * Wraps the photo-share endpoints as suspend functions that build a JSON body or query string,
 * send it through ApiClient and map the JSON reply into plain data classes. create returns a Made,
 * list returns Summary rows that each carry Friend entries, and read returns a View of Photo
 * items. close, extend and offerTo all PATCH the same per-share path and differ only in the single
 * field they put in the body. Absent reply fields become the org.json opt defaults (empty string,
 * 0, false) instead of failing.
 */
package app.renvatia.net

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Client for the /api/photo-shares endpoints: create, list, read, extend,
 * re-offer and close photo shares.
 */
object PhotoSharesApi {

    /**
     * handle and status default to empty strings when absent, while name stays null through
     * stringOrNull.
     */
    data class Friend(val handle: String, val name: String?, val status: String)
    data class Made(val id: String, val url: String, val count: Int, val skipped: Int, val sent: Int)

    /** Title the server suggests for the from/to range; null if the request or parsing fails. */
    suspend fun suggestedTitle(ctx: Context, from: String, to: String): String? {
        /**
         * runCatching turns any thrown exception, from encoding, the request or parsing, into a
         * null result.
         */
        return runCatching {
            // Both values are URL-encoded so reserved characters survive the query; for example "a
            // b" is sent as "a+b".
            val q = "from=${URLEncoder.encode(from, "UTF-8")}" +
                    "&to=${URLEncoder.encode(to, "UTF-8")}"
            ApiClient.get(ctx, "/api/photo-shares?$q").let { stringOrNull(it, "title") }
        }.getOrNull()
    }

    suspend fun create(
        ctx: Context, storyIds: List<String>, title: String,
        friends: List<String>, days: Int, stripGps: Boolean,
    ): Made {
        // The title is trimmed before sending, and both lists keep their given order and any
        // duplicates.
        val body = JSONObject()
            .put("storyIds", JSONArray(storyIds))
            .put("title", title.trim())
            .put("friends", JSONArray(friends))
            .put("days", days)
            .put("stripGps", stripGps)
        // getJSONObject throws JSONException when the reply has no "share" object, so create fails
        // instead of returning an empty Made.
        val j = ApiClient.post(ctx, "/api/photo-shares", body).getJSONObject("share")
        return Made(j.optString("id"), j.optString("url"), j.optInt("count"),
            j.optInt("skipped"), j.optInt("sent"))
    }

    /** All shares known to the server. */
    suspend fun list(ctx: Context): List<Summary> {
        val j = ApiClient.get(ctx, "/api/photo-shares")
        // coverUrl stays nullable through stringOrNull, unlike the other strings, which default to
        // empty.
        return objects(j, "shares").map { s ->
            Summary(s.optString("id"), s.optString("title"), s.optString("url"),
                s.optString("expiresAt"), s.optBoolean("expired"),
                s.optBoolean("stripGps"), s.optInt("count"),
                s.optLong("bytes"), stringOrNull(s, "coverUrl"),
                friends(s.optJSONArray("friends")))
        }
    }

    /** Closes a share. */
    suspend fun close(ctx: Context, id: String) {
        ApiClient.patch(ctx, "/api/photo-shares/$id", JSONObject().put("close", true))
    }

    /** Lengthens the share by [days], counted from its expiry, or from now if it has expired. */
    suspend fun extend(ctx: Context, id: String, days: Int) {
        // days is sent as passed, with no range check on this side.
        ApiClient.patch(ctx, "/api/photo-shares/$id", JSONObject().put("days", days))
    }

    /** Offers the share to the given friends. */
    suspend fun offerTo(ctx: Context, id: String, friends: List<String>) {
        ApiClient.patch(ctx, "/api/photo-shares/$id", JSONObject().put("friends", JSONArray(friends)))
    }

    /**
     * A null array yields length 0 and so an empty range, which means the !! is only reached when
     * the array is non-null.
     */
    private fun friends(array: JSONArray?): List<Friend> =
        (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }
            .map { f -> Friend(f.optString("handle"), stringOrNull(f, "name"), f.optString("status")) }

    /** A single share with its photos, as returned by [read]. */
    data class View(
        val id: String, val title: String, val ownerHandle: String, val ownerName: String?,
        val expiresAt: String, val expired: Boolean, val stripGps: Boolean, val role: String,
        val photos: List<Photo>, val bytes: Long,
    )
    data class Photo(
        val fileId: String, val name: String, val video: Boolean, val bytes: Long,
        val width: Int?, val height: Int?, val takenAt: String, val thumbUrl: String,
        val previewUrl: String, val downloadUrl: String,
    )

    suspend fun read(ctx: Context, id: String): View {
        /**
         * As in create, a reply without a "share" object makes getJSONObject throw.
         */
        val s = ApiClient.get(ctx, "/api/photo-shares/$id").getJSONObject("share")
        /**
         * video is true only when kind is exactly "video". Width and height use isNull, so an
         * absent key or an explicit JSON null gives null where optInt alone would give 0.
         */
        return View(
            s.optString("id"), s.optString("title"), s.optString("ownerHandle"),
            stringOrNull(s, "ownerName"), s.optString("expiresAt"), s.optBoolean("expired"),
            s.optBoolean("stripGps"), s.optString("role"), objects(s, "photos").map { p ->
                Photo(p.optString("fileId"), p.optString("name"), p.optString("kind") == "video",
                    p.optLong("bytes"), if (p.isNull("width")) null else p.optInt("width"),
                    if (p.isNull("height")) null else p.optInt("height"), p.optString("takenAt"),
                    p.optString("thumbUrl"), p.optString("previewUrl"), p.optString("downloadUrl")) },
            s.optLong("bytes"))
    }

    /** One share as returned by [list]. */
    data class Summary(
        val id: String, val title: String, val url: String, val expiresAt: String,
        val expired: Boolean, val stripGps: Boolean, val count: Int, val bytes: Long,
        val coverUrl: String?, val friends: List<Friend>,
    )
}
