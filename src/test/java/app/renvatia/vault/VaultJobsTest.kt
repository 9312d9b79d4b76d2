/*
 * The private vault's jobs from MainActivity › Play › Locked
 * against the server replacement.
 */
package app.renvatia.vault

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.waitForText
import app.renvatia.chat.ChatPeer
import app.renvatia.music.Lib
import app.renvatia.net.AdultApi
import app.renvatia.net.ApiClient
import app.renvatia.stub.KeyStoreStandIn
import app.renvatia.vault.Vault.enter
import app.renvatia.vault.Vault.menu
import app.renvatia.vault.Vault.uploaded
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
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
        // No PIN yet: 1234, then 1234 again → the vault; Lock → the gate asks for it; 9999 is wrong, 1234 opens.
        Lib.account()
        Vault.open(compose)
        compose.onNodeWithContentDescription("Lock").performClick()
        compose.waitForText("The vault locks after 5 minutes of inactivity and whenever you leave it.")
        compose.enter("9999")
        compose.waitForText("Wrong PIN")
        compose.enter(Vault.PIN)
        compose.waitForText("Private vault")
    }

    @Test
    fun aFingerprintAddedInSecurityUnlocksTheVault() {
        // Fingerprint: Security › Add fingerprint on this device, finger on the sensor → key on the server; Lock → the gate asks the finger and opens.
        KeyStoreStandIn.install()
        try {
            Lib.account()
            Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
            Vault.open(compose)
            compose.onNodeWithContentDescription("Security").performClick()
            compose.waitForText("Add fingerprint on this device")
            compose.button("Add fingerprint on this device").performClick()
            finger()
            compose.waitForText("Remove fingerprint from this device")
            assertTrue(runBlocking { AdultApi.bioKeys(ctx) }.any { it.factor == "biometric" && it.enrolled })
            compose.button("Close").performClick()
            compose.onNodeWithContentDescription("Lock").performClick()
            finger()
            compose.waitForText("Private vault")
        } finally {
            java.security.Security.removeProvider("AndroidKeyStore")
        }
    }

    private var lastPrompt: Any? = null

    /** Waits for a new fingerprint prompt of the system and lays a known finger on the sensor. */
    private fun finger() {
        compose.waitUntil(Jobs.WAIT) { ShadowBiometricPrompt.getCurrentPrompt().let { it != null && it !== lastPrompt } }
        lastPrompt = ShadowBiometricPrompt.getCurrentPrompt()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
    }

    @Test
    fun pickedPhotosAreUploadedIntoTheChosenFolder() {
        // Folder Trips chosen, beach.png picked → uploaded into Trips; the video filter hides it.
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
        compose.waitForText("Nothing here yet.")
    }

    @Test
    fun vaultPhotosAreFilteredByKindAndOpenInASecureViewer() {
        // Two photos; Tools › Adult videos → empty, Adult images → both; dunes tapped → the viewer pages 2 photos; the window stays secure.
        Lib.account()
        val scenario = Vault.open(compose)
        Vault.add(compose, "beach.png", "dunes.png")
        scenario.onActivity { assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) }
        compose.button("Tools").performClick()
        compose.button("Adult videos").performClick()
        compose.waitForText("Nothing here yet.")
        compose.button("Adult images").performClick()
        compose.menu("dunes")
        compose.onAllNodes(hasText("dunes").and(hasClickAction()).and(hasAnyAncestor(hasAnyDescendant(hasText("Remove file")))))[0].performClick()
        compose.waitUntilAtLeastOneExists(hasText(" / 2", substring = true), Jobs.WAIT)
    }

    @Test
    fun aVaultFileIsRenamedMovedTrashedAndRestored() {
        // Folder Trips; beach renamed Sunset and moved into Trips; removed → in Trash; restored → back in Mine.
        Lib.account()
        Vault.open(compose)
        compose.button("Tools").performClick()
        compose.button("New folder").performClick()
        dialog("Trips")
        compose.button("Tools").performClick()
        Vault.add(compose, "beach.png")
        compose.menu("beach")
        compose.button("Rename").performClick()
        dialog("Sunset")
        compose.waitForText("Sunset")
        compose.menu("Sunset")
        compose.button("Move to").performClick()
        compose.onAllNodes(hasText("Trips").and(hasClickAction()).and(hasAnyAncestor(hasAnyDescendant(hasText("Move to")))))[0].performClick()
        compose.waitUntil(Jobs.WAIT) { Vault.held().files.single().folderId != null }
        val held = Vault.held()
        assertEquals(held.folders.single { it.name == "Trips" }.id, held.files.single().folderId)
        compose.menu("Sunset")
        compose.button("Remove file").performClick()
        inDialog("Remove file").performClick()
        compose.button("Trash").performClick()
        compose.waitForText("Sunset")
        compose.menu("Sunset")
        compose.button("Restore").performClick()
        compose.waitUntil(Jobs.WAIT) { Vault.held().files.single().trashedAt == null }
        compose.button("Mine").performClick()
        compose.waitForText("Sunset")
    }

    @Test
    fun aFolderIsRemovedFromManageFoldersOnlyOnceConfirmed() {
        // Folder Trips; Manage folders › its remove button → a confirmation, Trips still held; Remove folder → gone from the server.
        Lib.account()
        Vault.open(compose)
        compose.button("Tools").performClick()
        compose.button("New folder").performClick()
        dialog("Trips")
        compose.waitUntilAtLeastOneExists(hasContentDescription("Manage folders").and(isEnabled()), Jobs.WAIT)
        compose.onNodeWithContentDescription("Manage folders").performClick()
        compose.waitUntilAtLeastOneExists(hasContentDescription("Remove folder"), Jobs.WAIT)
        compose.onNodeWithContentDescription("Remove folder").performClick()
        compose.waitForText("Remove folder")
        assertTrue(Vault.held().folders.any { it.name == "Trips" })
        inDialog("Remove folder").performClick()
        compose.waitUntil(Jobs.WAIT) { Vault.held().folders.none { it.name == "Trips" } }
    }

    @Test
    fun aVaultFileIsSharedWithAFriendAndTheShareRevoked() {
        // Beach shared with a friend → Outgoing lists it pending for them; revoked → gone from the list and the server's grants.
        val friend = ChatPeer(Jobs.account())
        Lib.account()
        friend.befriend()
        Vault.open(compose)
        Vault.add(compose, "beach.png")
        compose.menu("beach")
        compose.button("Share with a friend").performClick()
        compose.button("${friend.name} · @${friend.handle}").performSemanticsAction(SemanticsActions.OnClick)   // the picker may still be moving in
        compose.button("Outgoing").performClick()
        compose.waitForText(friend.handle)
        compose.waitForText("Pending")
        compose.onNodeWithContentDescription("Cancel").performClick()
        inDialog("Revoke").performClick()
        compose.waitForText("Nothing here yet.")
        assertTrue(Vault.held().grants.none { it.revokedAt == null })
    }

    @Test
    fun thePinIsChangedFromSecurityAndTheAccessLogShowsIt() {
        // Security › Change PIN: 246810 (current 1234) → logged; locked, the vault opens with 246810 only.
        Lib.account()
        Vault.open(compose)
        compose.onNodeWithContentDescription("Security").performClick()
        compose.waitForText("Change PIN")
        compose.button("Change PIN").performClick()
        dialog("246810\n" + Vault.PIN)
        compose.button("Access log").performClick()
        compose.waitForText("PIN changed")
        compose.button("Close").performClick()
        compose.onNodeWithContentDescription("Lock").performClick()
        compose.enter(Vault.PIN)
        compose.waitForText("Wrong PIN")
        compose.enter("246810")
        compose.waitForText("Private vault")
    }

    @Test
    fun securityOpenedWithNoServerShowsTheErrorNotEndlessLoading() {
        // Open, then no server: Security's first load fails → its error shows in the dialog.
        Lib.account()
        Vault.open(compose)
        val port = System.getProperty("https.proxyPort")
        System.setProperty("https.proxyPort", "9")
        ApiClient.http.dispatcher.cancelAll()   // no call in flight hands its connection back
        ApiClient.dropConnections()
        try {
            compose.onNodeWithContentDescription("Security").performClick()
            compose.waitUntilAtLeastOneExists(hasText("Failed to connect", substring = true).and(hasAnyAncestor(isDialog())), Jobs.WAIT)
        } finally {
            System.setProperty("https.proxyPort", port)
        }
    }

    @Test
    fun anIdleVaultLocksItselfAndItsTokenEnds() {
        // Open, then left untouched past the idle window → the gate, the session's token refused by the server.
        Lib.account()
        Vault.open(compose)
        val token = AdultApi.headers(ctx).getValue("x-adult-token")
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        compose.waitUntilAtLeastOneExists(hasContentDescription("Unlock"), Jobs.WAIT)
        assertFalse(AdultApi.unlocked)
        compose.waitUntil(Jobs.WAIT) {
            runCatching { runBlocking { ApiClient.call(ctx, "GET", "/api/play/xxx/files", headers = mapOf("x-adult-token" to token)) } }
                .exceptionOrNull().let { (it as? ApiClient.ApiException)?.code == "locked" }
        }
    }
}
