/*
 * What the job tests share: an account made on the server replacement, signed in as the app signs
 * in, the first-use flag of an account, and the nodes of the sign-in pages.
 */
package app.renvatia

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.renvatia.net.AppPasskeys
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.stub.StubControl
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
object Jobs {
    const val PASSWORD = "correct-horse-9"

    /** How long a job test waits for the app to show something (a slow machine takes a while). */
    const val WAIT = 30_000L
    private val n = AtomicInteger()

    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** A new account on the server (with a birth date, so first use skips that step): its handle. */
    fun account(birthDate: String = "1990-01-01"): String {
        val handle = "user${System.nanoTime() % 1_000_000}${n.incrementAndGet()}"
        StubControl.createAccount(handle, "$handle@mail.example", PASSWORD, "User ${n.get()}", birthDate)
        return handle
    }

    /**
     * Signs [handle] in through RenvaTiaAuth; with [seen] its first-use steps count as done, and
     * without [lock] its app lock is switched off (as Settings › App lock does).
     */
    fun signIn(handle: String, seen: Boolean = true, lock: Boolean = false) {
        runBlocking { RenvaTiaAuth.signIn(ctx, handle, PASSWORD).getOrThrow() }
        val uid = RenvaTiaAuth.userId(ctx)!!
        if (seen) ctx.getSharedPreferences("first_use", Context.MODE_PRIVATE).edit()
            .putBoolean("done_$uid", true).commit()
        if (!lock) AppPasskeys.setEnabled(ctx, uid, false)
    }

    /** Ends whatever session a test left (the session store outlives one test), and drops the
     *  FileProvider roots it cached (each test has its own data folder). */
    fun signOut() {
        if (RenvaTiaAuth.isSignedIn(ctx)) RenvaTiaAuth.signOut(ctx)
        shadowOf(Looper.getMainLooper()).idle()
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** The text fields on screen, in order. */
    fun SemanticsNodeInteractionsProvider.field(i: Int): SemanticsNodeInteraction = onAllNodes(hasSetTextAction())[i]

    /** Waits until a node tagged [tag] is composed (overlays merge theirs away). */
    fun ComposeTestRule.waitForTag(tag: String) =
        waitUntil(WAIT) { onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    fun ComposeTestRule.waitForText(text: String) = waitUntilAtLeastOneExists(hasText(text), WAIT)

    /** Types [pin] on the app-lock pad. */
    fun ComposeTestRule.typePin(pin: String) {
        pin.forEach { button(it.toString()).performClick() }
        waitForIdle()
    }

    /** The tappable node showing [text] (a page title may show the same words). */
    fun SemanticsNodeInteractionsProvider.button(text: String): SemanticsNodeInteraction =
        onAllNodesWithText(text).filter(hasClickAction())[0].also { n -> runCatching { n.performScrollTo() } }
}
