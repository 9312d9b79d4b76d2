/*
 * Wraps the music, movie and share endpoints as suspend calls that build org.json bodies and pass
 * them, with the caller's Context, to ApiClient's get, post and patch. Write calls return nothing,
 * a count or a URL, while sharedNews and toMovie turn response JSON into SharedNews and Movie
 * values. Several writes send JSONObject.NULL instead of Kotlin null, because org.json's put with
 * a null value drops the key, so the server would never see the field being cleared. No state is
 * kept between calls, so they can run in any order.
 */
package app.renvatia.net

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object MusicApi {

    /** Decline a share grant. */
    suspend fun removeShared(context: Context, grantId: String) {
        // Declining is a post carrying answer "declined" to the grant's own path, and nothing is
        // read from the response.
        ApiClient.post(context, "/api/shares/grants/$grantId", JSONObject().put("answer", "declined"))
    }

    /** Rename a track. Null clears the optional field. */
    suspend fun rename(context: Context, id: String, title: String, artist: String?, album: String?) {
        // Title is always sent, and artist and album go out as JSON null when absent, so passing
        // null clears them instead of leaving them unchanged.
        ApiClient.patch(
            context, "/api/music/$id",
            JSONObject().put("title", title)
                .put("artist", artist ?: JSONObject.NULL)
                .put("album", album ?: JSONObject.NULL),
        )
    }

    /**
     * Rename a category: everything carrying [current] becomes [new]. A null or blank
     * [new] removes the category. Returns how many rows moved.
     */
    suspend fun renameCategory(context: Context, current: String, new: String?): Int {
        // A blank target becomes JSON null: "  " trims to "", fails isNotBlank, and the body
        // carries to: null, which removes the category. "Rock " is sent as "Rock", while current
        // is sent untrimmed.
        val response = ApiClient.post(
            context, "/api/music/shelf",
            JSONObject()
                .put("rename", current)
                .put("to", new?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL),
        )
        // optInt yields 0 when moved is missing or not a number, so 0 does not prove that nothing
        // matched.
        return response.optInt("moved")
    }

    /** File a track under a category. Null or blank clears the category. */
    suspend fun setCategory(context: Context, id: String, folder: String?) {
        // This uses the same normalising as renameCategory: a null, empty or whitespace-only
        // folder becomes JSON null and clears the category.
        ApiClient.patch(
            context, "/api/music/$id",
            JSONObject().put("folder", folder?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL),
        )
    }

    suspend fun setFavorite(context: Context, id: String, favorite: Boolean) {
        ApiClient.patch(context, "/api/music/$id", JSONObject().put("isFavorite", favorite))
    }

    /** Put a track in a playlist or take it out. */
    suspend fun setInPlaylist(context: Context, id: String, trackId: String, on: Boolean) {
        // One call covers both directions: present true adds trackId to playlist id, and false
        // removes it.
        ApiClient.patch(
            context, "/api/music/playlists/$id",
            JSONObject().put("trackId", trackId).put("present", on),
        )
    }

    /**
     * Writes a movie's playback position in milliseconds to the movies path, even though it sits
     * among the music calls.
     */
    suspend fun setResume(context: Context, movieId: String, ms: Long) {
        ApiClient.patch(context, "/api/movies/$movieId", JSONObject().put("resumeMs", ms))
    }

    /** Set a track's visibility. */
    suspend fun setVisibility(context: Context, id: String, visibility: String) {
        ApiClient.patch(context, "/api/music/$id", JSONObject().put("visibility", visibility))
    }

    /** Send a whole category, or the whole library, to someone. */
    suspend fun shareCollection(
        context: Context,
        byCategory: Boolean,
        folder: String?,
        name: String,
        handle: String,
        message: String?,
    ) {
        // When byCategory is false the scope is all, and folder is still sent, as null if absent.
        // folder and name go out untrimmed, while message is trimmed and left out entirely when
        // null or blank.
        ApiClient.post(
            context, "/api/music/share",
            JSONObject().put("scope", if (byCategory) "category" else "all")
                .put("folder", folder ?: JSONObject.NULL)
                .put("title", name)
                .put("handle", handle)
                .apply { if (!message.isNullOrBlank()) put("message", message.trim()) },
        )
    }

    /** Hand a movie to someone by their @handle. */
    suspend fun shareMovieTo(context: Context, movieId: String, handle: String, message: String?) {
        // The handle is trimmed and one leading @ is stripped, so " @ann " becomes "ann" and
        // "@@ann" becomes "@ann".
        ApiClient.post(
            context, "/api/shares/grants",
            JSONObject().put("targetType", "movie").put("targetId", movieId)
                .put("handle", handle.trim().removePrefix("@"))
                .apply { if (!message.isNullOrBlank()) put("message", message.trim()) },
        )
    }

    /** Hand a playlist to someone by their @handle. */
    suspend fun sharePlaylist(context: Context, playlistId: String, handle: String, message: String?) {
        ApiClient.post(
            context, "/api/shares/grants",
            JSONObject().put("targetType", "playlist").put("targetId", playlistId)
                .put("handle", handle.trim().removePrefix("@"))
                .apply { if (!message.isNullOrBlank()) put("message", message.trim()) },
        )
    }

    /** Hand a series to someone by their handle. */
    suspend fun shareSeriesTo(context: Context, seriesId: String, handle: String) {
        // Unlike the other grant calls, this sends the handle exactly as passed, with no trimming
        // or @ removal, and it takes no message.
        ApiClient.post(
            context, "/api/shares/grants",
            JSONObject().put("targetType", "series").put("targetId", seriesId)
                .put("handle", handle),
        )
    }

    /** Hand a song to someone by their @handle. */
    suspend fun shareTo(context: Context, songId: String, handle: String) {
        ApiClient.post(
            context, "/api/shares/grants",
            JSONObject().put("targetType", "song").put("targetId", songId)
                .put("handle", handle.trim().removePrefix("@")),
        )
    }

    /** New items shared with you, counted per grant. */
    suspend fun sharedNews(context: Context): SharedNews {
        // The cast expects the response to be a JSON object, and any other shape throws
        // ClassCastException.
        val root = ApiClient.get(context, "/api/music/shared/news") as JSONObject
        // A missing categories array becomes an empty one, which gives an empty list. Missing
        // counts read as 0 and missing strings as "".
        val categories = root.optJSONArray("categories") ?: JSONArray()
        return SharedNews(
            root.optInt("total"),
            (0 until categories.length()).map { categories.getJSONObject(it).let { o ->
                NewsCategory(
                    o.optString("grantId"),
                    o.optString("handle"),
                    o.stringOrNull("folder"),
                    o.optInt("count"),
                    o.optString("latestAt"),
                )
            } },
        )
    }

    /** Create a share link for a song, with an optional note and theme. */
    suspend fun songLink(context: Context, id: String, note: String?, theme: String?): String {
        // note is trimmed while theme is sent as given, and each key is omitted when null or
        // blank.
        val body = JSONObject().put("targetType", "song").put("targetId", id)
            .apply {
                if (!note.isNullOrBlank()) put("note", note.trim())
                if (!theme.isNullOrBlank()) put("theme", theme)
            }
        val root = ApiClient.post(context, "/api/shares", body)
        // The URL comes from share.url when a share object exists, else from the top-level url.
        // Because optString returns "" rather than null, a share object without a url yields ""
        // and the fallback is skipped.
        return abs(root.optJSONObject("share")?.optString("url") ?: root.optString("url"))
    }

    /**
     * Maps one movie object to a Movie. year and durationMs test isNull, which is true for both
     * missing and JSON-null keys, so either case gives null rather than 0; resumeMs and playCount
     * default to 0 and visibility to "private". In tags and stills, a!! only runs when the array
     * exists, since a null array gives size 0. Every sharedFrom-derived field is null when that
     * object is absent.
     */
    fun toMovie(o: JSONObject) = Movie(
        id = o.optString("id"),
        fileId = o.optString("fileId"),
        title = o.optString("title"),
        year = if (o.isNull("year")) null else o.optInt("year"),
        synopsis = o.stringOrNull("synopsis"),
        durationMs = if (o.isNull("durationMs")) null else o.optLong("durationMs"),
        playCount = o.optInt("playCount"),
        isFavorite = o.optBoolean("isFavorite"),
        resumeMs = o.optLong("resumeMs"),
        visibility = o.optString("visibility", "private"),
        videoUrl = abs(o.optString("videoUrl")),
        posterUrl = o.stringOrNull("posterUrl")?.let { abs(it) },
        tags = o.optJSONArray("tags").let { a -> List(a?.length() ?: 0) { a!!.optString(it) } },
        stills = o.optJSONArray("stills").let { a -> List(a?.length() ?: 0) { abs(a!!.optString(it)) } },
        tmdbId = int_(o, "tmdbId"),
        originalTitle = o.stringOrNull("originalTitle"),
        tagline = o.stringOrNull("tagline"),
        genres = strings(o.optJSONArray("genres")),
        rating = num(o, "rating"),
        backdropUrl = o.stringOrNull("backdropUrl")?.let { abs(it) },
        cast = people(o.optJSONArray("cast"), "character"),
        crew = people(o.optJSONArray("crew"), "job"),
        seriesId = o.stringOrNull("seriesId"),
        season = int_(o, "season"),
        episode = int_(o, "episode"),
        sharedFromHandle = o.optJSONObject("sharedFrom")?.stringOrNull("handle"),
        sharedProgramId = o.optJSONObject("sharedFrom")?.optJSONObject("program")?.stringOrNull("id"),
        sharedProgramTitle = o.optJSONObject("sharedFrom")?.optJSONObject("program")?.stringOrNull("title"),
        catalogType = o.stringOrNull("catalogType"),
        addedAt = o.stringOrNull("addedAt"),
        sharedGrantId = o.optJSONObject("sharedFrom")?.stringOrNull("grantId"),
    )
}
