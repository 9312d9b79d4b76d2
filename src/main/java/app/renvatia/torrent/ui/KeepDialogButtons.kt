/*
 * Renders a column of two buttons that each call prepare with the same captured video list, save
 * choice, target, name and shared state holders, differing only in the final boolean flag: true
 * for the first button, false for the second. All screen state arrives through the constructor, so
 * the class keeps none of its own. The MutableState and MutableIntState holders are handed to
 * prepare, which can write back into the screen through them. Both buttons share one enabled flag.
 */
package app.renvatia.torrent.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renvatia.torrent.TorrentFile
import app.renvatia.ui.TextButton
import kotlinx.coroutines.CoroutineScope

/** The two buttons that prepare a batch of the torrent's video files, one per `prepare` mode. */
internal class KeepDialogButtons(
    private val working: Boolean,
    private val single: TorrentFile?,
    private val typed: String,
    private val videos: List<TorrentFile>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val owner: String,
    private val batchFiles: MutableState<List<TorrentBatchFile>>,
    private val batch: MutableState<TorrentBatch?>,
    private val target: Pair<Boolean, String>,
    private val named: String,
    private val matches: MutableState<Boolean>,
    private val removeAfter: MutableState<Boolean>,
    private val saveChoice: MutableState<Pair<String, Set<Int>>?>,
    private val workingCount: MutableIntState,
    private val error: MutableState<String?>
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // The flag is recomputed from captured values on each composition; for example, working false,
    // single non-null and typed set to two spaces gives false, disabling both buttons.
    Column(
      modifier = Modifier,
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // A single file needs a typed name before it can be prepared.
      val enabled = !working && (single == null || typed.isNotBlank())
      TextButton(onClick = {
        prepare(videos, saveChoice, target, named, ctx, owner, batchFiles, batch, scope, workingCount, error, matches, removeAfter, true)
      }, enabled = enabled, content = KeepDialogLabels.keepRemove)
      // Takes the same arguments as the call above except the last flag, so a change to prepare's
      // parameters must be made in both calls.
      TextButton(onClick = {
        prepare(videos, saveChoice, target, named, ctx, owner, batchFiles, batch, scope, workingCount, error, matches, removeAfter, false)
      }, enabled = enabled, content = KeepDialogLabels.keepCopy)
    }
  }
}
