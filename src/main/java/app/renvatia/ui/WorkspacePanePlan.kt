/*
 * Decides which panes of a workspace panel layout fit: the navigation column and the supporting
 * (side) pane each appear only when the primary pane keeps at least its minimum width beside
 * them. The widths are the ones the tablet panels draw, scaled by the clamped font scale.
 */
package app.renvatia.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Which optional panes to show beside the primary pane. */
data class WorkspacePanePlan(val navigation: Boolean, val supporting: Boolean)

/**
 * Below 600dp neither pane shows. The supporting pane is placed first, so on a narrow window the
 * navigation column is the one dropped. [height] is taken for the callers' sake; only the width
 * decides.
 */
@Suppress("UNUSED_PARAMETER")
fun workspacePanePlan(
    width: Dp,
    height: Dp,
    fontScale: Float,
    hasNavigation: Boolean,
    hasSupporting: Boolean,
    supportingWidthDp: Float,
): WorkspacePanePlan {
    if (width < 600.dp) return WorkspacePanePlan(navigation = false, supporting = false)
    val scale = fontScale.coerceIn(1f, 2f)
    val gap = 16f
    val minPrimary = 360f * scale
    val navWidth = 220f * scale
    // Same widths as the panel layout: 288dp below 1000dp of width, else at least 288dp.
    val sideWidth = (if (width >= 1_000.dp) supportingWidthDp.coerceAtLeast(288f) else 288f) * scale
    val free = width.value
    val supporting = hasSupporting && free - sideWidth - gap >= minPrimary
    val left = if (supporting) free - sideWidth - gap else free
    val navigation = hasNavigation && left - navWidth - gap >= minPrimary
    return WorkspacePanePlan(navigation = navigation, supporting = supporting)
}
