/*
 * Draws one album cell for a lazy grid, as an object whose invoke serves as the grid's item
 * content. Each call looks up the album at the given index, lays out a square cover box over a
 * title and a stats line, and opens that album when pressed. The cover URL comes from shared state
 * that maps cover file IDs to URLs.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renvatia.net.PhotosApi

internal class AlbumsPaneItem(
    private val items: List<PhotosApi.Album>,
    private val onOpenAlbum: (PhotosApi.Album) -> Unit,
    private val covers: MutableState<Map<String, String>>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items, or the list lookup throws.
        val album = items[index]
        Column(modifier = Modifier
            .background(C.surface, RectangleShape)
            .border(1.dp, C.border, RectangleShape)
            .pressable(onClick = { onOpenAlbum(album) }), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // aspectRatio(1F) makes the cover box as tall as it is wide, so the grid has even
            // rows.
            Box(modifier = Modifier.fillMaxWidth().aspectRatio(1F).background(C.hover, RectangleShape),
                contentAlignment = Alignment.Center) {
                // url stays null when the album has no cover ID or the map has no entry for it
                // yet, and then the icon is shown instead.
                var url: String? = null
                val coverFileId = album.coverFileId
                if (coverFileId != null) {
                    // Reading covers.value during composition subscribes this cell to the state,
                    // so replacing the map with one holding this ID recomposes it to show the
                    // thumbnail.
                    url = covers.value.get(coverFileId)
                }
                if (url != null) RemoteThumb(url, Modifier.fillMaxSize()) else MonoIcon(icon =
                    Mono.story, size = 40.dp)
            }
            Column(modifier = Modifier.padding(S.sm)) {
                Text(text = album.title, color = C.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = Txt.sm)
                // For a count of 12, this shows "12 · " followed by the visibility's string form.
                Text(text = "${album.count} · ${album.visibility}", color = C.muted, style = Txt.xs)
            }
        }
    }
}
