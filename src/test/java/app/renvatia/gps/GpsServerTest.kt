/*
 * The server rules the GPS jobs rest on, through the app's own API calls against the server
 * replacement: days counted in the account's time zone, workouts by session, a friend who pauses,
 * saved places across pages, live links' end, and what the ingest and the card refuse.
 */
package app.renvatia.gps

import app.renvatia.Jobs
import app.renvatia.Jobs.ctx
import app.renvatia.net.ApiClient
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import app.renvatia.net.HomeApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SavedPlacesApi
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives the server replacement through the app's own API calls, with one raw HTTP request for the
 * ingest host, and checks both the data it returns and the statuses it refuses with. Each test
 * signs in a new account first, and the After hook signs out, so no state carries over between
 * tests. Fixes are put on the server through GpsJobsTest's upload and record helpers, the same
 * queue-then-flush path the tracker uses. The refusals are read through status, which turns a
 * failed call into its HTTP code.
 */
@RunWith(RobolectricTestRunner::class)
class GpsServerTest {
    @After
    fun end() = Jobs.signOut()

    /**
     * Gives the HTTP status of an ApiClient.ApiException thrown by call. It gives null when the
     * call succeeds or throws anything else, so an assertEquals against a code fails in both
     * cases.
     */
    private fun status(call: suspend () -> Unit): Int? =
        (runCatching { runBlocking { call() } }.exceptionOrNull() as? ApiClient.ApiException)?.status

    @Test
    fun daysFollowTheAccountsZoneAndWorkoutsTheirSession() {
        Jobs.signIn(Jobs.account())
        // 18:00 UTC on 31 January is already 1 February in Bangkok.
        GpsJobsTest.upload(listOf(GpsJobsTest.point(Instant.parse("2025-01-31T18:00:00Z"), 0)))
        // Only these ten fixes carry a session, so they are the only workout; the January fix
        // above has no session.
        GpsJobsTest.record(10, session = "run-1", activity = "running")
        runBlocking {
            assertEquals(listOf("2025-02-01"), GpsWebApi.summary(ctx, month = "2025-02").days.map { it.day })
            assertTrue(GpsWebApi.summary(ctx, month = "2025-01").days.isEmpty())
            // The test takes the account's zone to be Asia/Bangkok, so today's month is worked out
            // in that zone.
            val month = LocalDate.now(ZoneId.of("Asia/Bangkok")).toString().take(7)
            val now = GpsWebApi.summary(ctx, month = month)
            // Both months with fixes are listed: the one from the zone-shifted fix and the current
            // one.
            assertEquals(listOf("2025-02", month), now.months)
            assertEquals(listOf(Triple("running", 10, 100.0)), now.activity)
            val w = GpsWebApi.workouts(ctx).single()
            assertEquals("run-1" to 10, w.sessionId to w.fixes)
        }
        assertEquals(404, status { GpsWebApi.workout(ctx, "nothing") })
    }

    @Test
    fun aPausedFriendShowsNeitherPlaceNorTrack() {
        // me is only created here; a second account is signed in, offers its device to me, and
        // pauses it before me answers.
        val me = Jobs.account()
        Jobs.signIn(Jobs.account())
        GpsJobsTest.record(5)
        val device = runBlocking { GpsApi.track(ctx).getOrThrow().devices.single().id }
        runBlocking { HomeApi.offer(ctx, "gps", device, me); GpsWebApi.setShareState(ctx, device, "pause") }
        Jobs.signOut()
        Jobs.signIn(me)
        runBlocking {
            // The single incoming grant is accepted, so me can only see the friend once the offer
            // has been answered.
            HomeApi.answer(ctx, HomeApi.grants(ctx).first.single().id, true)
            val friend = GpsWebApi.friends(ctx).single()
            assertTrue(friend.paused)
            assertNull(friend.lat)
            assertTrue(GpsWebApi.friendTrack(ctx, friend.grantId).isEmpty())
        }
    }

    @Test
    fun placesComeInPagesAndAnIdIsSavedOnce() {
        Jobs.signIn(Jobs.account())
        val uid = RenvaTiaAuth.userId(ctx)!!
        runBlocking {
            // Fifty-five places, with ids p01 to p55, so the list must be gathered across pages.
            for (i in 1..55) SavedPlacesApi.save(ctx, uid, SavedPlacesApi.Place("p%02d".format(i), "Place $i", "", "food", 13.7, 100.5), create = true)
            assertEquals(55, SavedPlacesApi.list(ctx, uid).size)
        }
        // The same id saved again with create set is refused with 409.
        assertEquals(409, status { SavedPlacesApi.save(ctx, uid, SavedPlacesApi.Place("p01", "Again", "", "food", 13.7, 100.5), create = true) })
    }

    @Test
    fun anEndOfDayLinkEndsAtMidnightAndOtherDurationsAreRefused() {
        Jobs.signIn(Jobs.account())
        GpsJobsTest.record(2)
        val device = runBlocking { GpsApi.track(ctx).getOrThrow().devices.single().id }
        val share = runBlocking { GpsWebApi.createShare(ctx, device, "eod") }
        val zone = ZoneId.of("Asia/Bangkok")
        // An "eod" link expires at the next Bangkok midnight after today.
        assertEquals(LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant(), Instant.parse(share.expiresAt))
        assertEquals(400, status { GpsWebApi.createShare(ctx, device, "3h") })
    }

    @Test
    fun theIngestTakesOnlyTheAccountsDevicesAndTheCardNeedsATrack() {
        Jobs.signIn(Jobs.account())
        val token = runBlocking { RenvaTiaAuth.accessToken(ctx) }
        // d-other is never registered for this account, so the ingest refuses the fix with 400
        // even with a valid token.
        val fix = JSONObject().put("deviceId", "d-other").put("lat", 13.7).put("lng", 100.5).put("at", Instant.now().toString())
        val code = OkHttpClient().newCall(Request.Builder().url("https://api.tracker.example/v1/ingest/gps")
            .header("Authorization", "Bearer $token").post(fix.toString().toRequestBody("application/json".toMediaType())).build())
            .execute().use { it.code }
        assertEquals(400, code)
        // No fixes were recorded today, so there is no track to draw the card from, and the server
        // answers 404.
        assertEquals(404, status { GpsWebApi.card(ctx, day = LocalDate.now().toString(), dark = false) })
    }
}
