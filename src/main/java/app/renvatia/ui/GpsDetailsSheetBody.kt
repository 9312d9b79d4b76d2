/*
 * Builds the GPS details bottom sheet for either your own device or a friend's share.
 * GpsDetailsSheet puts its content in a body lambda and shows it in a ModalBottomSheet that opens
 * at full height. Which sections appear depends on three inputs: friend, isDayView and
 * needsDevice. Data arrives as parameters, and every user action goes back through a callback.
 * Each navigation callback calls onDismiss before its target action, so the sheet is closed first.
 * The only local state is whether the trips panel is expanded.
 */
package app.renvatia.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.feature.gps.R as GpsR
import app.renvatia.map.GpsTripCalc
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import app.renvatia.ui.kit.ScenePlate
import java.util.Locale

/**
 * A null friend selects own-device mode. That mode adds the shortcut row and the distance tile,
 * and it derives the live status from the recorded points instead of the friend's share. Playhead,
 * hover and chart-device changes are not held here; they are passed back to the caller through
 * onPlayhead, onHover and onChartDevice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GpsDetailsSheet(
    friend: GpsWebApi.Friend?,                       // null = my own device
    device: GpsApi.Device?,
    points: List<GpsApi.Point>,
    isDayView: Boolean,
    needsDevice: Boolean,
    chartDevices: List<GpsApi.Device>,
    chartDeviceId: String?,
    onChartDevice: (String) -> Unit,
    dayStats: GpsTripCalc.DayStats,
    shares: List<GpsTripCalc.Share>,
    trips: List<GpsTripCalc.Trip>,
    summary: GpsWebApi.Summary?,
    gpsFilter: GpsFilter,
    playhead: Int?,
    onPlayhead: (Int?) -> Unit,
    onHover: (Int?) -> Unit,
    onDismiss: () -> Unit,
    onOpenDay: (String) -> Unit,
    onOpenRide: () -> Unit,
    onOpenWorkout: () -> Unit,
    onOpenTravel: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Read during composition because the maps-link click handler runs later, outside composition,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    // Held with remember, so it resets to collapsed whenever the sheet leaves composition.
    var showTrips by remember { mutableStateOf(false) }

    // Kept as a lambda so the content is composed inside ModalBottomSheet's content slot.
    val body: @Composable () -> Unit = {
        // Scrollable sheet content with extra space at the bottom.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(bottom = S.xl),
        ) {
        // A decorative header image held to a 3.2 width-to-height ratio at full width.
        ScenePlate(
            R.drawable.game_scene_gps,
            Modifier.fillMaxWidth().aspectRatio(3.2f),
        )
        // Shown only in friend mode, to name whose share is being viewed.
        friend?.let {
            Text(
                "${it.displayName} · ${it.deviceName}",
                style = Txt.label,
                color = C.ink,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = S.md, vertical = S.xs),
            )
        }
        if (friend == null) {
            // Shortcuts into ride, workout, travel and settings; each closes the sheet first.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip gets weight(1f), so the four shortcuts split the row width equally.
                GpsActionChip(stringResource(R.string.gps_uxRideMode), GpsR.drawable.ride_ic_ride,
                    onClick = { onDismiss(); onOpenRide() }, modifier = Modifier.weight(1f))
                GpsActionChip(stringResource(R.string.gps_uxWorkout), GpsR.drawable.ride_ic_workout,
                    onClick = { onDismiss(); onOpenWorkout() }, modifier = Modifier.weight(1f))
                GpsActionChip(stringResource(R.string.gps_uxTravel), GpsR.drawable.ride_ic_travel,
                    onClick = { onDismiss(); onOpenTravel() }, modifier = Modifier.weight(1f))
                GpsActionChip(stringResource(R.string.gps_uxSettings), GpsR.drawable.ride_ic_settings,
                    onClick = { onDismiss(); onOpenSettings() }, modifier = Modifier.weight(1f))
            }
        }
        // In this case the chart is the only section shown, because every later day-view section
        // also requires !needsDevice.
        if (isDayView && needsDevice) {
            // No device picked yet: the chart carries the device picker.
            TrackChart(
                points,
                Modifier.fillMaxWidth(),
                onHover = onHover,
                devices = chartDevices,
                selectedDeviceId = chartDeviceId,
                onSelectDevice = onChartDevice,
            )
        }
        // There are three exclusive cases. Day view with a device shows the day tiles, with
        // distance shown only for your own device. Day view without a device shows no tiles. Any
        // other view shows the summary tiles.
        if (isDayView && !needsDevice) {
            GpsDayTiles(dayStats, points, showDistance = friend == null)
        } else if (!isDayView) {
            // Tapping a summary day dismisses the sheet, then opens that day.
            SummaryTiles(summary, gpsFilter) { day ->
                onDismiss()
                onOpenDay(day)
            }
        }

        if (isDayView && !needsDevice) {
            // scrub through the day's track
            ReplayBar(points, playhead, onPlayhead,
                Modifier.padding(horizontal = 6.dp, vertical = 3.dp))

            // Last known position, when it was seen and what it was doing:
            // a friend's share or, for your own device, the device's last fix.
            val live = when {
                // The friend's share takes precedence over the device. When both are null, live is
                // null and no position row is drawn.
                friend != null -> Triple(
                    Pair(friend.lat, friend.lng), friend.lastSeenAt, friend.activityType,
                )
                device != null -> Triple(
                    Pair(device.lastLatitude, device.lastLongitude),
                    device.lastSeenAt, device.lastActivityType,
                )
                else -> null
            }
            live?.let { (position, seen, activity) ->
                val (lat, lng) = position
                // The row is drawn only when both coordinates are present, so the maps link always
                // has a position to format.
                if (lat != null && lng != null) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = S.md, vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // stale after 15 minutes without a fix
                        val stale = System.currentTimeMillis() / 1000 -
                            GpsTripCalc.epochSeconds(seen ?: "") > 15 * 60
                        // The dot is green while the fix is at most 900 seconds old and grey
                        // beyond that. For example, with now at 10,000 s and a fix at 9,000 s, the
                        // gap is 1,000 s, so the dot is grey. The test is a strict greater-than,
                        // so a gap of exactly 900 s still counts as fresh.
                        Box(
                            Modifier
                                .size(7.dp)
                                .clip(CircleShape)
                                .background(if (stale) C.textDim else C.green),
                        )
                        // For your own device the status is derived from the recorded points;
                        // a friend's status shows unless their share is paused.
                        val status = if (friend == null) {
                            // Passes seen for two arguments, plus the time of the last point whose
                            // activity isn't "still" and the speed of the last point. Each of
                            // those last two is null when points has no matching point.
                            GpsWebApi.LiveStatus.of(
                                activity,
                                seen,
                                seen,
                                points.lastOrNull { p -> p.activityType != "still" }?.at,
                                points.lastOrNull()?.speed,
                            )
                        } else if (friend.paused) null else friend.status
                        // The weight lets this column take all the space left after the dot and
                        // the maps link.
                        Column(Modifier.weight(1f)) {
                            // A paused friend share yields a null status, so no status line is
                            // drawn.
                            status?.let { s ->
                                LiveStatusLine(s.kind, s.since)
                            }
                            // When the position was last heard, plus the activity
                            // if no status line already covers it.
                            val seenAgo = agoLabel(seen)
                                ?.let { stringResource(R.string.mobile_gpSeenAgo, it) }
                            // The activity label is added only when there is no status line, so
                            // the same activity is not shown twice.
                            val heard = activity
                                ?.takeIf { status == null }
                                ?.let { activityLabel(it) }
                            // Only the non-null parts are joined, so the text can be seen-ago
                            // alone, activity alone, both, or empty.
                            Text(
                                listOfNotNull(seenAgo, heard).joinToString(" · "),
                                style = Txt.xs,
                                color = C.textMid,
                                maxLines = 1,
                            )
                        }
                        // Resolved here in composition because stringResource cannot be called
                        // from the click lambda.
                        val openMaps = stringResource(R.string.mobile_gpOpenMaps)
                        Text(
                            openMaps,
                            style = Txt.xs,
                            color = C.blueText,
                            modifier = Modifier.clickable {
                                // Locale.US keeps a period as the decimal separator, so the query
                                // stays parseable on devices using comma-decimal locales. Five
                                // decimal places are roughly one metre of latitude.
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://www.google.com/maps?q=%.5f,%.5f".format(
                                            Locale.US, lat, lng,
                                        )),
                                    ),
                                )
                            },
                        )
                    }
                }
            }

            // Receives null when the day has no points.
            LocationVitals(points.lastOrNull())

            // This is the same call as the needs-device chart. The two branches exclude each
            // other, so only one chart is ever composed.
            TrackChart(
                points,
                Modifier.fillMaxWidth(),
                onHover = onHover,
                devices = chartDevices,
                selectedDeviceId = chartDeviceId,
                onSelectDevice = onChartDevice,
            )

            // climb over the day
            if (dayStats.elevationGainM > 0) {
                // The localized labels are joined into a single format pattern, so %.0f rounds the
                // gain. For example, 123.6 becomes "124 m". Formatting uses the default locale.
                val climb = ("${stringResource(R.string.mobile_gpElevation)} " +
                    "%.0f m · ${stringResource(R.string.mobile_gpElevationNote)}")
                    .format(dayStats.elevationGainM)
                Text(
                    climb,
                    style = Txt.xs,
                    color = C.textMid,
                    modifier = Modifier.padding(horizontal = S.md, vertical = 2.dp),
                )
            }

            // what each detected activity contributed today
            if (shares.isNotEmpty()) {
                // Skipped when no activity contributed, which leaves no empty bar area.
                ActivityBars(
                    shares,
                    Modifier.padding(horizontal = S.md, vertical = 4.dp),
                )
            }

            // The toggle flips the remembered showTrips flag, and the panel recomposes with the
            // new expanded value.
            TripsPanel(trips, expanded = showTrips) { showTrips = !showTrips }
        }
        }
    }

    // skipPartiallyExpanded opens the sheet straight to full height. Swiping it away or tapping
    // the scrim calls onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The whole body is composed here, inside the sheet's content scope.
        body()
    }
}
