/*
 * The travel screen (GPS › menu › Travel): a search box over the map, the route card of the picked
 * destination (profile chips, distance and time, Navigate, Along, Elevation), and the Layers and
 * More sheets; its pages are the place search, the elevation profile, the recorded tracks, the
 * travel log and the offline data. The map is MapLibre's (LibreMap); where it cannot start it draws
 * the route flat. Beside it: the shared pieces of the sheets (metres, SmallChip, ToggleRow, MoreRow,
 * BaseMap) and the navigator strip that the activity shows over every tab while a navigation runs.
 */
package app.renvatia.travel.ui.nav

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.map.LibreMap
import app.renvatia.net.ApiCache
import app.renvatia.net.LiveFix
import app.renvatia.travel.MapViewModel
import app.renvatia.travel.engine.RouteCorridor
import app.renvatia.travel.engine.RouteEngine
import app.renvatia.travel.ui.DataScreen
import app.renvatia.travel.ui.ElevationProfileScreen
import app.renvatia.travel.ui.SearchScreen
import app.renvatia.travel.ui.TracksScreen
import app.renvatia.travel.ui.TravelLogScreen
import app.renvatia.travel.ui.theme.MapTheme
import app.renvatia.ui.C
import app.renvatia.ui.HeaderIconBtn
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.pressable
import java.io.File
import kotlin.math.cos
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet
import org.maplibre.android.style.sources.VectorSource

/** The map's base layer: Mapbox's navigation, streets or satellite style, or the downloaded offline map. */
enum class BaseMap { DRIVE, STREETS, SATELLITE, OFFLINE }

/** [m] metres as "850 m" or "12.3 km". */
fun metres(m: Double): String = if (m < 1000) "${m.roundToInt()} m" else "%.1f km".format(m / 1000)

/**
 * The page string chooses what fills the screen. Every page except "map" returns early with its
 * own composable, and toMap sets the page back to "map". On the map page the screen shows the
 * search row, the map, the route card while a destination is set, the Layers and More buttons, and
 * any open bottom sheet.
 */
@Composable
fun NavScreen(vm: MapViewModel, onBack: () -> Unit) {
    // rememberSaveable keeps the open page across activity recreation; a value not listed below
    // falls through to the map.
    var page by rememberSaveable { mutableStateOf("map") }
    val toMap = { page = "map" }
    when (page) {
        "search" -> return SearchScreen(vm, toMap)
        "tracks" -> return TracksScreen(toMap)
        "log" -> return TravelLogScreen(toMap)
        "data" -> return DataScreen(toMap)
        "elevation" -> {
            val r = vm.route.value
            // Starts as an empty list and reruns vm.elevations whenever the route changes; with no
            // route the heights stay empty and the distance passed is 0.0.
            val heights by produceState<List<Double>>(emptyList(), r) { value = r?.let { vm.elevations(it) }.orEmpty() }
            // Only this page is wrapped in MapTheme; the other pages use the surrounding theme.
            return MapTheme { ElevationProfileScreen(r?.distanceMeters ?: 0.0, heights, toMap) }
        }
    }
    // Holds "along", "layers", "more" or null; it uses plain remember, so an open sheet is not
    // restored after recreation.
    var sheet by remember { mutableStateOf<String?>(null) }
    // Online means ApiCache has no offline-since value; LayersSheetContent receives this flag.
    val online = ApiCache.offlineSince.collectAsState().value == null
    Column(Modifier.fillMaxSize().background(C.bg)) {
        Row(Modifier.fillMaxWidth().padding(S.sm), horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(48.dp).pressable(onClick = onBack).padding(12.dp), tint = C.ink)
            // The search box is pressable text, not a text field; tapping it only opens the search
            // page.
            Text(stringResource(R.string.mobile_navSearchHere),
                Modifier.weight(1f).height(48.dp).background(C.surface).border(1.dp, C.border).pressable { page = "search" }
                    .padding(horizontal = S.md, vertical = 12.dp), style = Txt.body, color = C.muted)
            HeaderIconBtn(Icons.Filled.Download, { page = "data" }, contentDescription = stringResource(R.string.mobile_navData))
            HeaderIconBtn(Icons.AutoMirrored.Filled.ListAlt, { page = "log" }, contentDescription = stringResource(R.string.mobile_navLog))
        }
        // The map takes all height the search row, the route card and the button row leave.
        NavMap(vm, Modifier.weight(1f).fillMaxWidth())
        // The route card is shown only while a destination is set.
        vm.destination.value?.let { RouteCard(vm, it, onAlong = { sheet = "along" }, onElevation = { page = "elevation" }) }
        Row(Modifier.fillMaxWidth().padding(S.sm), horizontalArrangement = Arrangement.spacedBy(S.sm)) {
            SmallButton(stringResource(R.string.mobile_navLayers), { sheet = "layers" })
            SmallButton(stringResource(R.string.mobile_navMore), { sheet = "more" })
        }
    }
    // Dismissing the sheet sets it back to null, which closes it.
    if (sheet != null) ModalBottomSheet(onDismissRequest = { sheet = null }, containerColor = C.bg, contentColor = C.ink) {
        // Any value other than "along" or "layers" opens the More sheet; its Settings entry leads
        // to the data page, and its content lambda is invoked with this sheet's column scope.
        when (sheet) {
            "along" -> AlongSheetContent(vm.alongBusy.value, vm.alongCategory.value, vm.alongResults.value, vm::findAlong) {
                // Picking a place along the route adds it as the stop and closes the sheet.
                vm.addStop(it); sheet = null
            }
            "layers" -> LayersSheetContent(
                vm.traffic.value, online, vm::setTraffic, vm.radar.value, vm.radarFrame.value?.time, vm::setRadar,
                vm.pumps.value, vm::setPumps, vm.reach.value, vm::setReach, vm.contours.value, vm::setContours, vm.base.value, vm::setBase,
            )
            else -> MoreSheetContent(
                onDismiss = { sheet = null }, onSearch = { page = "search" }, recording = vm.recording.value != null,
                onRecord = vm::toggleRecording, onTracks = { page = "tracks" }, onSettings = { page = "data" }, onLog = { page = "log" },
            ).invoke(this)
        }
    }
}

