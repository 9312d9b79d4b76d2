/*
 * Shows a route's elevation summary and a drawn elevation chart, or a "No route data" message when
 * there is nothing to plot. The screen first checks for a positive distance and at least two
 * samples. It then runs calculateStats once over the samples. The stats feed a row of StatItem
 * cells. ElevationChart gets the raw samples plus the distance in km, and spreads the samples
 * evenly across its width.
 */
package app.renvatia.travel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlin.math.abs

@Composable
fun ElevationProfileScreen(
    distanceMeters: Double,
    elevations: List<Double>,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Elevation Profile") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("←", style = MaterialTheme.typography.headlineLarge,
                            modifier = Modifier.padding(end = 4.dp))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Both a positive route length and at least two samples are needed, since one sample
            // gives no ascent, descent or line to draw.
            if (!(distanceMeters <= 0) && elevations.size >= 2) {
                // No remember is used, so the stats are recomputed on each recomposition of this
                // branch.
                val stats = calculateStats(elevations, distanceMeters)

                // Stats row: distance, max elevation, gain, loss.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // String.format uses the default locale, so the decimal separator follows the
                    // device; 12345 m shows as 12.3 km.
                    StatItem(
                        label = "Distance",
                        value = "${"%.1f".format(stats.distanceKm)} km"
                    )
                    StatItem(
                        label = "Max",
                        value = "${"%.0f".format(stats.maxElevation)} m"
                    )
                    StatItem(
                        label = "Gain",
                        value = "+${"%.0f".format(stats.totalAscent)} m"
                    )
                    // totalDescent is kept positive, so the literal minus sign is what marks it as
                    // loss, for example -120 m.
                    StatItem(
                        label = "Loss",
                        value = "-${"%.0f".format(stats.totalDescent)} m"
                    )
                }

                androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(16.dp))
                HorizontalDivider()
                androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(16.dp))

                // weight(1f) lets the chart take whatever column height remains after the stats
                // row, spacers and divider.
                ElevationChart(
                    elevations = elevations,
                    distanceKm = stats.distanceKm,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                            RoundedCornerShape(12.dp)
                        )
                        .padding(12.dp)
                )
            } else {
                // Empty state
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "No route data",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        }
    }
}

