/*
 * The Home tab's jobs from MainActivity against the
 * server replacement. What other features keep (stories with their pictures, expenses, countdowns,
 * GPS fixes) is seeded into the account as those features store it; the rest goes through the app.
 */
package app.renvatia.home

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.waitForTag
import app.renvatia.chat.ChatPeer
import app.renvatia.net.ApiClient
import app.renvatia.net.ApiClient.ApiException
import app.renvatia.net.DayApi
import app.renvatia.net.HomeApi
import app.renvatia.net.LifeApi
import app.renvatia.net.SharedPlannerApi
import app.renvatia.space.Space
import app.renvatia.stub.StubControl
import app.renvatia.tablet.MainActivity
import app.renvatia.ui.TabRequests
import app.renvatia.ui.homeSharedHasPills
import java.io.File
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
import org.robolectric.Shadows.shadowOf

/**
 * Most tests seed other features' data with StubControl.seed under an account handle, sign in,
 * then call start(). They check what the Home shows through text and tags, and what was stored
 * through the API.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    /**
     * This rule launches no activity; start() or ActivityScenario does that once the seeding and
     * sign-in are done.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun end() {
        // Removes the outside-data path that the weather test sets, so it does not carry over into
        // later tests.
        System.clearProperty("stub.outside")
        Jobs.signOut()
    }

    /**
     * Dates are computed in the Asia/Bangkok zone rather than the device's zone. As a getter, it
     * reads the current date on every use.
     */
    private val today get() = LocalDate.now(ZoneId.of("Asia/Bangkok"))

    private fun start() {
        // The Home counts as ready once "Everything" shows.
        ActivityScenario.launch(MainActivity::class.java)
        waitLong("Everything")
    }

    /** Waits for [text] a while longer: what the home loads at its start comes in several calls. */
    private fun waitLong(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 30_000)

    /** A picture the Files and Stories features would have kept, taken at [at]; its story id. */
    private fun photo(handle: String, at: String, caption: String, lat: Double? = null, lng: Double? = null): String {
        // nanoTime gives each call a fresh number, so the file f<n> and the story st<n> that
        // points to it share it and do not collide.
        val id = "${System.nanoTime()}"
        // putOpt skips a null value, so a photo without coordinates has no gpsLat or gpsLng keys
        // at all.
        StubControl.seed(handle, "files", JSONObject().put("id", "f$id").put("kind", "image").put("_sig", "s")
            .put("width", 800).put("height", 600).putOpt("gpsLat", lat).putOpt("gpsLng", lng))
        // The story refers to its picture through fileId; takenAt decides the day it falls on.
        StubControl.seed(handle, "stories", JSONObject().put("id", "st$id").put("kind", "story").put("fileId", "f$id")
            .put("caption", caption).put("visibility", "private").put("takenAt", at))
        return "st$id"
    }

    /**
     * Each expense is stored as the Expenses feature keeps it: the day spent, the amount and a
     * note.
     */
    private fun expense(handle: String, day: LocalDate, amount: Double, note: String) =
        StubControl.seed(handle, "expenses", JSONObject().put("spentOn", day.toString()).put("amount", amount).put("note", note))

    @Test
    fun dayStreamShowsWeeksAndDaysAndLoadsOlderOnes() {
        val me = Jobs.account()
        (1..12).forEach { expense(me, today.minusDays(it.toLong()), 10.0 * it, "Meal $it") }
        // 03:00Z is 10:00 in Bangkok, so the photo stays on yesterday's Bangkok date.
        photo(me, "${today.minusDays(1)}T03:00:00Z", "Harbour")
        Jobs.signIn(me)
        start()
        // A week's header sums its days: ten baht for yesterday's meal and one photo, at least.
        waitLong("This week")
        waitLong("Meal 1")
        // "Spent 10" is Meal 1's amount, 10.0 × 1.
        waitLong("Spent 10")
        // The first page holds ten days; the eleventh and twelfth come in below.
        compose.waitUntil(Jobs.WAIT) {
            // Each poll swipes the list that holds Meal 1 up once more, until Meal 12 (twelve days
            // back, 120) has loaded.
            compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("Meal 1"))).performTouchInput { swipeUp() }
            compose.onAllNodesWithText("Meal 12").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun comingSoonOpensThatDayInTheCalendar() {
        val me = Jobs.account()
        // A countdown anchored two days ahead, named Dentist.
        StubControl.seed(me, "date_calc", JSONObject().put("anchorDate", today.plusDays(2).toString()).put("name", "Dentist"))
        Jobs.signIn(me)
        start()
        waitLong("Coming soon")
        waitLong("Dentist")
        compose.onNodeWithText("Dentist").performClick()
        // Leaving the Home is detected by "Coming soon" disappearing.
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodesWithText("Coming soon").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun anEntryOpensFullScreenAndIsGivenAndTakenBack() {
        val friend = Jobs.account()
        val me = Jobs.account()
        Jobs.signIn(me)
        // A published journal entry, created through LifeApi while signed in as me.
        runBlocking { LifeApi.create(ctx, LifeApi.Draft(slug = "", title = "First bike", category = "journal", age = null, status = "published")) }
        start()
        waitLong("First bike")
        compose.onNodeWithText("First bike").performClick()
        // The viewer's close button appearing shows that the full-screen viewer is open.
        compose.waitForTag("home-viewer-close")
        // The share bar: a handle and Send; the gift shows under it, and ✕ takes it back.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(friend)
        compose.button("Send").performClick()
        // The gift shows as pending toward the friend's handle.
        waitLong("→ @$friend · pending")
        // The tap goes to the second ✕ node on screen.
        compose.onAllNodesWithText("✕")[1].performClick()
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodesWithText("→ @$friend · pending").fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<HomeApi.Given>(), runBlocking { HomeApi.grants(ctx) }.second)
    }

    @Test
    fun aFriendsClipSharedWithMeOpensInTheViewerAndCountsItsView() {
        // A friend's clip, offered and accepted, opens from the day stream; two seconds on, its view counts.
        val friend = ChatPeer()
        val me = Jobs.account()
        // The friend's own video file, which backs the story below.
        StubControl.seed(friend.handle, "files", JSONObject().put("id", "fw").put("kind", "video").put("_sig", "s"))
        StubControl.seed(friend.handle, "stories", JSONObject().put("id", "sw").put("kind", "short").put("fileId", "fw")
            .put("caption", "Waves").put("visibility", "public").put("takenAt", "${today}T03:00:00Z"))
        // The friend offers the short to me through the raw API.
        friend.api("POST", "/api/shares/grants", JSONObject().put("targetType", "short").put("targetId", "sw").put("handle", me))
        Jobs.signIn(me)
        // The first list holds grants offered to me; single() requires exactly one. Passing true
        // accepts it.
        runBlocking { HomeApi.answer(ctx, HomeApi.grants(ctx).first.single().id, true) }
        start()
        // Today's card shows it as a picture (it has no text); a tap opens the viewer.
        val picture = hasClickAction() and hasAnyAncestor(hasTestTag("home-today")) and
            // A picture here is a clickable node inside the home-today card that has neither text
            // nor a content description.
            SemanticsMatcher("unlabelled") { SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config }
        compose.waitUntilAtLeastOneExists(picture, 30_000)
        compose.onAllNodes(picture)[0].performClick()
        compose.waitForTag("home-viewer-close")
        // Polls the friend's shorts list for up to 10 s, because the view is counted only after
        // the viewer has stayed open for a while.
        compose.waitUntil(10_000) { friend.api("GET", "/api/shorts").getJSONArray("shorts").getJSONObject(0).getInt("viewCount") == 1 }
    }

    @Test
    fun anEntrysPlaceShowsItsMapAndOpensTheMapsApp() {
        val me = Jobs.account()
        // Old town (13.75, 100.5) lies north and east of River (13.70, 100.45).
        photo(me, "${today.minusDays(3)}T03:00:00Z", "Old town", 13.75, 100.5)
        photo(me, "${today.minusDays(4)}T03:00:00Z", "River", 13.70, 100.45)
        Jobs.signIn(me)
        start()
        // A pin's card opens its entry; the viewer's place action opens the place dialog.
        compose.button("Place").performClick()
        compose.waitForTag("track-map")
        // Taps 30 px in from the map's top-right corner. The test relies on the Old town pin,
        // which is further north and east, being drawn there.
        compose.onNodeWithTag("track-map").performTouchInput { click(topRight.copy(x = topRight.x - 30f, y = topRight.y + 30f)) }
        waitLong("Old town")
        compose.button("Old town").performClick()
        compose.waitForTag("home-viewer-close")
        compose.button("⌖ Place").performClick()
        // The place dialog: the pin's map, its coordinates and caption, and the links out.
        waitLong("13.75000, 100.50000")
        compose.button("Street view").performClick()
        assertEquals("https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=13.75,100.5",
            shadowOf(ctx as Application).nextStartedActivity.dataString)
        compose.button("13.75, 100.5").performClick()
        // The coordinates button opens a geo: URI that carries the same point as a query.
        assertEquals("geo:13.75,100.5?q=13.75,100.5", shadowOf(ctx as Application).nextStartedActivity.dataString)
    }

    @Test
    fun aTallyShowsTheDaysLines() {
        val me = Jobs.account()
        expense(me, today.minusDays(1), 120.5, "Lunch")
        // Both expenses fall on yesterday: 120.5 + 40 = 160.50 spent.
        expense(me, today.minusDays(1), 40.0, "Coffee")
        Jobs.signIn(me)
        start()
        waitLong("Spent 160.50")
        // The tag is looked up in the unmerged tree, where a tagged child of a merged node can
        // still be found.
        compose.onNodeWithTag("tally-expense", useUnmergedTree = true).performClick()
        // The line shows the amount with the ฿ sign and two decimals.
        waitLong("฿120.50")
        waitLong("Coffee")
    }

    @Test
    fun sharesAreAcceptedDeclinedBlockedAndWithdrawn() {
        val me = Jobs.account()
        val giver = Jobs.account()
        Jobs.signIn(giver)
        runBlocking {
            // While signed in as the giver, a story with a note and a song are offered to me.
            HomeApi.offer(ctx, "story", "s1", me, "For you")
            HomeApi.offer(ctx, "song", "t1", me)
        }
        Jobs.signOut()
        Jobs.signIn(me)
        // As me, a life entry is offered back to the giver; the Sent part below uses it.
        runBlocking { HomeApi.offer(ctx, "life", "p1", giver) }
        start()
        compose.button("Shares").performClick()
        waitLong("“For you”")
        // Accept the story, decline the song; the declined sender can be blocked.
        compose.onAllNodesWithText("Accept")[0].performClick()
        // One Accept button remaining means the first offer was accepted.
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodesWithText("Accept").fetchSemanticsNodes().size == 1 }
        compose.button("Decline").performClick()
        waitLong("Block")
        compose.button("Block").performClick()
        compose.waitUntil(Jobs.WAIT) {
            // Polls until one received grant is accepted and the other declined.
            runBlocking { HomeApi.grants(ctx) }.first.map { it.status }.sorted() == listOf("accepted", "declined")
        }
        Jobs.signOut(); Jobs.signIn(giver)
        val refused = runCatching { runBlocking { HomeApi.offer(ctx, "story", "s2", me) } }.exceptionOrNull()
        // Once blocked, the giver's new offer is refused with 403.
        assertEquals(403, (refused as ApiException).status)
        // The giver declines my life entry, so my Sent list shows it as Declined.
        runBlocking { HomeApi.answer(ctx, HomeApi.grants(ctx).first.single { it.targetType == "life" }.id, false) }
        Jobs.signOut(); Jobs.signIn(me)
        // What I gave: declined, sent again, then withdrawn from the Sent list.
        ActivityScenario.launch(MainActivity::class.java)
        waitLong("Everything")
        compose.button("Shares").performClick()
        // Not the unverified mail's Resend; the first window may show the row too, so its action is taken.
        compose.waitUntilAtLeastOneExists(hasText("Resend") and hasAnySibling(hasText("Declined")))
        compose.onAllNodes(hasText("Resend") and hasAnySibling(hasText("Declined")))[0].performSemanticsAction(SemanticsActions.OnClick)
        // Resend adds a new pending grant beside the declined one rather than changing it.
        compose.waitUntil(Jobs.WAIT) { runBlocking { HomeApi.grants(ctx) }.second.map { it.status }.sorted() == listOf("declined", "pending") }
        compose.waitUntilAtLeastOneExists(hasText("Withdraw"))
        compose.button("Withdraw").performSemanticsAction(SemanticsActions.OnClick)
        // Withdrawing the pending grant leaves only the declined one.
        compose.waitUntil(Jobs.WAIT) { runBlocking { HomeApi.grants(ctx) }.second.size == 1 }
    }

    @Test
    fun aGivenGpsShareIsPausedAndTheFriendSeesItSo() {
        val friend = Jobs.account()
        val me = Jobs.account()
        StubControl.seed(me, "devices", JSONObject().put("id", "d1").put("label", "Phone"))
        // A fix for device d1, stamped with the current instant.
        StubControl.seed(me, "gps_points", JSONObject().put("deviceId", "d1").put("lat", 13.7).put("lng", 100.5).put("at", java.time.Instant.now().toString()))
        Jobs.signIn(friend)
        Jobs.signOut(); Jobs.signIn(me)
        runBlocking { HomeApi.offer(ctx, "gps", "d1", friend) }
        Jobs.signOut(); Jobs.signIn(friend)
        runBlocking { HomeApi.answer(ctx, HomeApi.grants(ctx).first.single().id, true) }
        Jobs.signOut(); Jobs.signIn(me)
        start()
        // My sent GPS share: Stop pauses the device's sharing.
        compose.button("Shares").performClick()
        waitLong("Stop")
        compose.button("Stop").performClick()
        // Polls the share state until the first device reads as paused.
        compose.waitUntil(Jobs.WAIT) { runBlocking { ApiClient.get(ctx, "/api/gps/share/state") }.getJSONArray("devices").getJSONObject(0).getBoolean("paused") }
        Jobs.signOut(); Jobs.signIn(friend)
        ActivityScenario.launch(MainActivity::class.java)
        waitLong("Everything")
        compose.button("Place").performClick()
        compose.button("Friends").performClick()
        // The friend's view lists the device by its label, Phone, followed by Paused.
        compose.waitUntilAtLeastOneExists(hasText("Phone · Paused", substring = true), 30_000)
    }

    @Test
    fun whereShowsMyPhotoPinsAndATappedPinsCard() {
        val me = Jobs.account()
        photo(me, "${today.minusDays(3)}T03:00:00Z", "Old town", 13.75, 100.50)
        photo(me, "${today.minusDays(4)}T03:00:00Z", "River", 13.70, 100.45)
        // Two fixes today at 09:00 and 09:10 Bangkok time, moving from latitude 13.70 to 13.71 at
        // the same longitude. 0.01° of latitude is about 1.1 km.
        listOf(0 to 13.70, 10 to 13.71).forEach { (min, lat) ->
            StubControl.seed(me, "gps_points", JSONObject().put("lat", lat).put("lng", 100.45)
                .put("at", today.atTime(9, min).atZone(ZoneId.of("Asia/Bangkok")).toInstant().toString()))
        }
        Jobs.signIn(me)
        start()
        compose.button("Place").performClick()
        // The two geotagged photos give the two pins.
        waitLong("2 pins")
        compose.waitForTag("track-map")
        compose.onNodeWithTag("track-map").performTouchInput { click(topRight.copy(x = topRight.x - 30f, y = topRight.y + 30f)) }
        waitLong("Old town")
        waitLong("➤ Navigate")
        // Today's track: its length and fixes.
        compose.button("Track").performClick()
        // The track shows its length of about 1.1 km and its 2 fixes.
        waitLong("1.1 km · 2")
    }

    @Test
    fun lifeOnHomeShowsMyYearAndOpensIt() {
        // The date passed is 30 years and 40 days before today, and the Life tab shows Age 30 for
        // it.
        val me = Jobs.account(today.minusYears(30).minusDays(40).toString())
        photo(me, "${today.minusDays(5)}T03:00:00Z", "Garden")
        Jobs.signIn(me)
        start()
        compose.button("Life").performClick()
        waitLong("Age 30")
        waitLong("Open year")
        compose.button("Open year").performClick()
        compose.waitForTag("life-year-content")
    }

    @Test
    fun memoriesOnThisDayChaptersAndActivity() {
        val me = Jobs.account(today.minusYears(30).minusDays(40).toString())
        // 05:00Z is noon in Bangkok, so the photo falls on this date a year ago.
        photo(me, "${today.minusYears(1)}T05:00:00Z", "A year ago")
        Jobs.signIn(me)
        runBlocking { LifeApi.create(ctx, LifeApi.Draft(slug = "", title = "Twenties", category = "chronicle", age = 29, status = "published")) }
        start()
        // On this day: the tile with its year opens the picture.
        waitLong("On this day")
        // The On this day tile is found by that year's number.
        compose.onNodeWithText(today.minusYears(1).year.toString()).performClick()
        compose.waitForTag("home-viewer-close")
        compose.onNodeWithTag("home-viewer-close").performClick()
        // Life: the 180 days' count and the chapters, which open that age in Life.
        compose.button("Life").performClick()
        // The year-old photo is outside the 180 days, which leaves Twenties as the one entry
        // counted.
        waitLong("1 Entries")
        // Tapped wherever it lies: the home's later loads move the tab's content under a touch.
        compose.onNodeWithText("Twenties").performSemanticsAction(SemanticsActions.OnClick)
        // The chapter opens Life at its own age, 29.
        waitLong("Age 29")
    }

    @Test
    fun weatherAndMarketsFromTheOutsideData() {
        Jobs.signIn(Jobs.account())
        start()
        compose.button("Day weather").performClick()
        // 34° comes from the outside data that the stub serves.
        waitLong("34°")
        // The market's quotes change when the outside data does.
        val copy = File("target/outside-test.json").apply {
            writeText(File("stubs/data/outside.json").readText().replace("[35.45, 35.85]", "[35.45, 36.45]"))
        }
        // Points the stub at the edited copy; the @After method clears the property again.
        System.setProperty("stub.outside", copy.absolutePath)
        compose.button("Day market").performClick()
        waitLong("Gasohol 95")
        waitLong("36.45 THB")
        // Changing from 35.45 to 36.45 is a rise of 1.00 / 35.45 = 2.82%.
        waitLong("+2.82%")
    }

    @Test
    fun theWatchlistIsEditedAndSaved() {
        Jobs.signIn(Jobs.account())
        start()
        compose.button("Day market").performClick()
        compose.button("Edit").performClick()
        waitLong("Edit watchlist")
        // The watchlist editor's search field is found by its tag.
        compose.onNodeWithTag("market-search").performTextInput("apple")
        waitLong("AAPL · Apple Inc.")
        compose.onNodeWithText("AAPL · Apple Inc.").performClick()
        compose.button("Save").performClick()
        // The editor closing shows that the save went through on screen; the server is checked
        // below.
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodesWithText("Edit watchlist").fetchSemanticsNodes().isEmpty() }
        waitLong("Apple Inc.")
        // The saved watchlist must hold AAPL as a quote.
        assertTrue(runBlocking { DayApi.watch(ctx) }.entries.any { it is DayApi.Watch.Quote && it.symbol == "AAPL" })
    }

    @Test
    fun theVerificationMailIsSentAgain() {
        val me = Jobs.account()
        Jobs.signIn(me)
        start()
        // The verify line shows the account's handle at mail.example.
        waitLong("Verify · $me@mail.example")
        compose.button("Resend").performClick()
        waitLong("Resent")
    }

    @Test
    fun aSpacesPillOpensItInTheCalendar() {
        // A space with an unfinished task gives a pill; its tap opens Calendar › Shared › that space.
        Jobs.signIn(Jobs.account())
        val id = Space.create("Flat")
        // A task saved at version 0 with no finished state counts as the space's one unfinished
        // item.
        Space.send(id, """{"action":"task.save","id":"t-$id","version":0,"title":"Pack"}""")
        start()
        compose.waitForTag("home-shared-line")
        // The pill reading 1 inside the home-shared-line is the one tapped.
        compose.onNode(hasText("1") and hasClickAction() and hasAnyAncestor(hasTestTag("home-shared-line"))).performClick()
        waitLong("Summary")
        waitLong("Flat")
    }

    @Test
    fun theSharedPillsShowForWhatIsStillAhead() {
        // A couple's day count, an unfinished item or a plan still to come gives the line; a group's day
        // count, a plan whose start has passed or one with no date does not.
        fun space(kind: String = "group", days: Int? = null, open: Int = 0, plans: List<String?> = emptyList(), on: String = "2030-01-01") =
            SharedPlannerApi.HomeSpace("s", "S", kind, SharedPlannerApi.Summary(days, open, 0,
                plans.map { SharedPlannerApi.Entry("note", "n", "Dinner", on, it) }, emptyList(), emptyList()))
        // A group's day count gives no pill but a couple's does. Two open items give one, and so
        // does a plan with no start. A start in 2000 gives none, and neither does an on value of
        // "soon".
        assertEquals(listOf(false, true, true, true, false, false), listOf(space(days = 5), space("couple", 5), space(open = 2),
            space(plans = listOf(null)), space(plans = listOf("2000-01-01T00:00:00Z")), space(plans = listOf(null), on = "soon"),
        ).map { homeSharedHasPills(listOf(it)) })
    }

    @Test
    fun theVersionOpensTheLogToCopy() {
        Jobs.signIn(Jobs.account())
        start()
        // The first node whose text contains "· v" is the version label that is tapped.
        compose.onAllNodesWithText("· v", substring = true).onFirst().performClick()
        waitLong("Copy")
        compose.button("Copy").performClick()
        // The copied log is read from the clipboard's primary clip.
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.startsWith("1ife v"))
    }

    @Test
    fun thePostsAndWatchlistRulesHold() = runBlocking {
        Jobs.signIn(Jobs.account())
        val draft = LifeApi.Draft(slug = "", title = "Thirty", category = "chronicle", age = 30)
        LifeApi.create(ctx, draft)
        // One chronicle per age: the same slug is refused; an unknown symbol is too.
        assertEquals(409, (runCatching { LifeApi.create(ctx, draft) }.exceptionOrNull() as ApiException).status)
        val bad = runCatching { DayApi.saveWatch(ctx, listOf(DayApi.Watch.Quote("stocks", "NOPE", "Nope"))) }.exceptionOrNull()
        assertEquals(400, (bad as ApiException).status)
        // resetWatch returns a watchlist of three entries.
        assertEquals(3, DayApi.resetWatch(ctx).entries.size)
        // The market endpoint then lists three sections.
        ApiClient.get(ctx, "/api/market").getJSONArray("sections").length().let { assertEquals(3, it) }
    }
}
