/*
 * The GPS jobs from MainActivity's Location tab, against the
 * server replacement. Fixes reach the server the way the tracker sends them: queued on the device,
 * then uploaded by Uploader.flush to the ingest host. There is no map renderer here, so the map
 * draws the track flat and a tap on it picks the nearest fix.
 */
package app.renvatia.gps

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.field
import app.renvatia.Jobs.waitForText
import app.renvatia.LocationService
import app.renvatia.WorkoutService
import app.renvatia.chat.ChatPeer
import app.renvatia.data.GpsPoint
import app.renvatia.data.Repository
import app.renvatia.net.ApiClient
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import app.renvatia.net.HomeApi
import app.renvatia.net.NoticeOutbox
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SavedPlacesApi
import app.renvatia.net.Uploader
import app.renvatia.net.VehicleApi
import app.renvatia.tablet.MainActivity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        tap("Location")
    }

    /** Whether some node shows [text]. */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Taps the control showing [text] once it is there. */
    private fun tap(text: String) {
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.button(text).performClick()
    }

    /** Taps [item] in the header menu [menu]. */
    private fun menu(menu: String, item: String) {
        tap(menu)
        tap(item)
    }

    @Test
    fun aDaysTrackAndAMonthShowTheirFigures() {
        Jobs.signIn(Jobs.account())
        record(20)
        openGps()
        // 19 steps of 0.001° north, about 2.1 km in 190 s moving, top speed 36 km/h; 20 fixes.
        compose.waitForText("20 fixes")
        assertTrue(shows("2.1 km") && shows("40/36") && shows("61%"))
        tap("Month")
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
        tap("Open maps")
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
        tap("Delete fix")
        compose.waitForText("20 fixes")
        assertEquals(20, runBlocking { GpsApi.track(ctx).getOrThrow().points.size })
        // Another fix, kept as a place.
        compose.onNodeWithTag("track-map").performTouchInput { click(center) }
        compose.waitForText("Lumphini Park, Bangkok")
        tap("Save this place")
        compose.field(0).performTextInput("Lunch spot")
        tap("Save")
        // The typed name shows at once; the saved place follows when the server has it.
        val uid = RenvaTiaAuth.userId(ctx)!!
        compose.waitUntil(Jobs.WAIT) { runBlocking { SavedPlacesApi.list(ctx, uid).map { it.name } } == listOf("Lunch spot") }
    }

    @Test
    fun aLiveLinkIsMadePausedAndEnded() {
        Jobs.signIn(Jobs.account())
        record(3)
        openGps()
        compose.waitForText("3 fixes")
        menu("Share", "Share live")
        tap("Share create")
        compose.waitUntilAtLeastOneExists(hasText("Ends in", substring = true), Jobs.WAIT)
        val device = runBlocking { GpsWebApi.shares(ctx) }.single().deviceId
        tap("Share pause")
        compose.waitUntil(Jobs.WAIT) { runBlocking { GpsWebApi.pausedDevices(ctx) } == setOf(device) }
        tap("Stop all links")
        tap("Stop")
        compose.waitUntil(Jobs.WAIT) { runBlocking { GpsWebApi.shares(ctx) }.isEmpty() }
    }

    @Test
    fun aFriendIsOfferedTheLiveLocationAndItIsTakenBack() {
        Jobs.signIn(Jobs.account())
        val friend = ChatPeer().also { it.befriend() }
        record(3)
        openGps()
        compose.waitForText("3 fixes")
        menu("Share", "Share with someone")
        tap("${friend.name} · @${friend.handle}")
        tap("Send")
        // The offer waits for the friend's answer; the cross takes it back.
        compose.waitForText("@${friend.handle}")
        assertEquals(listOf("gps" to friend.handle), runBlocking { HomeApi.grants(ctx).second.map { it.targetType to it.toHandle } })
        compose.waitForText("Not answered")
        compose.onNodeWithContentDescription("Take back").performClick()
        compose.waitUntil(Jobs.WAIT) { runBlocking { HomeApi.grants(ctx).second }.isEmpty() }
    }

    @Test
    fun settingsOpenThePhoneMakersBatteryGuide() {
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "samsung")
        Jobs.signIn(Jobs.account())
        openGps()
        menu("Mine", "Settings")
        tap("Tools")
        tap("Battery settings guide")
        compose.waitForText("Samsung")
        tap("Open Settings")
        val sent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, sent.action)
    }

    @Test
    fun forgettingThisPhoneRegistersItAnewForItsNextFixes() {
        Jobs.signIn(Jobs.account())
        record(3)
        val forgotten = runBlocking { GpsApi.track(ctx).getOrThrow().devices.single().id }
        openGps()
        compose.waitForText("3 fixes")
        menu("Mine", "Settings")
        tap("Devices")
        tap("Forget device")
        compose.waitUntil(Jobs.WAIT) { runBlocking { GpsApi.track(ctx).getOrThrow().devices }.none { it.id == forgotten } }
        // The next fixes go up under a newly registered device, not the forgotten one.
        record(2)
        val track = runBlocking { GpsApi.track(ctx).getOrThrow() }
        assertEquals(5, track.points.size)
        assertTrue(track.devices.single().id != forgotten)
    }

    @Test
    fun theChartShowsARecordingGap() {
        Jobs.signIn(Jobs.account())
        record(5)
        record(5, shiftMs = 15 * 60_000L)
        openGps()
        compose.waitForText("10 fixes")
        compose.waitForText("Shaded: no GPS fix for over 5 minutes. Tap to see the times.")
    }

    @Test
    fun theReplayBarPlaysTheDayThrough() {
        Jobs.signIn(Jobs.account())
        record(6)
        openGps()
        compose.waitForText("6 fixes")
        tap("▶")
        compose.waitForText("❚❚")
        // At the last fix the replay stops.
        compose.waitForText("▶")
    }

    @Test
    fun aFriendsSharedLocationIsFollowed() {
        val me = Jobs.account()
        Jobs.signIn(Jobs.account())
        record(10)
        runBlocking { HomeApi.offer(ctx, "gps", GpsApi.track(ctx).getOrThrow().devices.single().id, me) }
        Jobs.signOut()
        Jobs.signIn(me)
        runBlocking { HomeApi.answer(ctx, HomeApi.grants(ctx).first.single().id, true) }
        openGps()
        menu("Share", "Shared with me")
        // Their day: 9 steps of 0.001° (1.0 km), the weather at their last fix and its place in maps.
        compose.waitForText("1.0 km")
        compose.waitForText("32°")
        assertTrue(shows("Open maps"))
    }

    @Test
    fun aTripCardIsRenderedAndSaved() {
        Jobs.signIn(Jobs.account())
        record(5)
        openGps()
        compose.waitForText("5 fixes")
        menu("Mine", "Trip card")
        // The card is drawn by the server; save is offered once it is in.
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasText("Save to gallery") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("Save to gallery")
        compose.waitUntil(Jobs.WAIT) {
            shadowOf(ctx.contentResolver).insertStatements.any { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("1ife-gps-") }
        }
    }

    @Test
    fun aSavedPlaceIsRenamedAndDeleted() {
        Jobs.signIn(Jobs.account())
        val uid = RenvaTiaAuth.userId(ctx)!!
        runBlocking { SavedPlacesApi.save(ctx, uid, SavedPlacesApi.Place("p1", "Beach house", "", "stay", 13.74, 100.54), create = true) }
        openGps()
        menu("Mine", "Saved places")
        tap("Beach house")
        tap("Edit")
        compose.field(0).performTextReplacement("Home base")
        tap("Save")
        compose.waitUntil(Jobs.WAIT) { runBlocking { SavedPlacesApi.list(ctx, uid) }.map { it.name } == listOf("Home base") }
        tap("Delete")
        compose.onAllNodesWithText("Delete").filter(hasClickAction()).onLast().performClick()
        compose.waitUntil(Jobs.WAIT) { runBlocking { SavedPlacesApi.list(ctx, uid) }.isEmpty() }
    }

    @Test
    fun trackingStartsAndPausesFromTheMap() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Jobs.signIn(Jobs.account())
        openGps()
        tap("Start tracking")
        compose.waitUntil(Jobs.WAIT) { app().peekNextStartedService()?.component?.className == LocationService::class.java.name }
        app().nextStartedService
        tap("Pause")
        compose.waitUntil(Jobs.WAIT) { app().peekNextStartedService()?.action == LocationService.ACTION_STOP }
        assertFalse(ctx.getSharedPreferences("gps_settings", 0).getBoolean("tracking", true))
    }

    @Test
    fun aDriveAtMotorwaySpeedKeepsEveryFix() {
        app().grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // a device starts WorkManager from the manifest's start-up provider, which Robolectric skips
        runCatching { WorkManager.initialize(ctx, Configuration.Builder().build()) }
        Jobs.signIn(Jobs.account())
        openGps()
        tap("Start tracking")
        compose.waitUntil(Jobs.WAIT) { app().peekNextStartedService()?.component?.className == LocationService::class.java.name }
        // Robolectric runs no started service and has no Play services: the test runs the tracker and
        // hands its location callback the fixes.
        val tracker = Robolectric.buildService(LocationService::class.java, app().nextStartedService).create().startCommand(0, 1)
        val fixes = ReflectionHelpers.getField<LocationCallback>(ReflectionHelpers.getField(tracker.get(), "locationProvider"), "callback")
        val now = System.currentTimeMillis()
        fun fix(north: Double, kmh: Float, ago: Long) = Location("fused").apply {
            latitude = 13.73 + north; longitude = 100.54; speed = kmh / 3.6f; accuracy = 5f; time = now - ago
        }
        // 100 km/h, 18 s and about 500 m between fixes, then a stop 60 m on.
        fixes.onLocationResult(LocationResult.create(listOf(fix(0.0, 100f, 25_000), fix(0.0045, 100f, 7_000), fix(0.00504, 0f, 0))))
        // The stop is kept; once it is up, everything before it is too. (After each kept fix the
        // tracker waits for the main thread, which only runs here when the test lets it.)
        compose.waitUntil(Jobs.WAIT) { shadowOf(Looper.getMainLooper()).idle(); upload(emptyList()); runBlocking { GpsApi.track(ctx).getOrThrow().points }.any { it.speed == 0.0 } }
        tracker.destroy()
        // Its closing notice goes out before the test signs out.
        runBlocking { NoticeOutbox.flush(ctx) }
        assertEquals(3, runBlocking { GpsApi.track(ctx).getOrThrow().points.size })
    }

    @Test
    fun aSecondWorkoutsNoticeStartsFromNothing() {
        app().grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        runCatching { WorkManager.initialize(ctx, Configuration.Builder().build()) }
        Jobs.signIn(Jobs.account())
        openGps()
        menu("Mine", "Workouts")
        tap("Start")
        tap("Walking")
        compose.waitUntil(Jobs.WAIT) { app().peekNextStartedService()?.component?.className == WorkoutService::class.java.name }
        // Robolectric runs no started service: the test runs the walk, a second or more of it, then Stop.
        val walk = app().nextStartedService
        val first = Robolectric.buildService(WorkoutService::class.java, walk).create().startCommand(0, 1)
        compose.waitUntil(Jobs.WAIT) { WorkoutService.durationSec > 0 }
        tap("Stop")
        first.withIntent(app().nextStartedService).startCommand(0, 2).destroy()
        // The same walk again: its notice in the Notifications room starts from nothing.
        val second = Robolectric.buildService(WorkoutService::class.java, walk).create().startCommand(0, 1)
        fun notice() = runBlocking { ApiClient.get(ctx, "/api/chat/conversations") }.getJSONArray("conversations")
            .let { all -> (0 until all.length()).map(all::getJSONObject) }.first { it.getString("kind") == "notifications" }.optJSONObject("last")
        compose.waitUntil(Jobs.WAIT) { notice()?.getJSONObject("meta")?.optString("key") == "workout:${WorkoutService.sessionId}" }
        val text = notice()!!.getString("body")
        second.destroy()
        runBlocking { NoticeOutbox.flush(ctx) }
        assertEquals("00:00 · 0.00 km · 0 pts", text)
    }

    @Test
    fun aWorkoutRecordedElsewhereIsReplayedAndSharedAsAStory() {
        Jobs.signIn(Jobs.account())
        record(20, speed = 3f, activity = "running", session = "run-1")
        openGps()
        menu("Mine", "Workouts")
        tap("Running")
        compose.waitForText("2.11 km")
        tap("Share story")
        compose.waitUntil(Jobs.WAIT) { app().peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
    }

    @Test
    fun rideModeOpensFromTheMenu() {
        Jobs.signIn(Jobs.account())
        openGps()
        menu("Mine", "Ride mode")
        compose.waitForText("Ride")
    }

    @Test
    fun theVehicleInUseIsSwitchedOnThePicker() {
        // A vehicle of the travel costs, chosen on the picker → the vehicle in use.
        Jobs.signIn(Jobs.account())
        val id = runBlocking { VehicleApi.create(ctx, "Wave", null, null, "motorcycle", "gsh95", null, null, null) }
        openGps()
        menu("Choose", "Wave")
        compose.waitUntil(Jobs.WAIT) { runBlocking { VehicleApi.current(ctx) }.assetId == id }
        compose.waitForText("Wave")
    }

    private fun app() = shadowOf(ApplicationProvider.getApplicationContext<Application>())

    companion object {
        /** A fix of the signed-in account at [at], [i] × 0.001° north of 13.73° N, at [speed] m/s (kept in km/h, as the tracker does). */
        fun point(at: Instant, i: Int, speed: Float = 10f, activity: String = "in_vehicle", session: String? = null, lng: Double = 100.54) =
            GpsPoint(
                timestamp = at.truncatedTo(ChronoUnit.SECONDS).toString(), latitude = 13.73 + i * 0.001, longitude = lng,
                speed = speed * 3.6f, accuracy = 5f, heading = 0f, altitude = 10.0 + i, batteryLevel = (80f - i) / 100, isCharging = false,
                isMoving = true, activityType = activity, odometer = 0.0, sessionId = session, ownerId = RenvaTiaAuth.userId(ctx),
            )

        /** Queues [points] on the device and uploads them as the tracker does. */
        fun upload(points: List<GpsPoint>) = runBlocking {
            val repo = Repository(ctx)
            points.forEach { repo.enqueue(it) }
            Uploader.flush(ctx, repo)
        }

        /**
         * Records [n] fixes of today, 10 s apart (less just after midnight), from the middle of the
         * day so far plus [shiftMs]; [session] marks a workout's.
         */
        fun record(n: Int, speed: Float = 10f, activity: String = "in_vehicle", session: String? = null, lng: Double = 100.54, shiftMs: Long = 0) {
            val zone = ZoneId.of(RenvaTiaAuth.timeZoneId(ctx))
            val dayStart = LocalDate.now(zone).atStartOfDay(zone).toInstant()
            val sinceStart = ChronoUnit.MILLIS.between(dayStart, Instant.now())
            val step = minOf(10_000L, sinceStart / (2L * n))
            val first = dayStart.plusMillis(sinceStart / 2 + shiftMs)
            upload((0 until n).map { i -> point(first.plusMillis(i * step), i, speed, activity, session, lng) })
        }
    }
}
