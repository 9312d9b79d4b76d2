/*
 * The rules the gym's jobs rest on, through GymApi against the server replacement: the next target
 * of each progression rule, personal records, a move overriding the week plan, the stats range,
 * and refused input.
 */
package app.renvatia.gym

import app.renvatia.Jobs
import app.renvatia.net.ApiClient.ApiException
import app.renvatia.net.GymApi
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives GymApi directly with no UI, blocking on each suspend call. Account setup still goes
 * through Gym.account, which signs in and plans Push.
 */
@RunWith(RobolectricTestRunner::class)
class GymRulesTest {
    /**
     * A getter, so every use reads Jobs.ctx afresh.
     */
    private val ctx get() = Jobs.ctx

    @After
    fun end() = Jobs.signOut()

    /** A routine of one line of [ex] under [rule] after a workout logging [sets] (kg, reps, seconds): its target. */
    private fun targetAfter(rule: String, ex: String, line: GymApi.Item, vararg sets: Triple<Double?, Int?, Int?>): GymApi.Target? = runBlocking {
        // The routine is named after its exercise so that it can be found in the plan again. The
        // line passed in gets that exercise filled in through copy.
        GymApi.saveRoutine(ctx, null, ex, "#0041AA", rule, listOf(line.copy(exercise = ex)))
        val r = GymApi.plan(ctx).routines.first { it.name == ex }
        // Each workout is started two days back.
        val w = GymApi.start(ctx, LocalDate.now().minusDays(2).toString(), r.id, null, null)
        // Every Triple is logged at its own index. Null fields leave that measure out, as timed
        // sets do with weight and reps.
        sets.forEachIndexed { i, (kg, reps, sec) -> GymApi.logSet(ctx, w, ex, ex, i, kg, reps, sec, null) }
        GymApi.finishWorkout(ctx, w)
        // The target is read from the plan after the workout has finished. It is null when the
        // rule gives none.
        GymApi.plan(ctx).routines.first { it.name == ex }.items[0].target
    }

    @Test
    fun eachRuleMovesTheTargetItsWay() {
        Gym.account()
        val fives = GymApi.Item(exercise = "", sets = 2, repsMin = 5, repsMax = 5)
        // Linear: both sets reached 5 reps, so the target becomes 100 + 2.5 = 102.5 for 5 reps,
        // with reason up.
        val up = targetAfter("linear", "Barbell_Squat", fives, Triple(100.0, 5, null), Triple(100.0, 5, null))!!
        assertEquals(Triple(102.5, 5, "up"), Triple(up.weightKg, up.reps, up.reason))
        // Greyskull: one set fell short at 3 of 5 reps, so the target is cut to 90, which is 90%
        // of 100.
        val deload = targetAfter("greyskull", "Barbell_Deadlift", fives, Triple(100.0, 5, null), Triple(100.0, 3, null))!!
        assertEquals(90.0 to "deload", deload.weightKg to deload.reason)
        val range = GymApi.Item(exercise = "", sets = 2, repsMin = 8, repsMax = 12)
        // Double progression over 8–12: the reps (9 and 8) are below the top, so the weight stays
        // at 10 and the rep target becomes 9.
        val reps = targetAfter("double", "Pullups", range, Triple(10.0, 9, null), Triple(10.0, 8, null))!!
        assertEquals(Triple(10.0, 9, "reps_up"), Triple(reps.weightKg, reps.reps, reps.reason))
        // Both sets reached the top of the range (12), so the weight rises by 2.5 to 62.5 and the
        // reps go back to the bottom of the range, 8.
        val top = targetAfter("double", "Barbell_Shrug", range, Triple(60.0, 12, null), Triple(60.0, 12, null))!!
        assertEquals(Triple(62.5, 8, "up2"), Triple(top.weightKg, top.reps, top.reason))
        // Time rule on a 30 s line: sets held for 30 s and 41 s give a new target of 35 s, with
        // reason time_up.
        val held = targetAfter("time", "Plank", GymApi.Item(exercise = "", sets = 2, seconds = 30), Triple(null, null, 30), Triple(null, null, 41))!!
        assertEquals(35 to "time_up", held.seconds to held.reason)
        // The rule "none" produces no target.
        assertNull(targetAfter("none", "Dumbbell_Bicep_Curl", fives, Triple(12.0, 5, null)))
    }

