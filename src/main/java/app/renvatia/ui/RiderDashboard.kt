/*
 * The pieces RiderDashboardLambda draws the ride-mode dashboard with: its display and meter modes,
 * the live fix and place figures it reads, the day and night palettes, and the rows themselves
 * (top bar, speedometer, map, view selector, health cards, alert, place strip, stat cards).
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.BatteryAlert
import androidx.compose.material.icons.rounded.BrightnessAuto
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Radar
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Thermostat
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.map.RiderMapView
import java.util.Locale

/** The dashboard's colours: AUTO follows [daylight], DAY and NIGHT are fixed. */
enum class RiderDisplayMode { AUTO, DAY, NIGHT }

/** What the dashboard's big panel shows. */
enum class RideMeterView { SPEED, MAP }

/** The map zoom steps of ride mode; the zoom index always points into this list. */
internal val RIDER_ZOOM_LEVELS = listOf(12.0, 14.0, 16.0)

/** The latest fix of the running location service; [hasFix] is false until one came in. */
data class LiveGps(
    val hasFix: Boolean = false,
    val speedKmh: Float = 0f,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val bearing: Float = 0f,
    val altitudeM: Double? = null,
)

/** What is known about the rider's place: its name, altitude and weather; null while unknown. */
data class LocationInfoUi(
    val placeName: String? = null,
    val elevationApiM: Double? = null,
    val altitudeGpsM: Double? = null,
    val temperatureC: Double? = null,
    val humidityPct: Int? = null,
)

/** The battery's level, charging state and temperature, from the sticky battery broadcast. */
fun batteryInfo(context: Context): BatteryInfo {
    val i: Intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return BatteryInfo()
    val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    val temp = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
    return BatteryInfo(
        pct = if (level >= 0 && scale > 0) level * 100 / scale else -1,
        charging = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0,
        // The extra is in tenths of a degree.
        phoneTemperatureC = if (temp == Int.MIN_VALUE) null else temp / 10.0,
    )
}

/** The dashboard palette: a light day face, a dark night face; the terminal style keeps its ink. */
fun riderPalette(dark: Boolean, terminal: Boolean): RiderDashboardPalette = if (dark) RiderDashboardPalette(
    page = Color(0xFF07090D), surface = Color(0xFF12161D), raised = Color(0xFF1A1F28),
    ink = Color(0xFFF2F4F8), muted = Color(0xFF8C94A3),
    panel = Color(0xFF0C0F14), panelRaised = Color(0xFF161B23), panelInk = Color(0xFFF2F4F8), panelMuted = Color(0xFF8C94A3),
    accent = if (terminal) Color(0xFF39FF88) else Color(0xFFFFB020), accentAlt = Color(0xFF4FC3F7),
    caution = Color(0xFFFFC107), danger = Color(0xFFFF5252),
    border = Color(0xFF262C36), panelBorder = Color(0xFF2E3542), shadow = Color.Black, terminal = terminal,
) else RiderDashboardPalette(
    page = Color(0xFFF3F5F8), surface = Color.White, raised = Color(0xFFF7F8FA),
    ink = Color(0xFF11151C), muted = Color(0xFF5F6775),
    panel = Color(0xFF1B2029), panelRaised = Color(0xFF2A313D), panelInk = Color.White, panelMuted = Color(0xFFB3BAC6),
    accent = if (terminal) Color(0xFF0A8F4A) else Color(0xFFFF8A00), accentAlt = Color(0xFF0288D1),
    caution = Color(0xFFB26A00), danger = Color(0xFFD32F2F),
    border = Color(0xFFDCE0E6), panelBorder = Color(0xFF3A4250), shadow = Color(0x33101828), terminal = terminal,
)

/** Exit, title, the fix and warning marks, and the display-mode switch. */
@Composable
internal fun RiderTopBar(
    colors: RiderDashboardPalette, daylight: Boolean, mode: RiderDisplayMode, lowBattery: Boolean, hot: Boolean,
    hasFix: Boolean, s: Float, onCycleMode: () -> Unit, onExit: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy((8f * s).dp)) {
        RiderRoundButton(Icons.Rounded.ArrowBack, colors, s, onExit)
        Text(stringResource(R.string.gps_uxRideMode), Modifier.weight(1f), color = colors.ink, style = Txt.h3,
            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (lowBattery) Icon(Icons.Rounded.BatteryAlert, null, Modifier.size((20f * s).dp), tint = colors.danger)
        if (hot) Icon(Icons.Rounded.Thermostat, null, Modifier.size((20f * s).dp), tint = colors.caution)
        // Green with a fix, red while searching.
        Box(Modifier.size((10f * s).dp).clip(CircleShape).background(if (hasFix) C.green else colors.danger))
        val icon = when (mode) {
            RiderDisplayMode.AUTO -> Icons.Rounded.BrightnessAuto
            RiderDisplayMode.DAY -> Icons.Rounded.LightMode
            RiderDisplayMode.NIGHT -> Icons.Rounded.DarkMode
        }
        RiderRoundButton(icon, colors, s, onCycleMode, tint = if (mode == RiderDisplayMode.AUTO && !daylight) colors.accentAlt else colors.ink)
    }
}

@Composable
private fun RiderRoundButton(icon: ImageVector, colors: RiderDashboardPalette, s: Float, onClick: () -> Unit, tint: Color = colors.ink) {
    Box(Modifier.size((40f * s).dp).clip(CircleShape).background(colors.surface).border(1.dp, colors.border, CircleShape)
        .clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size((22f * s).dp), tint = tint)
    }
}

