/*
 * Holds one reusable composable lambda that takes a content block and renders it inside
 * TabletDetachedWorkspace, so callers share a single instance.
 */
package app.renvatia.tablet

import androidx.compose.runtime.Composable
import app.renvatia.tablet.ui.workspaces.TabletDetachedWorkspace

/**
 * Shared composable lambda that hosts content inside the tablet's detached workspace, typed as the
 * wrapper WorkspaceActivityContent.install takes (the Compose compiler keeps the one instance).
 */
object `ComposableSingletons$GpsAppKt` {
  internal val lambda_1: @Composable (@Composable () -> Unit) -> Unit =
      @Composable { content: @Composable () -> Unit ->
        TabletDetachedWorkspace(content)
      }
}
