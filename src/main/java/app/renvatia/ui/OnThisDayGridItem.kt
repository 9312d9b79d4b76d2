/*
 * Renders one square, clickable cell of a lazy grid: a thumbnail filling the cell, with a year
 * label over its bottom-left corner. The class holds the entry list, the cell size and the open
 * callback, and the grid calls its invoke operator once per index.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.net.HomeApi

// Célula da grid de OnThisDayStrip: miniatura quadrada com o ano no canto inferior.
internal class OnThisDayGridItem(
    private val items: List<HomeApi.Entry>,
    private val thumb: Dp,
    private val onOpen: (HomeApi.Entry) -> Unit,
) {
    /**
     * The scope parameter is unused. The index selects the entry, so it must lie within items or
     * the lookup throws.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyGridItemScope, index: Int) {
        val e = items[index]
        Box(
            Modifier.size(thumb).clickable { onOpen(e) },
            contentAlignment = Alignment.TopStart,
        ) {
            Thumb(e.thumbUrl, Modifier.fillMaxSize())
            // The label is the first four characters of at. For example, "2019-05-01" gives
            // "2019", and a string shorter than four characters shows no label. The characters are
            // not checked to be digits.
            e.at.take(4).takeIf { it.length == 4 }?.let {
                // Declared after the thumbnail so it draws on top. The single line with no
                // wrapping keeps the label to one row.
                Text(
                    it,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .background(C.navy.copy(alpha = 0.7f), RectangleShape)
                        .padding(horizontal = 3.dp),
                    color = C.onBlue,
                    softWrap = false,
                    maxLines = 1,
                    style = Txt.xs,
                )
            }
        }
    }
}
