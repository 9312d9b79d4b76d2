/*
 * Composition locals of the workspace: the presentation a host activity provides to the screens
 * inside it (null when the screen stands alone), and the flag that tells content it sits inside a
 * workspace flow.
 */
package app.renvatia.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

/** The workspace presentation around the current screen, or null outside a workspace. */
val LocalWorkspacePresentation = compositionLocalOf<WorkspacePresentation?> { null }

/** True inside [WorkspacePresentation.RenderFlow], whose layout places "workspace-card" children. */
val LocalWorkspaceFlow = staticCompositionLocalOf { false }
