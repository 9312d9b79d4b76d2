/*
 * Renders the scrollable body of the home screen inside a Box, choosing its sections from the
 * current HomeTab and DayTab. Every piece of screen data arrives as a state holder owned by the
 * caller. The code reads most of them and writes only tally and loadingDays. Loading, resending
 * verification and share actions are launched on the supplied CoroutineScope. When a workspace
 * presentation is present and the Day/Everything tab is active, a separate layout is drawn and the
 * function returns early. Otherwise a single column adds the day, shared or life sections for the
 * active tab.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.net.LifeApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.kit.AutoLoadMore
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.Meter
import app.renvatia.ui.kit.SectionCard
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun BoxScope.PullToRefreshContent(
    ctx: Context,
    tabState: MutableState<HomeTab>,
    dayTabState: MutableState<DayTab>,
    upcomingState: MutableState<HomeApi.Upcoming?>,
    daysState: MutableState<List<HomeApi.Day>>,
    account: RenvaTiaAuth.Account?,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    verifiedState: MutableState<Boolean>,
    resentState: MutableState<Boolean>,
    onOpenCalendar: (String) -> Unit,
    onOpenGps: (String) -> Unit,
    onOpenStoriesDay: (String) -> Unit,
    homeState: MutableState<HomeApi.Home?>,
    viewingState: MutableState<HomeViewerSelection?>,
    tallyState: MutableState<Pair<String, String>?>,
    moreDaysState: MutableState<Boolean>,
    loadingDaysState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    pending: Int,
    givenState: MutableState<List<HomeApi.Given>>,
    inboxState: MutableState<List<HomeApi.Inbox>>,
    reload: MutableIntState,
    showAllLogState: MutableState<Boolean>,
    onOpenShare: (HomeApi.Inbox) -> Unit,
    showAllGivenState: MutableState<Boolean>,
    pausedDevicesState: MutableState<Set<String>>,
    shareSentState: MutableState<Int>,
    yearNoteState: MutableState<String?>,
    thisYearState: MutableState<LifeApi.Year?>,
    onOpenLife: (Int) -> Unit,
    onOpenStories: (Int?) -> Unit,
    onOpenExpenses: () -> Unit,
    chaptersState: MutableState<List<HomeApi.Chapter>>,
) {
    val tab by tabState
    val dayTab by dayTabState
    val upcoming by upcomingState
    val days by daysState
    val error by errorState
    val verified by verifiedState
    val resent by resentState
    val home by homeState
    // Declared with var because the tally callbacks below assign it, which writes straight through
    // to tallyState.
    var tally by tallyState
    val moreDays by moreDaysState
    // Declared with var so the load-more callback can set the flag through loadingDaysState before
    // it starts the fetch.
    var loadingDays by loadingDaysState
    val loading by loadingState
    val given by givenState
    val yearNote by yearNoteState
    val thisYear by thisYearState
    val chapters by chaptersState

    // A "gps" tally opens the GPS view; any other kind opens the tally for that day.
    fun tallyOf(day: String, cat: String) {
        if (cat == "gps") onOpenGps(day) else tally = day to cat
    }

    val presentation = LocalWorkspacePresentation.current
    val spaces = rememberHomeSpaces()
    // The presentation layout applies only to Day/Everything. The return at the end of this block
    // keeps the general column below from also being drawn.
    if (presentation != null && tab == HomeTab.Day && dayTab == DayTab.Everything) {
        // A blank or missing server date falls back to the current date in the account's time
        // zone. LocalDate.toString gives an ISO yyyy-MM-dd string, the same form that Day.date is
        // matched against.
        val today = upcoming?.today?.takeIf { it.isNotBlank() }
            ?: java.time.LocalDate.now(java.time.ZoneId.of(RenvaTiaAuth.timeZoneId(ctx))).toString()
        // If no loaded day matches today, an empty Day with no entries stands in, so TodayCard
        // always has something to show.
        val todayDay = days.find { it.date == today }
            ?: HomeApi.Day(today, emptyList(), emptyList())
        // Today is removed here so it appears only in TodayCard and not again inside the week
        // groups.
        val weekDays = days.filter { it.date != today }
        // An unparseable today falls back to LocalDate.now() in the system default zone, not the
        // account zone used above.
        val weekStart = runCatching { LocalDate.parse(today) }.getOrDefault(LocalDate.now())
        // These blocks are composable lambdas, so nothing is emitted until they are called inside
        // the column further down.
        val notices = @Composable {
            error?.let { Banner(it, BannerTone.Danger) }
            if (!verified) {
                // The banner action is a label-to-callback pair. Once resentState is true, the
                // label switches from the resend text to the resent text.
                Banner("${stringResource(R.string.verify_title)} · ${account?.email.orEmpty()}",
                    BannerTone.Warn, action = (if (resent) stringResource(R.string.verify_resent)
                        else stringResource(R.string.verify_resend)) to {
                        scope.launch { resendVerification(ctx, resentState) }
                    })
            }
        }
        val todayColumn = @Composable {
            // Opening an entry passes today's entry list along with it, so the viewer gets the
            // day's other entries as context.
            TodayCard(todayDay, { openEntry(ctx, homeState, viewingState, it, todayDay.entries) },
                { onOpenCalendar(today) }, { k -> tallyOf(today, k) },
                { HomeSharedPills(spaces, homeOpenSpace(onOpenCalendar)) }, homeSharedHasPills(spaces),
                { onOpenStoriesDay(today) })
            // The coming days, each opening that day in the calendar.
            upcoming?.let { ComingSoon(it, onOpenCalendar) }
            // takeIf turns an empty on-this-day list into null, so the memories card is skipped
            // rather than drawn empty.
            val memories = home?.onThisDay?.takeIf { it.isNotEmpty() }
            if (memories != null) MemoriesCard(memories) { e, list -> openEntry(ctx, homeState, viewingState, e, list) }
        }
        val weeks = @Composable {
            // The empty card appears only when no other days are loaded and the server reports no
            // more. WeekGroups is still called in that case.
            if (weekDays.isEmpty() && !moreDays) EmptyCard(stringResource(R.string.life_empty))
            WeekGroups(weekDays, weekStart, todayDay, { e, list -> openEntry(ctx, homeState, viewingState, e, list) },
                onOpenCalendar, { d, k -> tallyOf(d, k) }, onAdd = onOpenStoriesDay)
            // Auto-loading needs at least one loaded day and a pending page. days.size is handed
            // to AutoLoadMore with the current loading flag.
            if (days.isNotEmpty() && moreDays) AutoLoadMore(loadingDays, days.size, {
                // The flag is set synchronously, before the coroutine is launched. loadMoreDays
                // receives the same state holders to update the list, the more flag and the
                // loading flag.
                loadingDays = true
                scope.launch { loadMoreDays(daysState, ctx, moreDaysState, loadingDaysState) }
            })
        }
        BoxWithConstraints(Modifier.fillMaxSize().background(C.raise, RectangleShape)) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = S.xs),
                verticalArrangement = Arrangement.spacedBy(S.xs)) {
                notices()
                // While loading, three 120dp skeleton tiles replace the today and week content.
                // The notices above them still show.
                if (loading) repeat(3) { SkeletonTile(Modifier.fillMaxWidth().height(120.dp)) }
                else {
                    todayColumn()
                    weeks()
                }
            }
        }
        return
    }
    // General layout: each section below is added only when its tab condition holds, in this fixed
    // top-to-bottom order.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).background(C.raise, RectangleShape)
        .padding(horizontal = S.xs),
        verticalArrangement = Arrangement.spacedBy(S.xs)) {
        fun openTally(day: String, cat: String) {
            if (cat == "gps") onOpenGps(day) else tally = day to cat
        }

        // Because spacedBy puts S.xs between children, this zero-height first child gives the
        // first visible item an S.xs gap at the top.
        Spacer(Modifier.height(0.dp))
        error?.let { Banner(it, BannerTone.Danger) }
        if (!verified) {
            Banner("${stringResource(R.string.verify_title)} · ${account?.email.orEmpty()}",
                BannerTone.Warn, action = (if (resent) stringResource(R.string.verify_resent)
                    else stringResource(R.string.verify_resend)) to {
                    scope.launch { resendVerification(ctx, resentState) }
                })
        }
        // In this layout the skeletons show on every tab while loading, above whatever that tab
        // draws.
        if (loading) repeat(3) { SkeletonTile(Modifier.fillMaxWidth().height(120.dp)) }
        // Today is worked out the same way as in the presentation branch, and the week list again
        // leaves it out.
        val today = upcoming?.today?.takeIf { it.isNotBlank() }
            ?: java.time.LocalDate.now(java.time.ZoneId.of(RenvaTiaAuth.timeZoneId(ctx))).toString()
        val todayDay = days.find { it.date == today }
            ?: HomeApi.Day(today, emptyList(), emptyList())
        val weekDays = days.filter { it.date != today }
        // Unlike the presentation branch, this one draws nothing for Everything while loading,
        // apart from the skeletons above.
        if (tab == HomeTab.Day && dayTab == DayTab.Everything && !loading) {
            Column(Modifier.fillMaxWidth().padding(top = S.xs),
                verticalArrangement = Arrangement.spacedBy(S.xs)) {
                val spacesVisible = homeSharedHasPills(spaces)
                TodayCard(todayDay, { openEntry(ctx, homeState, viewingState, it, todayDay.entries) },
                    { onOpenCalendar(today) }, { k -> openTally(today, k) },
                    { HomeSharedPills(spaces, homeOpenSpace(onOpenCalendar)) }, spacesVisible, { onOpenStoriesDay(today) })
                upcoming?.let { ComingSoon(it, onOpenCalendar) }
                // Memories from home's on-this-day entries.
                val memories = home?.onThisDay?.takeIf { it.isNotEmpty() }
                if (memories != null) MemoriesCard(memories) { e, list -> openEntry(ctx, homeState, viewingState, e, list) }
                if (weekDays.isEmpty() && !moreDays) EmptyCard(stringResource(R.string.life_empty))
                // Week grouping is anchored on today. An unparseable date falls back to the
                // device's current date.
                WeekGroups(weekDays,
                    runCatching { LocalDate.parse(today) }.getOrDefault(LocalDate.now()), todayDay,
                    { e, list -> openEntry(ctx, homeState, viewingState, e, list) }, onOpenCalendar,
                    { d, k -> openTally(d, k) }, onAdd = onOpenStoriesDay)
                // Infinite scroll: load more weeks when the user approaches the bottom.
                if (days.isNotEmpty() && moreDays) AutoLoadMore(loadingDays, days.size, {
                    loadingDays = true
                    scope.launch { loadMoreDays(daysState, ctx, moreDaysState, loadingDaysState) }
                })
            }
        }
        // The weather and market panels do not check loading, so they draw beneath the skeletons
        // while data loads.
        if (tab == HomeTab.Day && dayTab == DayTab.Weather) DayWeatherPanel(Modifier.padding(horizontal = S.md, vertical = S.sm))
        if (tab == HomeTab.Day && dayTab == DayTab.Market) MarketPanel(Modifier.padding(horizontal = S.md, vertical = S.sm))
        if (tab == HomeTab.Day && dayTab == DayTab.Shared && !loading) {
            Column(Modifier.fillMaxWidth().padding(top = S.xs),
                verticalArrangement = Arrangement.spacedBy(S.xs)) {
                // Counts are added only when non-zero. For example, pending 3 gives the received
                // heading " (3)", while pending 0 leaves the bare label.
                val received = stringResource(R.string.mobile_shReceived) + if (pending > 0) " ($pending)" else ""
                val sent = stringResource(R.string.mobile_shSent) + if (given.isNotEmpty()) " (${given.size})" else ""
                val receivedBlock = @Composable {
                    ReceivedShares(inboxState, scope, ctx, reload, showAllLogState, onOpenShare)
                }
                val sentBlock = @Composable {
                    HomeSentBlock(givenState, showAllGivenState, ctx, scope, pausedDevicesState, homeState,
                        viewingState, reload).run { invoke() }
                }
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Both headings and both content blocks go to SharedBlock together with
                    // shareSentState, and SharedBlock lays them out within the measured width.
                    SharedBlock(received, receivedBlock, sent, sentBlock, shareSentState)
                }
            }
        }

        if (tab == HomeTab.Life) {
            // A year note shows as a warning banner. It can appear together with the dashboard
            // when both are present.
            yearNote?.let { Banner(it, BannerTone.Warn) }
            thisYear?.let { year ->
                YearDashboard(year, { onOpenLife(year.age) }, onOpenStories, { onOpenGps(it.from.take(7)) }, onOpenExpenses)
            }
            // The loading animation shows only while neither the year nor a note has arrived. A
            // note without a year shows just the banner.
            if (thisYear == null && yearNote == null)
                Box(Modifier.fillMaxWidth().padding(S.xl), contentAlignment = Alignment.Center) { GameLoading() }
            // Story chapters, only when there are any.
            // What I kept these 180 days, by day.
            home?.let { h -> SectionCard(Modifier.fillMaxWidth()) { ActivityHeatmap(h.activity, h.timeZone) } }
            if (chapters.isNotEmpty()) SectionCard(Modifier.fillMaxWidth()) {
                ChaptersSection({ ch -> ch.age?.let(onOpenLife) }, chaptersState).run { invoke() }
            }

            // Both meters come from home.meters: storage used against its quota, then this month's
            // transfer against its own quota. Neither shows while meters is null.
            home?.meters?.let { m ->
                Meter(stringResource(R.string.home_yourStorage), m.used, m.quota); Meter(stringResource(R.string.home_transferThisMonth), m.transferred, m.transferQuota)
            }
        }

        // The trailing S.xxl spacer leaves empty room after the last section when scrolled to the
        // bottom.
        Spacer(Modifier.height(S.xxl))
    }
}
