/*
 * Settings as the GPS tab shows them, in its bottom sheet: the same SettingsScreen as the
 * full-screen one, on the same server URL, odometer, OEM-guide and log states.
 */
package app.renvatia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.renvatia.location.OdometerTracker
import app.renvatia.ui.SettingsScreen

/** The settings of the GPS sheet; the sheet itself closes them, so there is no back action. */
@Composable
fun RenvaTiaActivity.GpsSubScreenContent(
    onSignedIn: () -> Unit,
    onSignedOut: () -> Unit,
    serverUrl: MutableState<String>,
    odometerKm: MutableState<Double>,
    showOemDialog: MutableState<Boolean>,
    showLog: MutableState<Boolean>,
) {
    SettingsScreen(
        serverUrl = serverUrl.value,
        onServerUrlChange = { serverUrl.value = it },
        odometerKm = odometerKm.value,
        onResetOdometer = { OdometerTracker.reset(this); odometerKm.value = 0.0 },
        onRequestPermissions = { requestPermissions() },
        onOpenOemGuide = { showOemDialog.value = true },
        onLocaleChanged = { recreate() },
        onSignedIn = onSignedIn,
        onSignedOut = onSignedOut,
        onShowLog = { showLog.value = true },
    )
}
