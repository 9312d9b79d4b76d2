package app.renvatia.net

import java.time.Instant

data class VideoTitle(
    val show: MusicApi.Series?,
    val movies: List<MusicApi.Movie>,
) {

    val key: String get() = show?.let { "${it.id}" } ?: "${movies.first().id}"
    val title: String get() = show?.title ?: movies.first().title
    val posterUrl: String? get() = show?.posterUrl ?: movies.first().posterUrl

    // 各条目中最新的加入时间；无法解析的时间按 0 计
    val addedAt: Long = movies.maxOfOrNull { runCatching { Instant.parse(it.addedAt).toEpochMilli() }.getOrDefault(0L) } ?: 0L
}

/**
 * The grid's titles: each series of [series] with its episodes among [movies] (by season and
 * episode), each other movie alone; the newest added first.
 */
fun videoCatalogue(movies: List<MusicApi.Movie>, series: List<MusicApi.Series>): List<VideoTitle> {
    val byId = series.associateBy { it.id }
    val (episodes, singles) = movies.distinctBy { it.id }.partition { it.seriesId in byId }
    val shows = episodes.groupBy { it.seriesId!! }.map { (id, eps) ->
        VideoTitle(byId.getValue(id), eps.sortedWith(compareBy({ it.season ?: 0 }, { it.episode ?: 0 })))
    }
    return (shows + singles.map { VideoTitle(null, listOf(it)) }).sortedByDescending { it.addedAt }
}
