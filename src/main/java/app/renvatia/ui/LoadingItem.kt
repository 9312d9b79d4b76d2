/*
 * Renders a small centred progress spinner in the given colour as a full-width row of a lazy list.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Spinner shown as a list item. */
private class LoadingItem(private val colour: Color) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The box takes the full width so Alignment.Center puts the spinner in the middle
        // horizontally, with S.md padding on every side.
        Box(Modifier.fillMaxWidth().padding(S.md), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(
                Modifier.size(20.dp), color = colour, strokeWidth = 2.dp)
        }
    }
}
