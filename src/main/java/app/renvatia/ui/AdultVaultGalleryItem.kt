/*
 * Draws one card of a staggered grid for a vault file, as a composable function object that the
 * grid calls with an item index. The index selects the file from items, and the file's width and
 * height set the tile's proportions. The tile shows either a thumbnail or a placeholder icon, with
 * video and favorite badges on top, and a row below it shows the title, the sender or size, and a
 * delete button. Every tap is passed on to action objects along with the shared MutableState
 * holders, so the card reads state but sets none itself.
 */
package app.renvatia.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renvatia.net.AdultApi

/**
 * Being a function type, the class can be handed to the grid as item content; the grid passes the
 * item scope and the index to invoke.
 */
@OptIn(ExperimentalFoundationApi::class)
private class AdultVaultGalleryItem(
    private val items: List<AdultApi.File>,
    private val shown: List<AdultApi.File>,
    private val menu: MutableState<AdultApi.File?>,
    private val privateSide: MutableState<Boolean>,
    private val inspectedId: MutableState<String?>,
    private val video: MutableState<AdultApi.File?>,
    private val images: MutableState<ImagesView?>,
    private val busy: MutableState<Boolean>,
) : @Composable LazyStaggeredGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyStaggeredGridItemScope, i: Int) {
        // The grid's item count must match items.size, or this lookup throws an
        // IndexOutOfBoundsException.
        val f = items[i]
        val w = f.width
        val h = f.height
        // Missing or non-positive sizes give a square tile. A 4000×1000 image gives 4.0, clamped
        // to 2; a 300×900 image gives 0.33, raised to 0.5.
        val ratio =
            if (w != null && h != null && w > 0 && h > 0) (w.toFloat() / h).coerceIn(0.5f, 2f)
            else 1f
        // One card per file: the tile, then the title and the sender (or size) under it.
        Column(
            Modifier.clip(Radii.md)
                .background(C.surface)
                .border(1.dp, C.border, Radii.md)
        ) {
            // A long press and a click go to separate actions, both built with this file and the
            // menu state; only the click action also receives shown, not items.
            Box(
                Modifier.fillMaxWidth()
                    .aspectRatio(ratio)
                    .background(C.hover)
                    .combinedClickable(
                        onLongClick = AdultVaultMenuAction(f, menu),
                        onClick =
                            AdultVaultDetailAction(
                                f,
                                privateSide,
                                inspectedId,
                                shown,
                                menu,
                                video,
                                images,
                            ),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // Trashed or hidden files get a centered icon in place of the thumbnail, so
                // PrivateThumb is not called for them.
                if (f.trashedAt != null || f.hidden) {
                    Icon(
                        Ink.delete,
                        null,
                        Modifier.align(Alignment.Center).size(S.xl),
                        tint = C.muted,
                    )
                } else {
                    PrivateThumb(f, Modifier.fillMaxSize())
                }
                // Exact string match, so another casing of the kind gets no play badge.
                if (f.kind == "video") {
                    Icon(
                        Ink.play,
                        null,
                        Modifier.align(Alignment.BottomStart)
                            .padding(S.sm)
                            .clip(Radii.sm)
                            .background(C.navy.copy(alpha = .7f))
                            .padding(S.xs),
                        tint = C.onBlue,
                    )
                }
                // Badges come after the thumbnail in the Box, so they draw over it.
                if (f.favorite) {
                    Icon(
                        Ink.star,
                        null,
                        Modifier.align(Alignment.TopEnd).padding(S.sm).size(S.lg),
                        tint = C.yellow,
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(start = S.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the text whatever width the button leaves, so long titles are
                // cut with an ellipsis instead of pushing the button out.
                Column(Modifier.weight(1f)) {
                    Text(
                        f.title,
                        color = C.ink,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = Txt.sm,
                    )
                    // A sender handle, when present, is shown with an @ prefix; otherwise the file
                    // size is shown.
                    Text(
                        f.fromHandle?.let { "@$it" } ?: vaultSize(f.size),
                        color = C.muted,
                        maxLines = 1,
                        style = Txt.xs,
                    )
                }
                // Reading busy.value here recomposes the card when it changes, turning the button
                // off while busy.
                IconButton(
                    onClick = AdultVaultDeleteAction(f, menu),
                    enabled = !busy.value,
                ) { AdultVaultItemMenuIcon() }
            }
        }
    }
}
