/*
 * Keeps the display on while the calling screen is composed (moved here from GymSheets.12, where
 * it was private, because the gym sheets, Settings, Friends and Play all use it).
 */
package app.renvatia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

@Composable
internal fun KeepScreenOn() {
    val view = LocalView.current
    val ctx = LocalContext.current
    // Keyed on Unit, so the flag is set once on entry, and onDispose lets the screen sleep again
    // once this leaves composition.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
}
