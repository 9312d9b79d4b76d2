/*
 * The calendar's day jobs from MainActivity against the server
 * replacement: the month grid, a day's list, quick add, day notes and posts, the daily checklist
 * and countdowns.
 */
package app.renvatia.calendar

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.field
import app.renvatia.Jobs.waitForText
import app.renvatia.Jobs.waitForTag
import app.renvatia.calendar.Cal.lastButton
import app.renvatia.net.CalendarApi
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs the calendar's day features through MainActivity with a fresh signed-in account per test.
 * Each test seeds notes, expenses, checklist items or countdowns through Cal.api before Cal.open
 * launches the activity on a chosen day or a Daily tool. Results are checked on screen with the
 * Jobs and Cal wait helpers, and where a save matters, by reading the data back through Cal.api or
 * CalendarApi. Dates come from LocalDate.now, so expectations such as days left are counted from
 * the day of the run.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CalendarJobsTest {
    /**
     * No activity starts with the rule; Cal.open launches it after seeding and after setting the
     * day to open on.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Signing out after each test keeps the next test starting from a signed-out state.
     */
    @After
    fun end() = Jobs.signOut()

    /**
     * A getter, so each use reads the same shared context the API helpers use.
     */
    private val ctx get() = Jobs.ctx

    @Test
    fun monthGridShowsSpendAndHolidays() {
        // New Year's Day (a holiday) with 350 spent; the grid shows the amount, the day the holiday.
        Cal.account()
        // Always January 1 of next year, a holiday with a known name: a run on 2025-06-10 gives
        // 2026-01-01.
        val day = LocalDate.now().plusYears(1).withDayOfYear(1)
        Cal.api("POST", "/api/expenses", """{"spentOn":"$day","amount":350,"note":"lunch"}""")
        // Passing the day makes the grid open on that day's month, January, not on the current
        // month.
        Cal.open(compose, day)
        // The spend must appear inside that date's own cell, found by its date tag, not anywhere
        // on screen.
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasTestTag("calendar-expense-$day").and(hasText("350"))).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForText("Holiday · New Year's Day")
        compose.onNodeWithTag("calendar-month").assertTextEquals("January ${day.year}")
        // ‹ steps back one month and crosses the year: January 2026 becomes December 2025.
        compose.onNodeWithContentDescription("‹").performClick()
        compose.onNodeWithTag("calendar-month").assertTextEquals("December ${day.year - 1}")
    }

    @Test
    fun aDayListOpensItsNoteAndCountsItsChecklist() {
        // A day with a note and a daily item; its list shows the note and the chip 0/1.
        Cal.account()
        val day = LocalDate.now()
        // The note is Markdown: the day list shows the rendered text Dentist at 9, while opening
        // the note shows the raw source checked below.
        Cal.api("PUT", "/api/day-notes/$day", """{"content":"# Dentist at **9**"}""")
        Cal.api("POST", "/api/checklist", """{"label":"Walk","repeatKind":"daily","startsOn":"$day"}""")
        Cal.open(compose, day)
        compose.waitForText("Dentist at 9")
        // 0/1 means none of the day's one daily item is ticked yet.
        compose.waitForText("0/1")
        compose.button("Dentist at 9").performClick()
        compose.waitForText("# Dentist at **9**")
    }

    @Test
    fun longPressingADayQuickAddsANote() {
        // Hold a day, pick Notes on the ring: the note sheet opens on that day; Life count
        // on the ring counts from today, not from the held day.
        Cal.account()
        val day = LocalDate.now().plusDays(3)
        // A countdown anchored three days ahead, used by the Life count step at the end.
        Cal.api("POST", "/api/date-calc", """{"name":"Trip","type":"until","anchorDate":"$day"}""")
        Cal.open(compose, day)
        // Waiting for the day's cell tag shows the grid is drawn before the long press.
        compose.waitForTag("calendar-expense-$day")
        // The day number is searched in the unmerged tree because its text sits inside a merged
        // cell.
        compose.onNode(hasText("${day.dayOfMonth}"), useUnmergedTree = true).performTouchInput { longClick() }
        compose.button("Notes").performClick()
        compose.waitForText("Write")
        // The note body is the second editable field; in the Notes screen the first takes posts,
        // as the test below also shows.
        compose.field(1).performTextInput("From the ring")
        compose.button("Save").performClick()
        // Polls the note stored for the held day, which shows the sheet saved to that date and not
        // to today.
        compose.waitUntil(Jobs.WAIT) { runBlocking { CalendarApi.dayNote(ctx, day.toString()) } == "From the ring" }
        compose.onNode(hasText("${day.dayOfMonth}"), useUnmergedTree = true).performTouchInput { longClick() }
        // lastButton picks the newest Life count button, the one on the ring.
        compose.lastButton("Life count").performClick()
        // From today to an anchor three days ahead is three days left, even though the ring was
        // opened from the anchor day itself.
        compose.waitForText("3 days left")
    }

    @Test
    fun aNoteSpansDaysAndPostsComeAndGo() {
        // Daily › Notes: a note over two days is saved; a short post is listed, then deleted.
        Cal.account()
        val day = LocalDate.now()
        Cal.open(compose, group = "Daily", tool = "Notes")
        compose.waitForText("Write")
        compose.field(1).performTextInput("Conference")
        // Several days stretches the note one day further, so a note started on 2025-03-10 ends on
        // 2025-03-11.
        compose.button("Several days").performClick()
        compose.button("Save").performClick()
        compose.waitForText("Recent notes")
        // The note is read by its start date, today, and must hold both the text and the next day
        // as endDate.
        val note = Cal.api("GET", "/api/day-notes/$day").getJSONObject("note")
        assertEquals("Conference" to day.plusDays(1).toString(), note.getString("content") to note.getString("endDate"))
        compose.field(0).performTextInput("Coffee with Ann")
        compose.button("Post").performClick()
        // The post's Delete icon appears only once the post is listed; the button tap after it
        // confirms the delete.
        compose.waitUntilAtLeastOneExists(hasContentDescription("Delete"), Jobs.WAIT)
        compose.onAllNodes(hasContentDescription("Delete"))[0].performClick()
        compose.button("Delete").performClick()
        compose.waitForText("No posts yet")
        // The server must hold no posts, not only an empty list on screen.
        assertEquals(0, Cal.api("GET", "/api/day-posts").getJSONArray("posts").length())
    }

    @Test
    fun theChecklistAddsTicksAndRenames() {
        // Daily › Checklist: add an item, tick it for today, rename it.
        Cal.account()
        val day = LocalDate.now()
        Cal.open(compose, group = "Daily", tool = "Checklist")
        // Once is shown when the checklist's add form has loaded.
        compose.waitForText("Once")
        compose.field(0).performTextInput("Stretch")
        compose.button("Add").performClick()
        compose.waitForTag("checklist-Stretch")
        // The toggle is searched among the children of that item's own row, so the tick lands on
        // Stretch.
        compose.onNode(hasTestTag("checklist-Stretch")).onChildren().filterToOne(isToggleable()).performClick()
        // The done list for today must hold one entry, the tick just made.
        compose.waitUntil(Jobs.WAIT) { Cal.api("GET", "/api/checklist?date=$day").getJSONArray("done").length() == 1 }
        // The Edit icon opens a choice whose own Edit button leads to the rename field.
        compose.onAllNodes(hasContentDescription("Edit"))[0].performClick()
        compose.button("Edit").performClick()
        compose.field(1).performTextReplacement("Stretch well")
        compose.button("Save").performClick()
        // The row's tag follows its label, so the renamed tag appearing shows the rename was
        // applied.
        compose.waitForTag("checklist-Stretch well")
    }

    @Test
    fun aCountdownCountsTheDaysLeft() {
        // Daily › Life count: a countdown two days ahead shows the days left.
        Cal.account()
        Cal.open(compose, group = "Daily", tool = "Life count")
        compose.button("+ Add").performClick()
        compose.waitForText("Countdown")
        compose.field(0).performTextInput("Trip")
        // Each tap moves the date one day on from today, so two taps give a date two days ahead.
        compose.onAllNodes(hasContentDescription("Date +1"))[0].performClick()
        compose.onAllNodes(hasContentDescription("Date +1"))[0].performClick()
        compose.button("Save").performClick()
        compose.waitForText("2 days left")
        // Trip is the account's only countdown, so it is at index 0.
        assertEquals("Trip", Cal.api("GET", "/api/date-calc").getJSONArray("items").getJSONObject(0).getString("name"))
    }
}
