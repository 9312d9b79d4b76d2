/*
 * Builds the body of a torrent detail column: a muted placeholder when no snapshot is given,
 * otherwise a lazy list with status, actions and seeding sections, optional batch or start
 * sections, and one row per file. The many MutableState parameters are passed straight to child
 * composables, so they can flip shared flags, the working counter and the error text without this
 * function reading most of them. Only the file selection and selection mode are held here,
 * remembered per torrent so they reset when that torrent changes.
 */
package app.renvatia.torrent.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.data.UploadJob
import app.renvatia.torrent.TorrentFile
import app.renvatia.torrent.TorrentFiles
import app.renvatia.torrent.TorrentSnapshot
import app.renvatia.ui.C
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import kotlinx.coroutines.CoroutineScope

/** Torrent overview data, command actions, seeding controls, and selectable file rows. */
fun TorrentDetailsContent(
    item: TorrentSnapshot?,
    scope: CoroutineScope,
    context: Context,
    owner: String,
    batch: MutableState<Boolean>,
    working: Boolean,
    batchFiles: MutableState<Set<Int>>,
    uploads: List<UploadJob>,
    onTransfers: () -> Unit,
    workingCount: MutableIntState,
    error: MutableState<String?>,
    removeTorrent: MutableState<Boolean>,
    delete: MutableState<Pair<String, Set<Int>>?>,
    saveChoice: MutableState<Pair<String, Set<Int>>?>,
    playerFile: MutableState<TorrentFile?>,
    finished: MutableState<Boolean>,
    player: MutableState<Pair<String, Int>?>,
): @Composable ColumnScope.() -> Unit = {
    if (item == null) {
        Text(
            stringResource(R.string.mobile_tabletNoSelection),
            Modifier.padding(S.md),
            color = C.muted,
            style = Txt.sm,
        )
    } else {
        val snapshot = item
        val key = snapshot.record.hash
        // The file count is used only as a remember key, so the default selection is rebuilt when
        // the list changes size, for example growing from 0 to 12 files.
        val salt = snapshot.files.size
        // Falls back to all playable, non-deleted files when nothing is selected yet.
        val select = remember(key, salt) {
            mutableStateOf(
                TorrentFiles.indexes(snapshot.record.selected)
                    .ifEmpty { snapshot.files.filter { it.audio || it.video || it.subtitle }.filterNot(TorrentFile::deleted).map(TorrentFile::index).toSet() },
            )
        }
        // Starts true only in the "select" state; a user toggle lasts until the record state
        // changes and the value is rebuilt.
        val selectionMode = remember(key, snapshot.record.state) {
            mutableStateOf(snapshot.record.state == "select")
        }
        val files = snapshot.files
        // Reads the committed selection from the record rather than the local select state, so the
        // status shows what is stored, minus deleted files.
        val selectedFiles = files.filter { it.index in TorrentFiles.indexes(snapshot.record.selected) && !it.deleted }
        val active = snapshot.record.state == "downloading" || snapshot.record.state == "metadata"

        LazyColumn(
            modifier = with(this) { Modifier.weight(1f) },
            contentPadding = PaddingValues(S.md), verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            item(key = "status") {
                TorrentStatusDetails(snapshot, selectedFiles, active)
            }
            item(key = "actions") {
                TorrentActions(selectionMode, active, scope, context, owner, snapshot, working, batch, batchFiles, workingCount, error, removeTorrent, delete)
            }
            item(key = "seed") {
                TorrentSeed(snapshot, scope, context, owner, workingCount, error)
            }
            // The batch and start sections never appear together, because batch is hidden while
            // selection mode is on.
            if (batch.value && !selectionMode.value) {
                item(key = "batch") {
                    TorrentDetailActions(snapshot, working, batchFiles, saveChoice, delete, removeTorrent)
                }
            }
            if (selectionMode.value) {
                item(key = "start") {
                    TorrentStart(scope, context, owner, snapshot, select, workingCount, error)
                }
            }
            // Rows are keyed by file index rather than position, so each index must be unique or
            // LazyColumn rejects the duplicate keys.
            items(files.size, key = { files[it].index }) { i ->
                TorrentFileItem(files, snapshot, batch, selectionMode, batchFiles, select, context, owner, uploads, working, scope, onTransfers, playerFile, finished, player, workingCount, error, saveChoice, removeTorrent, delete)(this, i)
            }
        }
    }
}
