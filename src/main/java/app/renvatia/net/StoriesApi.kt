/*
 * Wraps the server's story, vlog and short endpoints on top of ApiClient. Reads parse JSON
 * responses into immutable data classes, with stories going through the shared story() parser and
 * vlogs and shorts mapped inline. Writes send small JSON bodies through post, patch or delete, and
 * the isShort flag picks the shorts or stories path. Nullable numbers are checked with isNull
 * first, because org.json's optInt, optLong and optDouble give 0 or NaN instead of null for
 * missing keys. The object keeps no state besides the constant gradient palette.
 */
package app.renvatia.net

import android.content.Context
import androidx.compose.ui.graphics.Color

import java.time.LocalDate

import org.json.JSONObject

/**
 * Moments: photo stories plus "on this day", video vlogs and short shorts.
 */
object StoriesApi {

    data class Story(
        val id: String,
        val fileId: String?,
        val mediaType: String,
        val caption: String?,
        val visibility: String,
        val takenAt: String,
        val lat: Double?,
        val lng: Double?,
        val thumbUrl: String?,
        val mediaUrl: String?,
        val width: Int?,
        val height: Int?,
        /** Text-story background as a `linear-gradient(ang,#c1,#c2)` string. */
        val bgGradient: String? = null,
    )

    data class Vlog(
        val id: String,
        val fileId: String,
        val title: String?,
        val durationMs: Long?,
        val width: Int?,
        val height: Int?,
        val takenAt: String,
        val thumbUrl: String?,
        val videoUrl: String,
    )

    /**
     * The views field defaults to 0 and is filled from the response key viewCount, so a short
     * without that key shows 0 views.
     */
    data class Short(
        val id: String,
        val fileId: String,
        val caption: String?,
        val durationMs: Long?,
        val visibility: String,
        val takenAt: String,
        val thumbUrl: String?,
        val videoUrl: String,
        val views: Int = 0,
    )

    /** A story that carries GPS coordinates, ready to be placed on a map. */
    data class StoryPin(
        val id: String,
        val lat: Double,
        val lng: Double,
        val caption: String,
        val imageUrl: String?,
        val takenAt: String,
    )

    /**
     * optString gives an empty string for a missing key, so id, mediaType, visibility and takenAt
     * are never null but may be empty. A coordinate or size that is absent or JSON null becomes
     * Kotlin null rather than NaN or 0.
     */
    private fun JSONObject.story() = Story(
        id = optString("id"),
        fileId = stringOrNull("fileId"),
        mediaType = optString("mediaType"),
        caption = stringOrNull("caption"),
        visibility = optString("visibility"),
        takenAt = optString("takenAt"),
        lat = if (isNull("gpsLat")) null else optDouble("gpsLat"),
        lng = if (isNull("gpsLng")) null else optDouble("gpsLng"),
        thumbUrl = stringOrNull("thumbUrl"),
        mediaUrl = stringOrNull("mediaUrl"),
        width = if (isNull("width")) null else optInt("width"),
        height = if (isNull("height")) null else optInt("height"),
        bgGradient = stringOrNull("bgGradient"),
    )

    /**
     * The gradient palette offered for text stories. Each entry is a ready-made `linear-gradient(...)` string.
     */
    val GRADIENTS: List<String> = listOf(
        "linear-gradient(135deg,#0f172a,#334155)",
        "linear-gradient(135deg,#052e16,#166534)",
        "linear-gradient(135deg,#1e1b4b,#4c1d95)",
        "linear-gradient(135deg,#450a0a,#991b1b)",
        "linear-gradient(135deg,#0c4a6e,#0e7490)",
    )

    /**
     * Parses the first two colour stops out of a `linear-gradient(<angle>,#xxxxxx,#xxxxxx[,…])` string.
     * Returns `(start,end)` as `#rrggbb`, or null if the string carries no usable colour pair.
     */
    fun gradientColours(style: String?): Pair<String, String>? {
        if (style == null) return null
        // The pattern takes only six-digit hex stops and skips the angle, so
        // "linear-gradient(135deg,#0f172a,#334155)" gives ["#0f172a", "#334155"]. Three-digit
        // forms such as #abc never match.
        val hexes = Regex("#[0-9a-fA-F]{6}").findAll(style).map { it.value }.toList()
        // With fewer than two matches, such as one colour or a named colour, the result is null.
        // Callers must then use their own fallback.
        if (hexes.size < 2) return null
        return hexes[0] to hexes[1]
    }

