/*
 * Computes routes by trying an online engine through BestRouteClient first and falling back to
 * on-device BRouter routing. The offline path reads .rd5 segment files and .brf profile files from
 * a brouter folder under the app's files directory. bestRoute decides which engine runs, while
 * calculateRoute runs BRouter on the IO dispatcher behind a mutex. Coordinates are converted to
 * BRouter's shifted integer micro-degrees and back. Results from both engines are returned as
 * RouteResult.
 */
package app.renvatia.travel.engine

import android.content.Context
import app.renvatia.map.MapboxConfig
import app.renvatia.travel.util.AppLog
import btools.router.OsmNodeNamed
import btools.router.RoutingContext
import btools.router.RoutingEngine
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * On-device routing engine.
 *
 * Wraps BRouter for offline routing using OpenStreetMap data.
 *
 * Segment files (.rd5) are loaded from app files dir: /brouter/segments4/
 * Profile files (.brf) are loaded from app files dir: /brouter/profiles2/
 */
@Suppress("DEPRECATION")
class RouteEngine(context: Context) {

    /** Routing result with geometry and metadata. */
    data class RouteResult(
        val points: List<RoutePoint>,
        val distanceMeters: Double,
        val durationSeconds: Int,
        val message: String,
        val nav: NavRoute? = null,                  // non-null when from the online engine
        val alternatives: List<NavRoute> = emptyList()
    ) { val online get() = nav != null }

    /**
     * Latitude and longitude in decimal degrees, which both engines share.
     */
    data class RoutePoint(val lat: Double, val lon: Double)

    /**
     * The app's primary routing call. Chooses the engine internally:
     *  1. Online (`online != false` and a token) for 2–25 waypoints. A miss falls through
     *     to offline.
     *  2. Offline (BRouter), only when [onlyOnline] is false. When [onlyOnline] is true and the
     *     online attempt missed or was skipped, this returns null.
     * Returns null only if every active engine failed/missed.
     */
    suspend fun bestRoute(
        waypoints: List<RoutePoint>,
        profile: String,
        heading: Float? = null,
        mode: String? = null,
        online: Boolean = true,
        onlyOnline: Boolean = false,
    ): RouteResult? {
        val token = MapboxConfig.TOKEN
        /**
         * The online engine is tried only when it is enabled, the token is non-blank and there are
         * 2 to 25 waypoints; any other case goes straight to the offline check.
         */
        if (online && token.isNotBlank() && waypoints.size in 2..25) {
            val nr = withContext(Dispatchers.IO) {
                BestRouteClient.online(profile, this@RouteEngine, token, waypoints, heading, mode)
            }
            // The first returned route is the best one and the rest become alternatives; a null or
            // empty list falls through to the offline path.
            nr?.firstOrNull()?.let { return fromNav(it, nr.drop(1)) }
        }
        /**
         * With onlyOnline set, an online miss or skip returns null without trying BRouter.
         */
        if (onlyOnline) return null
        return calculateRoute(waypoints, profile)?.also {
            AppLog.i("NAV", "brouter route %.1f km".format(it.distanceMeters / 1000))
        }
    }

    private val appContext = context.applicationContext
    private val mutex = Mutex()

    /**
     * These getters build a new File and call mkdirs on every access, so the folders exist before
     * they are listed or read.
     */
    private val brouterDir: File
        get() = File(appContext.filesDir, "brouter").also { it.mkdirs() }

    private val segmentsDir: File
        get() = File(brouterDir, "segments4").also { it.mkdirs() }

    private val profilesDir: File
        get() = File(brouterDir, "profiles2").also { it.mkdirs() }

