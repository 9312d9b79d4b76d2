/*
 * The rules the shared spaces' jobs rest on: one space seen by its members with their roles, an
 * operation applied once however often it is sent, a stale version refused as a conflict, a
 * withdrawal taken off a goal, and the message each refusal shows.
 */
package app.renvatia.space

import app.renvatia.Jobs
import app.renvatia.net.ApiClient
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedFinanceApi
import app.renvatia.ui.sharedError
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test signs in fresh accounts from Jobs.account() and drives the shared-space endpoints
 * through Space. A refusal is read back both as its HTTP status and as the key that sharedError
 * picks for it.
 */
@RunWith(RobolectricTestRunner::class)
class SpaceRulesTest {
    /**
     * Runs after every test so that the next test's Jobs.signIn starts with no account still
     * signed in.
     */
    @After fun end() = Jobs.signOut()

    /**
     * The block must throw an ApiClient.ApiException. If it returns normally, exceptionOrNull() is
     * null and the cast to a non-null type fails. If it throws another type, the cast fails too.
     * Either way the test errors rather than passing.
     */
    private fun refusal(block: () -> Unit): ApiClient.ApiException =
        runCatching(block).exceptionOrNull() as ApiClient.ApiException

    /** An id of its own: the server keeps every test's rows. */
    private val n = java.util.UUID.randomUUID().toString()

    /**
     * Every text is passed as its own key. The string that comes back therefore names the case
     * sharedError chose for e; for example, a 409 gives "conflict" further down.
     */
    private fun message(e: Exception) = sharedError(e, "conflict", "limit", "exists", "archived", "invalid", "unavailable", "generic", "failed")

    /**
     * A viewer who has not yet accepted the invite is refused. After accepting, the viewer can
     * read but not write. An account never invited gets 404 and an empty space list.
     */
    @Test fun aViewerReadsButCannotWriteAndAnOutsiderSeesNothing() {
        val viewer = Jobs.account()
        val outsider = Jobs.account()
        Jobs.signIn(Jobs.account())
        val id = Space.create("Club")
        Space.invite(id, viewer, "viewer")
        // The owner writes a note at version 0 so that the viewer has something to read later.
        Space.send(id, """{"action":"note.save","id":"n1-$n","version":0,"title":"Meet","body":"","startsOn":"2030-01-02","endsOn":"2030-01-02"}""")
        Jobs.signOut(); Jobs.signIn(viewer)
        // Before invite.accept, the viewer's read fails, and sharedError maps that failure to
        // "unavailable".
        assertEquals("unavailable", message(refusal { Space.get("/tasks?space=$id") }))
        Space.send(id, """{"action":"invite.accept"}""")
        assertEquals("Meet", runBlocking { SharedCalendarApi.read(Jobs.ctx, id) }.notes.single().title)
        // The "viewer" role given at invite time lets this account read but not save a goal, so
        // the write gets 403.
        assertEquals(403, refusal { Space.send(id, """{"action":"goal.save","id":"g-$n","version":0,"title":"x","targetMinor":5}""") }.status)
        Jobs.signOut(); Jobs.signIn(outsider)
        // The outsider is told 404, not 403: to them the space does not exist.
        assertEquals(404, refusal { Space.get("?space=$id") }.status)
        assertTrue(Space.get("").getJSONArray("spaces").length() == 0)
    }

    @Test fun anOperationIsAppliedOnceAndAStaleVersionIsAConflict() {
        Jobs.signIn(Jobs.account())
        val id = Space.create("Trip")
        val task = """{"action":"task.save","id":"t1-$n","version":0,"title":"Pack"}"""
        // Both sends carry the same op key "op-1", so the second is a replay and is applied at
        // most once. The single task counted below shows this.
        Space.send(id, task, op = "op-1")
        Space.send(id, task, op = "op-1")
        assertEquals(1, Space.get("/tasks?space=$id").getJSONArray("tasks").length())
        // Someone else's change went first: the same version again is refused.
        val e = refusal { Space.send(id, task) }
        assertEquals(409, e.status)
        assertEquals("conflict", message(e))
    }

    /**
     * Worked numbers for the asserts: 40000 in and 10000 out leaves 30000 saved. 30000 of the
     * 100000 target is 30.0 %. The 70000 still missing, spread over the 10 days left, is 7000 a
     * day.
     */
    @Test fun aWithdrawalLowersAGoalAndTheDailyShareFollows() {
        Jobs.signIn(Jobs.account())
        val id = Space.create("Us", "couple")
        val on = java.time.LocalDate.now().plusDays(10)
        Space.send(id, """{"action":"goal.save","id":"g1-$n","version":0,"title":"Sofa","targetMinor":100000,"targetOn":"$on"}""")
        Space.send(id, SharedCalendarApi.deposit("g1-$n", 40000, on.toString(), "", false).toString())
        // The negative amount is the withdrawal that lowers the saved total.
        Space.send(id, SharedCalendarApi.deposit("g1-$n", -10000, on.toString(), "", false).toString())
        val goal = runBlocking { SharedCalendarApi.goals(Jobs.ctx, id) }.single()
        assertEquals(30000L, goal.savedMinor)
        assertEquals(30.0, goal.percent, 0.01)
        assertEquals(7000L, goal.perDayMinor)
    }

    /**
     * Allocations: Food 10001 split two ways gives me 5001 and the friend 5000, and Wine 5000 goes
     * to the friend alone. That makes 5001 and 10000. The friend's claim of 4000 then leaves 6000.
     */
    @Test fun aBillSharesEachLineAndAClaimLowersWhatIsLeft() {
        val friend = Jobs.account()
        Jobs.signIn(Jobs.account())
        val id = Space.create("Flat")
        Space.invite(id, friend)
        val who = Space.get("/friend?handle=$friend").getJSONObject("person").getString("userId")
        val me = app.renvatia.net.RenvaTiaAuth.userId(Jobs.ctx)!!
        fun finance(command: String) = Space.finance(id, command)
        val month = java.time.YearMonth.now()
        // 100.01 shared by two (the odd satang to the first), 50.00 for the friend alone.
        finance("""{"action":"bill.create","id":"b1-$n","title":"Dinner","date":"${month.atDay(1)}","note":"","promptpay":"","members":["$me","$who"],
            "items":[{"label":"Food","amountMinor":10001,"memberIds":["$me","$who"]},{"label":"Wine","amountMinor":5000,"memberIds":["$who"]}],"recordExpense":false}""")
        // The lambda fetches again on every call, so later asserts see claims made after the first
        // read.
        val read = { runBlocking { SharedFinanceApi.read(Jobs.ctx, id, month.toString(), "bill") } }
        val bill = read().bills.single()
        assertEquals(listOf(5001L, 10000L), bill.allocations.map { it.amountMinor })
        assertEquals(0L, read().remaining(bill, me))
        // runCatching swallows my refusal. The empty claims list on the next line is what proves
        // the claim was refused.
        runCatching { finance("""{"type":"bill.claim","billId":"b1-$n","amountMinor":4000,"note":""}""") }
        // The collector's claim is refused: nothing is left for them to pay.
        assertTrue(read().claims.isEmpty())
        Jobs.signOut(); Jobs.signIn(friend)
        // The friend accepts the invite first, so that their claim is allowed.
        Space.send(id, """{"action":"invite.accept"}""")
        finance("""{"type":"bill.claim","billId":"b1-$n","amountMinor":4000,"note":"cash"}""")
        // bill is still the result read before the claim, but remaining is taken from the fresh
        // read. That read holds the friend's 4000 claim.
        assertEquals(6000L, read().remaining(bill, who))
    }
}
