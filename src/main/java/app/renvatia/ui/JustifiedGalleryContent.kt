/*
 * Renders a photo gallery as lazy-list items, one per entry of a heterogeneous rows list, by
 * matching each entry's type: an "on this day" strip, month headers, day headers, justified
 * thumbnail rows and a load-more sentinel. The caller prepares rows and passes in the flat stories
 * list. Taps are reported back through callbacks. The gallery also writes into two shared
 * MutableState holders: mapFor receives a month's pins and placeOf receives a single story, so the
 * caller can observe them and show a map or place view.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.StoriesApi
import app.renvatia.ui.kit.AutoLoadMore
import coil.compose.AsyncImage
import java.time.ZoneId

/**
 * Emits exactly rows.size items and picks the layout from each row's runtime type. Any row that
 * matches no branch produces an empty item.
 */
fun LazyListScope.justifiedGalleryContent(
    rows: List<Any>,
    loadingMore: Boolean,
    onLoadMore: () -> Unit,
    gap: Dp,
    onThisDay: List<StoriesApi.Story>,
    onOpenMemory: (String) -> Unit,
    mapFor: MutableState<List<StoriesApi.StoryPin>?>,
    rail: Dp, line: Long, dot: Long,
    selected: Set<String>,
    onToggle: (String) -> Unit,
    onOpen: (Int) -> Unit,
    stories: List<StoriesApi.Story>,
    placeOf: MutableState<StoriesApi.Story?>,
    zone: ZoneId,
) = items(rows.size) { i ->
    when (val r = rows[i]) {
        // The memories strip is a single item that scrolls horizontally by itself, so it never
        // adds rows to the outer list.
        Memories -> Column(Modifier.padding(bottom = S.xs)) {
            Text(stringResource(R.string.stories_onThisDay), style = Txt.label,
                color = C.blueText, modifier = Modifier.padding(top = S.sm, bottom = S.xs))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top) {
                onThisDay.forEach { s ->
                    val h = 96.dp
                    // Keeps the 96dp height fixed and derives the width from a clamped aspect
                    // ratio. For example, 4000x1000 gives 4, which is clamped to 2, so the tile is
                    // 192dp wide. 300x1000 gives 0.3, which is raised to 0.5, so the tile is 48dp
                    // wide. Missing or zero dimensions fall back to a 96dp square.
                    val ar = if (s.width != null && s.height != null && s.width > 0 && s.height > 0)
                        (s.width.toFloat() / s.height.toFloat()).coerceIn(0.5f, 2f) else 1f
                    Box(Modifier.height(h).width(h * ar).background(C.raise, RectangleShape)
                        .pressable { onOpenMemory(s.id) }) {
                        // Copies thumbUrl into a local so the null check smart-casts. A story with
                        // no thumbnail that is not text shows only the background colour.
                        val thumb = s.thumbUrl
                        if (thumb != null) AsyncImage(model = thumb, contentDescription = null,
                            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        else if (s.mediaType == "text")
                            TextPane(s.caption ?: "", s.bgGradient, Modifier, Txt.xs)
                        // Overlays the first four characters of takenAt in the bottom-left corner,
                        // or fewer characters if the string is shorter.
                        Text(s.takenAt.take(4), style = Txt.xs, color = C.onBlue,
                            modifier = Modifier.align(Alignment.BottomStart)
                                .background(C.navy.copy(alpha = 0.5f), RectangleShape)
                                .padding(horizontal = 6.dp, vertical = 2.dp))
                    }
                }
            }
        }
        is MonthHead -> {
            Row(Modifier.fillMaxWidth().padding(top = S.md, bottom = S.xs),
                verticalAlignment = Alignment.CenterVertically) {
                // The weighted label takes the leftover width, which pushes the count and the pin
                // button to the right edge.
                Text(monthLabel(r.month), style = Txt.h3, fontWeight = FontWeight.SemiBold,
                    color = C.ink, modifier = Modifier.weight(1f))
                Text("${r.count}", style = Txt.sm, color = C.muted,
                    modifier = Modifier.padding(end = S.sm))
                // The pin button appears only when the month has pins. Pressing it publishes that
                // month's pin list through mapFor for the caller to act on.
                if (r.pins.isNotEmpty()) MonoText(Ink.map, "${r.pins.size}",
                    Modifier.border(1.dp, C.border, RectangleShape)
                        .pressable { mapFor.value = r.pins }
                        .padding(horizontal = S.sm, vertical = 4.dp), Txt.sm)
            }
        }
        is DayHead -> Row(
            Modifier.fillMaxWidth().height(30.dp)
                .railPiece(rail, line, dot, top = true),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Indents by the rail width plus a small gap. Photo rows use the same indent, so
            // header text and thumbnails start at the same x next to the rail drawn by railPiece.
            Spacer(Modifier.width(S.xs + rail))
            Text(dayLabel(r.day), style = Txt.label, color = C.blueText)
            Text("${r.count}  ·  ", style = Txt.xs, color = C.muted)
        }
        // The sentinel row passes the loading flag, the current row count and the load callback to
        // AutoLoadMore.
        LoadMore -> AutoLoadMore(loadingMore, rows.size, onLoadMore)
        is app.renvatia.ui.Row -> Row(
            Modifier.fillMaxWidth()
                .railPiece(rail, line, dot, top = false)
                .padding(bottom = gap),
            verticalAlignment = Alignment.Top) {
            Spacer(Modifier.width(S.xs + rail))
            // Each tile's width is the row height times its aspect ratio. For example, a 120dp row
            // with ratio 1.5 gives a 180dp tile. Tiles are separated by gap.
            Row(horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top) {
            r.items.forEach { (s, ar) ->
                val sel = s.id in selected
                // Selected tiles get a 3dp border, which is drawn over the background.
                Box(Modifier.width(r.rowHeight * ar).height(r.rowHeight)
                    .background(C.raise, RectangleShape)
                    .then(if (sel) Modifier.border(3.dp, C.blue, RectangleShape)
                        else Modifier)
                    .combinedClickable(
                        onLongClick = { onToggle(s.id) },
                        // While a selection is active, a tap toggles; otherwise it opens the viewer.
                        onClick = {
                            if (selected.isNotEmpty()) onToggle(s.id)
                            else onOpen(stories.indexOf(s))
                        },
                    )) {
                    // Chooses the same content as the memories strip: the image if there is one,
                    // otherwise a text pane for text stories, otherwise only the background.
                    if (s.thumbUrl != null)
                        AsyncImage(model = s.thumbUrl, contentDescription = null,
                            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    else if (s.mediaType == "text")
                        TextPane(s.caption ?: "", s.bgGradient, Modifier, Txt.xs)
                    // Video stories get a centred play marker drawn on top of the thumbnail.
                    if (s.mediaType == "video") Text("▶", style = Txt.xs, color = C.onBlue,
                        modifier = Modifier.align(Alignment.Center)
                            .background(C.navy.copy(alpha = 0.45f), RectangleShape)
                            .padding(horizontal = 6.dp, vertical = 2.dp))
                    // Public stories get an 8dp square in the top-right corner.
                    if (s.visibility == "public")
                        Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(8.dp)
                            .background(C.blue, RectangleShape))
                    // A filled circle in the top-left corner repeats the selection state alongside
                    // the border.
                    if (sel) Box(Modifier.align(Alignment.TopStart).padding(4.dp).size(18.dp)
                        .background(C.blue, CircleShape))
                    // The gradient runs from transparent to 55% navy, so the bottom strip stays
                    // readable over bright images.
                    Row(Modifier.align(Alignment.BottomStart).fillMaxWidth()
                        .background(Brush.verticalGradient(
                            listOf(C.navy.copy(alpha = 0f), C.navy.copy(alpha = 0.55f))))
                        .padding(horizontal = 3.dp, vertical = 1.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The place icon needs both coordinates. Its own clickable takes the tap,
                        // so pressing it writes the story to placeOf instead of opening or
                        // toggling the tile.
                        if (s.lat != null && s.lng != null)
                            MonoIcon(Mono.place, Modifier.clickable { placeOf.value = s }
                                .padding(1.dp), 12.dp, C.onBlue)
                        Spacer(Modifier.weight(1f))
                        // The time label is formatted by clock using the supplied zone.
                        Text(clock(zone, s), style = Txt.xs, color = C.onBlue)
                    }
                }
            }
            }
        }
    }
}
