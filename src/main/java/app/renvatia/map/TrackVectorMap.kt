/*
 * A GPS track on the MapLibre map (LibreMap): the recorded points as a line (or, with [reroute], the
 * road-snapped lines over them), numbered pins, the highlighted and playhead fixes, a replay marker
 * running along a ReplayPlan, and taps on the line reported as the nearest fix. The camera fits the
 * track whenever [fitKey] changes and moves to [focus] when one is asked. Where no map can start,
 * the track is drawn flat in its box, and a tap there picks the nearest fix the same way.
 */
package app.renvatia.map

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.renvatia.net.GpsApi
import app.renvatia.ui.C
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

/** Headings (degrees) of each fix toward the next, for the last few tracks by their cache key. */
private val headingCache = object : LinkedHashMap<String, DoubleArray>(8, 0.75f, true) {
    // With access order on (the constructor's third argument), each read moves an entry to the
    // newest end, so when a ninth key goes in the least recently used entry is dropped and at most
    // eight tracks stay cached.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DoubleArray>) = size > 8
}

/**
 * Returns one heading per fix: the cached array when [key] names one of the right length, else a
 * freshly computed one.
 */
private fun headings(key: String?, points: List<GpsApi.Point>): DoubleArray {
    // The longitude step is shrunk by the cosine of the latitude so east and north steps compare
    // in like units. atan2(east, north) gives 0 for north and 90 for east, and adding 360 before
    // the modulo maps a westward -90 to 270. The last fix is paired with itself, so its heading
    // comes out as 0.
    fun compute() = DoubleArray(points.size) { i ->
        val a = points[i]; val b = points.getOrElse(i + 1) { a }
        (Math.toDegrees(atan2((b.lng - a.lng) * cos(Math.toRadians(a.lat)), b.lat - a.lat)) + 360) % 360
    }
    // Without a key nothing is cached.
    if (key == null) return compute()
    // A cached array is reused only when its length matches the current point count; otherwise the
    // fresh one replaces it under the same key.
    return headingCache[key]?.takeIf { it.size == points.size } ?: compute().also { headingCache[key] = it }
}

/**
 * Each DoubleArray is read as [lng, lat], which is already GeoJSON order. Locale.US keeps the
 * decimal separator a dot whatever the device locale.
 */
private fun lineJson(lines: List<List<DoubleArray>>): String =
    "{\"type\":\"MultiLineString\",\"coordinates\":[" + lines.joinToString(",") { l ->
        "[" + l.joinToString(",") { String.format(Locale.US, "[%.6f,%.6f]", it[0], it[1]) } + "]"
    } + "]}"

/**
 * The pairs are (lat, lng) and are swapped here into GeoJSON's [lng, lat]. An empty list gives an
 * empty MultiPoint, which leaves that layer with nothing to draw.
 */
private fun pointsJson(at: List<Pair<Double, Double>>): String =
    "{\"type\":\"MultiPoint\",\"coordinates\":[" + at.joinToString(",") { String.format(Locale.US, "[%.6f,%.6f]", it.second, it.first) } + "]}"

/**
 * [routedPoints] are drawn only when [reroute] is set and the list is non-empty. [highlightIndex]
 * wins over [playheadIndex] for the cursor dot, but only [playheadIndex] turns the camera.
 */
