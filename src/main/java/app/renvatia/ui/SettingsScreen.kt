/*
 * Draws a card header row in Compose, placing a numbered marker ahead of a stacked title and
 * optional subtitle, all vertically centred in a full-width padded row.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Private to this file; sub defaults to null, which leaves the subtitle out.
 */
@Composable
private fun CardTitle(index: Int, title: String, sub: String? = null) {
    // Numbered mark followed by the title and an optional subtitle.
    Row(Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.sm), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The mark is emitted first, so with start arrangement it sits left of the text.
        Mark(index)
        Column(Modifier) {
            Text(title, color = C.ink, style = Txt.h3)
            // Only a non-null sub adds a second Text beneath the title.
            if (sub != null) Text(sub, color = C.muted, style = Txt.xs)
        }
    }
}
