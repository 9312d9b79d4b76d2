/*
 * Turns a flat list of stories into a scrolling justified gallery. A remembered feed of typed
 * items (memories rail, month header, day header, photo row, load-more footer) is rebuilt only
 * when its inputs change, and a LazyColumn renders it with one composable per item type. Each
 * day's photos are packed into rows whose height makes them exactly fill the content width. The
 * shared list state is driven by an effect that scrolls to a requested day, while selection
 * arrives as a set of ids and every change leaves through onToggle or onOpen.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.net.StoriesApi
import java.time.ZoneId

/**
 * Content of the justified gallery: stories grouped by month and day, each day packed into rows
 * that fill the available width at no more than the target row height.
 */
@Composable
internal fun JustifiedGalleryBoxContent(
    rail: Dp,
    stories: List<StoriesApi.Story>,
    onThisDay: List<StoriesApi.Story>,
    focusedDay: String?,
    listState: LazyListState,
    scrolledDayDelegate: MutableState<String?>,
    onOpenMemory: (StoriesApi.Story) -> Unit,
    loadingMore: Boolean,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
    selected: Set<String>,
    onToggle: (StoriesApi.Story) -> Unit,
    onOpen: (Int) -> Unit,
    zone: ZoneId,
    localDate: (StoriesApi.Story) -> String,
    target: Dp,
    gap: Dp,
    mapForDelegate: MutableState<String?>,
    placeOfDelegate: MutableState<Long?>,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Available width after content padding, the day-rail, and a little breathing room on
        // the right.
        val contentWidth =
            maxWidth - S.lg * 2 - rail - S.xs
        // Flat feed; rebuilt only when the stories, the memories, the width or hasMore change.
        val items = remember(stories, contentWidth, onThisDay, hasMore) {
            val out = ArrayList<Any>()
            // Memories rail on top, if there are any.
            if (onThisDay.isNotEmpty()) out.add(Memories)
            // Months are keyed by the first seven characters of the day string. groupBy keeps
            // first-seen order, so months and days appear in the order of the stories list. Each
            // month header gets the month's photo count and pins for stories that have
            // coordinates.
            stories.groupBy { localDate(it).take(7) }.forEach { (month, list) ->
                out.add(MonthHead(month, list.size, list.filter { it.lat != null && it.lng != null }.map { s -> StoriesApi.StoryPin(s.id, s.lat!!, s.lng!!, s.caption.orEmpty(), s.thumbUrl, s.takenAt) }))
                list.groupBy { localDate(it) }.forEach { (day, pics) ->
                    out.add(DayHead(day, pics.size))
                    var row = ArrayList<Pair<StoriesApi.Story, Float>>()
                    var sumAR = 0f
                    for (s in pics) {
                        val w = s.width
                        val h = s.height
                        // The clamp means no photo is ever wider than 2.2 times, or narrower than
                        // half, its row height. A missing or zero height falls back to a square.
                        val ar = if (w != null && h != null && h > 0)
                            (w.toFloat() / h).coerceIn(0.5f, 2.2f)
                        else 1f
                        row.add(s to ar)
                        sumAR += ar
                        // Height at which the row, gaps included, fills the width.
                        val fitted = (contentWidth - gap * (row.size - 1)) / sumAR
                        if (fitted <= target) {
                            out.add(Row(row.toList(), fitted))
                            row = ArrayList()
                            sumAR = 0f
                        }
                    }
                    // A partial last row keeps the target height.
                    if (row.isNotEmpty()) out.add(Row(row.toList(), target))
                }
            }
            // The footer is always the last item, so it is composed only once the user scrolls to
            // the end.
            if (hasMore) out.add(LoadMore)
            out
        }
        // Scroll to the focused day once it is part of the feed.
        LaunchedEffect(focusedDay, items.size) {
            // The effect reruns when the item count changes, so a day that is absent now is
            // retried after more pages load.
            val day = focusedDay ?: return@LaunchedEffect
            // The remembered day stops later recompositions from jumping back to a day that was
            // already scrolled to.
            if (day == scrolledDayDelegate.value) return@LaunchedEffect
            val index = items.indexOfFirst { it is DayHead && it.day == day }
            if (index >= 0) {
                listState.scrollToItem(index)
                scrolledDayDelegate.value = day
            }
        }
        val railColor = C.border
        val dotColor = C.blue
        // Vertical rail line at the left edge, optionally with a dot at mid-height.
        fun Modifier.railPiece(railWidth: Dp, line: Color, dot: Color, showDot: Boolean): Modifier =
            drawBehind {
                // The line runs through the centre of the rail at the full item height, so
                // consecutive headers and rows join into one continuous line.
                val x = railWidth.toPx() / 2
                drawLine(line, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.5.dp.toPx())
                if (showDot) {
                    drawCircle(dot, radius = 4.5.dp.toPx(), center = Offset(x, size.height / 2))
                }
            }
        val buildGalleryContent: (LazyListScope) -> Unit = { scope ->
            scope.items(
                count = items.size,
                key = { index ->
                    when (val item = items[index]) {
                        is MonthHead -> "m:" + item.month
                        is DayHead -> "d:" + item.day
                        is Row -> "r:" + item.items.first().first.id
                        else -> if (item == Memories) "memories" else "more"
                    }
                },
            ) { index ->
                when (val item = items[index]) {
                    Memories -> MemoriesRail(onThisDay, onOpenMemory)
                    is MonthHead -> MonthMapHeader(item, mapForDelegate, placeOfDelegate, zone)
                    is DayHead -> DayHeader(item, Modifier.railPiece(rail, railColor, dotColor, showDot = true)) {
                        // Select the whole day, or clear it when every photo is already selected.
                        val dayStories = stories.filter { localDate(it) == item.day }
                        // If every photo that day is selected, only the selected ones are toggled,
                        // which clears the day. Otherwise only the unselected ones are toggled,
                        // which selects them all.
                        val all = dayStories.all { it.id in selected }
                        dayStories.filter { if (all) it.id in selected else it.id !in selected }.forEach(onToggle)
                    }
                    is Row -> androidx.compose.foundation.layout.Row(
                        Modifier
                            .railPiece(rail, railColor, dotColor, showDot = false)
                            .padding(start = rail + S.xs),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                    ) {
                        item.items.forEach { (story, ar) ->
                            PhotoCell(
                                story = story,
                                selected = story.id in selected,
                                onTap = {
                                    if (selected.isNotEmpty()) onToggle(story)
                                    else onOpen(stories.indexOfFirst { it.id == story.id }.coerceAtLeast(0))
                                },
                                onLongPress = { if (story.id !in selected) onToggle(story) },
                                modifier = Modifier.width(item.rowHeight * ar).height(item.rowHeight),
                            )
                        }
                    }
                    LoadMore -> LoadMoreFooter(loadingMore) { onLoadMore() }
                }
            }
        }
        // The extra bottom padding lets the last row scroll clear of anything drawn over the
        // bottom of the list.
        val contentPadding = PaddingValues(start = S.lg, end = S.lg, bottom = 96.dp)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = contentPadding,
        ) {
            buildGalleryContent(this)
        }
    }
}