/** The picked destination: how to travel, the route's length and time and its engine, and what to do with it. */
@Composable
private fun RouteCard(vm: MapViewModel, to: MapViewModel.Place, onAlong: () -> Unit, onElevation: () -> Unit) {
    val r = vm.route.value
    // Each option's file string is the routing profile id, compared with vm.profile to highlight
    // the selected chip and passed to setProfile when tapped.
    val modes = listOf(
        ModeOption("car-vario.brf", stringResource(R.string.mobile_navModeCar), Icons.Filled.DirectionsCar),
        ModeOption("moped.brf", stringResource(R.string.mobile_navModeMoped), Icons.Filled.TwoWheeler),
        ModeOption("fastbike.brf", stringResource(R.string.mobile_navModeBike), Icons.AutoMirrored.Filled.DirectionsBike),
        ModeOption("trekking.brf", stringResource(R.string.mobile_navModeWalk), Icons.AutoMirrored.Filled.DirectionsWalk),
    )
    Column(Modifier.fillMaxWidth().background(C.surface).padding(S.md), verticalArrangement = Arrangement.spacedBy(S.xs)) {
        Text(to.name, style = Txt.h3, color = C.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
        vm.stop.value?.let { Text(stringResource(R.string.mobile_navVia, it.name), style = Txt.sm, color = C.muted) }
        when {
            vm.routing.value -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = C.blue)
            vm.noPosition.value -> Text(stringResource(R.string.mobile_navNoPosition), style = Txt.sm, color = C.red)
            vm.noRoute.value -> Text(stringResource(R.string.mobile_navNoRoute), style = Txt.sm, color = C.red)
            r != null -> {
                // Adding 30 before dividing by 60 rounds an integer duration to the nearest
                // minute, so 89 s shows 1 and 90 s shows 2; the online or on-device label follows.
                Text(stringResource(R.string.mobile_navRouteSummary, metres(r.distanceMeters), (r.durationSeconds + 30) / 60) + " · " +
                    stringResource(if (r.online) R.string.mobile_navOnline else R.string.mobile_navOnDevice), style = Txt.body, color = C.ink)
                if (r.message.isNotBlank()) Text(r.message, style = Txt.xs, color = C.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The corridor progress is shown only when its key matches this route's key, so
                // progress for a different route stays hidden.
                RouteCorridor.state.value?.takeIf { it.key == vm.routeKey(r) }?.let {
                    Text(stringResource(R.string.mobile_navCorridor, it.percent), style = Txt.xs, color = C.muted)
                }
            }
        }
        // The chips scroll sideways when the four modes do not fit the width.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
            modes.forEach { m -> SmallChip(m.label, m.file == vm.profile.value, m.icon) { vm.setProfile(m.file) } }
        }
        // Navigate, Along and Elevation appear only once a route exists.
        if (r != null) Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
            SmallButton(stringResource(R.string.mobile_navNavigate), { vm.startNavigation() })
            SmallButton(stringResource(R.string.mobile_navAlong), onAlong)
            SmallButton(stringResource(R.string.mobile_gpElevation), onElevation)
        }
    }
}

