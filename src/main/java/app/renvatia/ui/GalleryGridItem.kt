/*
 * Draws one square, rounded cell of a media gallery grid for the item at the given index. It shows
 * the item's thumbnail and puts a play icon in the bottom-left corner for videos. When the item's
 * id is in the selected set, it adds a border and a check badge in the top-right corner. Tapping
 * the cell passes the item to onSelect.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.renvatia.media.MediaOriginal

@Composable
internal fun GalleryGridItem(
    items: List<MediaOriginal.Item>,
    selected: Set<Long>,
    known: Map<String, ByteArray>,
    onSelect: (MediaOriginal.Item) -> Unit,
    index: Int,
) {
    // index must lie within items, or this lookup throws IndexOutOfBoundsException.
    val item = items[index]
    // Selection is matched by id alone, so items sharing an id show the same selected state.
    val isSelected = item.id in selected
    // The border uses the same shape as the clip, so it follows the rounded corners.
    val cellModifier = Modifier
        .aspectRatio(1f)
        .clip(Radii.sm)
        .background(C.hover)
        .then(if (isSelected) Modifier.border(3.dp, C.blue, Radii.sm) else Modifier)
    // The lambda is rebuilt whenever item or onSelect changes, so a tap never reports a stale
    // item.
    val onClick = remember<() -> Unit>(known, item, onSelect, isSelected, selected) {
        { onSelect(item) }
    }
    Box(cellModifier.clickable(onClick = onClick), contentAlignment = Alignment.TopStart) {
        // The thumbnail is drawn first so that the icons declared after it in the Box are layered
        // on top.
        Thumbnail(item, Modifier.fillMaxSize())
        if (item.isVideo) {
            Icon(
                Ink.play,
                contentDescription = null,
                tint = C.onBlue,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(S.xs)
                    .size(18.dp),
            )
        }
        // The badge uses the same condition as the border, so both appear and disappear together.
        if (isSelected) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(S.xs)
                    .size(22.dp)
                    .background(C.blue, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Ink.check,
                    contentDescription = null,
                    tint = C.onBlue,
                    modifier = Modifier.size(14.dp),
                )
            }
        }
    }
}
