/*
 * Robolectric checks of Settings against the stub server: the index opens each page and comes
 * back, the Account page signs in with a password (START-2), the profile is saved and the
 * notification switches reach the account settings.
 */
package app.renvatia.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.ApiClient
import app.renvatia.stub.StubControl
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private var signedIn = 0

    private fun s(id: Int) = compose.activity.getString(id)

    private fun showSettings() = compose.setContent {
        SettingsScreen(
            serverUrl = "", onServerUrlChange = {}, odometerKm = 12.3, onResetOdometer = {},
            onRequestPermissions = {}, onOpenOemGuide = {}, onLocaleChanged = {},
            onSignedIn = { signedIn++ }, onSignedOut = {}, onShowLog = {},
        )
    }

    @After fun signOut() {
        RenvaTiaAuth.signOut(compose.activity)
    }

    /** Opens the page titled [title] from the index, finds [shows] there and goes back. */
    private fun visit(title: String, shows: String) {
        compose.onNodeWithText(title).performScrollTo().performClick()
        compose.onNodeWithText(shows).assertExists()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        compose.onNodeWithText(shows).assertDoesNotExist()
    }

    @Test fun indexOpensThePagesAndComesBack() {
        showSettings()
        visit(s(R.string.mobile_setMapCard), s(R.string.mobile_gpRoadSnap))
        visit(s(R.string.gps_tabTools), "12.3 km")
        visit(s(R.string.gps_tabPermissions), s(R.string.mobile_setPermFine))
        visit(s(R.string.mobile_ntTitle), s(R.string.mobile_ntShares))
        visit(s(R.string.mobile_playOffline), s(R.string.mobile_playOfflineClear))
        visit(s(R.string.mobile_setAppearance), s(R.string.mobile_themeHint))
        visit(s(R.string.mobile_stSecurity), s(R.string.settings_passwordNote))
        visit(s(R.string.mobile_setDevices), s(R.string.mobile_gpsSourceNote))
        visit(s(R.string.mobile_proTitle), s(R.string.mobile_proIntro))
        compose.onNodeWithText(s(R.string.gps_uxSettings)).assertExists()
    }

    @Test fun accountPageSignsIn() {
        StubControl.createAccount("settingsann", "settingsann@x.example", "correct horse 1")
        showSettings()
        // Signed out, the index offers the sign-in row, which opens the Account page's form.
        compose.onNodeWithText(s(R.string.setting_login)).performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText(s(R.string.header_email))).performTextInput("settingsann")
        compose.onNode(hasSetTextAction() and hasText(s(R.string.psnd_password))).performTextInput("correct horse 1")
        compose.onNodeWithText(s(R.string.mobile_setSignIn)).performClick()
        compose.waitUntil(10_000) { signedIn == 1 }
        assertTrue(RenvaTiaAuth.isSignedIn(compose.activity))
        assertEquals("settingsann", RenvaTiaAuth.account(compose.activity)?.handle)
    }

    @Test fun rainAlertIsSaved() {
        StubControl.createAccount("settingsbob", "settingsbob@x.example", "correct horse 2")
        runBlocking { RenvaTiaAuth.signIn(compose.activity, "settingsbob", "correct horse 2").getOrThrow() }
        TabRequests.settingsPage.value = "notifications"
        showSettings()
        // The switches stand in order: shares, bills, countdown, checklist, uploads, vibrate, rain.
        compose.waitForIdle()
        compose.onAllNodes(isToggleable())[6].performScrollTo().performClick()
        compose.waitUntil(10_000) {
            runBlocking { ApiClient.get(compose.activity, "/api/settings/profile") }
                .getJSONObject("settings").optBoolean("rainAlert")
        }
    }

    @Test fun profileIsSaved() {
        StubControl.createAccount("settingscy", "settingscy@x.example", "correct horse 3", displayName = "Cy")
        runBlocking { RenvaTiaAuth.signIn(compose.activity, "settingscy", "correct horse 3").getOrThrow() }
        TabRequests.settingsPage.value = "profile"
        showSettings()
        val name = hasSetTextAction() and hasText(s(R.string.account_profile_name))
        compose.waitUntil(10_000) { compose.onAllNodes(name and hasText("Cy")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(name).performTextReplacement("Cy Young")
        compose.onNodeWithText(s(R.string.settings_saveProfile)).performScrollTo().performClick()
        compose.waitUntil(10_000) {
            runBlocking { ApiClient.get(compose.activity, "/api/settings/profile") }
                .getJSONObject("settings").optString("displayName") == "Cy Young"
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText(s(R.string.settings_saved)).fetchSemanticsNodes().isNotEmpty() }
    }
}
