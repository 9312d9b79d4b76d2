/*
 * MapLibre maps of the GPS sub-screens. LibreMap hosts a MapView in Compose, follows the screen's
 * lifecycle, loads the Mapbox style (StaticMap's ids) and, once the style is in, runs the caller's
 * update after every composition. WorkoutMapView draws a workout's route fitted to the view;
 * RiderMapView follows the rider, with the rain radar as a raster layer and its wind over it
 * (RadarWindOverlay). TrackVectorMap (GPS tab, friends, workouts) uses LibreMap too. Where no map can start
 * (no native renderer, MapLibre not set up), each shows its fallback instead.
 */
package app.renvatia.map

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.renvatia.data.WorkoutPoint
import app.renvatia.ui.C
import java.util.Locale
import kotlin.math.cos
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet

@Composable
internal fun LibreMap(
    dark: Boolean, modifier: Modifier, fallback: @Composable () -> Unit, styleId: String? = null,
    overlay: (@Composable BoxScope.(MapLibreMap?, MapView) -> Unit)? = null, update: (MapLibreMap, Style) -> Unit,
) {
    val ctx = LocalContext.current
    // MapView needs MapLibre set up and its native renderer; without them it throws here.
    val view = remember { runCatching { MapView(ctx) }.getOrNull() }
    if (view == null) {
        Box(modifier) { fallback() }
        return
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(view, lifecycle) {
        view.onCreate(null)
        val observer = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_START -> view.onStart()
                Lifecycle.Event.ON_RESUME -> view.onResume()
                Lifecycle.Event.ON_PAUSE -> view.onPause()
                Lifecycle.Event.ON_STOP -> view.onStop()
                else -> {}
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer); view.onDestroy() }
    }
    var ready by remember { mutableStateOf<Pair<MapLibreMap, Style>?>(null) }
    LaunchedEffect(view, dark, styleId) {
        ready = null
        view.getMapAsync { map ->
            // A style id of Mapbox's, or a whole style address (a file).
            val uri = (styleId ?: StaticMap.styleId(dark)).let { if ("://" in it) it else "mapbox://styles/mapbox/$it" }
            map.setStyle(Style.Builder().fromUri(uri)) { ready = map to it }
        }
    }
    // What the caller draws over the map (the wind card), given the map once its style is in.
    Box(modifier) {
        AndroidView({ view }, Modifier.fillMaxSize())
        overlay?.invoke(this, ready?.first, view)
    }
    SideEffect { ready?.let { (map, style) -> update(map, style) } }
}

/** A workout's route on a map, fitted to the view; a plain outline where no map can start. */
@Composable
fun WorkoutMapView(points: List<WorkoutPoint>, modifier: Modifier = Modifier) {
    val routeColor = C.blue
    LibreMap(C.isDark(), modifier, fallback = { RouteOutline(points, routeColor, Modifier.fillMaxSize().background(C.card)) }) { map, style ->
        // A line needs two points.
        if (points.size < 2) return@LibreMap
        val json = "{\"type\":\"LineString\",\"coordinates\":[" +
            points.joinToString(",") { String.format(Locale.US, "[%.6f,%.6f]", it.lng, it.lat) } + "]}"
        val source = style.getSourceAs<GeoJsonSource>("workout-route")
        if (source != null) source.setGeoJson(json) else {
            style.addSource(GeoJsonSource("workout-route", json))
            style.addLayer(LineLayer("workout-route-line", "workout-route").withProperties(
                PropertyFactory.lineColor(routeColor.toArgb()), PropertyFactory.lineWidth(4f),
                PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"),
            ))
        }
        val bounds = LatLngBounds.Builder().includes(points.map { LatLng(it.lat, it.lng) }).build()
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 48))
    }
}

