/*
 * Groups immutable value types nested in MusicApi: a series record with cast, crew and seasons, a
 * shared news summary, subtitle file descriptors and scored similar songs, with no behaviour
 * beyond the generated equals, hashCode, copy and toString.
 */
package app.renvatia.net

/**
 * Nested data types for series, shared news, similar songs and subtitles.
 *
 * Also uses the nested types NewsCategory, Person and Season.
 */
class MusicApi {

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

}
