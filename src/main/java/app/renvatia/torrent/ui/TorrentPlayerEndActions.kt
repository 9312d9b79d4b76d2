/*
 * Renders up to three actions for the playing file, and each one writes caller-owned state rather
 * than doing the work here. current pairs a torrent hash with a file index, and that pair keys
 * every write. NEXT hands off to next, FINISH GAME fills save, and REMOVE GAME fills manage. Which
 * buttons appear depends on where at falls in videos and on whether local is present and ready.
 */
package app.renvatia.torrent.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import android.content.Context

import app.renvatia.torrent.TorrentFile
import app.renvatia.torrent.TorrentLibraryState
import app.renvatia.torrent.TorrentSnapshot
import app.renvatia.ui.TextButton

import kotlinx.coroutines.CoroutineScope

/** Actions for the open file: NEXT moves on to the following video, FINISH GAME offers
 *  to save the current file, REMOVE GAME arms deletion of the torrent. */
@Composable
fun TorrentPlayerEndActions(
    at: Int,
    videos: List<TorrentFile>,
    current: Pair<String, Int>,
    scope: CoroutineScope,
    ctx: Context,
    owner: String,
    local: TorrentFile?,
    list: List<TorrentSnapshot>,
    playerFile: MutableState<TorrentFile?>,
    finished: MutableState<Boolean>,
    player: MutableState<Pair<String, Int>?>,
    workingCount: MutableIntState,
    error: MutableState<String?>,
    save: MutableState<Pair<String, Set<Int>>?>,
    removeTorrent: MutableState<Boolean>,
    manage: MutableState<Pair<String, Set<Int>>?>,
) {
    Column {
        // The range stops before the last index: with three videos NEXT shows for at 0 or 1 only,
        // and an empty list or an at of -1 hides it.
        if (at in (0 until videos.lastIndex)) {
            TextButton(
                onClick = {
                    next(current, videos, ctx, owner, playerFile, finished, player, scope, workingCount, error, at + 1)
                },
            ) { Text("NEXT") }
        }
        // Saving needs a non-null local file that reports ready, and it records just the current
        // file's index under the hash.
        if (local != null && local.ready) {
            TextButton(
                onClick = {
                    save.value = current.first to setOf(current.second)
                    finished.value = false
                },
            ) { Text("FINISH GAME") }
        }
        // Removal clears player, playerFile and finished first, and it requires list to hold a
        // snapshot whose record.hash equals current.first, because first throws otherwise.
        if (local != null) {
            TextButton(
                onClick = {
                    finished.value = false
                    player.value = null
                    playerFile.value = null
                    removeTorrent.value = false
                    // Arm the deletion with the current file and its companion files.
                    val key = current.first
                    val snap = list.first { it.record.hash == current.first }
                    manage.value = key to TorrentLibraryState.companions(snap.files, setOf(current.second))
                },
            ) { Text("REMOVE GAME") }
        }
    }
}
