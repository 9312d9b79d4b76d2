/*
 * The sections of the GPS details sheet (GpsDetailsSheet): its shortcut chips, a day's figures, a
 * period's summary with its day list, the share of each activity, and the day's trips.
 */
package app.renvatia.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.map.GpsTripCalc
import app.renvatia.map.ThaiDate
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import java.util.Locale

/** A shortcut: the GPS drawable [icon] over [label]. */
@Composable
fun GpsActionChip(label: String, icon: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The background and tap handler sit before the padding in the chain, so the whole padded chip
    // is tinted and reacts to a tap, not just its icon and text.
    Column(
        modifier.background(C.surface, Radii.md).pressable(onClick = onClick).padding(vertical = S.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No content description: the label below names the chip, so the icon stays decorative.
        Image(painterResource(icon), null, Modifier.size(24.dp))
        Text(label, color = C.ink, style = Txt.xs, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A day's figures: distance (when [showDistance]), moving time, average and top speed, battery used. */
@Composable
fun GpsDayTiles(stats: GpsTripCalc.DayStats, points: List<GpsApi.Point>, showDistance: Boolean) {
    // listOfNotNull drops the distance tile when showDistance is false, leaving three tiles. Speed
    // shows average and top speed truncated by toInt, so 23.8 and 61.2 read "23/61". The battery
    // tile falls back in order: the day's drop (12.4 reads "−12%"), then the last point's level
    // (87 reads "87%"), then "—" when there are no points.
    val tiles = listOfNotNull(
        if (showDistance) String.format(Locale.ROOT, "%.1f km", stats.distanceKm) to stringResource(R.string.gps_uxDistance) else null,
        hm(stats.movingSeconds) to stringResource(R.string.gps_uxMoving),
        "${stats.avgSpeedKmh.toInt()}/${stats.maxSpeedKmh.toInt()}" to stringResource(R.string.gps_uxSpeed),
        (stats.batteryDrop?.let { "−%.0f%%".format(Locale.ROOT, it) } ?: points.lastOrNull()?.let { "%.0f%%".format(Locale.ROOT, it.battery) } ?: "—")
            to stringResource(R.string.gps_uxBatteryTile),
    )
    Box(Modifier.padding(horizontal = S.md, vertical = S.xs)) { FigureGrid(tiles) }
}

/** A month's, year's or range's totals, then its days; a tap on a day opens it. */
@Composable
fun SummaryTiles(summary: GpsWebApi.Summary?, filter: GpsFilter, onDay: (String) -> Unit) {
    // With no summary loaded, the composable returns before drawing anything.
    val s = summary ?: return
    Column(Modifier.padding(horizontal = S.md, vertical = S.xs), verticalArrangement = Arrangement.spacedBy(S.xs)) {
        // Distance is divided by 1000, so 12345 reads "12.3 km". Top speed is multiplied by 3.6,
        // so 10 reads "36 km/h". Climb is shown whole, in metres.
        FigureGrid(listOf(
            String.format(Locale.ROOT, "%.1f km", s.distance / 1000) to stringResource(R.string.gps_uxDistance),
            hm(s.moving.toLong()) to stringResource(R.string.gps_uxMoving),
            String.format(Locale.ROOT, "%.0f km/h", s.topSpeed * 3.6) to stringResource(R.string.gps_topSpeed),
            String.format(Locale.ROOT, "%.0f m", s.climb) to stringResource(R.string.gps_climb),
        ))
        Text(stringResource(R.string.mobile_gpOverDays, s.trackedDays.toString()), color = C.muted, style = Txt.xs)
        // The activity bars are left out entirely when the summary carries no activity shares.
        if (s.activity.isNotEmpty()) ActivityBars(s.activity.map { GpsTripCalc.Share(it.first, it.second, it.third) })
        // A year lists its months' days too; the days come newest first.
        s.days.filter { it.fixes > 0 }.sortedByDescending { it.day }.forEach { d ->
            Row(
                Modifier.fillMaxWidth().pressable { onDay(d.day) }.padding(vertical = S.xs),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
            ) {
                Text(ThaiDate.formatDay(d.day), Modifier.weight(1f), color = C.ink, style = Txt.sm)
                Text(String.format(Locale.ROOT, "%.1f km", d.distance / 1000), color = C.textMid, style = Txt.sm)
                // Moving time per row shows only for month, year and range periods, not for a
                // single day.
                if (filter != GpsFilter.Day) Text(hm(d.moving.toLong()), color = C.muted, style = Txt.xs)
            }
        }
    }
}

/** One bar per activity, as wide as its share of the fixes. */
@Composable
fun ActivityBars(shares: List<GpsTripCalc.Share>, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The largest share comes first, whatever order the caller passes.
        shares.sortedByDescending { it.percent }.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                // The label, track and percentage split the row 0.35 / 0.5 / 0.15 by weight.
                Text(activityLabel(s.type), Modifier.weight(0.35f), color = C.ink, style = Txt.xs, maxLines = 1)
                Box(Modifier.weight(0.5f).height(8.dp).background(C.hover, Radii.sm)) {
                    // The percent (0 to 100) becomes a fraction of the track's width, so 62.5
                    // fills 0.625 of it. coerceIn keeps values over 100 at a full track and
                    // negative values at an empty one.
                    Box(Modifier.fillMaxHeight().fillMaxWidth((s.percent / 100).toFloat().coerceIn(0f, 1f)).background(C.blue, Radii.sm))
                }
                Text(String.format(Locale.ROOT, "%.0f%%", s.percent), Modifier.weight(0.15f), color = C.muted, style = Txt.xs)
            }
        }
    }
}

/** The day's trips: a count that [onToggle] opens into one line per trip. */
@Composable
fun TripsPanel(trips: List<GpsTripCalc.Trip>, expanded: Boolean, onToggle: () -> Unit) {
    // With no trips, nothing is drawn, not even the count header.
    if (trips.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.xs)) {
        // The arrow after the count points up when the list is open and down when it is closed; a
        // tap on the header calls onToggle, and the caller flips expanded.
        Text(stringResource(R.string.gps_trips, trips.size) + if (expanded) " ▴" else " ▾",
            Modifier.pressable(onClick = onToggle).padding(vertical = S.xs), color = C.blueText, style = Txt.sm)
        if (expanded) trips.forEach { t ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                // Each line spans the trip's start to end time.
                Text("${ThaiDate.hhmm(t.startTime)}–${ThaiDate.hhmm(t.endTime)}", color = C.ink, style = Txt.xs)
                Text(activityLabel(t.activityType), Modifier.weight(1f), color = C.textMid, style = Txt.xs)
                // Distance and duration are formatted with the root locale, e.g. "4.2 km · 18
                // min".
                Text(String.format(Locale.ROOT, "%.1f km · %.0f min", t.distanceKm, t.durationMinutes), color = C.muted, style = Txt.xs)
            }
        }
    }
}
