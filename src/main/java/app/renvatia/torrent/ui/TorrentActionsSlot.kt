/*
 * Builds the action row for one file of a torrent snapshot and passes it to TorrentFileActions.
 * The row has a play or continue action and a keep action for media files, plus a delete action
 * for every file. The composable only decides labels and enabled flags from the snapshot, the
 * upload list and the watch position. The shared mutable states and the scope are handed unchanged
 * to openTorrentFile, queueUpload and deleteTorrentFile when an action fires.
 */
package app.renvatia.torrent.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.data.UploadJob
import app.renvatia.torrent.TorrentFile
import app.renvatia.torrent.TorrentFiles
import app.renvatia.torrent.TorrentLibraryState
import app.renvatia.torrent.TorrentSnapshot
import app.renvatia.torrent.TorrentWatch
import app.renvatia.ui.Ink
import org.json.JSONObject
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class TorrentActionsSlot(
    private val ctx: Context,
    private val owner: String,
    private val item: TorrentSnapshot,
    private val f: TorrentFile,
    private val uploads: List<UploadJob>,
    private val media: Boolean,
    private val watch: TorrentWatch,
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
    private val delete: MutableState<Pair<String, Set<Int>>?>
) {
    @Composable
    operator fun invoke() {
        // Rebuilds this file's on-disk URI under filesDir/torrent/<owner key>/<hash>, so it can be
        // matched against upload jobs by exact string.
        val local = Uri.fromFile(
            TorrentFiles.resolve(
                File(ctx.filesDir, "torrent/${TorrentFiles.ownerKey(owner)}/${item.record.hash}"),
                f.path
            )
        ).toString()
        // Null when no upload job points at this file.
        val up = uploads.firstOrNull { it.uri == local }
        // The file counts as kept when the record's library JSON has a key equal to its index, so
        // index 3 needs key "3".
        val kept = JSONObject(item.record.libraryJson).has(f.index.toString())
        // Play is allowed once the file is ready or already saved in the library. The label
        // switches to continue when the watch position is above zero.
        val primary: TorrentAction? = if (media) TorrentAction(
            if (watch.positionMs > 0) stringResource(R.string.mobile_torrentContinue) else stringResource(R.string.mobile_torrentPlay),
            Ink.play,
            primary = true,
            enabled = (f.ready || TorrentLibraryState.saved(item.record, f.index)) && !working
        ) { openTorrentFile(item, f, ctx, owner, playerFile, finished, player, scope, workingCount, error) } else null
        // The label order is kept, then queued (an upload exists that is neither failed nor
        // paused), then plain keep. Unlike play, keep needs the file to be ready.
        val keep: TorrentAction? = if (media) TorrentAction(
            if (kept) stringResource(R.string.mobile_torrentKept)
            else if (up != null && up.state !in setOf("failed", "paused")) stringResource(R.string.mobile_torrentKeepQueued)
            else stringResource(R.string.mobile_torrentKeep),
            Ink.upload,
            enabled = f.ready && !working
        ) { queueUpload(up, onTransfers, item, f, saveChoice) } else null
        // Non-media files get null for both primary and keep, so only delete remains.
        TorrentFileActions(
            primary,
            keep,
            TorrentAction(stringResource(R.string.mobile_torrentDeleteShort), null, danger = true, enabled = !working && !f.deleted) {
                deleteTorrentFile(item, f, removeTorrent, delete)
            }
        )
    }
}
