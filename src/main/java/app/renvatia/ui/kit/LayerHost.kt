/*
 * Keeps an observable list of layers and draws each one, in list order, as a full-screen box, so
 * the most recently added layer sits on top. FullScreenLayer adds and removes entries, and Render
 * reads the list, so any add or remove recomposes the overlay.
 */
package app.renvatia.ui.kit

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * A lightweight, state-driven "layer" stack rendered as a full-screen, click-absorbing overlay.
 * Unlike [androidx.compose.ui.window.Dialog], the content is NOT hosted in a separate window;
 * it is just another overlay drawn on top, owned by Compose's own state. Dismissing is plain
 * state (removing the layer from the list).
 *
 * Holds a stack (not a single slot) so an action inside one layer (e.g. opening a confirm dialog
 * from a sheet) can stack a second layer on top without clobbering the first — popping one returns
 * to the one beneath.
 */
class LayerHost {
    /**
     * Backed by snapshot state so that the adds and removes made in FullScreenLayer's effects
     * recompose Render; being internal, it is changed only from within this module.
     */
    internal val layers = SnapshotStateList<Layer>()

    /** The full-screen, click-absorbing overlay stack. Mount once, high in the composition. */
    @Composable
    fun Render() {
        // Later entries compose after earlier ones, so they draw above them and register their
        // BackHandler later, which the back dispatcher gives precedence.
        layers.forEach { layer ->
            key(layer) {
                // While this layer is shown, back dismisses it.
                BackHandler(enabled = true) { layer.onDismiss.value() }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        // Absorb-only: swallow taps/drags so nothing below receives them.
                        .pointerInput(Unit) {
                            awaitPointerEventScope {
                                // This loop never exits on its own; it ends when the pointerInput
                                // coroutine is cancelled as the Box leaves composition.
                                while (true) {
                                    val event = awaitPointerEvent()
                                    event.changes.forEach { it.consume() }
                                }
                            }
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Reading the state-held lambda means content replaced by FullScreenLayer's
                    // SideEffect recomposes here in place.
                    layer.content.value()
                }
            }
        }
    }
}
