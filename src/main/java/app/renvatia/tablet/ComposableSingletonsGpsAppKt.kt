/*
 * Holds one reusable composable lambda that takes a content block and renders it inside
 * TabletDetachedWorkspace, so callers share a single instance.
 */
package app.renvatia.tablet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import app.renvatia.tablet.ui.workspaces.TabletDetachedWorkspace

/**
 * Shared composable lambda that hosts content inside the tablet's detached workspace, typed as the
 * wrapper WorkspaceActivityContent.install takes.
 */
object `ComposableSingletons$GpsAppKt` {
  internal val lambda_1 = composableLambdaInstance(
      943230625,
      false,
      @Composable { content: @Composable () -> Unit ->
        TabletDetachedWorkspace(content)
      }
  ) as @Composable (@Composable () -> Unit) -> Unit
}
