/*
 * Downloads an offline map corridor along a selected route through the MapLibre OfflineManager and
 * publishes its progress as Compose state. download measures the route, picks a maximum zoom,
 * thins the points into a line, writes a raster-only style file, and creates a geometry region
 * whose observer feeds percentages into state. When the download completes it stops fetching and
 * calls prune to drop older regions. The single state value is shared by all callbacks, and each
 * one checks its key, so a region for a route that has since been replaced is deleted or ignored.
 * ready reads the same state.
 */
package app.renvatia.travel.engine

import android.content.Context
import android.location.Location

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy

import app.renvatia.travel.util.AppLog

import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.offline.OfflineGeometryRegionDefinition
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Offline corridor maps for selected routes. On selection the tiles along the route line are downloaded once, up to a zoom chosen by route length, and kept on the device. Keyed by route key.
 */
object RouteCorridor {

    /** corridor download progress per route key, 0 to 100, and whether it is complete. null when idle or after a failure */
    data class State(val key: String, val percent: Int, val done: Boolean)
    /**
     * neverEqualPolicy makes every assignment notify readers, even when the new State equals the
     * old one.
     */
    val state = mutableStateOf<State?>(null, neverEqualPolicy())

    /** distance in metres between two route points */
    private fun metres(a: RouteEngine.RoutePoint, b: RouteEngine.RoutePoint): Double =
        FloatArray(1).also { Location.distanceBetween(a.lat, a.lon, b.lat, b.lon, it) }[0].toDouble()

    /** routes kept on the device at once, the active one included */
    private const val KEEP = 3
    /**
     * Region currently downloading. It is set in onCreate, and paused and cleared when a different
     * key starts.
     */
    private var active: OfflineRegion? = null
    /**
     * Delete callback that ignores both outcomes, used wherever a region is dropped.
     */
    private val noopDelete = object : OfflineRegion.OfflineRegionDeleteCallback {
        override fun onDelete() {}
        override fun onError(error: String) {}
    }