/** The travel map: the base map and layers chosen, the route, its stop and destination, places found and the device. */
@Composable
private fun NavMap(vm: MapViewModel, modifier: Modifier) {
    val ctx = LocalContext.current
    val r = vm.route.value
    // The live fix's lng is carried into the route point's lon.
    val here = LiveFix.fix.collectAsState().value?.let { RouteEngine.RoutePoint(it.lat, it.lng) }
    // The marks are the stop, the destination, the places found along the route and the pump
    // stations, all drawn as the same dots.
    val marks = listOfNotNull(vm.stop.value, vm.destination.value).map { RouteEngine.RoutePoint(it.lat, it.lon) } +
        (vm.alongResults.value + vm.pumpStations.value).map { RouteEngine.RoutePoint(it.lat, it.lon) }
    val base = vm.base.value
    // The offline style file is written when this branch is first composed and again each time the
    // base map is switched back to offline; online bases use the view model's style id.
    val style = if (base == BaseMap.OFFLINE) remember { offlineStyle(ctx) } else MapViewModel.styleId(base)
    val lineColor = C.blue
    // What this style shows already: the route fitted to, the radar frame.
    val fitted = remember(style) { arrayOfNulls<Any>(1) }
    val shown = remember(style) { arrayOfNulls<String>(1) }
    // The block only updates sources that already exist and adds or removes layers by their
    // current state, so running it again does not duplicate them; FlatMap draws the same data when
    // the map cannot start.
    LibreMap(C.isDark(), modifier, styleId = style, fallback = { FlatMap(r?.points.orEmpty(), marks, here, lineColor) }) { map, st ->
        val line = JSONObject().put("type", "LineString").put("coordinates", JSONArray(r?.points.orEmpty().map { JSONArray().put(it.lon).put(it.lat) }))
        // The device position is added to the marks here, so it shares their circle layer.
        val dots = JSONObject().put("type", "MultiPoint").put("coordinates", JSONArray((marks + listOfNotNull(here)).map { JSONArray().put(it.lon).put(it.lat) }))
        source(st, "nav-route", line.toString()) { LineLayer("nav-route", "nav-route").withProperties(PropertyFactory.lineColor(lineColor.toArgb()), PropertyFactory.lineWidth(5f)) }
        source(st, "nav-marks", dots.toString()) { CircleLayer("nav-marks", "nav-marks").withProperties(PropertyFactory.circleRadius(6f), PropertyFactory.circleColor(lineColor.toArgb())) }
        // Traffic is a Mapbox vector source, so it stays off on the offline base even when
        // switched on.
        layer(st, "nav-traffic", vm.traffic.value && base != BaseMap.OFFLINE) {
            st.addSource(VectorSource("nav-traffic", "mapbox://mapbox.mapbox-traffic-v1"))
            LineLayer("nav-traffic", "nav-traffic").withSourceLayer("traffic").withProperties(PropertyFactory.lineColor(0xFFF59E0B.toInt()), PropertyFactory.lineWidth(2f))
        }
        layer(st, "nav-contours", vm.contours.value) {
            // Contours are read from the downloaded maps/contours.mbtiles file in the app's files
            // directory.
            st.addSource(VectorSource("nav-contours", "mbtiles://" + File(File(ctx.filesDir, "maps"), "contours.mbtiles").absolutePath))
            LineLayer("nav-contours", "nav-contours").withSourceLayer("contour").withProperties(PropertyFactory.lineColor(0xFF9C7A54.toInt()), PropertyFactory.lineWidth(0.8f))
        }
        // The radar source is rebuilt when its frame changes.
        val tiles = vm.radarFrame.value?.takeIf { vm.radar.value }?.tiles
        // When the tiles differ from those shown (for example frame A replaced by B, or radar
        // turned off), the old layer and source are removed first; add is never called with on
        // false, so error("off") does not run.
        if (shown[0] != tiles) { layer(st, "nav-radar", false) { error("off") }; shown[0] = tiles }
        layer(st, "nav-radar", tiles != null) {
            // This block runs only while tiles is non-null, because layer calls add only when on
            // is true; tiles are 256 px and requested up to zoom 7.
            st.addSource(RasterSource("nav-radar", TileSet("2.1.0", tiles!!).apply { maxZoom = 7f }, 256))
            RasterLayer("nav-radar", "nav-radar").withProperties(PropertyFactory.rasterOpacity(0.6f))
        }
        // Fit the view once to each new route.
        if (r != null && fitted[0] !== r && r.points.size >= 2) {
            fitted[0] = r
            // The 48 is the padding kept between the route's bounds and the map's edge.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(r.points.map { LatLng(it.lat, it.lon) }).build(), 48))
        }
    }
}

