/*
 * The rules the GPS jobs rest on, without the screens: what the chart draws from a track (gaps,
 * bridges, axis, the nearest sample), the replay's path, the date strip's month steps and duration
 * text, and the wind overlay's circle and hour.
 */
package app.renvatia.gps

import app.renvatia.map.RadarWind
import app.renvatia.map.ReplayPlan
import app.renvatia.map.RoadLine
import app.renvatia.net.GpsApi
import app.renvatia.ui.TrackChartData
import app.renvatia.ui.TrackMetric
import app.renvatia.ui.hm
import app.renvatia.ui.shiftMonth
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GpsRulesTest {
    private val t0 = Instant.parse("2025-03-01T02:00:00Z")

    /** A fix [sec] seconds after t0, [i] × 0.001° north, at [speed] m/s (NaN: no reading). */
    private fun fix(i: Int, sec: Long, speed: Double = 10.0, activity: String = "in_vehicle") =
        GpsApi.Point(lat = 13.7 + i * 0.001, lng = 100.5, speed = speed, battery = 80.0, accuracy = 5.0,
            activityType = activity, at = t0.plusSeconds(sec).toString(), altitude = 10.0 + i)

    @Test
    fun theChartBreaksAtRecordingGapsAndBridgesMissingReadings() {
        // 0–30 s, a reading missing at 20 s, then nothing for 10 minutes.
        val points = listOf(fix(0, 0), fix(1, 10), fix(2, 20, Double.NaN), fix(3, 30), fix(4, 630), fix(5, 640))
        val samples = TrackChartData.samples(points)
        val plot = TrackChartData.plot(samples, TrackMetric.Speed)
        assertEquals(listOf(2, 1, 2), plot.segments.map { it.size })
        assertEquals(listOf(1 to 3), plot.bridges.map { it.from.sourceIndex to it.to.sourceIndex })
        val gap = plot.gaps.single()
        assertEquals(t0.plusSeconds(30).toEpochMilli()..t0.plusSeconds(630).toEpochMilli(), gap)
        // Altitude has every reading: no bridge, the same gap.
        assertTrue(TrackChartData.plot(samples, TrackMetric.Altitude).bridges.isEmpty())
        // A tap halfway lands in the gap; near the start it picks the first fix.
        assertEquals(gap, TrackChartData.recordingGapAt(samples, 0.5f))
        assertNull(TrackChartData.recordingGapAt(samples, 0.01f))
        assertEquals(0, TrackChartData.nearest(samples, 0.0f).sourceIndex)
    }

    @Test
    fun theSpeedAxisStartsAtZeroOnRoundSteps() {
        val axis = TrackChartData.axis(TrackChartData.samples(listOf(fix(0, 0, 10.0), fix(1, 10, 15.0))), TrackMetric.Speed)
        // 54 km/h at most: steps of 20 up to 60.
        assertEquals(0.0, axis.low, 0.0)
        assertEquals(60.0, axis.high, 0.0)
        assertEquals(listOf(0.0, 20.0, 40.0, 60.0), axis.ticks)
        assertEquals(0.5, axis.fraction(30.0), 1e-9)
    }

    @Test
    fun aDeviceIsPickedFirstOnlyAmongSeveral() {
        fun device(id: String) = GpsApi.Device(id, id, null, null, null, null, null, false)
        assertTrue(TrackChartData.requiresDeviceSelection(listOf(device("a"), device("b")), null))
        assertFalse(TrackChartData.requiresDeviceSelection(listOf(device("a"), device("b")), "a"))
        assertFalse(TrackChartData.requiresDeviceSelection(listOf(device("a"), device("a")), null))
    }

    @Test
    fun theReplayRunsAlongTheRoadLinesWhenThereAreAny() {
        val points = (0..10).map { fix(it, it * 10L, activity = "walking") }
        val raw = ReplayPlan.of(points, emptyList(), shortRun = false)!!
        assertEquals(11, raw.path.size)
        assertEquals(1111.9, raw.cum.last(), 1.0)
        // About 1.1 km: the shortest run, 10 s.
        assertEquals(10_000.0, raw.durationMs, 0.0)
        assertEquals("walk", raw.modes.first())
        val road = RoadLine("t|on_bicycle", 0, listOf(doubleArrayOf(100.5, 13.7), doubleArrayOf(100.6, 13.7)))
        val routed = ReplayPlan.of(points, listOf(road), shortRun = true)!!
        assertEquals(listOf("bike", "bike"), routed.modes)
        assertEquals(8_000.0, routed.durationMs, 0.0)
        assertNull(ReplayPlan.of(points.take(1), emptyList(), false))
    }

    @Test
    fun monthStepsAndDurations() {
        assertEquals("2025-01", shiftMonth("2024-12", 1))
        assertEquals("2024-12", shiftMonth("2025-01", -1))
        assertEquals("2023-11", shiftMonth("2025-01", -14))
        assertEquals("2h 05m", hm(7_500))
        assertEquals("59m", hm(3_599))
    }

    @Test
    fun windCoversTheCircleUnderTheCameraForTheHour() {
        val home = RadarWind.Circle(RadarWind.Location(13.75, 100.5), 30.0)
        val far = RadarWind.Location(18.8, 99.0)
        assertEquals(home, RadarWind.selectCircle(listOf(home), RadarWind.Location(13.8, 100.5)))
        // Outside every circle: one of its own around the centre.
        assertEquals(far, RadarWind.selectCircle(listOf(home), far)!!.center)
        assertNull(RadarWind.selectCircle(listOf(home), null))
        assertEquals(9, RadarWind.locations(home).size)
        assertEquals(1_700_000_000L - 1_700_000_000L % 3600, RadarWind.hourFor(1_700_000_000L))
        assertTrue(RadarWind.Sample(home.center, 0, 1.0, 90.0).calm)
    }
}
