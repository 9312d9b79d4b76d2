/*
 * The size plan of the large tablet widget: whether the cell holds the day, the route map and the
 * music panes at all, how much the text grows, how tall the day block is and how many songs the
 * music pane lists. Sizes are in dp, the cell's padding (14dp top and bottom) and the 12dp gaps
 * between the panes taken off.
 */
package app.renvatia.widget

import androidx.compose.ui.unit.DpSize
import kotlin.math.floor

/** One layout of the three panes for a cell. */
class TabletWidgetPlan(
    /** Text and thumbnail scale, 1 to 1.4. */
    val scale: Float,
    /** The day block's height (the whole inner height when side by side). */
    val dayHeight: Float,
    /** Day on the left, map over music on the right; else the day on top of map beside music. */
    val sideBySide: Boolean,
    private val musicHeight: Float,
) {
    /** Songs that fit under the pane's label, and under the now-playing header while a song is loaded. */
    fun songCount(playing: Boolean, fontScale: Float): Int {
        val header = if (playing) scale * 24f * fontScale + 40f + 5f else 0f
        val label = scale * 16f * fontScale
        val row = scale * 34f * fontScale + 8f
        return floor((musicHeight - 20f - header - label) / row).toInt().coerceAtLeast(0)
    }
}

/** The plan for a cell of [size] at [fontScale], or null when the three panes don't fit. */
fun tabletWidgetLayout(size: DpSize, fontScale: Float): TabletWidgetPlan? {
    val width = size.width.value
    val height = size.height.value
    if (width < 360f * fontScale || height < 220f * fontScale) return null
    val scale = minOf(width / 480f, height / 300f).coerceIn(1f, 1.4f)
    val inner = height - 28f
    return if (width >= height * 1.25f) {
        TabletWidgetPlan(scale, inner, true, (inner - 12f) / 2f)
    } else {
        val day = maxOf(scale * 200f * fontScale, (inner - 12f) * 0.55f)
        TabletWidgetPlan(scale, day, false, inner - 12f - day)
    }
}
