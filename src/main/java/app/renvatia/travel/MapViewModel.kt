/*
 * The travel screen's state, one instance per activity (the navigator strip reads the same one): the
 * destination and a stop on the way, the route there from the device's position (RouteEngine: online
 * first, else on the device) with its offline corridor map, the routing profile, the map's base and
 * layers, the places found along the route, the track being recorded, and the navigation session
 * that follows the device's fixes along the route. The profile, base and layers are kept on the
 * device.
 */
package app.renvatia.travel

import android.app.Application
import android.content.Context
import android.location.Location
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.renvatia.map.MapboxConfig
import app.renvatia.map.RainRadar
import app.renvatia.net.ApiCache
import app.renvatia.net.LiveFix
import app.renvatia.travel.data.PlaceSearch
import app.renvatia.travel.data.PoiRepository
import app.renvatia.travel.data.SrtmElevationProvider
import app.renvatia.travel.data.TrackPoint
import app.renvatia.travel.data.TrackRecord
import app.renvatia.travel.data.TrackRepository
import app.renvatia.travel.data.lastFix
import app.renvatia.travel.engine.RouteCorridor
import app.renvatia.travel.engine.RouteEngine
import app.renvatia.travel.ui.nav.BaseMap
import app.renvatia.travel.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MapViewModel(app: Application) : AndroidViewModel(app) {
    data class Place(val lat: Double, val lon: Double, val name: String)

    /** A running navigation to [to] along [route]: the metres left and the next instruction. */
    data class Session(val to: Place, val route: RouteEngine.RouteResult, val remainingMeters: Double, val next: String?)

    private val ctx: Context get() = getApplication()
    private val prefs = app.getSharedPreferences("travel", Context.MODE_PRIVATE)
    private val engine = RouteEngine(app)

    val destination = mutableStateOf<Place?>(null)
    val stop = mutableStateOf<Place?>(null)
    val route = mutableStateOf<RouteEngine.RouteResult?>(null)
    val routing = mutableStateOf(false)
    /** Why the last routing gave no route: the position is unknown, or no engine found one. */
    val noPosition = mutableStateOf(false)
    val noRoute = mutableStateOf(false)
    /** The BRouter profile file the route is made for (car-vario.brf, moped.brf, fastbike.brf, trekking.brf). */
    val profile = mutableStateOf(prefs.getString("profile", "moped.brf")!!)

    val base = mutableStateOf(runCatching { BaseMap.valueOf(prefs.getString("base", "")!!) }.getOrDefault(BaseMap.DRIVE))
    val traffic = mutableStateOf(prefs.getBoolean("traffic", false))
    val radar = mutableStateOf(prefs.getBoolean("radar", false))
    val pumps = mutableStateOf(prefs.getBoolean("pumps", false))
    val reach = mutableStateOf(prefs.getBoolean("reach", false))
    val contours = mutableStateOf(prefs.getBoolean("contours", false))
    /** The rain radar frame shown: its time (epoch seconds) and tile address. */
    val radarFrame = mutableStateOf<RainRadar.Frame?>(null)
    /** Fuel stations along the route, while the pumps layer is on. */
    val pumpStations = mutableStateOf<List<PoiRepository.Poi>>(emptyList())

    val alongCategory = mutableStateOf<PlaceSearch.Category?>(null)
    val alongBusy = mutableStateOf(false)
    val alongResults = mutableStateOf<List<PoiRepository.Poi>>(emptyList())

    val recording = mutableStateOf<TrackRecord?>(null)
    val session = mutableStateOf<Session?>(null)

    private var routeJob: Job? = null
    private var recordJob: Job? = null
    private var followJob: Job? = null
    private var alongJob: Job? = null

    init {
        if (radar.value) loadRadar()
    }

    /** A place picked in the search becomes the destination, and the route to it is made. */
    fun selectPoi(lat: Double, lon: Double, name: String) {
        destination.value = Place(lat, lon, name)
        stop.value = null
        alongJob?.cancel(); alongBusy.value = false
        alongCategory.value = null; alongResults.value = emptyList()
        makeRoute()
    }

    /** A place found along the route becomes a stop on the way. */
    fun addStop(poi: PoiRepository.Poi) {
        stop.value = Place(poi.lat, poi.lon, poi.nameTh.ifBlank { poi.name })
        makeRoute()
    }

    fun setProfile(file: String) {
        profile.value = file
        prefs.edit().putString("profile", file).apply()
        makeRoute()
    }

    /** The route from the device through the stop to the destination: online while the app is online, else on the device. */
    fun makeRoute() {
        val to = destination.value ?: return
        routeJob?.cancel()
        route.value = null; noRoute.value = false
        val from = lastFix(ctx)
        noPosition.value = from == null
        if (from == null) return
        routeJob = viewModelScope.launch {
            routing.value = true
            val points = listOfNotNull(from, stop.value?.let { RouteEngine.RoutePoint(it.lat, it.lon) }, RouteEngine.RoutePoint(to.lat, to.lon))
            val r = engine.bestRoute(points, profile.value, online = ApiCache.offlineSince.value == null)
            route.value = r
            noRoute.value = r == null
            routing.value = false
            if (r != null) {
                // The map along the route, kept for use offline.
                RouteCorridor.download(ctx, routeKey(r), r.points, listOf(tiles(base.value)))
                if (pumps.value) findPumps()
            }
        }
    }

    /** Which route the corridor map belongs to. */
    fun routeKey(r: RouteEngine.RouteResult) = "%s|%.5f,%.5f|%d".format(profile.value, r.points.last().lat, r.points.last().lon, r.points.size)

    /** Places of [category] along the route. */
    fun findAlong(category: PlaceSearch.Category) {
        val r = route.value ?: return
        alongCategory.value = category
        alongJob?.cancel()
        alongJob = viewModelScope.launch {
            alongBusy.value = true
            val found = PlaceSearch.category(ctx, category, r.points)
            ensureActive()
            alongResults.value = found
            alongBusy.value = false
        }
    }

    /** The ground height at evenly spaced points along the route (from the SRTM tiles on the device). */
    suspend fun elevations(r: RouteEngine.RouteResult, samples: Int = 100): List<Double> = withContext(Dispatchers.IO) {
        val srtm = SrtmElevationProvider(ctx)
        val pts = r.points
        val legs = pts.zipWithNext { a, b -> metres(a.lat, a.lon, b.lat, b.lon) }
        val total = legs.sum()
        var i = 0; var done = 0.0
        (0 until samples).map { k ->
            val at = total * k / (samples - 1)
            while (i < legs.size - 1 && done + legs[i] < at) { done += legs[i]; i++ }
            val t = if (legs.isEmpty() || legs[i] == 0.0) 0.0 else ((at - done) / legs[i]).coerceIn(0.0, 1.0)
            val a = pts[i]; val b = pts[minOf(i + 1, pts.lastIndex)]
            srtm.getElevation(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t)
        }
    }

    // ── Map layers ──────────────────────────────────────────────────────

    fun setBase(b: BaseMap) { base.value = b; prefs.edit().putString("base", b.name).apply() }

    fun setTraffic(on: Boolean) = keep("traffic", on) { traffic.value = it }

    fun setContours(on: Boolean) = keep("contours", on) { contours.value = it }

    fun setReach(on: Boolean) = keep("reach", on) { reach.value = it }

    fun setRadar(on: Boolean) = keep("radar", on) { radar.value = it; if (it) loadRadar() else radarFrame.value = null }

    fun setPumps(on: Boolean) = keep("pumps", on) { pumps.value = it; if (it) findPumps() else pumpStations.value = emptyList() }

    private fun keep(key: String, on: Boolean, apply: (Boolean) -> Unit) {
        apply(on)
        prefs.edit().putBoolean(key, on).apply()
    }

    private fun loadRadar() {
        viewModelScope.launch { radarFrame.value = runCatching { RainRadar.manifest().latest }.getOrNull() }
    }

    private fun findPumps() {
        val r = route.value ?: return
        viewModelScope.launch { pumpStations.value = PlaceSearch.category(ctx, PlaceSearch.Category.FUEL, r.points) }
    }

    // ── Track recording ─────────────────────────────────────────────────

    /** Starts a track, or ends the one being recorded and keeps it on the device. */
    fun toggleRecording() {
        val track = recording.value
        if (track != null) {
            recordJob?.cancel()
            track.endTime = System.currentTimeMillis()
            TrackRepository.saveTrack(ctx, track)
            recording.value = null
            return
        }
        val t = TrackRecord(name = TrackRepository.generateDefaultName())
        recording.value = t
        LiveFix.ensureTracking(ctx)
        recordJob = viewModelScope.launch {
            val srtm = SrtmElevationProvider(ctx)
            // Each fix that comes after the start.
            LiveFix.fix.drop(1).filterNotNull().collect { f ->
                val last = t.points.lastOrNull()
                val secs = last?.let { (f.timeMs - it.timestamp) / 1000.0 } ?: 0.0
                val speed = if (last != null && secs > 0) (metres(last.lat, last.lon, f.lat, f.lng) / secs).toFloat() else 0f
                val height = withContext(Dispatchers.IO) { srtm.getElevation(f.lat, f.lng) }
                t.points.add(TrackPoint(f.lat, f.lng, height, speed, f.timeMs))
            }
        }
    }

    // ── Navigation ──────────────────────────────────────────────────────

    /** Follows the route to the destination with the device's fixes until it arrives or is stopped. */
    fun startNavigation() {
        val to = destination.value ?: return
        val r = route.value ?: return
        followJob?.cancel()
        session.value = Session(to, r, r.distanceMeters, r.nav?.steps?.firstOrNull()?.let { it.banners.firstOrNull()?.primary ?: it.instruction })
        AppLog.i("NAV", "navigation to ${to.name}")
        LiveFix.ensureTracking(ctx)
        followJob = viewModelScope.launch {
            LiveFix.fix.drop(1).filterNotNull().collect { f ->
                val s = session.value ?: return@collect
                val next = follow(s, f.lat, f.lng)
                session.value = next
                if (next == null) { AppLog.i("NAV", "arrived at ${s.to.name}"); followJob?.cancel() }
            }
        }
    }

    fun stopNavigation() {
        followJob?.cancel()
        session.value = null
    }

    companion object {
        /** The activity's instance: the travel screen and the navigator strip share it. */
        fun of(activity: ComponentActivity): MapViewModel = ViewModelProvider(activity, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MapViewModel(activity.application) as T
        })[MapViewModel::class.java]

        /**
         * [s] after a fix at [lat], [lon]: the metres left along the route from its nearest point, and
         * the first instruction ahead of it; null once within 30 m of the end.
         */
        internal fun follow(s: Session, lat: Double, lon: Double): Session? {
            val pts = s.route.points
            val i = pts.indices.minByOrNull { metres(pts[it].lat, pts[it].lon, lat, lon) } ?: return null
            val left = metres(lat, lon, pts[i].lat, pts[i].lon) + (i until pts.lastIndex).sumOf { metres(pts[it].lat, pts[it].lon, pts[it + 1].lat, pts[it + 1].lon) }
            if (left <= 30.0) return null
            val step = s.route.nav?.steps?.firstOrNull { st ->
                pts.indices.minByOrNull { metres(pts[it].lat, pts[it].lon, st.location.lat, st.location.lon) }!! > i
            }
            return s.copy(remainingMeters = left, next = step?.let { it.banners.firstOrNull()?.primary ?: it.instruction })
        }

        private fun metres(la1: Double, lo1: Double, la2: Double, lo2: Double): Double =
            FloatArray(1).also { Location.distanceBetween(la1, lo1, la2, lo2, it) }[0].toDouble()

        /** Raster tiles of the base map's style, for the corridor kept offline. */
        internal fun tiles(b: BaseMap) = "https://api.mapbox.com/styles/v1/mapbox/${styleId(b)}/tiles/512/{z}/{x}/{y}?access_token=${MapboxConfig.TOKEN}"

        /** The Mapbox style of a base map (the offline one draws the downloaded map instead). */
        internal fun styleId(b: BaseMap) = when (b) {
            BaseMap.DRIVE -> "navigation-day-v1"
            BaseMap.STREETS, BaseMap.OFFLINE -> "streets-v12"
            BaseMap.SATELLITE -> "satellite-streets-v12"
        }
    }
}
