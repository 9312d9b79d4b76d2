/*
 * Wraps the movie metadata endpoints in suspend calls that build query strings or JSON bodies,
 * send them through ApiClient, and turn the JSON replies into small data classes. suggest and
 * preview both end in readSuggestion, so a stored movie and a bare filename give the same
 * Suggestion shape, while apply, clear and auto change server state. The object keeps no state of
 * its own.
 */
package app.renvatia.net

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/**
 * /api/movies TMDB metadata tagging:
 *  - suggest: GET  /:id/details?kind=&q=&year=
 *  - preview: GET  /details/search?filename=&kind=&q=&year=
 *  - apply:   POST /:id/details {kind,tmdbId,season?,episode?}
 *  - clear:   DELETE /:id/details
 *  - auto:    POST /details/auto
 */
object MovieDetailsApi {

    data class Candidate(
        val kind: String,
        val tmdbId: Int,
        val title: String,
        val originalTitle: String?,
        val year: Int?,
        val overview: String?,
        val posterUrl: String?,
        val rating: Double?,
        val votes: Int,
    )

    data class Suggestion(
        val kind: String,
        val query: String,
        val year: Int?,
        val season: Int?,
        val episode: Int?,
        val candidates: List<Candidate>,
    )

    data class AutoResult(val matched: Int, val unsure: Int, val left: Int)

    /**
     * Gives null when the key is missing or JSON null, so an absent year is not read as the 0 that
     * optInt alone would return.
     */
    private fun JSONObject.optIntOrNull(key: String): Int? =
        if (isNull(key) || !has(key)) null else optInt(key)

    /** "/x.jpg" → poster art URL at w185; anything else → null. */
    private fun art(path: String?): String? {
        if (path == null) return null
        /**
         * Only a single segment of letters, digits, underscores and dashes with an image extension
         * passes: "/ab.jpg" becomes the w185 art URL, while "/a/b.jpg" or "ab.jpg" give null.
         */
        return if (path.matches(Regex("^/[A-Za-z0-9_-]+\\.(jpg|jpeg|png|webp)$")))
            "https://app.example/api/movies/art/w185$path" else null
    }

    private fun JSONObject.readSuggestion(): Suggestion {
        // A reply without "parsed" falls back to an empty object, so kind reads as "movie" and
        // query as the empty string.
        val parsed = optJSONObject("parsed") ?: JSONObject()
        return Suggestion(
            kind = parsed.optString("kind", "movie"),
            query = parsed.optString("query"),
            year = parsed.optIntOrNull("year"),
            season = parsed.optIntOrNull("season"),
            episode = parsed.optIntOrNull("episode"),
            candidates = objects("candidates").map {
                Candidate(
                    kind = it.optString("kind"),
                    tmdbId = it.optInt("tmdbId"),
                    title = it.optString("title"),
                    originalTitle = it.stringOrNull("originalTitle"),
                    year = it.optIntOrNull("year"),
                    overview = it.stringOrNull("overview"),
                    posterUrl = art(it.stringOrNull("posterPath")),
                    rating = if (it.isNull("rating")) null else it.optDouble("rating"),
                    votes = it.optInt("votes"),
                )
            },
        )
    }

    suspend fun suggest(
        context: Context,
        id: String,
        kind: String? = null,
        q: String? = null,
        year: Int? = null,
        emptyYear: Boolean = false,
    ): Suggestion {
        // Only the given arguments are added. kind goes in unencoded, q is encoded and dropped
        // when blank, and year wins over emptyYear. For example, kind "movie" with year 2010 joins
        // to "kind=movie&year=2010", and emptyYear alone sends "year=".
        val params = buildList {
            kind?.let { add("kind=$it") }
            q?.takeIf { it.isNotBlank() }?.let { add("q=" + Uri.encode(it)) }
            // emptyYear sends an explicit blank year
            if (year != null) add("year=$year")
            else if (emptyYear) add("year=")
        }.joinToString("&")
        // With no parameters the path gets no trailing "?".
        val path = "/api/movies/$id/details" + if (params.isEmpty()) "" else "?$params"
        return ApiClient.get(context, path).readSuggestion()
    }

    suspend fun preview(
        context: Context,
        filename: String,
        kind: String? = null,
        q: String? = null,
        year: String? = null,
    ): Suggestion {
        val params = buildList {
            // filename is always sent. Unlike suggest, an empty q is still sent, and year is a
            // string encoded as given.
            add("filename=" + Uri.encode(filename))
            kind?.let { add("kind=$it") }
            q?.let { add("q=" + Uri.encode(it)) }
            year?.let { add("year=" + Uri.encode(it)) }
        }.joinToString("&")
        return ApiClient.get(context, "/api/movies/details/search?$params").readSuggestion()
    }

    suspend fun apply(
        context: Context,
        id: String,
        kind: String,
        tmdbId: Int,
        season: Int? = null,
        episode: Int? = null,
    ): Int {
        val body = JSONObject().put("kind", kind).put("tmdbId", tmdbId)
        if (season != null) body.put("season", season)
        if (episode != null) body.put("episode", episode)
        // A reply without "updated" counts as 1.
        return ApiClient.post(context, "/api/movies/$id/details", body).optInt("updated", 1)
    }

    suspend fun clear(context: Context, id: String) {
        ApiClient.delete(context, "/api/movies/$id/details")
    }

    suspend fun auto(context: Context): AutoResult {
        val j = ApiClient.post(context, "/api/movies/details/auto", JSONObject())
        // Missing counters read as 0.
        return AutoResult(j.optInt("matched"), j.optInt("unsure"), j.optInt("left"))
    }
}
