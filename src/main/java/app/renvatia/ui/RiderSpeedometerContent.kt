/*
 * Draws a speedometer gauge with a speed readout inside a box whose size constraints it receives.
 * A Canvas draws a 270-degree track arc, then a progress arc proportional to the speed (capped at
 * 200 km/h), then 41 tick marks, then a knob at the end of the progress arc. A Column then stacks
 * a caption, the rounded speed and the unit over the gauge. The palette's terminal flag switches
 * stroke caps from round to butt, adjusts alphas and adds a wider translucent glow under the
 * progress arc.
 */
package app.renvatia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renvatia.core.design.R
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Speedometer content: a 0–200 km/h gauge arc with ticks, plus the speed readout. */
internal class RiderSpeedometerContent(
    private val scale: Float,
    private val colors: RiderDashboardPalette,
    private val speedKmh: Float?,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // The digit size is 31% of the box's max height, clamped to 54..104 and used as sp. For
        // example, a height of 200 gives 62 sp, and 400 gives 124, which is clamped to 104.
        val speedInkSize = with(boxScope) {
            (maxHeight.value * 0.31f).coerceIn(54f, 104f).sp
        }
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp * scale, vertical = 4.dp * scale),
        ) {
            // The gauge's square bounds are 86% of the shorter side and centred. The stroke is
            // 3.5% of that size but never thinner than 5 dp.
            val arc = minOf(size.width, size.height) * 0.86f
            val stroke = (arc * 0.035f).coerceAtLeast(5.dp.toPx())
            // drawArc angles run clockwise from three o'clock. Starting at 135 and sweeping 270
            // runs from lower-left over the top to lower-right, which leaves the bottom open.
            val startAngle = 135f
            val sweep = 270f
            val topLeft = Offset((size.width - arc) / 2f, (size.height - arc) / 2f)
            val arcSize = androidx.compose.ui.geometry.Size(arc, arc)
            drawArc(
                color = colors.panelInk.copy(alpha = if (colors.terminal) 0.18f else 0.16f),
                startAngle = startAngle,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(
                    width = stroke,
                    cap = if (colors.terminal) StrokeCap.Butt else StrokeCap.Round,
                ),
            )
            val maxKmh = 200f
            // A null speed counts as 0, and negative speeds also give 0. For example, 150 km/h
            // gives 0.75, a 202.5-degree sweep; anything above 200 fills the whole track.
            val progress = ((speedKmh ?: 0f) / maxKmh).coerceIn(0f, 1f)
            // At zero progress nothing is drawn here or at the knob, so the track stays empty.
            if (progress > 0f) {
                if (colors.terminal) {
                    // The glow is drawn before the solid arc so the solid stroke sits on top of
                    // it.
                    drawArc(
                        color = colors.accent.copy(alpha = 0.18f),
                        startAngle = startAngle,
                        sweepAngle = sweep * progress,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = stroke * 2.4f, cap = StrokeCap.Butt),
                    )
                }
                drawArc(
                    color = colors.accent,
                    startAngle = startAngle,
                    sweepAngle = sweep * progress,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(
                        width = stroke,
                        cap = if (colors.terminal) StrokeCap.Butt else StrokeCap.Round,
                    ),
                )
            }
            val center = Offset(size.width / 2f, size.height / 2f)
            val radius = arc / 2f
            val ticks = 40
            // There are 41 ticks because both ends are included, at steps of 270/40 = 6.75
            // degrees. Every tenth tick (i = 0, 10, 20, 30, 40) is major, which on the 200 km/h
            // range falls at 0, 50, 100, 150 and 200.
            repeat(ticks + 1) { i ->
                val angle = Math.toRadians((startAngle + sweep * i / ticks).toDouble())
                val major = i % 10 == 0
                // Ticks start 1.35 strokes inside the arc's centreline so they clear the track.
                // Major ticks reach 1.5 strokes further inward and minor ticks 0.75.
                val outer = radius - stroke * 1.35f
                val inner = outer - stroke * if (major) 1.5f else 0.75f
                val start = Offset(
                    center.x + outer * cos(angle).toFloat(),
                    center.y + outer * sin(angle).toFloat(),
                )
                val end = Offset(
                    center.x + inner * cos(angle).toFloat(),
                    center.y + inner * sin(angle).toFloat(),
                )
                drawLine(
                    color = colors.panelInk.copy(alpha = if (major) 0.82f else 0.38f),
                    start = start,
                    end = end,
                    strokeWidth = if (major) stroke * 0.26f else stroke * 0.16f,
                    cap = if (colors.terminal) StrokeCap.Butt else StrokeCap.Round,
                )
            }
            if (progress > 0f) {
                // The knob sits on the arc's centreline at the progress angle, using the same
                // angle-to-point conversion as the ticks. Its diameter of 1.44 strokes is wider
                // than the track.
                val knobAngle = Math.toRadians((startAngle + sweep * progress).toDouble())
                val knobCenter = Offset(
                    center.x + radius * cos(knobAngle).toFloat(),
                    center.y + radius * sin(knobAngle).toFloat(),
                )
                drawCircle(
                    color = colors.accent,
                    radius = stroke * 0.72f,
                    center = knobCenter,
                )
            }
        }

        // The Column is emitted after the Canvas in the same box scope, so the text is drawn over
        // the gauge.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.mobile_rideGpsSpeed),
                color = colors.panelMuted,
                style = Txt.sm.copy(fontSize = Txt.sm.fontSize * scale),
                fontWeight = FontWeight.Bold,
                letterSpacing = if (colors.terminal) 1.sp else 1.5.sp,
            )
            Text(
                text = speedKmh?.let { String.format("%.0f", it.coerceAtLeast(0f)) } ?: "—",
                color = colors.panelInk,
                style = Txt.display.copy(fontSize = speedInkSize),
                fontWeight = FontWeight.Black,
                lineHeight = speedInkSize * 1.05f,
                maxLines = 1,
            )
            // The unit and the caption scale with the scale factor, while the digits follow the
            // box height.
            Text(
                text = "km/h",
                color = colors.accent,
                style = Txt.label.copy(fontSize = Txt.label.fontSize * scale),
                fontWeight = FontWeight.Black,
            )
        }
    }
}
