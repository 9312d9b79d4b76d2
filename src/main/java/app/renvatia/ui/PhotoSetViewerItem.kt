/*
 * Builds the item lambda for a lazy grid that shows each photo of a shared view as a square,
 * cropped thumbnail, found by its position in view.photos. The caller owns three pieces of state:
 * picked holds the selected file ids, opened receives the index of the photo to open, and saved
 * lists the ids already saved. Because picked and saved are read inside the composable, each cell
 * redraws whenever the caller replaces those sets. Each index passed in must be valid for
 * view.photos.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import app.renvatia.net.PhotoSharesApi

import coil.compose.AsyncImage

/**
 * One grid cell of the photo set viewer. Long-press toggles the photo's selection; tap
 * toggles it while a selection exists and otherwise opens the photo at [index].
 */
internal fun photoSetViewerItem(
    view: PhotoSharesApi.View,
    picked: MutableState<Set<String>>,
    opened: MutableState<Int?>,
    saved: MutableState<Set<String>>,
): @Composable LazyGridItemScope.(Int) -> Unit =
    { index ->
        val photo = view.photos[index]
        Box(
            modifier =
                Modifier
                    .aspectRatio(1f)
                    .background(C.raise, RectangleShape)
                    .combinedClickable(
                        onClick = {
                            if (picked.value.isNotEmpty()) {
                                // A tap toggles selection only while at least one photo is picked.
                                // A new set is assigned rather than changed in place, so the state
                                // sees the change: picked {a, b} becomes {a} when b is tapped.
                                val sel = picked.value
                                picked.value = if (sel.contains(photo.fileId)) sel - photo.fileId else sel + photo.fileId
                            } else {
                                // With nothing picked, the tap only hands this index to the caller
                                // and leaves the selection as it is.
                                opened.value = index
                            }
                        },
                        onLongClick = {
                            val sel = picked.value
                            picked.value = if (sel.contains(photo.fileId)) sel - photo.fileId else sel + photo.fileId
                        },
                    ),
        ) {
            // The thumbnail is cropped to fill the square cell and has no content description.
            AsyncImage(
                model = photo.thumbUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Already-saved marker.
            if (saved.value.contains(photo.fileId)) {
                // The check badge sits in the bottom-end corner and draws over the thumbnail,
                // because later children of a Box are drawn on top.
                Text(
                    "✓",
                    modifier =
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(4.dp)
                            .clip(Radii.round)
                            .background(C.green, RectangleShape)
                            .padding(horizontal = 6.dp),
                    color = C.onBlue,
                    style = Txt.sm,
                )
            }
            // Selection overlay.
            if (picked.value.contains(photo.fileId)) {
                // The translucent blue overlay comes last, so it tints both the thumbnail and the
                // saved badge.
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(C.blue.copy(alpha = 0.35f), RectangleShape),
                )
            }
        }
    }
