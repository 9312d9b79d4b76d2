/*
 * Lists headings as a padded column of blue text, each pair giving a nesting level and the text to
 * show.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.ShelfScreenHeadings(headings: List<Pair<Int, String>>) {
    Column(
        modifier = Modifier.padding(horizontal = S.md).padding(bottom = S.md),
    ) {
        // Each heading is indented by its level; level 1 uses the larger style.
        for ((level, text) in headings) {
            // Start padding grows by 12dp per level past the first, so level 1 gets 0dp and level
            // 3 gets 24dp; levels are expected to start at 1.
            Text(
                text = text,
                modifier = Modifier.padding(start = (12 * (level - 1)).dp, top = 2.dp),
                color = C.blueText,
                style = if (level == 1) Txt.sm else Txt.xs,
            )
        }
    }
}
