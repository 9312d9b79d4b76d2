/*
 * The rules the travel jobs rest on: the on-device router keeps to the roads its profile allows and
 * finds nothing far from a road, a map download resumes from the part already on the device, the
 * navigation counts what is left along the route and ends on arrival, and the recent places keep
 * the newest twenty once each.
 */
package app.renvatia.nav

import app.renvatia.Jobs.ctx
import app.renvatia.travel.MapViewModel
import app.renvatia.travel.data.PoiRepository
import app.renvatia.travel.data.RecentPlaces
import app.renvatia.travel.engine.RouteEngine
import app.renvatia.travel.engine.RouteEngine.RoutePoint
import app.renvatia.travel.util.AssetUtils
import app.renvatia.travel.util.DataDownloadManager
import java.io.File
import java.net.URL
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavRulesTest {
    @Test
    fun theOnDeviceRouterKeepsToTheRoadsItsProfileAllows() = runBlocking {
        // The routing segments from the map data host, the profiles from the app's assets.
        DataDownloadManager.downloadSegments(ctx).toList()
        listOf("car-vario.brf", "trekking.brf").forEach { AssetUtils.copyAssetToFilesDir(ctx, "brouter/profiles2/$it", "brouter/profiles2") }
        val engine = RouteEngine(ctx)
        val from = RoutePoint(18.8050, 98.9990)
        val to = RoutePoint(18.7650, 98.9985)
        val car = engine.bestRoute(listOf(from, to), "car-vario.brf", online = false)!!
        val walk = engine.bestRoute(listOf(from, to), "trekking.brf", online = false)!!
        assertEquals("Superhighway 11", car.message)
        assertEquals("Chotana Road · Phra Pokklao Road · Chiang Mai-Lamphun Road", walk.message)
        assertTrue(walk.distanceMeters > car.distanceMeters && !car.online)
        // Bangkok has no road in these segments.
        assertNull(engine.bestRoute(listOf(from, RoutePoint(13.75, 100.5)), "car-vario.brf", online = false))
    }

    @Test
    fun aMapDownloadResumesFromThePartOnTheDevice() = runBlocking {
        val whole = URL(DataDownloadManager.MBTILES_URL).readBytes()
        // The first kilobyte is on the device already (here as zeros): only the rest is fetched.
        File(ctx.filesDir, "maps").mkdirs()
        File(ctx.filesDir, "maps/thailand_laos.mbtiles.part").writeBytes(ByteArray(1000))
        val last = DataDownloadManager.downloadMbtiles(ctx).toList().last()
        assertTrue(last.completed)
        assertArrayEquals(ByteArray(1000) + whole.copyOfRange(1000, whole.size), File(ctx.filesDir, "maps/thailand_laos.mbtiles").readBytes())
    }

    @Test
    fun navigationCountsWhatIsLeftAndEndsOnArrival() {
        val pts = listOf(RoutePoint(18.0, 99.0), RoutePoint(18.01, 99.0), RoutePoint(18.02, 99.0))
        val s = MapViewModel.Session(MapViewModel.Place(18.02, 99.0, "Stop"), RouteEngine.RouteResult(pts, 2212.0, 200, ""), 2212.0, null)
        assertEquals(1106.0, MapViewModel.follow(s, 18.01, 99.0)!!.remainingMeters, 5.0)
        assertNull(MapViewModel.follow(s, 18.0199, 99.0))
    }

    @Test
    fun recentPlacesKeepTheNewestTwentyOnceEach() {
        fun poi(n: Int) = PoiRepository.Poi("P$n", "", 18.0 + n / 100.0, 99.0, PoiRepository.PoiCategory.PLACE)
        repeat(22) { RecentPlaces.remember(ctx, poi(it)) }
        RecentPlaces.remember(ctx, poi(5))
        val names = RecentPlaces.all(ctx).map { it.name }
        assertEquals(listOf("P5", "P21", "P20"), names.take(3))
        assertEquals(20, names.size)
        assertFalse("P0" in names || names.count { it == "P5" } > 1)
    }
}
