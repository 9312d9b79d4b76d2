/*
 * Lays out the given column content at full width with the masonry measure policy, using the
 * stored ColumnScope as the receiver.
 */
package app.renvatia.tablet.ui.workspaces

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout

internal class RenderFlowContent(
    @JvmField
    internal val scale: Float,
    @JvmField
    internal val content: @Composable (ColumnScope.() -> Unit),
    @JvmField
    internal val columnScope: ColumnScope
) {
    @Composable
    operator fun invoke() {
        // Keyed on scale, so the policy is rebuilt only when scale changes and the same instance
        // is kept across recompositions.
        val measurePolicy = remember(scale) { app.renvatia.tablet.ui.workspaces.RenderFlowMeasurePolicy(scale) }
        Layout(
            content = { content(columnScope) },
            modifier = Modifier.fillMaxWidth(),
            measurePolicy = measurePolicy
        )
    }
}
