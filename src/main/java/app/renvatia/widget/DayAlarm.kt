/*
 * Draws a tinted alarm icon and the alarm's ring time in one row, putting the short weekday ahead
 * of the time unless the caller marks the alarm as soon.
 */
package app.renvatia.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.AndroidResourceImageProvider
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import app.renvatia.core.design.R
import java.time.ZonedDateTime
import java.util.Locale

/** Alarm icon and ring time; the short weekday is prefixed unless the alarm is soon. */
internal class DayAlarm(
    private val ctx: Context,
    private val k: Float,
    private val accent: ColorProvider,
    private val soon: Boolean,
    private val ring: ZonedDateTime,
    private val locale: Locale,
    private val bold: TextStyle,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The icon edge is 14dp times k, so k = 1.5 gives 21dp.
        Image(
            provider = AndroidResourceImageProvider(R.drawable.ic_stat_alarm),
            contentDescription = ctx.getString(R.string.tools_alarm),
            modifier = GlanceModifier.size((k * 14f).dp),
            colorFilter = ColorFilter.tint(accent),
        )
        // A fixed 4dp gap separates the icon from the time text.
        Spacer(GlanceModifier.width(4.dp))
        // Hour and minute come from ring in its own zone, zero-padded in 24-hour form, so 7:05
        // gives "07:05"; only a Thai-language locale gets the fixed suffix.
        val clock = String.format("%02d:%02d", ring.hour, ring.minute) +
            if (locale.language == "th") " น." else ""
        // The weekday name follows the given locale, so an English locale gives e.g. "Mon 07:05".
        Text(
            if (soon) clock
            else ring.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, locale) + " " + clock,
            style = bold, maxLines = 1,
        )
    }
}
