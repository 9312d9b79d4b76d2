/*
 * The Play tab's video jobs and the Stories tab's clips and vlogs
 * from MainActivity, signed in against the server replacement. A movie is an upload of the
 * category "movies"; its metadata comes from stubs/server/data/tmdb.json.
 */
package app.renvatia.video

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.WAIT
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.waitForTag
import app.renvatia.Jobs.waitForText
import app.renvatia.net.ApiClient
import app.renvatia.net.DriveApi
import app.renvatia.net.MovieDetailsApi
import app.renvatia.net.MusicApi
import app.renvatia.net.StoriesApi
import app.renvatia.player.VideoHost
import app.renvatia.stub.StubControl
import app.renvatia.tablet.MainActivity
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
class VideoJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun end() {
        VideoHost.movie = null
        Jobs.signOut()
    }

    /** A signed-in account with an upload of [category] for each file name: its handle. */
    private fun account(vararg names: String, category: String = "movies"): String {
        val me = Jobs.account()
        names.forEachIndexed { i, name ->
            StubControl.seed(me, "files", JSONObject().put("id", "f$i${System.nanoTime()}").put("name", name)
                .put("category", category).put("kind", "video").put("mime", "video/mp4").put("sizeBytes", "1000").put("_sig", "s").put("_data", "AAAA")
                .put("createdAt", "2026-01-0${i + 1}T10:00:00Z"))
        }
        Jobs.signIn(me)
        return me
    }

    private fun shelf() = runBlocking { MusicApi.movieShelf(ctx) }.first

    private fun movie(title: String) = shelf().first { it.title == title }

    /** MainActivity › Play › [tab]. */
    private fun openPlay(tab: String = "Movie") {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("More")
        compose.button("Play").performClick()
        compose.waitForText(tab)
        compose.button(tab).performClick()
    }

    /** The tappable nodes of the screen tagged [tag]: on a details page, back comes first and ⋮ second. */
    private fun controls(tag: String) = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasTestTag(tag)))

    /** Opens the details of the movie [id] from its tile (a first tap may only show it in the side rail). */
    private fun details(id: String) {
        compose.waitForTag("movie-$id")
        compose.waitUntil(WAIT) {
            if (compose.onAllNodes(hasTestTag("movie-detail")).fetchSemanticsNodes().isEmpty()) compose.onNodeWithTag("movie-$id").performClick()
            compose.onAllNodes(hasTestTag("movie-detail")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun dialogField(i: Int) = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i]

    @Test
    fun moviesAreBrowsedAndSearched() {
        // Each movie upload is a tile; the query narrows the grid by title.
        account("Paper Moons.mkv", "The Long Harbor.mp4")
        val (moons, harbor) = listOf("Paper Moons", "The Long Harbor").map { "movie-" + movie(it).id }
        openPlay()
        compose.waitForTag(moons)
        compose.waitForTag(harbor)
        compose.onNode(hasSetTextAction()).performTextInput("paper")
        compose.waitUntil(WAIT) { compose.onAllNodes(hasTestTag(harbor)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag(moons).assertExists()
    }

    @Test
    fun aMovieOpensAndPlaysAndItsResumePointShows() {
        // Tile › details › Play opens the player over the app and counts the play.
        account("Paper Moons.mkv")
        val id = movie("Paper Moons").id
        runBlocking { MusicApi.setResume(ctx, id, 754_000) }
        openPlay()
        details(id)
        compose.waitForText("Resume")
        compose.onNodeWithTag("movie-play").performClick()
        compose.waitForTag("video-stage")
        compose.waitUntil(WAIT) { shelf().first().playCount == 1 }
        assertEquals(id, VideoHost.movie?.id)
    }

    @Test
    fun fillAllMatchesTitlesAndFindPicksOneOfSeveral() {
        // "Fill all" matches the one-candidate title; Find lists both "The Long Harbor" films.
        account("Paper.Moons.2019.mkv", "The Long Harbor.mp4")
        openPlay()
        compose.waitForTag("movies-fill-all")
        compose.onNodeWithTag("movies-fill-all").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("1 matched, 1 unsure, 0 left")
        assertEquals("Two sisters build a theatre out of paper.", movie("Paper Moons").synopsis)
        val harbor = movie("The Long Harbor").id
        details(harbor)
        compose.onNodeWithTag("movie-find").performClick()
        compose.waitForText("1988 · movie · ★ 6.1")
        compose.onNode(hasText("1988 · movie · ★ 6.1")).performClick()
        compose.waitUntil(WAIT) { movie("The Long Harbor").year == 1988 }
        assertEquals("Le Long Port", movie("The Long Harbor").originalTitle)
    }

    @Test
    fun aMovieIsEditedThenDeleted() {
        // ⋮ on the details page › edit title and year; then delete.
        account("Paper Moons.mkv")
        val id = movie("Paper Moons").id
        openPlay()
        details(id)
        controls("movie-detail")[1].performClick()
        compose.button("Edit show info").performClick()
        dialogField(0).performTextReplacement("Paper Moons (cut)")
        dialogField(1).performTextInput("2020")
        compose.button("Save").performClick()
        compose.waitUntil(WAIT) { shelf().any { it.title == "Paper Moons (cut)" && it.year == 2020 } }
        controls("movie-detail")[1].performClick()
        compose.button("Delete…").performClick()
        compose.onAllNodes(hasText("Delete") and hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
        compose.waitUntil(WAIT) { shelf().isEmpty() }
    }

    @Test
    fun aSeriesIsRenamedThenDeletedWithItsEpisodes() {
        // An episode matched to a TV show makes a series; its ⋮ renames it, then deletes it.
        account("Night.Shift.Station.S01E02.mkv")
        runBlocking { MovieDetailsApi.auto(ctx) }
        val sid = runBlocking { MusicApi.movieShelf(ctx) }.second.single().id
        openPlay("Series")
        compose.waitForTag("series-$sid")
        compose.onNodeWithTag("series-$sid").performClick()
        compose.waitForTag("series-detail")
        controls("series-detail")[1].performClick()
        compose.onNodeWithTag("library-hold-edit").performClick()
        compose.onNodeWithTag("series-title").performTextReplacement("Night Desk")
        compose.onNodeWithTag("series-menu-save").performClick()
        compose.waitUntil(WAIT) { runBlocking { MusicApi.movieShelf(ctx) }.second.single().title == "Night Desk" }
        controls("series-detail")[1].performClick()
        compose.onNodeWithTag("library-hold-delete").performClick()
        compose.onNodeWithTag("series-menu-delete-confirm").performClick()
        compose.waitUntil(WAIT) { runBlocking { MusicApi.movieShelf(ctx) }.let { it.first.isEmpty() && it.second.isEmpty() } }
    }

    /** The feed's control showing [text] (the grid beneath has a "Private" filter too); with [last], a dialog's over it. */
    private fun feed(text: String, last: Boolean = false) =
        compose.onAllNodes(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))
            .let { it[if (last) it.fetchSemanticsNodes().size - 1 else 0] }

    private fun back() = compose.onAllNodes(hasContentDescription("Back") and hasAnyAncestor(isDialog()))

    /** MainActivity › Stories › [tab]. */
    private fun openStories(tab: String) {
        ActivityScenario.launch(MainActivity::class.java)
        compose.button("Stories").performClick()
        compose.waitForText(tab)
        compose.button(tab).performClick()
    }

    @Test
    fun myClipsPlayInTheFeedAndArePublishedCaptionedAndDeleted() {
        // Stories › Clips › a tile opens the feed (a view counted); publish, caption, delete.
        account("wave.mp4", category = "shorts")
        fun mine() = runBlocking { StoriesApi.shorts(ctx) }
        openStories("Clips")
        // A tile shows its view count.
        compose.waitUntil(WAIT) { compose.onAllNodes(hasText("0") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("0") and hasClickAction())[0].performClick()
        compose.waitForText("1 / 1")
        compose.waitUntil(WAIT) { mine().single().views == 1 }
        feed("Private").performClick()
        compose.waitUntil(WAIT) { mine().single().visibility == "public" }
        feed("Edit").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("low tide")
        compose.button("Save").performClick()
        compose.waitUntil(WAIT) { mine().single().caption == "low tide" }
        feed("Delete").performClick()
        compose.waitForText("Delete?")
        feed("Delete", last = true).performClick()
        compose.waitUntil(WAIT) { mine().isEmpty() }
    }

    @Test
    fun aVlogPlaysAndIsRenamedThenDeleted() {
        // Stories › Videos › a tap plays the vlog; a long press renames it, then deletes it.
        account("trip.mp4", category = "vlogs")
        fun mine() = runBlocking { StoriesApi.vlogs(ctx) }
        runBlocking { StoriesApi.renameVlog(ctx, mine().single().id, "Trip") }
        openStories("Videos")
        compose.waitForText("Trip")
        // The player opens over the app; its Back closes it.
        compose.button("Trip").performClick()
        compose.waitUntil(WAIT) { back().fetchSemanticsNodes().isNotEmpty() }
        back()[0].performClick()
        compose.onNode(hasText("Trip") and hasClickAction()).performTouchInput { longClick() }
        dialogField(0).performTextReplacement("Beach day")
        compose.button("Save").performClick()
        compose.waitUntil(WAIT) { mine().single().title == "Beach day" }
        compose.waitForText("Beach day")
        compose.onNode(hasText("Beach day") and hasClickAction()).performTouchInput { longClick() }
        compose.button("Delete").performClick()
        compose.waitUntil(WAIT) { mine().isEmpty() }
        // The video itself stays in Files, as the editor says: it is not put in the trash.
        assertEquals(emptyList<Any>(), runBlocking { DriveApi.list(ctx, trash = true) }.files)
    }
}
