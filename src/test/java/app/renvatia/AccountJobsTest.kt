/*
 * The account jobs as a user does them from MainActivity,
 * against the server replacement: the start and its gates, sign in (and a refused one), Google, a
 * new account, forgot password, language, the first-use steps, sign out; and the session's token
 * refresh before expiry and on a 401.
 */
package app.renvatia

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.field
import app.renvatia.Jobs.typePin
import app.renvatia.Jobs.waitForTag
import app.renvatia.Jobs.waitForText
import app.renvatia.net.ApiClient
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SettingsApi
import app.renvatia.stub.StubControl
import app.renvatia.tablet.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.google.GoogleAccounts

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun end() {
        GoogleAccounts.chosen = null
        Jobs.signOut()
    }

    private fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Picks a date in the picker the birth-date row opens. */
    private fun pickBirthDate(y: Int, m: Int, d: Int) {
        compose.button("Birth pick").performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(y, m - 1, d)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.waitForIdle()
    }

    @Test
    fun signedInTheStartGoesThroughTheLockGateToTheShell() {
        Jobs.signIn(Jobs.account(), lock = true)
        start()
        // A new account's lock asks for a PIN, twice; then the tabs show.
        compose.waitForText("Create a PIN")
        compose.typePin("135790")
        compose.typePin("135790")
        compose.waitForText("More")
        assertTrue(runBlocking { app.renvatia.net.AppPasskeys.isSet(ctx, RenvaTiaAuth.userId(ctx)!!) })
    }

    @Test
    fun signInWithPasswordSyncsTheAccount() {
        val handle = Jobs.account()
        start()
        compose.field(0).performTextInput(handle)
        compose.field(1).performTextInput(Jobs.PASSWORD)
        compose.button("Sign in").performClick()
        // A new account's first use starts with the welcome pages.
        compose.waitForTag("first-use-welcome")
        assertTrue(RenvaTiaAuth.isSignedIn(ctx))
        assertEquals(handle, RenvaTiaAuth.account(ctx)?.handle)
        compose.waitUntil(Jobs.WAIT) { RenvaTiaAuth.birthDate(ctx) == "1990-01-01" }
    }

    @Test
    fun aWrongPasswordIsRefusedAndSaysSo() {
        val handle = Jobs.account()
        start()
        compose.field(0).performTextInput(handle)
        compose.field(1).performTextInput("not-the-password")
        compose.button("Sign in").performClick()
        compose.waitForText("Wrong login or password")
        assertFalse(RenvaTiaAuth.isSignedIn(ctx))
    }

    @Test
    fun googleSignUpChoosesAHandleThenAsksTheBirthDate() {
        GoogleAccounts.chosen = "ann.g${System.nanoTime() % 100000}@gmail.example|Ann G"
        start()
        compose.button("Continue with Google").performClick()
        compose.waitForText("Handle available")
        compose.button("Create account").performClick()
        compose.waitForTag("first-use-birth")
        assertTrue(RenvaTiaAuth.isSignedIn(ctx))
    }

    @Test
    fun createAnAccountShowsItsWordsAndSignsInAgain() {
        val handle = "new${System.nanoTime() % 1_000_000}"
        start()
        compose.button("Create account").performClick()
        compose.field(0).performTextInput("New Person")
        compose.field(1).performTextInput(handle)
        pickBirthDate(1991, 3, 14)
        compose.field(2).performTextInput("$handle@mail.example")
        compose.field(3).performTextInput(Jobs.PASSWORD)
        compose.waitForText("Handle available")
        compose.button("Create free account").performClick()
        compose.waitForText("Your recovery words")
        compose.onNodeWithText("12. ", substring = true).assertExists()
        compose.button("Start").performClick()
        compose.waitForTag("first-use-welcome")

        // Signed out, the new account signs in again with its password.
        Jobs.signOut()
        runBlocking { RenvaTiaAuth.signIn(ctx, handle, Jobs.PASSWORD).getOrThrow() }
        assertEquals("1991-03-14", runBlocking { SettingsApi.account(ctx).birthDate })
    }

    @Test
    fun forgotPasswordSaysTheMailIsSent() {
        start()
        compose.button("Forgot password").performClick()
        compose.field(0).performTextInput("someone@mail.example")
        compose.button("Send").performClick()
        compose.waitForText("Sent")
    }

    @Test
    fun theLanguagePickedBeforeSignInStays() {
        start()
        compose.button("English").performClick()
        compose.onNodeWithText("Deutsch").performClick()
        // The sign-in page reads German, and so does the shell after sign-in.
        compose.waitForText("Anmelden")
        assertEquals("de", ApiClient.appLanguage(ctx))
        Jobs.signIn(Jobs.account())
        start()
        compose.waitForText("Mehr")
        assertEquals("de", ApiClient.appLanguage(ctx))
    }

    @Test
    fun firstUseAsksTheBirthDateAndSavesIt() {
        Jobs.signIn(Jobs.account(birthDate = ""), seen = false)
        start()
        compose.waitForTag("first-use-birth")
        pickBirthDate(1985, 6, 2)
        compose.button("Save").performClick()
        compose.waitForTag("first-use-welcome")
        assertEquals("1985-06-02", runBlocking { SettingsApi.account(ctx).birthDate })
    }

    @Test
    fun welcomePagesThenThePinThenTheTourOverTheTabs() {
        // A new account has the app lock on: the welcome pages come first, with no lock screen under them.
        Jobs.signIn(Jobs.account(), seen = false, lock = true)
        start()
        compose.waitForTag("first-use-welcome")
        assertEquals(0, compose.onAllNodesWithText("Sign out").fetchSemanticsNodes().size)
        repeat(4) { compose.button("Next").performClick() }
        compose.button("Start").performClick()
        compose.waitForText("Create a PIN")
        compose.typePin("135790")
        compose.typePin("135790")
        // The tour points at the tabs first; its last stop marks first use as done.
        compose.waitForText("Switch between the app's sections here.")
        // The rail's chat tab is a stop too (the avatar is on More).
        compose.waitForText("Step 1 of 2")
        val seen = { ctx.getSharedPreferences("first_use", 0).getBoolean("done_${RenvaTiaAuth.userId(ctx)}", false) }
        assertFalse(seen())
        while (compose.onAllNodes(androidx.compose.ui.test.hasText("Next")).fetchSemanticsNodes().isNotEmpty())
            compose.button("Next").performClick()
        compose.button("Done").performClick()
        assertTrue(seen())
        compose.onNodeWithTag("first-use-tour", useUnmergedTree = true).assertDoesNotExist()
        // Settings › Tools › Replay shows the welcome steps again.
        compose.button("Settings").performClick()
        compose.button("Tools").performClick()
        compose.button("Replay").performClick()
        compose.waitForTag("first-use-welcome")
    }

    @Test
    fun signOutFromSettingsEndsTheSession() {
        Jobs.signIn(Jobs.account())
        start()
        compose.waitForText("More")
        compose.button("Settings").performClick()
        compose.button("Account").performClick()
        compose.button("Sign out").performClick()
        // It asks first.
        compose.button("Logout").performClick()
        compose.waitForText("Email or handle")
        assertFalse(RenvaTiaAuth.isSignedIn(ctx))
    }

    @Test
    fun aTokenIsRefreshedBeforeItExpiresAndOnA401() {
        val handle = Jobs.account()
        StubControl.setTokenTtl(30)
        try {
            Jobs.signIn(handle)
            val first = runBlocking { RenvaTiaAuth.accessToken(ctx) }
            // 30 s left is inside the 60 s margin: the next call refreshes first.
            runBlocking { ApiClient.get(ctx, "/api/settings/profile") }
            assertNotEquals(first, runBlocking { RenvaTiaAuth.accessToken(ctx) })
            StubControl.setTokenTtl(900)
            runBlocking { RenvaTiaAuth.refreshForce(ctx) }
            // The server ends the token early: the call gets 401, refreshes and goes through.
            StubControl.expireAccess(handle)
            runBlocking { ApiClient.get(ctx, "/api/settings/profile") }
            assertTrue(RenvaTiaAuth.isSignedIn(ctx))
        } finally {
            StubControl.setTokenTtl(900)
        }
    }
}