/** The gauge; [speedKmh] is null without a fix. */
@Composable
internal fun RiderSpeedometer(speedKmh: Float?, colors: RiderDashboardPalette, s: Float, modifier: Modifier) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        RiderSpeedometerContent(s, colors, speedKmh)(this)
    }
}

/** The map panel: the rider's place at [zoom], the rain radar when on, and zoom and radar buttons. */
@Composable
internal fun RiderMap(
    info: LocationInfoUi, live: LiveGps, colors: RiderDashboardPalette, zoom: Double, zoomIndex: Int, s: Float,
    radarOn: Boolean, radarTiles: String?, radarRadiusKm: Double, onToggleRadar: () -> Unit, onZoom: (Int) -> Unit,
    modifier: Modifier,
) {
    Box(modifier) {
        RiderMapView(live.hasFix, live.lat, live.lng, zoom, if (radarOn) radarTiles else null, radarRadiusKm,
            colors.page.luminance() < 0.5f, colors.accent, Modifier.fillMaxSize()) {
            // No map renderer: the coordinates and the place name stand in.
            Column(Modifier.fillMaxSize().padding((16f * s).dp), verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text(if (live.hasFix) String.format(Locale.US, "%.5f, %.5f", live.lat, live.lng) else "—",
                    color = colors.panelInk, style = Txt.h3, fontFamily = Fonts.mono)
                info.placeName?.let { Text(it, color = colors.panelMuted, style = Txt.sm, maxLines = 2) }
            }
        }
        Column(Modifier.align(Alignment.TopEnd).padding((8f * s).dp), verticalArrangement = Arrangement.spacedBy((6f * s).dp)) {
            RiderRoundButton(Icons.Rounded.Radar, colors, s, onToggleRadar, tint = if (radarOn) colors.accent else colors.muted)
            if (zoomIndex < RIDER_ZOOM_LEVELS.lastIndex) RiderRoundButton(Icons.Rounded.Add, colors, s, { onZoom(zoomIndex + 1) })
            if (zoomIndex > 0) RiderRoundButton(Icons.Rounded.Remove, colors, s, { onZoom(zoomIndex - 1) })
        }
    }
}

/** Speed or map for the big panel. */
@Composable
internal fun RiderViewSelector(view: RideMeterView, colors: RiderDashboardPalette, s: Float, onSelect: (RideMeterView) -> Unit) {
    val shape = RoundedCornerShape((12f * s).dp)
    Row(Modifier.fillMaxWidth().clip(shape).background(colors.surface).border(1.dp, colors.border, shape).padding((3f * s).dp)) {
        for (v in RideMeterView.entries) {
            val on = v == view
            Box(Modifier.weight(1f).clip(shape).background(if (on) colors.accent else Color.Transparent)
                .clickable { onSelect(v) }.padding(vertical = (8f * s).dp), contentAlignment = Alignment.Center) {
                Text(stringResource(if (v == RideMeterView.SPEED) R.string.gps_uxSpeed else R.string.trip_map),
                    color = if (on) colors.page else colors.ink, style = Txt.sm, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Battery level and phone temperature. */
@Composable
internal fun RiderHealthCards(battery: BatteryInfo, colors: RiderDashboardPalette, s: Float) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy((8f * s).dp)) {
        RiderStatCard(Modifier.weight(1f), stringResource(R.string.gps_uxBatteryTile),
            if (battery.pct >= 0) battery.pct.toString() + if (battery.charging) " ⚡" else "" else "—", "%", colors, s)
        RiderStatCard(Modifier.weight(1f), stringResource(R.string.gps_temperature),
            battery.phoneTemperatureC?.let { String.format("%.0f", it) } ?: "—", "°C", colors, s)
    }
}

/** The latest error line of the event log. */
@Composable
internal fun RiderAlert(message: String, colors: RiderDashboardPalette, s: Float) {
    val shape = RoundedCornerShape((10f * s).dp)
    Text(message, Modifier.fillMaxWidth().clip(shape).background(colors.danger.copy(alpha = 0.15f))
        .border(1.dp, colors.danger, shape).padding(horizontal = (12f * s).dp, vertical = (8f * s).dp),
        color = colors.ink, style = Txt.sm, maxLines = 2, overflow = TextOverflow.Ellipsis)
}

/** Where the rider is: the place name, else the coordinates; [compact] keeps it to one line. */
@Composable
internal fun RiderPlaceStrip(info: LocationInfoUi, live: LiveGps, colors: RiderDashboardPalette, s: Float, compact: Boolean) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Place, null, Modifier.size((18f * s).dp), tint = colors.accent)
        Spacer(Modifier.width((6f * s).dp))
        val coords = if (live.hasFix) String.format(Locale.US, "%.5f, %.5f", live.lat, live.lng) else "—"
        Text(info.placeName ?: coords, color = colors.ink, style = Txt.sm, maxLines = if (compact) 1 else 2,
            overflow = TextOverflow.Ellipsis)
    }
}

/** One figure with its label and unit. */
@Composable
internal fun RiderStatCard(modifier: Modifier, label: String, value: String, unit: String, colors: RiderDashboardPalette, s: Float) {
    val shape = RoundedCornerShape((12f * s).dp)
    Column(modifier.clip(shape).background(colors.surface).border(1.dp, colors.border, shape)
        .padding(horizontal = (10f * s).dp, vertical = (8f * s).dp)) {
        Text(label, color = colors.muted, style = Txt.xs, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = colors.ink, style = Txt.h3, fontWeight = FontWeight.Bold, maxLines = 1)
            Spacer(Modifier.width(3.dp))
            Text(unit, color = colors.muted, style = Txt.xs)
        }
    }
}
