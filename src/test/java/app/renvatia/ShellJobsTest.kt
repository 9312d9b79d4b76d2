/*
 * The shell's jobs from MainActivity, signed in against the
 * server replacement: switching tabs and their badges, the tablet workspace's navigation by window
 * size, the offline strip, and the More tab's shelf of app tiles. (The guide sheet shows on
 * the shared planner's screens, which are not in the build yet.)
 */
package app.renvatia

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.waitForText
import app.renvatia.net.ApiClient
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SettingsApi
import app.renvatia.net.WriteOutbox
import app.renvatia.tablet.MainActivity
import app.renvatia.ui.TabRequests
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun end() = Jobs.signOut()

    private fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** A body showing [name] (not the navigation entry of the same name). */
    private fun waitForBody(name: String) = compose.waitUntil(Jobs.WAIT) {
        compose.onAllNodesWithText(name).filter(!hasClickAction()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun tabsSwitchAndPlayShowsItsPendingOffers() {
        // Another account offers this one something private; its pending count badges Play.
        val mine = Jobs.account()
        Jobs.signIn(Jobs.account())
        runBlocking {
            ApiClient.post(ctx, "/api/shares/grants", JSONObject().put("targetType", "xxx")
                .put("targetId", "v1").put("handle", mine))
        }
        Jobs.signOut()
        Jobs.signIn(mine)
        start()
        compose.waitUntil(Jobs.WAIT) { TabRequests.playPending.intValue == 1 }
        compose.waitForText("1")
        // On a tablet every tab sits in the sidebar, off-bar ones too.
        compose.button("Stories").performClick()
        waitForBody("Stories")
        compose.button("Calendar").performClick()
        waitForBody("Calendar")
    }

    @Test
    fun aWideWindowShowsTheSidebarWithSettings() {
        Jobs.signIn(Jobs.account())
        start()
        compose.waitForText("More")
        compose.button("Settings").performClick()
        compose.waitForText("Account")
    }

    @Test
    @Config(qualifiers = "w900dp-h800dp-land")
    fun aShortRailScrollsToSettings() {
        Jobs.signIn(Jobs.account())
        start()
        compose.waitForText("More")
        compose.button("Settings").assertIsDisplayed().performClick()
        compose.waitForText("Appearance")
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-port")
    fun aNarrowWindowShowsTheBottomBar() {
        Jobs.signIn(Jobs.account())
        start()
        compose.waitForText("More")
        // Below 600 dp the tabs sit in the bottom bar, which has no settings entry.
        assertEquals(0, compose.onAllNodesWithText("Settings").fetchSemanticsNodes().size)
        compose.button("Play").performClick()
        waitForBody("Music")
    }

    @Test
    fun queuedWritesShowInTheStripUntilTheyAreSent() {
        val handle = Jobs.account()
        Jobs.signIn(handle)
        WriteOutbox.add(ctx, "bio", "PATCH", "/api/settings", JSONObject().put("bio", "written offline"))
        // Another account's queued writes are not counted: the strip shows this one's from sign-in on.
        Jobs.signOut()
        Jobs.signIn(Jobs.account())
        repeat(2) { WriteOutbox.add(ctx, "note:$it", "PATCH", "/api/settings", JSONObject()) }
        Jobs.signOut()
        Jobs.signIn(handle)
        start()
        compose.waitForText("1 waiting to send")
        // Back online, the queue is sent and the strip goes.
        runBlocking { WriteOutbox.replay(ctx) }
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasText("waiting to send", substring = true)).fetchSemanticsNodes().isEmpty() }
        assertEquals("written offline", runBlocking { SettingsApi.account(ctx).bio })
    }

    @Test
    fun aMoreTileOpensItsFeature() {
        Jobs.signIn(Jobs.account())
        start()
        compose.waitForText("More")
        compose.button("More").performClick()
        compose.button("Chat").performClick()
        waitForBody("Chat")
        assertEquals(true, RenvaTiaAuth.isSignedIn(ctx))
    }
}
