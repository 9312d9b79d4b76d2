/*
 * Fills the screen with the bill's original receipt under a close button. Closing sets the shared
 * original state to null. The body chooses a viewer by whether the draft holds a receiptUri:
 * Coil's AsyncImage loads url directly, and otherwise OriginalMediaView gets both id and url.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.ui.kit.GameButton

import coil.compose.AsyncImage

/** Full-screen preview of the bill's original receipt with a close button. */
private class BillFormOriginalPreview(
    private val draft: BillDraft,
    private val url: String,
    private val id: String,
    private val original: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // fillMaxSize with a C.bg background covers whatever lies beneath this preview.
        Column(Modifier.fillMaxSize().background(C.bg, RectangleShape).padding(S.md)) {
            // The button's only effect is to write null into original.
            GameButton(
                stringResource(R.string.common_close),
                icon = Ph.x,
                height = 48.dp,
                onClick = { original.value = null },
            )
            // A non-null receiptUri selects the image branch; a null one falls through to
            // OriginalMediaView.
            if (draft.receiptUri != null) {
                // weight(1f) gives the image all the height left under the button, and
                // ContentScale.Fit keeps the whole receipt visible without cropping.
                AsyncImage(model = url, contentDescription = null,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Takes the same remaining height through weight(1f), so both branches fill the
                // same area.
                OriginalMediaView(id, url, modifier = Modifier.fillMaxWidth().weight(1f))
            }
        }
    }
}
