/*
 * Draws a tappable activity grid for the 180 days ending today in a given time zone, and a heading
 * row with an icon, title, optional subtitle and optional trailing content. ActivityHeatmap builds
 * the list of date keys and a date-to-day lookup, then hands both to drawActivityCells for
 * painting. Its tap handler maps a touch point back to a date with the same 26-by-7 geometry, so
 * the two grid calculations must stay identical. The last tapped cell's summary is kept in state
 * and shown in the text strip below the grid.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import app.renvatia.core.design.R
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import app.renvatia.net.HomeApi
import app.renvatia.net.LifeApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.StoriesApi
import app.renvatia.player.Music
import app.renvatia.player.VideoSource
import app.renvatia.player.rememberPlayerNow
import app.renvatia.ui.kit.FullScreenLayer
import app.renvatia.ui.kit.KeyValue
import app.renvatia.ui.kit.fieldColors
import app.renvatia.ui.kit.Screen
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.UiLog
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun ActivityHeatmap(days: List<HomeApi.ActivityDay>, zoneId: String) {
        // If two entries share a date, associateBy keeps the later one.
        val byDate = remember(days) {
            days.associateBy { it.date }
        }
        // The names are read here during composition because the tap lambda below is not
        // composable and cannot call stringResource itself.
        val localizedStoriesName = stringResource(R.string.nav_stories)
        val localizedChaptersName = stringResource(R.string.nav_chapters)
        // Today's date in the given time zone.
        val todayIso = remember(zoneId) {
            SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone(zoneId) }
                .format(Date())
        }
        // The date is parsed and formatted in UTC, so each step back is exactly 86,400,000 ms and
        // no daylight-saving shift can repeat or skip a date. Index 0 is the oldest day and index
        // 179 is today.
        val gridDates = remember(todayIso) {
            // 180 days back from `todayIso`, formatted back into ISO dates.
            val gridFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }  // pure date arithmetic
            val todayUtc = gridFmt.parse(todayIso)!!
            val origin = todayUtc.time
            (179 downTo 0).map { d ->
                gridFmt.format(Date(origin - d * 86_400_000L))
            }
        }
        // The floor of 1 stops the alpha division in drawActivityCells from dividing by zero when
        // the list is empty or every count is 0.
        val maxCount = days.maxOfOrNull { it.count }?.coerceAtLeast(1) ?: 1

        val blue = C.blue
        val yellow = C.yellow
        val emptyCellColor = if (C.isDark()) C.ink.copy(alpha = 0.12f) else C.ink.copy(alpha = 0.07f)
        // Transient selection for tap-to-inspect.
        val selected = remember { mutableStateOf<String?>(null) }

        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(106.dp)
                    .padding(S.sm)
                    .pointerInput(gridDates, byDate) {
                        // This geometry must match drawActivityCells. For example, with a 362 px
                        // width and 2 px gaps, cellPx = (362 - 50) / 26 = 12. A tap at x = 30
                        // gives 30 / 14 = 2.1, so it falls in column 2.
                        detectTapGestures { tap ->
                            val cols = 26
                            val rows = 7
                            val cellPx = (size.width - 2.dp.toPx() * (cols - 1)) / cols
                            val col = (tap.x / (cellPx + 2.dp.toPx())).toInt().coerceIn(0, cols - 1)
                            val row = (tap.y / (cellPx + 2.dp.toPx())).toInt().coerceIn(0, rows - 1)
                            // Cells run column by column, so today (index 179) sits at column 25,
                            // row 4. The last two slots of that column hold no date, and the index
                            // check ignores taps on them.
                            val idx = col * rows + row
                            if (idx in gridDates.indices) {
                                val date = gridDates[idx]
                                val cell = byDate[date]
                                // A day with no activity shows only the date. Otherwise the
                                // summary lists only the kinds with a nonzero count.
                                selected.value = if (cell == null || cell.count == 0) {
                                    "$date."
                                } else {
                                    val parts = listOfNotNull(
                                        cell.lifeCount
                                            .takeIf { it > 0 }
                                            ?.let { "$it $localizedChaptersName" },
                                        cell.storyCount
                                            .takeIf { it > 0 }
                                            ?.let { "$it $localizedStoriesName" },
                                    )
                                    "$date: ${parts.joinToString(" ")}"
                                }
                            }
                        }
                    },
            ) {
                drawActivityCells(gridDates, byDate, emptyCellColor, blue, yellow, maxCount, this)
            }
            // Tooltip strip — surfaces the last tapped cell or the total
            // entry count when nothing is tapped yet.
            val total = days.sumOf { it.count }
            // The selection is remembered without a key, so the last tapped text stays after the
            // data changes.
            val cellTag = selected.value
            val shown = cellTag ?: "$total ${stringResource(R.string.activity_entries)}"
            Text(
                shown,
                modifier = Modifier.padding(horizontal = S.md, vertical = S.sm),
                color = C.muted,
                style = Txt.xs,
            )
        }
    }

/**
 * This paints one rounded square for each grid date, using the same 26-by-7 column-major layout
 * the tap handler inverts.
 */
private fun drawActivityCells(
    gridDates: List<String>,
    byDate: Map<String, HomeApi.ActivityDay>,
    emptyCellColor: Color,
    blue: Color,
    yellow: Color,
    maxCount: Int,
    canvas: DrawScope,
) {
    with(canvas) {
        val cols = 26
        val rows = 7
        val cellPx = (size.width - 2.dp.toPx() * (cols - 1)) / cols
        gridDates.forEachIndexed { index, date ->
            val cell = byDate[date]
            val count = cell?.count ?: 0
            val col = index / rows
            val row = index % rows
            val x = (2.dp.toPx() + cellPx) * col
            val y = (2.dp.toPx() + cellPx) * row
            val lifeCount = cell?.lifeCount ?: 0
            val storyCount = cell?.storyCount ?: 0
            // Only chapters gives blue, only stories gives yellow, and any other nonzero mix gives
            // a half-and-half blend.
            val base = when {
                count == 0 -> emptyCellColor
                lifeCount > 0 && storyCount == 0 -> blue
                storyCount > 0 && lifeCount == 0 -> yellow
                else -> lerp(yellow, blue, 0.5f)
            }
            // Opacity: floor at 0.3, ceiling at 1.0, scaled by count / maxCount.
            val color = if (count == 0) emptyCellColor
                else base.copy(alpha = count.toFloat() / maxCount * 0.7f + 0.3f)
            // Example: with maxCount 4 and count 2, alpha is 2 / 4 * 0.7 + 0.3 = 0.65. A day at
            // the maximum count gets full opacity.
            drawRoundRect(
                color = color,
                topLeft = Offset(x, y),
                size = Size(cellPx, cellPx),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
            )
        }
    }
}

@Composable
fun BandHeading(
    kind: String,
    title: String,
    subtitle: String?,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = S.md, vertical = S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Any kind not listed here, including an empty string, falls back to the bookmark icon.
        val icon = when (kind) {
            "stories" -> Ph.images
            "shares" -> Ph.tray
            "day" -> Ph.rows
            "where" -> Ph.mapPin
            "chapters" -> Ph.bookOpenText
            else -> Ph.bookmarkSimple
        }
        Icon(icon, null, Modifier.size(24.dp), tint = C.blueText)
        // The weight gives the text column all the width left over, which pushes the trailing
        // content to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                title,
                color = C.ink,
                style = Txt.h3,
                maxLines = 1,
            )
            // With no subtitle, the title is the column's only line.
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = C.muted,
                    style = Txt.xs,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The trailing slot is optional, and when it is null the row ends with the text column.
        trailing?.invoke()
    }
}

/*
 * Draws a chapter as a 16:9 tile that shows either its own cover image, cropped to fill, or one of
 * three placeholder images with the chapter age centred on top. A translucent strip along the
 * bottom carries the title and, for any status other than "published", a lock icon. The tile
 * responds to clicks only when a callback is passed.
 */
