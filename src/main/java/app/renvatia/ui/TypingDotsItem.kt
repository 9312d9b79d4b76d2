/*
 * Wraps the coloured TypingDots indicator as a lazy-list item that animates when it appears, moves
 * or leaves.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Three-dot typing indicator as a list item. */
internal class TypingDotsItem(private val colour: Color) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // animateItem belongs to LazyItemScope, hence the with(scope) wrapper.
        Box(with(scope) { Modifier.animateItem() }, contentAlignment = Alignment.TopStart) {
            TypingDots(colour)
        }
    }
}