    /** The two colours of [style] as Compose colours (the first palette entry's when it has none). */
    fun gradientColors(style: String?): List<Color> =
        (gradientColours(style) ?: gradientColours(GRADIENTS.first())!!).toList()
            .map { Color(android.graphics.Color.parseColor(it)) }

    /**
     * Creates a text-only story (`POST /api/stories`) and returns the created [Story].
     */
    suspend fun createText(ctx: Context, caption: String, bgGradient: String): Story {
        val res = ApiClient.post(
            ctx,
            "/api/stories",
            JSONObject().put("caption", caption).put("bgGradient", bgGradient),
        )
        // getJSONObject throws a JSONException when the response has no "story" object, so a
        // malformed reply fails the call instead of returning an empty Story.
        val obj = res.getJSONObject("story")
        return obj.story()
    }

    data class Page(val stories: List<Story>, val years: List<Int>, val total: Int) {
        /** Whether the server holds stories beyond this first page. */
        val hasMore: Boolean get() = stories.size < total
    }

    suspend fun stories(
        ctx: Context,
        year: Int? = null,
        limit: Int = 200,
        offset: Int = 0,
        day: String? = null,
    ): Page {
        // The day is normalised through LocalDate; dates outside years 1..9999 are rejected.
        val safeDate = day?.let {
            // A non-ISO string makes LocalDate.parse throw DateTimeParseException, and an
            // out-of-range year makes require throw IllegalArgumentException. Both escape to the
            // caller. Because toString re-serialises the date, only the canonical yyyy-MM-dd form
            // reaches the URL.
            val date = LocalDate.parse(it)
            require(date.year in 1..9999)
            date.toString()
        }
        /**
         * Example: year 2023 and day "2023-05-01" give "&year=2023&day=2023-05-01". With both null
         * the suffix is empty, and only limit and offset are sent.
         */
        val q = year?.let { "&year=$year" }.orEmpty() + safeDate?.let { "&day=$it" }.orEmpty()
        val json = ApiClient.get(ctx, "/api/stories?limit=$limit&offset=$offset$q")
        /**
         * A missing "years" array gives an empty list. Non-numeric entries become 0 through
         * optInt.
         */
        val years = json.optJSONArray("years")?.let { a -> (0 until a.length()).map { a.optInt(it) } }
            ?: emptyList()
        return Page(
            stories = json.objects("stories").map { it.story() },
            years = years,
            total = json.optInt("total"),
        )
    }

    // Pages through the stories (200 at a time, at most [maxPages] pages) and keeps those with GPS
    // coordinates. Any failure is returned as `Result.failure` instead of being thrown.
    suspend fun storiesWithGps(
        ctx: Context,
        maxPages: Int = 10,
    ): Result<List<StoryPin>> = runCatching {
        val items = mutableListOf<StoryPin>()
        var offset = 0
        var loop = 0
        while (loop < maxPages) {
            val page = stories(ctx, limit = 200, offset = offset)
            page.stories
                .mapNotNull { s ->
                    val la = s.lat ?: return@mapNotNull null; val ln = s.lng ?: return@mapNotNull null
                    // The thumbnail is preferred and the full media URL is the fallback. imageUrl
                    // is null only when both are absent.
                    val thumb = s.thumbUrl ?: s.mediaUrl
                    StoryPin(id = s.id, lat = la, lng = ln, caption = s.caption ?: "", imageUrl = thumb, takenAt = s.takenAt)
                }
                .let { items += it }
            // The offset grows by the number of stories actually received, not by the limit, so
            // the next request starts right after the last story seen.
            offset += page.stories.size
            // Paging stops on a short page or once the offset reaches total, so with the default
            // 10 pages at most 2000 stories are scanned. If total is missing it reads as 0, and
            // the loop ends after the first page.
            if (page.stories.size < 200 || offset >= page.total) break
            loop++
        }
        items
    }

    /**
     * monthDay goes into the query exactly as given; its format is not checked here.
     */
    suspend fun onThisDay(ctx: Context, monthDay: String): List<Story> =
        ApiClient.get(ctx, "/api/stories?onThisDay=$monthDay").objects("stories").map { it.story() }

