/*
 * Renders one friend's scrollable details pane: a live-status banner, a one-line header about the
 * newest point with a Google Maps link, an eight-tile figure grid and a track chart. The last
 * element of pts drives the header, live tiles and weather lookup, while stats supplies the day
 * totals. Missing friend or point data drops header parts or shows "—" tiles instead of hiding the
 * grid. The caller owns highlightIdx and sees chart taps through it.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.map.Geoid
import app.renvatia.map.GpsTripCalc
import app.renvatia.map.ThaiDate
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import java.util.Locale

@Composable
internal fun DetailsPane(
    pts: List<GpsApi.Point>,
    friend: GpsWebApi.Friend?,
    stats: GpsTripCalc.DayStats,
    ctx: Context,
    highlightIdx: MutableState<Int?>,
) {
    Column(
        modifier = Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(S.sm),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        // An empty pts gives null here, which skips the header row and turns every live tile into
        // "—".
        val last = pts.lastOrNull()
        val wx = rememberWeather(last)

        // ─── Live-status banner ──────────────────────────────
        // Suppressed when paused.
        val status = friend?.takeIf { !it.paused }?.status
        // A null friend also yields no status and therefore no banner.
        if (status != null) {
            LiveStatusLine(status.kind, status.since)
        }

        // ─── Header row: last-seen · activity · time · accuracy · open-maps link ──
        if (last != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // filterNotNull drops unknown last-seen or activity parts, so with no friend only
                // time and accuracy remain, joined by a single " · "; an accuracy of 12.4 renders
                // as "±12 m".
                val parts = arrayOf(
                    agoLabel(friend?.lastSeenAt)?.let { stringResource(R.string.mobile_gpSeenAgo, it) },
                    friend?.activityType?.let { activityLabel(it) },
                    ThaiDate.hhmm(last.at),
                    String.format("±%.0f m", last.accuracy),
                ).filterNotNull().joinToString(" · ")
                Text(parts, color = C.textMid, style = Txt.xs,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(stringResource(R.string.mobile_gpOpenMaps),
                    color = C.blueText, style = Txt.xs,
                    modifier = Modifier.clickable {
                        // Locale.US keeps a dot as the decimal separator in the query whatever the
                        // device locale, e.g. 13.756331 becomes "13.75633".
                        ctx.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse(String.format(Locale.US,
                                "https://www.google.com/maps?q=%.5f,%.5f", last.lat, last.lng))))
                    })
            }
        }

        // ─── Figures grid (8 tiles) ──────
        val batt = friend?.battery ?: last?.battery
        // Battery prefers the friend's value over the newest point's, e.g. 87.4 while charging
        // shows "87%+". Moving time uses integer division, so 5000 s shows "1h 23m". Speeds are
        // truncated, and live speed is scaled by 3.6, so 2.5 shows "9".
        val tiles = listOf(
            // Day performance — distance / moving / avg-max speed
            String.format("%.1f km", stats.distanceKm) to stringResource(R.string.gps_uxDistance),
            "${stats.movingSeconds / 3600}h ${(stats.movingSeconds % 3600) / 60}m" to stringResource(R.string.gps_uxMoving),
            "${stats.avgSpeedKmh.toInt()}/${stats.maxSpeedKmh.toInt()}" to stringResource(R.string.gps_uxSpeed),
            // Live now
            (last?.let { String.format("%.0f", it.speed * 3.6) } ?: "—") to stringResource(R.string.gps_speed),
            (batt?.let { String.format("%.0f%%", it) + if (last?.isCharging == true) "+" else "" } ?: "—")
                to stringResource(R.string.gps_uxBatteryTile),
            // Weather + altitude
            (last?.altitude?.let { String.format("%.0f m", Geoid.msl(last.lat, last.lng, it)) } ?: "—")
                to stringResource(R.string.gps_altitude),
            (wx?.temperature?.let { String.format("%.0f°", it) } ?: "—")
                to stringResource(R.string.gps_temperature),
            (wx?.humidity?.let { String.format("%.0f%%", it) } ?: "—")
                to stringResource(R.string.gps_humidity),
        )
        FigureGrid(tiles)

        // ─── Track chart ────────────────────────────────────
        // The chart reports the tapped sample index into highlightIdx.
        if (pts.size >= 2) {
            // With fewer than two points no chart is drawn and highlightIdx keeps its previous
            // value.
            TrackChart(pts, Modifier.fillMaxWidth(), { highlightIdx.value = it }, 112.dp)
        }
    }
}
