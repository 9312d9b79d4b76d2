/*
 * The Life jobs from MainActivity against the server
 * replacement: my years by age, one year's figures and where they lead, reading a post, writing one,
 * and its sections and articles.
 */
package app.renvatia.home

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.field
import app.renvatia.Jobs.waitForTag
import app.renvatia.net.HomeApi
import app.renvatia.net.LifeApi
import app.renvatia.stub.StubControl
import app.renvatia.tablet.MainActivity
import app.renvatia.ui.TabRequests
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test makes a fresh signed-in account, seeds the server through LifeApi or StubControl, sets
 * a TabRequests field to choose where Life opens, then opens Life and checks either the screen or
 * the server's data afterwards.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LifeJobsTest {
    /**
     * The empty rule launches no activity; openLife starts MainActivity itself, and the rule only
     * finds and drives whatever Compose hierarchy is on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs after every test, so the next test's account is not left signed in.
     */
    @After
    fun end() = Jobs.signOut()

    /** An account three years and ten days old today, signed in; its birth date. */
    private fun threeYearOld(): Pair<String, LocalDate> {
        // Going back three years lands on the third birthday, and ten more days puts it safely
        // past, so the age is 3 today and ages 0 to 2 are past years.
        val birth = LocalDate.now().minusYears(3).minusDays(10)
        // LocalDate.toString gives the ISO form, for example 2021-05-04, which is passed as the
        // account's birth date.
        val handle = Jobs.account(birth.toString())
        Jobs.signIn(handle)
        return handle to birth
    }

    /** Waits for [text] a while: the Life screens load from the server as they open. */
    private fun waitLong(text: String) = compose.waitUntilAtLeastOneExists(androidx.compose.ui.test.hasText(text), 30_000)

    /**
     * Tests set TabRequests before calling this, because the activity reads them as it opens;
     * "More" showing means the main screen has drawn.
     */
    private fun openLife() {
        ActivityScenario.launch(MainActivity::class.java)
        waitLong("More")
        // The sidebar's Life entry is the app's wordmark, the one tab without a label.
        compose.onAllNodes(hasClickAction() and SemanticsMatcher("no label") { SemanticsProperties.Text !in it.config })[0].performClick()
    }

    /**
     * The empty slug leaves naming to the server; the returned post's id is what later tests read
     * back or open.
     */
    private fun post(title: String, category: String, age: Int?, content: String? = null) = runBlocking {
        LifeApi.create(ctx, LifeApi.Draft(slug = "", title = title, category = category, age = age, content = content, status = "published"))
    }

    @Test
    fun lifeListsMyYearsByAgeAndOpensOne() {
        threeYearOld()
        // Written at age 3, the current age, so it shows on this year's chapter card rather than
        // on a past year's cover.
        post("Learning to run", "chronicle", 3)
        openLife()
        // The current age's chapter card, then the past years' covers.
        waitLong("Learning to run")
        waitLong("This year")
        // Age 1 is a past year; the cover may be off screen, hence the scroll before the click.
        compose.waitForTag("life-year-1")
        compose.onNodeWithTag("life-year-1").performScrollTo().performClick()
        waitLong("Age 1")
        compose.waitForTag("life-year-content")
    }

    @Test
    fun aYearShowsItsFiguresAndLeadsToStories() {
        val (handle, birth) = threeYearOld()
        // One year and three days after birth falls inside the year of age 1, so every record
        // seeded on this day counts towards that year.
        val day = birth.plusYears(1).plusDays(3)
        StubControl.seed(handle, "stories", JSONObject().put("mediaType", "image").put("takenAt", "${day}T03:00:00Z")
            .put("thumbUrl", "https://app.example/t/1.jpg").put("lat", 13.75).put("lng", 100.5))
        StubControl.seed(handle, "expenses", JSONObject().put("spentOn", day.toString()).put("amount", 420.0).put("categoryId", "food"))
        StubControl.seed(handle, "trades", JSONObject().put("tradedOn", day.toString()).put("side", "buy"))
        // Set before opening, so Life goes straight to the year of age 1.
        TabRequests.lifeAge = 1
        openLife()
        waitLong("Age 1")
        // Photos, clips, places, km, money and shelves; the money tile counts the expense, the trades tile the buy.
        waitLong("Spent in 1 entries")
        waitLong("1 bought, 0 sold")
        compose.waitForTag("life-monthly")
        compose.button("Photos").performClick()
        // Waits until the Photos tile hands the stories tab the calendar year in which age 1
        // began.
        compose.waitUntil(Jobs.WAIT) { TabRequests.storiesYear == day.year.let { birth.plusYears(1).year } }
    }

    @Test
    fun aPostReadsWithItsSectionsAndContents() {
        val (_, _) = threeYearOld()
        // The two headings feed the Contents list, and "So many." is body text under the first
        // heading.
        val p = post("Moving house", "chronicle", 3, "# Boxes\n\nSo many.\n\n## Keys\n\nThree of them.")
        runBlocking {
            // The section is named Photos, so the Photos button on the post opens this section and
            // its Kitchen article.
            val s = LifeApi.addSection(ctx, p.id, "Photos")
            LifeApi.saveArticle(ctx, s.id, "Kitchen", "The new **oven**.")
        }
        // Opens Life directly on this post rather than on the years.
        TabRequests.lifePostId = p.id
        openLife()
        waitLong("Moving house")
        waitLong("Contents")
        waitLong("So many.")
        compose.button("Photos").performClick()
        waitLong("Kitchen")
    }

    @Test
    fun writingAPostFromAnEmptyShelfSavesIt() {
        threeYearOld()
        TabRequests.lifeAge = 2
        openLife()
        // Age 2 has no posts, so its travel shelf is empty and offers to write one.
        compose.waitForTag("life-shelf-travel")
        compose.onNodeWithTag("life-shelf-travel").performScrollTo().performClick()
        compose.waitForTag("life-editor-save")
        // The editor's first text field is taken as the title.
        compose.field(0).performTextInput("Road to the sea")
        compose.onNodeWithTag("life-editor-save").performClick()
        // Saved, the post opens to read.
        compose.waitForTag("life-post-edit")
        // The account is new, so single() fails unless exactly this one post was saved.
        val saved = runBlocking { LifeApi.posts(ctx) }.single()
        // No slug was typed, so the expected slug is built from the age and the shelf: age 2 and
        // travel give age-2-travel.
        assertEquals("Road to the sea" to "age-2-travel", saved.title to saved.slug)
        assertEquals(2, saved.age)
    }

    @Test
    fun aPostGetsASectionAndAnArticleACoverAndAReader() {
        val (handle, birth) = threeYearOld()
        // Created but never signed in; only its handle is used, as the one the post is sent to.
        val reader = Jobs.account()
        // The image file fc1 and a story pointing at it, dated two days into age 3, give the
        // server a photo of the post's year to choose as the cover.
        StubControl.seed(handle, "files", JSONObject().put("id", "fc1").put("kind", "image").put("_sig", "s"))
        StubControl.seed(handle, "stories", JSONObject().put("kind", "story").put("fileId", "fc1").put("visibility", "private")
            .put("takenAt", "${birth.plusYears(3).plusDays(2)}T03:00:00Z"))
        val p = post("School", "learning", 3)
        TabRequests.lifePostId = p.id
        openLife()
        compose.waitForTag("life-post-edit")
        compose.onNodeWithTag("life-post-edit").performClick()
        compose.button("+ Add tab").performClick()
        compose.onNodeWithTag("life-name").performTextInput("Teachers")
        compose.onNodeWithTag("life-name-ok").performClick()
        // The new tab shows with a leading mark before its name.
        waitLong("▤ Teachers")
        compose.button("+ Add article").performClick()
        waitLong("Text (Markdown)")
        // The article sheet's fields are the last two: its title, then its text.
        compose.field(compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size - 2).performTextInput("Ms Lee")
        // More than one Save can be clickable; the last is the article sheet's.
        compose.onAllNodesWithText("Save").filter(hasClickAction()).onLast().performClick()
        // Saving happens in the background, so the server is polled until the section has an
        // article.
        compose.waitUntil(Jobs.WAIT) { runBlocking { LifeApi.post(ctx, p.id) }.sections.singleOrNull()?.articles?.isNotEmpty() == true }
        val sections = runBlocking { LifeApi.post(ctx, p.id) }.sections
        assertEquals(listOf("Teachers" to listOf("Ms Lee")), sections.map { s -> s.title to s.articles.map { it.title } })
        // The server picks the year's photo as the cover; the post is given to another account.
        compose.button("Auto cover").performClick()
        compose.waitUntil(Jobs.WAIT) { runBlocking { LifeApi.post(ctx, p.id) }.coverUrl?.contains("fc1") == true }
        // The last text field on screen is the handle the post is sent to.
        compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size.let { compose.field(it - 1).performTextInput(reader) }
        compose.button("Send").performClick()
        waitLong("Sent to $reader")
        // Only one grant was made, and it names the life post by its id.
        assertEquals("life" to p.id, runBlocking { HomeApi.grants(ctx) }.second.single().let { it.targetType to it.targetId })
    }

    @Test
    fun theServersCoverStaysWhenThePostIsSaved() {
        val (handle, birth) = threeYearOld()
        StubControl.seed(handle, "files", JSONObject().put("id", "fc1").put("kind", "image").put("_sig", "s"))
        StubControl.seed(handle, "stories", JSONObject().put("kind", "story").put("fileId", "fc1").put("visibility", "private")
            .put("takenAt", "${birth.plusYears(3).plusDays(2)}T03:00:00Z"))
        // Starting with fc0 as the cover means a later fc1 can only have come from Auto cover.
        val p = runBlocking { LifeApi.create(ctx, LifeApi.Draft(slug = "", title = "School", category = "learning", age = 3, coverFileId = "fc0")) }
        TabRequests.lifePostId = p.id
        openLife()
        compose.waitForTag("life-post-edit")
        compose.onNodeWithTag("life-post-edit").performClick()
        compose.button("Auto cover").performClick()
        compose.waitUntil(Jobs.WAIT) { runBlocking { LifeApi.post(ctx, p.id) }.coverFileId == "fc1" }
        // Saving the editor after Auto cover must not put back the fc0 the editor opened with; the
        // assertion below checks the stored cover is still fc1.
        compose.onNodeWithTag("life-editor-save").performClick()
        compose.waitForTag("life-post-edit")
        assertEquals("fc1", runBlocking { LifeApi.post(ctx, p.id) }.coverFileId)
    }
}
