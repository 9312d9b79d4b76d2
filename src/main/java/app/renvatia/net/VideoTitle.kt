package app.renvatia.net

import java.time.Instant

data class VideoTitle(
    val show: MusicApi.Series?,
    val movies: List<MusicApi.Movie>,
) {

    val key: String get() = show?.let { "${it.id}" } ?: "${movies.first().id}"
    val title: String? get() = show?.title ?: movies.first().title
    val posterUrl: String? get() = show?.posterUrl ?: movies.first().posterUrl

    // 各条目中最新的加入时间；无法解析的时间按 0 计
    val addedAt: Long = movies.maxOfOrNull { runCatching { Instant.parse(it.addedAt).toEpochMilli() }.getOrDefault(0L) } ?: 0L
}
