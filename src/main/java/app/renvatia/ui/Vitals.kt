/*
 * Composable helpers that show a side-scrolling row of stat tiles for one GPS point, plus short
 * labels for an activity type and for how long ago a time was. LocationVitals gets its weather
 * from rememberWeather. That fetch is keyed on the point's rounded coordinates, and its result
 * fills the temperature and humidity tiles. Any tile whose value is missing shows a dash.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.map.Geoid
import app.renvatia.map.GpsTripCalc
import app.renvatia.net.GpsApi
import app.renvatia.net.GpsWebApi
import app.renvatia.ui.kit.StatTile
import kotlinx.coroutines.CancellationException
import java.util.Locale

@Composable
fun LocationVitals(point: GpsApi.Point?, modifier: Modifier = Modifier) {
    // Called before the null return, so the weather state and effect stay in the same place in the
    // composition whether or not a point is present.
    val weather = rememberWeather(point)
    val p = point ?: return
    Column(modifier, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = S.md),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Treats speed as metres per second and shows kilometres per hour, e.g. 10 becomes
            // "36".
            StatTile(
                value = "%.0f".format(p.speed * 3.6),
                label = stringResource(R.string.gps_speed),
                modifier = Modifier.width(96.dp),
            )
            // Raw altitude goes through Geoid.msl at the point's coordinates before display; a
            // null altitude shows a dash.
            StatTile(
                value = p.altitude?.let { "%.0f m".format(Geoid.msl(p.lat, p.lng, it.toDouble())) } ?: "—",
                label = stringResource(R.string.gps_altitude),
                modifier = Modifier.width(96.dp),
            )
            // A charging device gets " +" appended, e.g. 80 while charging shows "80% +".
            StatTile(
                value = "%.0f%%".format(p.battery) + (if (p.isCharging) " +" else ""),
                label = stringResource(R.string.gps_batteryLabel),
                modifier = Modifier.width(96.dp),
            )
            StatTile(
                value = "±%.0f m".format(p.accuracy),
                label = stringResource(R.string.gps_accuracy),
                modifier = Modifier.width(96.dp),
            )
            // Shows a dash until a fetch has succeeded, and again after a failed one.
            StatTile(
                value = weather?.temperature?.let { "%.0f°".format(it.toDouble()) } ?: "—",
                label = stringResource(R.string.gps_temperature),
                modifier = Modifier.width(96.dp),
            )
            StatTile(
                value = weather?.humidity?.let { "%.0f%%".format(it.toDouble()) } ?: "—",
                label = stringResource(R.string.gps_humidity),
                modifier = Modifier.width(96.dp),
            )
        }
        Text(
            stringResource(R.string.gps_weatherAtLocation),
            Modifier.padding(horizontal = S.md, vertical = S.xs),
            color = C.muted,
            style = Txt.xs,
        )
    }
}

/**
 * Exact, case-sensitive match on the type string; anything unlisted gets the unknown label.
 */
@Composable
fun activityLabel(type: String): String = stringResource(
    when (type) {
        "walking" -> R.string.mobile_gpActWalking
        "running" -> R.string.mobile_gpActRunning
        "on_bicycle" -> R.string.mobile_gpActCycling
        "in_vehicle" -> R.string.mobile_gpActDriving
        "still_clone" -> R.string.mobile_gpActParked
        "still" -> R.string.mobile_gpActStill
        else -> R.string.mobile_gpActUnknown
    }
)

@Composable
fun agoLabel(iso: String?): String? {
    if (iso.isNullOrBlank()) return null
    // Seconds elapsed, computed from the clock at composition time, so the label only changes when
    // something recomposes.
    val s = System.currentTimeMillis() / 1000 - GpsTripCalc.epochSeconds(iso)
    // Integer division truncates: 150 s gives 2 minutes and 7199 s gives 1 hour; a time in the
    // future gives a negative value and lands on "just now".
    return when {
        s < 90 -> stringResource(R.string.mobile_gpJustNow)
        s < 3600 -> stringResource(R.string.mobile_gpAgoMin, (s / 60).toString())
        s < 86400 -> stringResource(R.string.mobile_gpAgoHour, (s / 3600).toString())
        else -> stringResource(R.string.mobile_gpAgoDay, (s / 86400).toString())
    }
}

@Composable
fun rememberWeather(point: GpsApi.Point?): GpsWebApi.Weather? {
    val ctx: Context = LocalContext.current
    val weather = remember { mutableStateOf<GpsWebApi.Weather?>(null) }
    // Rounded coordinates as the effect key, so small moves don't refetch the weather
    val key = point?.let { "%.2f,%.2f".format(Locale.US, it.lat, it.lng) }
    // A new key cancels the running fetch and starts another. A null key returns at once and
    // leaves the last weather in place.
    LaunchedEffect(key) {
        val p = point ?: return@LaunchedEffect
        weather.value = try {
            GpsWebApi.weather(ctx, p.lat, p.lng)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }
    return weather.value
}
