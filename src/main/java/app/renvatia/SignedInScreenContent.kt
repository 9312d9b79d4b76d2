/*
 * Builds the signed-in UI as a callable composable object: a full-screen box draws the activity's
 * backdrop, then the activity's Frame wrapping SignedInBody, then the layer host. The constructor
 * holds shared state and callbacks owned elsewhere. Only tab, showSettings and screen are read
 * here to set up the frame. Everything else is passed unchanged to SignedInBody, which works on
 * the same state objects.
 */
package app.renvatia

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renvatia.data.Repository
import app.renvatia.net.GpsWebApi
import app.renvatia.ui.FeatureNav
import app.renvatia.ui.kit.LayerHost
import app.renvatia.ui.shell.AppTab

/** Signed in: the chrome wrapping the tab's body. */
class SignedInScreenContent(private val activity: RenvaTiaActivity, private val showSettings: MutableState<Boolean>, private val selectTab: (AppTab) -> Unit, private val onTracking: Boolean, private val layers: LayerHost, private val tab: MutableState<AppTab>, private val screen: MutableState<Screen>, private val onSignedIn: () -> Unit, private val onSignedOut: () -> Unit, private val closeSettings: () -> Unit, private val featureNav: FeatureNav, private val returnToGps: () -> Unit, private val playBrowseHolder: SaveableStateHolder, private val serverUrl: MutableState<String>, private val odometerKm: MutableState<Double>, private val showOemDialog: MutableState<Boolean>, private val showLog: MutableState<Boolean>, private val logLines: State<List<LogLine>>, private val repo: Repository, private val summarySessionId: MutableState<String?>, private val isWorkoutRunning: MutableState<Boolean>, private val workoutType: MutableState<String>, private val workoutDurationSec: MutableState<Long>, private val workoutDistanceKm: MutableState<Double>, private val workoutPoints: MutableState<Int>, private val workoutSpeedKmh: MutableState<Double>, private val workoutSessions: State<List<GpsWebApi.Workout>>, private val liveMapEnabled: MutableState<Boolean>, private val showWorkoutPicker: MutableState<Boolean>, private val showNowPlaying: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Box children stack in the order they are declared, so the backdrop drawn first sits
        // behind the frame and the layers.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            with(activity) { BrandBackdrop() }
            // Reading the values here subscribes this composition to tab and settings changes, so
            // a change to either redraws the frame.
            val activeTab = tab.value
            val settings = showSettings.value
            // Remembered against showSettings and selectTab so the lambda keeps the same identity
            // across recompositions. Picking a tab always clears settings before selecting it, so
            // tapping a tab while settings are open hides them and shows that tab.
            val openTab = remember(showSettings, selectTab) { { t: AppTab -> showSettings.value = false; selectTab(t) } }
            // The gear only opens settings; they close through openTab here or through
            // closeSettings in the body.
            val openSettings = remember(showSettings) { { showSettings.value = true } }
            with(activity) {
                // Immersive needs both conditions: onTracking true and screen equal to
                // Screen.RideMode, so ride mode without tracking keeps the normal frame.
                val immersive = onTracking && screen.value == Screen.RideMode
                Frame(tab = activeTab, chromeVisible = !immersive, onSelect = openTab, onSettings = openSettings,
                    bottomBarVisible = !settings) {
                    SignedInBody(
                        activity,
                        onTracking,
                        selectTab,
                        onSignedIn,
                        onSignedOut,
                        closeSettings,
                        featureNav,
                        returnToGps,
                        playBrowseHolder,
                        showSettings,
                        tab,
                        serverUrl,
                        odometerKm,
                        showOemDialog,
                        showLog,
                        screen,
                        logLines,
                        repo,
                        summarySessionId,
                        isWorkoutRunning,
                        workoutType,
                        workoutDurationSec,
                        workoutDistanceKm,
                        workoutPoints,
                        workoutSpeedKmh,
                        workoutSessions,
                        liveMapEnabled,
                        showWorkoutPicker,
                        showNowPlaying,
                    )
                }
            }
            // Rendered last so that layer content draws above both the frame and the body.
            layers.Render()
        }
    }
}
