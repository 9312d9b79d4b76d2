/*
 * Renders one clickable thumbnail of a horizontal lazy row, with a year label over its bottom-left
 * corner. The row calls invoke once per index, using the captured entry list, height and open
 * callback. Unlike the square grid cell, each item keeps a fixed height while its width scales
 * with the entry's aspect ratio, so items in one row can differ in width.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.net.HomeApi

// Item da faixa horizontal de OnThisDayStrip.
internal class OnThisDayLazyItem(
    private val items: List<HomeApi.Entry>,
    private val thumb: Dp,
    private val onOpen: (HomeApi.Entry) -> Unit,
) {
    /**
     * The scope parameter is unused. The index selects the entry and must lie within items or the
     * lookup throws.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, index: Int) {
        val e = items[index]
        // Largura segue a razão vinda da API (1 se ausente ou não positiva),
        // limitada a 0.5..2 vezes a altura.
        val ratio = (e.ratio?.takeIf { it > 0 } ?: 1.0).coerceIn(0.5, 2.0).toFloat()
        // Example: with thumb 80.dp, a ratio of 3.0 clamps to 2 and gives 160.dp wide. A ratio of
        // 0.2 clamps to 0.5 and gives 40.dp. A null or -1 ratio gives 80.dp.
        Box(
            Modifier
                .height(thumb)
                .width(thumb * ratio)
                .clickable { onOpen(e) },
            contentAlignment = Alignment.TopStart,
        ) {
            // The thumbnail fills the box, so its drawn shape follows the computed width rather
            // than a square.
            Thumb(e.thumbUrl, Modifier.fillMaxSize())
            // The year comes from the first four characters of at. For example, "1987-03-12" gives
            // "1987", and a shorter string shows no label.
            e.at.take(4).takeIf { it.length == 4 }?.let {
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
