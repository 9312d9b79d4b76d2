/*
 * Composable helpers for the gym screens that draw small charts on a Canvas and turn server codes
 * into localised text. WeightChart plots recent body-weight readings as a line with dots, and
 * OneRmCard plots the best value from each session as a sparkline. Both charts scale their values
 * between the data's minimum and maximum and flip the y axis. reasonLine and ruleLabel map string
 * codes to string resources, and unknown codes fall through to a default.
 */
package app.renvatia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
/** Weight-over-time chart, drawn on a Canvas — no chart library. */
private fun WeightChart(weights: List<GymApi.Weight>, current: Double?, modifier: Modifier) {
    // Null weights are removed before takeLast, so the window holds up to 30 real readings rather
    // than 30 raw entries.
    val pts = weights.filter { it.weight != null }.takeLast(30)
    Text(stringResource(R.string.mobile_gymWeightChart), fontSize = 13.sp, color = C.muted)
    // A line needs two points, and step divides by size - 1, so fewer points show the empty
    // message instead.
    if (pts.size < 2) {
        Text(stringResource(R.string.mobile_gymWeightChartEmpty), fontSize = 12.sp, color = C.faint, modifier = modifier)
        return
    }
    val latest = pts.last().weight!!.toDouble()
    // A null current counts as equal to latest, which gives the muted colour. For example, latest
    // 80.0 and current 79.5 picks accent, while current 80.4 picks amberText.
    val color = when {
        (current ?: latest) < latest -> C.accent
        (current ?: latest) > latest -> C.amberText
        else -> C.muted
    }
    Canvas(modifier = modifier.fillMaxWidth().height(96.dp)) {
        val vals = pts.map { it.weight!!.toDouble() }
        // The 0.2 margin keeps hi - lo above zero when all readings are equal. It also keeps the
        // extreme points off the edges. Readings from 80 to 82 give lo 79.8 and hi 82.2.
        val lo = vals.min() - 0.2
        val hi = vals.max() + 0.2
        val step = size.width / (vals.size - 1)
        // Canvas y grows downward, so lo maps to the bottom and hi to the top. With lo 79.8 and hi
        // 82.2, a reading of 81.0 sits at half height.
        fun y(v: Double): Float = (size.height - ((v - lo) / (hi - lo) * size.height)).toFloat()
        val path = Path()
        vals.forEachIndexed { i, v ->
            val x = i * step
            val py = y(v)
            if (i == 0) path.moveTo(x, py) else path.lineTo(x, py)
        }
        drawPath(path, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        // The dots are drawn after the path so they sit on top of the line.
        vals.forEachIndexed { i, v ->
            drawCircle(color, radius = 2.dp.toPx(), center = Offset(i * step, y(v)))
        }
    }
    // The printed range uses the unpadded min and max of pts, not lo and hi.
    Text(stringResource(R.string.mobile_gymWeightRange, kg(pts.minOf { it.weight!!.toDouble() }), kg(pts.maxOf { it.weight!!.toDouble() }), kg(latest)),
        fontSize = 11.sp, color = C.faint)
}

@Composable
/**
 * After you set a workout max: a chart plus an estimated one-rep-max.
 * For timed holds the "max" is seconds held (the chart shows that).
 */
private fun OneRmCard(e: GymApi.Exercise) {
    val hist = e.history ?: return
    // Each session counts its top weight, or its top seconds when weight is null, or 0. Zero
    // entries are dropped, so sessions without data do not pull the floor to zero.
    val tops = hist.map { (it.topWeight ?: it.topSeconds ?: 0).toDouble() }.filter { it > 0 }
    Card(modifier = Modifier.padding(top = 10.dp), shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = C.surface)) {
        Column(modifier = Modifier.padding(12.dp)) {
            val est = if (e.isTimed) null else e.est1rm   // a timed hold measures seconds, not weight
            if (est != null) {
                Text("▲ " + stringResource(R.string.mobile_gymEst1rm, kg(est.toDouble())),
                    fontSize = 13.sp, color = C.accent, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.mobile_gymEst1rmHint), fontSize = 11.sp, color = C.faint)
            }
            if (tops.size >= 2) {
                Text(stringResource(if (e.isTimed) R.string.mobile_gymMaxHold else R.string.mobile_gymBestOverTime),
                    fontSize = 12.sp, color = C.muted, modifier = Modifier.padding(top = 6.dp))
                // Sparkline of the best value each time you trained it.
                Canvas(modifier = Modifier.fillMaxWidth().height(56.dp)) {
                    val lo = tops.min(); val hi = tops.max()
                    // When every top is equal, span becomes 1.0, which avoids 0/0 and draws a flat
                    // line along the bottom.
                    val span = (hi - lo).takeIf { it > 0 } ?: 1.0
                    val step = size.width / (tops.size - 1)
                    val path = Path()
                    tops.forEachIndexed { i, v ->
                        val x = i * step
                        // With lo 50, hi 60 and v 55, the point sits at half the canvas height.
                        val yy = size.height - ((v - lo) / span).toFloat() * size.height
                        if (i == 0) path.moveTo(x, yy) else path.lineTo(x, yy)
                    }
                    drawPath(path, C.green, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
                }
                val unit = if (e.isTimed) "s" else "kg"
                Text(stringResource(if (e.isTimed) R.string.mobile_gymMaxHoldLine else R.string.mobile_gymBestLine, fmt1(tops.min()), fmt1(tops.max()), unit), fontSize = 11.sp, color = C.faint)
            }
        }
    }
}

@Composable
/** Why the target moved, as a line of text and its colour; null when the target gives no reason. */
internal fun reasonLine(t: GymApi.Target?): Pair<String, Color>? {
    // A missing target or reason returns null, so no line is shown.
    val reason = t?.reason ?: return null
    // A missing n becomes an empty string that is still passed to the templates.
    val n = t.n?.let { kg(it.toDouble()) } ?: ""
    // Codes not listed here fall back to the neutral "same" text in the muted colour.
    return when (reason) {
        "up" -> stringResource(R.string.mobile_gymWhyUp, n) to C.green
        "up2" -> stringResource(R.string.mobile_gymWhyUpDouble, n) to C.green
        "reps_up" -> stringResource(R.string.mobile_gymWhyRepsUp) to C.green
        "range_top" -> stringResource(R.string.mobile_gymWhyRangeTop, n) to C.green
        "time_up" -> stringResource(R.string.mobile_gymWhyTimeUp, n) to C.green
        "hold" -> stringResource(R.string.mobile_gymWhyHold) to C.yellowText
        "deload" -> stringResource(R.string.mobile_gymWhyDeload, n) to C.redText
        "reset" -> stringResource(R.string.mobile_gymWhyReset) to C.redText
        else -> stringResource(R.string.mobile_gymWhySame) to C.muted
    }
}

@Composable
/** Display name of a progression rule; unknown rules read as linear. */
internal fun ruleLabel(rule: String): String = stringResource(
    when (rule) {
        "greyskull" -> R.string.mobile_gymRuleGreyskull
        "double" -> R.string.mobile_gymRuleDouble
        "none" -> R.string.mobile_gymRuleNone
        "time" -> R.string.mobile_gymRuleTime
        else -> R.string.mobile_gymRuleLinear
    }
)

/**
 * The pattern gives abbreviated weekday, day and abbreviated month in the device locale, for
 * example "Mon 3 Mar" in English.
 */
private fun shortDate(d: LocalDate): String = d.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault()))
