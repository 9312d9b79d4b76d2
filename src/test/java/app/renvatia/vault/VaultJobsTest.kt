/*
 * The private vault's jobs (VAULT-1 to VAULT-7 of the job list) from MainActivity › Play › Locked
 * against the server replacement.
 */
package app.renvatia.vault

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.waitForText
import app.renvatia.chat.ChatPeer
import app.renvatia.music.Lib
import app.renvatia.net.AdultApi
import app.renvatia.net.AdultBiometric
import app.renvatia.stub.KeyStoreStandIn
import android.hardware.biometrics.BiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadow.api.Shadow
import app.renvatia.vault.Vault.enter
import app.renvatia.vault.Vault.menu
import app.renvatia.vault.Vault.uploaded
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class VaultJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun end() {
        AdultApi.lock()
        Lib.close()
        Jobs.signOut()
    }

    /** Puts [text] in the open dialog's field and confirms; waits until the dialog is gone. */
    private fun dialog(text: String) {
        compose.onAllNodes(hasSetTextAction().and(hasAnyAncestor(isDialog())))[0].performTextReplacement(text)
        inDialog("OK").performClick()
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasSetTextAction().and(hasAnyAncestor(isDialog()))).fetchSemanticsNodes().isEmpty() }
    }

    /** The button of an open dialog showing [text]. */
    private fun inDialog(text: String) = compose.onAllNodes(hasText(text).and(hasClickAction()).and(hasAnyAncestor(isDialog())))[0]

    @Test
    fun aFirstPinIsSetTwiceThenTheVaultOpensWithItAndLocks() {
        // VAULT-1: no PIN yet: 1234, then 1234 again → the vault; Lock → the gate asks for it; 9999 is wrong, 1234 opens.
        Lib.account()
        Vault.open(compose)
        compose.onNodeWithContentDescription("Lock").performClick()
        compose.waitForText("Auto lock note")
        compose.enter("9999")
        compose.waitForText("Wrong PIN")
        compose.enter(Vault.PIN)
        compose.waitForText("Vault title")
    }

    @Test
    fun pickedPhotosAreUploadedIntoTheChosenFolder() {
        // VAULT-3: folder Trips chosen, beach.png picked → uploaded into Trips; the video filter hides it.
        Lib.account()
        val scenario = Vault.open(compose)
        compose.button("Tools").performClick()
        compose.button("New folder").performClick()
        dialog("Trips")
        compose.waitForText("Trips")
        compose.button("Trips").performClick()
        compose.button("Upload").performClick()
        scenario.onActivity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Vault.photo("beach.png")))
        }
        compose.uploaded()
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForText("beach")
        val held = Vault.held()
        assertEquals(held.folders.single { it.name == "Trips" }.id, held.files.single().folderId)
        compose.button("Adult videos").performClick()
        compose.waitForText("Empty")
    }

}
