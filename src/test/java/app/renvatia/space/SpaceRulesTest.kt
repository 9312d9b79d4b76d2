/*
 * The rules the shared spaces' jobs rest on: one space seen by its members with their roles, an
 * operation applied once however often it is sent, a stale version refused as a conflict, a
 * withdrawal taken off a goal, and the message each refusal shows.
 */
package app.renvatia.space

import app.renvatia.Jobs
import app.renvatia.net.ApiClient
import app.renvatia.net.SharedCalendarApi
import app.renvatia.ui.sharedError
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpaceRulesTest {
    @After fun end() = Jobs.signOut()

    private fun refusal(block: () -> Unit): ApiClient.ApiException =
        runCatching(block).exceptionOrNull() as ApiClient.ApiException

    private fun message(e: Exception) = sharedError(e, "conflict", "limit", "exists", "archived", "invalid", "unavailable", "generic", "failed")

    @Test fun aViewerReadsButCannotWriteAndAnOutsiderSeesNothing() {
        val viewer = Jobs.account()
        val outsider = Jobs.account()
        Jobs.signIn(Jobs.account())
        val id = Space.create("Club")
        Space.invite(id, viewer, "viewer")
        Space.send(id, """{"action":"note.save","id":"n1","version":0,"title":"Meet","body":"","startsOn":"2030-01-02","endsOn":"2030-01-02"}""")
        Jobs.signOut(); Jobs.signIn(viewer)
        assertEquals("unavailable", message(refusal { Space.get("/tasks?space=$id") }))
        Space.send(id, """{"action":"invite.accept"}""")
        assertEquals("Meet", runBlocking { SharedCalendarApi.read(Jobs.ctx, id) }.notes.single().title)
        assertEquals(403, refusal { Space.send(id, """{"action":"goal.save","id":"g","version":0,"title":"x","targetMinor":5}""") }.status)
        Jobs.signOut(); Jobs.signIn(outsider)
        assertEquals(404, refusal { Space.get("?space=$id") }.status)
        assertTrue(Space.get("").getJSONArray("spaces").length() == 0)
    }

    @Test fun anOperationIsAppliedOnceAndAStaleVersionIsAConflict() {
        Jobs.signIn(Jobs.account())
        val id = Space.create("Trip")
        val task = """{"action":"task.save","id":"t1","version":0,"title":"Pack"}"""
        Space.send(id, task, op = "op-1")
        Space.send(id, task, op = "op-1")
        assertEquals(1, Space.get("/tasks?space=$id").getJSONArray("tasks").length())
        // Someone else's change went first: the same version again is refused.
        val e = refusal { Space.send(id, task) }
        assertEquals(409, e.status)
        assertEquals("conflict", message(e))
    }

    @Test fun aWithdrawalLowersAGoalAndTheDailyShareFollows() {
        Jobs.signIn(Jobs.account())
        val id = Space.create("Us", "couple")
        val on = java.time.LocalDate.now().plusDays(10)
        Space.send(id, """{"action":"goal.save","id":"g1","version":0,"title":"Sofa","targetMinor":100000,"targetOn":"$on"}""")
        Space.send(id, SharedCalendarApi.deposit("g1", 40000, on.toString(), "", false).toString())
        Space.send(id, SharedCalendarApi.deposit("g1", -10000, on.toString(), "", false).toString())
        val goal = runBlocking { SharedCalendarApi.goals(Jobs.ctx, id) }.single()
        assertEquals(30000L, goal.savedMinor)
        assertEquals(30.0, goal.percent, 0.01)
        assertEquals(7000L, goal.perDayMinor)
    }
}
