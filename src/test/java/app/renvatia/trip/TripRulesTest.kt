/*
 * The rules the trip jobs rest on: a new trip's stops and the checks before a save, the list's
 * status of a plan, what the server replacement refuses or works out (stale saves, routes by
 * profile), and a pause near a stop never reached offered and taken as its new place.
 */
package app.renvatia.trip

import app.renvatia.Jobs
import app.renvatia.gps.GpsJobsTest
import app.renvatia.net.ApiClient
import app.renvatia.net.TripApi
import app.renvatia.ui.TripListStatus
import app.renvatia.ui.tripListStatus
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripRulesTest {
    /**
     * Signs out after every test, so a test that signed in leaves no account behind for the next
     * one.
     */
    @After
    fun end() = Jobs.signOut()

    /**
     * A getter, so Jobs.ctx is read again on each use rather than once when the test class is
     * built.
     */
    private val ctx get() = Jobs.ctx
    private val zoo = TripApi.SearchResult("zoo", "Chiang Mai Zoo", "", 18.8097, 98.9477)
    private val gate = TripApi.SearchResult("thaphae", "Tha Phae Gate", "", 18.7877, 98.9933)
    /**
     * Lake sits in the middle of every stop list below, so it always takes the "stop" role.
     */
    private val lake = TripApi.SearchResult("", "Lake", "", 13.734, 100.54)

    @Test
    fun aNewTripsStopsAreDatedByRoleAndCheckedBeforeSaving() {
        // The blank title is replaced by the first and last place names; the middle place, Lake,
        // does not appear in it.
        val p = TripApi.newTrip(" ", "2026-05-01", "2026-05-03", "08:00", listOf(zoo, lake, gate))
        assertEquals("Chiang Mai Zoo → Tha Phae Gate", p.title)
        assertEquals(listOf("start", "stop", "finish"), p.places.map { it.routeRole })
        // The start and the middle stop both take the start day; only the finish takes the end
        // day.
        assertEquals(listOf("2026-05-01", "2026-05-01", "2026-05-03"), p.places.map { it.on })
        assertNull(p.problem())
        // Shortened, the finish follows the end day, the middle stop no longer fits.
        val shorter = p.dates("2026-04-28", "2026-04-30")
        // Moved to 2026-04-28 to 2026-04-30, the finish follows to the new end day while Lake
        // keeps 2026-05-01.
        assertEquals("2026-04-30", shorter.places.last().on)
        assertEquals(listOf("Lake"), shorter.outOfRange().map { it.name })
        assertEquals("place", shorter.problem())
        // Only dueOn changes here, to 2026-04-30, the day before the 2026-05-01 start, and the
        // problem reported is "range".
        assertEquals("range", p.copy(dueOn = "2026-04-30").problem())
    }

    @Test
    fun aPlansStatusComesFromItsEndAndItsVisits() {
        val p = TripApi.newTrip("Trip", "2026-05-01", "2026-05-03", null, listOf(zoo, gate))
        // On 2026-05-02, inside the trip's days but with no stop visited, the plan still counts as
        // Upcoming.
        assertEquals(TripListStatus.Upcoming, tripListStatus(p, "2026-05-02"))
        // 2026-05-04 is after the 2026-05-03 end, so the plan is Past.
        assertEquals(TripListStatus.Past, tripListStatus(p, "2026-05-04"))
        val first = p.copy(places = listOf(p.places[0].copy(state = "visited"), p.places[1]))
        // One visited stop on a day within the trip turns the status to OnTrip.
        assertEquals(TripListStatus.OnTrip, tripListStatus(first, "2026-05-02"))
        val all = first.copy(places = listOf(first.places[0], p.places[1].copy(state = "skipped")))
        // Once every stop is visited or skipped, the plan is Past even before its end day.
        assertEquals(TripListStatus.Past, tripListStatus(all, "2026-05-02"))
    }

    @Test
    fun aStaleSaveIsRefusedAndRoutesFollowTheProfile() = runBlocking {
        Jobs.signIn(Jobs.account())
        val p = TripApi.create(ctx, "Trip", "2026-05-01", "2026-05-01", "08:00", listOf(zoo, gate))
        TripApi.save(ctx, p.copy(title = "Trip 2"))
        // p still holds the version from before the first save, so saving it again is refused with
        // status 409.
        val stale = runCatching { TripApi.save(ctx, p.copy(title = "Trip 3")) }.exceptionOrNull() as ApiClient.ApiException
        assertEquals(409, stale.status)
        val car = TripApi.directions(ctx, p.id, null, "driving")
        val foot = TripApi.directions(ctx, p.id, null, "walking")
        // The driving route from the zoo to the gate measures 5387, give or take 1.
        assertEquals(5387.0, car.distance, 1.0)
        // For the same route, the walking duration is ten times the driving one.
        assertEquals(car.duration * 10, foot.duration, 1.0)
    }

    @Test
    fun aPauseNearAStopNeverReachedMovesItsPin() = runBlocking {
        Jobs.signIn(Jobs.account())
        val p = TripApi.create(ctx, "Trip", "2026-05-01", "2026-05-01", "08:00", listOf(zoo, lake, gate))
        TripApi.runAction(ctx, p.id, "start")
        // Twelve minutes at one spot 445 m south of the lake.
        val at = Instant.now().plusSeconds(5)
        // Thirteen points one minute apart span 0 to 720 s, twelve minutes; starting five seconds
        // after now stamps every point after the start action that just ran.
        GpsJobsTest.upload((0..12).map { GpsJobsTest.point(at.plusSeconds(it * 60L), 0) })
        // single() fails unless exactly one move is offered, so neither the zoo nor the gate may
        // be proposed.
        val move = TripApi.run(ctx, p.id).moves.single()
        // The move names the stop and gives the distance as a whole number of metres, here 445.
        assertEquals(listOf("Lake", "445"), listOf(move.name, move.metres.toString()))
        TripApi.movePin(ctx, p.id, move)
        val moved = TripApi.read(ctx, p.id).plan.places.first { it.name == "Lake" }
        // The pin takes the pause's place: 445 m is about 0.004° of latitude, so 13.734 becomes
        // 13.73 while the longitude stays 100.54.
        assertEquals(13.73 to 100.54, moved.lat to moved.lng)
    }
}