@Composable
fun TrackVectorMap(
    points: List<GpsApi.Point>,
    modifier: Modifier = Modifier,
    routedPoints: List<RoadLine>? = null,
    reroute: Boolean = true,
    markers: List<TripPin> = emptyList(),
    stops: List<TripPin> = emptyList(),
    focus: TripFocus? = null,
    fitKey: Any? = null,
    animateFit: Boolean = false,
    maxZoom: Double = 18.0,
    style: String? = null,
    editable: Boolean = true,
    highlightIndex: Int? = null,
    playheadIndex: Int? = null,
    headingsCacheKey: String? = null,
    onPointClick: ((GpsApi.Point) -> Unit)? = null,
    replayPlan: ReplayPlan? = null,
    spriteImages: Map<String, Bitmap> = emptyMap(),
    showUserLocation: Boolean = false,
) {
    val ctx = LocalContext.current
    val lineColor = C.blue
    val pinColor = C.red
    // The click listener is added once per map, so it reads the callback and the points through
    // these updated states rather than the values of its first pass.
    val tap by rememberUpdatedState(onPointClick)
    val latest by rememberUpdatedState(points)
    // Holding the map in state lets the replay effect below restart when a new map instance
    // arrives.
    val mapRef = remember { mutableStateOf<MapLibreMap?>(null) }
    val styleReady = remember { mutableStateOf(false) }
    // What the camera was last fitted or focused on, so each is done once per change.
    val done = remember { arrayOfNulls<Any>(2) }
    // The block gets the map and its loaded style. The checks inside let it run again for the same
    // map without adding a second listener, source or layer.
    LibreMap(C.isDark(), modifier, styleId = style, fallback = {
        FlatTrack(points, markers + stops, highlightIndex ?: playheadIndex, lineColor, pinColor, onPointClick)
    }) { map, st ->
        if (mapRef.value !== map) {
            mapRef.value = map
            map.addOnMapClickListener { at ->
                val click = tap ?: return@addOnMapClickListener false
                val here = map.projection.toScreenLocation(at)
                // Picks the nearest fix by on-screen pixel distance, with no distance limit, so
                // any tap picks some fix. With no callback or no points, returning false leaves
                // the click unconsumed.
                val near = latest.minByOrNull { p ->
                    map.projection.toScreenLocation(LatLng(p.lat, p.lng)).let { hypot((it.x - here.x).toDouble(), (it.y - here.y).toDouble()) }
                } ?: return@addOnMapClickListener false
                click(near); true
            }
        }
        // Marks the style as usable for the replay run started below.
        styleReady.value = true
        // With [editable] off, every map gesture is disabled.
        map.uiSettings.setAllGesturesEnabled(editable)
        map.setMaxZoomPreference(maxZoom)
        val lines = routedPoints?.takeIf { reroute && it.isNotEmpty() }?.map { it.points }
            ?: listOf(points.map { doubleArrayOf(it.lng, it.lat) })
        // The first call for an id adds the source and then its layer. Later calls only swap the
        // GeoJSON, so the layer paint set at creation is kept.
        fun source(id: String, json: String, layer: () -> Unit) {
            val s = st.getSourceAs<GeoJsonSource>(id)
            if (s != null) s.setGeoJson(json) else { st.addSource(GeoJsonSource(id, json)); layer() }
        }
        source("track", lineJson(lines)) {
            st.addLayer(LineLayer("track-line", "track").withProperties(PropertyFactory.lineColor(lineColor.toArgb()),
                PropertyFactory.lineWidth(4f), PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round")))
        }
        source("track-pins", pointsJson((markers + stops).map { it.lat to it.lng })) {
            st.addLayer(CircleLayer("track-pins-dot", "track-pins").withProperties(PropertyFactory.circleRadius(6f),
                PropertyFactory.circleColor(pinColor.toArgb())))
        }
        // An index outside the points gives no cursor and so an empty dot source.
        val cursor = (highlightIndex ?: playheadIndex)?.let { points.getOrNull(it) }
        source("track-cursor", pointsJson(listOfNotNull(cursor?.let { it.lat to it.lng }))) {
            st.addLayer(CircleLayer("track-cursor-dot", "track-cursor").withProperties(PropertyFactory.circleRadius(7f),
                PropertyFactory.circleColor(lineColor.toArgb())))
        }
        // The playhead fix leans along the track, toward the next fix.
        playheadIndex?.let { i -> headings(headingsCacheKey, points).getOrNull(i) }?.let { map.easeCamera(CameraUpdateFactory.bearingTo(it)) }
        // The fit key is [fitKey], or the point count when that is null. For example, with no
        // fitKey a track growing from 5 to 6 fixes is fitted again. A single fix never triggers a
        // fit.
        if (done[0] != (fitKey ?: points.size) && points.size > 1) {
            done[0] = fitKey ?: points.size
            // The fit uses 48 px of padding on every side.
            val fit = CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(points.map { LatLng(it.lat, it.lng) }).build(), 48)
            if (animateFit) map.easeCamera(fit) else map.moveCamera(fit)
        }
        // A focus equal to the last one handled is skipped, so the camera eases once per new
        // focus.
        if (focus != null && done[1] != focus) {
            done[1] = focus
            map.easeCamera(CameraUpdateFactory.newLatLngZoom(LatLng(focus.lat, focus.lng), focus.zoom))
        }
        // Any exception from activating the location component is swallowed, so the track still
        // draws without the user's position.
        if (showUserLocation) runCatching {
            map.locationComponent.activateLocationComponent(
                LocationComponentActivationOptions.builder(ctx, st).build())
            map.locationComponent.isLocationComponentEnabled = true
        }
    }
    // The effect restarts whenever the plan, the sprites or the map instance change, cancelling
    // the earlier run.
    LaunchedEffect(replayPlan, spriteImages, mapRef.value) { runTrackReplay(replayPlan, spriteImages, mapRef, styleReady) }
}

/** The track drawn flat (longitude scaled by the latitude's cosine); a tap reports the nearest fix. */
@Composable
private fun FlatTrack(
    points: List<GpsApi.Point>, pins: List<TripPin>, cursor: Int?, line: Color, pin: Color,
    onPointClick: ((GpsApi.Point) -> Unit)?,
) {
    val all = points.map { it.lat to it.lng } + pins.map { it.lat to it.lng }
    // Longitude is scaled by the cosine of the mean latitude. With no places the average is NaN,
    // so it falls back to 0° and a factor of 1.
    val k = cos(Math.toRadians(all.map { it.first }.average().takeIf { it.isFinite() } ?: 0.0))
    // The tap detector is keyed on the points and the callback, so it restarts with the current
    // ones.
    Canvas(Modifier.fillMaxSize().background(C.card).testTag("track-map").pointerInput(points, onPointClick) {
        // Without a callback or fixes, taps are not detected at all, which also keeps minBy below
        // off an empty list.
        if (onPointClick == null || points.isEmpty()) return@pointerInput
        detectTapGestures { tapAt ->
            val place = placer(all, k, size.width.toFloat(), size.height.toFloat(), 24.dp.toPx())
            onPointClick(points.minBy { p -> (place(p.lat, p.lng) - tapAt).getDistance() })
        }
    }) {
        // placer needs at least one place, since max and min throw on an empty list.
        if (all.isEmpty()) return@Canvas
        val place = placer(all, k, size.width, size.height, 24.dp.toPx())
        // A line needs two fixes; a single fix is drawn as a dot only.
        if (points.size > 1) drawPath(Path().apply {
            points.forEachIndexed { i, p -> place(p.lat, p.lng).let { if (i == 0) moveTo(it.x, it.y) else lineTo(it.x, it.y) } }
        }, line, style = Stroke(4.dp.toPx()))
        points.forEach { drawCircle(line, 2.dp.toPx(), place(it.lat, it.lng)) }
        pins.forEach { drawCircle(pin, 5.dp.toPx(), place(it.lat, it.lng)) }
        // The cursor dot is skipped when the index falls outside the points.
        cursor?.let { points.getOrNull(it) }?.let { drawCircle(line, 7.dp.toPx(), place(it.lat, it.lng)) }
    }
}

/** Where (lat, lng) sits in a [w]×[h] box holding every place of [all] inside [pad]. */
private fun placer(all: List<Pair<Double, Double>>, k: Double, w: Float, h: Float, pad: Float): (Double, Double) -> Offset {
    val xs = all.map { it.second * k }
    val ys = all.map { it.first }
    // The tiny floor keeps a single place, or places on one meridian or parallel, from dividing by
    // zero.
    val spanX = (xs.max() - xs.min()).coerceAtLeast(1e-9)
    val spanY = (ys.max() - ys.min()).coerceAtLeast(1e-9)
    // Taking the smaller of the two scales fits both axes at one scale, so the track keeps its
    // shape.
    val scale = minOf((w - 2 * pad) / spanX, (h - 2 * pad) / spanY)
    // These offsets centre the scaled span in the box on each axis.
    val ox = (w - spanX * scale) / 2
    val oy = (h - spanY * scale) / 2
    // y is flipped so north is up. For example, w=200, h=100, pad=10, spanX=2 and spanY=1 give
    // scale min(90, 80)=80, ox=20 and oy=10, so the south-west corner lands at (20, 90).
    return { lat, lng -> Offset((ox + (lng * k - xs.min()) * scale).toFloat(), (h - oy - (lat - ys.min()) * scale).toFloat()) }
}
