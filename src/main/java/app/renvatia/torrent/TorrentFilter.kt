/*
 * The torrent library's filter chips.
 */
package app.renvatia.torrent

enum class TorrentFilter { ALL, DOWNLOADING, READY, WATCHED, SAVED }
