/*
 * Settings' jobs from MainActivity, signed in
 * against the server replacement: each opens Settings from the shell, goes to its page and checks
 * what the page shows and what reached the account or the device.
 */
package app.renvatia.settings

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.waitForText
import app.renvatia.alarm.Alarm
import app.renvatia.alarm.AlarmReceiver
import app.renvatia.alarm.AlarmRingActivity
import app.renvatia.alarm.AlarmScheduler
import app.renvatia.alarm.AlarmStore
import app.renvatia.files.Drive
import app.renvatia.location.OdometerTracker
import app.renvatia.net.ApiClient
import app.renvatia.net.AppUpdate
import app.renvatia.net.DeviceRegistry
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SettingsApi
import app.renvatia.net.Uploader
import app.renvatia.player.Offline
import app.renvatia.player.limitGb
import app.renvatia.stub.StubControl
import app.renvatia.tablet.MainActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test signs an account in against the server replacement, launches an activity, works its
 * Compose screen and then checks the result outside the UI: through the API clients, shared
 * preferences, or Robolectric's shadows of the package manager, notification manager, alarm
 * manager and started activities.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * The empty rule starts no activity of its own, so every test launches one through
     * ActivityScenario before its first query; until then there is no hierarchy to search.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Signing out after every test keeps one test's account from being signed in when the next one
     * starts.
     */
    @After
    fun end() = Jobs.signOut()

    /** Signs a new account in, starts the app and opens the Settings page titled [page]. */
    private fun openPage(page: String, handle: String = Jobs.account()): String {
        // Sign-in comes before launch so MainActivity starts with the account already in place.
        Jobs.signIn(handle)
        ActivityScenario.launch(MainActivity::class.java)
        // Waiting for the shell's More label makes sure the shell has drawn before Settings is
        // tapped.
        compose.waitForText("More")
        compose.button("Settings").performClick()
        compose.button(page).performClick()
        // The handle is returned so a caller that used the default account can still refer to it
        // afterwards.
        return handle
    }

    /**
     * Collecting matching nodes with fetchSemanticsNodes never throws, unlike an assertion, so it
     * can be polled inside waitUntil while a page is still loading; without substring the text
     * must match exactly.
     */
    private fun exists(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    /** Waits for the button showing [text] (pages load their lists), then taps it. */
    private fun tap(text: String) {
        // If the text never appears within Jobs.WAIT, waitUntil fails the test at this point, not
        // at the click.
        compose.waitUntil(Jobs.WAIT) { exists(text) }
        compose.button(text).performClick()
    }

    @Test
    fun theProfileIsSaved() {
        openPage("Profile")
        // The label alone would not single out the field, so the matcher also requires a node that
        // takes text input.
        val name = hasSetTextAction() and hasText("Profile name")
        // The replacement waits until the field holds the account's loaded name, so the typed
        // value goes in after the profile has reached the field.
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(name and hasText("User", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(name).performTextReplacement("Cy Young")
        tap("Save profile")
        // Polling SettingsApi instead of the screen checks that the new name reached the account;
        // runBlocking makes each poll a blocking call.
        compose.waitUntil(Jobs.WAIT) { runBlocking { SettingsApi.account(ctx).displayName } == "Cy Young" }
        compose.waitUntil(Jobs.WAIT) { exists("Saved") }
    }

    @Test
    fun theRainAlertSwitchReachesTheAccount() {
        openPage("Notifications")
        // The switches stand in order: shares, bills, countdown, checklist, uploads, vibrate, rain.
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size > 6 }
        // Index 6 is the seventh toggle in the order given above, the rain switch; it is scrolled
        // into view before the click.
        compose.onAllNodes(isToggleable())[6].performScrollTo().performClick()
        // optBoolean reads false while the key is still missing, so the wait lasts until the
        // server has stored rainAlert as true.
        compose.waitUntil(Jobs.WAIT) {
            runBlocking { ApiClient.get(ctx, "/api/settings/profile") }.getJSONObject("settings").optBoolean("rainAlert")
        }
    }

    @Test
    fun aPermissionRowAsksForItsPermissions() {
        // openPage's steps are written out here because the test needs the scenario handle to
        // reach the activity later.
        Jobs.signIn(Jobs.account())
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("More")
        compose.button("Settings").performClick()
        compose.button("Permissions").performClick()
        // The first row's Allow asks for fine location.
        compose.waitUntil(Jobs.WAIT) { exists("Precise location") }
        // Index 0 takes the first clickable Allow, the row that the comment above ties to fine
        // location.
        compose.onAllNodes(hasText("Allow") and hasClickAction())[0].performClick()
        var asked: Array<String>? = null
        // The shadow records the last requestPermissions call; onActivity runs the block on the
        // main thread and returns after it, so asked is set before the assertion.
        scenario.onActivity { asked = shadowOf(it).lastRequestedPermission?.requestedPermissions }
        assertTrue(asked.orEmpty().contains(android.Manifest.permission.ACCESS_FINE_LOCATION))
        // The battery row asks the system to exempt this package.
        compose.onAllNodes(hasText("Allow") and hasClickAction()).onLast().performScrollTo().performClick()
        // The battery exemption starts an activity rather than asking for a permission, so it is
        // read from the application's queue of started activities.
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(ctx as android.app.Application).nextStartedActivity?.action)
    }

    @Test
    fun passwordChangeTakesTheNewOneAndEndsOtherSessions() {
        val handle = Jobs.account()
        // Another device is signed in too.
        runBlocking { ApiClient.public(ctx, "POST", "https://api.service.example/v1/auth/login", JSONObject().put("login", handle).put("password", Jobs.PASSWORD)) }
        openPage("Security", handle)
        compose.onNode(hasSetTextAction() and hasText("Current password")).performTextInput(Jobs.PASSWORD)
        // hasText matches the whole label by default, so "Password" does not also match the
        // "Current password" field.
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput("a-new-password-1")
        compose.button("Change password").performClick()
        compose.waitUntil(Jobs.WAIT) { exists("Password changed", substring = true) }
        // Only this device's session is left.
        assertEquals(listOf(true), runBlocking { SettingsApi.sessions(ctx) }.map { it.current })
        // The old password must now fail and the new one succeed, both tried through
        // RenvaTiaAuth's Result.
        assertTrue(runBlocking { RenvaTiaAuth.signIn(ctx, handle, Jobs.PASSWORD) }.isFailure)
        assertTrue(runBlocking { RenvaTiaAuth.signIn(ctx, handle, "a-new-password-1") }.isSuccess)
    }

    @Test
    fun aWrongCurrentPasswordIsRefused() {
        openPage("Security")
        compose.onNode(hasSetTextAction() and hasText("Current password")).performTextInput("not-it-at-all")
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput("a-new-password-1")
        compose.button("Change password").performClick()
        // The refusal shows as text on the page; no state is read from the server.
        compose.waitForText("The current password is wrong")
    }

    @Test
    fun theLanguageChipGoesToTheAccount() {
        openPage("Appearance")
        // A dark theme makes the black launcher icon the app's one.
        compose.button("Terminal").performClick()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
        // The query returns only the LauncherBlack entry among this package's launcher activities,
        // so the dark theme left exactly that one enabled.
        assertEquals(listOf("${ctx.packageName}.LauncherBlack"), ctx.packageManager.queryIntentActivities(launcher, 0).map { it.activityInfo.name })
        compose.button("Deutsch").performClick()
        // The chip's effect is read from the account's locale, not from the screen.
        compose.waitUntil(Jobs.WAIT) { runBlocking { SettingsApi.account(ctx).locale } == "de" }
        // The app starts in German from then on.
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Mehr")
    }

    @Test
    fun aDeviceIsSwitchedOffThenForgotten() {
        Jobs.signIn(Jobs.account())
        // Registering first gives the Devices page an entry to show.
        runBlocking { DeviceRegistry.register(ctx).getOrThrow() }
        // Passing the signed-in handle makes openPage sign the same account in again, so the
        // registered device belongs to it.
        openPage("Devices", RenvaTiaAuth.account(ctx)!!.handle)
        tap("Disable")
        // single() also checks that exactly one device is listed while it waits for it to be
        // disabled.
        compose.waitUntil(Jobs.WAIT) { runBlocking { DeviceRegistry.list(ctx).getOrThrow() }.single().isEnabled.not() }
        tap("Forget device")
        compose.waitUntil(Jobs.WAIT) { runBlocking { DeviceRegistry.list(ctx).getOrThrow() }.isEmpty() }
    }

    /** The services' notifications open "$packageName.MainActivity" with their notice; a notice opens its screen. */
    @Test
    fun aNotificationsNoticeOpensItsScreen() {
        Jobs.signIn(Jobs.account())
        runBlocking { DeviceRegistry.register(ctx).getOrThrow() }
        // The intent names its class by a string, the way the services' notifications do;
        // resolveActivity returning non-null proves the manifest answers to that name.
        val tap = Intent().setClassName(ctx, "${ctx.packageName}.MainActivity")
        assertNotNull(ctx.packageManager.resolveActivity(tap, 0))
        ActivityScenario.launch<MainActivity>(tap.putExtra("notice", JSONObject().put("type", "device").toString()))
        // A Disable button showing proves the device notice opened the Devices page.
        tap("Disable")
    }

    @Test
    fun aPrivateShareNoticeOpensTheLockedShelfEachTime() {
        // With the app open, the notice opens Play › Locked; again after Music was picked in between.
        Jobs.signIn(Jobs.account())
        val run = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("More")
        val notice = Intent().putExtra("notice", JSONObject().put("type", "adult-share").toString())
        // onNewIntent is protected, so it is reached through reflection with accessibility turned
        // on, then called the way the system calls it for a running activity.
        val onNewIntent = android.app.Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
        // A second round checks that the notice still navigates after the user has moved to Music.
        repeat(2) {
            run.onActivity { onNewIntent.invoke(it, notice) }
            compose.waitForText("Set a PIN for the vault")
            compose.onAllNodesWithContentDescription("Music").onLast().performClick()
            // Waiting for the vault prompt to disappear makes the next round's wait see a fresh
            // navigation rather than the old screen.
            compose.waitUntil(Jobs.WAIT) { !exists("Set a PIN for the vault") }
        }
    }

    @Test
    fun theMapStyleIsKeptForTheMap() {
        openPage("Map card")
        compose.button("Satellite").performClick()
        // The chosen style is stored as the string "Satellite" under map_style in the gps_settings
        // preferences.
        assertEquals("Satellite", ctx.getSharedPreferences("gps_settings", 0).getString("map_style", null))
    }

    @Test
    fun offlineMusicTakesALimitAndClears() {
        openPage("Offline")
        compose.button("8").performClick()
        assertEquals(8, Offline.limitGb(ctx))
        compose.button("Clear offline music").performClick()
        // The usage line reads zero against the new 8 GB limit once the music is cleared.
        compose.waitForText("0.0 of 8 GB used")
    }

    @Test
    fun aNewerReleaseIsDownloadedAndHandedToTheInstaller() {
        // Install requests are allowed on the shadow so that the update can be handed on to the
        // installer.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        val handle = Jobs.account().also { Jobs.signIn(it) }
        // The shipped release is the installed build; this test publishes its own newer one.
        assertEquals(AppUpdate.installed(ctx), runBlocking { AppUpdate.published(ctx) }?.version)
        System.setProperty("stub.release", java.io.File("target/app-release-test.json").apply { writeText("""{"version": "0.156"}""") }.absolutePath)
        openPage("Tools", handle)
        tap("Install update")
        // peekNextStartedActivity leaves the intent in the queue, so the following line can still
        // take it.
        compose.waitUntil(Jobs.WAIT) { shadowOf(ctx as android.app.Application).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(ctx as android.app.Application).nextStartedActivity
        // The started intent carries the package-archive MIME type that the system installer
        // handles.
        assertEquals("application/vnd.android.package-archive", install.type)
        // The property is cleared at the end so the stub serves its shipped release again.
        System.clearProperty("stub.release")
    }

    @Test
    fun theStoragePageShowsWhatThePlanHolds() {
        openPage("Storage")
        // A new account shows zero used of the plan's 5 GB.
        compose.waitForText("0 KB / 5 GB")
        // An unpaid account has no subscription to manage.
        assertTrue(runCatching { runBlocking { ApiClient.post(ctx, "/api/billing/portal") } }.isFailure)
        // A Drive file counts against the storage; Pro's View web opens the pricing page.
        runBlocking { Drive.put("a.bin", ByteArray(2048)) }
        // A 2048-byte Drive file counts as exactly 2048 bytes used.
        assertEquals(2048L, runBlocking { SettingsApi.usage(ctx) }.used)
        compose.button("Pro").performClick()
        tap("View web")
        // The started activity's host shows that View web opened the pricing site.
        assertEquals("pro-site.example", shadowOf(ctx as android.app.Application).nextStartedActivity?.data?.host)
    }

    @Test
    fun toolsShowTheOdometerAndResetIt() {
        // fix builds a GPS Location at a fixed longitude with the latitude it is given.
        val fix = { lat: Double -> android.location.Location("gps").apply { latitude = lat; longitude = 100.5 } }
        // Resetting first keeps distance left over from earlier runs out of the total.
        OdometerTracker.reset(ctx)
        OdometerTracker.update(ctx, fix(13.70))
        // 13.70 to 13.80 is 0.1 degrees of latitude at one longitude, about 111 km per degree, so
        // roughly 11.1 km, the figure the page must show.
        OdometerTracker.update(ctx, fix(13.80))
        openPage("Tools")
        compose.waitForText("11.1 km")
        compose.button("Reset odometer").performClick()
        compose.waitForText("0.0 km")
        // A zero delta demands the total is exactly 0 after the reset.
        assertEquals(0.0, OdometerTracker.totalMeters(ctx), 0.0)
        // Show log opens the log sheet.
        compose.button("Show log").performClick()
        compose.waitForText("v0.155 · log")
    }

    @Test
    fun aDebugBuildTakesAnotherServer() {
        // The base is set to a known value first, so the later check compares against a known
        // change.
        RenvaTiaAuth.setApiBase(ctx, "https://api.service.example")
        // Adding FLAG_DEBUGGABLE to the application info makes the build count as a debug build,
        // which the Advanced page's server fields go by.
        ctx.applicationInfo.flags = ctx.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        try {
            openPage("Advanced")
            compose.onNode(hasSetTextAction() and hasText("API base")).performTextReplacement("https://other.example")
            compose.onNode(hasSetTextAction() and hasText("Server URL")).performTextReplacement("https://ingest.example/gps")
            // The API base is checked at once, while the upload URL is awaited.
            assertEquals("https://other.example", RenvaTiaAuth.apiBase(ctx))
            compose.waitUntil(Jobs.WAIT) { Uploader.serverUrl(ctx) == "https://ingest.example/gps" }
        } finally {
            RenvaTiaAuth.setApiBase(ctx, "https://api.service.example")
            ctx.getSharedPreferences("gps_settings", 0).edit().remove("server_url").commit()
            ctx.applicationInfo.flags = ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        }
    }

    @Test
    fun sessionsLinksKeysAndTheRecoveryEmail() {
        val handle = Jobs.account()
        // The key is created on the stub before sign-in, so the Sessions page has a key to list.
        StubControl.createKey(handle, "laptop script")
        Jobs.signIn(handle)
        // A share link with a label is created for a Drive file, so the Links view has one entry
        // to show.
        runBlocking { ApiClient.post(ctx, "/api/shares", JSONObject().put("targetType", "drive").put("targetId", "f1").put("label", "Trip photos")) }
        openPage("Sessions", handle)
        compose.waitUntil(Jobs.WAIT) { exists("This device", substring = true) }
        compose.button("Links").performClick()
        compose.waitForText("Trip photos")
        // Revoking the link, then the key, takes both off the page.
        repeat(2) { i ->
            compose.onAllNodesWithContentDescription("Link revoke")[0].performClick()
            // The link and the key share the same "Link revoke" description, so one revoke leaves
            // 1 and the second leaves 0 (1 - i with i = 0 and 1).
            compose.waitUntil(Jobs.WAIT) { compose.onAllNodesWithContentDescription("Link revoke").fetchSemanticsNodes().size == 1 - i }
        }
        // none over active is also true on an empty list, so the assertion holds whether a revoked
        // key is kept inactive or removed.
        assertTrue(runBlocking { SettingsApi.apiKeys(ctx) }.none { it.active })
        compose.button("Security").performClick()
        compose.waitUntil(Jobs.WAIT) { exists("Recovery email") }
        compose.onNode(hasSetTextAction() and hasText("Recovery email")).performScrollTo().performTextInput("backup@mail.example")
        compose.button("Add").performClick()
        // The address shows as pending until it is confirmed.
        compose.waitForText("Pending: backup@mail.example")
    }

    @Test
    fun anAlarmIsSetFromTools() {
        // Deleting every stored alarm makes the later size check of 1 count only the alarm added
        // here.
        AlarmStore.list(ctx).forEach { AlarmStore.delete(ctx, it.id) }
        openPage("Tools")
        compose.button("Alarm").performClick()
        compose.button("Add").performClick()
        // The scrollable node that holds the Repeat row is scrolled until Save is in reach.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Repeat"))).performScrollToNode(hasText("Save"))
        compose.button("Save").performClick()
        compose.waitUntil(Jobs.WAIT) { AlarmStore.list(ctx).size == 1 }
        compose.waitUntil(Jobs.WAIT) { exists("Next alarm in", substring = true) }
        // The shadow of AlarmManager proves that saving also scheduled a system alarm.
        assertNotNull(shadowOf(ctx.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
    }

    @Test
    fun aRingingAlarmSnoozes() {
        val alarm = AlarmStore.put(ctx, Alarm(0, 7, 0, snoozeMinutes = 5))
        // Calling the receiver directly with the alarm's id stands for the system alarm going off.
        AlarmReceiver().onReceive(ctx, Intent().putExtra(AlarmScheduler.EXTRA_ID, alarm.id))
        // The alarm's notice opens the ring screen over the lock screen.
        val notice = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single { it.fullScreenIntent != null }
        // The PendingIntent's shadow gives back the intent it wraps, so the ring screen is
        // launched as the notice would launch it.
        ActivityScenario.launch<AlarmRingActivity>(shadowOf(notice.fullScreenIntent).savedIntent)
        compose.button("Snooze 5 min").performClick()
        val snoozed = AlarmStore.list(ctx).single { it.id == alarm.id }.snoozeAt
        // A snooze of 5 minutes must land more than 4 minutes from now; the one-minute slack
        // covers the time the test itself takes.
        assertTrue(snoozed > System.currentTimeMillis() + 4 * 60_000)
        AlarmStore.delete(ctx, alarm.id)
    }

    @Test
    fun theWebGameGetsItsSessionCookie() {
        Jobs.signIn(Jobs.account())
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("More")
        compose.button("More").performClick()
        compose.button("Game").performClick()
        compose.waitUntil(Jobs.WAIT) {
            // The wait lasts until the game host's cookie string carries the session cookie's
            // name.
            android.webkit.CookieManager.getInstance().getCookie("https://game-portal.example").orEmpty().contains("1ife.sid=")
        }
        assertFalse(android.webkit.CookieManager.getInstance().getCookie("https://game-portal.example").isNullOrBlank())
    }
}
