/*
 * Draws an interactive chart of one GPS track's speed or altitude over time. When
 * TrackChartData.requiresDeviceSelection says a device must be chosen first, it draws a list of
 * devices instead, and each row calls onSelectDevice. Points become samples, and an optional zoom
 * range filters them into shown; axis, plot and values are then derived from shown and feed both
 * the readings and the Canvas. Tap and drag handlers write hover, gap, cursor and drag state,
 * which the next recomposition draws, and every hover change is pushed out through onHover. Nearly
 * all of that state is keyed on points, so a new track drops zoom and selections, while the chosen
 * metric survives.
 */
package app.renvatia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.GpsApi
import app.renvatia.net.RenvaTiaAuth
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Speed/altitude chart for a GPS track.
 *
 * Holds only transient UI state: the hovered sample, the picked recording gap,
 * and the range selection used for zooming. With several devices and none
 * selected, it shows a device picker instead.
 */
@Composable
fun TrackChart(
    points: List<GpsApi.Point>,
    modifier: Modifier = Modifier,
    onHover: (Int?) -> Unit = {},
    height: Dp = 128.dp,
    devices: List<GpsApi.Device> = emptyList(),
    selectedDeviceId: String? = null,
    onSelectDevice: (String) -> Unit = {},
) {
    val colors = C
    // rememberUpdatedState lets the dispose callback and the long-lived gesture handlers reach the
    // latest onHover, even though they were created during an earlier composition.
    val notifyHover by rememberUpdatedState(onHover)
    val needsDeviceSelection = TrackChartData.requiresDeviceSelection(devices, selectedDeviceId)
    // When the track or the device-selection mode changes, and when the chart leaves composition,
    // the old effect is disposed and the listener hears null, so an outside highlight never
    // outlives the sample it pointed at.
    DisposableEffect(points, needsDeviceSelection) {
        onDispose { notifyHover(null) }
    }

    if (needsDeviceSelection) {
        Column(
            modifier = modifier.padding(horizontal = S.md).background(colors.surface).padding(S.sm),
        ) {
            Text(
                stringResource(R.string.gps_chartChooseDevice),
                color = colors.ink, fontWeight = FontWeight.Bold, style = Txt.sm,
            )
            Text(
                stringResource(R.string.gps_chartDeviceNote),
                color = colors.muted, style = Txt.xs,
            )
            Column(
                Modifier.fillMaxWidth().padding(top = S.xs),
                verticalArrangement = Arrangement.spacedBy(S.xs),
            ) {
                // One row per device id: the default device first, then the most recently seen.
                val sorted = (devices.distinctBy { it.id })
                    .sortedWith(compareByDescending<GpsApi.Device> { it.isDefault }
                        .thenByDescending { it.lastSeenAt.orEmpty() })
                // Each row sends its device id to onSelectDevice; because distinctBy kept only the
                // first entry per id, a repeated id yields a single row showing that first entry's
                // name and flags.
                sorted.forEach { device ->
                    Row(
                        Modifier.fillMaxWidth().clip(Radii.sm)
                            .background(colors.cardSoft)
                            .border(1.dp, colors.border, Radii.sm)
                            .clickable { onSelectDevice(device.id) }
                            .padding(horizontal = S.sm, vertical = S.xs),
                        horizontalArrangement = Arrangement.spacedBy(S.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weight 1 gives the text column all remaining width, which keeps the
                        // chevron at the row's end.
                        Column(Modifier.weight(1f)) {
                            // The name is trimmed, and a null or whitespace-only name falls back
                            // to device.label.
                            Text(
                                device.name?.trim()?.takeIf(String::isNotBlank) ?: device.label,
                                color = colors.ink, fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis, maxLines = 1, style = Txt.sm,
                            )
                            val seen = agoLabel(device.lastSeenAt)
                            // The note joins the main-device marker and the seen-ago phrase with a
                            // middle dot, and either part is left out when it does not apply. If
                            // neither applies, the note shows the first eight characters of the
                            // device id instead.
                            val note = listOfNotNull(
                                stringResource(R.string.mobile_gpDeviceMain).takeIf { device.isDefault },
                                seen?.let {
                                    stringResource(R.string.mobile_gpSeenAgo, it)
                                },
                            ).joinToString(" · ").ifBlank { device.id.take(8) }
                            Text(
                                note, color = colors.textMid, maxLines = 1, style = Txt.xs,
                            )
                        }
                        Icon(
                            Ink.chevronRight, null,
                            modifier = Modifier.size(18.dp), tint = colors.iconTone,
                        )
                    }
                }
            }
        }
        // Returning here means none of the chart state below is remembered while no device is
        // chosen.
        return
    }

    // Samples are rebuilt only when the points list changes. With fewer than two there is no time
    // span to plot, and nothing is drawn, not even the metric tabs.
    val samples = remember(points) { TrackChartData.samples(points) }
    if (samples.size < 2) return

    // metric is remembered without a key, so switching tracks keeps the Speed or Altitude choice,
    // while all the state below is keyed on points and resets.
    var metric by remember { mutableStateOf(TrackMetric.Speed) }
    // zoom is an inclusive range of sample times in milliseconds, matching how they are passed to
    // Date; null means the whole track.
    var zoom by remember(points) { mutableStateOf<LongRange?>(null) }
    var hover by remember(points) { mutableStateOf<Int?>(null) }
    // selectedGap is the time range of a tapped recording gap, and choose keeps it and hover
    // mutually exclusive.
    var selectedGap by remember(points) { mutableStateOf<LongRange?>(null) }
    var gapCursorTime by remember(points) { mutableStateOf<Long?>(null) }
    // selecting switches drags from scrubbing to marking a zoom range; dragStart and dragEnd hold
    // the raw pointer x of that range in pixels.
    var selecting by remember(points) { mutableStateOf(false) }
    var dragStart by remember(points) { mutableStateOf<Float?>(null) }
    var dragEnd by remember(points) { mutableStateOf<Float?>(null) }

    // With a zoom range, only samples whose time falls inside it are kept. Axis, plot, start and
    // span are all computed from shown, so zooming rescales the whole chart to that range.
    val shown = remember(samples, zoom) {
        zoom?.let { range -> samples.filter { it.time in range } } ?: samples
    }
    // axis and plot are taken from TrackChartData for the visible samples and the current metric.
    // values keeps only samples that have a reading for the metric, so missing speeds or altitudes
    // never count toward the mean, minimum or maximum.
    val axis = remember(shown, metric) { TrackChartData.axis(shown, metric) }
    val plot = remember(shown, metric) { TrackChartData.plot(shown, metric) }
    val values = remember(shown, metric) { shown.mapNotNull { sample -> sample.value(metric) } }
    // mean is null when no shown sample has the metric; the reading then shows a dash and no mean
    // line is drawn.
    val mean = values.takeIf { it.isNotEmpty() }?.average()
    // hover stores a sourceIndex, not a position in shown, so a hovered sample that falls outside
    // the zoom yields no selection.
    val selected = shown.firstOrNull { it.sourceIndex == hover }
    val start = shown.first().time
    // span is at least 1, so the x mapping never divides by zero; samples that all share one time
    // are drawn at the left edge.
    val span = max(shown.last().time - start, 1L)
    val context = LocalContext.current
    // Times are formatted in the zone named by RenvaTiaAuth.timeZoneId for this context, not in the
    // formatter's default zone.
    val zone = remember(context) { TimeZone.getTimeZone(RenvaTiaAuth.timeZoneId(context)) }
    // Precision follows the span. A day (86,400,000 ms) or more shows day/month and minutes, under
    // two minutes adds seconds, and anything else shows hours and minutes; for example, a
    // 90-second track gets HH:mm:ss.
    val clock = remember(span, zone) {
        SimpleDateFormat(
            when {
                span >= 24 * 60 * 60_000 -> "d/M HH:mm"
                span < 2 * 60_000 -> "HH:mm:ss"
                else -> "HH:mm"
            },
            Locale.getDefault(),
        ).apply { timeZone = zone }
    }
    // This formatter always includes seconds and is used for the hovered sample's time in the hint
    // and in the accessibility text.
    val seconds = remember(zone) {
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).apply { timeZone = zone }
    }

    // Both ends of a tapped gap are formatted with clock, so the precision of the gap text follows
    // the span as well.
    val gapLabel = selectedGap?.let {
        stringResource(R.string.gps_chartGapTime, clock.format(Date(it.first)), clock.format(Date(it.last)))
    }
    val speedLabel = stringResource(R.string.gps_speed)
    val altitudeLabel = stringResource(R.string.gps_altitude)
    val kmhLabel = stringResource(R.string.gps_chartKmh)
    val meterLabel = stringResource(R.string.gps_chartMeters)
    val unit = if (metric == TrackMetric.Speed) kmhLabel else meterLabel
    val metricLabel = if (metric == TrackMetric.Speed) speedLabel else altitudeLabel
    val emptyMetricLabel = stringResource(
        if (metric == TrackMetric.Speed) R.string.gps_chartNoSpeed else R.string.gps_chartNoAltitude,
    )
    val missingLabel = stringResource(R.string.gps_chartMissing)

    // Speed is drawn in green and altitude in the palette blue, the same tints as the tab markers
    // above the chart.
    val lineColor = if (metric == TrackMetric.Speed) colors.green else colors.palette.blue
    val gridColor = colors.border
    val labelMuted = colors.muted
    val labelInk = colors.ink
    val surface = colors.surface
    val gapFill = colors.hover
    // One text measurer serves every Canvas label: value ticks, time ticks, gap notes and the
    // tooltip.
    val label = rememberTextMeasurer()
    val density = LocalDensity.current
    // The left padding leaves room for the value labels, which are drawn right-aligned 6 dp left
    // of the plot. choose and timeAt use the same two paddings to turn a touch x into a plot
    // fraction.
    val leftPadding = with(density) { 40.dp.toPx() }
    val rightPadding = with(density) { 8.dp.toPx() }

    // Picks the recording gap or the nearest sample under a tap at x.
    fun choose(x: Float, width: Float) {
        // The fraction is clamped to 0–1, so a tap in the label margin picks the first moment of
        // the track; max(…, 1f) guards a plot narrower than its paddings. Example: width 400 px
        // with paddings 40 and 8 gives x = 196 → 156 / 352 ≈ 0.443.
        val fraction = ((x - leftPadding) / max(width - leftPadding - rightPadding, 1f)).coerceIn(0f, 1f)
        // A gap hit takes priority over a sample. If recordingGapAt returns a range, the cursor
        // time is that fraction of the span and hover is cleared; otherwise the nearest sample
        // becomes hovered.
        selectedGap = TrackChartData.recordingGapAt(shown, fraction)
        gapCursorTime = if (selectedGap != null) start + (span * fraction.toDouble()).toLong() else null
        hover = if (selectedGap == null) TrackChartData.nearest(shown, fraction).sourceIndex else null
        // The listener always learns the new hover, including null when a gap was picked.
        notifyHover(hover)
    }

    // Drops the hover, the picked gap, the cursor and any drag, and leaves selection mode. Zoom is
    // kept unless resetZoom is true, and the listener is always told that nothing is hovered.
    fun clear(resetZoom: Boolean = false) {
        hover = null
        selectedGap = null
        gapCursorTime = null
        selecting = false
        dragStart = null
        dragEnd = null
        if (resetZoom) {
            zoom = null
        }
        notifyHover(null)
    }

    Column(
        modifier = modifier.padding(horizontal = S.md).background(surface),
    ) {
        // selectableGroup, together with Role.Tab on each item, presents the two metric choices to
        // accessibility services as one tab set.
        Row(
            Modifier.fillMaxWidth().selectableGroup(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each tab shows a colour square and its name above a 2 dp underline. The underline
            // uses the metric's tint when the tab is active and the grid colour otherwise.
            TrackMetric.entries.forEach { item ->
                val active = metric == item
                val tint = if (item == TrackMetric.Speed) colors.green else colors.palette.blue
                Column(
                    Modifier.weight(1f).selectable(
                        selected = active, role = Role.Tab, onClick = { metric = item },
                    ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        Modifier.heightIn(min = 46.dp),
                        horizontalArrangement = Arrangement.spacedBy(S.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(6.dp).background(tint))
                        Text(
                            if (item == TrackMetric.Speed) speedLabel else altitudeLabel,
                            color = if (active) labelInk else labelMuted,
                            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                            style = Txt.sm,
                        )
                    }
                    Box(
                        Modifier.fillMaxWidth().height(2.dp)
                            .background(if (active) tint else gridColor),
                    )
                }
            }
            // next must be read before clear(), because clear resets selecting to false. Clearing
            // also drops any hover or gap, so the next drag marks a fresh range.
            TextButton({
                val next = !selecting
                clear()
                selecting = next
            }) {
                Text(
                    stringResource(if (selecting) R.string.common_cancel else R.string.gps_chartZoom),
                    color = C.blueText, style = Txt.xs,
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = S.sm, bottom = S.xs),
            horizontalArrangement = Arrangement.spacedBy(S.md),
            verticalAlignment = Alignment.Top,
        ) {
            // The first reading is the average for speed but the minimum for altitude. Only the
            // speed variant shows the dashed swatch that matches the mean line.
            ChartReading(
                label = stringResource(
                    if (metric == TrackMetric.Speed) R.string.gps_chartAverage
                    else R.string.gps_chartMinimum,
                ),
                value = if (metric == TrackMetric.Speed) mean else values.minOrNull(),
                unit = unit, modifier = Modifier.weight(1f),
                muted = metric == TrackMetric.Speed,
            )
            ChartReading(
                label = stringResource(R.string.gps_chartMaximum), value = values.maxOrNull(),
                unit = unit, modifier = Modifier.weight(1f),
            )
        }

        // The chart area is never shorter than 112 dp, whatever height is passed in.
        Box(
            modifier = Modifier.fillMaxWidth().height(height.coerceAtLeast(112.dp))
                .semantics {
                    // The description prefers the gap's time range, then the hovered sample's full
                    // reading, then the empty-metric notice, and last the metric with its axis
                    // range from low to high.
                    contentDescription = gapLabel ?: selected?.let { sample ->
                        val time = seconds.format(Date(sample.time))
                        val speed = sample.speed?.let { chartNumber(it) } ?: "—"
                        val altitude = sample.altitude?.let { chartNumber(it) } ?: "—"
                        "$time, $speedLabel $speed $kmhLabel, $altitudeLabel $altitude $meterLabel"
                    } ?: if (values.isEmpty()) emptyMetricLabel else {
                        "$metricLabel, ${chartNumber(axis.low)}–${chartNumber(axis.high)} $unit"
                    }
                }
                .pointerInput(shown, selecting) {
                    // Taps pick a sample or gap only outside selection mode. Both gesture blocks
                    // restart when shown or selecting changes, which keeps the captured start,
                    // span and shown in step with what is drawn.
                    detectTapGestures(onTap = { offset ->
                        if (!selecting) {
                            choose(offset.x, size.width.toFloat())
                        }
                    })
                }
                .pointerInput(shown, selecting) {
                    // Maps a pixel x to a time in the same way choose does; for example, a
                    // fraction of 0.5 over a 600,000 ms span gives start + 300,000.
                    fun timeAt(x: Float): Long {
                        val fraction = ((x - leftPadding) / max(size.width - leftPadding - rightPadding, 1f))
                            .coerceIn(0f, 1f)
                        return start + (span * fraction.toDouble()).toLong()
                    }
                    // Dragging scrubs the chart, or marks the range to zoom into while selecting.
                    detectDragGestures(
                        onDragStart = { offset ->
                            if (selecting) {
                                // Both ends start at the touch point, so the highlight begins with
                                // zero width and grows as the finger moves.
                                dragStart = offset.x
                                dragEnd = offset.x
                            } else {
                                choose(offset.x, size.width.toFloat())
                            }
                        },
                        onDragEnd = {
                            val from = dragStart
                            val to = dragEnd
                            if (selecting && from != null && to != null) {
                                // The ends are ordered first, so dragging right to left gives the
                                // same range. clear() then leaves selection mode and removes the
                                // highlight before the zoom is applied.
                                val low = timeAt(min(from, to))
                                val high = timeAt(max(from, to))
                                clear()
                                // A drag that maps to a single time, such as one lying entirely
                                // inside the left margin, or that covers no sample, sets no zoom.
                                if (high > low && shown.any { it.time in low..high }) {
                                    zoom = low..high
                                }
                            }
                        },
                        onDragCancel = {
                            dragStart = null
                            dragEnd = null
                        },
                    ) { change, _ ->
                        if (selecting) {
                            // While selecting, only the moving end is updated; scrubbing instead
                            // picks again on every move.
                            dragEnd = change.position.x
                        } else {
                            choose(change.position.x, size.width.toFloat())
                        }
                    }
                },
        ) {
            // The plot spans leftPadding to width minus rightPadding horizontally, and runs from 8
            // dp below the top to 24 dp above the bottom, leaving room beneath for the time
            // labels.
            Canvas(Modifier.fillMaxSize()) {
                val plotLeft = leftPadding
                val plotRight = size.width - rightPadding
                val plotTop = 8.dp.toPx()
                val plotBottom = size.height - 24.dp.toPx()
                // Linear in time: start lands on plotLeft and start + span lands on plotRight.
                fun x(time: Long): Float {
                    return plotLeft + (plotRight - plotLeft) * ((time - start).toDouble() / span).toFloat()
                }
                // Flips the axis, so an axis.fraction of 0 sits on plotBottom and 1 sits on
                // plotTop.
                fun y(value: Double): Float {
                    return plotBottom - (plotBottom - plotTop) * axis.fraction(value).toFloat()
                }
                // Gap backgrounds are painted first, so grid lines, fills and the line itself draw
                // over them.
                plot.gaps.forEach { range ->
                    val from = x(range.first)
                    val to = x(range.last)
                    drawRect(gapFill, topLeft = Offset(from, plotTop), size = Size(to - from, plotBottom - plotTop))
                }
                if (values.isNotEmpty()) {
                    // Each label is right-aligned against the margin, vertically centred on its
                    // grid line, and clamped so the top label never leaves the canvas.
                    axis.ticks.forEach { tick ->
                        val tickY = y(tick)
                        drawLine(gridColor, Offset(plotLeft, tickY), Offset(plotRight, tickY), 1.dp.toPx())
                        val laid = label.measure(chartNumber(tick), Txt.xs.copy(color = labelMuted))
                        val textRight = plotLeft - 6.dp.toPx()
                        drawText(
                            laid,
                            topLeft = Offset(
                                textRight - laid.size.width,
                                (tickY - laid.size.height / 2f).coerceAtLeast(0f),
                            ),
                        )
                    }
                }
                // The non-null assertions here and in the bridges require every sample in segments
                // and bridges to have a value for the current metric. A one-sample segment cannot
                // form a line, so it is drawn as a 2 dp dot.
                plot.segments.forEach { segment ->
                    if (segment.size == 1) {
                        drawCircle(
                            lineColor, 2.dp.toPx(),
                            Offset(x(segment[0].time), y(segment[0].value(metric)!!)),
                        )
                    } else {
                        val line = Path()
                        // The fill path rises from the plot bottom to the first point, follows the
                        // line, and drops back to the bottom at the last point, so only the area
                        // under this segment is shaded.
                        val fill = Path()
                        fill.moveTo(x(segment.first().time), plotBottom)
                        segment.forEachIndexed { index, point ->
                            val px = x(point.time)
                            val py = y(point.value(metric)!!)
                            if (index == 0) line.moveTo(px, py) else line.lineTo(px, py)
                            fill.lineTo(px, py)
                        }
                        fill.lineTo(x(segment.last().time), plotBottom)
                        fill.close()
                        // The fill fades from 16% alpha at plotTop to 1.5% at plotBottom.
                        drawPath(
                            fill,
                            Brush.verticalGradient(
                                listOf(lineColor.copy(alpha = 0.16f), lineColor.copy(alpha = 0.015f)),
                                startY = plotTop, endY = plotBottom,
                            ),
                        )
                        drawPath(
                            line, lineColor, style = Stroke(
                                width = 1.8.dp.toPx(),
                                cap = StrokeCap.Round, join = StrokeJoin.Round,
                            ),
                        )
                    }
                }
                // Estimated stretches between measured samples are drawn dashed.
                plot.bridges.forEach { bridge ->
                    val from = Offset(x(bridge.from.time), y(bridge.from.value(metric)!!))
                    val to = Offset(x(bridge.to.time), y(bridge.to.value(metric)!!))
                    drawLine(
                        lineColor, from, to, 1.5.dp.toPx(), cap = StrokeCap.Round,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(1.dp.toPx(), 3.dp.toPx())),
                    )
                }
                // The mean line appears only for speed, which matches the swatch next to the
                // average reading.
                if (metric == TrackMetric.Speed && mean != null) {
                    drawLine(
                        labelMuted.copy(alpha = 0.7f), Offset(plotLeft, y(mean)), Offset(plotRight, y(mean)),
                        1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
                    )
                }
                // A gap is labelled only when it is at least 8 dp wider than the text. The label
                // is centred in the gap on a gap-coloured patch 2 dp wider on each side, which
                // hides the grid lines behind it.
                if (values.isNotEmpty()) {
                    plot.gaps.forEach { range ->
                        val from = x(range.first)
                        val to = x(range.last)
                        val laid = label.measure(missingLabel, Txt.xs.copy(color = labelMuted))
                        val textWidth = laid.size.width.toFloat()
                        if (to - from >= 8.dp.toPx() + textWidth) {
                            val textHeight = laid.size.height.toFloat()
                            val origin = Offset(
                                (from + to - textWidth) / 2f,
                                (plotTop + plotBottom - textHeight) / 2f,
                            )
                            drawRect(
                                gapFill, topLeft = origin - Offset(2.dp.toPx(), 0f),
                                size = Size(4.dp.toPx() + textWidth, textHeight),
                            )
                            drawText(laid, topLeft = origin)
                        }
                    }
                }
                // The dashed cursor marks where inside a picked gap the tap landed.
                gapCursorTime?.let { time ->
                    drawLine(
                        labelMuted, Offset(x(time), plotTop), Offset(x(time), plotBottom), 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 3.dp.toPx())),
                    )
                }
                // The hovered sample gets a vertical guide, a ring on the line when it has a value
                // for the metric, and a two-line tooltip showing both speed and altitude.
                selected?.let { sample ->
                    val sampleX = x(sample.time)
                    drawLine(
                        labelInk.copy(alpha = 0.5f), Offset(sampleX, plotTop), Offset(sampleX, plotBottom),
                        1.dp.toPx(),
                    )
                    sample.value(metric)?.let { value ->
                        drawCircle(surface, 4.dp.toPx(), Offset(sampleX, y(value)))
                        drawCircle(lineColor, 4.dp.toPx(), Offset(sampleX, y(value)), style = Stroke(2.dp.toPx()))
                    }
                    val speed = sample.speed?.let { chartNumber(it) } ?: "—"
                    val altitude = sample.altitude?.let { chartNumber(it) } ?: "—"
                    val text = "$speedLabel $speed $kmhLabel\n$altitudeLabel $altitude $meterLabel"
                    val padding = 4.dp.toPx()
                    val inset = 2 * padding
                    // Tooltip text wraps to the plot width minus padding, with the width floored
                    // at 1 px so a very narrow plot never passes a width below one.
                    val maxWidth = (plotRight - plotLeft - inset).toInt()
                    val laid = label.measure(
                        text, Txt.xs.copy(color = labelInk),
                        constraints = Constraints(maxWidth = if (maxWidth < 1) 1 else maxWidth),
                    )
                    val boxWidth = laid.size.width + inset
                    val boxHeight = laid.size.height + inset
                    // Example: with the plot at 40–392 px, a sample at 300 and a 120 px box, 8 +
                    // 300 + 120 = 428 exceeds 392, so the box moves to 300 − 8 − 120 = 172.
                    val spacing = 8.dp.toPx()
                    // The tooltip sits right of the sample when it fits, else left of it.
                    val boxX = (if (spacing + sampleX + boxWidth <= plotRight) spacing + sampleX
                    else sampleX - spacing - boxWidth)
                        .coerceIn(plotLeft, (plotRight - boxWidth).coerceAtLeast(plotLeft))
                    // The tooltip is pinned to the top of the plot, with a surface background and
                    // a border in the grid colour.
                    drawRect(surface, topLeft = Offset(boxX, plotTop), size = Size(boxWidth, boxHeight))
                    drawRect(
                        gridColor, topLeft = Offset(boxX, plotTop), size = Size(boxWidth, boxHeight),
                        style = Stroke(1.dp.toPx()),
                    )
                    drawText(laid, topLeft = Offset(boxX + padding, plotTop + padding))
                }
                // The zoom highlight is clamped to the plot, so dragging into the margins marks
                // only up to the plot's edges.
                val from = dragStart
                val to = dragEnd
                if (from != null && to != null) {
                    val first = min(from, to).coerceIn(plotLeft, plotRight)
                    val last = max(from, to).coerceIn(plotLeft, plotRight)
                    drawRect(
                        lineColor.copy(alpha = 0.12f), topLeft = Offset(first, plotTop),
                        size = Size(last - first, plotBottom - plotTop),
                    )
                }
                // The plot uses three intervals (four labels) when it is wider than 240 dp and the
                // span is under a day, and two intervals (three labels) otherwise. Example: a
                // 600,000 ms span with 3 steps labels start, +200,000, +400,000 and +600,000.
                val steps = if (plotRight - plotLeft > 240.dp.toPx() && span < 86_400_000L) 3 else 2
                for (step in 0..steps) {
                    val time = step * span / steps + start
                    val laid = label.measure(clock.format(Date(time)), Txt.xs.copy(color = labelMuted))
                    val width = laid.size.width.toFloat()
                    // Each time label is centred on its time and clamped inside the plot, so the
                    // first and last labels sit flush with its edges.
                    drawText(
                        laid,
                        topLeft = Offset(
                            (x(time) - width / 2f).coerceIn(plotLeft, (plotRight - width).coerceAtLeast(plotLeft)),
                            5.dp.toPx() + plotBottom,
                        ),
                    )
                }
            }
            // The notice is overlaid on the canvas, and its 40 dp start padding matches
            // leftPadding so it centres within the plot area.
            if (values.isEmpty()) {
                Text(
                    emptyMetricLabel, Modifier.align(Alignment.Center).padding(start = 40.dp, end = S.sm),
                    color = labelMuted, style = Txt.sm,
                )
            }
        }

        // The estimated-data legend appears only when the plot contains dashed bridges.
        if (plot.bridges.isNotEmpty()) {
            Text(
                stringResource(R.string.gps_chartEstimated),
                color = labelMuted, style = Txt.xs,
            )
        }
        // The gap legend appears only when gaps are actually labelled, which needs at least one
        // value for the metric.
        if (values.isNotEmpty() && plot.gaps.isNotEmpty()) {
            Text(
                stringResource(R.string.gps_chartGapLegend),
                color = labelMuted, style = Txt.xs,
            )
        }

        // The hint follows the same priority as the accessibility text: gap range first, then the
        // hovered time, then instructions for the current mode.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val hint = when {
                gapLabel != null -> gapLabel
                selected != null -> {
                    stringResource(R.string.gps_fixAt, seconds.format(Date(selected.time)))
                }
                else -> stringResource(
                    if (selecting) R.string.gps_chartZoomHint else R.string.gps_chartScrubHint,
                )
            }
            Text(
                hint,
                modifier = Modifier.weight(1f).padding(vertical = S.sm),
                color = labelMuted, style = Txt.xs,
            )
            // The button resets zoom when one is active and is then labelled for the whole day;
            // otherwise it only clears the hover or the picked gap.
            if (zoom != null || selected != null || selectedGap != null) {
                TextButton({ clear(zoom != null) }) {
                    Text(
                        stringResource(if (zoom != null) R.string.gps_wholeDay else R.string.gps_chartClear),
                        color = C.blueText, style = Txt.xs,
                    )
                }
            }
        }
    }
}