// Chapter cover: the cover image or a numbered placeholder, then the chapter title
// row and the lock icon for unpublished chapters.
@Composable
fun ChapterCover(ch: HomeApi.Chapter, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    // The height comes from the width the caller's modifier gives, at 16:9. Without onClick, no
    // clickable modifier is added, so the tile has no click handling at all.
    Box(
        modifier
            .aspectRatio(16f / 9f)
            .background(C.navySoft, RectangleShape)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        val url = ch.coverUrl
        if (url != null) {
            AsyncImage(model = ch.coverUrl, contentDescription = null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            val suffix = listOf("a", "b", "c")
            // The placeholder variant is age mod 3, with a null age counted as 0. For example, age
            // 7 gives 7 % 3 = 1, so the second suffix "b" is used.
            AsyncImage(
                model = "https://covers.example/graphics/life-cover-blank-${suffix[(ch.age ?: 0) % 3]}.webp",
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // This text is declared after the placeholder so it draws over it, and a null age
            // shows "0".
            Text((ch.age ?: 0).toString(), style = Txt.figure, fontWeight = FontWeight.Black, color = C.ink.copy(alpha = 0.85f), modifier = Modifier.align(Alignment.Center))
        }
        // The strip is declared last so it overlays the image and the centred number.
        Box(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().background(C.navy.copy(alpha = 0.55f), RectangleShape).padding(horizontal = S.sm, vertical = S.xs),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // weight(1f) gives the title only the width left over, so a long title is cut to
                // one ellipsized line and the lock icon keeps its room.
                Text(ch.title, style = Txt.xs, color = C.onBlue, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, modifier = Modifier.weight(1f))
                // Any status string not exactly "published", including unknown values, shows the
                // lock.
                if (ch.status != "published") MonoIcon(Mono.lock, Modifier.padding(start = 3.dp), 11.dp, C.onBlue)
            }
        }
    }
}

/*
 * Renders the upcoming items from a HomeApi.Upcoming value as one tappable row per date, under a
 * header row. Each date is compared with the response's own today value to choose its label:
 * today, tomorrow, or day of month plus short weekday name in the default locale. Tapping a row
 * passes that group's date string to onOpenDay. Items inside a row wrap onto new lines as needed,
 * and each may carry an amount.
 */
/** Coming-soon strip: upcoming items grouped by day, each day row opens that day. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ComingSoon(up: HomeApi.Upcoming, onOpenDay: (date: String) -> Unit) {
    // If today can't be parsed it stays null, so no row gets the today or tomorrow label or the
    // today colour.
    val today = runCatching { LocalDate.parse(up.today) }.getOrNull()
    val locale = Locale.getDefault()
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = S.sm, vertical = S.xs),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MonoText(Mono.soon, stringResource(R.string.home_comingSoon),
                modifier = Modifier.weight(1f), style = Txt.label)
            Text(stringResource(R.string.home_nextDays), color = C.muted, style = Txt.xs)
        }
        // The loop below draws nothing for an empty list, so this text is the only content under
        // the header.
        if (up.items.isEmpty()) {
            Text(stringResource(R.string.home_nothingSoon), color = C.muted, style = Txt.xs)
        }
        // Kotlin's groupBy keeps keys in first-seen order, so rows follow the input order and are
        // not sorted by date.
        for ((date, items) in up.items.groupBy { it.date }) {
            val d = runCatching { LocalDate.parse(date) }.getOrNull()
            // A date two days after today gives 2 and falls through to the weekday label. A date
            // that fails to parse keeps its raw string as the label.
            val diff: Int? = if (today != null && d != null) ChronoUnit.DAYS.between(today, d).toInt() else null
            val label = when {
                diff == 0 -> stringResource(R.string.common_today)
                diff == 1 -> stringResource(R.string.home_tomorrow)
                else -> d?.let { "${it.dayOfMonth} ${it.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, locale)}" } ?: date
            }
            // The click sends the original date string, not the parsed date.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onOpenDay(date) },
                verticalAlignment = Alignment.Top,
            ) {
                Text(label,
                    modifier = Modifier.width(56.dp),
                    color = if (diff == 0) C.redText else C.blueText,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1, style = Txt.xs)
                FlowRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                    for (item in items) {
                        // Items of type "cycle" show a fixed resource string instead of their own
                        // title.
                        val t = if (item.type == "cycle") stringResource(R.string.mobile_cycForecast) else item.title
                        // "%,.0f" adds grouping separators and drops decimals, so 12500 gives "
                        // ฿12,500" in an English locale. A null amount adds nothing.
                        val amt = item.amount?.let { " ฿" + String.format("%,.0f", it.toDouble()) } ?: ""
                        MonoText(Mono.of(item.type), t + amt)
                    }
                }
            }
        }
    }
}

/*
 * Renders one day as a card with a clickable date header, optional tallies, one row per non-image
 * entry, then a block of image entries. DayCard splits day.entries into two disjoint lists by
 * thumbUrl and songUrl. It draws its decoration behind the box according to indented, dimmed and
 * highlighted. Taps go to the onOpen, onDayClick, onTallyOpen and onEntryEdit callbacks, and image
 * entries are handed to DayCardEntryList together with minHeight.
 */
@Composable fun DayCard(day: HomeApi.Day, onOpen: (HomeApi.Entry) -> Unit, onDayClick: () -> Unit = {}, onTallyOpen: (String) -> Unit = {}, highlighted: Boolean = false, dimmed: Boolean = false, onEntryEdit: (HomeApi.Entry) -> Unit = {}, minHeight: Dp = 56.dp, label: String? = null, indented: Boolean = true) {
    RenvaTiaAuth.timeZoneId(LocalContext.current)
    // The two filters are exact complements. An entry with a thumbnail and no song goes to gifs,
    // and every other entry goes to tests, including one that has both a thumbnail and a song.
    val gifs = day.entries.filter { it.thumbUrl != null && it.songUrl == null }
    val tests = day.entries.filter { it.thumbUrl == null || it.songUrl != null }
    val border = C.border
    val blue = C.blue
    val onSurface = C.blueText
    Box(
        Modifier.fillMaxWidth().drawBehind {
            // The indented look is an 8% blue tint, a 1px border line on the right edge and a 2px
            // blue stripe on the left. The Column adds its 16dp start padding only in this case,
            // so the text clears the stripe.
            if (indented) {
                drawRect(blue.copy(alpha = 0.08f))
                drawLine(border, Offset(size.width, 0f), Offset(size.width, size.height), 1f)
                drawLine(blue, Offset(0f, 0f), Offset(0f, size.height), 2f)
            }
            // Drawn after the tint, so a dimmed indented card gets its 5% black on top of the
            // blue.
            if (dimmed) drawRect(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.05f))
            if (highlighted) {
                // Draws 3dp bars along the top and bottom edges. For example, at density 2 and a
                // height of 200px, w is 6px and the bottom bar starts at y=194.
                val w = 3.dp.toPx()
                drawRect(blue, Offset.Zero, Size(size.width, w))
                drawRect(blue, Offset(0f, size.height - w), Size(size.width, w))
            }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxWidth()
                .padding(start = if (indented) 16.dp else 0.dp, bottom = S.sm),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // With label "Today" the header reads "Today · " followed by the pretty date. Without
            // a label it shows only the date.
            Text(
                if (label != null) "$label · ${prettyDate(day.date)}" else prettyDate(day.date),
                style = Txt.label, color = onSurface,
                modifier = Modifier.clickable(onClick = onDayClick),
            )
            // The FlowRow is emitted only when tallies exist, so an empty day adds no extra spaced
            // slot.
            if (day.tallies.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(S.sm),
                        verticalArrangement = Arrangement.spacedBy(0.dp)) {
                    DayCardTallies(day, onTallyOpen)
                }
            }
            tests.forEach { e ->
                val tapOpen = e.songUrl != null || e.kind == "life"
                // tapOpen takes precedence, so a song entry of kind "expense" calls onOpen. Edit
                // kinds without a song call onDayClick, not onEntryEdit. Rows that match neither
                // get no click handler at all.
                val tapEdit = e.kind in setOf("expense", "checklist", "daynote", "debt")
                val tappable = tapOpen || tapEdit
                val ml = if (tappable) {
                    Modifier.clickable { if (tapOpen) onOpen(e) else onDayClick() }
                } else {
                    Modifier
                }
                Row(Modifier.fillMaxWidth().then(ml), verticalAlignment = Alignment.CenterVertically) {
                    when {
                        // Within tests, a thumbnail can only appear together with a song, so the
                        // 28dp thumb shows only for song entries. All other entries get an 18dp
                        // icon chosen by sharedKind, falling back to kind.
                        e.thumbUrl != null -> {
                            Thumb(e.thumbUrl!!, Modifier.size(28.dp))
                            Spacer(Modifier.width(S.xs))
                        }
                        else -> Box(Modifier.width(18.dp), contentAlignment = Alignment.TopStart) {
                            MonoIcon(Mono.of(e.sharedKind ?: e.kind))
                        }
                    }
                    Column(Modifier.weight(1f)) {
                        // The title falls back to body, then to kindLabel(kind), and is clamped to
                        // two lines with an ellipsis.
                        Text(e.title ?: e.body ?: kindLabel(e.kind), style = Txt.sm, color = C.ink,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                        val sharedBy = e.sharedBy
                        if (sharedBy != null) {
                            Text(stringResource(R.string.shares_sharedBy, sharedBy),
                                style = Txt.xs, color = C.muted, maxLines = 1)
                        }
                    }
                    if (e.songUrl != null) {
                        SongButton(e)
                    }
                }
            }
            if (gifs.isNotEmpty()) {
                // Image entries go to DayCardEntryList inside a full-width BoxWithConstraints,
                // with a 2dp gap above, and minHeight and both callbacks are passed through.
                BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 2.dp)) {
                    DayCardContent(gifs, minHeight, onOpen, onEntryEdit)
                }
            }
        }
    }
}

