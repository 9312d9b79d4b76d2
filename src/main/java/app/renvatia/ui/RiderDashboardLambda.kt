/*
 * Renders a rider dashboard in Compose from values and hoisted state the caller passes into the
 * constructor. The caller runs invoke inside a BoxWithConstraints, and every size is scaled from
 * those constraints. Display mode, meter view, zoom index and radar flag live in caller-owned
 * state objects. User actions write back to them through the private helpers at the end. Only
 * display mode and radar are also saved to SharedPreferences.
 */
package app.renvatia.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.LogLine
import app.renvatia.core.design.R
import app.renvatia.map.RainRadar

/** Rider dashboard content: top bar, speed or map panel, view selector, health cards, place strip and stat row. */
internal class RiderDashboardLambda(
    private val spacing: Float, private val colors: RiderDashboardPalette,
    private val daylight: Boolean, private val battery: BatteryInfo, private val live: LiveGps, private val prefs: android.content.SharedPreferences, private val onExit: () -> Unit, private val shape: RoundedCornerShape,
    private val latestError: LogLine?, private val info: LocationInfoUi, private val compact: Boolean, private val displayModeState: androidx.compose.runtime.MutableState<RiderDisplayMode>, private val zoomLevels: List<Double>, private val radarRadiusKm: Double, private val meterViewState: androidx.compose.runtime.MutableState<RideMeterView>, private val zoomIndexState: androidx.compose.runtime.MutableIntState, private val radarOnState: androidx.compose.runtime.MutableState<Boolean>, private val radarFrameState: androidx.compose.runtime.MutableState<RainRadar.Frame?>,
) {
  /**
   * The scale factor s is the smaller of the width and height ratios, clamped to 0.78–1.08. For
   * example, 320x700 dp gives min(0.889, 1.148) = 0.889, while 800x1200 dp gives 1.97, which
   * clamps to 1.08.
   */
  @Composable
  operator fun invoke(scope: BoxWithConstraintsScope) {
      // Scale factor relative to a 360x610 dp reference layout
      val s = minOf(scope.maxWidth.value / 360f, scope.maxHeight.value / 610f).coerceIn(0.78f, 1.08f)
      Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = (12f * s).dp, vertical = (8f * s).dp), verticalArrangement = Arrangement.spacedBy((spacing * s).dp), horizontalAlignment = Alignment.Start) {
      val mode = displayModeState.value
    // A negative pct never counts as low battery, and charging always suppresses the warning. A
    // null phone temperature yields false, so the hot flag never shows without a reading.
    val lowBattery = !battery.charging && battery.pct >= 0 && battery.pct < 20; val hot = battery.phoneTemperatureC?.let { it >= 45.0 } == true
    // The display mode is read from state above, so tapping the mode control recomposes with the
    // next mode.
    RiderTopBar(colors, daylight, mode, lowBattery, hot, live.hasFix, s, { cycleDisplayMode(prefs, displayModeState) }, onExit)
      // The weighted panel takes whatever height the other rows leave. Terminal palettes get no
      // shadow and a 1 dp border, and other palettes get a shadow of 14·s dp and a 2 dp border.
      Box(Modifier.weight(1f, fill = true).fillMaxWidth().then(if (colors.terminal) Modifier else Modifier.shadow((14f * s).dp, shape)).clip(shape).background(Brush.verticalGradient(listOf(colors.panelRaised, colors.panel))).border(if (colors.terminal) 1.dp else 2.dp, colors.panelBorder, shape), contentAlignment = Alignment.TopStart) {
          if (meterViewState.value == RideMeterView.SPEED)
              // Speed is passed as null while there is no GPS fix, so a stale speed is never
              // shown.
              RiderSpeedometer(if (live.hasFix) live.speedKmh else null, colors, s, Modifier.fillMaxSize().padding((8f * s).dp))
          else {
              // zoomIndexState must hold a valid index into zoomLevels, or this lookup throws.
              val zoom = zoomLevels[zoomIndexState.intValue]
              // Radar tiles are null until a frame exists, even when radar is switched on.
              RiderMap(info, live, colors, zoom, zoomIndexState.intValue, s, radarOnState.value, radarFrameState.value?.tiles, radarRadiusKm, { toggleRadar(prefs, radarOnState) }, { i -> setZoomIndexFrom(zoomIndexState, i) }, Modifier.fillMaxSize())
          }
      }
      RiderViewSelector(meterViewState.value, colors, s) { view -> setMeterViewFrom(meterViewState, view) }
      RiderHealthCards(battery, colors, s)
      // The alert row appears only while a latest error is present.
      latestError?.let { RiderAlert(it.msg, colors, s) }
      RiderPlaceStrip(info, live, colors, s, compact)
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy((8f * s).dp), verticalAlignment = Alignment.Top) {
          // Altitude prefers elevationApiM and falls back to GPS altitude, with a dash when both
          // are null. It is rounded to whole metres, so 123.6 shows as "124", using the default
          // locale's format.
          RiderStatCard(Modifier.weight(1f), stringResource(R.string.gps_altitude), info.elevationApiM?.let { String.format("%.0f", it.toDouble()) } ?: info.altitudeGpsM?.let { String.format("%.0f", it.toDouble()) } ?: "—", "m", colors, s)
          RiderStatCard(Modifier.weight(1f), stringResource(R.string.gps_temperature), info.temperatureC?.let { String.format("%.0f", it.toDouble()) } ?: "—", "°C", colors, s)
          // Humidity is shown as its plain toString value, with no rounding step.
          RiderStatCard(Modifier.weight(1f), stringResource(R.string.gps_humidity), info.humidityPct?.toString() ?: "—", "%", colors, s)
      }
      }
  }
}

/**
 * The mode cycles AUTO → DAY → NIGHT → AUTO. State is set before saving, so the stored name under
 * "rider_display_mode" always matches the new mode.
 */
private fun cycleDisplayMode(prefs: android.content.SharedPreferences, state: androidx.compose.runtime.MutableState<RiderDisplayMode>) { val next = when (state.value) { RiderDisplayMode.AUTO -> RiderDisplayMode.DAY; RiderDisplayMode.DAY -> RiderDisplayMode.NIGHT; RiderDisplayMode.NIGHT -> RiderDisplayMode.AUTO }; state.value = next; prefs.edit().putString("rider_display_mode", state.value.name).apply() }

/**
 * Flips radar and saves the new value under "rider_radar".
 */
private fun toggleRadar(prefs: android.content.SharedPreferences, state: androidx.compose.runtime.MutableState<Boolean>) { state.value = !state.value; prefs.edit().putBoolean("rider_radar", state.value).apply() }

/**
 * Unlike display mode and radar, zoom changes update only the in-memory state and are not saved.
 */
private fun setZoomIndexFrom(state: androidx.compose.runtime.MutableIntState, i: Int) { state.intValue = i }

/**
 * The meter view is likewise kept only in state, with nothing written to prefs.
 */
private fun setMeterViewFrom(state: androidx.compose.runtime.MutableState<RideMeterView>, view: RideMeterView) { state.value = view }
