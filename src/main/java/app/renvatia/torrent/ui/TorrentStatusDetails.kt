/*
 * Turns one TorrentSnapshot into a TorrentStatusCard of name, progress and four labelled rows,
 * plus an optional error and notice; the size row counts only the files in wanted.
 */
package app.renvatia.torrent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.torrent.TorrentFile
import app.renvatia.torrent.TorrentSnapshot

@Composable
internal fun LazyItemScope.TorrentStatusDetails(
    item: TorrentSnapshot,
    wanted: List<TorrentFile>,
    downloading: Boolean,
) {
    TorrentStatusCard(
        name = item.record.name,
        progress = item.progress,
        facts =
            listOf(
                stringResource(R.string.mobile_torrentStatus) to item.record.state.state(),
                stringResource(R.string.mobile_torrentSize) to
                    if (wanted.isEmpty()) {
                        "–"
                    } else {
                        "${bytes(wanted.sumOf { it.downloaded })} / ${bytes(wanted.sumOf { it.size })}"
                    },
                stringResource(R.string.mobile_torrentSpeed) to
                    "↓ ${bytes(item.downRate)}/s · ↑ ${bytes(item.upRate)}/s",
                stringResource(R.string.mobile_torrentPeers) to item.peers.toString(),
            ),
        error =
            item.error?.let {
                stringResource(
                    when (it) {
                        "torrent_wifi" -> R.string.mobile_torrentWifi
                        "torrent_space" -> R.string.mobile_torrentSpace
                        else -> R.string.common_error
                    },
                )
            },
        hint =
            if (downloading && item.peers == 0) {
                stringResource(R.string.mobile_torrentNoPeers)
            } else {
                null
            },
    )
}
