/*
 * Builds the signed-in screen as one column from state the activity owns: fixed strips on top, a
 * body that fills the rest, then the bottom chrome. Which body shows depends on the settings flag,
 * the selected tab and, on the GPS tab, the current screen value. Reading these MutableState
 * values inside Frame makes it recompose when they change. The callbacks passed down write back
 * into the same states, so a child can switch screens or tabs by assigning to them. Frame must run
 * inside a ColumnScope because the body's height comes from a weight.
 */
package app.renvatia

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.data.Repository
import app.renvatia.net.GpsWebApi
import app.renvatia.travel.MapViewModel
import app.renvatia.travel.ui.nav.NavScreen
import app.renvatia.location.OdometerTracker
import app.renvatia.ui.C
import app.renvatia.ui.DebugLogSheet
import app.renvatia.ui.FeatureNav
import app.renvatia.ui.OemGuideDialog
import app.renvatia.ui.OfflineStrip
import app.renvatia.ui.SettingsScreen
import app.renvatia.ui.TabRequests
import app.renvatia.ui.shell.AppTab
import app.renvatia.ui.shell.appEntries

/** The signed-in frame: update bar + offline strip + navigator strip + the active tab/screen
 *  + bottom chrome. */
internal class SignedInFrame(
    private val activity: RenvaTiaActivity,
    private val onTracking: Boolean,
    private val selectTab: (AppTab) -> Unit,
    private val onSignedIn: () -> Unit,
    private val onSignedOut: () -> Unit,
    private val closeSettings: () -> Unit,
    private val featureNav: FeatureNav,
    private val returnToGps: () -> Unit,
    private val playBrowseHolder: SaveableStateHolder,
    private val showSettings: MutableState<Boolean>,
    private val tab: MutableState<AppTab>,
    private val serverUrl: MutableState<String>,
    private val odometerKm: MutableState<Double>,
    private val showOemDialog: MutableState<Boolean>,
    private val showLog: MutableState<Boolean>,
    private val screen: MutableState<Screen>,
    private val logLines: State<List<LogLine>>,
    private val repo: Repository,
    private val summarySessionId: MutableState<String?>,
    private val isWorkoutRunning: MutableState<Boolean>,
    private val workoutType: MutableState<String>,
    private val workoutDurationSec: MutableState<Long>,
    private val workoutDistanceKm: MutableState<Double>,
    private val workoutPoints: MutableState<Int>,
    private val workoutSpeedKmh: MutableState<Double>,
    private val workoutSessions: State<List<GpsWebApi.Workout>>,
    private val liveMapEnabled: MutableState<Boolean>,
    private val showWorkoutPicker: MutableState<Boolean>,
    private val showNowPlaying: MutableState<Boolean>,
) {
    /**
     * This is a ColumnScope extension so that Modifier.weight(1f) on the body can give it all the
     * height left after the strips above and the chrome below.
     */
    @Composable
    fun ColumnScope.Frame() {
        // These three calls stack in this order above the body.
        activity.UpdateBar()
        OfflineStrip()
        activity.NavigatorStrip()
        // Weighted body, padded above the keyboard.
        Box(Modifier.weight(1f).imePadding()) {
            // Settings replace the current tab, except on the GPS tab (shown there as a sheet).
            val f = featureNav
            // One flag has two forms. With showSettings true on the Home tab, SettingsScreen takes
            // the place of Home. On the Gps tab, the same flag opens the bottom sheet below
            // instead.
            if (showSettings.value && tab.value != AppTab.Gps) {
                // Resetting the odometer resets the tracker and also sets the local state to 0.0,
                // so the shown value changes at once. Signing in runs the frame's callback and
                // then tells every appEntries entry. A theme change recreates the activity.
                SettingsScreen(
                    serverUrl = serverUrl.value,
                    onServerUrlChange = { serverUrl.value = it },
                    odometerKm = odometerKm.value,
                    onResetOdometer = { OdometerTracker.reset(activity); odometerKm.value = 0.0 },
                    onRequestPermissions = { activity.requestPermissions() },
                    onOpenOemGuide = { showOemDialog.value = true },
                    onLocaleChanged = { activity.recreate() },
                    onSignedIn = { onSignedIn(); appEntries.forEach { it.onSignedIn(activity) } },
                    onSignedOut = onSignedOut,
                    onShowLog = { showLog.value = true },
                    onBack = closeSettings,
                )
            } else {
                // Each plain tab renders its feature's Root with the same featureNav; only Gps and
                // Play are handled differently.
                when (tab.value) {
                    AppTab.Home -> AppTab.Home.feature.Root(f)
                    AppTab.Files -> AppTab.Files.feature.Root(f)
                    AppTab.More -> AppTab.More.feature.Root(f)
                    AppTab.Chat -> AppTab.Chat.feature.Root(f)
                    AppTab.Pen -> AppTab.Pen.feature.Root(f)
                    // The GPS tab branches again on screen; only Main shows the tab's own root.
                    AppTab.Gps -> when (screen.value) {
                        Screen.Main -> {
                            AppTab.Gps.feature.Root(f)
                            // ⚙ over Location: settings in a bottom sheet, the GPS tab stays visible.
                            if (showSettings.value) ModalBottomSheet(
                                onDismissRequest = returnToGps,
                                containerColor = C.bg,
                                contentColor = C.ink,
                            ) {
                                // The sheet gets the same serverUrl, odometerKm, showOemDialog and
                                // showLog states as the full-screen settings, so a change made in
                                // either place shows in both.
                                activity.GpsSubScreenContent(
                                    onSignedIn, onSignedOut, serverUrl, odometerKm,
                                    showOemDialog, showLog,
                                )
                            }
                        }
                        // Ride Mode shows the shared event log lines, and its exit leads back to
                        // GPS.
                        Screen.RideMode -> {
                            activity.GpsSubScreen(stringResource(R.string.gps_uxRide), returnToGps) {
                                activity.MetricsCard(eventLog = logLines.value, onExit = returnToGps)
                            }
                        }
                        Screen.Workout -> {
                            activity.GpsSubScreen(stringResource(R.string.gps_uxWorkouts), returnToGps) {
                                // Workout content receives the MutableStates themselves rather
                                // than their values, so it can write progress, the running flag
                                // and screen changes straight into state owned here. onShowSummary
                                // stores the session id before switching to WorkoutSummary, so
                                // that branch finds a non-null id.
                                activity.WorkoutContent(
                                    repo = repo, onBack = returnToGps,
                                    onShowSummary = { summarySessionId.value = it; screen.value = Screen.WorkoutSummary },
                                    screen = screen, isWorkoutRunning = isWorkoutRunning,
                                    currentType = workoutType, durationSec = workoutDurationSec,
                                    distanceKm = workoutDistanceKm, currentSpeedKmh = workoutSpeedKmh,
                                    points = workoutPoints, serverSessions = workoutSessions,
                                    liveMapEnabled = liveMapEnabled,
                                    showTypePicker = showWorkoutPicker,
                                    eventLog = logLines,
                                )
                            }
                        }
                        // Travel navigation: its map, search, route and pages; back leads to GPS.
                        Screen.Travel -> NavScreen(MapViewModel.of(activity), onBack = returnToGps)
                        Screen.WorkoutSummary -> {
                            // Copying the value into a local lets the null check smart-cast it for
                            // the call below.
                            val sid = summarySessionId.value
                            // With no session id there is nothing to summarise, so composition
                            // calls returnToGps and draws nothing for this screen on this pass.
                            if (sid == null) returnToGps()
                            else activity.GpsSubScreen(stringResource(R.string.gps_uxSummary), returnToGps) {
                                activity.WorkoutSummaryContent(sid, repo, returnToGps)
                            }
                        }
                    }
                    AppTab.Stories -> AppTab.Stories.feature.Root(f)
                    AppTab.Calendar -> AppTab.Calendar.feature.Root(f)
                    AppTab.Life -> AppTab.Life.feature.Root(f)
                    // State-holding tab: isolate its subtree from the dispatch when-chain so
                    // a deep navigation survives switching away and back.
                    AppTab.Play -> playBrowseHolder.SaveableStateProvider("play") { AppTab.Play.feature.Root(f) }
                }
            }
        }
        // The phone maker's battery guide, asked for from Settings › Tools (here or in the GPS sheet).
        if (showOemDialog.value) OemGuideDialog { showOemDialog.value = false }
        // The log, asked for from Settings › Tools (here or in the GPS sheet).
        if (showLog.value) DebugLogSheet(activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "?") { showLog.value = false }
        // Hide the bottom chrome while the keyboard is open.
        val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        // Also hidden in Ride Mode while tracking, over full-screen Settings, and inside an
        // open chat room.
        val hideChrome = (onTracking && screen.value == Screen.RideMode) ||
            (showSettings.value && tab.value != AppTab.Gps) || imeVisible ||
            (tab.value == AppTab.Chat && TabRequests.chatRoomOpen.value)
        // Worked case: on the Chat tab with a room open and the keyboard closed, hideChrome is
        // true only because of the last clause. Settings on the Gps tab never hide the chrome,
        // because they appear as a sheet.
        if (!hideChrome) {
            // The chrome gets the current tab for highlighting, a lambda that opens the
            // now-playing view, and selectTab for switching tabs.
            activity.BottomChrome(tab.value, { showNowPlaying.value = true }, selectTab)
        }
    }
}
