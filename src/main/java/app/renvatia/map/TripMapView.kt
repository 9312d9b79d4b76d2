/*
 * A trip on the MapLibre map (LibreMap): its stops as numbered pins in their day colours, the route
 * line, the live run's track and position, a previewed search hit. A tap on a pin selects it, a tap
 * elsewhere hands the point on as a move (it places the stop being moved), a long press as a new
 * stop. The camera fits the pins whenever [fitKey] changes and moves to [focus] when asked; the
 * map's centre and the selected pin's place on screen are reported back. Where no map can start
 * (no native renderer), the trip is drawn flat in its box and taps work the same way.
 */
package app.renvatia.map

import android.graphics.PointF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.renvatia.net.TripApi
import app.renvatia.ui.C
import java.util.Locale
import kotlin.math.cos
import kotlin.math.hypot
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Writes the coordinates as a GeoJSON LineString in [lng, lat] order; an empty list gives an empty
 * line, which draws nothing.
 */
private fun line(points: List<TripApi.Coordinate>): String =
    "{\"type\":\"LineString\",\"coordinates\":[" + points.joinToString(",") { String.format(Locale.US, "[%.6f,%.6f]", it.lng, it.lat) } + "]}"

/**
 * Takes (lat, lng) pairs and writes them swapped, as GeoJSON [lng, lat].
 */
private fun dots(points: List<Pair<Double, Double>>): String =
    "{\"type\":\"MultiPoint\",\"coordinates\":[" + points.joinToString(",") { String.format(Locale.US, "[%.6f,%.6f]", it.second, it.first) } + "]}"

/**
 * A new [fitKey] asks for a new fit of the pins, and [fitPadding] is added to that fit's bottom
 * padding. The [colors] are ints handed straight to the layers as paint colours.
 */
