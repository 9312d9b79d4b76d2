/*
 * Shows one trip photo full screen on black, with previous/next arrows and a 1-based counter along
 * the bottom and a close button at the top end. The caller owns the current index: the arrows only
 * report the wanted index through onIndex, so the caller must store it and recompose for the photo
 * to change.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import app.renvatia.net.TripApi
import app.renvatia.ui.kit.SmallButton

@Composable
internal fun NativeTripPhotoViewer(
    photos: List<TripApi.Photo>,
    index: Int,
    onClose: () -> Unit,
    onIndex: (Int) -> Unit,
) {
    // An index outside the list, including any index on an empty list, draws nothing at all.
    val photo = photos.getOrNull(index) ?: return
    Box(
        Modifier.fillMaxSize().background(Color.Black).testTag("trip-photo-viewer"),
    ) {
        // Full-size image when available, thumbnail otherwise
        RemoteThumb(photo.fullUrl ?: photo.thumbUrl, Modifier.fillMaxSize(), ContentScale.Fit)
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(S.md),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrows are disabled at the ends, so onIndex only receives values within
            // 0..lastIndex. For example, with 5 photos at index 4 the counter reads 5/5 and the
            // next arrow is off.
            SmallButton("←", { onIndex(index - 1) }, enabled = index > 0)
            Text("${index + 1}/${photos.size}", color = Color.White, style = Txt.sm)
            SmallButton("→", { onIndex(index + 1) }, enabled = index < photos.lastIndex)
        }
        SmallButton("✕", onClose, Modifier.align(Alignment.TopEnd).padding(S.md))
    }
}
