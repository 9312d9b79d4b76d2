/*
 * Robolectric checks of the GPS sub-screens' parts: km splits from recorded points, the ride-mode
 * dashboard (speed, then the map panel, which falls back without a map renderer) and the workout
 * summary's map panel.
 */
package app.renvatia.ui

import android.app.Application
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import app.renvatia.LogLine
import app.renvatia.core.design.R
import app.renvatia.data.WorkoutPoint
import app.renvatia.map.RainRadar
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric runs with android.app.Application as the application class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GpsScreensTest {
    /**
     * Each test supplies its own content to this rule through setContent.
     */
    @get:Rule val compose = createComposeRule()
    /**
     * Used to open the settings prefs and to look up the label strings the tests find and click.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** [n] points going north 0.001° (about 111 m) every 10 s. */
    private fun track(n: Int) = (0 until n).map { i ->
        WorkoutPoint(sessionId = "s", lat = 13.0 + i * 0.001, lng = 100.0, speedKmh = 40f, accuracy = 5f,
            altitude = null, timeMs = 1_000_000L + i * 10_000L)
    }

    @Test fun dashboardShowsSpeedThenMapPanel() {
        // Mode 0 is MODE_PRIVATE; the dashboard gets these settings prefs as they stand on a fresh
        // test device.
        val prefs = app.getSharedPreferences("gps_settings", 0)
        // Held outside the content so the test can read which view the click chose; it starts on
        // SPEED.
        val meter = mutableStateOf(RideMeterView.SPEED)
        val mode = mutableStateOf(RiderDisplayMode.AUTO)
        compose.setContent {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // RiderDashboardLambda returns a composable that takes the BoxWithConstraints
                // scope, which is why it is called with this.
                RiderDashboardLambda(
                    8f, riderPalette(dark = true, terminal = false), false, BatteryInfo(15, false, 46.0),
                    LiveGps(true, 42.4f, 13.75, 100.5), prefs, {}, RoundedCornerShape(20.dp),
                    LogLine("10:00:00", "ERR", "upload failed"), LocationInfoUi(placeName = "Bangkok", humidityPct = 70),
                    true, mode, RIDER_ZOOM_LEVELS, 60.0, meter, mutableIntStateOf(1), mutableStateOf(false),
                    mutableStateOf<RainRadar.Frame?>(null),
                )(this)
            }
        }
        // The LiveGps speed of 42.4 shows as 42.
        compose.onNodeWithText("42").assertExists()
        // The message of the LogLine passed in appears on the dashboard.
        compose.onNodeWithText("upload failed").assertExists()
        compose.onNodeWithText("Bangkok").assertExists()
        // The humidity of 70 from the location info shows as the bare number 70.
        compose.onNodeWithText("70").assertExists()
        // Tapping the map label writes MAP into the meter state the test holds.
        compose.onNodeWithText(app.getString(R.string.trip_map)).performClick()
        assertEquals(RideMeterView.MAP, meter.value)
        // No map renderer here: the panel shows the coordinates instead.
        compose.onNodeWithText("13.75000, 100.50000").assertExists()
    }

    @Test fun summaryMapNeedsTwoPoints() {
        // A single point is too few to draw a track, so the no-map message shows.
        val points = mutableStateOf(track(1))
        compose.setContent { WorkoutSummaryMapContent(mutableStateOf(false), points) }
        compose.onNodeWithText(app.getString(R.string.mobile_woNoMap)).assertExists()
        // Because points is state, setting five points recomposes the panel and the message goes
        // away.
        points.value = track(5)
        compose.onNodeWithText(app.getString(R.string.mobile_woNoMap)).assertDoesNotExist()
    }
}