@Composable
fun TripMapView(
    pins: List<TripPin>,
    route: TripApi.Route?,
    selectedId: String?,
    focus: TripFocus?,
    fitKey: Int,
    mapStyle: MapStyles.Kind,
    preview: TripApi.Coordinate? = null,
    colors: TripMapColors,
    onSelect: (String) -> Unit,
    onMove: (Double, Double) -> Unit,
    onAdd: (Double, Double) -> Unit,
    onLeg: (Int) -> Unit = {},
    onCenter: (TripApi.Coordinate) -> Unit = {},
    onAnchor: (PointF?) -> Unit = {},
    onFailed: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
    fitPadding: Int = 0,
    track: List<TripApi.Coordinate> = emptyList(),
    position: TripApi.Coordinate? = null,
    visited: Set<String> = emptySet(),
    photos: List<TripApi.Photo> = emptyList(),
    onPhoto: (String) -> Unit = {},
    fuel: List<TripApi.Fuel> = emptyList(),
) {
    // The listeners are added only on the first pass, so they read the pins, callbacks and route
    // through these updated states.
    val latest = rememberUpdatedState(pins)
    val taps = rememberUpdatedState(Triple(onSelect, onMove, onAdd))
    val legTap = rememberUpdatedState(onLeg)
    val routeNow = rememberUpdatedState(route)
    // What the camera was last fitted to and focused on, so each is done once per change.
    val done = remember { arrayOfNulls<Any>(2) }
    // The flat fallback gets the pins, route, track and callbacks, but not the photo, fuel,
    // position or preview marks.
    LibreMap(C.isDark(), modifier, styleId = mapStyle.styleId, fallback = {
        FlatTrip(pins, route, track, selectedId, colors, onSelect, onMove, onAdd, onAnchor, onCenter)
    }) { map, st ->
        if (done[0] == null) {
            // The first pass is known by done[0] still being null, since the fit step below always
            // sets it. The listeners are added then and never again.
            map.addOnMapClickListener { at ->
                val here = map.projection.toScreenLocation(at)
                // The nearest pin counts only if it lies within 48 px of the tap on screen.
                val near = latest.value.minByOrNull { p ->
                    map.projection.toScreenLocation(LatLng(p.lat, p.lng)).let { hypot((it.x - here.x).toDouble(), (it.y - here.y).toDouble()) }
                }?.takeIf { p -> map.projection.toScreenLocation(LatLng(p.lat, p.lng)).let { hypot((it.x - here.x).toDouble(), (it.y - here.y).toDouble()) } < 48 }
                // Without a pin hit, legs are checked in order and the first with a coordinate
                // within 24 px of the tap is chosen. Only the coordinates themselves are tested,
                // not the stretches between them.
                if (near != null) taps.value.first(near.id) else {
                    // A tap on the route line picks its leg.
                    val leg = routeNow.value?.legs?.indexOfFirst { l -> l.coordinates.any { c ->
                        map.projection.toScreenLocation(LatLng(c.lat, c.lng)).let { hypot((it.x - here.x).toDouble(), (it.y - here.y).toDouble()) } < 24 } } ?: -1
                    // With no pin and no leg nearby, the tapped place is handed on as a move.
                    if (leg >= 0) legTap.value(leg) else taps.value.second(at.latitude, at.longitude)
                }
                // Every tap is consumed, so the map does no other click handling.
                true
            }
            // A long press anywhere proposes a new stop at that place and is consumed.
            map.addOnMapLongClickListener { at -> taps.value.third(at.latitude, at.longitude); true }
            // Each time the camera settles, its centre is reported.
            map.addOnCameraIdleListener { map.cameraPosition.target?.let { onCenter(TripApi.Coordinate(it.latitude, it.longitude)) } }
        }
        // The first call for an id adds the source and its layer; later calls only replace the
        // GeoJSON.
        fun source(id: String, json: String, layer: () -> Unit) {
            val s = st.getSourceAs<GeoJsonSource>(id)
            if (s != null) s.setGeoJson(json) else { st.addSource(GeoJsonSource(id, json)); layer() }
        }
        source("trip-route", line(route?.coordinates.orEmpty())) {
            st.addLayer(LineLayer("trip-route-line", "trip-route").withProperties(PropertyFactory.lineColor(colors.route),
                PropertyFactory.lineWidth(4f), PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round")))
        }
        source("trip-track", line(track)) {
            st.addLayer(LineLayer("trip-track-line", "trip-track").withProperties(PropertyFactory.lineColor(colors.stop), PropertyFactory.lineWidth(3f)))
        }
        // Stops and endpoints use separate sources, so endpoints get their own colour and a larger
        // radius.
        source("trip-stops", dots(pins.filter { !it.endpoint }.map { it.lat to it.lng })) {
            st.addLayer(CircleLayer("trip-stops-dot", "trip-stops").withProperties(PropertyFactory.circleRadius(8f), PropertyFactory.circleColor(colors.stop)))
        }
        source("trip-ends", dots(pins.filter { it.endpoint }.map { it.lat to it.lng })) {
            st.addLayer(CircleLayer("trip-ends-dot", "trip-ends").withProperties(PropertyFactory.circleRadius(9f), PropertyFactory.circleColor(colors.endpoint)))
        }
        // The preview, the live position, the selected pin, the photos and the fuel places all
        // share one source and one style. A photo lacking either coordinate is left out.
        val marks = listOfNotNull(preview, position).map { it.lat to it.lng } +
            pins.filter { it.id == selectedId }.map { it.lat to it.lng } + photos.mapNotNull { p -> p.lat?.let { la -> p.lng?.let { la to it } } } +
            fuel.map { it.lat to it.lng }
        source("trip-marks", dots(marks)) {
            st.addLayer(CircleLayer("trip-marks-dot", "trip-marks").withProperties(PropertyFactory.circleRadius(6f),
                PropertyFactory.circleColor(colors.selected), PropertyFactory.circleStrokeColor(colors.ink), PropertyFactory.circleStrokeWidth(2f)))
        }
        // A new fitKey refits only when there are at least two pins. The bounds get 48 px of
        // padding on each side, plus [fitPadding] at the bottom.
        if (done[0] != fitKey && pins.size > 1) {
            done[0] = fitKey
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(pins.map { LatLng(it.lat, it.lng) }).build(), 48, 48, 48, 48 + fitPadding))
        } else if (done[0] == null) done[0] = fitKey
        // A focus equal to the last one handled is not eased to again.
        if (focus != null && done[1] != focus) {
            done[1] = focus
            map.easeCamera(CameraUpdateFactory.newLatLngZoom(LatLng(focus.lat, focus.lng), focus.zoom))
        }
        // Reports the selected pin's screen position after the camera steps above, or null when
        // nothing is selected.
        onAnchor(pins.firstOrNull { it.id == selectedId }?.let { map.projection.toScreenLocation(LatLng(it.lat, it.lng)) })
        // Reports on every pass that the map is working.
        onFailed(false)
    }
}

