/*
 * Draws the small leading image for a pass item. Songs get a 22 dp music-note icon. Any other
 * category gets a fixed 34 by 48 dp tile with small rounded corners, which loads the item's remote
 * thumbnail by its fileId unless adult is set.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.renvatia.net.PassApi

internal class CategoryListThumb(
    val cat: PassCat,
    val adult: Boolean,
    val item: PassApi.Item,
) {
    @Composable
    operator fun invoke() {
        // Songs never load a remote image; only the icon is drawn.
        if (cat == PassCat.Songs) {
            Icon(Ink.musicNote, contentDescription = null, tint = C.iconTone, modifier = Modifier.size(22.dp))
        } else {
            Box(
                Modifier.size(34.dp, 48.dp).clip(Radii.sm).background(C.hover),
                contentAlignment = Alignment.TopStart,
            ) {
                // Thumbnails are hidden for adult content
                if (!adult) RemoteThumb(PassApi.thumbUrl(item.fileId), Modifier.fillMaxSize())
            }
        }
    }
}
