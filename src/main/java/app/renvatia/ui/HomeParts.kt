/*
 * The Home tab's small shared pieces: its tab keys, the figures a day card is drawn from, the
 * page loader and the resend helper, the received and sent shares of Day › Shared, and the
 * chapter row. The screens that use them are HomeScreen, HomeScreenContent and
 * PullToRefreshContent.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.GpsWebApi
import app.renvatia.net.HomeApi
import app.renvatia.ui.kit.AutoLoadMore
import app.renvatia.ui.kit.Segmented
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The Home tab's top tabs, Day's sub-tabs and Where's bands (their names are the tab keys). */
enum class HomeTab { Day, Where, Life }
enum class DayTab { Everything, Shared, Weather, Market }
enum class Place { Pins, Track, Friends }

/** What the home reloads on: the app's count of writes, so a change made anywhere shows here. */
object DataVersionHome {
    @Composable
    fun dataVersion(): Long = ApiClient.changes.collectAsState().value
}

/** The viewer's deck for [entry]: [list] when it holds the entry, else the entry alone. */
fun homeViewerSelection(entry: HomeApi.Entry, list: List<HomeApi.Entry>, zone: ZoneId): HomeViewerSelection {
    val deck = if (entry in list) list else listOf(entry)
    return HomeViewerSelection(deck, deck.indexOf(entry), zone)
}

/** A day's figures: money spent and its count, km travelled (its tallies), and its entries split
 *  into pictures and clips ([media]) and the rest ([lines]). */
class DayFigures(day: HomeApi.Day) {
    private val expense = day.tallies.firstOrNull { it.kind == "expense" }
    val spent: Double = expense?.amount?.toDoubleOrNull() ?: 0.0
    val spentCount: Int = expense?.count ?: 0
    val km: Double = day.tallies.firstOrNull { it.kind == "gps" }?.amount?.toDoubleOrNull() ?: 0.0
    val media: List<HomeApi.Entry> = day.entries.filter { (it.thumbUrl != null || it.mediaUrl != null) && it.songUrl == null }
    val lines: List<HomeApi.Entry> = day.entries - media.toSet()
}

/** One pill per kind of the day's entries with how many there are; a tap opens the day. */
@Composable
internal fun EntryPills(date: LocalDate, f: DayFigures, isToday: Boolean, onOpenDay: () -> Unit) {
    f.lines.groupingBy { it.sharedKind ?: it.kind }.eachCount().forEach { (kind, n) ->
        MonoText(Mono.of(kind), "$n ${kindLabel(kind)}",
            Modifier.testTag("pill-$date-$kind").clickable(onClick = onOpenDay),
            color = if (isToday) C.blueText else C.muted)
    }
}

/** The day's summary sentences; a tap opens that tally's lines. */
@Composable
internal fun tallies(stats: List<Stat>, onTally: (String) -> Unit) {
    stats.forEach { s ->
        MonoText(Mono.of(s.kind), s.text, Modifier.testTag("tally-${s.kind}").clickable { onTally(s.kind) })
    }
}

/** The day's tallies as tappable figures (DayCard). */
@Composable
internal fun DayCardTallies(day: HomeApi.Day, onTallyOpen: (String) -> Unit) {
    day.tallies.forEach { t ->
        MonoText(Mono.of(t.kind), t.amount ?: t.count.toString(), Modifier.clickable { onTallyOpen(t.kind) })
    }
}

/** Loads the page of days before the oldest one shown and adds it; the flags follow. */
internal suspend fun loadMoreDays(
    days: MutableState<List<HomeApi.Day>>,
    ctx: Context,
    more: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    try {
        val page = HomeApi.days(ctx, before = days.value.lastOrNull()?.date)
        days.value = days.value + page.filter { d -> days.value.none { it.date == d.date } }
        more.value = page.size >= 10
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
    } finally {
        loading.value = false
    }
}

/** Asks for the verification mail again; [resent] turns true once it went. */
internal suspend fun resendVerification(ctx: Context, resent: MutableState<Boolean>) {
    runCatching { HomeApi.resendVerification(ctx) }.onSuccess { resent.value = true }
}

/** Withdraws a share I gave, then [bump]s the reload. */
internal suspend fun acceptTask(ctx: Context, g: HomeApi.Given, bump: () -> Unit) {
    runCatching { HomeApi.revoke(ctx, g.id) }
    bump()
}

/** Pauses (or, when [paused], resumes) sharing the device [deviceId]'s position, then [bump]s. */
internal suspend fun gpsShareTask(ctx: Context, deviceId: String, paused: Boolean, bump: () -> Unit) {
    runCatching { GpsWebApi.setShareState(ctx, deviceId, if (paused) "resume" else "pause") }
    bump()
}

/** Shares offered to me: pending offers as cards to accept or decline, then the answered ones
 *  (a declined sender can be blocked). The list is capped at 12 rows until it is expanded. */
