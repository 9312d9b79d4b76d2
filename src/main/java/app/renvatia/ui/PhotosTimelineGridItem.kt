/*
 * Draws one square cell of a lazy photo grid: the thumbnail with badges for videos, starred
 * photos, photos with a latitude, and selection, plus the clicks that drive multi-select. The
 * caller owns the selection set and both callbacks. The cell only reads them and reports long
 * presses and taps, so the highlight changes only when the caller passes a new selected set.
 */
package app.renvatia.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.renvatia.net.PhotosApi

/**
 * index addresses items, but the open callback gets the photo's position in photos, which may be a
 * different list; indexOf compares with equals and gives -1 when the photo is not in photos.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyGridItemScope.PhotosTimelineGridItem(
    index: Int,
    items: List<PhotosApi.Photo>,
    selected: Set<String>,
    onToggle: (PhotosApi.Photo) -> Unit,
    onOpen: (Int) -> Unit,
    photos: List<PhotosApi.Photo>,
) {
    // Throws if index is outside items, so the caller must pass an index within that list.
    val p = items[index]
    // Selection is keyed by photo id, so entries that share an id are selected and deselected
    // together.
    val isSelected = selected.contains(p.id)
    Box(
        Modifier
            .aspectRatio(1f)
            .clip(Radii.sm)
            .background(C.hover)
            .then(if (isSelected) Modifier.border(3.dp, C.blue, Radii.sm) else Modifier)
            .combinedClickable(
                onLongClick = { onToggle(p) },
                // While a selection is active a tap toggles; otherwise it opens the photo.
                onClick = {
                    if (selected.isNotEmpty()) onToggle(p) else onOpen(photos.indexOf(p))
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        RemoteThumb(p.thumbUrl, Modifier.fillMaxSize())
        // Overlays come after the thumbnail in the Box, so they draw on top of it; kind must equal
        // the exact string video.
        if (p.kind == "video")
            Text(
                "▶",
                Modifier
                    .align(Alignment.Center)
                    .background(C.navy.copy(alpha = 0.45f), Radii.pill)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = C.onBlue,
                style = Txt.xs,
            )
        // The star takes the same top-start corner that the Box uses as its default alignment.
        if (p.starred)
            Text(
                "★",
                Modifier
                    .align(Alignment.TopStart)
                    .padding(3.dp),
                color = C.yellow,
                style = Txt.xs,
            )
        // Only lat is checked, so any photo with a non-null latitude shows the place icon.
        if (p.lat != null) {
            MonoIcon(
                Mono.place,
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(2.dp),
                12.dp,
                C.onBlue,
            )
        }
        // The dot in the top-end corner marks selection together with the 3 dp border added above.
        if (isSelected) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(18.dp)
                    .background(C.blue, CircleShape),
            )
        }
    }
}
