/*
 * The calendar's day jobs (CAL-1 to CAL-7 of the job list) from MainActivity against the server
 * replacement: the month grid, a day's list, quick add, day notes and posts, the daily checklist
 * and countdowns.
 */
package app.renvatia.calendar

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.field
import app.renvatia.Jobs.waitForText
import app.renvatia.calendar.Cal.waitForTag
import app.renvatia.net.CalendarApi
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CalendarJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun end() = Jobs.signOut()

    private val ctx get() = Jobs.ctx

    @Test
    fun monthGridShowsSpendAndHolidays() {
        // CAL-1: New Year's Day (a holiday) with 350 spent; the grid shows the amount, the day the holiday.
        Cal.account()
        val day = LocalDate.now().plusYears(1).withDayOfYear(1)
        Cal.api("POST", "/api/expenses", """{"spentOn":"$day","amount":350,"note":"lunch"}""")
        Cal.open(compose, day)
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("calendar-expense-$day").and(hasText("350"))).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForText("Holiday · New Year's Day")
        compose.onNodeWithTag("calendar-month").assertTextEquals("January ${day.year}")
        compose.onNodeWithContentDescription("‹").performClick()
        compose.onNodeWithTag("calendar-month").assertTextEquals("December ${day.year - 1}")
    }

    @Test
    fun aDayListOpensItsNoteAndCountsItsChecklist() {
        // CAL-2: a day with a note and a daily item; its list shows the note and the chip 0/1.
        Cal.account()
        val day = LocalDate.now()
        Cal.api("PUT", "/api/day-notes/$day", """{"content":"# Dentist at **9**"}""")
        Cal.api("POST", "/api/checklist", """{"label":"Walk","repeatKind":"daily","startsOn":"$day"}""")
        Cal.open(compose, day)
        compose.waitForText("Dentist at 9")
        compose.waitForText("0/1")
        compose.button("Dentist at 9").performClick()
        compose.waitForText("# Dentist at **9**")
    }

    @Test
    fun longPressingADayQuickAddsANote() {
        // CAL-3: hold a day, pick Notes on the ring: the note sheet opens on that day.
        Cal.account()
        val day = LocalDate.now()
        Cal.open(compose, day)
        compose.waitForTag("calendar-expense-$day")
        compose.onNode(hasText("${day.dayOfMonth}"), useUnmergedTree = true).performTouchInput { longClick() }
        compose.button("Notes").performClick()
        compose.waitForText("Write")
        compose.field(1).performTextInput("From the ring")
        compose.button("Save").performClick()
        compose.waitUntil(10_000) { runBlocking { CalendarApi.dayNote(ctx, day.toString()) } == "From the ring" }
    }
}