@Composable
internal fun ReceivedShares(
    inbox: MutableState<List<HomeApi.Inbox>>,
    scope: CoroutineScope,
    ctx: Context,
    reload: MutableIntState,
    showAll: MutableState<Boolean>,
    onOpen: (HomeApi.Inbox) -> Unit,
) {
    val items = inbox.value
    if (items.isEmpty()) {
        EmptyCard(stringResource(R.string.shares_none))
        return
    }
    fun act(work: suspend () -> Unit) {
        scope.launch { runCatching { work() }; reload.intValue++ }
    }
    Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
        items.filter { it.status == "pending" }.forEach { item ->
            ShareOfferCard(item, { act { HomeApi.answer(ctx, item.id, true) } }, { act { HomeApi.answer(ctx, item.id, false) } })
        }
        val answered = items.filter { it.status != "pending" }
        if (answered.isNotEmpty()) Column(
            Modifier.fillMaxWidth().clip(Radii.lg).background(C.surface).border(1.dp, C.border, Radii.lg),
        ) {
            (if (showAll.value) answered else answered.take(12)).forEachIndexed { i, item ->
                if (i > 0) HorizontalDivider(color = C.border)
                ShareReceivedRow(item, onOpen,
                    if (item.status == "declined") ({ act { HomeApi.block(ctx, item.fromHandle) } }) else null)
            }
        }
        if (answered.size > 12 && !showAll.value) AutoLoadMore(false, answered.size, { showAll.value = true })
    }
}

/** Received and sent side by side on a wide screen; one of them at a time ([shown]) otherwise. */
@Composable
internal fun BoxWithConstraintsScope.SharedBlock(
    receivedTitle: String,
    received: @Composable () -> Unit,
    sentTitle: String,
    sent: @Composable () -> Unit,
    shown: MutableState<Int>,
) {
    if (maxWidth >= 720.dp) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(S.md)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(S.sm)) {
                BandHeading("shares", receivedTitle, null); received()
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(S.sm)) {
                BandHeading("shares", sentTitle, null); sent()
            }
        }
    } else {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(S.sm)) {
            Segmented(listOf(receivedTitle, sentTitle), if (shown.value == 0) receivedTitle else sentTitle,
                { shown.value = if (it == receivedTitle) 0 else 1 })
            if (shown.value == 0) received() else sent()
        }
    }
}

/** One chapter's cover in the chapters row. */
@Composable
internal fun ChapterRowItem(chapter: HomeApi.Chapter, onOpen: (HomeApi.Chapter) -> Unit) {
    ChapterCover(chapter, Modifier.width(168.dp)) { onOpen(chapter) }
}

/** The chapters band's heading link. */
@Composable
internal fun ChaptersHeadingLambda(onOpen: () -> Unit) {
    MonoText(Ink.next, stringResource(R.string.mobile_hmSeeAll), Modifier.clickable(onClick = onOpen))
}

/** Opens what a tap on Home names: "calendar:day:<date>", "calendar:<tool>", "gps:<month or
 *  date>", "stories:<year>", "stories:day:<date>", "life:<age>" or "life:post:<id>". */
fun homeNavigate(nav: FeatureNav, key: String) {
    val parts = key.split(':')
    val arg = parts.getOrNull(1).orEmpty()
    when (parts[0]) {
        "calendar" -> if (arg == "day") { TabRequests.calendarDay = parts[2]; nav.openApp("calendar") } else nav.openCalendarTool(arg)
        "gps" -> if (arg.length > 7) { TabRequests.gpsDay.value = arg; nav.openGps(null) } else nav.openGps(arg.ifEmpty { null })
        "stories" -> if (arg == "day") { TabRequests.storiesDay.value = parts[2]; nav.openStories(null) } else nav.openStories(arg.toIntOrNull())
        "life" -> {
            if (arg == "post") TabRequests.lifePostId = parts[2] else TabRequests.lifeAge = arg.toIntOrNull()
            nav.openApp("life")
        }
    }
}

/** Opens a share I accepted where its kind lives. */
fun homeOpenShare(nav: FeatureNav, item: HomeApi.Inbox) {
    val target = TabRequests.SharedTarget(item.id, item.targetId, item.targetType)
    when (item.targetType) {
        "life" -> item.targetId?.let { homeNavigate(nav, "life:post:$it") }
        "story", "short", "album" -> { TabRequests.sharedMedia.value = target; nav.openStories(null) }
        "song", "playlist", "music" -> { TabRequests.sharedMusic.value = target; nav.openApp("play") }
        "movie" -> { TabRequests.sharedMovie.value = target; nav.openApp("play") }
        "gps" -> nav.openGps(null)
        "file", "files" -> nav.openFiles(null)
        else -> { TabRequests.sharedMedia.value = target; nav.openApp("play") }
    }
}

/** One page of the viewer's picture pager: the entry's picture, zoomable while it is shown. */
@Composable
internal fun pagerPage(
    selection: HomeViewerSelection,
    page: Int,
    pager: androidx.compose.foundation.pager.PagerState,
    focus: androidx.compose.ui.focus.FocusManager,
    zoomed: MutableState<Boolean>,
) {
    val e = selection.entries[page]
    ZoomablePicture("${e.kind}:${e.id}", e.mediaUrl ?: e.thumbUrl, page == pager.currentPage, { zoomed.value = it }) {
        focus.clearFocus()
    }
}

/** A tally tap: the GPS tally opens that day on GPS, any other one shows its lines. */
internal fun tallyOf(onOpenGps: (String) -> Unit, tally: MutableState<Pair<String, String>?>, day: String, kind: String) {
    if (kind == "gps") onOpenGps(day) else tally.value = day to kind
}

/** The shown track snapped to the roads (when road snapping is on), as extra lines for the map. */
internal suspend fun loadPastTracks(ctx: Context, track: List<app.renvatia.net.GpsApi.Point>, friend: GpsWebApi.Friend?): List<List<DoubleArray>> =
    runCatching { app.renvatia.map.RoadRoute.forPoints(ctx, "home:${friend?.grantId ?: "mine"}", track).map { it.points } }.getOrDefault(emptyList())
