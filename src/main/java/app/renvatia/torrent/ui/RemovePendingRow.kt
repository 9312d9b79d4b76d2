/*
 * Shows a notice that removal of this torrent file is pending, with a cancel button beside it. The
 * row holds no state of its own. Pressing cancel forwards every constructor value to
 * cancelRemovePending.
 */
package app.renvatia.torrent.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.torrent.TorrentFile
import app.renvatia.torrent.TorrentSnapshot
import app.renvatia.ui.C
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.SmallButton
import kotlinx.coroutines.CoroutineScope

internal class RemovePendingRow(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val owner: String,
    private val item: TorrentSnapshot,
    private val f: TorrentFile,
    private val workingCount: MutableIntState,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // Items are spaced by S.sm and centred vertically, so the small button lines up with the
        // single line of text.
        Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the notice take all width left over after the button.
            Text(stringResource(R.string.mobile_torrentRemovePending), color = C.muted, style = Txt.xs, modifier = Modifier.weight(1f))
            // The click lambda is built on each composition and only calls cancelRemovePending
            // when pressed.
            SmallButton(stringResource(R.string.common_cancel), {
                cancelRemovePending(owner, item, f, scope, ctx, workingCount, error)
            })
        }
    }
}