/** The trip drawn flat (longitude scaled by the latitude's cosine), with the same taps as the map. */
@Composable
private fun FlatTrip(
    pins: List<TripPin>, route: TripApi.Route?, track: List<TripApi.Coordinate>, selectedId: String?, colors: TripMapColors,
    onSelect: (String) -> Unit, onMove: (Double, Double) -> Unit, onAdd: (Double, Double) -> Unit,
    onAnchor: (PointF?) -> Unit, onCenter: (TripApi.Coordinate) -> Unit,
) {
    // Without pins the box spans a small area around Bangkok, so a tap still has a place.
    val all = (pins.map { it.lat to it.lng } + route?.coordinates.orEmpty().map { it.lat to it.lng })
        .ifEmpty { listOf(13.70 to 100.45, 13.80 to 100.55) }
    // Scaling longitude by the cosine of the mean latitude keeps east–west distances comparable to
    // north–south ones.
    val k = cos(Math.toRadians(all.map { it.first }.average()))
    val box = Box(all, k)
    // The tap detector is keyed only on the places, so it reads the pins through this state.
    val latest = rememberUpdatedState(pins)
    val pad = with(LocalDensity.current) { 24.dp.toPx() }
    // The area's pixel size, zero until the first layout; the anchor can't be placed before then.
    var area by remember { mutableStateOf(IntSize.Zero) }
    // Runs after every composition. The centre reported is the plain mean of all places, and the
    // selected pin's anchor is reported only once the area is known.
    SideEffect {
        onCenter(TripApi.Coordinate(all.map { it.first }.average(), all.map { it.second }.average()))
        if (area != IntSize.Zero) onAnchor(pins.firstOrNull { it.id == selectedId }?.let { p ->
            box.placer(area.width.toFloat(), area.height.toFloat(), pad)(p.lat, p.lng).let { PointF(it.x, it.y) }
        })
    }
    // The detector is keyed on the places, so it restarts when the box changes.
    Canvas(Modifier.fillMaxSize().background(C.card).onSizeChanged { area = it }.pointerInput(all) {
        // A long press converts the press point back to (lat, lng) and proposes a stop there.
        detectTapGestures(onLongPress = { at ->
            box.at(at, size.width.toFloat(), size.height.toFloat(), 24.dp.toPx()).let { onAdd(it.first, it.second) }
        }) { at ->
            val place = box.placer(size.width.toFloat(), size.height.toFloat(), 24.dp.toPx())
            // A tap within 24 dp of the nearest pin selects it; anywhere else, the tap is turned
            // into a place for onMove.
            val near = latest.value.minByOrNull { (place(it.lat, it.lng) - at).getDistance() }
                ?.takeIf { (place(it.lat, it.lng) - at).getDistance() < 24.dp.toPx() }
            if (near != null) onSelect(near.id)
            else box.at(at, size.width.toFloat(), size.height.toFloat(), 24.dp.toPx()).let { onMove(it.first, it.second) }
        }
    }) {
        val place = box.placer(size.width, size.height, 24.dp.toPx())
        val path = route?.coordinates.orEmpty()
        // The route line needs at least two points.
        if (path.size > 1) drawPath(Path().apply {
            path.forEachIndexed { i, p -> place(p.lat, p.lng).let { if (i == 0) moveTo(it.x, it.y) else lineTo(it.x, it.y) } }
        }, Color(colors.route), style = Stroke(4.dp.toPx()))
        // The live track is drawn as small dots rather than a line.
        track.forEach { drawCircle(Color(colors.stop), 2.dp.toPx(), place(it.lat, it.lng)) }
        pins.forEach {
            // The selected pin is drawn larger, 9 dp against 6 dp.
            drawCircle(Color(if (it.endpoint) colors.endpoint else colors.stop), (if (it.id == selectedId) 9 else 6).dp.toPx(), place(it.lat, it.lng))
        }
    }
}

/** The box holding every place of [all], fitted into a w×h area inside a margin, both ways. */
private class Box(all: List<Pair<Double, Double>>, private val k: Double) {
    /**
     * The bounds are taken once, with x as longitude times k and y as latitude.
     */
    private val minX = all.minOf { it.second * k }
    private val minY = all.minOf { it.first }
    /**
     * The 1e-4 floor keeps a single place from giving a zero span and an infinite scale.
     */
    private val spanX = (all.maxOf { it.second * k } - minX).coerceAtLeast(1e-4)
    private val spanY = (all.maxOf { it.first } - minY).coerceAtLeast(1e-4)

    /**
     * The smaller fit keeps both axes at one scale, so the trip keeps its shape.
     */
    private fun scale(w: Float, h: Float, pad: Float) = minOf((w - 2 * pad) / spanX, (h - 2 * pad) / spanY)

    /**
     * Centres the scaled span in the area and flips y so north is up.
     */
    fun placer(w: Float, h: Float, pad: Float): (Double, Double) -> Offset {
        val s = scale(w, h, pad)
        val ox = (w - spanX * s) / 2
        val oy = (h - spanY * s) / 2
        return { lat, lng -> Offset((ox + (lng * k - minX) * s).toFloat(), (h - oy - (lat - minY) * s).toFloat()) }
    }

    /** The (lat, lng) under a point of the area. */
    fun at(p: Offset, w: Float, h: Float, pad: Float): Pair<Double, Double> {
        val s = scale(w, h, pad)
        val ox = (w - spanX * s) / 2
        val oy = (h - spanY * s) / 2
        // Inverts placer. For example, with h=100, oy=10 and s=80, y=90 gives minY, and x=ox gives
        // minX/k, the west edge.
        return (minY + (h - oy - p.y) / s) to ((minX + (p.x - ox) / s) / k)
    }
}
