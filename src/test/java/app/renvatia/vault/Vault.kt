/*
 * What the vault job tests share: Play › Locked opened from MainActivity, a first PIN set there,
 * photos on the device and added to the vault's upload queue, and the vault as the server holds it.
 */
package app.renvatia.vault

import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs
import app.renvatia.Jobs.waitForText
import app.renvatia.data.UploadDatabase
import app.renvatia.music.Lib
import app.renvatia.net.AdultApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.tablet.MainActivity
import app.renvatia.work.Uploads
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

@OptIn(ExperimentalTestApi::class)
object Vault {
    const val PIN = "1234"

    /** Play › Locked: the vault's gate. */
    fun gate(compose: ComposeTestRule): ActivityScenario<MainActivity> =
        Lib.open(compose).also { compose.onNodeWithContentDescription("Locked").performClick() }

    /** Types [pin] on the gate's keypad (its keys sit beside its enter key, live once the gate has loaded) and enters it. */
    fun ComposeTestRule.enter(pin: String) {
        val pad = hasParent(hasAnyDescendant(hasContentDescription("Unlock")))
        pin.forEach { d ->
            val key = hasText(d.toString()).and(hasClickAction()).and(pad).and(isEnabled())
            waitUntil(Jobs.WAIT) { onAllNodes(key).fetchSemanticsNodes().isNotEmpty() }
            onAllNodes(key)[0].performClick()
        }
        onNodeWithContentDescription("Unlock").performClick()
    }

    /** The gate of an account without a PIN: [PIN] set (typed twice), the vault open. */
    fun open(compose: ComposeTestRule): ActivityScenario<MainActivity> = gate(compose).also {
        compose.waitForText("Set a PIN for the vault")
        compose.enter(PIN)
        compose.waitForText("Confirm PIN")
        compose.enter(PIN)
        compose.waitForText("Private vault")
    }

    /** A device image (PNG, [w] × [h]) named [name]. */
    fun photo(name: String, w: Int = 40, h: Int = 30): Uri {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out)
        return Lib.deviceFile(name, out.toByteArray())
    }

    /** Waits (the app's main thread running meanwhile) until every upload of the account is sent. */
    fun ComposeTestRule.uploaded() = waitUntil(60_000) {
        runBlocking { UploadDatabase.get(ctx).jobs().all(RenvaTiaAuth.userId(ctx)!!).first() }.let { all -> all.isNotEmpty() && all.all { it.state == "done" } }
    }

    /** Waits until every upload of the account is sent (queued off the main thread). */
    fun sent() = runBlocking {
        withTimeout(60_000) { UploadDatabase.get(ctx).jobs().all(RenvaTiaAuth.userId(ctx)!!).first { all -> all.isNotEmpty() && all.all { it.state == "done" } } }
    }

    /** Adds device photos to the vault's upload queue as the vault does, sends them, and shows the vault again. */
    fun add(compose: ComposeTestRule, vararg names: String) {
        runBlocking { Uploads.enqueueAdult(ctx, names.mapIndexed { i, n -> photo(n, 40 + i) }, null) }
        compose.uploaded()
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForText(names.last().substringBeforeLast('.'))
    }

    /** The vault as the server holds it now. */
    fun held(): AdultApi.Vault = runBlocking { AdultApi.vault(ctx) }

    /** The menu button of the file card [title]. */
    fun ComposeTestRule.menu(title: String) {
        val more = hasClickAction().and(isEnabled()).and(hasAnyAncestor(hasText(title).and(hasClickAction())))
        waitUntil(Jobs.WAIT) { onAllNodes(more).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(more)[0].performClick()
        waitForText("Remove file")
    }
}