/*
 * Shows home entries in a full-screen pager, one page per entry, and picks for each page a
 * short-video player, a song post, a media tile or a thumbnail, followed by text, links and
 * extras. The state above the pager (zoom, share flag and message, time label, gifts) comes from
 * the pager's current page, so it is recomputed or reset on every swipe. The top bar and the side
 * ribbon are drawn over the pager inside the same full-screen layer. A shared short is counted as
 * viewed after two seconds on screen, and a share made through the dialog reports its result and
 * calls onChanged.
 */
// MARK: Cards

@Composable
internal fun EmptyCard(text: String) {
    // Empty-state card that shows muted, centered text inside a full-width SectionCard.
    SectionCard(modifier = Modifier.fillMaxWidth()) {
        Text(text, color = C.muted, style = Txt.sm, textAlign = TextAlign.Center, modifier = Modifier.padding(S.lg).fillMaxWidth())
    }
}

/**
 * One-dp, full-width divider in the border color.
 */
@Composable
private fun HairLine() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(C.border))
}

// MARK: Entry viewer

/**
 * Tam-ekran girdi görüntüleyici (hikaye/anı): kaydırınca önceki-sonraki girdi.
 */
@Composable
fun EntryViewer(
    selection: HomeViewerSelection,
    given: List<HomeApi.Given>,
    onClose: () -> Unit,
    onChanged: () -> Unit,
    onOpenLife: (String) -> Unit,
    onOpenPlace: (HomeApi.Entry) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The page count is entries.size, so entries must be non-empty and initialPage must be in
    // range, or the index on the next line fails.
    val pager = rememberPagerState(selection.initialPage) { selection.entries.size }
    // This is recomputed whenever the pager settles on a new page, because currentPage is state
    // read during composition.
    val current = selection.entries[pager.currentPage]
    // Shared by all pages and set from MediaTile's onZoomChange. While it is true, swiping is
    // disabled so pinch and pan go to the tile.
    val zoomedState = remember { mutableStateOf(false) }
    var zoomed by zoomedState
    // Keyed on kind and id so the flag resets when the current entry changes.
    var showShareOffer by remember(current.kind, current.id) { mutableStateOf(false) }
    // Paylaşım sonucu mesajı (girdi değişince sıfırlanır).
    val shareMessageState = remember(current.kind, current.id) { mutableStateOf<String?>(null) }
    var shareMessage by shareMessageState
    // Sayfa değişince zoom'u sıfırla.
    LaunchedEffect(pager.currentPage) { zoomed = false }
    // Bu girdiye verilen hediyeler (yalnızca kendi hikâye/kısa/hayat girdilerimde):
    val canHaveGifts = current.sharedBy == null && current.kind in setOf("story", "short", "life")
    // Gifts are matched by targetId equal to the current id. For example, given targetIds [a, b,
    // a] and current id a yields two gifts.
    val gifts = if (canHaveGifts) {
        given.filter { it.targetId == current.id }
    } else {
        emptyList()
    }
    // Video olarak oynatılan kısa hikâye mi?
    val isShortStory = (current.kind == "short" || current.sharedKind == "short" ||
        current.mediaKind == "video") && current.mediaUrl != null
    // Paylaşılan kısa hikâye 2 sn açık kalınca izlenme say.
    if (isShortStory && current.sharedKind == "short" && current.targetId != null) {
        // Keyed on targetId, so moving to another shared short restarts the wait. Leaving the page
        // within 2000 ms ends the effect before viewShort runs.
        LaunchedEffect(current.targetId) {
            delay(2000)
            // The `!!` holds because the enclosing if already checked targetId for null.
            StoriesApi.viewShort(context, current.targetId!!)
        }
    }
    // Şarkılı girdi.
    val isSong = current.songUrl != null
    // Düz görsel girdi (video ya da şarkı değil).
    val showCaption = !isShortStory && !isSong &&
        (current.mediaUrl != null || current.thumbUrl != null)
    // Tarih okunamazsa ham değerin ilk 16 karakteri.
    val whenLabel = remember(current.at, selection.zone) {
        // The label is remembered per timestamp and zone. If parsing fails, the first 16
        // characters are used with 'T' turned into a space, which shows a plain date-time string
        // down to the minute.
        runCatching {
            val instant = Instant.parse(current.at)
            // Medium date with short time, rendered in selection.zone.
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withZone(selection.zone).format(instant)
        }.getOrElse { current.at.take(16).replace('T', ' ') }
    }
    // Captured here so the life link can clear focus before the viewer closes.
    val focus = LocalFocusManager.current
    // The viewer's page: the entry's kind picks the middle (clip, song, pictures or text), and the
    // band under it carries the caption, the share bar and what was given.
    FullScreenLayer(onDismiss = onClose) {
        EntryViewerContent(showCaption, focus, selection, pager, onClose, current, whenLabel, isShortStory,
            isSong, context, zoomedState, canHaveGifts, onChanged, gifts, shareMessageState, onOpenLife, scope, onOpenPlace)()
    }
    // onShare runs in the remembered scope using current as it was at composition. On success it
    // shows "Paylaşıldı", closes the dialog and calls onChanged. On failure it shows errUser's
    // text and leaves the dialog open.
    if (showShareOffer) {
        ShareOfferDialog(
            onDismiss = { showShareOffer = false },
            onPick = { handle, note ->
                scope.launch {
                    runCatching {
                        StoriesApi.share(context, current.id, isShortStory, handle, note)
                    }.onSuccess {
                        shareMessage = "Paylaşıldı"
                        showShareOffer = false
                        onChanged()
                    }.onFailure {
                        shareMessage = errUser(it)
                    }
                }
            },
        )
    }
}

/*
 * Builds the home screen: it keeps all of the screen's state in remembered values, loads that
 * state from HomeApi and LifeApi, and passes it to HomeBody as value and setter pairs. A load
 * effect keyed on reloadKey and the data version runs eight requests at once. A separate loop
 * refreshes shares every 15 seconds, and the Life tab loads its own year. Pull-to-refresh and
 * entry edits bump reloadKey, which starts the load again. Dialogs and sheets are composed after
 * Screen whenever their selection state is non-null, and clearing that state closes them.
 */
