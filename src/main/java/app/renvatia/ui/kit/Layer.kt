/*
 * Chooses between an in-composition layer and a platform Dialog, depending on whether a LayerHost
 * is provided, and ties the layer's presence in the host's list to the caller's time in
 * composition. The Layer is created once per call site, its lambdas are refreshed after each
 * recomposition, and it is added on entering composition and removed on leaving.
 */
package app.renvatia.ui.kit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * CompositionLocal carrying the current [LayerHost]. Null by default, so a caller outside any
 * host falls back to a real [androidx.compose.ui.window.Dialog] — no caller needs to know which
 * it got.
 */
val LocalLayerHost = staticCompositionLocalOf<LayerHost?> { null }

/**
 * Renders modal [content] as a full-screen, dismissible layer: in-Compose (via [LayerHost]) when
 * one is provided, else a real [androidx.compose.ui.window.Dialog] window as the fallback.
 */
@Composable
fun FullScreenLayer(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val host = LocalLayerHost.current
    if (host == null) {
        // With usePlatformDefaultWidth off, the dialog window is not held to the platform's
        // default width.
        Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false), content = content)
        return
    }
    // remember keeps one instance per call site, which is the same object Render keys on and
    // onDispose removes.
    val layer = remember { Layer(mutableStateOf(onDismiss), mutableStateOf(content)) }
    // Keep the layer's callbacks current on recomposition, so the instance already in the host
    // is updated in place rather than re-added.
    SideEffect { layer.onDismiss.value = onDismiss; layer.content.value = content }
    // Keyed on host: if a different host is provided, this layer is removed from the old list and
    // added to the new one.
    DisposableEffect(host) {
        host.layers.add(layer)
        onDispose { host.layers.remove(layer) }
    }
}

/** One entry of a [LayerHost]: its dismiss action and content, replaced in place on recomposition. */
internal class Layer(
    val onDismiss: MutableState<() -> Unit>,
    val content: MutableState<@Composable () -> Unit>,
)