/** The route drawn flat (longitude scaled by the latitude's cosine) into the box. */
@Composable
private fun RouteOutline(points: List<WorkoutPoint>, color: Color, modifier: Modifier) {
    Canvas(modifier) {
        if (points.size < 2) return@Canvas
        val k = cos(Math.toRadians(points.sumOf { it.lat } / points.size))
        val xs = points.map { it.lng * k }
        val ys = points.map { it.lat }
        val spanX = (xs.max() - xs.min()).coerceAtLeast(1e-9)
        val spanY = (ys.max() - ys.min()).coerceAtLeast(1e-9)
        val pad = 24.dp.toPx()
        val scale = minOf((size.width - 2 * pad) / spanX, (size.height - 2 * pad) / spanY)
        val ox = (size.width - spanX * scale) / 2
        val oy = (size.height - spanY * scale) / 2
        fun at(i: Int) = Offset((ox + (xs[i] - xs.min()) * scale).toFloat(), (size.height - oy - (ys[i] - ys.min()) * scale).toFloat())
        val path = Path().apply {
            moveTo(at(0).x, at(0).y)
            for (i in 1 until points.size) at(i).let { lineTo(it.x, it.y) }
        }
        drawPath(path, color, style = Stroke(4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawCircle(Color(0xFF1E8E3E), 5.dp.toPx(), at(0))
        drawCircle(Color(0xFFD93025), 5.dp.toPx(), at(points.lastIndex))
    }
}

/**
 * The rider's place at [zoom] (zoomed out to [radarRadiusKm] while [radarTiles] are shown), the
 * radar drawn over the base map; [fallback] where no map can start.
 */
@Composable
fun RiderMapView(
    hasFix: Boolean, lat: Double, lng: Double, zoom: Double, radarTiles: String?, radarRadiusKm: Double,
    dark: Boolean, accent: Color, modifier: Modifier, fallback: @Composable () -> Unit,
) {
    // The radar frame the style shows now; a new style (dark switch) starts without one.
    val shownTiles = remember(dark) { arrayOfNulls<String>(1) }
    // The wind over the radar area, while the radar shows.
    LibreMap(dark, modifier, fallback, overlay = { map, view ->
        RadarWindOverlay(map, view, radarTiles != null, null, Modifier.align(Alignment.TopStart).padding(8.dp))
    }) { map, style ->
        val here = "{\"type\":\"Point\",\"coordinates\":[" + String.format(Locale.US, "%.6f,%.6f", lng, lat) + "]}"
        val me = style.getSourceAs<GeoJsonSource>("rider-me")
        if (me != null) me.setGeoJson(here) else {
            style.addSource(GeoJsonSource("rider-me", here))
            style.addLayer(CircleLayer("rider-me-dot", "rider-me").withProperties(
                PropertyFactory.circleRadius(7f), PropertyFactory.circleColor(accent.toArgb()),
                PropertyFactory.circleStrokeWidth(2f), PropertyFactory.circleStrokeColor(AndroidColor.WHITE),
            ))
        }
        // The radar source is rebuilt when its frame changes, and dropped when the radar is off.
        if (shownTiles[0] != radarTiles) {
            style.removeLayer("rider-radar-layer"); style.removeSource("rider-radar")
            if (radarTiles != null) {
                style.addSource(RasterSource("rider-radar", TileSet("2.1.0", radarTiles).apply { maxZoom = 7f }, 256))
                style.addLayerBelow(RasterLayer("rider-radar-layer", "rider-radar")
                    .withProperties(PropertyFactory.rasterOpacity(0.6f)), "rider-me-dot")
            }
            shownTiles[0] = radarTiles
        }
        if (!hasFix) return@LibreMap
        if (radarTiles != null) {
            // Degrees of latitude and longitude that the radius spans here.
            val dLat = radarRadiusKm / 111.0
            val dLng = radarRadiusKm / (111.0 * cos(Math.toRadians(lat)).coerceAtLeast(0.01))
            val bounds = LatLngBounds.Builder().include(LatLng(lat - dLat, lng - dLng)).include(LatLng(lat + dLat, lng + dLng)).build()
            map.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, 24))
        } else {
            map.easeCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(lat, lng)).zoom(zoom).build()))
        }
    }
}