@Composable
fun HomeScreen(
    onOpenSettings: () -> Unit,
    onOpenInbox: (HomeApi.Inbox) -> Unit = {},
    onOpenGiven: (HomeApi.Given) -> Unit = {},
    onOpenPlace: (String) -> Unit = {},
    onCloseEntry: () -> Unit = {},
    onCloseTally: () -> Unit = {},
    onOpenViewer: (String) -> Unit = {},
    onOpenFriend: (String) -> Unit = {},
    onRefresh: () -> Unit = {},
    onOpenChapter: (String) -> Unit = {},
    onOpenMore: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read on every recomposition; when it is null, the title falls back to a fixed label and the
    // handle to an empty string.
    val account = RenvaTiaAuth.account(context)
    val homeState = remember { mutableStateOf<HomeApi.Home?>(null) }
    var home by homeState
    val daysState = remember { mutableStateOf<List<HomeApi.Day>>(emptyList()) }
    var days by daysState
    // Starts true, so the list may offer more days until the first HomeApi.days result says
    // otherwise.
    val moreDaysState = remember { mutableStateOf(true) }
    var moreDays by moreDaysState
    val loadingMoreState = remember { mutableStateOf(false) }
    var loadingMore by loadingMoreState
    val inboxState = remember { mutableStateOf<List<HomeApi.Inbox>>(emptyList()) }
    var inbox by inboxState
    val givenState = remember { mutableStateOf<List<HomeApi.Given>>(emptyList()) }
    var given by givenState
    val chaptersState = remember { mutableStateOf<List<HomeApi.Chapter>>(emptyList()) }
    var chapters by chaptersState
    val upcomingState = remember { mutableStateOf<HomeApi.Upcoming?>(null) }
    var upcoming by upcomingState
    val friendsState = remember { mutableStateOf<List<GpsWebApi.Friend>>(emptyList()) }
    var friends by friendsState
    // Starts true, so the account counts as verified until HomeApi.emailVerified returns false.
    val verifiedState = remember { mutableStateOf(true) }
    var verified by verifiedState
    val verifyPromptState = remember { mutableStateOf(false) }
    var verifyPrompt by verifyPromptState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    var loadError by loadErrorState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val refreshingState = remember { mutableStateOf(false) }
    var refreshing by refreshingState
    // Bumped to load the home data again.
    val reload = remember { mutableIntStateOf(0) }
    var reloadKey by reload
    val viewerState = remember { mutableStateOf<HomeViewerSelection?>(null) }
    var viewer by viewerState
    var placeEntry by remember { mutableStateOf<HomeApi.Entry?>(null) }
    // The dialog is in the composition only while placeEntry is set; its dismiss callback clears
    // the entry, which removes it.
    placeEntry?.let { PlaceDialog(it) { placeEntry = null } }
    val tallyState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var tally by tallyState
    var promptOpen by remember { mutableStateOf(false) }
    var pickerOpen by remember { mutableStateOf(false) }
    var editorOpen by remember { mutableStateOf(false) }
    val pausedDevicesState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var pausedDevices by pausedDevicesState
    // Worked out once for this composition; a lookup failure or a null versionName both give "?".
    val version = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        } catch (_: Throwable) { "?" }
    }
    var showDebugLog by remember { mutableStateOf(false) }
    val tabState = remember { mutableStateOf(HomeTab.Day) }
    var tab by tabState
    LaunchedEffect(tab) { UiLog.log("NAV", "home › $tab") }
    val dayTabState = remember { mutableStateOf(DayTab.Everything) }
    var dayTab by dayTabState
    // Another screen can ask for a day tab; take the request and clear it.
    LaunchedEffect(TabRequests.homeDayTab.value) {
        // Only "weather" is acted on, by moving to the Day tab's weather view; any other non-null
        // request is just cleared.
        if (TabRequests.homeDayTab.value == "weather") {
            tab = HomeTab.Day; dayTab = DayTab.Weather
        }
        // Clearing the value resets the effect key, so the same request can fire again later.
        if (TabRequests.homeDayTab.value != null) TabRequests.homeDayTab.value = null
    }

    val thisYearState = remember { mutableStateOf<LifeApi.Year?>(null) }

    var thisYear by thisYearState
    val yearNoteState = remember { mutableStateOf<String?>(null) }
    var yearNote by yearNoteState
    // The Life tab shows the year for the user's current age.
    LaunchedEffect(tab, reloadKey, DataVersionHome.dataVersion()) {
        // Keyed on tab, so the effect runs again on each return to Life and reloads the year; on
        // other tabs it does nothing.
        if (tab != HomeTab.Life) return@LaunchedEffect
        // Age is the whole years from birth date to today in the user's time zone, so a birth date
        // one day short of 34 years ago gives 33. A bad date or zone gives null.
        val age = RenvaTiaAuth.birthDate(context)?.let {
            try {
                Period.between(
                    LocalDate.parse(it),
                    LocalDate.now(ZoneId.of(RenvaTiaAuth.timeZoneId(context)))
                ).years
            } catch (e: CancellationException) {
                // Rethrown so that a key change can cancel the effect rather than the cancellation
                // being reported as a year error.
                throw e
            } catch (_: Throwable) { null }
        }
        // A missing or unreadable birth date shows the set-birth-date note instead of loading.
        if (age == null) {
            yearNote = context.getString(R.string.mobile_lifeSetBirth)
            return@LaunchedEffect
        }
        try {
            thisYear = LifeApi.year(context, age)
            yearNote = null
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // On failure the error text is shown and thisYear keeps its previous value.
            yearNote = t.message
        }
    }
    val placeTabState = remember { mutableStateOf(Place.Pins) }
    var placeTab by placeTabState
    // A change to either key cancels a load in progress and starts a new one.
    LaunchedEffect(reloadKey, DataVersionHome.dataVersion()) {
        // The spinner shows only when no home data has arrived yet; on a reload, the old data
        // stays on screen.
        if (home == null) loading = true
        loadError = null
        // coroutineScope waits until all eight requests finish, so the lines after it run only
        // once every result or failure is in.
        coroutineScope {
            launch {
                try {
                    home = HomeApi.home(context)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    loadError = t.message
                }
                // Cleared here so the spinner goes away as soon as the main home data, or its
                // error, arrives, without waiting for the other requests.
                loading = false
            }
            // A failure in any of these requests is dropped, and that list keeps its previous
            // value.
            launch { runCatching { HomeApi.days(context) }.onSuccess { list -> days = list; moreDays = list.size >= 10 } }
            launch { runCatching { HomeApi.grants(context) }.onSuccess { (gotInbox, gotGiven) -> inbox = gotInbox; given = gotGiven } }
            launch { runCatching { HomeApi.chronicles(context) }.onSuccess { chapters = it } }
            launch { runCatching { HomeApi.upcoming(context) }.onSuccess { upcoming = it } }
            launch { runCatching { GpsWebApi.friends(context) }.onSuccess { friends = it } }
            launch { runCatching { GpsWebApi.pausedDevices(context) }.onSuccess { pausedDevices = it } }
            launch { runCatching { HomeApi.emailVerified(context) }.onSuccess { verified = it } }
        }
        loading = false
        // Cleared only after every request ends, so a pull-to-refresh indicator covers the whole
        // reload.
        refreshing = false
    }

    val homeLifecycle = LocalLifecycleOwner.current.lifecycle
    // Poll the inbox and given shares every 15 seconds while the screen is resumed.
    LaunchedEffect(Unit) {
        while (true) {
            delay(15_000)
            // While the screen is not resumed, the loop keeps waking but skips the request. A
            // failed poll is ignored, and the next one tries again.
            if (homeLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                try {
                    val (gotInbox, gotGiven) = HomeApi.grants(context)
                    inbox = gotInbox; given = gotGiven
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Throwable) {}
            }
        }
    }

    // Counts shares in the inbox whose status is exactly "pending".
    val pending = inbox.count { it.status == "pending" }
    // Share the pending count with the rest of the app.
    LaunchedEffect(pending) { TabRequests.pendingOffers.intValue = pending }

    // With 3 pending, the subtitle gains " · " and the formatted count; with 0, nothing is added.
    val waiting = if (pending > 0)
        " · " + stringResource(R.string.shares_waitingCount, pending.toString()) else ""
    // onReload sets refreshing and bumps reloadKey, which restarts the load effect. That effect
    // clears refreshing when it ends.
    Screen(
        title = account?.label ?: "1ife",
        subtitle = "home.example/" + (account?.handle ?: "") + " · v" + version + waiting,
        headerTrailing = {
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Filled.Settings, stringResource(R.string.mobile_settingsTitle))
            }
        },
        onHeaderClick = { showDebugLog = true },
        headerPill = R.drawable.home_header_light to R.drawable.home_header_dark,
        headerIcon = R.drawable.game_head_home,
        content = {
            HomeScreenContent(
                pending, tabState, dayTabState, placeTabState, context, homeState, friendsState, viewerState,
                refreshingState, reload, upcomingState, daysState, account, scope, loadErrorState, verifiedState,
                verifyPromptState,
                onOpenCalendar = { onOpenMore("calendar:day:$it") },
                onOpenGps = { onOpenMore("gps:$it") },
                onOpenStoriesDay = { onOpenMore("stories:day:$it") },
                tally = tallyState, moreDays = moreDaysState, loadingDays = loadingMoreState, loading = loadingState,
                given = givenState, inbox = inboxState, showAllLog = remember { mutableStateOf(false) },
                onOpenShare = onOpenInbox, showAllGiven = remember { mutableStateOf(false) },
                pausedDevices = pausedDevicesState, shareSent = remember { mutableIntStateOf(0) },
                yearNote = yearNoteState, thisYear = thisYearState,
                onOpenLife = { onOpenMore("life:$it") },
                onOpenStories = { onOpenMore("stories:${it ?: ""}") },
                onOpenExpenses = { onOpenMore("calendar:expenses") },
                chapters = chaptersState,
            )
        },
    )

    // The viewer's callbacks close it, reload the home data, or close it and then open the chosen
    // place.
    viewer?.let { sel ->
        EntryViewer(sel, given,
            { viewer = null },
            { reloadKey++ },
            { viewer = null; onOpenPlace(it) },
            { viewer = null; placeEntry = it })
    }
    // The selected pair is split into its two strings for the sheet; dismissing it clears tally.
    tally?.let { (first, second) ->
        TallySheet(first, second) { tally = null }
    }
    // Opened by tapping the version in the Screen header.
    if (showDebugLog) {
        DebugLogSheet(version) { showDebugLog = false }
    }
}

