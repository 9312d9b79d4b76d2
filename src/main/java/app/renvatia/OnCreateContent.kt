/*
 * Sets the activity's root content. It keeps theme observation running, styles the system bars
 * from C.isDark(), and stacks MainScreen under the celebration overlay.
 */
package app.renvatia

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renvatia.ui.AppPrefs
import app.renvatia.ui.C
import app.renvatia.ui.SystemBars
import app.renvatia.ui.kit.CelebrateOverlay

class OnCreateContent(private val activity: RenvaTiaActivity) {
    @Composable
    operator fun invoke() {
        // Restarts whenever the theme preference changes.
        LaunchedEffect(AppPrefs.theme.id) { observeTheme(activity) }

        SystemBars(C.isDark())
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // MainScreen is declared before the overlay so the overlay is drawn on top of it.
            with(activity) { MainScreen() }

            // Celebrations drawn over the main screen.
            CelebrateOverlay()
        }
    }
}
