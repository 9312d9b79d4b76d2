/*
 * The shared spaces' jobs from MainActivity against the server
 * replacement: the space list, a new space, an invitation answered by a second account, and the
 * planner's tools over a space.
 */
package app.renvatia.space

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.waitForTag
import app.renvatia.Jobs.waitForText
import app.renvatia.calendar.Cal
import app.renvatia.ui.TabRequests
import app.renvatia.net.ApiClient
import app.renvatia.net.SharedCalendarDrafts
import app.renvatia.net.SharedFinanceApi
import android.graphics.Bitmap
import kotlinx.coroutines.runBlocking
import android.app.DatePickerDialog
import android.content.DialogInterface
import org.robolectric.shadows.ShadowDialog
import app.renvatia.calendar.Cal.lastButton
import app.renvatia.calendar.Cal.waitForShown
import app.renvatia.space.Space.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Tests sign in through Cal.account, create or seed spaces through Space's commands, drive the
 * Calendar's Shared screens, and read the results back from the space endpoints through Space.get;
 * the qualifiers give a large 1280 by 1600 dp screen to lay the planner out on.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class SpaceJobsTest {
    /**
     * The empty rule starts no activity, so Space.open or Cal.open launches one before any query.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Signing out after each test keeps its account from being signed in when the next test
     * starts.
     */
    @After
    fun end() = Jobs.signOut()

    /**
     * The last editable node in the tree is typed into, so the field on a sheet opened over a page
     * is reached even when the page has text fields of its own.
     */
    private fun typeLast(text: String) =
        compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput(text)

    @Test
    fun aSpaceIsCreatedAndListed() {
        // Add group › a name → the new space opens; the list shows my role and people.
        Cal.account()
        // With no space given, open stops at the Shared list.
        Space.open(compose)
        compose.tap("Add group")
        typeLast("Home")
        compose.tap("Create")
        compose.waitForText("Summary")
        // The space list is read from the server, and its first entry must carry the name typed
        // into the form.
        val spaces = Space.get("").getJSONArray("spaces")
        assertEquals("Home", spaces.getJSONObject(0).getString("name"))
        compose.waitUntil(Jobs.WAIT) { Space.get("").getJSONArray("spaces").length() == 1 }
    }

    @Test
    fun anInvitationIsAccepted() {
        // The owner invites; the friend sees it pending and accepts → a member.
        val friend = Jobs.account()
        Cal.account()
        val id = Space.create("Family")
        Space.invite(id, friend)
        // Switching accounts here means the invitation is answered as the friend, on the friend's
        // own list.
        Jobs.signOut()
        Jobs.signIn(friend)
        Space.open(compose)
        // The pending marker shows that the friend's list holds the invitation before it is
        // opened.
        compose.waitUntilAtLeastOneExists(hasText("Pending ·", substring = true), Jobs.WAIT)
        compose.tap("Family")
        compose.tap("Accept")
        // Reading the first space's status shows that the acceptance reached the server.
        compose.waitUntil(Jobs.WAIT) {
            Space.get("").getJSONArray("spaces").getJSONObject(0).getString("status") == "active"
        }
        compose.waitForText("Summary")
    }

    @Test
    fun aTaskIsSharedAndTicked() {
        // Tasks › New task › a title → listed; ticking it completes it for everyone; then deleted.
        Cal.account()
        val id = Space.create("Flat")
        Space.open(compose, "Flat", "Tasks")
        compose.tap("New task")
        // Index 0 is the form's first editable field, the task's title.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Bins out")
        compose.tap("Save")
        compose.waitForText("Bins out")
        compose.waitUntil(Jobs.WAIT) { Space.get("/tasks?space=$id").getJSONArray("tasks").length() == 1 }
        compose.waitUntilAtLeastOneExists(isToggleable(), Jobs.WAIT)
        // The first toggle is the new task's checkbox, since the space has no other task.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitUntil(Jobs.WAIT) { Space.get("/tasks?space=$id").getJSONArray("tasks").getJSONObject(0).getString("status") == "done" }
        // Deleting it once done: the form sends the version the completion left.
        compose.tap("Done (1)")
        compose.tap("Bins out")
        // lastButton picks the form's Delete over any other Delete on the screen.
        compose.lastButton("Delete").performClick()
        compose.waitUntil(Jobs.WAIT) { Space.get("/tasks?space=$id").getJSONArray("tasks").length() == 0 }
    }

    @Test
    fun aGoalIsSavedTowardTogether() {
        // Savings › New › a title and target → a goal; a deposit fills it.
        Cal.account()
        val id = Space.create("Us", "couple")
        Space.open(compose, "Us", "Savings")
        compose.tap("New")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Sofa")
        // The second field is the target, 1000 in whole units.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("1000")
        // lastButton takes the form's New and not the tool's New button that opened the form.
        compose.lastButton("New").performClick()
        // The title field holding Sofa disappears once the form has closed after saving.
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasSetTextAction() and hasText("Sofa")).fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Sofa")
        compose.tap("Sofa")
        compose.tap("Deposit")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("250")
        compose.lastButton("Deposit").performClick()
        compose.waitUntil(Jobs.WAIT) {
            // A deposit of 250 is stored in minor units, 250 × 100 = 25000.
            Space.get("/goals?space=$id").getJSONArray("goals").optJSONObject(0)?.optLong("savedMinor") == 25000L
        }
        // 250 of a 1000 target shows as 25%.
        compose.waitForText("25%")
    }

    @Test
    fun aLedgerEntryIsAdded() {
        // Money › New entry › a title and amount → an expense of the space, in its totals.
        Cal.account()
        val id = Space.create("Flat")
        Space.open(compose, "Flat")
        compose.lastButton("Money").performClick()
        compose.tap("New entry")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Groceries")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("420")
        compose.lastButton("Save").performClick()
        compose.waitUntil(Jobs.WAIT) {
            // The amount 420 is read back as 42000 minor units in the month's expense total.
            Space.get("/finance?space=$id&month=${java.time.YearMonth.now()}&kind=money").getJSONObject("totals").getLong("expenseMinor") == 42000L
        }
        compose.waitForText("Groceries")
    }

    @Test
    fun aToolCarriesItsGuide() {
        // Timeline › guide → the guide sheet with its intro and steps.
        Cal.account()
        Space.create("Flat")
        Space.open(compose, "Flat", "Timeline")
        compose.waitForTag("guide-button")
        // The last guide button in the tree is taken, the open tool's own, because more than one
        // may be found.
        compose.onAllNodesWithTag("guide-button").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitForText("The timeline lists everything dated in this space, day by day from today: events, tasks, savings goals and trips.")
        compose.waitForText("If a card is a proposal, answer Yes, Maybe or No; the faces under each answer show who chose it.")
    }

    @Test
    fun theSearchSheetCarriesItsGuide() {
        // The header's search › guide → the search guide.
        Cal.account()
        Space.create("Flat")
        Space.open(compose, "Flat")
        compose.onNode(hasContentDescription("Search") and hasClickAction()).performClick()
        compose.waitForTag("guide-button")
        compose.onAllNodesWithTag("guide-button").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitForText("Search finds anything in this space by its words: notes, tasks, savings goals, wishes, lists, trips and money entries.")
    }

    @Test
    fun aNoteIsWrittenOnADay() {
        // Notes › "+" › a title → a shared note on the day, in the space's notes.
        Cal.account()
        val id = Space.create("Flat")
        Space.open(compose, "Flat")
        compose.tap("+")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Dinner")
        compose.lastButton("Save").performClick()
        // Notes come from the space endpoint with only the space query.
        compose.waitUntil(Jobs.WAIT) { Space.get("?space=$id").getJSONArray("notes").length() == 1 }
        compose.waitForText("Dinner")
    }

    private fun seed(id: String) {
        // The seed's dates are set from today: the dinner falls three days ahead.
        val on = java.time.LocalDate.now().plusDays(3)
        val (g1, t1, n1) = List(3) { java.util.UUID.randomUUID().toString() }
        // The goal's target of 100000 minor units is 1000 in whole units.
        Space.send(id, """{"action":"goal.save","id":"$g1","version":0,"title":"Sofa","targetMinor":100000}""")
        // The task falls due on on minus 5 days, two days before today, which makes it overdue.
        Space.send(id, """{"action":"task.save","id":"$t1","version":0,"title":"Pay rent","dueOn":"${on.minusDays(5)}"}""")
        // Three saves make three items; the activity test counts them as three activities.
        Space.send(id, """{"action":"note.save","id":"$n1","version":0,"title":"Dinner","body":"","startsOn":"$on","endsOn":"$on"}""")
    }

    @Test
    fun theOverviewAndTimelineShowTheSpace() {
        // A goal, an overdue task and a coming dinner in the overview and timeline;
        // Create on a birthday's suggestion makes its task and the suggestion goes.
        Cal.account()
        val id = Space.create("Flat")
        seed(id)
        Space.open(compose, "Flat")
        val on = java.time.LocalDate.now().plusDays(4)
        // A birthday note four days ahead is sent after the screen opens, for the summary to offer
        // a suggestion from it.
        Space.send(id, """{"action":"note.save","id":"${java.util.UUID.randomUUID()}","version":0,"title":"Mia","category":"birthday","startsOn":"$on","endsOn":"$on"}""")
        compose.tap("Summary")
        compose.waitForText("Sofa")
        compose.waitUntilAtLeastOneExists(hasText("Pay rent is overdue", substring = true), Jobs.WAIT)
        compose.tap("Timeline")
        compose.waitForText("Dinner")
        compose.tap("Summary")
        // The wait lasts until two Create buttons stand on the summary, and then the last of them
        // is tapped.
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasText("Create") and hasClickAction()).fetchSemanticsNodes().size == 2 }
        compose.lastButton("Create").performClick()
        // After the tap, the suggestions endpoint must list exactly one entry.
        compose.waitUntil(Jobs.WAIT) { Space.get("/suggestions?space=$id").getJSONArray("suggestions").length() == 1 }
    }

    @Test
    fun theActivityFeedTellsWhoDidWhat() {
        // Activity → who created the goal, the task and the dinner, deposited to the goal and reacted.
        Cal.account()
        val id = Space.create("Flat")
        seed(id)
        // Each of the seed's three saves adds one activity.
        assertEquals(3, Space.get("/activity?space=$id").getJSONArray("activities").length())
        val goal = Space.get("/goals?space=$id").getJSONArray("goals").getJSONObject(0).getString("id")
        // The deposit names the goal's server id, read from the goals list.
        Space.send(id, """{"action":"goal.deposit","id":"${java.util.UUID.randomUUID()}","goalId":"$goal","amountMinor":50000,"onDate":"${java.time.LocalDate.now()}"}""")
        Space.send(id, """{"action":"reaction.set","source":"goal","id":"$goal","emoji":"👍","on":true}""")
        Space.open(compose, "Flat", "Activity")
        compose.waitUntilAtLeastOneExists(hasText("created Dinner", substring = true), Jobs.WAIT)
        // Both phrases must be on the feed at the same time before the wait ends.
        compose.waitUntil(Jobs.WAIT) { listOf("deposited", "reacted to").all { compose.onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty() } }
    }

    @Test
    fun aTripIsPlannedTogether() {
        // Trips › New trip › a title → a trip card.
        Cal.account()
        val id = Space.create("Flat")
        Space.open(compose, "Flat", "Trips")
        compose.tap("New trip")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Chiang Mai")
        compose.lastButton("Create").performClick()
        // One trip on the server proves that the form's Create reached it.
        compose.waitUntil(Jobs.WAIT) { Space.get("/trips?space=$id").getJSONArray("trips").length() == 1 }
        compose.waitForText("Chiang Mai")
    }

    @Test
    fun aWishIsKept() {
        // Wishes › New › a name → a wish card.
        Cal.account()
        val id = Space.create("Flat")
        Space.open(compose, "Flat", "Wishes")
        compose.tap("New")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Kayak")
        compose.lastButton("Save").performClick()
        // One wish on the server proves that the form's Save reached it.
        compose.waitUntil(Jobs.WAIT) { Space.get("/wishes?space=$id").getJSONArray("wishes").length() == 1 }
        compose.waitForText("Kayak")
    }

    @Test
    fun aShoppingListIsKept() {
        // List › a list name › an item, ticked → counted as checked.
        Cal.account()
        val id = Space.create("Flat")
        Space.open(compose, "Flat", "List")
        // On the List tool the first editable field takes a new list's name.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Market")
        compose.tap("Add")
        compose.waitForShown("Market")
        // The text field holding Market is excluded, so the click opens the list row and not the
        // field.
        compose.onAllNodes(hasText("Market") and hasClickAction() and !hasSetTextAction())[0].performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Milk")
        compose.tap("Add")
        compose.waitForShown("Milk")
        // The first toggle is the single item's checkbox.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitUntil(Jobs.WAIT) { Space.get("/lists?space=$id").getJSONArray("lists").getJSONObject(0).getInt("checkedCount") == 1 }
    }

    @Test
    fun membersAreInvitedAndManaged() {
        // Members › a friend's handle › Invite → pending; made viewer, then removed.
        val friend = Jobs.account()
        Cal.account()
        val id = Space.create("Family")
        // friendRow returns the friend's member row, or null once the friend has been removed.
        fun friendRow() = Space.get("?space=$id").getJSONArray("members").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("handle") == friend }
        }
        Cal.open(compose)
        // The tab requests are set before Shared is tapped, so the calendar opens that space's
        // members view directly.
        TabRequests.calendarSpace.value = id
        TabRequests.calendarMembers.value = true
        compose.tap("Shared")
        compose.waitForText("Find friend")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(friend)
        compose.tap("Find friend")
        compose.waitForText("@$friend")
        compose.tap("Invite")
        compose.waitUntil(Jobs.WAIT) { friendRow()?.getString("status") == "pending" }
        // The row's text joins the handle and the pending state.
        compose.waitUntilAtLeastOneExists(hasText("@$friend · Pending"), Jobs.WAIT)
        compose.tap("Viewer")
        compose.waitUntil(Jobs.WAIT) { friendRow()?.getString("role") == "viewer" }
        compose.tap("Remove")
        // lastButton takes the confirming Delete of the remove dialog.
        compose.lastButton("Delete").performClick()
        compose.waitUntil(Jobs.WAIT) { friendRow() == null }
    }

    @Test
    fun aCoupleCountsDaysTogether() {
        // A couple space › Notes › Start › a date 100 days ago → 100 days together.
        Cal.account()
        Space.create("Us", "couple")
        Space.open(compose, "Us")
        compose.tap("Start")
        // The start date is 99 days back, and the page counts 100 days, so both the start day and
        // today are counted.
        val start = java.time.LocalDate.now().minusDays(99)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog counts months from 0, hence monthValue - 1.
            updateDate(start.year, start.monthValue - 1, start.dayOfMonth)
            // The positive button confirms the date the way a user would.
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        compose.waitForText("100 days together")
    }

    @Test
    fun aNoteIsMarkedDone() {
        // A note of today › Completed → saved completed.
        Cal.account()
        val id = Space.create("Flat")
        val today = java.time.LocalDate.now()
        Space.send(id, """{"action":"note.save","id":"${java.util.UUID.randomUUID()}","version":0,"title":"Dinner","body":"","startsOn":"$today","endsOn":"$today"}""")
        // optJSONObject gives null while there is no note, and the safe call keeps the wait going.
        fun note() = Space.get("?space=$id").getJSONArray("notes").optJSONObject(0)
        Space.open(compose, "Flat")
        compose.tap("Dinner")
        compose.tap("Completed")
        compose.waitUntil(Jobs.WAIT) { note()?.optString("status") == "completed" }
    }

    @Test
    fun aWishBecomesAPlan() {
        // A wish › Plan › Task › Create plan → a task of the space, linked from the wish.
        Cal.account()
        val id = Space.create("Flat")
        Space.send(id, """{"action":"wish.save","id":"${java.util.UUID.randomUUID()}","version":0,"title":"Kayak","priceMinor":150000}""")
        Space.open(compose, "Flat", "Wishes")
        compose.tap("Plan")
        compose.tap("Task")
        compose.tap("Create plan")
        // The new task takes its title from the wish.
        compose.waitUntil(Jobs.WAIT) { Space.get("/tasks?space=$id").getJSONArray("tasks").optJSONObject(0)?.getString("title") == "Kayak" }
        val wish = Space.get("/wishes?space=$id").getJSONArray("wishes").getJSONObject(0)
        // The wish is marked planned once its plan exists.
        assertEquals("planned", wish.getString("status"))
    }

    @Test
    fun aWishBecomesAShoppingList() {
        // A wish › Plan › List › Create plan → a shopping list of the space, named after the wish.
        Cal.account()
        val id = Space.create("Flat")
        Space.send(id, """{"action":"wish.save","id":"${java.util.UUID.randomUUID()}","version":0,"title":"Kayak"}""")
        Space.open(compose, "Flat", "Wishes")
        compose.tap("Plan")
        // The form's List, over the space's List tool.
        compose.lastButton("List").performClick()
        compose.waitForShown("Shopping plan")
        compose.tap("Create plan")
        // The new shopping list is named after the wish.
        compose.waitUntil(Jobs.WAIT) { Space.get("/lists?space=$id").getJSONArray("lists").optJSONObject(0)?.getString("name") == "Kayak" }
    }

    private fun uuid() = java.util.UUID.randomUUID().toString()

    @Test
    fun aNotesHistoryAndItsLatestCopyAreShown() {
        // A note › History → its earlier title; an edit gone stale › Save, Latest → the server's copy, the draft dropped.
        Cal.account()
        val id = Space.create("Flat")
        val (n, today) = uuid() to java.time.LocalDate.now()
        // Each save sends the version it is based on, so the server takes 0 and then 1 in order.
        fun save(v: Int, title: String) =
            Space.send(id, """{"action":"note.save","id":"$n","version":$v,"title":"$title","body":"","startsOn":"$today","endsOn":"$today"}""")
        // After both saves the note reads Supper, with Dinner as an earlier version in its
        // history.
        save(0, "Dinner"); save(1, "Supper")
        Space.open(compose, "Flat")
        compose.tap("Supper")
        compose.tap("History")
        compose.waitForText("Dinner")
        compose.tap("Edit")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Late ")
        // The server moves to version 2 while the editor still holds an edit based on version 1,
        // so the following Save is stale.
        save(2, "Tea")
        compose.lastButton("Save").performClick()
        compose.tap("Latest")
        // Two Latest buttons must show before the last one is tapped to take the server's copy.
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasText("Latest") and hasClickAction()).fetchSemanticsNodes().size == 2 }
        compose.lastButton("Latest").performClick()
        // An empty draft store shows that taking Latest dropped the local edit.
        compose.waitUntil(Jobs.WAIT) { SharedCalendarDrafts.all(Jobs.ctx).isEmpty() }
        compose.waitForText("Tea")
    }

    @Test
    fun aProposalIsAnsweredAndReactedTo() {
        // Timeline › a proposed dinner › Yes, then an emoji → my answer and my reaction, counted.
        Cal.account()
        val (id, n) = Space.create("Flat") to uuid()
        val on = java.time.LocalDate.now().plusDays(2)
        // proposal true makes the note a proposal that members answer.
        Space.send(id, """{"action":"note.save","id":"$n","version":0,"title":"Dinner","body":"","startsOn":"$on","endsOn":"$on","proposal":true}""")
        fun settings() = Space.get("?space=$id&settings=$n")
        Space.open(compose, "Flat", "Timeline")
        compose.tap("Yes")
        // The note's settings view lists the answers; the first one must be yes.
        compose.waitUntil(Jobs.WAIT) { settings().getJSONArray("rsvps").optJSONObject(0)?.getString("answer") == "yes" }
        compose.waitUntilAtLeastOneExists(hasContentDescription("Add emoji") and hasClickAction(), Jobs.WAIT)
        compose.onNode(hasContentDescription("Add emoji") and hasClickAction()).performClick()
        compose.tap("🎉")
        // The chip shows the emoji with its count of one.
        compose.waitForText("🎉 1")
        // mine marks the reaction as the signed-in account's own.
        assertEquals(true, settings().getJSONArray("reactions").getJSONObject(0).getBoolean("mine"))
    }

    @Test
    fun aSearchHitOpensItsNote() {
        // The header's search › "dinn" → the dinner note; tapped → it opens in the editor.
        Cal.account()
        val id = Space.create("Flat")
        seed(id)
        Space.open(compose, "Flat")
        compose.onNode(hasContentDescription("Search") and hasClickAction()).performClick()
        typeLast("dinn")
        // The hit is a clickable node whose text begins with the note's title and a separator.
        val hit = hasText("Dinner ·", substring = true) and hasClickAction()
        compose.waitUntilAtLeastOneExists(hit, Jobs.WAIT)
        compose.onNode(hit).performClick()
        // History appears only in the note editor, which proves the hit opened the note.
        compose.waitForText("History")
    }

    @Test
    fun aTripLinksAGoal() {
        // Trips › a trip › the goal's Add → the trip links the goal.
        Cal.account()
        val (id, t, g) = Triple(Space.create("Flat"), uuid(), uuid())
        val today = java.time.LocalDate.now()
        Space.send(id, """{"action":"trip.save","id":"$t","version":0,"title":"Chiang Mai","startsOn":"$today","endsOn":"$today"}""")
        Space.send(id, """{"action":"goal.save","id":"$g","version":0,"title":"Sofa","targetMinor":100000}""")
        Space.open(compose, "Flat", "Trips")
        compose.tap("Chiang Mai")
        compose.waitForText("Sofa")
        compose.tap("Add")
        // The trip's goalId must equal the goal's id once Add is tapped.
        compose.waitUntil(Jobs.WAIT) { Space.get("/trips?space=$id").getJSONArray("trips").getJSONObject(0).optString("goalId") == g }
        // A Remove button in place of Add shows the link on screen.
        compose.waitForText("Remove")
    }

    /** The bill form's PromptPay payee, then Save. */
    private fun payee() {
        // The payee field is filled in last, and then the form's Save is tapped.
        compose.onNode(hasSetTextAction() and hasText("Receive via PromptPay")).performTextInput("0812345678")
        compose.lastButton("Save").performClick()
    }

    @Test
    fun aBillIsSplit() {
        // Bills › New bill › a title and a line's price → a bill of the space, listed with its total.
        Cal.account()
        val id = Space.create("Flat")
        Space.open(compose, "Flat")
        compose.lastButton("Bills").performClick()
        compose.tap("New bill")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Dinner")
        compose.tap("🍚 Food")
        compose.onNode(hasSetTextAction() and hasText("Line")).performTextInput("Food")
        compose.onNode(hasSetTextAction() and hasText("Price")).performTextInput("300")
        payee()
        // A line priced 300 makes a bill total of 30000 minor units.
        compose.waitUntil(Jobs.WAIT) { Space.bills(id).optJSONObject(0)?.optLong("totalMinor") == 30000L }
        compose.waitForText("Dinner")
    }

    @Test
    fun anExpenseBecomesABill() {
        // Money › an expense › Split → the bill form holds it; saved → a bill tied to the expense.
        Cal.account()
        val (id, m) = Space.create("Flat") to uuid()
        Space.finance(id, """{"action":"money.create","id":"$m","kind":"expense","title":"Groceries","amountMinor":42000,"date":"${java.time.LocalDate.now()}","category":"food"}""")
        Space.open(compose, "Flat")
        compose.lastButton("Money").performClick()
        compose.tap("Groceries")
        compose.tap("Split")
        // The form's header shows which expense the bill came from.
        compose.waitForText("From expense: Groceries")
        compose.tap("🍚 Food")
        payee()
        compose.waitUntil(Jobs.WAIT) { Space.bills(id).optJSONObject(0)?.optString("moneyId") == m }
        // The bill's total equals the expense's 42000 minor units.
        assertEquals(42000L, Space.bills(id).getJSONObject(0).getLong("totalMinor"))
    }

    /** A bill "Dinner" of 100.00 collected by the signed-in account, shared with [who]: its id. */
    private fun bill(space: String, vararg who: String): String = uuid().also { b ->
        val me = app.renvatia.net.RenvaTiaAuth.userId(Jobs.ctx)!!
        // The signed-in account leads the member list, and each id is quoted for the JSON array.
        val people = (listOf(me) + who).joinToString(",") { "\"$it\"" }
        // One line of 10000 minor units is shared by everyone in people, and recordExpense false
        // adds no ledger entry.
        Space.finance(space, """{"action":"bill.create","id":"$b","title":"Dinner","date":"${java.time.LocalDate.now()}","note":"","promptpay":"0812345678",
            "members":[$people],"items":[{"label":"Food","amountMinor":10000,"memberIds":[$people]}],"recordExpense":false}""")
    }

    @Test
    fun aMemberPaysAndClaimsTheirShare() {
        // A friend's bill › PromptPay → the QR of my share; Claim → my payment waits for the collector.
        val friend = Jobs.account()
        Cal.account()
        val id = Space.create("Flat")
        Space.invite(id, friend)
        // The friend's user id comes from the friend lookup, so the bill is split between the
        // owner and the friend.
        val b = bill(id, Space.get("/friend?handle=$friend").getJSONObject("person").getString("userId"))
        Jobs.signOut(); Jobs.signIn(friend)
        // The friend accepts by command, which is quicker than going through the screens.
        Space.send(id, """{"action":"invite.accept"}""")
        Space.open(compose, "Flat")
        compose.lastButton("Bills").performClick()
        compose.tap("Dinner")
        compose.tap("PromptPay")
        compose.waitUntilAtLeastOneExists(hasText("0812345678 ·", substring = true), Jobs.WAIT)
        compose.tap("Claim")
        compose.lastButton("Claim").performClick()
        // 10000 split between two members makes the friend's share 5000, which stays pending until
        // the collector confirms it.
        compose.waitUntil(Jobs.WAIT) { Space.get("/bill?bill=$b").getJSONObject("me").getLong("pendingMinor") == 5000L }
    }

    @Test
    fun aReceiptOpensFullScreen() {
        // A bill › its receipt → the photo full screen; Close → back to the bill.
        Cal.account()
        val id = Space.create("Flat")
        val b = bill(id)
        // A 1 by 1 bitmap is compressed to PNG bytes to stand as the receipt photo.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        runBlocking {
            // The upload returns the file's id, which setReceipt then ties to the bill.
            val file = ApiClient.postFile(Jobs.ctx, "/api/calendar/spaces/finance/receipt", "receipt", "r.png", "image/png", png.toByteArray(), mapOf("spaceId" to id))
            SharedFinanceApi.setReceipt(Jobs.ctx, id, b, file.getString("fileId"))
        }
        Space.open(compose, "Flat")
        compose.lastButton("Bills").performClick()
        compose.tap("Dinner")
        compose.waitForTag("receipt")
        // The tag sits inside a merged node, so it is looked for in the unmerged tree.
        compose.onNode(hasTestTag("receipt"), useUnmergedTree = true).performClick()
        compose.waitUntilAtLeastOneExists(hasContentDescription("Receipt photo"), Jobs.WAIT)
        compose.tap("Close")
        // The test passes only once the full-screen photo is gone.
        compose.waitUntilDoesNotExist(hasContentDescription("Receipt photo"), Jobs.WAIT)
    }
}
