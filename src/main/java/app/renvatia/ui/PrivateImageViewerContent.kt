/*
 * Renders the full-screen image viewer as a callable object: invoke() stacks a horizontal pager, a
 * back button and a page counter in one full-screen box. The pager state, image list and zoomed
 * flag are held by the caller and shared with each page. The pager and its pages stay in step
 * through the shared PagerState.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import app.renvatia.net.AdultApi

// Full-screen image viewer: a pager over the images with a close button and a page
// counter. While zoomed in, the pager's scrolling is off so panning the enlarged
// image does not change the page.
internal class PrivateImageViewerContent(
    private val pager: PagerState,
    private val images: List<AdultApi.File>,
private val onClose: () -> Unit, private val zoomed: MutableState<Boolean>,
) {
@Composable
operator fun invoke() {
Box(
        Modifier
            .fillMaxSize()
            .background(C.navy, RectangleShape)
            .adultTouch(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Reading zoomed.value during composition makes the pager recompose whenever the flag
        // flips. Keying pages by image id keeps each page's remembered state with its image if the
        // list is reordered.
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = !zoomed.value,
            key = { images[it].id },
        ) { index ->
            PrivateImageViewerPage(images, index, pager, zoomed)
        }
        // Declared after the pager, so it draws on top and gets taps before the pager does. Status
        // bar padding keeps it clear of the system bar.
        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(S.sm),
        ) {
            Icon(
                Icons.Default.ArrowBack,
                contentDescription = "Back",
                tint = C.onBlue,
            )
        }
        // currentPage is zero-based, so with five images the first page shows "1 / 5" and the last
        // shows "5 / 5".
        Text(
            text = "${pager.currentPage + 1} / ${images.size}",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(S.md),
            color = C.onBlue,
            style = Txt.sm,
        )
    }
}
}
