/*
 * The rules the Stories jobs rest on: which stories a page, a year or a day holds, what makes a
 * text story or an edit refused, and how a story's gradient reads.
 */
package app.renvatia.stories

import app.renvatia.Jobs
import app.renvatia.Jobs.ctx
import app.renvatia.net.ApiClient
import app.renvatia.net.StoriesApi
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeParseException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoriesRulesTest {
    /**
     * Each test signs in its own account, and signing out afterwards keeps one test's session from
     * carrying into the next.
     */
    @After
    fun end() = Jobs.signOut()

    /**
     * Runs the call to completion, expects it to throw ApiException and returns that exception's
     * HTTP status; if the call succeeds, assertThrows fails the test instead.
     */
    private fun refused(block: suspend () -> Unit): Int =
        assertThrows(ApiClient.ApiException::class.java) { runBlocking { block() } }.status

    @Test
    fun aPageHoldsItsYearOrDayAndCountsTheRest() = runBlocking<Unit> {
        Jobs.signIn(Jobs.account())
        // Creates three stories captioned "story 0", "story 1" and "story 2", in that order.
        repeat(3) { StoriesApi.createText(ctx, "story $it", StoriesApi.GRADIENTS[0]) }
        // Today is taken in the Asia/Bangkok zone, and the day and year checks below assume the
        // stories are dated in that zone.
        val today = LocalDate.now(ZoneId.of("Asia/Bangkok"))
        val page = StoriesApi.stories(ctx, limit = 2)
        // Newest comes first, so a page of two holds the last two created.
        assertEquals(listOf("story 2", "story 1"), page.stories.map { it.caption })
        // The total counts all three stories, not just the two on the page, and years lists only
        // the current year.
        assertEquals(3 to listOf(today.year), page.total to page.years)
        assertEquals(true, page.hasMore)
        // Offset 2 skips the two already shown, leaving only the oldest story.
        assertEquals(listOf("story 0"), StoriesApi.stories(ctx, limit = 2, offset = 2).stories.map { it.caption })
        assertEquals(3, StoriesApi.stories(ctx, day = today.toString()).total)
        // Filtering by last year or by yesterday finds none of today's stories.
        assertEquals(0, StoriesApi.stories(ctx, year = today.year - 1).total)
        assertEquals(0, StoriesApi.stories(ctx, day = today.minusDays(1).toString()).total)
        // This year's stories are not memories of this day.
        assertEquals(emptyList<StoriesApi.Story>(), StoriesApi.onThisDay(ctx, today.toString()))
        // A day that is not a date is refused before it is sent.
        assertThrows(DateTimeParseException::class.java) { runBlocking { StoriesApi.stories(ctx, day = "yesterday") } }
    }

    @Test
    fun textStoriesAndEditsAreRefusedWhenTheyDoNotFit() = runBlocking<Unit> {
        Jobs.signIn(Jobs.account())
        // A caption of only spaces counts as blank and is refused with 400.
        assertEquals(400, refused { StoriesApi.createText(ctx, "  ", StoriesApi.GRADIENTS[0]) })
        assertEquals(400, refused { StoriesApi.createText(ctx, "x".repeat(601), StoriesApi.GRADIENTS[0]) })
        // A gradient not taken from GRADIENTS, such as "red", is refused.
        assertEquals(400, refused { StoriesApi.createText(ctx, "hi", "red") })
        val s = StoriesApi.createText(ctx, "hi", StoriesApi.GRADIENTS[0])
        // A raw PATCH goes around StoriesApi so that a visibility of "friends" reaches the server,
        // which refuses it.
        assertEquals(400, refused { ApiClient.patch(ctx, "/api/stories/${s.id}", JSONObject().put("visibility", "friends")) })
        assertEquals(404, refused { StoriesApi.delete(ctx, "st_gone", false) })
        // A blank caption clears it.
        StoriesApi.update(ctx, s.id, StoriesApi.UpdateInput(caption = null))
        // The fresh account holds only this story, so single() picks it.
        assertNull(StoriesApi.stories(ctx).stories.single().caption)
    }

    @Test
    fun aGradientReadsAsItsFirstTwoColours() {
        // Only the first two colours are read; the third is ignored.
        assertEquals("#0f172a" to "#334155", StoriesApi.gradientColours("linear-gradient(135deg,#0f172a,#334155,#ffffff)"))
        // A short hex colour such as #abc makes the whole result null rather than a partial pair.
        assertNull(StoriesApi.gradientColours("linear-gradient(135deg,#abc,#334155)"))
        assertNull(StoriesApi.gradientColours(null))
    }
}
