/*
 * Draws the map tab of the GPS screen: a header of menus, a date strip that picks the shown
 * period, a row of stats and the map, either alone or beside a details panel. The class holds
 * every value and state holder the tab needs, and invoking it inside a column renders the tab.
 * Menu taps only flip shared MutableState flags or call the passed callbacks, so whatever reads
 * those states opens the matching dialogs. Vehicle switching is the one action carried out here:
 * pickVehicle updates the shared vehicle state and saved name at once, then calls the server in a
 * coroutine and reports by toast. The computed stats and most state holders are passed on to
 * MapTabMapContent, which draws the map.
 */
package app.renvatia.ui

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.feature.gps.R as GpsR
import app.renvatia.map.GpsTripCalc
import app.renvatia.map.PlaceBook
import app.renvatia.map.ThaiDate
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import app.renvatia.net.VehicleApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plain values are read once per composition, while the MutableState holders outlive it, and
 * writes to them are what other parts of the screen observe. The holders typed MutableState<*> are
 * never read here; they are only forwarded to the map content.
 */
class MapTabBody(
    private val hasLocationPermission: Boolean,
    private val onAllowLocation: () -> Unit,
    private val todayThai: String,
    private val datePicker: DatePickerDialog,
    private val shownSummary: GpsWebApi.Summary?,
    private val ctx: Context,
    private val isToday: Boolean,
    private val isDay: Boolean,
    private val dayStats: GpsTripCalc.DayStats,
    private val viewPoints: List<GpsApi.Point>,
    private val focusedFriend: GpsWebApi.Friend?,
    private val workspace: WorkspacePresentation?,
    private val placeBook: PlaceBook,
    private val onOpenWorkout: () -> Unit,
    private val onOpenRide: () -> Unit,
    private val onOpenTravel: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val detailsOpen: MutableState<Boolean>,
    private val costsOpen: MutableState<Boolean>,
    private val cardOpen: MutableState<Boolean>,
    private val vehicleNow: MutableState<VehicleApi.Current?>,
    private val vehiclePrefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val shareTab: MutableState<Int>,
    private val shareOpen: MutableState<Boolean>,
    private val friendsOpen: MutableState<Boolean>,
    private val gpsFilter: MutableState<GpsFilter>,
    private val selectedDay: MutableState<String>,
    private val selectedMonth: MutableState<String>,
    private val selectedYear: MutableState<String>,
    private val rangeFrom: MutableState<String>,
    private val rangeTo: MutableState<String>,
    private val liveOn: MutableState<Boolean>,
    private val trips: List<GpsTripCalc.Trip>,
    private val liveDevice: GpsApi.Device?,
    private val selectedDevice: GpsApi.Device?,
    private val periodKey: String,
    private val tripStops: List<Triple<*, *, *>>,
    private val friendCanLocate: Boolean,
    private val liveSpot: State<*>,
    private val isRunning: Boolean,
    private val paused: Boolean,
    private val queueSize: Int,
    private val onTogglePause: (Boolean) -> Unit,
    private val tracksError: MutableState<*>,
    private val trackTotal: MutableState<*>,
    private val devices: MutableState<*>,
    private val loadedPeriod: MutableState<*>,
    private val friends: MutableState<*>,
    private val plannedPin: MutableState<*>,
    private val tappedPoint: MutableState<*>,
    private val focus: MutableState<*>,
    private val styleKind: MutableState<*>,
    private val radarOn: MutableState<*>,
    private val radarFrames: MutableState<*>,
    private val friendRouted: MutableState<*>,
    private val routed: MutableState<*>,
    private val highlight: MutableState<*>,
    private val playhead: MutableState<*>,
    private val loadedAt: MutableState<*>,
    private val sideDetailsVisible: MutableState<Boolean>,
    private val details: @Composable ColumnScope.() -> Unit,
) {
    // Switches the vehicle in use locally first, then tells the server and toasts the outcome.
    fun pickVehicle(vc: VehicleApi.Current, prefs: SharedPreferences, scope: CoroutineScope, vehicle: MutableState<VehicleApi.Current?>, ctx: Context, id: String?, name: String?) {
        // copy keeps the rest of vc, including its vehicle list, and sets chosen to true, which
        // changes how the picker disc picks its label. A null id is the "not mine" choice.
        vehicle.value = vc.copy(assetId = id, chosen = true)
        // The saved name is what the disc falls back to when a later Current arrives with chosen
        // false and no matching vehicle.
        prefs.edit().putString("inUseName", name).apply()
        // The local change above is not rolled back if the server call fails; the toast is the
        // only signal of the outcome.
        scope.launch {
            try {
                VehicleApi.switchTo(ctx, id)
            } catch (e: CancellationException) {
                // Rethrowing lets cancellation of the scope end the coroutine instead of being
                // reported as a failure toast.
                throw e
            } catch (e: Throwable) {
                // Any other failure shows the exception's message, and the return skips the
                // success toast.
                Toast.makeText(ctx, e.message, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Reached only when switchTo returned without throwing; the picked name is formatted
            // into the message.
            Toast.makeText(ctx, ctx.getString(R.string.mobile_trvSwitched, name), Toast.LENGTH_SHORT).show()
        }
    }

// Takes the ColumnScope so the map area can use Modifier.weight(1f), which exists only inside a
// column.
@Composable
operator fun invoke(screen: ColumnScope) {
    // The banner sits above the header only while permission is missing; the rest of the tab still
    // draws.
    if (!hasLocationPermission) GpsPermissionBanner(onAllowLocation)

    // Header row: own-track menu, vehicle picker (when there are vehicles) and share menu.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = S.sm, vertical = S.xs),
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        verticalAlignment = Alignment.Top,
    ) {
        // Each header menu gets weight 1f, so the menus split the row equally: two when the
        // vehicle menu is hidden, three when it shows.
        HeaderMenu(
            stringResource(R.string.mobile_gpMine), Ink.map, Modifier.weight(1f), listOf(
                MenuItem(stringResource(R.string.mobile_placeTitle), GpsR.drawable.ride_ic_pin) { placeBook.open() },
                MenuItem(stringResource(R.string.mobile_gpDetails), GpsR.drawable.ride_ic_speed) { detailsOpen.value = true },
                MenuItem(stringResource(R.string.gps_uxWorkouts), GpsR.drawable.ride_ic_workout, onOpenWorkout),
                MenuItem(stringResource(R.string.gps_uxRideMode), GpsR.drawable.ride_ic_ride, onOpenRide),
                MenuItem(stringResource(R.string.gps_uxTravel), GpsR.drawable.ride_ic_travel, onOpenTravel),
                MenuItem(stringResource(R.string.mobile_trvTab), GpsR.drawable.ride_ic_drop) { costsOpen.value = true },
                MenuItem(stringResource(R.string.gps_tripCard), GpsR.drawable.ride_ic_map) { cardOpen.value = true },
                MenuItem(stringResource(R.string.gps_uxSettings), GpsR.drawable.ride_ic_settings, onOpenSettings),
            ),
        )
        // Vehicle picker: the disc names the vehicle in use, the menu switches it.
        vehicleNow.value?.takeIf { it.vehicles.isNotEmpty() }?.let { vc ->
            val inUse = vc.vehicles.firstOrNull { it.first == vc.assetId }
            // A vehicle whose id (first) equals assetId wins. If none matches and nothing was
            // chosen, the saved name is used, or the choose prompt when none is saved. If none
            // matches after a choice, such as assetId null after picking "not mine", the short
            // not-mine label is shown. Example: vehicles [("a1","Wave","moto")] with assetId "a1"
            // gives "Wave".
            val discName = when { inUse != null -> inUse.second; !vc.chosen -> vehiclePrefs.getString("inUseName",null) ?: stringResource(R.string.mobile_trvChoose); else -> stringResource(R.string.mobile_trvNotMineShort) }
            val notMine = stringResource(R.string.mobile_trvNotMine)
            // A car or truck type (third) uses the car ink; any other type, or no match at all,
            // uses the two-wheeler ink.
            HeaderMenu(
                discName, if (inUse?.third == "car" || inUse?.third == "truck") Ink.car else Ink.twoWheeler, Modifier.weight(1f),
                listOf(MenuItem((if (vc.chosen && vc.assetId == null) "✓ " else "") + notMine, GpsR.drawable.ride_ic_pin) {
                    // The "not mine" entry always comes first and is checked when a choice was
                    // made with no assetId.
                    pickVehicle(vc, vehiclePrefs, scope, vehicleNow, ctx, null, notMine)
                }) + vc.vehicles.map { v -> MenuItem((if (v.first == vc.assetId) "✓ " else "") + v.second, if (v.third == "car" || v.third == "truck") GpsR.drawable.ride_ic_travel else GpsR.drawable.ride_ic_moto) {
                    // Each listed vehicle is checked when its id equals assetId, and picking it
                    // passes both its id and its name.
                    pickVehicle(vc, vehiclePrefs, scope, vehicleNow, ctx, v.first, v.second)
                } },
            )
        }
        // Both share entries set shareTab before opening the sheet, so it starts on tab 0 for live
        // sharing or tab 1 for sharing to a person.
        HeaderMenu(
            stringResource(R.string.mobile_gpShareShort), Ink.share, Modifier.weight(1f), listOf(
                MenuItem(stringResource(R.string.gps_shareLive), GpsR.drawable.ride_ic_pin) { shareTab.value = 0; shareOpen.value = true },
                MenuItem(stringResource(R.string.mobile_gpShareToPerson), GpsR.drawable.ride_ic_moto) { shareTab.value = 1; shareOpen.value = true },
                MenuItem(stringResource(R.string.gps_sharedWithMe), GpsR.drawable.ride_ic_pin) { friendsOpen.value = true },
                MenuItem(stringResource(R.string.gps_tripCard), GpsR.drawable.ride_ic_map) { cardOpen.value = true },
            ),
        )
    }

    // Delegation makes reads and writes go straight to the shared MutableState, so the lambdas
    // below update state other code sees.
    var filter by gpsFilter
    // Date strip: the arrows and the calendar both move the selected day.
    var day by selectedDay
    var month by selectedMonth
    // The year is kept as a string and the arrows parse it with toInt, so it must hold only digits
    // or the tap throws.
    var year by selectedYear
    // Range picking hands both range holders to pickRange, which writes them; the live switch is
    // passed along with isToday.
    CompactDateRow(
        filter, { filter = it },
        day, todayThai,
        { day = ThaiDate.stepDay(day, -1) }, { day = ThaiDate.stepDay(day, +1) },
        { datePicker.show() },
        month, { month = shiftMonth(month, -1) },
        { month = shiftMonth(month, +1) },
        year, { year = (year.toInt() - 1).toString() },
        { year = (year.toInt() + 1).toString() },
        shownSummary?.months.orEmpty(), { month = it },
        rangeFrom.value, rangeTo.value, { pickRange(ctx, rangeFrom, rangeTo, it) },
        liveOn.value, isToday, { liveOn.value = it },
    )

    // Stats follow the shown period: a day totals that day's trail,
    // the other modes show the tracked summary.
    val stats = if (isDay) {
        // The battery comes from the last element of viewPoints, whatever order the list is in.
        val last = viewPoints.lastOrNull()
        // A shown point's battery wins; the friend's only stands in when no point is shown.
        val battery: Number? = if (last != null) last.battery else focusedFriend?.battery
        // listOfNotNull drops the battery entry when neither source has a value, so a day shows
        // three or four stats. The numbers are truncated, not rounded: a battery of 87.9 shows
        // "87%", and average 23.7 with maximum 61.2 shows "23/61".
        listOfNotNull(
            Pair(GpsR.drawable.ride_ic_map, "%.1f km".format(dayStats.distanceKm)),
            Pair(GpsR.drawable.ride_ic_moto, hm(dayStats.movingSeconds)),
            Pair(GpsR.drawable.ride_ic_speed, "${dayStats.avgSpeedKmh.toInt()}/${dayStats.maxSpeedKmh.toInt()}"),
            battery?.let { Pair(GpsR.drawable.ride_ic_battery, "${it.toDouble().toInt()}%") },
        )
    } else listOf(
        Pair(GpsR.drawable.ride_ic_map, "%.0f km".format((shownSummary?.distance ?: 0.0) / 1000)),
        Pair(GpsR.drawable.ride_ic_moto, stringResource(R.string.mobile_gpOverDays, (shownSummary?.trackedDays ?: 0).toString())),
        Pair(GpsR.drawable.ride_ic_speed, "%.0f".format((shownSummary?.topSpeed ?: 0.0) * 3.6)),
    )

    // In the summary branch above, distance is divided by 1000 and topSpeed multiplied by 3.6, so
    // 12500 shows "13 km" and 10.0 shows "36". A missing summary shows zeros. The lambda is handed
    // to either layout below, so both draw the same map.
    val mapContent: @Composable () -> Unit = {
        MapTabMapContent(focusedFriend,
        placeBook,
        trips,
        viewPoints,
        liveDevice,
        selectedDevice,
        periodKey,
        isToday,
        tripStops,
        isDay,
        ctx,
        friendCanLocate,
        liveSpot,
        stats,
        isRunning,
        paused,
        queueSize,
        onTogglePause,
        tracksError,
        trackTotal,
        devices,
        loadedPeriod,
        friends,
        plannedPin,
        tappedPoint,
        focus,
        styleKind,
        radarOn,
        radarFrames,
        friendRouted,
        routed,
        highlight,
        playhead,
        liveOn,
        loadedAt,
        sideDetailsVisible,
        detailsOpen)
    }

    // With a workspace the details sit in a side panel next to the map;
    // otherwise the map fills the rest of the column.
    if (workspace != null) {
        // Passes the workspace, the "gps-map" key, the weighted modifier, the details slot and a
        // callback that writes sideDetailsVisible, which the map content also receives.
        workspace.Panels(
            "gps-map",
            with(screen) { Modifier.weight(1f) },
            emptyList(),
            { Column { details() } },
            340f,
            null,
            null,
            { sideDetailsVisible.value = it },
            mapContent,
        )
    } else {
        // with(screen) brings the ColumnScope into reach so weight can be applied; without a
        // workspace the side details are never drawn here.
        Box(with(screen) { Modifier.weight(1f) }.fillMaxWidth(), contentAlignment = Alignment.TopStart) { mapContent() }
    }
}
}