    @Test
    fun aRecordBeatsEveryEarlierSetAndALoggedSetIsReplaced() = runBlocking {
        Gym.account()
        val w = GymApi.start(ctx, LocalDate.now().toString(), null, "Free", null)
        val bench = Gym.BENCH
        // The first set has nothing to beat; 90×5 (105 kg estimated) beats 100×1; 95×3 (104.5) does not.
        assertEquals(false, GymApi.logSet(ctx, w, bench, "Bench", 0, 100.0, 1, null, null))
        assertEquals(true, GymApi.logSet(ctx, w, bench, "Bench", 1, 90.0, 5, null, null))
        assertEquals(false, GymApi.logSet(ctx, w, bench, "Bench", 2, 95.0, 3, null, 8.5))
        // Set 2 logged again replaces it, and as 95×4 (107.7) it is a record too.
        GymApi.logSet(ctx, w, bench, "Bench", 2, 95.0, 4, null, null)
        // Logging index 2 again replaced that set instead of adding one: three sets remain, with
        // reps 1, 5 and 4.
        val sets = GymApi.workout(ctx, w).sets
        assertEquals(listOf(1, 5, 4), sets.map { it.reps })
        // Two records remain: 90×5 and the replacement 95×4. The replaced 95×3 no longer counts.
        assertEquals(2, GymApi.workout(ctx, w).prs)
        // oneRm gives the best estimate and a per-day history. Today's only point is the day's
        // best, 107.7, which is 95 × (1 + 4/30).
        val (best, history) = GymApi.oneRm(ctx, bench)!!
        assertEquals(Triple(107.7, 95.0, 4), Triple(best.kg, best.fromWeight, best.fromReps))
        assertEquals(listOf(LocalDate.now().toString() to 107.7), history)
        // Plank has no logged sets here, so it has no estimate and the result is null.
        assertNull(GymApi.oneRm(ctx, "Plank"))
    }

    @Test
    fun aMovedDayOverridesTheWeekUntilHandedBack() = runBlocking {
        val push = Gym.account()
        val day = LocalDate.now().plusWeeks(1)
        // One week ahead falls on the same weekday, so the week plan gives Push and the day is not
        // moved.
        assertEquals(push to false, GymApi.day(ctx, day.toString()).let { it.routine?.id to it.moved })
        GymApi.moveDay(ctx, day, null, false)
        // Moving the day to no routine leaves it with no routine and marked as moved.
        assertEquals(null to true, GymApi.day(ctx, day.toString()).let { it.routine?.id to it.moved })
        GymApi.moveDay(ctx, day, null, true)
        // With the last flag set to true the move is handed back, and the week plan's Push applies
        // again.
        assertEquals(push to false, GymApi.day(ctx, day.toString()).let { it.routine?.id to it.moved })
    }

    @Test
    fun statsCountTheRangeAndBadInputIsRefused() = runBlocking {
        val push = Gym.account()
        // This workout is dated 40 days ago and holds one set of 50×10 = 500 kg. It is never
        // finished, yet the year stats below count it.
        val old = GymApi.start(ctx, LocalDate.now().minusDays(40).toString(), push, null, null)
        GymApi.logSet(ctx, old, Gym.BENCH, "Bench", 0, 50.0, 10, null, null)
        Gym.finished(push, 100.0 to 5)
        // The month range holds only the week-old 100×5 workout: 1 workout and 500 kg. The
        // 40-day-old workout falls outside it.
        assertEquals(1 to 500L, GymApi.stats(ctx, "month").let { it.workouts to it.volume })
        val year = GymApi.stats(ctx, "year")
        // The year range holds both workouts: 2 workouts and 500 + 500 = 1000 kg.
        assertEquals(2 to 1000L, year.workouts to year.volume)
        // Across the two bench sets, chest scores 2.0 while shoulders and triceps score 1.0 each,
        // half of chest's weight.
        assertEquals(mapOf("chest" to 2.0, "shoulders" to 1.0, "triceps" to 1.0), year.muscles)
        // An unknown range, a negative weight and a set with no reps are each answered with HTTP
        // 400, read from ApiException.status. runBlocking is nested because the lambda passed to
        // assertThrows is not a suspend function.
        assertEquals(400, assertThrows(ApiException::class.java) { runBlocking { GymApi.stats(ctx, "decade") } }.status)
        assertEquals(400, assertThrows(ApiException::class.java) { runBlocking { GymApi.setWeight(ctx, LocalDate.now(), -3.0) } }.status)
        assertEquals(400, assertThrows(ApiException::class.java) { runBlocking { GymApi.logSet(ctx, old, Gym.BENCH, "Bench", 1, 50.0, null, null, null) } }.status)
    }
}
