/*
 * Shows the selected-file count and three actions over that selection: select all, keep and
 * delete. All state lives in caller-owned MutableState delegates. Taps write the torrent hash with
 * file indices into save or delete for the caller to act on. Keep and delete stay disabled while
 * working is true.
 */
package app.renvatia.torrent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.torrent.TorrentFile
import app.renvatia.torrent.TorrentLibraryState
import app.renvatia.torrent.TorrentSnapshot
import app.renvatia.ui.C
import app.renvatia.ui.Ink
import app.renvatia.ui.S
import app.renvatia.ui.Txt

@Composable
internal fun LazyItemScope.TorrentDetailActions(
    item: TorrentSnapshot,
    working: Boolean,
    batchFilesDelegate: MutableState<Set<Int>>,
    saveChoiceDelegate: MutableState<Pair<String, Set<Int>>?>,
    deleteDelegate: MutableState<Pair<String, Set<Int>>?>,
    removeTorrentDelegate: MutableState<Boolean>,
) {
    // These delegated vars read and write the caller's states, so assignments in the click
    // handlers reach the caller directly.
    var save: Pair<String, Set<Int>>? by saveChoiceDelegate
    var delete: Pair<String, Set<Int>>? by deleteDelegate
    var removeTorrent: Boolean by removeTorrentDelegate
    var batchFiles: Set<Int> by batchFilesDelegate
    Column(verticalArrangement = Arrangement.spacedBy(S.xs)) {
        Text(
            text = stringResource(R.string.mobile_torrentSelection, batchFiles.size.toString()),
            color = C.muted,
            style = Txt.xs,
        )
        TorrentActionGrid(
            listOf(
                TorrentAction(
                    label = stringResource(R.string.mobile_torrentSelectAll),
                    icon = Ink.check,
                    onClick = { batchFiles = item.files.filter { !it.deleted && (it.video || it.audio) }.map(TorrentFile::index).toSet() },
                ),
                TorrentAction(
                    primary = true,
                    label = stringResource(R.string.mobile_torrentKeep),
                    icon = Ink.upload,
                    enabled = !working && batchFiles.isNotEmpty() && item.files.filter { it.index in batchFiles }.all(TorrentFile::ready),
                    onClick = { save = item.record.hash to batchFiles },
                ),
                TorrentAction(
                    danger = true,
                    label = stringResource(R.string.mobile_torrentDeleteShort),
                    icon = Ink.delete,
                    enabled = !working && batchFiles.isNotEmpty(),
                    onClick = {
                        removeTorrent = false
                        delete = item.record.hash to TorrentLibraryState.companions(item.files, batchFiles)
                    },
                ),
            ),
        )
    }
}
