/*
 * Renders one row of a lazy list of torrent files, reading the file and the torrent's library
 * record and shared Compose state. It derives the card's name, size or saved text, download
 * progress and watch label, then fills the card's slots by mode: batch actions in batch mode,
 * per-file choice while editing, the overflow menu only when neither mode is on, and plan actions
 * whenever the record holds a plan for the file. The MutableState fields are passed down so the
 * child composables can write selections, dialog targets, the working count and errors back to the
 * shared state.
 */
package app.renvatia.torrent.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.torrent.TorrentFile
import app.renvatia.torrent.TorrentFiles
import app.renvatia.torrent.TorrentLibraryState
import app.renvatia.torrent.TorrentSnapshot
import kotlinx.coroutines.CoroutineScope

/**
 * One file row: the file card with its progress, watch status, plan actions and the per-file
 * overflow menu.
 */
internal class TorrentFileItem(
    private val items: List<TorrentFile>,
    private val item: TorrentSnapshot,
    private val batch: MutableState<Boolean>,
    private val editing: MutableState<Boolean>,
    private val batchFiles: MutableState<Set<Int>>,
    private val chosen: MutableState<Set<Int>>,
    private val ctx: Context,
    private val owner: String,
    private val uploads: List<app.renvatia.data.UploadJob>,
    private val working: Boolean,
    private val scope: CoroutineScope,
    private val onTransfers: () -> Unit,
    private val playerFile: MutableState<TorrentFile?>,
    private val finished: MutableState<Boolean>,
    private val player: MutableState<Pair<String, Int>?>,
    private val workingCount: MutableIntState,
    private val error: MutableState<String?>,
    private val saveChoice: MutableState<Pair<String, Set<Int>>?>,
    private val removeTorrent: MutableState<Boolean>,
    private val delete: MutableState<Pair<String, Set<Int>>?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The row position picks the entry, but library lookups below use f.index, the file's own
        // index in the torrent.
        val f = items[index]
        // Deleted files only keep a row while they are a saved, playable library entry.
        if (f.deleted &&
            (!TorrentLibraryState.saved(item.record, f.index) ||
                (!f.video && !f.audio))
        ) {
            // Returning emits nothing, so a skipped row takes no space in the list.
            return
        }
        val inBatch = batch.value
        val choosing = editing.value
        val playable = f.video || f.audio
        val watch = TorrentLibraryState.watch(item.record, f.index)
        val path = f.path
        // For "Show/S01/e1.mkv" this gives "e1.mkv"; a path without a slash is used whole.
        val fileName = path.substringAfterLast('/', missingDelimiterValue = path)
        val fileTail =
            if (f.deleted) {
                stringResource(R.string.mobile_torrentSaved)
            } else {
                "${bytes(f.downloaded)} / ${bytes(f.size)}"
            }
        // A bar appears only for a selected file that is still downloading; size > 0 keeps the
        // division defined, so 50 of 200 bytes gives 0.25, and null means no bar.
        val fileProgress =
            if (!f.deleted && !f.ready &&
                TorrentFiles.indexes(item.record.selected).contains(f.index) &&
                f.size > 0
            ) {
                f.downloaded.toFloat() / f.size
            } else {
                null
            }
        val watchLabel =
            if (playable) {
                stringResource(
                    when {
                        watch.watched -> R.string.mobile_torrentWatched
                        // Watched is checked first, so a finished file that still has a saved
                        // position reads as watched.
                        watch.positionMs > 0 -> R.string.mobile_torrentWatching
                        else -> R.string.mobile_torrentUnwatched
                    },
                )
            } else {
                null
            }

        TorrentFileCard(
            name = fileName,
            detail = fileTail,
            progress = fileProgress,
            extra = watchLabel,
            leading = when {
                // When batch mode and editing are both on, this branch fails on choosing and the
                // choice branch below wins.
                inBatch && !choosing && !f.deleted && playable ->
                    ({ BatchFileActions(f, batchFiles) })
                choosing && !f.deleted ->
                    ({ FileChoice(f, chosen) })
                else -> null
            },
            below = if (!choosing && !inBatch) {
                {
                    FileMenu(
                        ctx, owner, item, f, uploads, playable, watch, working,
                        scope, onTransfers, playerFile, finished, player,
                        workingCount, error, saveChoice, removeTorrent, delete,
                    )
                }
            } else {
                null
            },
            footer = if (TorrentLibraryState.plans(item.record).containsKey(f.index)) {
                {
                    PlanActions(
                        scope = scope, ctx = ctx, owner = owner, item = item, f = f,
                        workingCount = workingCount, error = error,
                    )
                }
            } else {
                null
            },
        )
    }
}
