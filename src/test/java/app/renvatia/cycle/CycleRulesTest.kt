/*
 * The rules the cycle's jobs rest on, as the app reads them from the server replacement: the
 * forecast from the logged periods (and its rows in the calendar's month), the pill pack's place
 * and streak, and the checks on LARC records and logged days.
 */
package app.renvatia.cycle

import app.renvatia.Jobs
import app.renvatia.calendar.Cal
import app.renvatia.net.CalendarApi
import app.renvatia.net.CycleApi
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CycleRulesTest {
    @After fun end() = Jobs.signOut()

    private val ctx get() = Jobs.ctx
    private val t = LocalDate.now()

    private fun state() = runBlocking { CycleApi.state(ctx) }
    private fun log(vararg daysAgo: Long) = daysAgo.forEach {
        runBlocking { CycleApi.saveDay(ctx, CycleApi.Day(t.minusDays(it).toString(), 3, null, emptyList(), null, " ")) }
    }
    private fun fails(block: suspend () -> Unit) = assertTrue(runCatching { runBlocking { block() } }.isFailure)

    @Test fun theForecastFollowsTheLoggedPeriods() {
        Cal.account()
        assertNull(state().forecast.nextStart)
        // One skipped day keeps a period going: 5, 3 and 4 days, starting 30 and 28 days apart.
        log(70, 69, 67, 66, 40, 39, 38, 12, 11, 10, 9)
        val f = state().forecast
        assertEquals(listOf(5, 3, 4), f.periods.map { it.days })
        assertEquals(listOf(29, 4, 1), listOf(f.avgCycle, f.avgPeriod, f.variation))
        assertEquals(listOf(t.plusDays(17), t.plusDays(20), t.plusDays(3), t.minusDays(2), t.plusDays(4)).map { it.toString() },
            listOf(f.nextStart, f.nextEnd, f.ovulation, f.fertileFrom, f.fertileTo))
        assertEquals(listOf(13, 17), listOf(f.cycleDay, f.daysUntilNext))
        assertFalse(f.onPeriod)
        // A blank note is sent as none.
        assertNull(state().days.first().note)
        // The calendar's month shows the forecast period as predicted cycle rows.
        val next = t.plusDays(17)
        val row = runBlocking { CalendarApi.month(ctx, YearMonth.from(next).toString(), null) }.activities
            .first { it.type == "cycle" && it.date == next.toString() }
        assertTrue(row.meta.getBoolean("predicted"))
        // Logging yesterday puts the last period back on; deleting it takes it off again.
        log(1)
        assertTrue(state().forecast.onPeriod)
        runBlocking { CycleApi.deleteDay(ctx, t.minusDays(1).toString()) }
        assertFalse(state().forecast.onPeriod)
    }

    @Test fun aPillStreakCountsTakenActiveDaysBackFromToday() {
        Cal.account()
        // A 3 + 2 pack from six days ago: today is the second day of the second pack.
        runBlocking { CycleApi.savePill(ctx, t.minusDays(6).toString(), 3, 2, "08:00") }
        fun take(daysAgo: Long, taken: Boolean = true) = runBlocking { CycleApi.takePill(ctx, t.minusDays(daysAgo).toString(), taken) }
        listOf(5L, 4L, 1L).forEach { take(it) }
        var p = state().pill!!
        // Today is still open: the streak runs from yesterday over the two placebo days.
        assertEquals(CycleApi.PillToday(2, true, 2, 5), p.today)
        assertEquals(3 to false, p.streak to p.takenToday)
        take(0)
        assertEquals(4 to true, state().pill!!.let { it.streak to it.takenToday })
        take(4, false)
        p = state().pill!!
        assertEquals(2, p.streak)
        assertEquals(setOf(t.minusDays(5), t.minusDays(1), t).map { it.toString() }.toSet(), p.taken)
        // Placebo days and days to come are not ticked.
        fails { CycleApi.takePill(ctx, t.minusDays(3).toString(), true) }
        fails { CycleApi.takePill(ctx, t.plusDays(1).toString(), true) }
    }

    @Test fun larcRecordsAndDaysKeepTheirChecks() {
        Cal.account()
        runBlocking { CycleApi.saveLarc(ctx, null, "implant", "$t", "${t.plusYears(3)}", null, "") }
        val id = state().larc.single().id
        // Saving with the id replaces the record.
        runBlocking { CycleApi.saveLarc(ctx, id, "ring", "$t", "${t.plusMonths(1)}", "${t.plusDays(3)}", "left") }
        assertEquals(listOf(CycleApi.Larc(id, "ring", "$t", "${t.plusMonths(1)}", "${t.plusDays(3)}", "left")), state().larc)
        fails { CycleApi.saveLarc(ctx, id, "ring", "$t", "${t.minusDays(1)}", null, null) }
        fails { CycleApi.saveLarc(ctx, null, "pill", "$t", "$t", null, null) }
        fails { CycleApi.saveDay(ctx, CycleApi.Day("${t.plusDays(1)}", 2, null, emptyList(), null, null)) }
        fails { CycleApi.saveDay(ctx, CycleApi.Day("$t", 5, null, emptyList(), null, null)) }
        runBlocking { CycleApi.deleteLarc(ctx, id) }
        assertEquals(emptyList<CycleApi.Larc>(), state().larc)
    }
}
