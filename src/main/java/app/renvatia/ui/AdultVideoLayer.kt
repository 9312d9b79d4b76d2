/*
 * Chooses where full-screen content is shown. The same box-wrapped composable is built once and
 * passed to either the layer host or a platform dialog. Both paths close through onClose.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import app.renvatia.ui.kit.FullScreenLayer
import app.renvatia.ui.kit.LocalLayerHost

// Shows the content full screen: in the layer host when one is provided, otherwise in a secure dialog.
@Composable
fun AdultVideoLayer(onClose: () -> Unit, content: @Composable (() -> Unit)) {
    // Runs on every composition, before either host path is chosen, so it applies to both
    // branches.
    PrivateSurface.Protect()
    // Built as a lambda so both branches get identical wrapping. The test tag lets UI tests find
    // the full-screen box in either host.
    val fullScreenContent: @Composable (() -> Unit) = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(C.stage, RectangleShape)
                    .adultTouch()
                    .testTag("adult-video-fullscreen"),
                contentAlignment = Alignment.TopStart,
            ) {
                content()
            }
        }
    val layerHost = LocalLayerHost.current
    // LocalLayerHost is only checked for presence. FullScreenLayer receives onClose and the
    // content, not the host itself.
    if (layerHost != null) {
        FullScreenLayer(onClose, fullScreenContent)
    } else {
        // SecureOn sets the dialog window's secure flag, which blocks screenshots and keeps the
        // content off non-secure displays.
        Dialog(
            onDismissRequest = onClose,
            properties = DialogProperties(
                securePolicy = SecureFlagPolicy.SecureOn,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
            content = fullScreenContent,
        )
    }
}
