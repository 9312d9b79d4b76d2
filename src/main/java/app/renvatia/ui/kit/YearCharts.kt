/*
 * Draws two canvas charts: a row of bars scaled to the largest value, and a heat grid of day cells
 * laid out seven per column, shaded by count, with a dot on flagged days. Both read theme colors
 * from C outside the Canvas and divide by a maximum floored at 1.
 */
package app.renvatia.ui.kit

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import app.renvatia.ui.C

@Composable
fun MonthBars(values: List<Double>, modifier: Modifier) {
    val blue = C.blue
    val hover = C.hover
    // Flooring at 1 avoids dividing by zero on empty or all-zero input.
    val max = (values.maxOrNull() ?: 1.0).coerceAtLeast(1.0)
    Canvas(modifier) {
        val count = values.size.coerceAtLeast(1)
        val slot = size.width / count
        val barW = slot * 0.62f
        values.forEachIndexed { i, v ->
            val x = (slot - barW) / 2 + i * slot
            // Full-height hover track drawn behind each bar.
            drawRect(hover, topLeft = Offset(x, 0f), size = androidx.compose.ui.geometry.Size(barW, size.height))
            val h = (size.height * (v / max)).toFloat()
            drawRect(blue, topLeft = Offset(x, size.height - h), size = androidx.compose.ui.geometry.Size(barW, h))
        }
    }
}

@Composable
fun YearHeat(photos: List<Int>, notes: List<Boolean>, modifier: Modifier) {
    val hover = C.hover; val blue = C.blue; val ink = C.ink
    val max = (photos.maxOrNull() ?: 1).coerceAtLeast(1)
    Canvas(modifier) {
        // Rounds up, so 10 days take 2 columns.
        val weeks = (photos.size + 6) / 7
        if (weeks == 0) return@Canvas
        val cell = minOf(size.width / weeks, size.height / 7f)
        val gap = cell * 0.18f
        photos.forEachIndexed { index, p ->
            val col = index / 7; val row = index % 7
            // Nonzero counts map to 0.35 to 1.0, so a count of half the max gives 0.675 and never
            // blends into empty cells.
            val t = if (p == 0) 0f else (p.toFloat() / max) * 0.65f + 0.35f
            val color = if (p == 0) hover else {
                // interpolate hover -> blue
                val a = hover; val b = blue
                androidx.compose.ui.graphics.Color(
                    a.red + (b.red - a.red) * t,
                    a.green + (b.green - a.green) * t,
                    a.blue + (b.blue - a.blue) * t
                )
            }
            val x = col * cell; val y = row * cell
            drawRect(color, topLeft = Offset(x, y), size = androidx.compose.ui.geometry.Size(cell - gap, cell - gap))
            // Notes shorter than photos leave later cells without dots.
            if (notes.getOrNull(index) == true) {
                drawCircle(ink, radius = cell * 0.12f, center = Offset(x + (cell - gap) / 2, y + (cell - gap) / 2))
            }
        }
    }
}
