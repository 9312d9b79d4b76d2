/*
 * Shows a full-screen map of story pins over a solid background. Clearing mapFor hides the
 * overlay, which happens both on a pin tap and on the close chip.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import app.renvatia.map.StoriesPinMap
import app.renvatia.net.StoriesApi

/** Full-screen map of the given pins; tapping a pin closes the map and opens that story. */
@Composable
internal fun JustifiedGalleryPinOverlay(
    pins: List<StoriesApi.StoryPin>,
    stories: List<StoriesApi.Story>,
    onOpen: (Int) -> Unit,
    mapFor: MutableState<String?>,
) {
    Box(Modifier.fillMaxSize().background(C.bg, RectangleShape)) {
        StoriesPinMap(
            pins,
            { pin ->
                val i = stories.indexOfFirst { it.id == pin.id }
                // A pin whose story is not in the list is ignored, and the map stays open.
                if (i >= 0) {
                    // The map is closed before the story is opened.
                    mapFor.value = null
                    onOpen(i)
                }
            },
            Modifier.fillMaxSize(),
        )
        // Close button on a surface chip.
        Text(
            text = "✕",
            style = Txt.lg,
            color = C.ink,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(S.md)
                .background(C.surface, RectangleShape)
                .pressable { mapFor.value = null }
                .padding(horizontal = S.md, vertical = S.xs),
        )
    }
}
