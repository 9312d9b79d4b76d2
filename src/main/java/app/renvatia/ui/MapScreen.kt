/*
 * The GPS tab (GpsEntry's root): where the account was over a day, month, year or range. It keeps
 * the tab's state (period, device, the loaded track and summary, vehicle in use, tracking), loads
 * them from the server, and draws MapTabBody (header menus, date strip, stats and the map,
 * MapTabMapContent) with the sheets its menus open: details, live share, trip card, a
 * fix's sheet and the Places book. "Shared with me" replaces the map with FriendsScreen; workouts,
 * ride mode, travel and settings open through FeatureNav.
 */
package app.renvatia.ui

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.renvatia.LocationService
import app.renvatia.RenvaTiaActivity
import app.renvatia.core.design.R
import app.renvatia.data.Repository
import app.renvatia.map.GpsTripCalc
import app.renvatia.map.PlaceBook
import app.renvatia.map.PlaceBookSheet
import app.renvatia.map.RoadLine
import app.renvatia.map.RoadRoute
import app.renvatia.map.ThaiDate
import app.renvatia.map.TrackVectorMap
import app.renvatia.map.TripFocus
import app.renvatia.map.TripPin
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import app.renvatia.net.LiveFix
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.VehicleApi
import app.renvatia.ui.kit.SmallButton
import java.util.Locale
import kotlinx.coroutines.delay

/** The ISO bounds of the period shown. */
private fun periodBounds(filter: GpsFilter, day: String, month: String, year: String, from: String, to: String): Pair<String, String> =
    when (filter) {
        // Day, month and year ranges come from ThaiDate as a start and an end pair.
        GpsFilter.Day -> ThaiDate.dayRange(day)
        GpsFilter.Month -> ThaiDate.monthRange(month)
        GpsFilter.Year -> ThaiDate.yearRange(year)
        // A blank end of the range falls back to the selected day. The range runs from the start
        // of from's day to the end of to's day; with both blank it is just the selected day.
        GpsFilter.Range -> ThaiDate.dayRange(from.ifBlank { day }).first to ThaiDate.dayRange(to.ifBlank { day }).second
    }

/**
 * Only fine location counts as permission here.
 */
private fun hasLocation(ctx: Context) =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Holds all of the GPS tab's state and loads track, summary, routing, vehicle and friends. It then
 * passes all of that to MapTabBody and the sheets below it.
 */
