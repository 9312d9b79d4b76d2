/*
 * The pass and marketplace jobs from MainActivity's Play
 * tab against the server replacement: a pass made and closed, its price broken down, its members
 * and items, its marketplace listing, and another's listing found, opened and reported. A pass's
 * songs are uploads of the category "music", as the music jobs make them.
 */
package app.renvatia.things

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.field
import app.renvatia.Jobs.waitForText
import app.renvatia.music.Lib
import app.renvatia.net.MarketplaceApi
import app.renvatia.net.MusicApi
import app.renvatia.net.PassApi
import app.renvatia.stub.StubControl
import app.renvatia.things.Things.last
import app.renvatia.things.Things.type
import app.renvatia.things.Things.waitShown
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PassJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun end() {
        Lib.close()
        Jobs.signOut()
    }

    /** MainActivity › Play › Pass. */
    private fun passes() {
        Lib.open(compose)
        compose.onNode(hasContentDescription("Pass")).performClick()
        compose.waitForText("New")
    }

    /** A pass of mine, with my song [song] in it when given. */
    private fun pass(title: String, song: String? = null): String = runBlocking {
        val id = PassApi.create(ctx, title, null, 99, 20, emptyList()).id
        if (song != null) PassApi.addItems(ctx, id, "song", listOf(Lib.songs(song to null).getValue(song).id))
        id
    }

    /** One of my passes from the page of passes. */
    private fun open(title: String) {
        compose.waitShown(title)
        compose.last(title).performClick()
    }

    private fun mine() = runBlocking { PassApi.list(ctx).first }

    /** The button showing [text] in the open dialog. */
    private fun dialogButton(text: String) =
        compose.onAllNodes(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))[0].also { runCatching { it.performScrollTo() } }

    @Test
    fun aPassIsMadeThenClosed() {
        // Title and price → the pass saved and opened; Close → closed.
        Things.account()
        passes()
        compose.button("New").performClick()
        compose.type("Title", "Road songs")
        compose.last("149฿").performClick()
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasText("Save") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.last("Save").performClick()
        compose.waitUntil(Jobs.WAIT) { mine().size == 1 }
        assertEquals(149, mine().single().priceThb)
        compose.waitForText("Close")   // the pass opens
        compose.last("Close").performClick()
        compose.waitUntil(Jobs.WAIT) { !mine().single().open }
    }

    @Test
    fun aPassPriceIsBrokenDown() {
        // 50 GB at 99 ฿ → fee, reserve and creator's share; 100 GB at 29 ฿ is too low.
        Things.account()
        passes()
        compose.button("New").performClick()
        for (amount in listOf("3.61", "25.00", "70.39")) compose.waitUntil(Jobs.WAIT) {
            compose.onAllNodes(hasText(amount, substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(hasSetTextAction() and hasText("GB")).performTextReplacement("100")
        compose.last("29฿").performClick()
        compose.waitShown("This price is too low to cover the fees and costs.")
    }

    @Test
    fun aMemberIsAddedAndASongImported() {
        // A member by handle with 5 GB → the roster; the Music category's song imported.
        val buyer = Jobs.account()
        Things.account()
        Lib.songs("Alpha" to null)
        val id = pass("Road songs")
        passes()
        open("Road songs")
        compose.onNodeWithTag("pass-add-member").performClick()
        compose.type("@handle", buyer)
        compose.onNode(hasSetTextAction() and hasText("20")).performTextReplacement("5")
        dialogButton("Add member").performClick()
        compose.waitShown("0.0 of 5 GB")
        assertEquals(listOf(buyer), runBlocking { PassApi.members(ctx, id) }.map { it.handle })
        compose.onNodeWithTag("pass-category-song").performClick()
        compose.onNodeWithTag("pass-import-song").performClick()
        compose.waitUntil(Jobs.WAIT) { runBlocking { PassApi.items(ctx, id) }.map { it.title } == listOf("Alpha") }
    }

    @Test
    fun anAnimeIsImported() {
        // My video filed as anime → offered under the pass's Anime category and imported.
        val me = Jobs.account()
        StubControl.seed(me, "files", JSONObject().put("id", "fa").put("name", "Paper Moons.mkv")
            .put("category", "movies").put("kind", "video").put("createdAt", "2026-01-01T00:00:00Z").put("_sig", "s"))
        Jobs.signIn(me)
        runBlocking { MusicApi.updateMovie(ctx, MusicApi.movieShelf(ctx).first.single().id, catalogType = "anime") }
        val id = pass("Cartoons")
        passes()
        open("Cartoons")
        compose.onNodeWithTag("pass-category-anime").performClick()
        compose.waitShown("Paper Moons")
        compose.onNodeWithTag("pass-import-anime").performClick()
        compose.waitUntil(Jobs.WAIT) { runBlocking { PassApi.items(ctx, id) }.map { it.category } == listOf("anime") }
    }

    @Test
    fun aPassIsListedThenUnlisted() {
        // A pass with a song listed as music → published; unlist → unlisted.
        Things.account()
        val id = pass("Road songs", "Alpha")
        passes()
        open("Road songs")
        compose.last("Marketplace").performClick()
        dialogButton("Music").performClick()
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasText("Publish") and isEnabled() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        dialogButton("Publish").performClick()
        compose.waitShown("Status: Published")
        assertEquals("music", runBlocking { MarketplaceApi.draft(ctx, id) }!!.category)
        dialogButton("Unlist").performClick()
        compose.waitShown("Status: Unlisted")
    }

    @Test
    fun aListingIsFoundOpenedAndReported() {
        // Another's published pass → found by search, its detail with my offer; a report.
        Things.account()
        val id = pass("Road songs", "Alpha")
        runBlocking { MarketplaceApi.publish(ctx, id, "Road songs", "For the road", "music", 0) }
        Jobs.signOut()
        Things.account()
        Lib.open(compose)
        compose.onNodeWithTag("market-open").performClick()
        compose.waitShown("Road songs")
        compose.field(0).performTextInput("jazz")
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasText("Road songs")).fetchSemanticsNodes().isEmpty() }
        compose.field(0).performTextReplacement("road")
        compose.waitShown("Road songs")
        compose.last("Road songs").performClick()
        compose.waitShown("Payments aren't available yet.")
        compose.last("Report").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Not mine to sell")
        dialogButton("Report").performClick()
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasText("Report")).fetchSemanticsNodes().isEmpty() }
    }
}