/**
 * Shows one labelled figure with its unit, or a dash when value is null, and can add the dashed
 * swatch that stands for the mean line.
 */
@Composable
private fun ChartReading(
    label: String,
    value: Double?,
    unit: String,
    modifier: Modifier,
    muted: Boolean = false,
) {
    val colors = C
    val mutedColor = colors.muted
    Column(modifier) {
        Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically) {
            // Dashed swatch matching the mean line drawn in the chart.
            if (muted) Canvas(Modifier.width(12.dp).height(8.dp)) {
                drawLine(
                    mutedColor, Offset(0f, size.height / 2), Offset(size.width, size.height / 2), 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 2.dp.toPx())),
                )
            }
            Text(label, color = mutedColor, style = Txt.xs)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.Bottom) {
            Text(value?.let(::chartNumber) ?: "—", color = colors.ink, style = Txt.figure)
            Text(unit, modifier = Modifier.padding(bottom = 2.dp), color = colors.muted, style = Txt.xs)
        }
    }
}

/**
 * Values within 0.001 of a whole number print without decimals, and all others print with one,
 * using the default locale's decimal separator. For example, 12.0004 gives "12", 12.36 gives
 * "12.4", and 12.96 gives "13.0".
 */
private fun chartNumber(value: Double): String {
    return if (abs(value - kotlin.math.round(value)) < 0.001) {
        "%.0f".format(Locale.getDefault(), value)
    } else "%.1f".format(Locale.getDefault(), value)
}
