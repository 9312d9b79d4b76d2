/*
 * The trip plans' jobs from MainActivity › Calendar › Daily ›
 * Plans against the server replacement: a new plan with its stops, the workspace's route and
 * details, sharing and the public link, money on a trip, and a live run read from GPS fixes.
 */
package app.renvatia.trip

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.waitForTag
import app.renvatia.Jobs.waitForText
import app.renvatia.calendar.Cal
import app.renvatia.calendar.Cal.lastButton
import app.renvatia.chat.ChatPeer
import app.renvatia.gps.GpsJobsTest
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.TripApi
import app.renvatia.net.TripDrafts
import app.renvatia.stub.StubControl
import app.renvatia.tablet.MainActivity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TripJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun end() = Jobs.signOut()

    private val today = LocalDate.now().toString()

    /** A plan of today from the zoo (start) to Tha Phae Gate (finish), made as the create form makes it. */
    private fun plan(title: String): TripApi.Plan = runBlocking {
        TripApi.create(Jobs.ctx, title, today, today, "09:00", listOf(
            TripApi.SearchResult("zoo", "Chiang Mai Zoo", "", 18.8097, 98.9477),
            TripApi.SearchResult("thaphae", "Tha Phae Gate", "", 18.7877, 98.9933),
        ))
    }

    private fun shows(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), Jobs.WAIT)

    /** Taps [text] by its click action once it is enabled: after a menu or a page switch, a touch may reach the window before it is ready. */
    private fun tap(text: String) {
        compose.waitUntilAtLeastOneExists(hasText(text).and(hasClickAction()), Jobs.WAIT)
        compose.button(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun stored(id: String) = Cal.api("GET", "/api/plans/$id/workspace")

    /** Calendar › Daily › Plans, then the plan [title] opened in its workspace. */
    private fun open(title: String) {
        Cal.open(compose, group = "Daily", tool = "Plans")
        compose.waitForText(title)
        compose.button(title).performClick()
        compose.waitForTag("trip-tab-Map")
    }

    @Test
    fun aNewPlanWithTwoFoundPlacesOpensInTheWorkspace() {
        // Add › a title, the zoo and Tha Phae Gate found by search → the plan is stored with its start and finish.
        Cal.account()
        Cal.open(compose, group = "Daily", tool = "Plans")
        compose.waitForText("0 plans")
        compose.button("Add").performClick()
        compose.waitForText("Trip name")
        compose.onNode(hasText("Trip name")).performTextInput("Old town day")
        for (place in listOf("Zoo", "Tha Phae")) {
            compose.onNodeWithTag("trip-search").performTextReplacement(place)
            val name = if (place == "Zoo") "Chiang Mai Zoo" else "Tha Phae Gate"
            compose.waitForText(name)
            compose.lastButton(name).performClick()
        }
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasTestTag("trip-create-stop")).fetchSemanticsNodes().size == 2 }
        compose.lastButton("Add").performClick()
        compose.waitForTag("trip-workspace")
        val plan = Cal.api("GET", "/api/plans").getJSONArray("plans").getJSONObject(0)
        assertEquals("Old town day", plan.getString("title"))
        val stops = plan.getJSONObject("trip").getJSONArray("places")
        assertEquals(listOf("Chiang Mai Zoo" to "start", "Tha Phae Gate" to "finish"),
            (0 until stops.length()).map { stops.getJSONObject(it).let { s -> s.getString("name") to s.getString("routeRole") } })
    }

    @Test
    fun aPlansNoticeOpensItsWorkspace() {
        // The deep link: a notice of an accepted plan share → Calendar › Plans with that plan open.
        Cal.account()
        val p = plan("Noticed trip")
        val notice = JSONObject().put("type", "share-response").put("target", "plan").put("status", "accepted").put("targetId", p.id)
        ActivityScenario.launch<MainActivity>(Intent(Jobs.ctx, MainActivity::class.java).putExtra("notice", notice.toString()))
        compose.waitForTag("trip-tab-Map")
        compose.waitForText("Noticed trip")
    }

    @Test
    fun theWorkspaceRoutesThePlanAndSavesItsDetails() {
        // Route shows the straight-line legs by car (5.4 km); Details › a new title › Save → stored, with an undo.
        Cal.account()
        val p = plan("Temple run")
        open("Temple run")
        compose.onNodeWithTag("trip-tab-Route").performClick()
        compose.waitForTag("trip-route-total")
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasTestTag("trip-route-total").and(hasText("5.4 km", substring = true))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("trip-tab-Info").performClick()
        compose.onNode(hasText("Temple run").and(hasSetTextAction())).performTextReplacement("Temple run 2")
        compose.onNodeWithTag("trip-header-save").performClick()
        compose.waitUntil(Jobs.WAIT) { stored(p.id).getJSONObject("plan").getString("title") == "Temple run 2" }
        compose.waitForText("Undo")
    }

    @Test
    fun aKeptDraftIsRestoredAndAChangeMeanwhileRaisesAConflict() {
        // A draft kept on the device from revision 1, the plan saved elsewhere since: Restore → the draft's title and the conflict row.
        Cal.account()
        val p = plan("Draft trip")
        TripDrafts.keep(Jobs.ctx, RenvaTiaAuth.userId(Jobs.ctx)!!, p.copy(title = "Draft trip (mine)"))
        runBlocking { TripApi.save(Jobs.ctx, p.copy(body = "changed elsewhere")) }
        open("Draft trip")
        compose.waitForText("Draft found")
        compose.button("Restore").performClick()
        compose.waitForText("Conflict")
        compose.onNodeWithTag("trip-tab-Info").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Draft trip (mine)").and(hasSetTextAction()), Jobs.WAIT)
    }

    @Test
    fun aFriendIsInvitedAndAPublicLinkPublished() {
        // Members › a friend › Send → the friend is a viewer; Public › create → a link of the plan.
        val friend = ChatPeer()
        Cal.account()
        friend.befriend()
        val p = plan("Shared trip")
        open("Shared trip")
        compose.onNodeWithTag("trip-tab-People").performClick()
        compose.waitForText("Share with")
        compose.button("Share with").performClick()
        compose.waitForText("${friend.name} · @${friend.handle}")
        compose.lastButton("${friend.name} · @${friend.handle}").performSemanticsAction(SemanticsActions.OnClick)
        tap("Send")
        compose.waitUntil(Jobs.WAIT) { stored(p.id).getJSONArray("members").length() == 2 }
        assertEquals("viewer", stored(p.id).getJSONArray("members").getJSONObject(1).getString("role"))
        tap("Public link")
        tap("Create public link")
        compose.waitUntil(Jobs.WAIT) { Cal.api("GET", "/api/plans/${p.id}/public-links").getJSONArray("links").length() == 1 }
        compose.waitForTag("trip-public-preview")
    }

    @Test
    fun anExpenseOnTheTripIsTotalledAndDetached() {
        // Money › Add expense 120 → the trip's expenses total ฿120.00; ✕ › Remove detaches it.
        Cal.account()
        val p = plan("Costly trip")
        open("Costly trip")
        compose.onNodeWithTag("trip-tab-Costs").performClick()
        compose.button("Add expense").performClick()
        compose.waitForTag("expense-amount-0")
        compose.onNodeWithTag("expense-amount-0").performTextInput("120")
        compose.onNodeWithTag("expense-save").performClick()
        compose.waitUntil(Jobs.WAIT) { stored(p.id).getJSONArray("money").length() == 1 }
        shows("120.00")
        compose.button("✕").performClick()
        compose.lastButton("Remove").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(Jobs.WAIT) { stored(p.id).getJSONArray("money").length() == 0 }
    }

    @Test
    fun aRunStartedAndEndedCountsTheKilometresDriven() {
        // Start trip, five GPS fixes 111 m apart, End trip → the run bar shows the 444 m driven;
        // a photo and a fuel fill of the run are in it, in the account's time zone.
        val handle = Cal.account()
        val p = plan("Live trip")
        open("Live trip")
        compose.button("Start trip").performClick()
        shows("On trip")
        Thread.sleep(1100)
        val at = Instant.now()
        GpsJobsTest.upload((0 until 5).map { GpsJobsTest.point(at, it) })
        val local = at.atZone(ZoneId.of("Asia/Tokyo"))
        Cal.api("PATCH", "/api/settings", """{"timezone":"Asia/Tokyo"}""")
        StubControl.seed(handle, "stories", JSONObject().put("takenAt", at.toString()).put("lat", 13.73).put("lng", 100.54))
        StubControl.seed(handle, "expense_categories", JSONObject().put("id", "fuel").put("slug", "fuel").put("name", "Fuel"))
        StubControl.seed(handle, "expenses", JSONObject().put("spentOn", local.toLocalDate().toString())
            .put("spentTime", "%02d:%02d".format(local.hour, local.minute)).put("amount", 500.0).put("categoryId", "fuel"))
        compose.button("End trip").performClick()
        compose.waitForText("Ended · 444 m")
        assertTrue(compose.onAllNodes(hasText("Start trip")).fetchSemanticsNodes().isNotEmpty())
        val run = runBlocking { TripApi.run(Jobs.ctx, p.id) }
        assertEquals(listOf<Any?>("Asia/Tokyo", 1, 1, 1), listOf(run.run?.zone, run.photos.size, run.fuel.size, run.days.single().fills))
    }
}
