/*
 * Lays out children as a masonry in one pass, in input order: children tagged "workspace-card"
 * fill up to three equal columns, each going into the shortest column, while any other child spans
 * the full width below everything placed so far.
 */
package app.renvatia.tablet.ui.workspaces

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

internal class RenderFlowMeasurePolicy(
    @JvmField
    internal val scale: Float
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        val spacingPx = 16.dp.roundToPx()
        val minCardWidthPx = (420f * scale).dp.roundToPx()
        val workspaceCardCount = measurables.count { it.layoutId == "workspace-card" }.coerceAtLeast(1)
        // Fits as many columns as minimum-width cards plus gaps allow, capped at three and at the
        // card count; e.g. maxWidth 1300, spacing 16 and minimum 420 give 1316/436 = 3.
        val columnCount = ((constraints.maxWidth + spacingPx) / (minCardWidthPx + spacingPx))
            .coerceIn(1, minOf(3, workspaceCardCount))
        val columnWidth = (constraints.maxWidth - spacingPx * (columnCount - 1)) / columnCount
        val columnHeights = IntArray(columnCount)
        val placeables = measurables.map { measurable ->
            val isCard = measurable.layoutId == "workspace-card"
            val placeableConstraints = if (isCard) {
                Constraints(minWidth = columnWidth, maxWidth = columnWidth)
            } else {
                Constraints(minWidth = constraints.maxWidth, maxWidth = constraints.maxWidth)
            }
            val placeable = measurable.measure(placeableConstraints)
            // Ties go to the lowest column index, since minBy returns the first minimum.
            val column = if (isCard) columnHeights.indices.minBy { columnHeights[it] } else 0
            val startY = if (isCard) columnHeights[column] else columnHeights.maxOrNull() ?: 0
            if (isCard) {
                columnHeights[column] = startY + placeable.height + spacingPx
            } else {
                // A full-width child levels every column to its bottom, so later cards start under
                // it.
                columnHeights.fill(startY + placeable.height + spacingPx)
            }
            val x = if (isCard) column * (columnWidth + spacingPx) else 0
            Triple(placeable, x, startY)
        }
        // Height drops the trailing spacing added after the last child, and empty input gives 0.
        return layout(
            width = constraints.maxWidth,
            height = (columnHeights.maxOrNull() ?: 0).let { if (it >= spacingPx) it - spacingPx else 0 },
            alignmentLines = emptyMap(),
            placementBlock = {
                placeables.forEach { (placeable, x, y) ->
                    placeable.placeRelative(x, y)
                }
            }
        )
    }
}
