/*
 * Shows the torrent library as a column with three parts: an empty-state picture and message when
 * there are no torrents, a chip bar that picks the active filter, and a lazy list of the torrents
 * that pass it. Picking a chip writes the shared filter state, and the next recomposition
 * recomputes which snapshots are visible. The selection, player, finished-file, working-count and
 * error states are handed unchanged to each TorrentLibraryItem. It must be invoked inside a
 * ColumnScope, because the list claims the remaining height through weight.
 */
package app.renvatia.torrent.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.torrent.TorrentFilter
import app.renvatia.torrent.TorrentLibraryState
import app.renvatia.torrent.TorrentSnapshot
import app.renvatia.ui.C
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.ChipBar
import app.renvatia.ui.kit.themedArt
import kotlinx.coroutines.CoroutineScope

/**
 * Holds one snapshot list and the caller-owned MutableState handles, so every row reads and writes
 * the same shared state.
 */
internal class TorrentLibraryColumn(
    private val list: List<TorrentSnapshot>,
    private val scope: CoroutineScope,
    private val ctx: android.content.Context,
    private val owner: String,
    private val working: Boolean,
    private val filter: MutableState<TorrentFilter>,
    private val selectedHash: MutableState<String?>,
    private val playerFile: MutableState<app.renvatia.torrent.TorrentFile?>,
    private val finished: MutableState<Boolean>,
    private val player: MutableState<Pair<String, Int>?>,
    private val workingCount: androidx.compose.runtime.MutableIntState,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // When the library is empty, the chip bar and the empty list still render below this
        // block.
        if (list.isEmpty()) Column(
            Modifier.fillMaxWidth().padding(S.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // themedArt may return null, in which case only the message appears.
            themedArt(R.drawable.game_torrent_v233)?.let {
                Image(
                    painterResource(it),
                    null,
                    Modifier.fillMaxWidth().height(180.dp).padding(top = S.md)
                )
            }
            Text(
                stringResource(R.string.mobile_torrentEmpty),
                Modifier.padding(S.md),
                color = C.muted,
                style = Txt.sm
            )
        }
        // associateWith keeps the declaration order of TorrentFilter.entries, so the chips follow
        // that order. The when covers every entry, so a new filter needs its own string here.
        val labels = TorrentFilter.entries.associateWith {
            stringResource(
                when (it) {
                    TorrentFilter.ALL -> R.string.mobile_playAll
                    TorrentFilter.DOWNLOADING -> R.string.mobile_torrentDownloading
                    TorrentFilter.READY -> R.string.mobile_torrentReady
                    TorrentFilter.WATCHED -> R.string.mobile_torrentWatched
                    TorrentFilter.SAVED -> R.string.mobile_torrentSaved
                },
            )
        }
        // ChipBar deals only in label text, so the picked chip is mapped back to a filter by
        // comparing labels. If two filters shared a label, the earlier entry would always win.
        ChipBar(
            options = labels.values.toList(),
            selected = labels.getValue(filter.value),
            onSelect = { picked ->
                filter.value = labels.entries.first { it.value == picked }.key
            },
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = S.sm),
        )
        // Filtering is redone on every recomposition, using the current filter value.
        val visible = list.filter { TorrentLibraryState.matches(filter.value, it) }
        // Shown only when the filter hides every torrent, which keeps it apart from the
        // empty-library state.
        if (visible.isEmpty() && list.isNotEmpty()) {
            Text(
                stringResource(R.string.mobile_torrentFilterEmpty),
                modifier = Modifier.padding(S.md),
                color = C.muted,
                style = Txt.sm,
            )
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(S.md, S.sm, S.md, S.sm),
            verticalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            // Rows are keyed by record.hash, so hashes must be unique in the list; this keeps each
            // row's state with its torrent when filtering reorders them.
            items(visible, key = { it.record.hash }) { snapshot ->
                TorrentLibraryItem(
                    snapshot,
                    selectedHash,
                    scope,
                    ctx,
                    owner,
                    working,
                    playerFile,
                    finished,
                    player,
                    workingCount,
                    error
                )
            }
        }
    }
}