@Composable
fun MapScreen(nav: FeatureNav) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This store keeps the tracking switch and the map style, and it is also passed to the body as
    // vehiclePrefs.
    val prefs = remember { ctx.getSharedPreferences("gps_settings", Context.MODE_PRIVATE) }
    var permitted by remember { mutableStateOf(hasLocation(ctx)) }
    // Rechecked on every resume, so a permission granted outside the screen shows at once. The
    // pause block is empty because nothing needs undoing.
    LifecycleResumeEffect(Unit) { permitted = hasLocation(ctx); onPauseOrDispose { } }

    // Day strings here are "yyyy-MM-dd"; the date picker below splits them on "-", and the year is
    // their first four characters.
    val today = ThaiDate.today()
    val gpsFilter = rememberSaveable { mutableStateOf(GpsFilter.Day) }
    val selectedDay = rememberSaveable { mutableStateOf(today) }
    val selectedMonth = rememberSaveable { mutableStateOf(ThaiDate.currentMonth()) }
    val selectedYear = rememberSaveable { mutableStateOf(today.take(4)) }
    // A blank start or end means the range falls back to the selected day (see periodBounds).
    val rangeFrom = rememberSaveable { mutableStateOf("") }
    val rangeTo = rememberSaveable { mutableStateOf("") }
    val liveOn = rememberSaveable { mutableStateOf(false) }
    // Deep links from other features: a day, or a month.
    LaunchedEffect(TabRequests.gpsDay.value) {
        // Keyed on the requested day, which is applied and then cleared, so each request switches
        // to Day view once.
        TabRequests.gpsDay.value?.let { selectedDay.value = it; gpsFilter.value = GpsFilter.Day; TabRequests.gpsDay.value = null }
    }
    LaunchedEffect(Unit) {
        // Read once on entering the tab, then cleared.
        TabRequests.gpsMonth?.let { selectedMonth.value = it; gpsFilter.value = GpsFilter.Month; TabRequests.gpsMonth = null }
    }
    val filter = gpsFilter.value
    val isDay = filter == GpsFilter.Day
    // "Today" only counts in Day view, so live updates never run for a month, year or range.
    val isToday = isDay && selectedDay.value == today
    val (start, end) = periodBounds(filter, selectedDay.value, selectedMonth.value, selectedYear.value, rangeFrom.value, rangeTo.value)

    val devices = remember { mutableStateOf<List<GpsApi.Device>>(emptyList()) }
    val chosenDevice = rememberSaveable { mutableStateOf<String?>(null) }
    val deviceList = devices.value
    // Order of choice: the device picked by the user, else the default device, else the one device
    // when there is exactly one. With several devices and no default, it is null.
    val selectedDevice = deviceList.firstOrNull { it.id == chosenDevice.value }
        ?: deviceList.firstOrNull { it.isDefault } ?: deviceList.singleOrNull()
    // One key per period and device. Changing it reloads the track, refits the map and renames the
    // routing cache.
    val periodKey = "$start|$end|${selectedDevice?.id}"

    val points = remember { mutableStateOf<List<GpsApi.Point>>(emptyList()) }
    val tracksError = remember { mutableStateOf<String?>(null) }
    val trackTotal = remember { mutableStateOf(0) }
    val loadedPeriod = remember { mutableStateOf<String?>(null) }
    val loadedAt = remember { mutableStateOf(0L) }
    val reload = remember { mutableIntStateOf(0) }
    // Restarts when the period or device changes, when reload is bumped, when the GPS data version
    // moves, or when live-on-today flips. Restarting cancels the loop still running.
    LaunchedEffect(periodKey, reload.intValue, DataVersionGps.dataVersion(), liveOn.value && isToday) {
        while (true) {
            // The device list is replaced only by a non-empty list, so a response without devices
            // keeps the ones already known.
            GpsApi.track(ctx, selectedDevice?.id, start, end).onSuccess { t ->
                if (t.devices.isNotEmpty()) devices.value = t.devices
                points.value = t.points; trackTotal.value = t.total
                tracksError.value = null
            }.onFailure { tracksError.value = it.message }
            // Marked as loaded even after a failure, so the map shows the error instead of
            // "loading".
            loadedPeriod.value = periodKey; loadedAt.value = System.currentTimeMillis()
            // Live on today follows the track every 20 s.
            if (!(liveOn.value && isToday)) break
            delay(20_000)
        }
    }
    val summary = remember { mutableStateOf<GpsWebApi.Summary?>(null) }
    // Keyed on the day's month rather than the day, so picking another day in the same month keeps
    // the summary.
    LaunchedEffect(filter, selectedDay.value.take(7), selectedMonth.value, selectedYear.value, rangeFrom.value, rangeTo.value, selectedDevice?.id) {
        // Any failure leaves no summary (null).
        summary.value = runCatching {
            when (filter) {
                // Day view asks for the month that holds the selected day.
                GpsFilter.Day, GpsFilter.Month -> GpsWebApi.summary(ctx, month = if (isDay) selectedDay.value.take(7) else selectedMonth.value, device = selectedDevice?.id)
                GpsFilter.Year -> GpsWebApi.summary(ctx, device = selectedDevice?.id, from = "${selectedYear.value}-01-01", to = "${selectedYear.value}-12-31")
                // Unlike the track bounds, a blank range end here falls back to today, not to the
                // selected day.
                GpsFilter.Range -> GpsWebApi.summary(ctx, device = selectedDevice?.id, from = rangeFrom.value.ifBlank { today }, to = rangeTo.value.ifBlank { today })
            }
        }.getOrNull()
    }

    val viewPoints = points.value
    // Stats and trips are recomputed only when a new point list arrives.
    val dayStats = remember(viewPoints) { GpsTripCalc.dayStats(viewPoints) }
    val trips = remember(viewPoints) { GpsTripCalc.trips(viewPoints) }
    val routed = remember { mutableStateOf<List<RoadLine>>(emptyList()) }
    LaunchedEffect(viewPoints) {
        // Cleared first so roads from the previous points are not drawn over the new track while
        // routing runs. A failed routing leaves it empty.
        routed.value = emptyList()
        routed.value = runCatching { RoadRoute.forTrips(ctx, "gps:$periodKey", trips) }.getOrDefault(emptyList())
    }

    val vehicleNow = remember { mutableStateOf<VehicleApi.Current?>(null) }
    // Both are loaded once per entry; a failure gives none or an empty list.
    LaunchedEffect(Unit) { vehicleNow.value = runCatching { VehicleApi.current(ctx) }.getOrNull() }
    val friends = remember { mutableStateOf<List<GpsWebApi.Friend>>(emptyList()) }
    LaunchedEffect(Unit) { friends.value = runCatching { GpsWebApi.friends(ctx) }.getOrDefault(emptyList()) }

    // Tracking: the switch is stored, the service follows it, and the queue shows what waits to go.
    val repo = remember { Repository(ctx) }
    // Starts from the stored switch, off when nothing is stored.
    var tracking by remember { mutableStateOf(prefs.getBoolean("tracking", false)) }
    // The service's running flag is read by polling every 2 s.
    val running by produceState(LocationService.isRunning) { while (true) { value = LocationService.isRunning; delay(2_000) } }
    // The queue is counted again every 5 s, and restarts when running changes. It counts items
    // pending for the signed-in user; a failure reads as 0.
    val queueSize by produceState(0, running) {
        while (true) {
            value = runCatching { repo.getPending(RenvaTiaAuth.userId(ctx).orEmpty()).size }.getOrDefault(0)
            delay(5_000)
        }
    }
    // Only starts the service, when tracking is on, permission is held and it is not running yet.
    // Stopping happens in onTogglePause.
    LaunchedEffect(tracking, permitted) {
        if (tracking && permitted && !LocationService.isRunning)
            ContextCompat.startForegroundService(ctx, Intent(ctx, LocationService::class.java))
    }
    // Pausing stores the switch off and sends the stop action. Resuming only stores it on, and
    // then the effect above starts the service.
    val onTogglePause: (Boolean) -> Unit = { pause ->
        tracking = !pause
        prefs.edit().putBoolean("tracking", tracking).apply()
        if (pause) ctx.startService(Intent(ctx, LocationService::class.java).setAction(LocationService.ACTION_STOP))
    }

    val placeBook = remember { PlaceBook(ctx, scope) }
    val detailsOpen = remember { mutableStateOf(false) }
    // Opens straight into travel costs when another screen asked for it.
    val costsOpen = remember { mutableStateOf(TabRequests.gpsCosts.value) }
    val cardOpen = remember { mutableStateOf(false) }
    val shareTab = remember { mutableStateOf(0) }
    val shareOpen = remember { mutableStateOf(false) }
    val friendsOpen = remember { mutableStateOf(false) }
    val focus = remember { mutableStateOf<TripFocus?>(null) }
    val tappedPoint = remember { mutableStateOf<GpsApi.Point?>(null) }
    val highlight = remember { mutableStateOf<Int?>(null) }
    val playhead = remember { mutableStateOf<Int?>(null) }
    // Set by the body. While true, the map's own details button is hidden.
    val sideDetailsVisible = remember { mutableStateOf(false) }
    val liveSpot = LiveFix.fix.collectAsState()

    // These screens replace the whole tab, so no map or sheet is composed while either is open.
    if (friendsOpen.value) {
        FriendsScreen(onBack = { friendsOpen.value = false })
        return
    }
    if (costsOpen.value) {
        // The request is cleared on close too, since costsOpen is seeded from it on every entry to
        // the tab.
        TravelCostsScreen(onClose = { costsOpen.value = false; TabRequests.gpsCosts.value = false })
        return
    }
    // Built once, starting from the day selected at that moment. The dialog's months count from 0,
    // so picked month 0 is stored as "01".
    val datePicker = remember {
        val (y, m, d) = selectedDay.value.split("-").map { it.toInt() }
        DatePickerDialog(ctx, { _, yy, mm, dd -> selectedDay.value = String.format(Locale.ROOT, "%04d-%02d-%02d", yy, mm + 1, dd) }, y, m - 1, d)
    }
    // Day view shows the day's tiles, replay bar and chart. Other periods show summary tiles, and
    // tapping one of them opens that day.
    val details: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            if (isDay) {
                GpsDayTiles(dayStats, viewPoints, showDistance = true)
                ReplayBar(viewPoints, playhead.value, { playhead.value = it }, Modifier.padding(horizontal = S.sm))
                TrackChart(viewPoints, Modifier.fillMaxWidth(), onHover = { highlight.value = it })
            } else SummaryTiles(summary.value, filter) { selectedDay.value = it; gpsFilter.value = GpsFilter.Day }
        }
    }
    // MapTabBody gives a ColumnScope content lambda, which is run in this Column.
    Column(Modifier.fillMaxSize()) {
        // Each trip's stop is its last point, so every trip needs at least one point. The live
        // device is the selected one, and only on today.
        MapTabBody(
            hasLocationPermission = permitted,
            onAllowLocation = { (ctx as? RenvaTiaActivity)?.requestPermissions() },
            todayThai = today, datePicker = datePicker, shownSummary = summary.value, ctx = ctx,
            isToday = isToday, isDay = isDay, dayStats = dayStats, viewPoints = viewPoints,
            focusedFriend = null, workspace = LocalWorkspacePresentation.current, placeBook = placeBook,
            onOpenWorkout = nav::openWorkout, onOpenRide = nav::openRide, onOpenTravel = nav::openTravel,
            onOpenSettings = nav::openSettings,
            detailsOpen = detailsOpen, costsOpen = costsOpen, cardOpen = cardOpen, vehicleNow = vehicleNow,
            vehiclePrefs = prefs, scope = scope, shareTab = shareTab, shareOpen = shareOpen, friendsOpen = friendsOpen,
            gpsFilter = gpsFilter, selectedDay = selectedDay, selectedMonth = selectedMonth, selectedYear = selectedYear,
            rangeFrom = rangeFrom, rangeTo = rangeTo, liveOn = liveOn, trips = trips,
            liveDevice = deviceList.firstOrNull { it.id == selectedDevice?.id && isToday },
            selectedDevice = selectedDevice, periodKey = periodKey,
            tripStops = trips.map { Triple(it.index, it.points.last().lat, it.points.last().lng) },
            friendCanLocate = false, liveSpot = liveSpot,
            isRunning = running, paused = !tracking, queueSize = queueSize, onTogglePause = onTogglePause,
            tracksError = tracksError, trackTotal = trackTotal, devices = devices, loadedPeriod = loadedPeriod,
            friends = friends, plannedPin = remember { mutableStateOf<TripPin?>(null) }, tappedPoint = tappedPoint,
            focus = focus, styleKind = remember { mutableStateOf(prefs.getString("map_style", null)) },
            radarOn = remember { mutableStateOf(false) }, radarFrames = remember { mutableStateOf(emptyList<String>()) },
            friendRouted = remember { mutableStateOf(emptyList<RoadLine>()) }, routed = routed,
            highlight = highlight, playhead = playhead, loadedAt = loadedAt,
            sideDetailsVisible = sideDetailsVisible, details = details,
        )(this)
    }

    // A device must be chosen when a day is shown, several devices exist and none is selected.
    if (detailsOpen.value) GpsDetailsSheet(
        friend = null, device = selectedDevice, points = viewPoints, isDayView = isDay,
        needsDevice = isDay && selectedDevice == null && deviceList.size > 1,
        chartDevices = deviceList, chartDeviceId = selectedDevice?.id, onChartDevice = { chosenDevice.value = it },
        dayStats = dayStats, shares = remember(viewPoints) { GpsTripCalc.activityShares(viewPoints) }, trips = trips,
        summary = summary.value, gpsFilter = filter, playhead = playhead.value, onPlayhead = { playhead.value = it },
        onHover = { highlight.value = it }, onDismiss = { detailsOpen.value = false },
        onOpenDay = { selectedDay.value = it; gpsFilter.value = GpsFilter.Day },
        onOpenRide = nav::openRide, onOpenWorkout = nav::openWorkout, onOpenTravel = nav::openTravel,
        onOpenSettings = nav::openSettings,
    )
    // The trip card gets a day only in Day view.
    if (shareOpen.value) LiveShareSheet(deviceList, null, shareTab.value) { shareOpen.value = false }
    if (cardOpen.value) TripCardSheet(if (isDay) selectedDay.value else null, null, selectedDevice?.id) { cardOpen.value = false }
    // A deleted fix is dropped from the loaded points directly, without loading the track again.
    tappedPoint.value?.let { p ->
        FixPopup(p, onDeleted = { points.value = points.value.filterNot { it.id == p.id } },
            onDismiss = { tappedPoint.value = null },
            onSavePlace = { tappedPoint.value = null; placeBook.add(p.lat, p.lng, "") })
    }
    // Composed every time. Each focus bumps a nonce, so focusing the same place twice still moves
    // the map.
    PlaceBookSheet(placeBook,
        onFocus = { focus.value = TripFocus(it.lat, it.lng, (focus.value?.nonce ?: 0) + 1) },
        onNavigate = { NavigateTo.open(ctx, it.lat, it.lng, it.name) })
}

