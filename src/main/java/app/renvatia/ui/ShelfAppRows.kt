/*
 * Lays out a shelf's apps as a grid four tiles wide, with one Row for each group of four. Every
 * tile gets the same group index.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class ShelfAppRows(val shelf: Shelf, val groupIndex: Int) {
    /**
     * As an operator invoke, an instance is called like a composable function from within a
     * column.
     */
    @Composable operator fun invoke(s: ColumnScope) {
        // chunked keeps the app order, so 10 apps make rows of 4, 4 and 2. An empty list draws no
        // rows.
        shelf.apps.chunked(4).forEach { rowAps ->
            Row(Modifier.fillMaxWidth().padding(horizontal = S.sm), verticalAlignment = Alignment.Top) {
                // Equal weights split the row into four cells of the same width.
                rowAps.forEach { AppTile(it, Modifier.weight(1f), groupIndex) }
                // Fill a short last row with empty cells so tiles keep the same width
                repeat(4 - rowAps.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
