/*
 * The rules the calendar's jobs rest on: splitting a bill in satang, a bill draft's receipt total
 * and its checks, a month's spending figures against the daily budget, countdown wording, and
 * writes queued offline showing in the lists they belong to.
 */
package app.renvatia.calendar

import app.renvatia.Jobs
import app.renvatia.net.BillSplit
import app.renvatia.net.CalendarApi
import app.renvatia.net.ThingsApi
import app.renvatia.net.WriteOutbox
import app.renvatia.ui.BillDraft
import app.renvatia.ui.BillPersonDraft
import app.renvatia.ui.BillProblem
import app.renvatia.ui.countdownSheetDescribe
import app.renvatia.ui.expenseFigures
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Calls the calendar's rule functions directly, with no screen: BillSplit.split, BillDraft's
 * amounts and checks, expenseFigures, countdownSheetDescribe, and CalendarApi's reads merged with
 * writes waiting in WriteOutbox. All but the last test use fixed dates and need no server; the
 * last signs in, creates data online, queues later writes offline and checks that the lists
 * already show them.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarRulesTest {
    /**
     * Signing out after each test clears the session that only the last test creates.
     */
    @After fun end() = Jobs.signOut()

    /**
     * The id doubles as the name; a paid person gets a fixed paidAt date, an unpaid one null.
     */
    private fun person(id: String, paid: Boolean = false) = ThingsApi.Person(id, id, "blue", if (paid) "2025-01-01" else null)

    @Test fun aBillSplitsInSatangAndKeepsUnnamedLinesApart() {
        // Pizza of 100 is shared by a, b and c; the tip of 20 names x, who is not among the
        // people, so it stays unassigned.
        val r = BillSplit.split(
            listOf(ThingsApi.Line("1", "pizza", 100.0, 1, listOf("a", "b", "c")), ThingsApi.Line("2", "tip", 20.0, 1, listOf("x"))),
            listOf(person("a"), person("b", paid = true), person("c")),
        )
        // 10000 satang over three: the first gets the odd one.
        assertEquals(listOf(3334L, 3333L, 3333L), r.people.map { it.satang })
        // b has paid, so b owes 0; a and c still owe their shares of 33.34 and 33.33.
        assertEquals(listOf(33.34, 0.0, 33.33), r.people.map { it.remaining })
        // The total counts both lines, 100 + 20 = 120, and the tip's 20 is the unassigned part.
        assertEquals(120.0 to 20.0, r.total to r.unassigned)
    }

    @Test fun aDraftSharesTheReceiptTotalAmongThosePaid() {
        // The receipt total is 100; the first person has a typed amount of 10, and the other two
        // are blank and marked paid.
        val d = BillDraft(title = "Dinner", spentOn = "2025-03-01", byPeople = true, receiptTotal = "100",
            people = listOf(BillPersonDraft("Ann"), BillPersonDraft("Bo", paid = true), BillPersonDraft("Cy", paid = true)),
            amounts = listOf("10", "", ""))
        // What is left of the total, 100 - 10 = 90, is split between the two blank paid people, 45
        // each.
        assertEquals(listOf(10.0, 45.0, 45.0), d.computedAmounts())
        assertEquals(null, d.problem())
        // Unpaid amounts above the total leave nothing to share: the lines no longer add up.
        assertEquals(BillProblem.Mismatch, d.copy(amounts = listOf("120", "", "")).problem())
        // A title of only a space counts as missing.
        assertEquals(BillProblem.Title, d.copy(title = " ").problem())
        // February 30 is no real date, so the draft is Invalid.
        assertEquals(BillProblem.Invalid, d.copy(spentOn = "2025-02-30").problem())
    }

    @Test fun aMonthsDaysAreOverUnderOrWithoutSpending() {
        // Each expense's id is built from its day and amount, and its date is padded to two
        // digits.
        fun e(day: Int, amount: Double) = CalendarApi.Expense("e$day$amount", "2025-03-%02d".format(day), null, amount, null, null)
        val list = listOf(e(1, 600.0), e(2, 200.0), e(2, 100.0), e(5, 50.0))
        // March up to the 5th against a budget of 500: day 1 (600) is over, days 2 (300) and 5
        // (50) are under, and days 3 and 4 have no spending.
        val f = expenseFigures(list, null, YearMonth.of(2025, 3), LocalDate.of(2025, 3, 5), 500, 1000.0)
        assertEquals(listOf(1, 2, 2), listOf(f.over, f.under, f.noSpend))
        // 950 spent over the 5 days counted so far gives 190 a day.
        assertEquals(950.0 / 5, f.avg, 0.001)
        // -50 is the 950 spent less the final argument, 1000.
        assertEquals(-50.0, f.diff!!, 0.001)
        // A past month counts all its days, a future one none; without a budget no day is over or under.
        assertEquals(31, expenseFigures(list, null, YearMonth.of(2025, 3), LocalDate.of(2025, 6, 1), 0, 0.0).let { it.effDays + it.over + it.under })
        // On January 1 March has not begun, so no day counts and there is no difference.
        assertEquals(0 to null, expenseFigures(list, null, YearMonth.of(2025, 3), LocalDate.of(2025, 1, 1), 500, 0.0).let { it.effDays to it.diff })
    }

    @Test fun countdownsSayDaysLeftOrDaysSince() {
        val today = LocalDate.of(2025, 3, 10)
        fun dc(type: String, anchor: String, end: String? = null) = CalendarApi.DateCalc("1", "x", null, type, anchor, end, null)
        // From the 10th to the 15th is 5 days left, and an anchor on today itself reads Today.
        assertEquals("5 days left", countdownSheetDescribe(Jobs.ctx, today, dc("until", "2025-03-15")))
        assertEquals("Today", countdownSheetDescribe(Jobs.ctx, today, dc("until", "2025-03-10")))
        // From the 1st to the 10th is 9 days.
        assertEquals("9 days ago", countdownSheetDescribe(Jobs.ctx, today, dc("since", "2025-03-01")))
        // A "since" that ended stops counting at its end.
        assertEquals("4 days ago", countdownSheetDescribe(Jobs.ctx, today, dc("since", "2025-03-01", "2025-03-05")))
    }

    @Test fun writesQueuedOfflineShowInTheirLists() = runBlocking {
        Jobs.signIn(Jobs.account())
        val ctx = Jobs.ctx
        // These three are created online first, so the queued writes below refer to real server
        // ids.
        val item = CalendarApi.addChecklist(ctx, "Walk", true, "2025-03-01")
        val kept = CalendarApi.addExpense(ctx, "2025-03-02", 40.0, null, "tea", null, null)
        val gone = CalendarApi.addExpense(ctx, "2025-03-02", 60.0, null, "cake", null, null)
        // The first argument is each queued write's key; the tick is queued for March 3 only.
        WriteOutbox.add(ctx, "tick:${item.id}:2025-03-03", "PATCH", "/api/checklist", JSONObject().put("itemId", item.id).put("date", "2025-03-03").put("done", true))
        WriteOutbox.add(ctx, "expense-put:${kept.id}", "PUT", "/api/expenses/${kept.id}", CalendarApi.expenseBody("2025-03-02", 45.0, null, "tea", null))
        WriteOutbox.add(ctx, "expense-del:${gone.id}", "DELETE", "/api/expenses/${gone.id}", JSONObject())
        WriteOutbox.add(ctx, "expense:c9", "POST", "/api/expenses", CalendarApi.expenseBody("2025-04-01", 9.0, null, "next month", null))
        // The second part of the result is the set of ticked ids: the queued tick shows on March 3
        // and not on March 4.
        assertEquals(setOf(item.id), CalendarApi.checklistDay(ctx, "2025-03-03").second)
        assertEquals(emptySet<String>(), CalendarApi.checklistDay(ctx, "2025-03-04").second)
        // The queued PUT raises the tea expense from 40 to 45 and the queued DELETE hides the
        // cake, so March lists only the tea at 45.
        assertEquals(listOf(kept.id to 45.0), CalendarApi.expenses(ctx, "2025-03").map { it.id to it.amount })
        // The queued POST has no server id yet and is listed under local:c9, which carries the
        // client id from its key.
        assertEquals(listOf("local:c9"), CalendarApi.expenses(ctx, "2025-04").map { it.id })
    }
}
