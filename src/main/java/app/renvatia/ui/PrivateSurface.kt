/*
 * Marks a private surface (the private area's shelf and player) as on screen, so the app-lock
 * gate keeps screenshots and the recents thumbnail off while it shows, even with the lock off.
 */
package app.renvatia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

object PrivateSurface {
    private var shown by mutableIntStateOf(0)

    /** True while at least one [Protect] is composed. */
    val active: Boolean get() = shown > 0

    /** Counts the calling screen as private for as long as it stays composed. */
    @Composable
    fun Protect() {
        DisposableEffect(Unit) {
            shown++
            onDispose { shown-- }
        }
    }
}
