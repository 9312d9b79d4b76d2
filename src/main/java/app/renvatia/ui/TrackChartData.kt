/*
 * What TrackChart plots, worked out from a track's points: one sample per point (its time, speed in
 * km/h and altitude), the value axis with its grid ticks, and the plot's pieces. A stretch with no
 * fix for longer than GAP_MS is a recording gap: the line breaks there and the gap is shaded. Inside
 * a stretch, samples without a reading for the metric are bridged with a dashed, estimated line.
 */
package app.renvatia.ui

import app.renvatia.map.GpsTripCalc
import app.renvatia.net.GpsApi
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

enum class TrackMetric { Speed, Altitude }

/** One point of the track: [sourceIndex] in the points given, [time] in epoch ms. */
data class TrackSample(val sourceIndex: Int, val time: Long, val speed: Double?, val altitude: Double?) {
    fun value(metric: TrackMetric): Double? = if (metric == TrackMetric.Speed) speed else altitude
}

/** A dashed stretch between two measured samples across samples that have no reading. */
data class TrackBridge(val from: TrackSample, val to: TrackSample)

/** The value axis: [low]..[high] with grid lines at [ticks]. */
data class TrackAxis(val low: Double, val high: Double, val ticks: List<Double>) {
    /** Where [value] sits on the axis, 0 at [low] and 1 at [high]. */
    fun fraction(value: Double): Double = if (high > low) ((value - low) / (high - low)).coerceIn(0.0, 1.0) else 0.5
}

object TrackChartData {
    /** No fix for longer than this is a recording gap. */
    const val GAP_MS = 5 * 60_000L

    /** A picker comes first when the track could come from several devices and none is chosen. */
    fun requiresDeviceSelection(devices: List<GpsApi.Device>, selectedId: String?): Boolean =
        selectedId == null && devices.distinctBy { it.id }.size > 1

    /** The points in time order; a point whose time does not parse is left out. */
    fun samples(points: List<GpsApi.Point>): List<TrackSample> = points.mapIndexedNotNull { i, p ->
        val sec = GpsTripCalc.epochSeconds(p.at)
        if (sec <= 0L) null
        else TrackSample(i, sec * 1000L, (p.speed * 3.6).takeIf { it.isFinite() && it >= 0.0 },
            p.altitude?.takeIf { it.isFinite() })
    }.sortedBy { it.time }

    /** An axis from zero (speed) or the lowest reading (altitude) to the highest, on round steps. */
    fun axis(samples: List<TrackSample>, metric: TrackMetric): TrackAxis {
        val values = samples.mapNotNull { it.value(metric) }
        if (values.isEmpty()) return TrackAxis(0.0, 1.0, emptyList())
        val lo = if (metric == TrackMetric.Speed) 0.0 else values.min()
        val hi = values.max().let { if (it - lo < 1.0) lo + 1.0 else it }
        val raw = (hi - lo) / 4
        val mag = 10.0.pow(floor(log10(raw)))
        val step = listOf(1.0, 2.0, 5.0, 10.0).map { it * mag }.first { it >= raw }
        val low = floor(lo / step) * step
        val high = ceil(hi / step) * step
        val ticks = generateSequence(low) { it + step }.takeWhile { it <= high + step / 2 }.toList()
        return TrackAxis(low, high, ticks)
    }

    /** The line's segments, the bridges between them and the recording gaps. */
    fun plot(samples: List<TrackSample>, metric: TrackMetric): TrackPlot {
        val segments = mutableListOf<List<TrackSample>>()
        val bridges = mutableListOf<TrackBridge>()
        val gaps = mutableListOf<LongRange>()
        var run = mutableListOf<TrackSample>()
        var last: TrackSample? = null
        for (s in samples) {
            val prev = last
            if (prev != null && s.time - prev.time > GAP_MS) {
                gaps += prev.time..s.time
                if (run.isNotEmpty()) segments += run
                run = mutableListOf()
            }
            last = s
            if (s.value(metric) == null) {
                if (run.isNotEmpty()) { segments += run; run = mutableListOf() }
                continue
            }
            // A reading after missing ones in the same stretch: bridge from the last reading.
            val before = segments.lastOrNull()?.last()
            if (run.isEmpty() && before != null && gaps.none { it.first >= before.time }) bridges += TrackBridge(before, s)
            run += s
        }
        if (run.isNotEmpty()) segments += run
        return TrackPlot(segments, bridges, gaps)
    }

    /** The gap holding the time at [fraction] of the samples' span, or null. */
    fun recordingGapAt(samples: List<TrackSample>, fraction: Float): LongRange? {
        if (samples.size < 2) return null
        val t = timeAt(samples, fraction)
        return samples.zipWithNext().firstOrNull { (a, b) -> b.time - a.time > GAP_MS && t in a.time..b.time }
            ?.let { (a, b) -> a.time..b.time }
    }

    /** The sample nearest the time at [fraction] of the samples' span. */
    fun nearest(samples: List<TrackSample>, fraction: Float): TrackSample {
        val t = timeAt(samples, fraction)
        return samples.minBy { abs(it.time - t) }
    }

    private fun timeAt(samples: List<TrackSample>, fraction: Float): Long {
        val start = samples.first().time
        return start + ((samples.last().time - start) * fraction.coerceIn(0f, 1f).toDouble()).toLong()
    }
}
