/*
 * Carries three separate start, pause and stop flags; no combination is excluded.
 */
package app.renvatia.torrent

data class TorrentControls(val start: Boolean, val pause: Boolean, val stop: Boolean)
