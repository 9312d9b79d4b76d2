/*
 * Builds the home screen: it keeps all of the screen's state in remembered values, loads that
 * state from HomeApi and LifeApi, and passes it to HomeBody as value and setter pairs. A load
 * effect keyed on reloadKey and the data version runs eight requests at once. A separate loop
 * refreshes shares every 15 seconds, and the Life tab loads its own year. Pull-to-refresh and
 * entry edits bump reloadKey, which starts the load again. Dialogs and sheets are composed after
 * Screen whenever their selection state is non-null, and clearing that state closes them.
 */
package app.renvatia.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.net.LifeApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.kit.Screen
import app.renvatia.ui.kit.UiLog
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException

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
    var home by remember { mutableStateOf<HomeApi.Home?>(null) }
    var days by remember { mutableStateOf<List<HomeApi.Day>>(emptyList()) }
    // Starts true, so the list may offer more days until the first HomeApi.days result says
    // otherwise.
    var moreDays by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var inbox by remember { mutableStateOf<List<HomeApi.Inbox>>(emptyList()) }
    var given by remember { mutableStateOf<List<HomeApi.Given>>(emptyList()) }
    var chapters by remember { mutableStateOf<List<HomeApi.Chapter>>(emptyList()) }
    var upcoming by remember { mutableStateOf<HomeApi.Upcoming?>(null) }
    var friends by remember { mutableStateOf<List<HomeApi.Friend>>(emptyList()) }
    // Starts true, so the account counts as verified until HomeApi.emailVerified returns false.
    var verified by remember { mutableStateOf(true) }
    var verifyPrompt by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    // Bumped to load the home data again.
    var reloadKey by remember { mutableIntStateOf(0) }
    var viewer by remember { mutableStateOf<HomeViewerSelection?>(null) }
    var placeEntry by remember { mutableStateOf<HomeApi.Entry?>(null) }
    // The dialog is in the composition only while placeEntry is set; its dismiss callback clears
    // the entry, which removes it.
    placeEntry?.let { PlaceDialog(it) { placeEntry = null } }
    var tally by remember { mutableStateOf<Pair<String, String>?>(null) }
    var promptOpen by remember { mutableStateOf(false) }
    var pickerOpen by remember { mutableStateOf(false) }
    var editorOpen by remember { mutableStateOf(false) }
    var pausedDevices by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Worked out once for this composition; a lookup failure or a null versionName both give "?".
    val version = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        } catch (_: Throwable) { "?" }
    }
    var showDebugLog by remember { mutableStateOf(false) }
    var tab by remember { mutableStateOf(HomeTab.Day) }
    LaunchedEffect(tab) { UiLog.log("NAV", "home › $tab") }
    var dayTab by remember { mutableStateOf(DayTab.Everything) }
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

    var thisYear by remember { mutableStateOf<LifeApi.Year?>(null) }
    var yearNote by remember { mutableStateOf<String?>(null) }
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
    var placeTab by remember { mutableStateOf(Place.Pins) }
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
            launch { runCatching { HomeApi.days(context) }.onSuccess { (list, more) -> days = list; moreDays = more } }
            launch { runCatching { HomeApi.grants(context) }.onSuccess { (gotInbox, gotGiven) -> inbox = gotInbox; given = gotGiven } }
            launch { runCatching { HomeApi.chapters(context) }.onSuccess { chapters = it } }
            launch { runCatching { HomeApi.upcoming(context) }.onSuccess { upcoming = it } }
            launch { runCatching { HomeApi.friends(context) }.onSuccess { friends = it } }
            launch { runCatching { HomeApi.pausedDevices(context) }.onSuccess { pausedDevices = it } }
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
        actions = {
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Filled.Settings, stringResource(R.string.mobile_settingsTitle))
            }
        },
        onVersionTap = { showDebugLog = true },
        header = R.drawable.home_header_light to R.drawable.home_header_dark,
        headImage = R.drawable.game_head_home,
        content = {
            HomeBody(
                pending = pending, account = account, scope = scope,
                tab = tab, onTab = { tab = it },
                dayTab = dayTab, onDayTab = { dayTab = it },
                placeTab = placeTab, onPlaceTab = { placeTab = it },
                home = home, days = days, moreDays = moreDays,
                loadingMore = loadingMore, onLoadingMore = { loadingMore = it },
                inbox = inbox, given = given, chapters = chapters,
                upcoming = upcoming, friends = friends,
                pausedDevices = pausedDevices, onPausedDevices = { pausedDevices = it },
                verified = verified, verifyPrompt = verifyPrompt, onVerifyPrompt = { verifyPrompt = it },
                loading = loading, refreshing = refreshing, error = loadError,
                promptOpen = promptOpen, onPromptOpen = { promptOpen = it },
                pickerOpen = pickerOpen, onPickerOpen = { pickerOpen = it },
                editorOpen = editorOpen, onEditorOpen = { editorOpen = it },
                thisYear = thisYear, yearNote = yearNote,
                onReload = { refreshing = true; reloadKey++ },
                onOpenEntry = { viewer = it },
                onOpenTally = { tally = it },
                onOpenInbox = onOpenInbox,
                onOpenGiven = onOpenGiven,
                onOpenViewer = onOpenViewer,
                onOpenFriend = onOpenFriend,
                onRefresh = onRefresh,
                onOpenChapter = onOpenChapter,
                onOpenMore = onOpenMore,
            )
        },
    )

    // The viewer's callbacks close it, reload the home data, or close it and then open the chosen
    // place.
    viewer?.let { sel ->
        EntryViewer(sel, given,
            { viewer = null },
            { reloadKey++ },
            { viewer = null; onOpenPlace(it) })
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
