/*
 * Fills the available space and publishes a TabletPresentation, built from the current maximum
 * width and height, to everything inside content through LocalWorkspacePresentation.
 */
package app.renvatia.tablet.ui.workspaces

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renvatia.ui.LocalWorkspacePresentation

@Composable
fun TabletDetachedWorkspace(content: @Composable () -> Unit) {
  BoxWithConstraints(Modifier.fillMaxSize()) {
    // Remembered without keys, so the same pane flag survives size changes and is handed to every
    // rebuilt presentation.
    val pane = remember { mutableStateOf(false) }
    // Rebuilt whenever the available size changes.
    val presentation =
        remember(maxWidth, maxHeight) { TabletPresentation(maxWidth.value, maxHeight.value, pane) }
    CompositionLocalProvider(LocalWorkspacePresentation provides presentation) { content() }
  }
}
