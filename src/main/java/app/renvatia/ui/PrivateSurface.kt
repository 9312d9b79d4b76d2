/*
 * Marks a private screen (the private vault) while it is on screen, so the app-lock gate keeps the
 * window secure and out of the recents thumbnails even when the lock itself is off.
 */
package app.renvatia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

object PrivateSurface {
    private var shown by mutableIntStateOf(0)

    /** True while any private surface is composed. */
    val active: Boolean get() = shown > 0

    /** Counts the calling screen as private while it stays in composition. */
    @Composable
    fun Protect() {
        DisposableEffect(Unit) {
            shown++
            onDispose { shown-- }
        }
    }
}
