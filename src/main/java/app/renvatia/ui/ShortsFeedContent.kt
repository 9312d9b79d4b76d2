/*
 * Draws the feed as a scrolling list of rows, one per short in feedState, packaged as a composable
 * function object so it can be passed wherever composable content is expected. The list and the
 * pager share one PagerState: each row reads its current page to place the play icon and scrolls
 * it when pressed. Reading feedState.value during composition makes the list recompose whenever a
 * new list is assigned.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renvatia.net.LocalDay
import app.renvatia.net.StoriesApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Vertical thumbnail list of the feed. Tapping a row scrolls the pager to
 *  that short; the row of the current page shows a play icon. */
private class ShortsFeedContent(
    private val scope: CoroutineScope,
    private val pager: PagerState,
    private val ctx: Context,
    private val feedState: MutableState<List<StoriesApi.Short>>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(C.surface)
                .padding(S.md),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            // Rows are keyed by short id so each keeps its item state when the list changes;
            // duplicate ids would make LazyColumn throw.
            items(count = feedState.value.size, key = { feedState.value[it].id }) { idx ->
                val s = feedState.value[idx]
                Row(
                    Modifier.fillMaxWidth()
                        .pressable { scope.launch { pager.scrollToPage(idx) } }
                        .padding(S.sm),
                    horizontalArrangement = Arrangement.spacedBy(S.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RemoteThumb(s.thumbUrl, Modifier.width(68.dp).height(96.dp))
                    Column(Modifier.weight(1f)) {
                        // A null or blank caption falls back to the day text built from takenAt.
                        Text(s.caption?.ifBlank { null } ?: LocalDay.of(ctx, s.takenAt),
                            color = C.ink, style = Txt.sm)
                        val d = s.durationMs
                        // Minutes are not wrapped into hours and seconds wrap at 60: 125400 ms
                        // gives 2:05, and 3700000 ms gives 61:40.
                        Text(if (d != null) "%d:%02d".format(d / 60000, (d / 1000) % 60) else "\u2014",
                            color = C.muted, style = Txt.xs)
                        // Because currentPage is read here, the icon moves to another row whenever
                        // the pager's page changes.
                        if (idx == pager.currentPage) Icon(Ink.play, null, tint = C.iconTone)
                    }
                }
            }
        }
    }
}
