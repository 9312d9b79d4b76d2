/*
 * Renders the details sheet body for one GPS fix. It shows a header, the date and age, the
 * resolved place, the coordinates, a grid of telemetry tiles, an optional error line and a row of
 * actions. The caller owns the place, error and busy states. This code reads place and error, and
 * it sets busy before starting a delete in the caller's scope. The fix, busy and error then go to
 * deletePointFix, along with the onDeleted callback. Navigate hands the position off and then
 * dismisses the sheet.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.map.Geoid
import app.renvatia.map.ThaiDate
import app.renvatia.net.GpsApi
import app.renvatia.net.LocalDay
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.DangerButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import java.util.Locale

/**
 * The PointSheet body — point facts, telemetry tiles, Street
 * View / Navigate / delete actions. Must be emitted inside a Column scope.
 */
@Composable
fun ColumnScope.PointSheetContent(
    who: String?,
    time: String,
    ctx: Context,
    p: GpsApi.Point,
    vehicleWord: String,
    onSavePlace: (() -> Unit)?,
    place: MutableState<String?>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
    canDelete: Boolean,
    scope: CoroutineScope,
    onDeleted: () -> Unit,
    busy: MutableState<Boolean>,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = S.md).padding(bottom = S.xl),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        // Parts are joined with " · ", and a null who is dropped, so only the fix-time text
        // remains.
        Text(
            listOfNotNull(who, stringResource(R.string.gps_fixAt, time)).joinToString(" · "),
            style = Txt.h3,
            color = C.ink,
        )
        // The day is always computed, but the next line shows it only when p.at has at least 10
        // characters; otherwise only the age label is kept.
        val day = ThaiDate.formatDay(LocalDay.of(ctx, p.at))
        Text(
            listOfNotNull(if (p.at.length >= 10) day else null, agoLabel(p.at))
                .joinToString(" · "),
            style = Txt.xs, color = C.muted,
        )
        place.value?.let { Text(it, style = Txt.sm, color = C.ink, maxLines = 2) }
        // Locale.US keeps a dot as the decimal separator whatever the device locale, giving five
        // decimal places per axis.
        Text(
            String.format(Locale.US, "%.5f, %.5f", p.lat, p.lng),
            style = Txt.mono, color = C.textMid,
        )

        // Telemetry tiles
        val alt = p.altitude?.let {
            // The raw altitude goes through Geoid.msl with the fix position and is then rounded to
            // whole metres; a null altitude shows a dash.
            String.format("%.0f m", Geoid.msl(p.lat, p.lng, it.toDouble()))
        } ?: "—"
        // Appended after the battery percentage, so 87 while charging reads "87%+".
        val chg = if (p.isCharging) "+" else ""
        // Each pair is value then label. Speed is multiplied by 3.6 (metres per second to km/h),
        // so 10 becomes "36 km/h". Six tiles make two full rows of three.
        val tiles = listOf(
            String.format("%.0f km/h", p.speed * 3.6) to stringResource(R.string.gps_uxSpeed),
            activityLabel(p.activityType) to stringResource(R.string.gps_anActivity),
            (String.format("%.0f%%", p.battery) + chg) to stringResource(R.string.gps_batteryLabel),
            String.format("±%.0f m", p.accuracy) to stringResource(R.string.gps_accuracy),
            alt to stringResource(R.string.gps_altitude),
            vehicleWord to stringResource(R.string.mobile_trvTile),
        )
        // The border-coloured background shows through the 1dp padding and 1dp gaps between
        // surface-coloured tiles, drawing the grid lines.
        Column(
            Modifier.fillMaxWidth().background(C.border).padding(1.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            tiles.chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.dp),
                    verticalAlignment = Alignment.Top) {
                    row.forEach { (v, l) ->
                        Column(
                            Modifier.weight(1f).background(C.surface)
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                        ) {
                            Text(v, style = Txt.sm, fontWeight = FontWeight.Bold,
                                color = C.ink, maxLines = 1)
                            Text(l, style = Txt.xs, color = C.muted, maxLines = 1)
                        }
                    }
                    // Weighted spacers fill a short last row so each tile keeps a third of the
                    // width; five tiles would add one spacer.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }

        // This shows whatever text the caller or deletePointFix has put into the shared error
        // state.
        error.value?.let {
            Text(it, style = Txt.sm, color = C.red)
        }

        // The save-place button appears only when a callback is supplied.
        onSavePlace?.let {
            SecondaryButton(
                text = stringResource(R.string.mobile_placeSaveHere),
                onClick = it,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalAlignment = Alignment.Top,
        ) {
            // Street View — opens the fix in the Google Maps panorama.
            SecondaryButton(stringResource(R.string.mobile_streetView), {
                // runCatching swallows a failing startActivity, for example when nothing can
                // handle the link, so the tap then does nothing.
                runCatching {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                        String.format(Locale.US,
                            "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=%.6f,%.6f",
                            p.lat, p.lng))))
                }
            }, modifier = Modifier.weight(1f))
            PrimaryButton(stringResource(R.string.mobile_navNavigate), {
                // The destination label falls back from the resolved place, to who, to the fix
                // time.
                NavigateTo.open(ctx, p.lat, p.lng, place.value ?: (who ?: time))
                onDismiss()
            }, modifier = Modifier.weight(1f))
            // Delete this fix: only when permitted (canDelete) and only for
            // stored points (id > 0).
            if (canDelete && p.id > 0) {
                DangerButton(stringResource(R.string.gps_deleteFix), {
                    // Busy is set before the coroutine starts, so the recomposed button is
                    // disabled and a second tap cannot launch another delete.
                    busy.value = true
                    scope.launch {
                        deletePointFix(ctx, p, onDeleted, error, busy)
                    }
                }, enabled = !busy.value, modifier = Modifier.weight(1f))
            }
        }
    }
}
