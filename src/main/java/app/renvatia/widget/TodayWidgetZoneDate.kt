/*
 * Builds two single-line texts for a Glance column: the zone's current UTC offset with the city
 * taken from the zone id, then today's date. The offset is read at render time, and the date and
 * weekday names come from the given locale. The zone line uses the caller's `small` style, while
 * the date line builds its own style from `ink` and the xs font size scaled by `k`.
 */
package app.renvatia.widget

import androidx.compose.runtime.Composable
import androidx.glance.layout.ColumnScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import app.renvatia.ui.Txt
import java.time.ZoneId
import java.util.Locale

/** Zone GMT + city (the city from its tz id), then the date. */
private class TodayWidgetZoneDate(
    private val zone: ZoneId,
    private val zoneId: String,
    private val small: TextStyle,
    private val today: java.time.LocalDate,
    private val locale: Locale,
    private val ink: ColorProvider,
    private val k: Float,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        scope.run {
            // The offset is taken at the current instant, so daylight-saving shifts show up, and
            // dividing seconds by 3600.0 keeps half hours, e.g. 19800 s gives 5.5.
            val off = zone.rules.getOffset(java.time.Instant.now()).totalSeconds / 3600.0
            // Only non-negative offsets get an explicit plus sign, since negative values already
            // carry a minus; whole hours print without a decimal, so 7.0 gives "GMT+7" and 5.5
            // gives "GMT+5.5", and "America/New_York" becomes "New York".
            Text("GMT${if (off >= 0) "+" else ""}${if (off % 1 == 0.0) off.toInt().toString() else "%.2f".format(off).trimEnd('0')}" +
                " · ${zoneId.substringAfterLast('/').replace('_', ' ')}", style = small, maxLines = 1)
            // Short weekday, day number and short month in the given locale, e.g. "Mon 5 Jan" for
            // English.
            Text("${today.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, locale)} ${today.dayOfMonth} "
                + today.month.getDisplayName(java.time.format.TextStyle.SHORT, locale), style = androidx.glance.text.TextStyle(
                color = ink, fontSize = Txt.xs.fontSize.scaled(k), fontWeight = FontWeight.Medium,
            ), maxLines = 1,)
        }
    }
}
