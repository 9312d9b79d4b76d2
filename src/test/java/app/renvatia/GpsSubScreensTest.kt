/*
 * Robolectric checks of the GPS sub-screens on a plain activity with the real workout database:
 * a recorded workout's summary, and the workout screen (past workouts, the type picker starting
 * WorkoutService with the chosen type, ride mode without a fix).
 */
package app.renvatia

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.renvatia.core.design.R
import app.renvatia.data.Repository
import app.renvatia.data.WorkoutPoint
import app.renvatia.data.WorkoutSession
import app.renvatia.net.GpsWebApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs on the plain Application class rather than the app's own, so the screens under test get
 * only what the test hands them: the rule's activity and a Repository over the real workout
 * database.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GpsSubScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var repo: Repository

    /**
     * Runs before each test and seeds the session "w1" with a cycling type, so the summary and the
     * past-workouts list both have a workout to show.
     */
    @Before fun seed() {
        repo = Repository(compose.activity)
        runBlocking {
            repo.workouts.insertSession(WorkoutSession("w1", "on_bicycle", 1_000_000L, 1_600_000L, 2650.0, 600, 31f, 25, 12f, 4f, ""))
            // Adds 25 points to "w1", spaced 0.001 degrees of latitude and 10 s apart, so they run
            // from timeMs 1_000_000 to 1_240_000.
            for (i in 0 until 25) repo.workouts.insertPoint(
                WorkoutPoint(sessionId = "w1", lat = 13.0 + i * 0.001, lng = 100.0, speedKmh = 30f, accuracy = 5f,
                    altitude = null, timeMs = 1_000_000L + i * 10_000L))
        }
    }

    /**
     * Looks texts up from the design module's string resources, so the assertions match whatever
     * the current locale renders.
     */
    private fun text(id: Int) = compose.activity.getString(id)

    @Test fun summaryShowsTheRecordedWorkout() {
        compose.setContent { compose.activity.WorkoutSummaryContent("w1", repo) {} }
        // Loading is asynchronous, so the test waits up to 5 s for the "2.65 km" text before
        // checking the rest of the summary.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("2.65 km")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("+12 m").assertExists()
        // The splits header is expected in upper case, so the resource text is upper-cased before
        // matching.
        compose.onNodeWithText(text(R.string.mobile_woSplits).uppercase()).assertExists()
        compose.onNodeWithText(text(R.string.mobile_woShareStory)).performScrollTo().assertExists()
    }

    @Test fun workoutScreenListsPastWorkoutsAndStartsTheChosenType() {
        // Grants fine location up front, so the Start path is not held up asking for it.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val type = mutableStateOf("running")
        val picker = mutableStateOf(false)
        var summary: String? = null
        // Every other state is inert: no workout running, zero duration, distance and speed, no
        // server sessions and no live map. Only the type, picker flag and summary callback are
        // watched.
        compose.setContent {
            compose.activity.WorkoutContent(
                repo = repo, onBack = {}, onShowSummary = { summary = it }, screen = mutableStateOf(Screen.Workout),
                isWorkoutRunning = mutableStateOf(false), currentType = type, durationSec = mutableLongStateOf(0L),
                distanceKm = mutableDoubleStateOf(0.0), currentSpeedKmh = mutableDoubleStateOf(0.0),
                points = mutableIntStateOf(0), serverSessions = mutableStateOf(emptyList<GpsWebApi.Workout>()),
                liveMapEnabled = mutableStateOf(false), showTypePicker = picker, eventLog = mutableStateOf(emptyList<LogLine>()),
            )
        }
        // The past workout kept on this device opens its summary.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text(R.string.mobile_woCycling))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.mobile_woCycling)).performScrollTo().performClick()
        assertEquals("w1", summary)
        // Start → the type picker → WorkoutService with that type.
        compose.onNodeWithText(text(R.string.mobile_woStart)).performScrollTo().performClick()
        // Start only opens the type picker; no service has started yet at this point.
        assertEquals(true, picker.value)
        compose.onNodeWithText(text(R.string.mobile_woWalking)).performClick()
        assertEquals("walking", type.value)
        // Robolectric records the started service's intent, so the test can check both its
        // component and the type extra the picker passed on.
        val started = shadowOf(compose.activity).nextStartedService
        assertEquals(WorkoutService::class.java.name, started.component?.className)
        assertEquals("walking", started.getStringExtra(WorkoutService.EXTRA_TYPE))
    }

    @Test fun rideModeWithoutFix() {
        // A single ERR log line and no fix: the card must still show the ride-mode label and the
        // log text.
        compose.setContent { compose.activity.MetricsCard(listOf(LogLine("10:00:00", "ERR", "no fix yet")), {}) }
        compose.onNodeWithText(text(R.string.gps_uxRideMode)).assertExists()
        compose.onNodeWithText("no fix yet").assertExists()
    }
}
