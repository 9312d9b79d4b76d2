/*
 * Lays out the home body: a two-level tab bar driven by state holders the caller owns, then the
 * body for the chosen top tab. Each selection is stored as an enum constant's name and read back
 * with valueOf, so TabItem keys must match HomeTab, DayTab and Place names exactly. Where leaves
 * early and draws in a weighted box. Day and Life draw inside a pull-to-refresh box whose gesture
 * sets refreshing and increments reload. This function loads nothing itself. Child screens receive
 * many of the holders directly and can write them.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.GpsWebApi
import app.renvatia.net.HomeApi
import app.renvatia.net.LifeApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.kit.TabItem
import app.renvatia.ui.kit.TwoLevelTabs
import kotlinx.coroutines.CoroutineScope

/** Home body: the two-level tab tree, then the selected tab's content. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.HomeScreenContent(
    pending: Int,
    tab: MutableState<HomeTab>,
    dayTab: MutableState<DayTab>,
    place: MutableState<Place>,
    ctx: Context,
    home: MutableState<HomeApi.Home?>,
    friends: MutableState<List<GpsWebApi.Friend>>,
    viewing: MutableState<HomeViewerSelection?>,
    refreshing: MutableState<Boolean>,
    reload: MutableIntState,
    upcoming: MutableState<HomeApi.Upcoming?>,
    days: MutableState<List<HomeApi.Day>>,
    account: RenvaTiaAuth.Account?,
    scope: CoroutineScope,
    error: MutableState<String?>,
    verified: MutableState<Boolean>,
    resent: MutableState<Boolean>,
    onOpenCalendar: (String) -> Unit,
    onOpenGps: (String) -> Unit,
    onOpenStoriesDay: (String) -> Unit,
    tally: MutableState<Pair<String, String>?>,
    moreDays: MutableState<Boolean>,
    loadingDays: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    given: MutableState<List<HomeApi.Given>>,
    inbox: MutableState<List<HomeApi.Inbox>>,
    showAllLog: MutableState<Boolean>,
    onOpenShare: (HomeApi.Inbox) -> Unit,
    showAllGiven: MutableState<Boolean>,
    pausedDevices: MutableState<Set<String>>,
    shareSent: MutableState<Int>,
    yearNote: MutableState<String?>,
    thisYear: MutableState<LifeApi.Year?>,
    onOpenLife: (Int) -> Unit,
    onOpenStories: (Int?) -> Unit,
    onOpenExpenses: () -> Unit,
    chapters: MutableState<List<HomeApi.Chapter>>,
) {
    // Two-level tab tree; the tab body flows beneath it.
    TwoLevelTabs(
        main = listOf(
            TabItem("Day", stringResource(R.string.mobile_hmTabDay), Ink.sun, pending),
            TabItem("Where", stringResource(R.string.place_title), Ink.place),
            TabItem("Life", stringResource(R.string.mobile_hmTabLife), Ink.book),
        ),
        selected = tab.value.name,
        onSelect = { tab.value = HomeTab.valueOf(it) },
        sub = when (tab.value) {
            // Day's sub-tabs map to DayTab by key. pending is passed to both the Day primary and
            // the Shared sub-tab, so the same count shows at both levels.
            HomeTab.Day -> listOf(
                TabItem("Everything", stringResource(R.string.mobile_hmEverything), Ink.viewDay),
                TabItem("Shared", stringResource(R.string.shares_title), Ink.inbox, pending),
                TabItem("Weather", stringResource(R.string.mobile_dayWeather), Ink.sun),
                TabItem("Market", stringResource(R.string.mobile_dayMarket), Ink.insights),
            )
            // Where's sub-tabs map to Place by key, and the selected key comes from place rather
            // than dayTab.
            HomeTab.Where -> listOf(
                TabItem("Pins", stringResource(R.string.nav_stories), Ink.photoLibrary),
                TabItem("Track", stringResource(R.string.place_track), Ink.route),
                TabItem("Friends", stringResource(R.string.place_friends), Ink.group),
            )
            // Life has no second level, so it gets an empty list and a blank selected key, and its
            // selection callback does nothing.
            HomeTab.Life -> emptyList()
        },
        subSelected = when (tab.value) {
            HomeTab.Day -> dayTab.value.name
            HomeTab.Where -> place.value.name
            HomeTab.Life -> ""
        },
        onSubSelect = { k ->
            when (tab.value) {
                // valueOf throws IllegalArgumentException for a key with no matching constant.
                // Adding a TabItem therefore needs a matching DayTab or Place entry with the exact
                // same name.
                HomeTab.Day -> dayTab.value = DayTab.valueOf(k)
                HomeTab.Where -> place.value = Place.valueOf(k)
                HomeTab.Life -> Unit
            }
        },
    )
    if (tab.value == HomeTab.Where) {
        // Where fills the remaining height instead of scrolling inside the pull-to-refresh box.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // A tapped item is turned into an entry by pinEntry and opened through openEntry with
            // the home and viewing holders. The current place sub-tab is passed along so the band
            // shows the selected section.
            WhereBand(
                home.value ?: return@Box,
                friends.value,
                { openEntry(ctx, home, viewing, pinEntry(it)) },
                true,
                place.value,
            )
        }
        // Returning here keeps Where out of the pull-to-refresh box, so a pull gesture never
        // refreshes it.
        return
    }
    // A pull sets refreshing to true and increments reload. Nothing in this function sets
    // refreshing back to false, so the indicator stays until another writer clears it.
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { refreshing.value = true; reload.intValue++ },
        modifier = androidx.compose.ui.Modifier.fillMaxSize(),
    ) {
    // Day and Life draw the same scrolling body; it picks its sections from the tab.
        PullToRefreshContent(ctx, tab, dayTab, upcoming, days, account, scope, error, verified, resent,
            onOpenCalendar, onOpenGps, onOpenStoriesDay, home, viewing, tally, moreDays, loadingDays, loading,
            pending, given, inbox, reload, showAllLog, onOpenShare, showAllGiven, pausedDevices, shareSent,
            yearNote, thisYear, onOpenLife, onOpenStories, onOpenExpenses, chapters)
    }
}