/**
 * On first use this adds the GeoJSON source and the layer built by the lambda; after that it only
 * replaces the source's data, and the lambda is not called again.
 */
private fun source(st: Style, id: String, json: String, layer: () -> org.maplibre.android.style.layers.Layer) {
    val s = st.getSourceAs<GeoJsonSource>(id)
    if (s != null) s.setGeoJson(json) else { st.addSource(GeoJsonSource(id, json)); st.addLayer(layer()) }
}

/** Adds the layer [id] (with its source) while [on], removes both when off. */
private fun layer(st: Style, id: String, on: Boolean, add: () -> org.maplibre.android.style.layers.Layer) {
    // Overlays go below the nav-route layer so the route line stays on top; the layer and its
    // source share the same id.
    if (on && st.getLayer(id) == null) st.addLayerBelow(add(), "nav-route")
    // The layer is removed before its source, both by the same id.
    if (!on && st.getLayer(id) != null) { st.removeLayer(id); st.removeSource(id) }
}

/** The downloaded map (maps/thailand_laos.mbtiles) as a style: land, water and roads. */
private fun offlineStyle(ctx: Context): String {
    val mbtiles = File(File(ctx.filesDir, "maps"), "thailand_laos.mbtiles").absolutePath
    // A version 8 style with one vector source and three layers: a background for land, a water
    // fill and road lines, read from the source layers "water" and "transportation".
    val style = JSONObject().put("version", 8)
        .put("sources", JSONObject().put("base", JSONObject().put("type", "vector").put("url", "mbtiles://$mbtiles")))
        .put("layers", JSONArray()
            .put(JSONObject().put("id", "land").put("type", "background").put("paint", JSONObject().put("background-color", "#f2efe9")))
            .put(JSONObject().put("id", "water").put("type", "fill").put("source", "base").put("source-layer", "water").put("paint", JSONObject().put("fill-color", "#a0c8f0")))
            .put(JSONObject().put("id", "roads").put("type", "line").put("source", "base").put("source-layer", "transportation").put("paint", JSONObject().put("line-color", "#8a8a8a"))))
    return "file://" + File(ctx.filesDir, "offline-style.json").apply { writeText(style.toString()) }.absolutePath
}

/** The route, the places and the device drawn flat (longitude scaled by the latitude's cosine), where no map can start. */
@Composable
private fun FlatMap(route: List<RouteEngine.RoutePoint>, marks: List<RouteEngine.RoutePoint>, here: RouteEngine.RoutePoint?, color: Color) {
    // The test tag lets tests find this fallback drawing.
    Canvas(Modifier.fillMaxSize().background(C.card).testTag("nav-map")) {
        val all = route + marks + listOfNotNull(here)
        // With nothing to place, only the background is drawn.
        if (all.isEmpty()) return@Canvas
        // k is the cosine of the mean latitude: at 60° it is 0.5, so one degree of longitude
        // counts as half a degree of latitude.
        val k = cos(Math.toRadians(all.sumOf { it.lat } / all.size))
        val minX = all.minOf { it.lon * k }; val minY = all.minOf { it.lat }
        // The span is the larger of the scaled width and height, and never below 1e-4, so a single
        // point does not divide by zero.
        val span = maxOf(all.maxOf { it.lon * k } - minX, all.maxOf { it.lat } - minY, 1e-4)
        val pad = 24.dp.toPx()
        // Everything fits a square of the smaller side minus the padding on both sides: a 400 px
        // side with 48 px padding gives 304 px / span, and the scale never drops below 1 px /
        // span.
        val scale = minOf(size.width, size.height).minus(2 * pad).coerceAtLeast(1f) / span
        // y is flipped because screen y grows downward while latitude grows northward.
        fun at(p: RouteEngine.RoutePoint) = Offset((pad + (p.lon * k - minX) * scale).toFloat(), (size.height - pad - (p.lat - minY) * scale).toFloat())
        // A path needs at least two route points; a single one is not drawn as a line.
        if (route.size >= 2) drawPath(Path().apply {
            moveTo(at(route[0]).x, at(route[0]).y)
            route.drop(1).forEach { lineTo(at(it).x, at(it).y) }
        }, color, style = Stroke(4.dp.toPx(), cap = StrokeCap.Round))
        // Marks are red and the device is green, drawn last so it sits on top.
        marks.forEach { drawCircle(Color(0xFFD93025), 5.dp.toPx(), at(it)) }
        here?.let { drawCircle(Color(0xFF1E8E3E), 6.dp.toPx(), at(it)) }
    }
}

