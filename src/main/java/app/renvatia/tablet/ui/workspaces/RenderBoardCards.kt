/*
 * Draws one cell of a lazy staggered grid: the card at index in cards, inside a box that fills the
 * item width, applies chunky at 20.dp and then 12.dp padding, and pins the content to the
 * top-start corner.
 */
package app.renvatia.tablet.ui.workspaces

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.renvatia.ui.WorkspaceCard
import app.renvatia.ui.kit.chunky

internal class RenderBoardCards(
    @JvmField
    internal val cards: List<WorkspaceCard>
) {
    @Composable
    operator fun invoke(
        lazyStaggeredItemScope: LazyStaggeredGridItemScope,
        index: Int
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().chunky(20.dp).padding(12.dp),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false
        ) {
            // index must lie within cards, or this throws IndexOutOfBoundsException.
            cards[index].content()
        }
    }
}
