/*
 * The pieces of the Stories photo gallery: the feed items JustifiedGalleryBoxContent lays out
 * (memories rail, month and day headers, justified rows, load-more footer), the composables that
 * draw each of them, one photo cell, the day rail drawn beside the rows, and the month map card.
 */
package app.renvatia.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.map.StoriesPinMap
import app.renvatia.net.StoriesApi
import app.renvatia.ui.kit.AutoLoadMore
import coil.compose.AsyncImage
import java.time.ZoneId

/** Feed item: the "on this day" rail at the top. */
object Memories

/** Feed item: a month ("yyyy-MM") with its photo count and the pins of its photos with GPS. */
data class MonthHead(val month: String, val count: Int, val pins: List<StoriesApi.StoryPin>)

/** Feed item: a day ("yyyy-MM-dd") with its photo count. */
data class DayHead(val day: String, val count: Int)

/** Feed item: one justified row, each story with its aspect ratio, all [rowHeight] tall. */
data class Row(val items: List<Pair<StoriesApi.Story, Float>>, val rowHeight: Dp)

/** Feed item: the footer that asks for the next page. */
object LoadMore

/** The stories taken on this day in earlier years, one tile each, newest first. */
@Composable
fun MemoriesRail(stories: List<StoriesApi.Story>, onOpen: (StoriesApi.Story) -> Unit) {
    Column(Modifier.padding(bottom = S.xs)) {
        Text(stringResource(R.string.stories_onThisDay), style = Txt.label, color = C.blueText,
            modifier = Modifier.padding(top = S.sm, bottom = S.xs))
        androidx.compose.foundation.layout.Row(
            Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            stories.forEach { s ->
                Box(Modifier.size(96.dp).testTag("stories-memory")) {
                    PhotoCell(s, false, { onOpen(s) }, { onOpen(s) }, Modifier.fillMaxSize())
                    Text(s.takenAt.take(4), style = Txt.xs, color = C.onBlue,
                        modifier = Modifier.align(Alignment.BottomStart)
                            .background(C.navy.copy(alpha = 0.5f), RectangleShape)
                            .padding(horizontal = 6.dp, vertical = 2.dp))
                }
            }
        }
    }
}

/** A month's header: its name and photo count, and a map chip that shows the month's pins. */
@Composable
fun MonthMapHeader(item: MonthHead, mapFor: MutableState<String?>, placeOf: MutableState<Long?>, zone: ZoneId) {
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth().padding(top = S.md, bottom = S.xs), verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(monthLabel(item.month), style = Txt.h3, fontWeight = FontWeight.SemiBold, color = C.ink,
            modifier = Modifier.weight(1f))
        Text("${item.count}", style = Txt.sm, color = C.muted, modifier = Modifier.padding(end = S.sm))
        // Opening a month's map closes any single place still shown.
        if (item.pins.isNotEmpty()) MonoText(Ink.map, "${item.pins.size}",
            Modifier.border(1.dp, C.border, RectangleShape)
                .pressable { placeOf.value = null; mapFor.value = item.month }
                .padding(horizontal = S.sm, vertical = 4.dp), Txt.sm)
    }
}

/** A day's header on the rail; tapping it selects the whole day (or clears it). */
@Composable
fun DayHeader(item: DayHead, modifier: Modifier, onSelectDay: () -> Unit) {
    androidx.compose.foundation.layout.Row(
        modifier.fillMaxWidth().height(30.dp).pressable(onClick = onSelectDay).testTag("stories-day"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clears the gallery's 14dp rail, as its rows do.
        Spacer(Modifier.width(14.dp + S.xs))
        Text(dayLabel(item.day), style = Txt.label, color = C.blueText)
        Text("  ${item.count}", style = Txt.xs, color = C.muted)
    }
}

/**
 * One story's tile: its thumbnail (a text story's gradient), a play mark on videos, a dot on public
 * ones and a ring while selected.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PhotoCell(
    story: StoriesApi.Story,
    selected: Boolean,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier.background(C.raise, RectangleShape)
            .then(if (selected) Modifier.border(3.dp, C.blue, RectangleShape) else Modifier)
            .combinedClickable(onLongClick = onLongPress, onClick = onTap)
            .testTag("story-cell"),
    ) {
        if (story.thumbUrl != null) AsyncImage(model = story.thumbUrl, contentDescription = story.caption,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else if (story.mediaType == "text") TextPane(story.caption ?: "", story.bgGradient, Modifier, Txt.xs)
        if (story.mediaType == "video") Text("▶", style = Txt.xs, color = C.onBlue,
            modifier = Modifier.align(Alignment.Center).background(C.navy.copy(alpha = 0.45f), RectangleShape)
                .padding(horizontal = 6.dp, vertical = 2.dp))
        if (story.visibility == "public") Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(8.dp)
            .background(C.blue, RectangleShape))
        if (selected) Box(Modifier.align(Alignment.TopStart).padding(4.dp).size(18.dp).background(C.blue, CircleShape))
    }
}

/** The footer that loads the next page when it scrolls into view. */
@Composable
fun LoadMoreFooter(loadingMore: Boolean, onLoadMore: () -> Unit) =
    AutoLoadMore(loadingMore, loadingMore, onLoadMore)

/**
 * The day rail beside the gallery: a line through the middle of [rail] (colour [line], ARGB) the
 * whole height of the item, with a [dot] where a day starts ([top]).
 */
fun Modifier.railPiece(rail: Dp, line: Long, dot: Long, top: Boolean): Modifier = drawBehind {
    val x = rail.toPx() / 2
    drawLine(Color(line), Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.5.dp.toPx())
    if (top) drawCircle(Color(dot), radius = 4.5.dp.toPx(), center = Offset(x, size.height / 2))
}

/**
 * A map card of the stories' places. A tap on a pin names it to [onPinTap]; a pin that stands for
 * several stories lists them ([onStackedPinTap]), a pin of one story opens it ([onStoryTap]).
 * [onSinglePinTap] and [tileUrlOverride] are not used: the map draws its own tiles.
 */
@Composable
fun MapPinsCard(
    pins: List<StoriesApi.Story>,
    tileUrlOverride: String?,
    onPinTap: (String) -> Unit,
    onSinglePinTap: (StoriesApi.Story) -> Unit,
    onStackedPinTap: (List<StoriesApi.StoryPin>) -> Unit,
    onStoryTap: (StoriesApi.Story) -> Unit,
) {
    val points = pins.filter { it.lat != null && it.lng != null }.map {
        StoriesApi.StoryPin(it.id, it.lat!!, it.lng!!, it.caption.orEmpty(), it.thumbUrl, it.takenAt)
    }
    StoriesPinMap(points, { pin ->
        val same = points.filter { it.lat == pin.lat && it.lng == pin.lng }
        onPinTap(pin.id)
        if (same.size > 1) onStackedPinTap(same)
        else pins.firstOrNull { it.id == pin.id }?.let(onStoryTap)
    }, Modifier.fillMaxWidth().height(180.dp))
}