/** A chip of the sheets: [on] fills it; an [icon] goes before the text. */
@Composable
fun SmallChip(text: String, on: Boolean, icon: ImageVector? = null, onClick: () -> Unit) {
    // Selected chips are filled and outlined in blue; others use the surface colour with a border.
    Row(Modifier.background(if (on) C.blue else C.surface, RectangleShape).border(1.dp, if (on) C.blue else C.border, RectangleShape)
        .pressable(onClick = onClick).padding(horizontal = S.md, vertical = S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically) {
        icon?.let { Icon(it, null, Modifier.size(16.dp), tint = if (on) C.onBlue else C.ink) }
        Text(text, style = Txt.sm, fontWeight = FontWeight.SemiBold, color = if (on) C.onBlue else C.ink)
    }
}

/** A switch row with a [label] and an optional [subtitle]; a disabled row cannot change. */
@Composable
fun ToggleRow(label: String, subtitle: String?, on: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles; the Switch has no handler of its own, so taps on it also go to the
    // row.
    Row(Modifier.fillMaxWidth().toggleable(value = on, enabled = enabled, role = Role.Switch, onValueChange = onChange).padding(vertical = S.xs),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = Txt.body, color = if (enabled) C.ink else C.muted)
            subtitle?.let { Text(it, style = Txt.xs, color = C.muted) }
        }
        Switch(on, null, enabled = enabled)
    }
}

/** A row of the More sheet; [on] marks a running action (a recording). */
@Composable
fun MoreRow(label: String, on: Boolean = false, onClick: () -> Unit) {
    // A running action shows in red semibold; other rows are plain ink text.
    Text(label, Modifier.fillMaxWidth().pressable(onClick = onClick).padding(vertical = S.sm),
        style = Txt.body, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal, color = if (on) C.red else C.ink)
}

/** The header of the travel pages: back and a title, with [actions] at the end. */
@Composable
internal fun PageHeader(title: String, onBack: () -> Unit, actions: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(S.sm), verticalAlignment = Alignment.CenterVertically) {
        // The back arrow is padded inside a 48 dp touch target.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(48.dp).pressable(onClick = onBack).padding(12.dp), tint = C.ink)
        Text(title, Modifier.weight(1f), style = Txt.h3, color = C.ink)
        actions()
    }
}

/** The strip over every tab while a navigation runs: where to, how far is left, what comes next, and Stop. */
@Composable
fun NavigatorStripContent(vm: MapViewModel) {
    // With no running session the strip draws nothing.
    val s = vm.session.value ?: return
    Row(Modifier.fillMaxWidth().background(C.blue).padding(horizontal = S.md, vertical = S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Navigation, null, Modifier.size(20.dp), tint = C.onBlue)
        Column(Modifier.weight(1f)) {
            // The remaining distance uses metres, e.g. 850 m or 12.3 km.
            Text("${s.to.name} · ${metres(s.remainingMeters)}", style = Txt.sm, fontWeight = FontWeight.SemiBold, color = C.onBlue,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The next-step line appears only when the session provides one.
            s.next?.let { Text(it, style = Txt.xs, color = C.onBlue, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        // Stop calls stopNavigation on the view model.
        Text(stringResource(R.string.mobile_navStop), Modifier.pressable { vm.stopNavigation() }.padding(S.xs),
            style = Txt.sm, fontWeight = FontWeight.Bold, color = C.onBlue)
    }
}