/*
 * Reads and writes Compose state holders for the home screen through small top-level functions, so
 * callers pass the holder instead of capturing it. A few helpers chain these accessors:
 * selectId189 empties the viewer selection before handing an id on, openEntry picks a time zone
 * and stores a new viewer selection, and incrementCount187 reads the counter and writes it back.
 * pinEntry turns a pin into an entry for the viewer, and the two composables draw an inline video
 * clip and a log row. Every write replaces the holder's value, which is what makes Compose redraw
 * the readers of that holder.
 */
/**
 * Each read/write pair below only gets or replaces the holder's value; a write stores the passed
 * object as it is, so list and set holders change only when a whole new collection is written.
 */
fun readTab161(state: MutableState<HomeTab>): HomeTab = state.value

fun writeTab161(state: MutableState<HomeTab>, tab: HomeTab) {
    state.value = tab
}

/**
 * Takes its argument and returns Unit without using it, which lets it stand where an (Int?) ->
 * Unit callback is expected.
 */
fun ignoreInt65(integer: Int?) = Unit

fun readDay165(state: MutableState<DayTab>): DayTab = state.value

fun writeDay165(state: MutableState<DayTab>, tab: DayTab) {
    state.value = tab
}

/**
 * Like ignoreInt65, these accept a value of the matching type, or nothing, and return Unit, so
 * each fits a callback slot of that shape.
 */
fun ignoreText67(it: String) = Unit
fun ignoreText69(it: String) = Unit
fun ignoreAction71() = Unit
fun ignoreAction73() = Unit
fun ignoreInt75(integer: Int?) = Unit
fun ignoreText77(s: String?) = Unit
fun ignoreAction79() = Unit
fun ignoreInbox81(it: HomeApi.Inbox) = Unit
fun ignoreText83(it: String) = Unit

fun homeOf(state: MutableState<HomeApi.Home?>): HomeApi.Home? = state.value

fun setHome(state: MutableState<HomeApi.Home?>, home: HomeApi.Home?) {
    state.value = home
}

private fun selectionOf(state: MutableState<HomeViewerSelection?>): HomeViewerSelection? = state.value

private fun setSelection(state: MutableState<HomeViewerSelection?>, selection: HomeViewerSelection?) {
    state.value = selection
}

/**
 * Writing null leaves no selection; selectId189 runs this before its callback.
 */
private fun clearSelection185(state: MutableState<HomeViewerSelection?>) = setSelection(state, null)

private fun selectId189(
    function: (String) -> Unit,
    state: MutableState<HomeViewerSelection?>,
    id: String,
) {
    // Clearing first means the callback starts with no selection, and any selection the callback
    // writes stays in place instead of being wiped afterwards.
    clearSelection185(state)
    function(id)
}

private fun readPair141(state: MutableState<Pair<String, () -> Unit>?>): Pair<String, () -> Unit>? = state.value

fun writePair141(state: MutableState<Pair<String, () -> Unit>?>, pair: Pair<String, () -> Unit>?) {
    state.value = pair
}

/**
 * Resets the label/action pair to null through writePair141.
 */
private fun clearPair192(state: MutableState<Pair<String, () -> Unit>?>) = writePair141(state, null)

