/*
 * The travel jobs from MainActivity: Location › Mine › Travel,
 * against the server replacement (Mapbox's search and directions stand-ins, the map data host; all
 * from stubs/server/data/nav.json). The device's position is the app's tracked fix (LiveFix); the
 * map has no renderer here, so it draws the route flat.
 */
package app.renvatia.nav

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.field
import app.renvatia.Jobs.waitForText
import app.renvatia.net.LiveFix
import app.renvatia.tablet.MainActivity
import app.renvatia.travel.data.RecentPlaces
import app.renvatia.travel.data.TrackRepository
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class NavJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun end() = Jobs.signOut()

    /** Signed in at Tha Phae Gate, Chiang Mai: Location › Mine › Travel. */
    private fun openTravel() {
        LiveFix.update(18.7877, 98.9933, System.currentTimeMillis())
        Jobs.signIn(Jobs.account())
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("More")
        compose.button("Location").performClick()
        compose.button("Mine").performClick()
        compose.button("Travel").performClick()
        compose.waitForText("Search here")
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), Jobs.WAIT)

    /** Opens the sheet [open] (the travel screen's button, not a tab of that name) and taps its [item] once the sheet is up. */
    private fun sheet(open: String, item: String) {
        compose.onAllNodesWithText(open).filter(hasClickAction()).onLast().performClick()
        compose.waitForText(item)
        compose.waitForIdle()
        compose.button(item).performClick()
    }

    /** Searches [query] and picks the result [name]: the route there is made. */
    private fun goTo(query: String, name: String) {
        compose.button("Search here").performClick()
        compose.field(0).performTextInput(query)
        compose.waitForText(name)
        compose.button(name).performClick()
        waitFor("Online route")
    }

    @Test
    fun aSearchedPlaceBecomesTheDestinationAndARecent() {
        openTravel()
        goTo("Zoo", "สวนสัตว์เชียงใหม่")
        assertEquals(listOf("สวนสัตว์เชียงใหม่"), RecentPlaces.all(ctx).map { it.nameTh })
        // The recent shows on the next search; a name the online search does not know comes from the offline places.
        compose.button("Search here").performClick()
        compose.waitForText("Recent")
        compose.field(0).performTextInput("Pai")
        compose.waitForText("ปาย")
    }

    @Test
    fun aRouteIsMadeAndNavigationFollowsTheDevice() {
        openTravel()
        goTo("Zoo", "สวนสัตว์เชียงใหม่")
        // 5.4 km in a straight line (the directions stand-in), moped at 40 km/h.
        waitFor("5.4 km · 8 min · Online route")
        compose.button("Navigate").performClick()
        waitFor("สวนสัตว์เชียงใหม่ · 5.4 km")
        assertTrue(shows("Head northwest"))
        // Halfway there, the strip counts what is left.
        LiveFix.update(18.7987, 98.9705, System.currentTimeMillis())
        waitFor("สวนสัตว์เชียงใหม่ · 2.7 km")
        assertTrue(shows("You have arrived at your destination"))
        compose.button("Stop").performClick()
        compose.waitUntil(Jobs.WAIT) { !shows("สวนสัตว์เชียงใหม่ · ") }
    }

    @Test
    fun placesAlongTheRouteBecomeAStopAndTheBaseMapSwitches() {
        openTravel()
        goTo("Doi Suthep", "วัดพระธาตุดอยสุเทพ")
        sheet("Along", "Fuel")
        // The station on Huay Kaew Road is near the route; the one on Wualai Road is not.
        compose.waitForText("ปตท. ห้วยแก้ว")
        assertFalse(shows("เชลล์ วัวลาย"))
        compose.button("ปตท. ห้วยแก้ว").performClick()
        compose.waitForText("Via ปตท. ห้วยแก้ว")
        waitFor("Online route")
        sheet("Layers", "Map satellite")
        compose.waitUntil(Jobs.WAIT) { ctx.getSharedPreferences("travel", 0).getString("base", null) == "SATELLITE" }
    }

    @Test
    fun offlineDataIsDownloadedIntoTheAppsFiles() {
        openTravel()
        compose.onNodeWithContentDescription("Offline data").performClick()
        compose.button("Download").performClick()
        waitFor("13 of 13 routing segments")
        waitFor("1 elevation tiles")
        assertTrue(shows("thailand_laos · ") && shows("contours · "))
        assertTrue(File(ctx.filesDir, "brouter/segments4/E95_N15.rd5").readText().contains("Huay Kaew Road"))
        assertEquals(2_884_802L, File(ctx.filesDir, "srtm/N18E098.hgt").length())
    }

    @Test
    fun theRoutesElevationProfileShowsItsClimb() {
        // The device has the elevation tile of Chiang Mai.
        File(ctx.filesDir, "srtm").mkdirs()
        URL("https://maps.example/download/mapdata/srtm/N18E098.hgt").openStream().use { it.copyTo(File(ctx.filesDir, "srtm/N18E098.hgt").outputStream()) }
        openTravel()
        goTo("Doi Suthep", "วัดพระธาตุดอยสุเทพ")
        compose.button("Elevation").performClick()
        compose.waitForText("Gain")
        // From the old town (310 m) up to the temple: about 800 m up, nothing down.
        val climb = SemanticsMatcher("800 m up") { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\+[78]\\d\\d m").matches(it.text) } == true }
        assertTrue(shows("-0 m") && compose.onAllNodes(climb).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun aRecordedTrackIsKeptListedAndDeleted() {
        openTravel()
        sheet("More", "Record")
        compose.waitForIdle()
        val t = System.currentTimeMillis()
        LiveFix.update(18.7877, 98.9933, t + 1_000); compose.waitForIdle()
        LiveFix.update(18.7967, 98.9933, t + 121_000); compose.waitForIdle()
        sheet("More", "Stop record")
        sheet("More", "Tracks")
        waitFor("1.0 km")
        assertEquals(2, TrackRepository.loadTracks(ctx).single().points.size)
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.waitForText("No tracks yet")
        assertTrue(TrackRepository.loadTracks(ctx).isEmpty())
    }

    @Test
    fun theTravelLogShowsTheAppsLines() {
        openTravel()
        compose.onNodeWithContentDescription("Log").performClick()
        waitFor("--- log started ---")
        compose.onNodeWithText("Clear").performClick()
        waitFor("--- log cleared ---")
    }
}