    /**
     * Calculate a route between multiple waypoints.
     * @param waypoints At least 2 points (start → intermediate → end)
     * @param profile BRouter profile name (e.g., "fastbike.brf")
     */
    suspend fun calculateRoute(
        waypoints: List<RoutePoint>,
        profile: String = "moped.brf"
    ): RouteResult? = withContext(Dispatchers.IO) {
        // Only one BRouter run per RouteEngine instance happens at a time; other callers suspend
        // here until it finishes.
        mutex.withLock {
        if (waypoints.size < 2) {
            AppLog.w("RouteEngine", "Need at least 2 waypoints")
            return@withLock null
        }

        // Without any .rd5 file there is no map data, so the method returns null before building a
        // routing context.
        if (!hasSegments()) {
            AppLog.e("RouteEngine", "No BRouter segment files (*.rd5) found in ${segmentsDir.absolutePath}")
            return@withLock null
        }

        AppLog.i("RouteEngine", "route ${waypoints.size} waypoints profile=$profile")

        try {
            val profileFile = File(profilesDir, profile)
            if (!profileFile.exists()) {
                AppLog.e("RouteEngine", "Profile not found: ${profileFile.absolutePath}")
                return@withLock null
            }

            val rc = RoutingContext()
            rc.localFunction = profileFile.absolutePath
            // Index 0 asks BRouter for the primary route rather than an alternative.
            rc.setAlternativeIdx(0)
            rc.outputFormat = "geojson"

            val waypointNodes = ArrayList<OsmNodeNamed>()
            waypoints.forEachIndexed { index, point ->
                val node = OsmNodeNamed()
                // The first point is named from and the last to, with middle points named via plus
                // their index; with two waypoints, index 1 is to.
                node.name = when (index) {
                    0 -> "from"
                    waypoints.size - 1 -> "to"
                    else -> "via$index"
                }
                // The +180 and +90 shifts make the values non-negative, so adding 0.5 before
                // truncating rounds to the nearest integer; for example, lon 13.4 gives 193.4 ×
                // 1,000,000 + 0.5 = 193,400,000.5, which becomes 193,400,000.
                node.ilon = ((point.lon + 180.0) * 1_000_000.0 + 0.5).toInt()
                node.ilat = ((point.lat + 90.0) * 1_000_000.0 + 0.5).toInt()
                waypointNodes.add(node)
            }

            val engine = RoutingEngine(null, null, segmentsDir, waypointNodes, rc)
            engine.quite = true
            // The route is computed synchronously on this IO thread, with 30_000 passed as the run
            // limit.
            engine.doRun(30_000)

            val track = engine.foundTrack
            if (track != null && track.nodes.isNotEmpty()) {
                // This reverses the encoding; for example, iLon 193,400,000 gives 193.4 − 180 =
                // 13.4.
                val points = track.nodes.map { node ->
                    RoutePoint(
                        lat = node.iLat / 1_000_000.0 - 90.0,
                        lon = node.iLon / 1_000_000.0 - 180.0
                    )
                }
                AppLog.i("RouteEngine", "Found route: ${points.size} points, ${track.distance}m")
                RouteResult(
                    points = points,
                    distanceMeters = track.distance.toDouble(),
                    durationSeconds = track.totalSeconds,
                    message = track.message ?: ""
                )
            } else {
                AppLog.w("RouteEngine", "No track found")
                null
            }
        } catch (e: Throwable) {
            AppLog.e("RouteEngine", "Routing failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
        }
    }

    /**
     * Convenience: calculate route between start and end.
     */
    suspend fun calculateRoute(
        start: RoutePoint,
        end: RoutePoint,
        profile: String = "moped.brf"
    ): RouteResult? = calculateRoute(listOf(start, end), profile)

    /** Wrap an online NavRoute as a RouteResult. */
    fun fromNav(best: NavRoute, alternatives: List<NavRoute> = emptyList()) = RouteResult(
        points = best.points,
        distanceMeters = best.distanceMeters,
        durationSeconds = best.durationSeconds.toInt(),
        message = best.summary,
        nav = best,
        alternatives = alternatives,
    )

    /** Check if segment files exist for routing. */
    fun hasSegments(): Boolean {
        // listFiles returns null when the folder cannot be listed, and that case counts as having
        // no segments.
        return segmentsDir.listFiles()?.any { it.extension == "rd5" } ?: false
    }

    /** List available BRouter profiles. */
    fun listProfiles(): List<String> {
        // Returns only .brf file names in sorted order, or an empty list when the folder cannot be
        // listed.
        return profilesDir.listFiles { f -> f.extension == "brf" }
            ?.map { it.name }
            ?.sorted()
            ?: emptyList()
    }
}