fun readFlag144(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag144(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readFlag147(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag147(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readFlag150(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag150(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readIds153(state: MutableState<Set<String>>): Set<String> = state.value

fun writeIds153(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

private fun readFlag158(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag158(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Sets the holder shared with readFlag158 to true; lowerFlag195 sets it back to false.
 */
private fun raiseFlag183(state: MutableState<Boolean>) = writeFlag158(state, true)

private fun lowerFlag195(state: MutableState<Boolean>) = writeFlag158(state, false)

private fun readText167(state: MutableState<String?>): String? = state.value

fun readYear170(state: MutableState<LifeApi.Year?>): LifeApi.Year? = state.value

private fun writeYear170(state: MutableState<LifeApi.Year?>, year: LifeApi.Year?) {
    state.value = year
}

fun readText173(state: MutableState<String?>): String? = state.value

private fun writeText173(state: MutableState<String?>, s: String?) {
    state.value = s
}

fun readPlace177(state: MutableState<Place?>): Place? = state.value

fun writePlace177(state: MutableState<Place?>, place: Place?) {
    state.value = place
}

private fun readEntry135(state: MutableState<HomeApi.Entry?>): HomeApi.Entry? = state.value

private fun writeEntry135(state: MutableState<HomeApi.Entry?>, entry: HomeApi.Entry?) {
    state.value = entry
}

/**
 * Empties the entry holder by writing null through writeEntry135.
 */
private fun clearEntry137(state: MutableState<HomeApi.Entry?>) = writeEntry135(state, null)

fun readDays89(state: MutableState<List<HomeApi.Day>>): List<HomeApi.Day> = state.value

fun writeDays89(state: MutableState<List<HomeApi.Day>>, list: List<HomeApi.Day>) {
    state.value = list
}

fun readFlag92(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag92(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readFlag95(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag95(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readInbox98(state: MutableState<List<HomeApi.Inbox>>): List<HomeApi.Inbox> = state.value

fun writeInbox98(state: MutableState<List<HomeApi.Inbox>>, list: List<HomeApi.Inbox>) {
    state.value = list
}

fun givensOf(state: MutableState<List<HomeApi.Given>>): List<HomeApi.Given> = state.value

fun setGivens(state: MutableState<List<HomeApi.Given>>, list: List<HomeApi.Given>) {
    state.value = list
}

/** Open [entry] (with [list] as its deck) in the viewer. The zone is the home's time zone when it
 *  is set and valid, otherwise the device's. */
fun openEntry(
    context: Context,
    homeState: MutableState<HomeApi.Home?>,
    viewingState: MutableState<HomeViewerSelection?>,
    entry: HomeApi.Entry,
    list: List<HomeApi.Entry> = emptyList(),
) {
    // A blank or all-space timeZone is treated like a missing one, so for example "  " gives null
    // here.
    val tz = homeOf(homeState)?.timeZone?.takeIf { it.isNotBlank() }
    // When the home names a zone that safeZoneId cannot turn into an id, the device zone is used;
    // the outer elvis covers a missing home or a blank zone, so every path ends with an id.
    val zone = tz?.let { RenvaTiaAuth.safeZoneId(it) ?: RenvaTiaAuth.timeZoneId(context) }
        ?: RenvaTiaAuth.timeZoneId(context)
    // Converts the chosen id with ZoneId.of and replaces any earlier selection with the one
    // homeViewerSelection builds from the entry and its deck.
    setSelection(viewingState, homeViewerSelection(entry, list, ZoneId.of(zone)))
}

fun chaptersOf(state: MutableState<List<HomeApi.Chapter>>): List<HomeApi.Chapter> = state.value

fun setChapters(state: MutableState<List<HomeApi.Chapter>>, list: List<HomeApi.Chapter>) {
    state.value = list
}

fun upcomingOf(state: MutableState<HomeApi.Upcoming?>): HomeApi.Upcoming? = state.value

fun setUpcoming(state: MutableState<HomeApi.Upcoming?>, upcoming: HomeApi.Upcoming?) {
    state.value = upcoming
}

fun friendsOf(state: MutableState<List<GpsWebApi.Friend>>): List<GpsWebApi.Friend> = state.value

fun setFriends(state: MutableState<List<GpsWebApi.Friend>>, list: List<GpsWebApi.Friend>) {
    state.value = list
}

fun readFlag113(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag113(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readFlag116(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag116(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readText119(state: MutableState<String?>): String? = state.value

fun writeText119(state: MutableState<String?>, s: String?) {
    state.value = s
}

fun readFlag122(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag122(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun readFlag125(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag125(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * MutableIntState holds a plain Int, so the counter is read and written through intValue rather
 * than value.
 */
fun readCount128(state: MutableIntState): Int = state.intValue

fun writeCount128(state: MutableIntState, i: Int) {
    state.intValue = i
}

/**
 * Reads the count and writes it back one higher, for example 3 becomes 4; at Int.MAX_VALUE the
 * addition wraps to Int.MIN_VALUE.
 */
private fun incrementCount187(state: MutableIntState) = writeCount128(state, readCount128(state) + 1)

/**
 * Builds a viewer entry from a pin: only a mediaType of exactly "video" gives type "short", and
 * any other value gives "story". Fields that a pin does not have, such as the album, the videos
 * and the live times, are null, and live is false.
 */
fun pinEntry(pin: HomeApi.Pin): HomeApi.Entry = HomeApi.Entry(
    kind = if (pin.mediaType == "video") "short" else "story",
    id = pin.id,
    at = pin.takenAt,
    title = null,
    body = pin.caption,
    thumbUrl = pin.thumbUrl,
    mediaUrl = null,
    ratio = null,
    isPublic = false,
    sharedBy = null,
    sharedKind = null,
    songUrl = null,
    lat = pin.lat,
    lng = pin.lng,
)

/** Plays a clip in place through the shared [RenvaTiaVideo]. */
@Composable
fun InlineClip(url: String, modifier: Modifier) {
    // The key is the url prefixed with "home:", so for a url "x" the key is "home:x", and two
    // clips with the same url pass the same key.
    RenvaTiaVideo(
        source = VideoSource.original(key = "home:$url", url = url),
        modifier = modifier,
    )
}

/** Two-line log row with a 28dp thumb, an optional tap target, an optional clickable trailing
 *  annotation and an optional trailing × delete action. */
@Composable
private fun LogRow(
    time: String,
    title: String,
    meta: String,
    thumbUrl: String,
    onDelete: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    annotation: Pair<String, () -> Unit>? = null,
) {
    // The row gets clickable only when onClick is set, and Modifier alone adds nothing otherwise.
    // Because padding follows clickable, the padded strip also counts as part of the tap area.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = S.xs),
    ) {
        Thumb(thumbUrl, Modifier.size(28.dp))
        Spacer(Modifier.width(S.sm))
        // weight(1f) gives the text column the width left over, which keeps the annotation and the
        // × at the end; a long title is cut to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(title, color = C.ink, style = Txt.sm, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Time and meta are joined by a middle dot, for example "9:41 · 3 photos".
            Text("$time · $meta", color = C.muted, style = Txt.xs)
        }
        if (annotation != null) {
            // The annotation's label is pair.first and its action is pair.second. It has its own
            // clickable, so a tap on it runs that action and not the row's onClick.
            Text(
                annotation.first,
                color = C.blueText,
                style = Txt.xs,
                modifier = Modifier
                    .clickable(onClick = annotation.second)
                    .padding(horizontal = S.xs),
            )
        }
        // The × is drawn only when onDelete is given, and a tap on it runs onDelete rather than
        // the row's onClick.
        if (onDelete != null) {
            Text(
                "×",
                color = C.muted,
                style = Txt.lg,
                modifier = Modifier
                    .clickable(onClick = onDelete)
                    .padding(horizontal = S.sm),
            )
        }
    }
}

/*
 * Renders three Compose pieces for the home screen: a card for an incoming share offer with accept
 * and decline actions, a strip of "on this day" entries, and a dialog that shows an entry's
 * coordinates. Each piece only draws data it is given and reports taps through callbacks, so the
 * caller owns any state. The place dialog also reads a time-zone id from RenvaTiaAuth and hands geo
 * URIs to other apps.
 */
@Composable
private fun OfferCard(item: HomeApi.Inbox, onAccept: () -> Unit, onDecline: () -> Unit) {
    SectionCard(Modifier.fillMaxWidth().padding(bottom = S.sm)) {
        Row(Modifier.padding(S.md), verticalAlignment = Alignment.CenterVertically) {
            // The offer's own thumbnail is preferred; when it is null the sender's avatar URL is
            // passed instead, and both may be null.
            Thumb(item.thumbUrl ?: item.fromAvatarUrl, Modifier.size(56.dp))
            Spacer(Modifier.width(S.md))
            Column(Modifier.weight(1f)) {
                // When the offer has no title, its target type is shown, so the line is never
                // empty.
                Text(
                    item.title ?: item.targetType,
                    color = C.ink,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = Txt.sm
                )
                Text(
                    "${stringResource(R.string.shares_from)} @${item.fromHandle} \u00b7 ${item.targetType}",
                    color = C.muted,
                    style = Txt.xs
                )
                // The message line is drawn only when the offer carries a message.
                item.message?.let {
                    Text(it, color = C.muted, overflow = TextOverflow.Ellipsis, maxLines = 2, style = Txt.xs)
                }
                Row(Modifier.padding(top = S.sm), horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                    // Accept is passed true and decline false as the second Chip argument, so the
                    // two chips render differently.
                    Chip(stringResource(R.string.shares_accept), true, onAccept)
                    Chip(stringResource(R.string.shares_decline), false, onDecline)
                }
            }
        }
    }
}

@Composable
fun OnThisDayStrip(
    items: List<HomeApi.Entry>,
    onOpen: (HomeApi.Entry) -> Unit,
    rows: Int = 1,
    tileSize: Dp = 64.dp
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = S.sm, vertical = S.xs),
        verticalArrangement = Arrangement.spacedBy(S.xs)
    ) {
        MonoText(Mono.story, stringResource(R.string.home_onThisDay), style = Txt.label)
        // Any rows value of 1 or less, including zero or negative, takes the single LazyRow branch
        // below.
        if (rows > 1) {
            val gap = 3.dp
            // With rows = 2 and the default 64.dp tiles, the height is 3.dp * 1 + 64.dp * 2 =
            // 131.dp.
            LazyHorizontalGrid(
                rows = GridCells.Fixed(rows),
                // tall enough for every row of tiles plus the gaps between them
                modifier = Modifier.fillMaxWidth().height(gap * (rows - 1) + tileSize * rows),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalArrangement = Arrangement.spacedBy(gap)
            ) {
                // Each tile is a square thumbnail with its year, a tap target that passes its
                // entry to onOpen.
                items(items.size) { index -> OnThisDayGridItem(items, tileSize, onOpen)(this, index) }
            }
        } else {
            LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                items(items.size) { index -> OnThisDayLazyItem(items, tileSize, onOpen)(this, index) }
            }
        }
    }
}

@Composable
private fun PlaceDialog(entry: HomeApi.Entry, onDismiss: () -> Unit) {
    val context = LocalContext.current

    // Opens the given URI in whatever app handles it; failures are ignored.
    fun open(url: String) {
        // runCatching swallows the exception thrown when no installed app can handle the URI, so a
        // tap then does nothing.
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the composition's context
            // is not an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    // If either coordinate is null, the composable returns before building the Dialog, so nothing
    // is shown and onDismiss is never called.
    val lat = entry.lat ?: return
    val lng = entry.lng ?: return
    // A null time-zone id only drops the second line at the end of the dialog.
    val timeZoneId = RenvaTiaAuth.timeZoneId(context)
    // The full-screen map with its card, and the coordinates' geo link above it.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
      Box {
        PlaceDialogContent(entry, lat, lng, onDismiss, context, timeZoneId)
        SectionCard(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(S.md)) {
            // Tapping the coordinates opens a geo URI whose q parameter repeats the same point.
            Text(
                "$lat, $lng",
                Modifier.clickable { open("geo:$lat,$lng?q=$lat,$lng") },
                color = C.ink,
                style = Txt.sm
            )
            timeZoneId?.let { Text(it, color = C.muted, style = Txt.xs) }
        }
      }
    }
}

/*
 * Compose pieces for sharing on the home screen: an inbox row, a dialog that starts a share, and
 * an inline song button. ReceivedShareRow maps an inbox item onto LogRow and passes an open action
 * only for accepted shares. ShareOfferDialog keeps the recipient and message in its own remembered
 * state and hands both to onPick on confirm. SongButton reads the shared player state from
 * rememberPlayerNow and drives Music. It compares the loaded id with the entry's song id to choose
 * between toggling and starting playback.
 */
/**
 * A share received in the inbox, shown as a log row. Only an accepted share gets an action,
 * which opens it.
 */
@Composable
internal fun ReceivedShareRow(
    item: HomeApi.Inbox,
    onOpen: (HomeApi.Inbox) -> Unit,
    swipeToDelete: Pair<() -> Unit, () -> Unit>? = null
) {
    // When the share has no title, the raw targetType string is shown in its place.
    val what = item.title ?: item.targetType
    // The share's own thumbnail wins; the sender's avatar is used only when thumbUrl is null.
    val thumb = item.thumbUrl ?: item.fromAvatarUrl
    // The status string must equal "accepted" exactly. Any other value, including an unknown or
    // differently cased one, leaves action null, so LogRow gets no onAction.
    val action = if (item.status == "accepted") {
        { onOpen(item) }
    } else {
        null
    }
    // swipeToDelete is passed through unchanged; its default of null means the row gets no swipe
    // handlers.
    LogRow(
        time = item.createdAt.take(10),
        title = what,
        meta = "@${item.fromHandle} · ${item.status}",
        thumbUrl = thumb.orEmpty(),
        onDelete = swipeToDelete?.first,
        onClick = action,
    )
}

/**
 * Dialog that asks for a recipient and a message to share with.
 */
@Composable
private fun ShareOfferDialog(onDismiss: () -> Unit, onPick: (String, String) -> Unit) {
    // Both fields start empty and are remembered only while the dialog stays in composition, so
    // reopening it begins blank.
    var recipient by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // Confirm stays disabled while the recipient is blank, but the message may be empty. Both
    // strings reach onPick exactly as typed, with no trimming.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onPick(recipient, message) },
                enabled = recipient.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = C.blue, contentColor = C.onBlue)
            ) { Text("分享", style = Txt.mono) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = C.muted, style = Txt.mono) } },
        title = { Text("发起分享", color = C.ink, style = Txt.h3) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TextField(
                    value = recipient,
                    onValueChange = { recipient = it },
                    placeholder = { Text("对方昵称（@handle）", style = Txt.sm) },
                    singleLine = true,
                    colors = fieldColors(),
                    modifier = Modifier.fillMaxWidth()
                )
                TextField(
                    value = message,
                    onValueChange = { message = it },
                    placeholder = { Text("留言（可选）", style = Txt.sm) },
                    singleLine = true,
                    colors = fieldColors(),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        containerColor = C.surface,
        titleContentColor = C.ink,
        textContentColor = C.muted
    )
}

/**
 * Plays a shared song in place: tap to start it, tap again to pause or resume. While this song
 * is the one loaded, a thin bar under the button fills with its progress.
 */
@Composable
internal fun SongButton(e: HomeApi.Entry) {
    val ctx = LocalContext.current
    val m = rememberPlayerNow()
    // The id falls back in order: songId, then targetId, then the entry id. For example, a null
    // songId and a targetId of "t1" give "t1".
    val sid = e.songId ?: e.targetId ?: e.id
    // This match decides both the icon and what a tap does, so the fallback above must produce the
    // same id that Music.item is given below.
    val loaded = m.id == sid
    Column(
        Modifier.padding(start = S.sm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(C.blue)
                .clickable {
                    // The song is already loaded, so the tap only pauses or resumes it and leaves
                    // the queue as it is.
                    if (loaded) {
                        Music.toggle()
                    } else {
                        // Otherwise the player starts a one-item list with this song. songUrl must
                        // be non-null here, or the !! throws. The title falls back to body, then
                        // to an empty string, and sharedBy gets an "@" prefix when present.
                        Music.play(
                            ctx,
                            listOf(
                                Music.item(
                                    sid,
                                    e.songUrl!!,
                                    e.title ?: e.body.orEmpty(),
                                    e.sharedBy?.let { "@$it" },
                                    null,
                                    e.thumbUrl
                                )
                            )
                        )
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // Pause shows only when this song is loaded and playing; a paused or different song
            // shows Play.
            Icon(
                if (loaded && m.playing) Ink.pause else Ink.play,
                contentDescription = stringResource(R.string.mobile_hmPlay),
                Modifier.size(22.dp),
                tint = C.onBlue
            )
        }
        // Shown only while this song is loaded with a known duration. The fill tracks the
        // position; the rule behind it is the whole track.
        if (loaded && m.durationMs > 0) {
            Spacer(Modifier.height(S.xs))
            Box(
                Modifier
                    .width(40.dp)
                    .height(2.dp)
                    .background(C.border)
            ) {
                // The fill fraction is position over duration. For example, 30000 of 120000 ms
                // gives 0.25, which fills 10dp of the 40dp track. coerceIn keeps an overshooting
                // position at full width, and the durationMs > 0 check above rules out dividing by
                // zero.
                Box(
                    Modifier
                        .fillMaxWidth((m.positionMs.toFloat() / m.durationMs).coerceIn(0f, 1f))
                        .height(2.dp)
                        .background(C.blue)
                )
            }
        }
    }
}

/*
 * Builds a home-screen bottom sheet, a thumbnail box and an outlined text action. TallySheet
 * starts a coroutine keyed on date and kind that fetches tally lines through HomeApi and keeps
 * them in composition state. It renders one DataRow per line once they arrive. Thumb and
 * ViewerAction are stateless and only wrap the modifier and click handler they are given.
 */
// A filtered tally sheet for the selected day + card kind.
// A failed load shows an empty list; cancellation is passed on.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TallySheet(date: String, kind: String, onDismiss: () -> Unit) {
    // Read during composition because the coroutine below needs a Context to pass to
    // HomeApi.tallyLines.
    val context = LocalContext.current
    // Null means still loading, while an empty list means loaded with nothing to show. With no
    // remember key, old lines stay visible after date or kind changes until the new load assigns.
    var lines by remember { mutableStateOf<List<HomeApi.TallyLine>?>(null) }
    // A change to date or kind cancels the running load and starts a new one.
    LaunchedEffect(date, kind) {
        lines = try {
            HomeApi.tallyLines(context, date, kind)
        } catch (e: CancellationException) {
            // Rethrown so a cancelled load ends rather than being caught below and overwriting
            // lines with an empty list.
            throw e
        } catch (e: Throwable) {
            emptyList()
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = C.bg,
        contentColor = C.ink
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = S.md)
                .padding(bottom = S.xl),
            verticalArrangement = Arrangement.spacedBy(S.sm)
        ) {
            Text(
                text = "${kindLabel(kind)} · ${prettyDate(date)}",
                style = Txt.h3,
                color = C.ink
            )
            SectionCard {
                when {
                    lines == null -> Text("loading\u2026", style = Txt.sm, color = C.muted)
                    // The null case is matched first; the !! is still needed because a delegated
                    // var cannot be smart-cast.
                    lines!!.isEmpty() -> Text("no data yet", style = Txt.sm, color = C.muted)
                    else -> lines!!.forEach { line ->
                        KeyValue(
                            line.label,
                            listOfNotNull(line.detail, line.amount?.let { "฿$it" }).joinToString(" · "),
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun Thumb(imageUrl: String?, modifier: Modifier) {
    Box(
        modifier = modifier.background(C.raise)
    ) {
        // With no URL only the C.raise background is drawn, at whatever size the caller's modifier
        // gives.
        if (imageUrl != null) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/** Label-sized viewer action with a 1dp outline. */
@Composable
internal fun ViewerAction(label: String, onClick: () -> Unit) {
    Text(
        text = label,
        style = Txt.sm,
        color = C.onBlue,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .border(1.dp, C.onBlue.copy(alpha = 0.5f), RectangleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = S.md, vertical = 6.dp)
    )
}

/*
 * Shows a map band that switches on `place` between the home's pins, its track and a chosen
 * friend's track. The friend mode keeps its own state: which friend is shown and that friend's
 * points. Three effects manage it: one picks the friend, one clears the old points and one
 * re-fetches them every 20 s while the screen is resumed. One shared body lambda draws the active
 * mode, either inside a SectionCard or straight on the background when `fill` is set.
 */
/**
 * `fill` does two things: it picks the card-less layout, and in Pins mode it lets the map take the
 * remaining height instead of a fixed 220dp.
 */
@Composable
fun WhereBand(
    api: HomeApi.Home,
    friends: List<GpsWebApi.Friend>,
    onOpenPin: (HomeApi.Pin) -> Unit,
    fill: Boolean = false,
    place: Place = Place.Pins,
) {
    // Captured here because composition locals can only be read during composition; the polling
    // effect uses it for the fetch.
    val ctx = LocalContext.current
    // Pin picked on the map; reset whenever the place changes.
    val selectedPinState = remember(place) { mutableStateOf<HomeApi.Pin?>(null) }
    // Friends-tab state: which friend's track is shown on the map, and that track.
    val friendState = remember { mutableStateOf<GpsWebApi.Friend?>(null) }
    var friend by friendState
    val friendTrackState = remember { mutableStateOf<List<GpsApi.Point>>(emptyList()) }
    var friendTrack by friendTrackState
    // Pick the shown friend when entering the Friends place (keep current if still in the list).
    LaunchedEffect(place, friends) {
        // Runs again when the list changes. For example, with friends [A, B] and B shown, B is
        // kept; if B drops out, A is picked; if the list is empty, `friend` becomes null and
        // polling stops.
        if (place == Place.Friends) {
            val current = friend
            if (current == null || friends.none { it.grantId == current.grantId }) {
                friend = friends.firstOrNull()
            }
        }
    }

    // Clear the previous friend's track whenever the shown friend changes.
    LaunchedEffect(friend?.grantId) {
        // Keyed on `grantId`, not on the object, so a new Friend instance with the same grant
        // keeps its track. A real switch blanks the map until the next fetch.
        friendTrack = emptyList()
    }
    // Read during composition so the effect below can check the current state on each pass of its
    // loop.
    val whereLifecycle = LocalLifecycleOwner.current.lifecycle
    // Poll the shown friend's track every 20 s while the Friends place is active.
    LaunchedEffect(friend?.grantId, place) {
        val f = friend
        // Returning ends this run. A new run starts when `friend`'s grant or `place` changes.
        if (place != Place.Friends || f == null) return@LaunchedEffect

        // `place` is the value captured when this run started, so the loop never ends by itself.
        // It stops only when the effect is cancelled by a key change or by leaving composition,
        // and that cancellation lands in `delay` or in the fetch.
        while (place == Place.Friends) {
            // Fetch only while the screen is resumed; a failed fetch keeps the last track.
            if (whereLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                val result = try {
                    Result.success(GpsWebApi.friendTrack(ctx, f.grantId))
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the effect stops the loop instead of being
                    // recorded as a failed fetch.
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                // A failure is dropped, so the map keeps the last points it had.
                result.onSuccess { friendTrack = it }
            }
            // The wait also runs while the screen is not resumed. After a resume, the next fetch
            // can come up to 20 s late.
            delay(20_000L)
        }
    }

    // The mode body, drawn either inside a SectionCard (the default) or — for the immersive
    // mode — directly on the dark bg with no card box.
    val body: @Composable ColumnScope.() -> Unit = {
        WhereBandBody(fill, place, api, friends, ctx, friendTrackState, friendState, selectedPinState, onOpenPin)
    }

    // Both branches call the same `body`, so a mode looks the same apart from the surrounding
    // card.
    if (fill) {
        // Immersive: drawn straight on the background, no card.
        Column(Modifier.fillMaxSize().background(C.bg, RectangleShape)) { body() }
    } else {
        // `padding = 0` lets the maps reach the card edges.
        SectionCard(Modifier.fillMaxWidth()) { body() }
    }
}

/*
 * Renders a single picture whose scale and offset live in Compose state, and provides small pure
 * helpers that format times, dates, kind labels and money and that pack aspect ratios into rows.
 * In ZoomablePicture, two pointer handlers write the transform and a graphicsLayer on the media
 * view reads it. Keying the state and handlers by mediaKey gives each item a fresh transform.
 * Deactivation resets the transform, and a zoomed/unzoomed flag is reported upward only while the
 * picture is active.
 */
/**
 * A picture that zooms and pans: double-tap toggles zoom at the tapped point, pinch zooms.
 * It owns its own transform per [mediaKey], reset whenever it stops being active.
 *
 * Pan gestures are consumed only while zoomed in, so unzoomed swipes pass through to the parent.
 */
@Composable
internal fun ZoomablePicture(
    mediaKey: String,
    url: String?,
    isActive: Boolean,
    onZoomChanged: (Boolean) -> Unit,
    onTap: () -> Unit
) {
    // Keyed by mediaKey, so switching items starts again at scale 1 and zero offset instead of
    // keeping the previous item's transform.
    var scale by remember(mediaKey) { mutableStateOf(1f) }
    var offset by remember(mediaKey) { mutableStateOf(Offset.Zero) }
    // A page that goes inactive is reset, so swiping away and back shows it unzoomed.
    LaunchedEffect(isActive) { if (!isActive) { scale = 1f; offset = Offset.Zero } }
    // Only the active picture reports. The 1.01 margin treats a scale that has been pinched back
    // to almost 1 as unzoomed.
    LaunchedEffect(isActive, scale) { if (isActive) onZoomChanged(scale > 1.01f) }

    Box(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            // Double-tap → toggle zoom centred on the tapped point; single-tap → onTap.
            .pointerInput(mediaKey) {
                detectTapGestures(
                    onDoubleTap = { tap ->
                        if (scale > 1.01f) { scale = 1f; offset = Offset.Zero }
                        else {
                            // Scaling happens about the layer's centre c, which moves a point p to
                            // c + 2.5(p − c). Translating by 1.5(c − p) puts the tapped point back
                            // under the finger. For example, with width 1000 and a tap at x 800,
                            // the offset x is (500 − 800)·1.5 = −450, and 500 + 750 − 450 = 800.
                            scale = 2.5f
                            val c = Offset(size.width / 2f, size.height / 2f)
                            offset = ((c - tap) * 1.5f)
                        }
                    },
                    onTap = { onTap() },
                )
            }
            // Pinch-zoom, and pan while zoomed. Consumes only while zoomed, so unzoomed swipes reach
            // the parent. A gesture already consumed elsewhere resets the transform.
            .pointerInput(mediaKey) {
                awaitEachGesture {
                    // requireUnconsumed = false lets this handler start even when the tap detector
                    // has already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        // If any change was consumed elsewhere, the whole gesture is abandoned and
                        // the transform is reset.
                        if (event.changes.any { it.isConsumed }) {
                            scale = 1f; offset = Offset.Zero; return@awaitEachGesture
                        }
                        val zoom = event.calculateZoom()
                        // An unzoomed one-finger drag has zoom 1 and scale 1, so nothing is
                        // consumed and the parent can still scroll.
                        if (zoom != 1f || scale > 1f) {
                            val pan = event.calculatePan()
                            // The scale is clamped to the range 1–6. For example, scale 5 with a
                            // pinch zoom of 1.5 gives 6, not 7.5.
                            scale = (scale * zoom).coerceIn(1f, 6f)
                            // Once the scale reaches 1 the offset snaps to zero, so no leftover
                            // pan remains after zooming fully out.
                            offset = if (scale <= 1f) Offset.Zero else offset + pan
                            // Only moved pointers are consumed, and this runs only while zooming
                            // or zoomed.
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The media view is rebuilt whenever the active state flips.
        key(isActive) {
            // key(isActive) recreates the media view whenever the active flag flips, which
            // discards its internal state.
            OriginalMediaView(
                sourceUrl = url,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The transform is applied at draw time, so zooming and panning never
                        // trigger a new layout of the content.
                        scaleX = scale; scaleY = scale; translationX = offset.x; translationY = offset.y
                    },
                active = isActive,
            )
        }
    }
}

/** Clock ("HH:mm") of an ISO instant, in the given zone. "" when unparseable. */
internal fun clockOf(iso: String, zone: String): String = try {
    // The zone name passes through RenvaTiaAuth.safeZoneId before ZoneId.of. Any parse or zone
    // error lands in the catch and yields "".
    java.time.Instant.parse(iso)
        .atZone(java.time.ZoneId.of(RenvaTiaAuth.safeZoneId(zone)))
        .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
} catch (_: Throwable) { "" }

// ── Private helpers ────────────────────────────────────────────────────────────

private const val DECK_TARGET = 3.7f        // target sum(width/height) per row → the justified band
private const val DECK_MAX_OF_ROW = 4       // at most N items in a row

// Justified rows. Greedy: add an item to the current row while the total width stays within the
// target band and the row isn't full, else start a new row. Last row takes what's left.
private fun justifiedRows(aspects: List<Float>): List<List<Float>> {
    val rows = mutableListOf<MutableList<Float>>()
    var row = mutableListOf<Float>()
    for (w in aspects) {
        // A new row starts when the next width would push the sum past 3.7 or the row already
        // holds 4 items. For aspects 1.5, 1.5 and 1.0, the sum 3.0 + 1.0 = 4.0 > 3.7, so 1.0 opens
        // a second row. An item wider than the target still fits into an empty row on its own.
        if (row.isNotEmpty() && (row.sum() + w > DECK_TARGET || row.size == DECK_MAX_OF_ROW)) {
            rows.add(row); row = mutableListOf()
        }
        row.add(w)
    }
    // Flushes the final partial row. Empty input returns an empty list.
    if (row.isNotEmpty()) rows.add(row)
    return rows
}

// ── Year dashboard ─────────────────────────────────────────────────────────────

@Composable fun kindLabel(kind: String): String = when (kind) {
    "story"     -> stringResource(R.string.nav_stories)
    "song"      -> stringResource(R.string.nav_music)
    "short"     -> stringResource(R.string.nav_clips)
    "life"      -> stringResource(R.string.nav_chapters)
    "playlist"  -> stringResource(R.string.mobile_playPlaylists)
    "files"     -> stringResource(R.string.nav_files)
    "gym"       -> stringResource(R.string.mobile_gymTab)
    "daynote"   -> stringResource(R.string.nav_notes)
    "expense"   -> stringResource(R.string.tools_expenses)
    "debt"      -> stringResource(R.string.mobile_thBills)
    "checklist" -> stringResource(R.string.tools_checklist)
    else -> kind
}

/** Formats a "yyyy-MM-dd" date for display; returns the input itself when unparseable. */
internal fun prettyDate(iso: String): String = try {
    // The date is parsed with Locale.US so the input reads the same on every device, then
    // reformatted in the default locale. A null parse result throws via !! and falls back to
    // returning the input.
    val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso)!!
    SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(d)
} catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Throwable) { iso }

// Compact money — "1.2M" when big, plain with grouping otherwise (no currency symbol).
internal fun yearMoney(v: Double): String =
    if (v >= 1_000_000) "%.1fM".format(v / 1_000_000) else "%,.0f".format(v)

// Rethrows the given throwable unchanged, without wrapping it.
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException = throw thrown as T
