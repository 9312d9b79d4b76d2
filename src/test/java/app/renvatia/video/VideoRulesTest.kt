/*
 * The rules the video jobs rest on: how the grid groups a shelf into titles, how times read, how the
 * server replacement reads a file name when it matches titles, and the edits it refuses.
 */
package app.renvatia.video

import app.renvatia.Jobs
import app.renvatia.Jobs.ctx
import app.renvatia.net.ApiClient
import app.renvatia.net.MovieDetailsApi
import app.renvatia.net.MusicApi
import app.renvatia.net.videoCatalogue
import app.renvatia.stub.StubControl
import app.renvatia.ui.clockOf
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Checks how videoCatalogue groups and orders a shelf, how clockOf writes milliseconds, and how
 * the server replacement parses, matches and guards video files. The server tests follow one
 * order: seed a file into an account's store with StubControl, sign in, and then read or change it
 * through MusicApi, MovieDetailsApi or ApiClient. The shelf comes back as a pair, with movies
 * first and series second. Every test ends signed out.
 */
@RunWith(RobolectricTestRunner::class)
class VideoRulesTest {
    @After
    fun end() = Jobs.signOut()

    /**
     * Only the id, the added time and the series, season and episode fields vary; every other
     * argument is fixed, so any ordering the catalogue shows comes from these fields.
     */
    private fun movie(id: String, added: String, seriesId: String? = null, season: Int? = null, episode: Int? = null) =
        MusicApi.Movie(id, "f$id", id, null, null, null, 0, false, 0, "private", "", null, emptyList(),
            seriesId = seriesId, season = season, episode = episode, addedAt = added)

    /**
     * This is the only series the catalogue gets, so episode "lost", which points at "gone", has
     * no series to join.
     */
    private val show = MusicApi.Series("s1", 2001, "Night Shift Station", null, null, null, null, emptyList(), null, null,
        null, emptyList(), emptyList(), emptyList())

    @Test
    fun theGridGroupsEpisodesUnderTheirSeriesInOrderAndPutsTheNewestFirst() {
        // Newest first: lost (April), then s1 as new as e3 (March), then m (February), whatever
        // the input order.
        val titles = videoCatalogue(
            listOf(
                movie("e3", "2026-03-01T00:00:00Z", "s1", 2, 1), movie("e1", "2026-01-01T00:00:00Z", "s1", 1, 2),
                movie("m", "2026-02-01T00:00:00Z"), movie("e2", "2026-01-02T00:00:00Z", "s1", 1, 1),
                movie("lost", "2026-04-01T00:00:00Z", "gone"),
            ),
            listOf(show),
        )
        // A series is as new as its newest episode; an episode of a series not listed stands alone.
        assertEquals(listOf("lost", "s1", "m"), titles.map { it.key })
        // Episodes sort by season, then episode: e2 (1,1), e1 (1,2), e3 (2,1). Sorting by added
        // time would give e1, e2, e3.
        assertEquals(listOf("e2", "e1", "e3"), titles[1].movies.map { it.id })
    }

    @Test
    fun timesReadAsClockText() {
        // 754,000 ms is 754 s, which is 12 min 34 s.
        assertEquals("12:34", clockOf(754_000))
        // 3,661,000 ms is 1 h 1 min 1 s; once there are hours, the minutes take two digits.
        assertEquals("1:01:01", clockOf(3_661_000))
        // 999 ms is cut down to 0 s, not rounded up.
        assertEquals("0:00", clockOf(999))
    }

    @Test
    fun fileNamesAreReadAsKindQueryYearSeasonAndEpisode() {
        val me = Jobs.account()
        // Underscores and dots both act as word breaks, and neither 1080p nor the extension
        // reaches the query.
        StubControl.seed(me, "files", JSONObject().put("id", "fa").put("name", "Night_Shift.Station.S02E05.1080p.mkv")
            .put("category", "movies").put("kind", "video").put("createdAt", "2026-01-01T00:00:00Z").put("_sig", "s"))
        Jobs.signIn(me)
        val id = runBlocking { MusicApi.movieShelf(ctx) }.first.single().id
        val parsed = runBlocking { ApiClient.get(ctx, "/api/movies/$id/details") }.getJSONObject("parsed")
        assertEquals("tv", parsed.getString("kind"))
        assertEquals("Night Shift Station", parsed.getString("query"))
        assertEquals(2 to 5, parsed.getInt("season") to parsed.getInt("episode"))
        // The match files it as that season's episode of a series made for the show; a second run finds nothing left.
        assertEquals(MovieDetailsApi.AutoResult(1, 0, 0), runBlocking { MovieDetailsApi.auto(ctx) })
        val (movies, series) = runBlocking { MusicApi.movieShelf(ctx) }
        // The one movie now points at the one series created, as episode 5.
        assertEquals(listOf(series.single().id to 5), movies.map { it.seriesId to it.episode })
        assertEquals(MovieDetailsApi.AutoResult(0, 0, 0), runBlocking { MovieDetailsApi.auto(ctx) })
    }

    @Test
    fun aBlankTitleOrAnUnknownCatalogIsRefused() {
        val me = Jobs.account()
        StubControl.seed(me, "files", JSONObject().put("id", "fb").put("name", "Paper Moons.mkv")
            .put("category", "movies").put("kind", "video").put("createdAt", "2026-01-01T00:00:00Z").put("_sig", "s"))
        Jobs.signIn(me)
        val id = runBlocking { MusicApi.movieShelf(ctx) }.first.single().id
        // runCatching holds each refused call as a failure, so both refusals can be checked. A
        // lone space counts as a blank title.
        val blank = runCatching { runBlocking { MusicApi.updateMovie(ctx, id, title = " ") } }
        val catalog = runCatching { runBlocking { MusicApi.updateMovie(ctx, id, catalogType = "music") } }
        assertTrue(blank.exceptionOrNull()?.message.orEmpty(), blank.isFailure)
        assertTrue(catalog.isFailure)
        // The title read from the file name, without its extension, is unchanged, so neither
        // refused edit was stored.
        assertEquals("Paper Moons", runBlocking { MusicApi.movieShelf(ctx) }.first.single().title)
    }
}
