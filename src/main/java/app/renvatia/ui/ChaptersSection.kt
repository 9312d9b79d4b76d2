/*
 * Draws the chapters band: a heading and a horizontal scrolling row with one item per chapter. The
 * chapter list comes from a caller-owned MutableState, so replacing that list recomposes the row.
 * The heading action and every row item share the same onOpenLife callback.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi

/** Chapters heading and horizontal chapter row. */
class ChaptersSection(
    private val onOpenLife: (HomeApi.Chapter) -> Unit,
    private val chaptersDelegate: MutableState<List<HomeApi.Chapter>>,
) {
    /**
     * Reading through the delegate inside invoke subscribes this composable to changes in the
     * caller's chapter list.
     */
    private var chapters by chaptersDelegate

    @Composable
    operator fun ColumnScope.invoke() {
            BandHeading("chapters", stringResource(R.string.chronicles_title), stringResource(R.string.mobile_hmChapters)) {
                ChaptersHeadingLambda { chapters.firstOrNull()?.let(onOpenLife) }
            }
            LazyRow(
                modifier = Modifier.padding(horizontal = S.md),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
            ) {
                // Each item is keyed by chapter id, so its state follows the chapter when the list
                // reorders. LazyRow rejects duplicate keys, so ids must be unique.
                items(chapters, key = { it.id }) { chapter ->
                    ChapterRowItem(chapter, onOpenLife)
                }
            }
            // Adds a fixed gap below the row so the next band does not sit directly against the
            // chapters.
            Spacer(Modifier.height(S.md))
    }
}
