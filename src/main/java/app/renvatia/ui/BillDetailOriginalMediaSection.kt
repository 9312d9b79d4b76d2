/*
 * Shows the original media full-screen in a column: a close button on top, with the media view
 * under it taking the remaining height. The viewer does not close itself. Its button only sets the
 * caller-owned original state to null, and the caller decides what happens next.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.ui.kit.GameButton

/** Full-screen viewer for the original media, with a close button that clears [original]. */
@Composable
private fun OriginalMedia(id: String, url: String, original: MutableState<String?>) {
    // The background comes before the padding, so the padded border is painted too and the viewer
    // is fully opaque.
    Column(
        Modifier.fillMaxSize()
            .background(C.bg, RectangleShape)
            .padding(S.md),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // The column is top-start aligned, so the 48dp close button sits in the top-left corner,
        // and the weighted media view below gets the rest of the height.
        GameButton( icon = Ph.x, height = 48.dp,
            onClick = { original.value = null },
        )
        // Fill the rest of the viewer.
        OriginalMediaView(id, url, modifier = Modifier.fillMaxWidth().weight(1f))
    }
}
