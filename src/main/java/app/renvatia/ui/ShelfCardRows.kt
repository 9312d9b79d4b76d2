/*
 * Lays out a shelf's apps two per row, one Row for each pair. Every AppTile gets the same group
 * index.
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

class ShelfCardRows(val shelf: Shelf, val groupIndex: Int) {
    /**
     * As an operator invoke, an instance is called like a composable function from within a
     * column.
     */
    @Composable operator fun invoke(s: ColumnScope) {
        // chunked keeps the order, so 5 apps make rows of 2, 2 and 1. An empty list draws no rows.
        shelf.apps.chunked(2).forEach { rowAps ->
            Row(Modifier.fillMaxWidth().padding(horizontal = S.sm), verticalAlignment = Alignment.Top) {
                // Equal weights give each tile half the row's width.
                rowAps.forEach { AppTile(it, Modifier.weight(1f), groupIndex) }
                // Fill a short last row with empty cells so tiles keep the same width
                repeat(2 - rowAps.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
