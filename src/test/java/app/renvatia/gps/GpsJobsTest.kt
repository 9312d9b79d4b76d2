/*
 * The GPS jobs (GPS-1 to GPS-15 of the job list) from MainActivity's Location tab, against the
 * server replacement. Fixes reach the server the way the tracker sends them: queued on the device,
 * then uploaded by Uploader.flush to the ingest host. There is no map renderer here, so the map
 * draws the track flat and a tap on it picks the nearest fix.
 */
package app.renvatia.gps

import android.app.Application
import android.os.Build
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.field
import app.renvatia.Jobs.waitForText
import app.renvatia.data.GpsPoint
import app.renvatia.data.Repository
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SavedPlacesApi
import app.renvatia.net.Uploader
import app.renvatia.tablet.MainActivity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GpsJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun end() = Jobs.signOut()

    private fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Opens the Location tab. */
    private fun openGps() {
        start()
        compose.waitForText("More")
        compose.button("Location").performClick()
    }

    /** Whether some node shows [text]. */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Taps [item] in the header menu [menu]. */
    private fun menu(menu: String, item: String) {
        compose.button(menu).performClick()
        compose.waitForText(item)
        compose.button(item).performClick()
    }

    @Test
    fun aDaysTrackAndAMonthShowTheirFigures() {
        Jobs.signIn(Jobs.account())
        record(20)
        openGps()
        // 19 steps of 0.001° north, about 2.1 km in 190 s moving, top speed 36 km/h; 20 fixes.
        compose.waitForText("20 fixes")
        assertTrue(shows("2.1 km") && shows("40/36"))
        compose.button("Month").performClick()
        compose.waitForText("Over 1 days")
        assertTrue(shows("2 km"))
    }

    @Test
    fun theDetailsSheetShowsWeatherAndOpensMaps() {
        Jobs.signIn(Jobs.account())
        record(5)
        openGps()
        compose.waitForText("5 fixes")
        menu("Mine", "Details")
        // The weather at the last fix comes from the server (stubs/server/data/gps.json).
        compose.waitForText("32°")
        assertTrue(shows("68%"))
        compose.button("Open maps").performClick()
        val sent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals("https://www.google.com/maps?q=13.73400,100.54000", sent.dataString)
    }

    @Test
    fun aTappedFixShowsItsPlaceAndCanBeSavedOrDeleted() {
        Jobs.signIn(Jobs.account())
        record(21)
        openGps()
        compose.waitForText("21 fixes")
        compose.onNodeWithTag("track-map").performTouchInput { click(center) }
        compose.waitForText("Lumphini Park, Bangkok")
        compose.button("Delete fix").performClick()
        compose.waitForText("20 fixes")
        assertEquals(20, runBlocking { GpsApi.track(ctx).getOrThrow().points.size })
        // Another fix, kept as a place.
        compose.onNodeWithTag("track-map").performTouchInput { click(center) }
        compose.waitForText("Lumphini Park, Bangkok")
        compose.button("Place save here").performClick()
        compose.field(0).performTextInput("Lunch spot")
        compose.button("Place save").performClick()
        // The typed name shows at once; the saved place follows when the server has it.
        val uid = RenvaTiaAuth.userId(ctx)!!
        compose.waitUntil(10_000) { runBlocking { SavedPlacesApi.list(ctx, uid).map { it.name } } == listOf("Lunch spot") }
    }

    @Test
    fun aLiveLinkIsMadePausedAndEnded() {
        Jobs.signIn(Jobs.account())
        record(3)
        openGps()
        compose.waitForText("3 fixes")
        menu("Share short", "Share live")
        compose.button("Share create").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Ends in", substring = true), 10_000)
        val device = runBlocking { GpsWebApi.shares(ctx) }.single().deviceId
        compose.button("Share pause").performClick()
        compose.waitUntil(10_000) { runBlocking { GpsWebApi.pausedDevices(ctx) } == setOf(device) }
        compose.button("Share cancel all").performClick()
        compose.button("Stop").performClick()
        compose.waitUntil(10_000) { runBlocking { GpsWebApi.shares(ctx) }.isEmpty() }
    }

    @Test
    fun settingsOpenThePhoneMakersBatteryGuide() {
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "samsung")
        Jobs.signIn(Jobs.account())
        openGps()
        menu("Mine", "Settings")
        compose.button("Tools").performClick()
        compose.button("OEM guide").performClick()
        compose.waitForText("Samsung")
        compose.button("Open Settings").performClick()
        val sent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, sent.action)
    }

    companion object {
        /**
         * Records [n] fixes of today for the signed-in account, 0.001° north of each other and 10 s
         * apart at [speed] m/s, and uploads them as the tracker does; [session] marks a workout's.
         */
        fun record(n: Int, speed: Float = 10f, activity: String = "in_vehicle", session: String? = null, lng: Double = 100.54) {
            val zone = ZoneId.of(RenvaTiaAuth.timeZoneId(ctx))
            val dayStart = LocalDate.now(zone).atStartOfDay(zone).toInstant()
            val step = minOf(10_000L, ChronoUnit.MILLIS.between(dayStart, Instant.now()) / (2L * n))
            val first = dayStart.plusMillis(ChronoUnit.MILLIS.between(dayStart, Instant.now()) / 2)
            val owner = RenvaTiaAuth.userId(ctx)
            runBlocking {
                val repo = Repository(ctx)
                for (i in 0 until n) repo.enqueue(GpsPoint(
                    timestamp = first.plusMillis(i * step).truncatedTo(ChronoUnit.SECONDS).toString(),
                    latitude = 13.73 + i * 0.001, longitude = lng, speed = speed, accuracy = 5f, heading = 0f,
                    altitude = 10.0 + i, batteryLevel = 80f - i, isCharging = false, isMoving = true,
                    activityType = activity, odometer = 0.0, sessionId = session, ownerId = owner,
                ))
                Uploader.flush(ctx, repo)
            }
        }
    }
}
