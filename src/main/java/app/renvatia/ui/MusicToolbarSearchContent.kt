/*
 * Lays out the inside of a search field: a fixed search glyph, then a flexible area where the
 * caller's input slot is drawn over a placeholder. The placeholder shows only while the query is
 * empty. The query passed in must be the text that the inner input edits, or the hint will stay
 * under the typed text.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun MusicToolbarSearchContent(
    query: String,
    searchLabel: String,
    inner: @Composable () -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
    ) {
        // The glyph is decorative, hence the null description; the placeholder and the input carry
        // the meaning.
        Icon(
            imageVector = Ink.search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = C.iconTone
        )
        // Weight 1 gives this area all the width left after the icon and spacing, so the
        // placeholder's one-line ellipsis cuts at that width.
        Box(
            modifier = Modifier.weight(1.0f),
            contentAlignment = Alignment.CenterStart
        ) {
            // Placeholder while nothing has been typed
            if (query.isEmpty()) {
                Text(
                    text = searchLabel,
                    style = Txt.sm,
                    color = C.textDim,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // Called after the placeholder so the input draws on top of it; both align to the
            // start, so typed text begins where the hint began.
            inner()
        }
    }
}