// Single stat: value above its label.
@Composable
private fun StatItem(label: String, value: String) {
    // The value is drawn above its label, and both are centred in the cell.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            value,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// Computes distance in km, max elevation and total ascent/descent.
private fun calculateStats(elevations: List<Double>, distanceMeters: Double): ElevationStats {
    var totalAscent = 0.0
    var totalDescent = 0.0
    // The first sample seeds the maximum, so negative elevations still work; the 0.0 fallback only
    // matters for an empty list, which the screen already rules out.
    var maxElev = elevations.firstOrNull() ?: 0.0
    for (i in 1 until elevations.size) {
        val delta = elevations[i] - elevations[i - 1]
        // A zero delta takes the descent branch but adds nothing. For [100, 120, 110, 130] this
        // gives ascent 40, descent 10 and max 130.
        if (delta > 0) totalAscent += delta else totalDescent += abs(delta)
        if (elevations[i] > maxElev) maxElev = elevations[i]
    }
    return ElevationStats(distanceMeters / 1000.0, maxElev, totalAscent, totalDescent)
}

// Canvas elevation chart with filled area under the line and axis labels.
@Composable
private fun ElevationChart(
    elevations: List<Double>,
    distanceKm: Double,
    modifier: Modifier = Modifier
) {
    val textMeasurer = rememberTextMeasurer()
    val lineColor = MaterialTheme.colorScheme.primary
    val textColor = MaterialTheme.colorScheme.onSurfaceVariant

    Canvas(modifier = modifier) {
        val minElev = elevations.minOrNull() ?: 0.0
        val maxElev = elevations.maxOrNull() ?: 100.0
        // The 10 m floor keeps a flat route from dividing by zero when samples are mapped to y.
        val range = (maxElev - minElev).coerceAtLeast(10.0)
        // These paddings are raw pixels, not dp; the 48 px on the left leaves room for the
        // elevation labels drawn outside the plot.
        val padding = 48f
        val topPadding = 16f
        val bottomPadding = 32f
        val leftPadding = padding
        val rightPadding = 16f
        val chartWidth = size.width - leftPadding - rightPadding
        val chartHeight = size.height - bottomPadding - topPadding
        val chartRight = leftPadding + chartWidth
        val chartBottom = topPadding + chartHeight

        // Horizontal grid lines with elevation labels.
        val gridLines = 5
        // 0..gridLines is inclusive, so six lines run from the top edge to the bottom edge.
        for (i in 0..gridLines) {
            val y = topPadding + (i * chartHeight) / gridLines
            drawLine(
                color = Color.LightGray.copy(alpha = 0.2f),
                start = Offset(leftPadding, y),
                end = Offset(chartRight, y),
                strokeWidth = 1f
            )
            // Labels step down from minElev + range by range/5; with min 100 and max 600 they read
            // 600, 500, 400, 300, 200, 100.
            val elevLabel = "%.0f".format(minElev + range - i * range / gridLines)
            val tl = textMeasurer.measure(elevLabel)
            drawText(
                tl,
                color = textColor,
                topLeft = Offset(leftPadding - tl.size.width - 4f, y - tl.size.height / 2)
            )
        }

        // X axis distance labels.
        val xLabels = 4
        // Five labels split the distance into quarters; 12 km gives 0.0, 3.0, 6.0, 9.0, 12.0, each
        // centred under its position and 4 px below the axis.
        for (i in 0..xLabels) {
            val x = leftPadding + (i * chartWidth) / xLabels
            val dLabel = "%.1f".format((i * distanceKm) / xLabels)
            val tl = textMeasurer.measure(dLabel)
            drawText(tl, color = textColor, topLeft = Offset(x - tl.size.width / 2, chartBottom + 4f))
        }

        // Grid and axis labels are still drawn, but the line needs two points because xStep
        // divides by size - 1.
        if (elevations.size < 2) return@Canvas

        // Elevation line.
        val linePath = Path()
        val areaPath = Path()
        // Samples are assumed evenly spaced in distance; 5 samples over 400 px give a step of 100
        // px, so the last sample lands on chartRight.
        val xStep = chartWidth / (elevations.size - 1)

        elevations.forEachIndexed { i, elev ->
            val x = leftPadding + i * xStep
            // Canvas y grows downward, so the fraction is flipped: minElev maps to chartBottom and
            // minElev + range maps to topPadding.
            val y = topPadding + (1 - (elev - minElev) / range).toFloat() * chartHeight
            if (i == 0) {
                linePath.moveTo(x, y)
            } else {
                linePath.lineTo(x, y)
            }
        }

        // Area under the line, closed along the bottom axis.
        areaPath.addPath(linePath)
        // The last line point already sits at chartRight, so this drops straight down to the axis
        // before running back left along it.
        areaPath.lineTo(chartRight, chartBottom)
        areaPath.lineTo(leftPadding, chartBottom)
        // Closing links the bottom-left corner back to the first sample, which makes the fill
        // region.
        areaPath.close()

        // Translucent fill under the line.
        drawPath(
            path = areaPath,
            color = lineColor.copy(alpha = 0.15f)
        )

        // The line itself.
        drawPath(
            path = linePath,
            color = lineColor,
            style = Stroke(
                width = 2f,
                cap = StrokeCap.Round
            )
        )
    }
}

/** A route's elevation summary: its length, highest point, and the metres climbed and descended. */
private data class ElevationStats(val distanceKm: Double, val maxElevation: Double, val totalAscent: Double, val totalDescent: Double)