    suspend fun vlogs(ctx: Context): List<Vlog> =
        ApiClient.get(ctx, "/api/vlogs").objects("vlogs").map {
            // fileId and videoUrl use optString, so they are empty strings rather than null when
            // absent. This lets the non-null fields always be filled.
            Vlog(
                id = it.optString("id"),
                fileId = it.optString("fileId"),
                title = it.stringOrNull("title"),
                durationMs = if (it.isNull("durationMs")) null else it.optLong("durationMs"),
                width = if (it.isNull("width")) null else it.optInt("width"),
                height = if (it.isNull("height")) null else it.optInt("height"),
                takenAt = it.optString("takenAt"),
                thumbUrl = it.stringOrNull("thumbUrl"),
                videoUrl = it.optString("videoUrl"),
            )
        }

    /** Shares a story or short with a handle, with an optional message. */
    suspend fun share(
        ctx: Context,
        id: String,
        isShort: Boolean,
        handle: String,
        message: String?,
    ) {
        val body = JSONObject().put("handle", handle).put("targetType", if (isShort) "short" else "story")
            .put("targetId", id)
        // A null or blank message is left out of the body entirely rather than sent as empty text.
        if (!message.isNullOrBlank()) body.put("message", message)
        ApiClient.post(ctx, "/api/shares/grants", body)
    }

    suspend fun shorts(ctx: Context): List<Short> =
        ApiClient.get(ctx, "/api/shorts").objects("shorts").map {
            Short(
                id = it.optString("id"),
                fileId = it.optString("fileId"),
                caption = it.stringOrNull("caption"),
                durationMs = if (it.isNull("durationMs")) null else it.optLong("durationMs"),
                visibility = it.optString("visibility"),
                takenAt = it.optString("takenAt"),
                thumbUrl = it.stringOrNull("thumbUrl"),
                videoUrl = it.optString("videoUrl"),
                views = it.optInt("viewCount"),
            )
        }

    /** Update a story's/short's caption. Blank clears it (stored as null). */
    suspend fun setCaption(ctx: Context, id: String, isShort: Boolean, caption: String) {
        // The id goes into the path as given, and isShort alone decides which resource is patched.
        val path = if (isShort) "/api/shorts/$id" else "/api/stories/$id"
        // JSONObject.NULL is needed here because org.json's put with a Kotlin null removes the
        // key. Sending an explicit JSON null is what clears the caption on the server.
        val body = JSONObject().put("caption", if (caption.isBlank()) JSONObject.NULL else caption)
        ApiClient.patch(ctx, path, body)
    }

    /** One edit of a story: a new [visibility], or else a new [caption] (null clears it). */
    data class UpdateInput(val visibility: String? = null, val caption: String? = null)

    /** Applies [input] to a story (`PATCH /api/stories/{id}`). */
    suspend fun update(ctx: Context, id: String, input: UpdateInput) {
        val body = if (input.visibility != null) JSONObject().put("visibility", input.visibility)
        else JSONObject().put("caption", input.caption ?: JSONObject.NULL)
        ApiClient.patch(ctx, "/api/stories/$id", body)
    }

    /** Flips a story's/short's visibility. */
    suspend fun setVisibility(ctx: Context, id: String, isShort: Boolean, isPublic: Boolean) {
        val path = if (isShort) "/api/shorts/$id" else "/api/stories/$id"
        ApiClient.patch(ctx, path, JSONObject().put("visibility", if (isPublic) "public" else "private"))
    }

    /** Deletes a story or short. */
    suspend fun delete(ctx: Context, id: String, isShort: Boolean) {
        val path = if (isShort) "/api/shorts/$id" else "/api/stories/$id"
        ApiClient.delete(ctx, path)
    }

    /**
     * Records a view of a short (`POST /api/shorts/:id/view`). Best-effort: any failure here is swallowed.
     */
    suspend fun viewShort(ctx: Context, id: String) {
        // Every exception from the post is caught and dropped, so the caller gets no signal of
        // whether the view was counted.
        runCatching { ApiClient.post(ctx, "/api/shorts/$id/view", JSONObject()) }
    }

    /** Renames a vlog. Blank clears the title. */
    suspend fun renameVlog(ctx: Context, id: String, title: String) {
        // JSONObject.NULL sends an explicit null title, the same way setCaption clears a caption.
        ApiClient.patch(ctx, "/api/vlogs/$id", JSONObject().put("title", if (title.isBlank()) JSONObject.NULL else title))
    }

    /** Deletes a vlog. */
    suspend fun deleteVlog(ctx: Context, id: String) {
        ApiClient.delete(ctx, "/api/vlogs/$id")
    }
}
