/*
 * A torrent file's plan for keeping it in the library: the upload parts enqueued for it, and
 * whether all of them are enqueued (ready) so the local copy may go once they are uploaded.
 */
package app.renvatia.torrent

data class TorrentKeepPlan(val ready: Boolean, val parts: List<TorrentKeepPart>)
