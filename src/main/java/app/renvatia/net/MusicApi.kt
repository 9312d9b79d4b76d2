/*
 * MusicApi sends the app's music, movie, playlist and YouTube calls to the server through
 * ApiClient and turns the JSON replies into model objects. Each method builds a small JSONObject
 * body, sends it, casts the reply to JSONObject and reads fields by name. Private helpers turn
 * missing or JSON-null values into Kotlin nulls and make server-relative URLs absolute. Downloads
 * run in order: checkYouTube looks for similar songs, downloadYouTube returns a job id, and
 * downloadStatus is then polled with that id.
 */
package app.renvatia.net

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object MusicApi {

    // Resolves server-relative paths against the app host.
    private fun abs(s: String) = if (s.startsWith("http")) s else "https://app.example$s"

    /**
     * Returns null when the key is absent or holds JSON null; any other value goes through optInt,
     * so a non-numeric value becomes 0.
     */
    private fun intOrNull(json: JSONObject, key: String): Int? =
        if (json.isNull(key) || !json.has(key)) null else json.optInt(key)

    /**
     * Works like intOrNull, but optDouble yields NaN for a value it cannot read as a number.
     */
    private fun doubleOrNull(json: JSONObject, key: String): Double? =
        if (json.isNull(key) || !json.has(key)) null else json.optDouble(key)

    // Skips entries that are not JSON objects; roleKey names the field read as the role.
    private fun people(array: JSONArray?, roleKey: String): List<Person> =
        array?.let { list ->
            (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map { item ->
                Person(
                    item.optString("name"),
                    item.stringOrNull(roleKey),
                    item.stringOrNull("profileUrl")?.let(::abs),
                )
            }
        }.orEmpty()

    /**
     * A null array gives an empty list; otherwise the result has one entry per index, each read
     * with optString.
     */
    private fun strings(array: JSONArray?): List<String> =
        array?.let { list -> List(list.length()) { list.optString(it) } }.orEmpty()

    /** Attaches a stored Files file to the caller's movie library. */
    suspend fun addMovie(context: Context, fileId: String, title: String?): Movie {
        // The title key is left out of the body when title is null, rather than sent as JSON null.
        val body = JSONObject().put("fileId", fileId)
            .apply { if (title != null) put("title", title) }
        // The cast throws ClassCastException if the reply is not a JSON object.
        val json = ApiClient.post(context, "/api/movies", body) as JSONObject
        return with(json.getJSONObject("movie")) {
            Movie(
                optString("id"), optString("fileId"), optString("title"),
                null, null, null, 0, false, 0L, "private",
                abs(optString("videoUrl")), stringOrNull("posterUrl"), emptyList(),
            )
        }
    }

    /** Registers an already-uploaded Files entry. */
    suspend fun addTrack(context: Context, fileId: String, title: String?): Track {
        val body = JSONObject().put("fileId", fileId)
            .apply { if (title != null) put("title", title) }
        val json = ApiClient.post(context, "/api/music", body) as JSONObject
        return toTrack(json.getJSONObject("track"))
    }

    /** Looks for likely matches. */
    suspend fun checkYouTube(context: Context, url: String): DownloadCheck {
        val json = ApiClient.post(
            context,
            "/api/music/download/check",
            JSONObject().put("url", url),
        ) as JSONObject
        // A reply without matches yields an empty match list.
        val matchesArray = json.optJSONArray("matches") ?: JSONArray()
        // The reply's url is used when present, falling back to the requested one. getJSONObject
        // throws on a non-object entry, whereas people skips such entries. A missing score reads
        // as NaN.
        return DownloadCheck(
            json.optString("url", url),
            json.stringOrNull("title"),
            (0 until matchesArray.length()).map { matchesArray.getJSONObject(it) }.map { item ->
                SimilarSong(
                    item.optString("id"),
                    item.optString("title"),
                    item.stringOrNull("artist"),
                    item.stringOrNull("folder"),
                    item.optDouble("score"),
                )
            },
        )
    }

    /** Starts a download job for the URL and returns its job id. */
    suspend fun downloadYouTube(context: Context, url: String, folder: String?): String {
        val json = ApiClient.post(
            context,
            "/api/music/download",
            JSONObject().put("url", url).put("folder", folder?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL),
        ) as JSONObject
        // getString throws JSONException if the reply has no jobId.
        return json.getString("jobId")
    }

    /** Stores YouTube cookies for the given owner. */
    suspend fun connectYouTube(
        context: Context,
        ownerId: String,
        cookies: String,
    ): YouTubeSession {
        val body = JSONObject()
            .put("ownerId", ownerId)
            .put("cookies", cookies)
        val json = ApiClient.put(context, "/api/music/youtube/session", body) as JSONObject
        val saved = YouTubeSession(
            json.optString("ownerId"),
            json.optBoolean("connected"),
        )
        // The save counts only if the server echoes the same ownerId with connected true; anything
        // else throws, so callers never get back a session that was not stored.
        if (saved.ownerId != ownerId || !saved.connected) {
            throw IllegalStateException("youtube_connection_not_saved")
        }
        return saved
    }

    /**
     * Sends ownerId in the DELETE body and ignores the reply.
     */
    suspend fun disconnectYouTube(context: Context, ownerId: String) {
        ApiClient.delete(
            context,
            "/api/music/youtube/session",
            JSONObject().put("ownerId", ownerId),
        )
    }

    /** Polls a download job's status. */
    suspend fun downloadStatus(context: Context, id: String): DownloadStatus {
        val json = ApiClient.get(context, "/api/music/download/$id") as JSONObject
        // The id that was passed in is stored, not one read from the reply; a missing progress
        // reads as 0.
        return DownloadStatus(
            id,
            json.optString("status"),
            json.optInt("progress"),
            json.stringOrNull("errorCode"),
            json.stringOrNull("trackId"),
        )
    }

    /** Creates a playlist and returns the saved server shape. */
    suspend fun createPlaylist(context: Context, title: String): Playlist {
        val json = ApiClient.post(
            context, "/api/music/playlists", JSONObject().put("title", title),
        ) as JSONObject
        // A new playlist always starts with an empty track list; description stays null when
        // absent.
        return with(json.getJSONObject("playlist")) {
            Playlist(
                optString("id"),
                optString("title"),
                stringOrNull("description"),
                emptyList(),
            )
        }
    }

    /** Removes a user playlist. */
    suspend fun deletePlaylist(context: Context, id: String) {
        // The delete calls differ only in path, with the id placed in it as given; replies are
        // discarded.
        ApiClient.delete(context, "/api/music/playlists/$id")
    }

    /** Deletes a track. */
    suspend fun deleteTrack(context: Context, id: String) {
        ApiClient.delete(context, "/api/music/$id")
    }

    /** Deletes a movie. */
    suspend fun deleteMovie(context: Context, id: String) {
        ApiClient.delete(context, "/api/movies/$id")
    }

    /** Deletes a TV series. */
    suspend fun deleteSeries(context: Context, id: String) {
        ApiClient.delete(context, "/api/movies/series/$id")
    }

}
