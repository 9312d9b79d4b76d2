/*
 * Maps the server's JSON for music tracks and series into app models and sends small edit, session
 * and share requests through ApiClient. The nested data classes describe download, status and
 * library payloads. toSeries and toTrack read fields leniently, so absent strings, numbers and
 * booleans fall back to defaults instead of throwing. updateMovie and updateSeries build PATCH
 * bodies from only the arguments supplied. youtubeSession and shareTo each make a single GET or
 * POST, and no state is kept between calls.
 */
package app.renvatia.net

import android.content.Context
import org.json.JSONObject

object MusicApi {
    data class DownloadCheck(val url: String, val title: String?, val matches: List<SimilarSong>)

    data class DownloadStatus(
        val id: String,
        val status: String,
        val progress: Int,
        val errorCode: String? = null,
        val trackId: String? = null,
    )

    data class Importable(val fileId: String, val name: String, val sizeBytes: Long)

    /**
     * importable defaults to an empty list, so a Library can be built without that field.
     */
    data class Library(
        val tracks: List<Track>,
        val total: Int,
        val playlists: List<Playlist>,
        val importable: List<Importable> = emptyList(),
    )

    /** Full series row for the `GET /api/movies/series/:id` detail. */
    fun toSeries(o: JSONObject) = Series(
        id = o.optString("id"), tmdbId = o.optInt("tmdbId"), title = o.optString("title"),
        originalTitle = o.stringOrNull("originalTitle"),
        year = o.int("year"),
        overview = o.stringOrNull("overview"),
        tagline = o.stringOrNull("tagline"),
        genres = o.optJSONArray("genres").strings(),
        rating = o.num("rating"),
        posterUrl = o.stringOrNull("posterUrl")?.abs(),
        backdropUrl = o.stringOrNull("backdropUrl")?.abs(),
        cast = o.optJSONArray("cast").people("character"),
        crew = o.optJSONArray("crew").people("job"),
        seasons = o.objects("seasons").map {
            /**
             * Each season object is mapped on its own, and season and episodes read as 0 when
             * absent because optInt is used.
             */
            Season(
                season = it.optInt("season"), name = it.optString("name"), episodes = it.optInt("episodes"),
                posterUrl = it.stringOrNull("posterUrl")?.abs(),
                year = it.int("year"),
            )
        },
        catalogType = o.optString("catalogType", "series"),
        isFavorite = o.optBoolean("isFavorite"),
        sharedFrom = o.optJSONObject("sharedFrom")?.stringOrNull("handle"),
        shareGrantId = o.optJSONObject("sharedFrom")?.stringOrNull("grantId"),
    )

    // "sharedFrom" carries the provenance of a shared copy, including its playlist/program scope.
    internal fun toTrack(o: JSONObject): Track {
        // Read once and reused, so when the response has no sharedFrom object every share field
        // below becomes null or false.
        val sf = o.optJSONObject("sharedFrom")
        // durationMs checks isNull first because optLong would turn a missing or null value into
        // 0, which would look like a real zero length. sharedFrom uses optString, so a sharedFrom
        // object without a handle gives "" rather than null, unlike the other share strings.
        return Track(
            id = o.optString("id"), fileId = o.optString("fileId"), title = o.optString("title"),
            artist = o.stringOrNull("artist"), album = o.stringOrNull("album"),
            folder = o.stringOrNull("folder"),
            durationMs = if (o.isNull("durationMs")) null else o.optLong("durationMs"),
            playCount = o.optInt("playCount"), isFavorite = o.optBoolean("isFavorite"),
            visibility = o.optString("visibility", "private"),
            audioUrl = o.optString("audioUrl").abs(),
            coverUrl = o.stringOrNull("coverUrl"),
            sharedFrom = sf?.optString("handle"),
            shareGrantId = sf?.stringOrNull("grantId"),
            sharedByName = sf?.stringOrNull("name"),
            shareMessage = sf?.stringOrNull("message"),
            sharedAt = sf?.stringOrNull("at"),
            shareAllowReshare = sf?.optBoolean("allowReshare") ?: false,
            sharedPlaylistId = sf?.optJSONObject("playlist")?.stringOrNull("id"),
            sharedPlaylistTitle = sf?.optJSONObject("playlist")?.stringOrNull("title"),
            addedAt = o.stringOrNull("addedAt"),
            sharedIsCollection = sf?.optJSONObject("playlist")?.optBoolean("collection") ?: false,
            shareIsNew = sf?.optBoolean("isNew") ?: false,
            sharedGrantAt = sf?.stringOrNull("addedAt"),
            sharedProgramId = sf?.optJSONObject("program")?.stringOrNull("id"),
            sharedProgramTitle = sf?.optJSONObject("program")?.stringOrNull("title"),
        )
    }

    // --- Movie and series updates ----------------------------------------

    suspend fun updateMovie(context: Context, id: String, title: String? = null, year: Int? = null,
        synopsis: String? = null, isFavorite: Boolean? = null, visibility: String? = null,
        catalogType: String? = null) {
        // Only non-null arguments are added, so the PATCH carries just the fields the caller set.
        // With every argument null, an empty body is still sent.
        val body = JSONObject()
        title?.let { body.put("title", it) }
        year?.let { body.put("year", it) }
        synopsis?.let { body.put("synopsis", it) }
        isFavorite?.let { body.put("isFavorite", it) }
        visibility?.let { body.put("visibility", it) }
        catalogType?.let { body.put("catalogType", it) }
        ApiClient.patch(context, "/api/movies/$id", body)
    }

    /**
     * Only the fields built into the body below are sent in the PATCH.
     */
    suspend fun updateSeries(context: Context, id: String, title: String? = null, year: Int? = null,
        catalogType: String? = null, isFavorite: Boolean? = null) {
        val body = JSONObject()
        // year is sent only together with title, and a title given without a year sends an
        // explicit JSON null for year. A year passed without a title is not sent at all.
        title?.let { body.put("title", it); body.put("year", year ?: JSONObject.NULL) }
        catalogType?.let { body.put("catalogType", it) }
        isFavorite?.let { body.put("isFavorite", it) }
        ApiClient.patch(context, "/api/movies/series/$id", body)
    }

    // --- YouTube sync ------------------------------------------------------

    /** The session owner and whether YouTube is connected — `GET /api/music/youtube/session`. */
    suspend fun youtubeSession(context: Context): YouTubeSession {
        val o = ApiClient.get(context, "/api/music/youtube/session")
        // getString throws a JSONException if ownerId is missing, while connected reads as false
        // when absent.
        return YouTubeSession(ownerId = o.getString("ownerId"), connected = o.optBoolean("connected"))
    }

    // --- share grants (`POST /api/shares/grants`) -------------------------

    /**
     * Share a song with another user by handle; a leading "@" on the handle is dropped
     * and a blank message is left out.
     */
    suspend fun shareTo(
        context: Context,
        targetId: String,
        handle: String,
        message: String?,
        allowReshare: Boolean,
    ) {
        // The handle is trimmed before the prefix is removed, so " @bob " becomes "bob". Only one
        // "@" is dropped, so "@@bob" becomes "@bob".
        val body = JSONObject()
            .put("targetType", "song")
            .put("targetId", targetId)
            .put("handle", handle.trim().removePrefix("@"))
        // A null, empty or whitespace-only message is left out, and any other message is sent
        // trimmed.
        if (!message.isNullOrBlank()) body.put("message", message.trim())
        // allowReshare is always sent, including when it is false. put returns the same
        // JSONObject, so this adds the flag to the body built above.
        ApiClient.post(context, "/api/shares/grants", body.put("allowReshare", allowReshare))
    }

}
