/*
 * The pen notebooks' jobs from MainActivity, signed in against the server
 * replacement: the shelf (create, edit, delete), writing on a page with autosave and its thumbnail
 * on the shelf, and adding or deleting pages and changing the paper in the editor.
 */
package app.renvatia.pen

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.field
import app.renvatia.Jobs.waitForText
import app.renvatia.net.PenApi
import app.renvatia.tablet.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PenJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun end() = Jobs.signOut()

    private fun books() = runBlocking { PenApi.notebooks(ctx) }

    /** Signs a new account in, with a notebook titled [title] when one is given, and opens the Pen tab. */
    private fun openShelf(title: String? = null) {
        Jobs.signIn(Jobs.account())
        title?.let { runBlocking { PenApi.create(ctx, it, "navy", "grid") } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("More")
        compose.button("Pen").performClick()
    }

    /** A notebook's cover on the shelf (a tap opens it, a long press edits it). */
    private fun cover() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))[0]

    /** Opens notebook [title] from the shelf; its page is in once the canvas shows the notebook's paper. */
    private fun openNotebook(title: String) {
        openShelf(title)
        compose.waitForText(title)
        cover().performClick()
        compose.waitUntil(Jobs.WAIT) { canvas()?.paper == Paper.Grid }
    }

    /** The page canvas of the open notebook. */
    private fun canvas(): PenCanvasView? {
        fun find(v: View): PenCanvasView? =
            v as? PenCanvasView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var found: PenCanvasView? = null
        scenario!!.onActivity { found = find(it.window.decorView) }
        return found
    }

    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun theShelfCreatesEditsAndDeletesNotebooks() {
        openShelf()
        compose.waitForText("No notebooks yet. Create one to start writing.")
        compose.button("New").performClick()
        compose.field(0).performTextInput("Maths")
        compose.button("Grid").performClick()
        compose.button("Save").performClick()
        // The new notebook opens on its first page.
        compose.waitForText("Page 1 of 1")
        books().single().let { assertEquals("Maths" to "grid", it.title to it.paper); assertEquals(1, it.pages) }
        back()
        compose.waitForText("1 pages")
        cover().performTouchInput { longClick() }
        compose.field(0).performTextReplacement("Algebra")
        compose.button("Save").performClick()
        compose.waitForText("Algebra")
        assertEquals("Algebra", books().single().title)
        cover().performTouchInput { longClick() }
        compose.button("Delete").performClick()
        compose.waitForText("Delete Algebra?")
        compose.button("Delete").performClick()
        compose.waitForText("No notebooks yet. Create one to start writing.")
        assertEquals(0, books().size)
    }

    @Test
    fun writingOnAPageIsAutosavedAndThumbnailedOnTheShelf() {
        openNotebook("Diary")
        // Without a stylus, the finger draws once it is allowed to.
        compose.onNodeWithContentDescription("Finger").performClick()
        compose.waitForIdle()
        compose.onRoot().performTouchInput { swipe(Offset(width * .45f, height * .4f), Offset(width * .6f, height * .5f), 300) }
        // The stroke's change count is written from the view's callback: Compose hears of it, then
        // autosave comes 1.4 s after the last change.
        Snapshot.sendApplyNotifications()
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(1500)
        val page = books().single().firstPage!!
        compose.waitUntil(Jobs.WAIT) { runBlocking { PenApi.page(ctx, page) }.info.strokes == 1 }
        val saved = runBlocking { PenApi.page(ctx, page) }
        assertTrue(saved.info.thumb)
        assertTrue(PenFormat.decode(saved.data!!, 0).single().stroke.inputs.size > 1)
        // The shelf's card fetches this thumbnail (Robolectric's legacy graphics cannot decode it).
        assertTrue(runBlocking { PenApi.thumb(ctx, page) }!!.isNotEmpty())
    }

    @Test
    fun theEditorAddsAndDeletesPagesAndChangesThePaper() {
        openNotebook("Sketches")
        compose.button("Next").performClick()
        compose.waitForText("Page 2 of 2")
        assertEquals(2, books().single().pages)
        // The header's menu button (no text, no description) sits right of Next.
        val next = compose.button("Next").fetchSemanticsNode().boundsInRoot
        compose.onNode(hasClickAction() and SemanticsMatcher("menu") {
            SemanticsProperties.Text !in it.config && it.boundsInRoot.left >= next.right && it.boundsInRoot.top < next.bottom
        }).performClick()
        compose.button("Delete page").performClick()
        compose.waitForText("Page 1 of 1")
        assertEquals(1, books().single().pages)
        compose.button("Sketches").performClick()
        compose.button("Blank").performClick()
        compose.button("Save").performClick()
        compose.waitUntil(Jobs.WAIT) { canvas()!!.paper == Paper.Blank }
        assertEquals("blank", books().single().paper)
    }
}