/** The map of the GPS tab with the period's figures over it and the tracking switch under it. */
@Suppress("UNCHECKED_CAST")
@Composable
fun MapTabMapContent(
    focusedFriend: GpsWebApi.Friend?,
    placeBook: PlaceBook,
    trips: List<GpsTripCalc.Trip>,
    viewPoints: List<GpsApi.Point>,
    liveDevice: GpsApi.Device?,
    selectedDevice: GpsApi.Device?,
    periodKey: String,
    isToday: Boolean,
    tripStops: List<Triple<*, *, *>>,
    isDay: Boolean,
    ctx: Context,
    friendCanLocate: Boolean,
    liveSpot: State<*>,
    stats: List<Pair<Int, String>>,
    isRunning: Boolean,
    paused: Boolean,
    queueSize: Int,
    onTogglePause: (Boolean) -> Unit,
    tracksError: MutableState<*>,
    trackTotal: MutableState<*>,
    devices: MutableState<*>,
    loadedPeriod: MutableState<*>,
    friends: MutableState<*>,
    plannedPin: MutableState<*>,
    tappedPoint: MutableState<*>,
    focus: MutableState<*>,
    styleKind: MutableState<*>,
    radarOn: MutableState<*>,
    radarFrames: MutableState<*>,
    friendRouted: MutableState<*>,
    routed: MutableState<*>,
    highlight: MutableState<*>,
    playhead: MutableState<*>,
    liveOn: MutableState<Boolean>,
    loadedAt: MutableState<*>,
    sideDetailsVisible: MutableState<Boolean>,
    detailsOpen: MutableState<Boolean>,
) {
    // Pins: saved places, the end of each trip, a planned stop, the friend in focus and, live on
    // today, this device's latest fix.
    val pins = placeBook.places.mapIndexed { i, p -> TripPin(p.id, i + 1, p.lat, p.lng, endpoint = false, category = p.category) } +
        tripStops.mapNotNull { (n, lat, lng) -> if (lat is Double && lng is Double) TripPin("stop$n", (n as? Int ?: 0) + 1, lat, lng, endpoint = true) else null } +
        listOfNotNull(plannedPin.value as TripPin?,
            focusedFriend?.takeIf { friendCanLocate }?.let { f -> f.lat?.let { la -> f.lng?.let { TripPin(f.grantId, 0, la, it, endpoint = true) } } },
            (liveSpot.value as? LiveFix.Fix)?.takeIf { liveOn.value && isToday }?.let { TripPin("me", 0, it.lat, it.lng, endpoint = true) })
    // Pins are numbered: saved places from 1 in list order, each trip's end at its index plus one,
    // and a planned, friend or own live pin at 0. The friend pin needs friendCanLocate and both
    // coordinates; the own pin needs live on and today.
    Box(Modifier.fillMaxSize()) {
        // A stored style "dark" or "satellite" picks that style, in any letter case; any other
        // stored value picks streets; nothing stored passes null. The period key drives both the
        // fit and the headings cache, so both reset with the period or device.
        TrackVectorMap(
            points = viewPoints,
            modifier = Modifier.fillMaxSize(),
            routedPoints = routed.value as List<RoadLine>?,
            markers = pins,
            focus = focus.value as TripFocus?,
            fitKey = periodKey,
            style = (styleKind.value as String?)?.lowercase()?.let { if (it == "dark") "dark-v11" else if (it == "satellite") "satellite-streets-v12" else "streets-v12" },
            highlightIndex = highlight.value as Int?,
            playheadIndex = playhead.value as Int?,
            headingsCacheKey = periodKey,
            onPointClick = { (tappedPoint as MutableState<GpsApi.Point?>).value = it },
        )
        // The top-left card shows the period's figures and a one-line status.
        Column(Modifier.align(Alignment.TopStart).padding(S.sm), verticalArrangement = Arrangement.spacedBy(S.xs)) {
            Row(
                Modifier.background(C.surface.copy(alpha = 0.92f), Radii.md).padding(horizontal = S.sm, vertical = S.xs),
                horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each figure is a drawable id with its text.
                stats.forEach { (icon, text) ->
                    Image(painterResource(icon), null, Modifier.size(16.dp))
                    Text(text, color = C.ink, style = Txt.sm)
                }
            }
            // Status order: an error first, then "loading" until this key has loaded, then "no
            // track" for an empty day, else the fix count. The count uses the server's total, or
            // the number of loaded points when there is no total.
            val error = tracksError.value as String?
            when {
                error != null -> Text(error, color = C.red, style = Txt.xs)
                loadedPeriod.value != periodKey -> Text(stringResource(R.string.cmn_loading), color = C.muted, style = Txt.xs)
                // Only a day says there is no track; an empty month or range shows a count of 0.
                isDay && viewPoints.isEmpty() -> Text(stringResource(R.string.place_noTrack), color = C.muted, style = Txt.xs)
                else -> Text(stringResource(R.string.gps_fixes, (trackTotal.value as Int?) ?: viewPoints.size), color = C.muted, style = Txt.xs)
            }
        }
        Row(
            Modifier.align(Alignment.BottomCenter).padding(S.sm).background(C.surface.copy(alpha = 0.92f), Radii.md)
                .padding(horizontal = S.sm, vertical = S.xs),
            horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tracking: its state and what waits to be sent; the switch pauses or resumes it.
            Text(
                if (isRunning && !paused) stringResource(R.string.gps_tracking, queueSize) else stringResource(R.string.chat_trackingOff),
                color = C.ink, style = Txt.sm,
            )
            // The button asks for the opposite state: while paused it resumes, and while tracking
            // it pauses.
            SmallButton(stringResource(if (paused) R.string.gps_trackingStart else R.string.gps_trackingPause), { onTogglePause(!paused) })
            if (!sideDetailsVisible.value) SmallButton(stringResource(R.string.mobile_gpDetails), { detailsOpen.value = true })
        }
    }
}
