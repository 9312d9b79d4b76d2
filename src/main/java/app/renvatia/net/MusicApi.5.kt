/*
 * Describes one catalog entry, a movie or TV episode, as an immutable value nested in MusicApi. A
 * fixed core of identity, playback and visibility fields is always required, while the extras, TV
 * and shelf fields are optional and default to empty or null.
 */
package app.renvatia.net

/**
 * Because every field after tags has a default, a Movie can be built from the core fields alone.
 * hasDetails is recomputed from tmdbId on each read, so an entry built without tmdbId reports
 * false. It turns true only in a data-class copy that supplies a non-null tmdbId, for example
 * tmdbId = 603.
 */
class MusicApi {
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

}
