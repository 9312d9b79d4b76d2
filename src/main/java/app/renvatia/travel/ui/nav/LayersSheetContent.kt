/*
 * Builds the map-layers sheet body without keeping any state: the caller passes every current
 * value and one callback per control, and each tap only reports the new value through that
 * callback. A row of four equal-width base-map tiles comes first, then five toggle rows. The
 * online flag gates both parts, so when it is false every tile except OFFLINE and every toggle
 * except contours is disabled.
 */
package app.renvatia.travel.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.ui.C
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.pressable

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The layer list: a base-map selection row up top, then the toggle rows.
 * The online-only layers and base maps are disabled when offline.
 */
@Composable
internal fun ColumnScope.LayersSheetContent(
    traffic: Boolean,
    online: Boolean,
    onTraffic: (Boolean) -> Unit,
    radar: Boolean,
    radarTime: Long?,
    onRadar: (Boolean) -> Unit,
    pumps: Boolean,
    onPumps: (Boolean) -> Unit,
    reach: Boolean,
    onReach: (Boolean) -> Unit,
    contours: Boolean,
    onContours: (Boolean) -> Unit,
    base: BaseMap,
    onBase: (BaseMap) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = S.md).padding(bottom = S.xl),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        Text(stringResource(R.string.mobile_navLayers), style = Txt.h3, color = C.ink)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalAlignment = Alignment.Top,
        ) {
            // Pairs each base map with its label resource, and the list order sets the
            // left-to-right tile order.
            val options = listOf(
                BaseMap.DRIVE to R.string.mobile_navMapDrive,
                BaseMap.STREETS to R.string.mobile_navMapStreets,
                BaseMap.SATELLITE to R.string.mobile_navMapSatellite,
                BaseMap.OFFLINE to R.string.mobile_navMapOffline,
            )
            options.forEach { (option, label) ->
                val isSelected = option == base
                val isEnabled = online || option == BaseMap.OFFLINE // offline map needs no connection
                // weight(1f) gives the four tiles equal widths. A selected tile draws its border
                // in the fill color so the two blend. A tap only calls onBase, so the highlight
                // moves only once the caller passes the new base back in.
                Box(
                    modifier = Modifier.weight(1f).height(48.dp)
                        .background(
                            if (isSelected) C.blue else C.surface,
                            RectangleShape,
                        )
                        .border(1.dp, if (isSelected) C.blue else C.border, RectangleShape)
                        .pressable(enabled = isEnabled) { onBase(option) },
                    contentAlignment = Alignment.Center,
                ) {
                    // Selection is checked before enablement, so a selected tile keeps onBlue text
                    // even while offline disables it.
                    Text(stringResource(label), style = Txt.sm, maxLines = 1, color = when {
                        isSelected -> C.onBlue
                        isEnabled -> C.ink
                        else -> C.muted
                    })
                }
            }
        }
        // Traffic has no subtitle and is usable only while online.
        ToggleRow(stringResource(R.string.mobile_navTraffic), null, traffic, online, onTraffic)
        // The subtitle appears only while radar is on. A null radarTime shows an ellipsis, and
        // seconds are multiplied by 1000 because Date takes milliseconds, so 90 becomes 90000.
        // HH:mm uses the device's default time zone.
        ToggleRow(
            label = stringResource(R.string.mobile_navRadar),
            subtitle = if (radar) {
                // "12:35 · 10 km": the radar frame time (epoch seconds) and coverage.
                "${radarTime?.let { secs ->
                    SimpleDateFormat("HH:mm", Locale.US).format(Date(secs * 1000))
                } ?: "…"} · 10 km"
            } else null,
            on = radar, enabled = online, onChange = onRadar,
        )
        ToggleRow(stringResource(R.string.mobile_navPumps), null, pumps, online, onPumps)
        ToggleRow(stringResource(R.string.mobile_navReach), null, reach, online, onReach)
        // Passing true for enabled keeps contours usable offline, unlike the other toggles.
        ToggleRow(stringResource(R.string.mobile_navContours), null, contours, true, onContours)
    }
}
