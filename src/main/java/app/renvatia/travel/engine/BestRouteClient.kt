/*
 * RouteEngine.bestRoute's online engine: Mapbox Directions for the plan of the BRouter profile
 * (MapboxDirections.planFor), in the device's language, starting along [heading] when known. [mode]
 * names road kinds to avoid, comma-separated ("toll,ferry"). A failed call is logged and gives null,
 * so bestRoute goes on to the on-device router.
 */
package app.renvatia.travel.engine

import app.renvatia.travel.util.AppLog
import java.util.Locale

object BestRouteClient {
    @Suppress("UNUSED_PARAMETER")
    fun online(
        profile: String,
        engine: RouteEngine,  // the engine that asks; the online route needs nothing of it
        token: String,
        waypoints: List<RouteEngine.RoutePoint>,
        heading: Float?,
        mode: String?,
    ): List<NavRoute>? = runCatching {
        val avoid = mode?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet().orEmpty()
        MapboxDirections.route(token, waypoints, MapboxDirections.planFor(profile, avoid), Locale.getDefault().language, heading)
    }.onFailure { AppLog.w("NAV", "online route: ${it.message}") }.getOrNull()
}
