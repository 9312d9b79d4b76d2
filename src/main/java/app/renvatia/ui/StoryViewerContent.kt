/*
 * Lays out the full-screen story viewer: a tinted backdrop with a drag handler for dismissal, a
 * pager of story pages that follows and shrinks with the drag, and a fading overlay above the
 * current page. Drag offset, zoom and chrome visibility live in caller-owned MutableState, so the
 * handler, pager and overlay react to the same values on each recomposition.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope

@Composable
private fun StoryViewerContent(
    onClose: () -> Unit,
    vertical: Boolean,
    dragY: MutableState<Float>,
    zoomed: MutableState<Boolean>,
    items: List<ViewerItem>,
    pager: PagerState,
    imeUp: Boolean,
    focus: FocusManager,
    chrome: MutableState<Boolean>,
    sharedBy: String?,
    ctx: Context,
    readOnly: Boolean,
    note: MutableState<String>,
    scope: CoroutineScope,
    onChanged: () -> Unit,
    chatOpen: MutableState<Boolean>,
    captionOpen: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
) {
    // The backdrop fades out as the page is dragged away, but never below 30 %.
    val dragScale = (1f - abs(dragY.value) / 900f).coerceIn(0.3f, 1f)
    // With dragY at 450 px the backdrop alpha is 0.5; from 630 px on it stays at the 0.3 floor.
    Box(
        Modifier
            .fillMaxSize()
            .background(C.stage.copy(alpha = dragScale), RectangleShape)
            .pointerInput(Unit) {
                // Keyed on Unit, the handler starts once instead of restarting on recomposition;
                // dragY and zoomed are passed as state holders, so it works on their current
                // values.
                storyViewerDrag(dragY, vertical, onClose, zoomed)
            },
        contentAlignment = Alignment.TopStart,
    ) {
        val pageContent: @Composable (Int) -> Unit = { index ->
            storyPage(items, pager, zoomed, imeUp, focus, chrome)(index)
        }
        // The page follows the finger through translationY and shrinks slightly, for example to
        // 0.9 of its size at a 600 px drag.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer(
                    translationY = dragY.value,
                    scaleX = 1f - (abs(dragY.value) / 6000f),
                    scaleY = 1f - (abs(dragY.value) / 6000f),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            if (vertical) {
                VerticalPager(state = pager, modifier = Modifier.fillMaxSize()) { pageContent(it) }
            } else {
                // While zoomed, swipes stay with the zoomed page instead of turning pages; one
                // extra page on each side stays composed.
                HorizontalPager(
                    state = pager, modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = 1,
                    userScrollEnabled = !zoomed.value,
                ) { pageContent(it) }
            }
        }
        // Requires items to cover every pager index, since this lookup throws on an out-of-range
        // page.
        val item = items[pager.currentPage]
        // Any nonzero drag fades the overlay out, and it returns only when dragY is back at
        // exactly 0 with chrome on.
        AnimatedVisibility(
            visible = chrome.value && dragY.value == 0f,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            storyViewerOverlay(
                onClose, item, items, pager, sharedBy, ctx,
                readOnly, note,
                scope, onChanged, chatOpen, captionOpen, deleteOpen,
            )
        }
    }
}
