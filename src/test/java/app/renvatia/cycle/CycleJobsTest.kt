/*
 * The cycle's jobs from MainActivity against the server
 * replacement: the forecast and history from a calendar row, logging a day, the pill pack, LARC
 * records and the reminder settings.
 */
package app.renvatia.cycle

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.waitForText
import app.renvatia.calendar.Cal
import app.renvatia.net.CycleApi
import app.renvatia.tablet.MainActivity
import app.renvatia.ui.TabRequests
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CycleJobsTest {
    /**
     * The rule launches no activity, so each test can set up the account and TabRequests first and
     * then start MainActivity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    fun end() = Jobs.signOut()

    /**
     * JUnit makes a fresh instance for each test, so each test reads the date once and compares
     * every expected date with that one value.
     */
    private val today = LocalDate.now()

    /**
     * Blocks on the suspend call so assertions and waitUntil lambdas can read the server's cycle
     * state directly.
     */
    private fun state() = runBlocking { CycleApi.state(Jobs.ctx) }

    /** MainActivity › Calendar, opened on the cycle as a notice's "calendar:cycle" does. */
    private fun openCycle(page: String? = null) {
        // Set before the launch; waiting for "Average cycle" then shows the Calendar opened on the
        // cycle tool.
        TabRequests.calendarTool = "cycle"
        ActivityScenario.launch(MainActivity::class.java)
        // "More" appears once the main screen is up, so the Calendar button can be tapped.
        compose.waitForText("More")
        compose.button("Calendar").performClick()
        compose.waitForText("Average cycle")
        // The tests below pass "Pill", where the pill pack, LARC records and reminder steps are
        // found.
        if (page != null) compose.button(page).performClick()
    }

    @Test
    fun todaysCalendarRowOpensTheForecastAndHistory() {
        // Two 5-day periods 28 days apart; today falls in the fertile window.
        Cal.account()
        // Days 0 to 4 from each start, at flow 2, with the other fields empty.
        for (start in listOf(today.minusDays(40), today.minusDays(12))) for (i in 0L..4L)
            runBlocking { CycleApi.saveDay(Jobs.ctx, CycleApi.Day(start.plusDays(i).toString(), 2, null, emptyList(), null, null)) }
        Cal.open(compose, today)
        compose.waitForText("Fertile")
        compose.button("Fertile").performClick()
        // Day 1 is today minus 12, so today is cycle day 13; the next start is 28 days after that
        // day, at today plus 16.
        compose.waitForText("Next period in 16 days")
        compose.waitForText("Cycle day 13")
        compose.button("History").performClick()
        // The history row shows the 5-day length and the 28-day gap between the two starts.
        compose.waitForText("5 days · ↻ 28 days")
    }

    @Test
    fun loggingTodayStartsAPeriod() {
        // Flow 4, cramps, tired and a note for today → day 1 of a period.
        Cal.account()
        openCycle()
        compose.button("Start").performClick()
        compose.button("Heavy").performClick()
        compose.button("Cramps").performClick()
        compose.button("Tired").performClick()
        // The note field is taken to be the last editable field on screen, at index count minus
        // one.
        compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput("heavy")
        compose.button("Save").performClick()
        compose.waitForText("Day 1")
        // Heavy is saved as flow 4 and Cramps as "cramps" in the list, with "tired", the note
        // "heavy" and 0 in the second field.
        assertEquals(listOf(CycleApi.Day(today.toString(), 4, 0, listOf("cramps"), "tired", "heavy")), state().days)
    }

    @Test
    fun aPillPackIsSetTickedAndRemoved() {
        // A 24/4 pack from today with the 21:00 reminder; today ticked, then the pack removed.
        Cal.account()
        openCycle("Pill")
        compose.button("Set up pill").performClick()
        compose.button("24/4").performClick()
        compose.button("Save").performClick()
        // Today is the first of the 24/4 pack's 24 active days.
        compose.waitForText("1 / 24")
        // No day is ticked yet; 21:00 is set without being chosen here.
        compose.waitForText("0 day streak · 21:00")
        // The checkbox is found as the toggle whose sibling reads "Taken".
        compose.onNode(isToggleable().and(hasAnySibling(hasText("Taken")))).performClick()
        compose.waitForText("1 day streak · 21:00")
        assertEquals(setOf(today.toString()), state().pill?.taken)
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.button("Delete").performClick()
        // The pack's card goes away on delete, and the server then has no pill.
        compose.waitUntilDoesNotExist(hasText("1 day streak · 21:00"), Jobs.WAIT)
        assertNull(state().pill)
    }

    @Test
    fun aLarcRecordCountsDownIsEditedAndDeleted() {
        // A copper IUD from today (ten years), changed to an implant (three), then deleted.
        Cal.account()
        openCycle("Pill")
        compose.onNodeWithContentDescription("LARC").performClick()
        compose.button("Copper IUD").performClick()
        compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput("clinic")
        compose.button("Save").performClick()
        // ChronoUnit counts the real days in 120 months, so the number follows month lengths.
        compose.waitForText("${ChronoUnit.DAYS.between(today, today.plusMonths(120))} days left")
        compose.button("Copper IUD").performClick()
        compose.button("Implant").performClick()
        compose.button("Save").performClick()
        compose.waitForText("${ChronoUnit.DAYS.between(today, today.plusMonths(36))} days left")
        // Changing the kind keeps the note.
        assertEquals(listOf("implant" to "clinic"), state().larc.map { it.kind to it.note })
        compose.button("Implant").performClick()
        compose.button("Delete").performClick()
        compose.waitForText("Nothing yet")
        assertEquals(emptyList<CycleApi.Larc>(), state().larc)
    }

    @Test
    fun reminderStepsAreSaved() {
        // One step up on each: 2 → 3 days before a period, 30 → 37 before a LARC expires.
        Cal.account()
        openCycle("Pill")
        compose.waitForText("Days before period")
        // Only the clickable "+" nodes count: index 0 is the period step and index 1 the LARC
        // step.
        compose.onAllNodesWithText("+").filter(hasClickAction())[0].performClick()
        compose.waitUntil(Jobs.WAIT) { state().periodReminderDays == 3 }
        compose.onAllNodesWithText("+").filter(hasClickAction())[1].performClick()
        // One LARC step adds 7 days, 30 to 37, where a period step adds 1.
        compose.waitUntil(Jobs.WAIT) { state().larcReminderDays == 37 }
        // The second change leaves the first setting at 3.
        assertEquals(3, state().periodReminderDays)
    }
}
