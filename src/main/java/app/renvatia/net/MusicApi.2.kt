/*
 * Wraps the backend's music and movie endpoints in suspend calls that pass the Context to
 * ApiClient and turn JSON replies into Library, Movie, Series and Subtitle values. Reads pull
 * arrays through objects() and map each entry with toTrack, toMovie or toSeries. Writes post or
 * patch small JSON bodies. The object keeps no state, so calls can run in any order.
 */
package app.renvatia.net

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object MusicApi {

    /**
     * Adds each importable file as a track, named after the file without its
     * extension. Returns how many of them failed.
     */
    suspend fun importAll(context: Context, files: List<Importable>): Int {
        // A failing addTrack bumps the counter instead of stopping the loop. For example, three
        // files with one throwing returns 1 and still adds the other two. "song.final.mp3" becomes
        // "song.final", and a name without a dot stays whole.
        var failed = 0
        for (file in files) {
            runCatching { addTrack(context, file.fileId, file.name.substringBeforeLast('.')) }
                .getOrElse { failed++ }
        }
        return failed
    }

    suspend fun library(context: Context): Library {
        val json = ApiClient.get(context, "/api/music")
        return Library(
            tracks = json.objects("tracks").map { toTrack(it) },
            total = json.optInt("total"),
            playlists = json.objects("playlists").map { p ->
                val ids = p.optJSONArray("trackIds") ?: JSONArray()
                Playlist(
                    id = p.optString("id"),
                    name = p.optString("title"),
                    description = p.stringOrNull("description"),
                    trackIds = List(ids.length()) { ids.optString(it) },
                )
            },
            // An entry without an "id" falls back to its "fileId".
            importable = json.objects("importable").map {
                // ifBlank also falls back when "id" is present but empty, since optString yields
                // "" for a missing key.
                val fileId = it.optString("id").ifBlank { it.optString("fileId") }
                Importable(fileId, it.optString("name"), it.optLong("sizeBytes"))
            },
        )
    }

    /** Marks the given share grants as seen. */
    suspend fun markSharedSeen(context: Context, grantIds: List<String>) {
        // An empty list returns before any request is sent.
        if (grantIds.isEmpty()) return
        ApiClient.post(context, "/api/music/shared/seen", JSONObject().apply { put("grantIds", JSONArray(grantIds)) })
    }

    /** Moves tracks into a category folder; a blank folder clears it. Returns how many were moved. */
    suspend fun moveToCategory(context: Context, trackIds: List<String>, folder: String?): Int {
        val json = ApiClient.post(context, "/api/music/shelf", JSONObject().apply {
            put("trackIds", JSONArray(trackIds))
            // JSONObject.NULL sends an explicit null so the key still reaches the server. " Jazz "
            // is sent as "Jazz" and "   " as null. A reply without "moved" gives 0.
            put("folder", if (folder.isNullOrBlank()) JSONObject.NULL else folder.trim())
        })
        return json.optInt("moved")
    }

    /** Marks the movie as played; failures are ignored. */
    suspend fun moviePlayed(context: Context, id: String) {
        runCatching { ApiClient.patch(context, "/api/movies/$id", JSONObject().apply { put("played", true) }) }
    }

    /** Movie shelf: its movies plus their series. */
    suspend fun movieShelf(context: Context): Pair<List<Movie>, List<Series>> {
        val json = ApiClient.get(context, "/api/movies")
        val movies = json.objects("movies").map { toMovie(it) }
        // Series come both from the response's own list and from each movie's
        // programSeries; keep one per id.
        val series = (json.objects("series").map { toSeries(it) } +
            json.objects("movies").mapNotNull { it.optJSONObject("programSeries") }.map { toSeries(it) }).distinctBy { it.id }
        return movies to series
    }

    /** Subtitle files available for a movie's video file. */
    suspend fun movieSubtitles(context: Context, videoFileId: String): List<Subtitle> {
        val json = ApiClient.get(context, "/api/movies/subtitles?videoFileId=$videoFileId")
        return json.objects("subtitles").map {
            // getString throws on a missing key, so one incomplete entry fails the whole list
            // instead of being skipped.
            Subtitle(it.getString("fileId"), it.getString("name"), it.getString("mime"))
        }
    }

    /** Video stream location for direct playback. */
    suspend fun movieUrl(context: Context, fileId: String) = ApiClient.redirectOf(context, "/api/files/$fileId/view?v=orig")

    /** Movies of a shelf; only "xxx" asks for its own shelf, anything else lists the default one. */
    suspend fun movies(context: Context, shelf: String, query: Map<String, String>): List<Movie> {
        val path = if (shelf == "xxx") "/api/movies?shelf=xxx" else "/api/movies"
        // The query map goes to ApiClient.call separately from the path, which for "xxx" already
        // carries its own query string.
        val json = ApiClient.call(context, "GET", path, null, query = query).json()
        return json.objects("movies").map { toMovie(it) }
    }

    /** Marks the track as played; failures are ignored. */
    suspend fun played(context: Context, id: String) {
        // The runCatching result is dropped, so callers cannot tell whether the play was recorded.
        runCatching { ApiClient.patch(context, "/api/music/$id", JSONObject().apply { put("played", true) }) }
    }

}
