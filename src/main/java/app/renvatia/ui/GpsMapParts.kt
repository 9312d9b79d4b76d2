/*
 * The GPS map tab's controls: the period filter and its date strip (CompactDateRow: a day, a
 * month, a year or a range, and the live switch on today), the banner asking for the location
 * permission, the header menus' entries (MenuItem) and the small date and duration helpers they use.
 */
package app.renvatia.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.map.ThaiDate
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.Segmented
import java.util.Locale

/** Which period the GPS tab shows. */
enum class GpsFilter { Day, Month, Year, Range }

/** One entry of a header menu: its [label], the drawable [mark] beside it and what a tap does. */
class MenuItem(val label: String, val mark: Int, val action: () -> Unit)

object GpsIcons {
    /** The drawable a menu entry's mark draws (the marks are the GPS feature's drawables). */
    fun menuIconReference(mark: Int): Int = mark
}

/** The "yyyy-MM" month [delta] months from [month]. */
fun shiftMonth(month: String, delta: Int): String {
    val (y, m) = month.split("-").map { it.toInt() }
    val n = y * 12 + (m - 1) + delta
    return String.format(Locale.ROOT, "%04d-%02d", n / 12, n % 12 + 1)
}

/** [seconds] as "2h 05m", or "12m" under an hour. */
fun hm(seconds: Long): String =
    if (seconds >= 3600) String.format(Locale.ROOT, "%dh %02dm", seconds / 3600, seconds % 3600 / 60) else "${seconds / 60}m"

/** Asks for the range's first day ([first]) or last day; a first day after the last moves both. */
fun pickRange(ctx: Context, from: MutableState<String>, to: MutableState<String>, first: Boolean) {
    val shown = (if (first) from.value else to.value).ifBlank { ThaiDate.today() }
    val (y, m, d) = shown.split("-").map { it.toInt() }
    DatePickerDialog(ctx, { _, yy, mm, dd ->
        val day = String.format(Locale.ROOT, "%04d-%02d-%02d", yy, mm + 1, dd)
        if (first) { from.value = day; if (to.value.isBlank() || to.value < day) to.value = day }
        else { to.value = day; if (from.value.isBlank() || from.value > day) from.value = day }
    }, y, m - 1, d).show()
}

/** The banner shown while the app may not read the location. */
@Composable
fun GpsPermissionBanner(onAllow: () -> Unit) {
    Banner(stringResource(R.string.gps_permissionNote), BannerTone.Warn,
        stringResource(R.string.mobile_gpsEnable) to onAllow, Modifier.padding(horizontal = S.sm, vertical = S.xs))
}

/** The period filter and the strip that moves the shown day, month, year or range. */
@Composable
fun CompactDateRow(
    filter: GpsFilter, onFilter: (GpsFilter) -> Unit,
    day: String, today: String, onPrevDay: () -> Unit, onNextDay: () -> Unit, onPickDay: () -> Unit,
    month: String, onPrevMonth: () -> Unit, onNextMonth: () -> Unit,
    year: String, onPrevYear: () -> Unit, onNextYear: () -> Unit,
    months: List<String>, onMonth: (String) -> Unit,
    rangeFrom: String, rangeTo: String, onPickRange: (Boolean) -> Unit,
    live: Boolean, isToday: Boolean, onLive: (Boolean) -> Unit,
) {
    val labels = GpsFilter.entries.associateWith {
        stringResource(when (it) {
            GpsFilter.Day -> R.string.gps_filterDay
            GpsFilter.Month -> R.string.gps_filterMonth
            GpsFilter.Year -> R.string.gps_filterYear
            GpsFilter.Range -> R.string.gps_filterRange
        })
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = S.sm), verticalArrangement = Arrangement.spacedBy(S.xs)) {
        Segmented(labels.values.toList(), labels.getValue(filter), { l -> onFilter(labels.entries.first { it.value == l }.key) })
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
            @Composable
            fun step(text: String, action: () -> Unit) =
                Text(text, Modifier.pressable(onClick = action).padding(horizontal = S.sm, vertical = S.xs), color = C.blueText, style = Txt.body)
            when (filter) {
                GpsFilter.Day -> {
                    step("‹", onPrevDay)
                    Text(ThaiDate.formatDay(day), Modifier.pressable(onClick = onPickDay), color = C.ink, style = Txt.body)
                    if (day < today) step("›", onNextDay)
                }
                GpsFilter.Month -> {
                    step("‹", onPrevMonth)
                    Text(ThaiDate.formatMonth(month), color = C.ink, style = Txt.body)
                    if (month < today.take(7)) step("›", onNextMonth)
                }
                GpsFilter.Year -> {
                    step("‹", onPrevYear)
                    Text(ThaiDate.formatYear(year), color = C.ink, style = Txt.body)
                    if (year < today.take(4)) step("›", onNextYear)
                }
                GpsFilter.Range -> {
                    step(rangeFrom.ifBlank { "…" }.let { if (it.length == 10) ThaiDate.formatDay(it) else it }) { onPickRange(true) }
                    Text("–", color = C.muted, style = Txt.body)
                    step(rangeTo.ifBlank { "…" }.let { if (it.length == 10) ThaiDate.formatDay(it) else it }) { onPickRange(false) }
                }
            }
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                // Live follows today's track as it grows.
                if (filter == GpsFilter.Day && isToday) {
                    Text(stringResource(R.string.gps_liveNow), color = C.muted, style = Txt.xs)
                    Switch(live, onLive, Modifier.padding(start = S.xs))
                }
            }
        }
        // The months the summary has data for, to jump to.
        if (filter == GpsFilter.Month && months.isNotEmpty()) Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            months.forEach { m ->
                Text(ThaiDate.formatMonth(m), Modifier.background(if (m == month) C.blue else C.hover, Radii.sm)
                    .pressable { onMonth(m) }.padding(horizontal = S.sm, vertical = 2.dp),
                    color = if (m == month) C.onBlue else C.ink, style = Txt.xs)
            }
        }
    }
}
