/*
 * MusicApi sends the app's music, movie, playlist and YouTube calls to the server through
 * ApiClient and turns the JSON replies into model objects. Each method builds a small JSONObject
 * body, sends it and reads the reply's fields by name. Private helpers turn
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
        val json = ApiClient.post(context, "/api/movies", body)
        return with(json.getJSONObject("movie")) {
            Movie(
                optString("id"), optString("fileId"), optString("title"),
                null, null, null, 0, false, 0L, "private",
                abs(optString("videoUrl")), stringOrNull("posterUrl")?.let(::abs), emptyList(),
            )
        }
    }

    /** Registers an already-uploaded Files entry. */
    suspend fun addTrack(context: Context, fileId: String, title: String?): Track {
        val body = JSONObject().put("fileId", fileId)
            .apply { if (title != null) put("title", title) }
        val json = ApiClient.post(context, "/api/music", body)
        return toTrack(json.getJSONObject("track"))
    }

    /** Looks for likely matches. */
    suspend fun checkYouTube(context: Context, url: String): DownloadCheck {
        val json = ApiClient.post(
            context,
            "/api/music/download/check",
            JSONObject().put("url", url),
        )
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
        )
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
        val json = ApiClient.put(context, "/api/music/youtube/session", body)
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
        val json = ApiClient.get(context, "/api/music/download/$id")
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
        )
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

    /*
     * Wraps the backend's music and movie endpoints in suspend calls that pass the Context to
     * ApiClient and turn JSON replies into Library, Movie, Series and Subtitle values. Reads pull
     * arrays through objects() and map each entry with toTrack, toMovie or toSeries. Writes post or
     * patch small JSON bodies. The object keeps no state, so calls can run in any order.
     */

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
                    title = p.optString("title"),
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
    suspend fun movies(context: Context, shelf: String, headers: Map<String, String>): List<Movie> {
        val path = if (shelf == "xxx") "/api/movies?shelf=xxx" else "/api/movies"
        // The headers (the private shelf's x-adult-token) go to ApiClient.call beside the path,
        // which for "xxx" carries its own query string.
        val json = ApiClient.call(context, "GET", path, null, headers = headers).json()
        return json.objects("movies").map { toMovie(it) }
    }

    /** Marks the track as played; failures are ignored. */
    suspend fun played(context: Context, id: String) {
        // The runCatching result is dropped, so callers cannot tell whether the play was recorded.
        runCatching { ApiClient.patch(context, "/api/music/$id", JSONObject().apply { put("played", true) }) }
    }

    /*
     * Wraps the music, movie and share endpoints as suspend calls that build org.json bodies and pass
     * them, with the caller's Context, to ApiClient's get, post and patch. Write calls return nothing,
     * a count or a URL, while sharedNews and toMovie turn response JSON into SharedNews and Movie
     * values. Several writes send JSONObject.NULL instead of Kotlin null, because org.json's put with
     * a null value drops the key, so the server would never see the field being cleared. No state is
     * kept between calls, so they can run in any order.
     */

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

    /** Sets the title a movie is matched by elsewhere; null clears it. */
    suspend fun setReference(context: Context, movieId: String, title: String?) {
        ApiClient.patch(context, "/api/movies/$movieId", JSONObject().put("referenceTitle", title ?: JSONObject.NULL))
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
        val root = ApiClient.get(context, "/api/music/shared/news")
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
        tmdbId = intOrNull(o, "tmdbId"),
        originalTitle = o.stringOrNull("originalTitle"),
        tagline = o.stringOrNull("tagline"),
        genres = strings(o.optJSONArray("genres")),
        rating = doubleOrNull(o, "rating"),
        backdropUrl = o.stringOrNull("backdropUrl")?.let { abs(it) },
        cast = people(o.optJSONArray("cast"), "character"),
        crew = people(o.optJSONArray("crew"), "job"),
        seriesId = o.stringOrNull("seriesId"),
        season = intOrNull(o, "season"),
        episode = intOrNull(o, "episode"),
        sharedFrom = o.optJSONObject("sharedFrom")?.stringOrNull("handle"),
        programId = o.optJSONObject("sharedFrom")?.optJSONObject("program")?.stringOrNull("id"),
        programTitle = o.optJSONObject("sharedFrom")?.optJSONObject("program")?.stringOrNull("title"),
        catalogType = o.stringOrNull("catalogType"),
        addedAt = o.stringOrNull("addedAt"),
        sharedGrantId = o.optJSONObject("sharedFrom")?.stringOrNull("grantId"),
    )

    /*
     * Maps the server's JSON for music tracks and series into app models and sends small edit, session
     * and share requests through ApiClient. The nested data classes describe download, status and
     * library payloads. toSeries and toTrack read fields leniently, so absent strings, numbers and
     * booleans fall back to defaults instead of throwing. updateMovie and updateSeries build PATCH
     * bodies from only the arguments supplied. youtubeSession and shareTo each make a single GET or
     * POST, and no state is kept between calls.
     */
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
        year = intOrNull(o, "year"),
        overview = o.stringOrNull("overview"),
        tagline = o.stringOrNull("tagline"),
        genres = strings(o.optJSONArray("genres")),
        rating = doubleOrNull(o, "rating"),
        posterUrl = o.stringOrNull("posterUrl")?.let(::abs),
        backdropUrl = o.stringOrNull("backdropUrl")?.let(::abs),
        cast = people(o.optJSONArray("cast"), "character"),
        crew = people(o.optJSONArray("crew"), "job"),
        seasons = o.objects("seasons").map {
            /**
             * Each season object is mapped on its own, and season and episodes read as 0 when
             * absent because optInt is used.
             */
            Season(
                season = it.optInt("season"), name = it.optString("name"), episodes = it.optInt("episodes"),
                posterUrl = it.stringOrNull("posterUrl")?.let(::abs),
                year = intOrNull(it, "year"),
            )
        },
        catalogType = o.optString("catalogType", "series"),
        isFavorite = o.optBoolean("isFavorite"),
        sharedFrom = o.optJSONObject("sharedFrom")?.stringOrNull("handle"),
        sharedGrantId = o.optJSONObject("sharedFrom")?.stringOrNull("grantId"),
        type = o.stringOrNull("type"),
        bundleUrl = o.stringOrNull("bundleUrl")?.let(::abs),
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
            audioUrl = abs(o.optString("audioUrl")),
            coverUrl = o.stringOrNull("coverUrl"),
            sharedFrom = sf?.optString("handle"),
            sharedGrantId = sf?.stringOrNull("grantId"),
            sharedName = sf?.stringOrNull("name"),
            sharedMessage = sf?.stringOrNull("message"),
            sharedAt = sf?.stringOrNull("at"),
            sharedAllowReshare = sf?.optBoolean("allowReshare") ?: false,
            sharedPlaylistId = sf?.optJSONObject("playlist")?.stringOrNull("id"),
            sharedPlaylistTitle = sf?.optJSONObject("playlist")?.stringOrNull("title"),
            addedAt = o.stringOrNull("addedAt"),
            sharedCollection = sf?.optJSONObject("playlist")?.optBoolean("collection") ?: false,
            sharedNew = sf?.optBoolean("isNew") ?: false,
            sharedAddedAt = sf?.stringOrNull("addedAt"),
            programId = sf?.optJSONObject("program")?.stringOrNull("id"),
            programTitle = sf?.optJSONObject("program")?.stringOrNull("title"),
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

    /*
     * Describes one catalog entry, a movie or TV episode, as an immutable value nested in MusicApi. A
     * fixed core of identity, playback and visibility fields is always required, while the extras, TV
     * and shelf fields are optional and default to empty or null.
     */
    /*
     * Because every field after tags has a default, a Movie can be built from the core fields alone.
     * hasDetails is recomputed from tmdbId on each read, so an entry built without tmdbId reports
     * false. It turns true only in a data-class copy that supplies a non-null tmdbId, for example
     * tmdbId = 603.
     */
    // ── movies ──────────────────────────────────────────

    /** One movie. */
    data class Movie(
        val id: String,
        val fileId: String,
        val title: String,
        val year: Int?,
        val synopsis: String?,
        val durationMs: Long?,
        val playCount: Int,
        val isFavorite: Boolean,
        val resumeMs: Long,
        val visibility: String,
        val videoUrl: String,
        val posterUrl: String?,
        val tags: List<String>,
        // Extras — empty / null by default.
        val stills: List<String> = emptyList(),
        val tmdbId: Int? = null,
        val originalTitle: String? = null,
        val tagline: String? = null,
        val genres: List<String> = emptyList(),
        val rating: Double? = null,
        val backdropUrl: String? = null,
        val cast: List<Person> = emptyList(),
        val crew: List<Person> = emptyList(),
        // TV fields.
        val seriesId: String? = null,
        val season: Int? = null,
        val episode: Int? = null,
        // ── shelf fields ──
        val sharedFrom: String? = null,
        val programId: String? = null,
        val programTitle: String? = null,
        val catalogType: String? = null,
        val addedAt: String? = null,
        val sharedGrantId: String? = null,
    ) {
        /** True when this entry carries a TMDB id. */
        val hasDetails: Boolean get() = tmdbId != null
    }

    /*
     * Groups four immutable data classes under one object as value holders with no logic; equality,
     * hashing and copy come from the generated data-class members.
     */

    /**
     * latestAt is held as a String, so any date parsing or ordering happens outside this class.
     */
    data class NewsCategory(
        val grantId: String, val handle: String, val folder: String?,
        val count: Int, val latestAt: String
    )

    data class Person(val name: String, val role: String?, val photoUrl: String?)

    data class Playlist(val id: String, val title: String, val description: String?, val trackIds: List<String>)

    data class Season(
        val season: Int, val name: String, val episodes: Int,
        val posterUrl: String?, val year: Int?
    )

    /*
     * Groups immutable value types nested in MusicApi: a series record with cast, crew and seasons, a
     * shared news summary, subtitle file descriptors and scored similar songs, with no behaviour
     * beyond the generated equals, hashCode, copy and toString.
     */
    /*
     * Nested data types for series, shared news, similar songs and subtitles.
     *
     * Also uses the nested types NewsCategory, Person and Season.
     */

    /**
     * Nullable fields may be absent; the last four have defaults, so a plain entry gets
     * catalogType "series", isFavorite false and null sharedFrom and sharedGrantId.
     */
    data class Series(
        val id: String, val tmdbId: Int, val title: String, val originalTitle: String?,
        val year: Int?, val overview: String?, val tagline: String?,
        val genres: List<String>, val rating: Double?, val posterUrl: String?,
        val backdropUrl: String?, val cast: List<Person>, val crew: List<Person>,
        val seasons: List<Season>,
        val catalogType: String = "series",
        val isFavorite: Boolean = false,
        val sharedFrom: String? = null,
        val sharedGrantId: String? = null,
        /** "movie" for a set of films, else a show in seasons. */
        val type: String? = null,
        /** The series' public address, for sharing it out. */
        val bundleUrl: String? = null,
    )

    /**
     * total is stored separately from categories, so nothing here keeps it equal to any count
     * taken over them.
     */
    data class SharedNews(val total: Int, val categories: List<NewsCategory>)

    /**
     * All three fields are required and non-null.
     */
    data class Subtitle(val fileId: String, val name: String, val mime: String)

    /** A similar song together with its similarity score. */
    data class SimilarSong(
        val id: String, val title: String,
        val artist: String?, val folder: String?, val score: Double,
    )

    /*
     * Defines plain data records for music: a track with its file, metadata, play count, favorite
     * flag, visibility, media URLs and sharing details, plus a session record pairing an owner id with
     * a connected flag. Neither type has behavior beyond Kotlin's generated data class members.
     */
    /*
     * Every Track field after sharedGrantId has a null or false default, so a track can be built
     * without its later sharing, playlist and program details.
     */

  /** A single music track, either owned or shared. */
  data class Track(
      val id: String,
      val fileId: String,
      val title: String,
      val artist: String?,
      val album: String?,
      val folder: String?,
      val durationMs: Long?,
      val playCount: Int,
      val isFavorite: Boolean,
      val visibility: String,
      val audioUrl: String,
      val coverUrl: String?,
      val sharedFrom: String?,
      val sharedGrantId: String?,
      val sharedName: String? = null,
      val sharedMessage: String? = null,
      val sharedAt: String? = null,
      val sharedAllowReshare: Boolean = false,
      /** Playlist this shared track came with, if any. */
      val sharedPlaylistId: String? = null,
      val sharedPlaylistTitle: String? = null,
      val addedAt: String? = null,
      val sharedCollection: Boolean = false,
      val sharedNew: Boolean = false,
      val sharedAddedAt: String? = null,
      val programId: String? = null,
      val programTitle: String? = null,
  )

  /** YouTube session state. */
  data class YouTubeSession(
      val ownerId: String,
      val connected: Boolean,
  )
}