    /** forget saved maps beyond the [KEEP] most recent ones */
    private fun prune(ctx: Context) {
        // Exceptions from the manager are swallowed and listing errors are ignored, so pruning
        // never affects the download state.
        runCatching {
            OfflineManager.getInstance(ctx).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(regions: Array<OfflineRegion>?) {
                    // Sorts newest first by the "at" time read back from the metadata written in
                    // download; metadata that does not parse counts as 0 and sorts last. With
                    // times 500, 400, 300 and 200, the region at 200 is deleted.
                    regions?.sortedByDescending { r ->
                        runCatching { String(r.metadata, Charsets.UTF_8).substringAfter("\"at\":").trimEnd(' ', '}').toLong() }
                            .getOrDefault(0L)
                    }?.drop(KEEP)?.forEach { it.delete(noopDelete) }
                }
                override fun onError(error: String) {}
            })
        }
    }

    /** make sure [key] is being downloaded. A route already downloading or done is left alone, a different one stops the current download and starts fresh */
    fun download(ctx: Context, key: String, points: List<RouteEngine.RoutePoint>, templates: List<String>) {
        // With fewer than two points or no tile templates there is no line or style to build, so
        // state is left untouched.
        if (points.size < 2 || templates.isEmpty()) return
        val cur = state.value
        // After a failure state is null, so calling again with the same key retries.
        if (cur?.key == key) return                       // already downloading or done for this exact route
        // The previous region is only paused, not deleted; it stays on the device until prune
        // removes it.
        runCatching { active?.setDownloadState(OfflineRegion.STATE_INACTIVE) }
        active = null
        // Set before the region is created so the key check in onCreate recognises this route.
        state.value = State(key, 0, false)
        // total route length in km
        var widthKm = points.indices.drop(1).fold(0.0) { acc, i -> acc + metres(points[i - 1], points[i]) / 1000 }
        // zoom by route length, lower for longer routes so the tile count stays bounded
        val zoom = when { widthKm <= 100 -> 16.0; widthKm <= 300 -> 15.0; else -> 14.0 }
        // thin the route to points at least 100 m apart, keeping the last one
        val sample = ArrayList<RouteEngine.RoutePoint>()
        for (p in points) {
            // Points at 0, 60, 130 and 180 m along a straight line keep only 0 and 130; 180 is
            // then appended as the last point.
            if (sample.isEmpty() || metres(sample.last(), p) > 100.0) sample.add(p)
        }
        if (sample.last() != points.last()) sample.add(points.last())
        val line = LineString.fromLngLats(sample.map { Point.fromLngLat(it.lon, it.lat) })
        // raster-only style: one source and one layer per tile template
        val style = JSONObject().put("version", 8).put("sources", JSONObject().also { s ->
            templates.forEachIndexed { i, t -> s.put("r$i", JSONObject().put("type", "raster").put("tiles", JSONArray().put(t)).put("tileSize", 512)) }
        }).put("layers", JSONArray().also { a ->
            templates.indices.forEach { i -> a.put(JSONObject().put("id", "r$i").put("type", "raster").put("source", "r$i")) }
        })
        // Fixed file name, so every call overwrites the style that earlier regions also point to.
        val file = java.io.File(ctx.filesDir, "corridor-style.json").apply { writeText(style.toString()) }
        // Minimum zoom 8, maximum zoom from route length (250 km gives 15), pixel ratio from the
        // screen density.
        val def = OfflineGeometryRegionDefinition(
            "file://${file.absolutePath}",
            line,
            8.0, zoom.toDouble(),
            ctx.resources.displayMetrics.density
        )
        // Key and creation time; prune orders regions by the time.
        val meta = JSONObject().put("key", key).put("at", System.currentTimeMillis()).toString().toByteArray()
        runCatching {
            OfflineManager.getInstance(ctx).createOfflineRegion(def, meta, object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(offlineRegion: OfflineRegion) {
                    // The route changed before creation finished, so this region is deleted at
                    // once.
                    if (state.value?.key != key) { offlineRegion.delete(noopDelete); return }
                    active = offlineRegion
                    offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
                        override fun onStatusChanged(status: OfflineRegionStatus) {
                            if (state.value?.key != key) return
                            // Integer percentage, truncated: 450 of 1200 resources gives 37. It
                            // stays 0 until the required count is known.
                            val pct = if (status.requiredResourceCount > 0) (status.completedResourceCount * 100 / status.requiredResourceCount).toInt() else 0
                            if (status.isComplete) {
                                offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)  // stop fetching; the region stays on the device
                                state.value = State(key, 100, true)
                                AppLog.i("NAV", String.format("route map saved offline: " + status.completedResourceCount + " tiles, %.1f MB, zoom \u2264 %.0f, %.0f km", status.completedResourceSize / 1_000_000.0, zoom, widthKm))
                                prune(ctx)
                            } else if (pct != state.value?.percent) {
                                state.value = State(key, pct, false)
                            }
                        }
                        override fun mapboxTileCountLimitExceeded(limit: Long) {
                            AppLog.w("NAV", "route map: tile limit $limit")
                            if (state.value?.key != key) return
                            offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                            active = null
                            state.value = null
                        }
                        // Connection and server errors are only logged and the download keeps going;
                        // other errors stop it and clear state so a later call can retry.
                        override fun onError(error: OfflineRegionError) {
                            AppLog.w("NAV", "route map download: ${error.reason} ${error.message}")
                            if (state.value?.key != key) return
                            if (error.reason == OfflineRegionError.REASON_CONNECTION || error.reason == OfflineRegionError.REASON_SERVER) return
                            offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                            active = null
                            state.value = null
                        }
                    })
                    offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
                }
                // Clearing state lets a later call with the same key start again.
                override fun onError(error: String) { AppLog.w("NAV", "route map region: $error"); state.value = null }
            })
        }.onFailure { AppLog.w("NAV", "route map: ${it.message}"); state.value = null }
    }

    /** the corridor for [key] finished downloading */
    fun ready(key: String?): Boolean {
        val s = state.value
        // True only when the state belongs to this exact key and has reached done; a null key is
        // never ready.
        return key != null && s != null && s.key == key && s.done
    }
}
