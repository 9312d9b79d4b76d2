/*
 * Draws an alarm row in a Glance row: a tinted bell icon, a small fixed gap, then the ring time in
 * bold. Icon size and font size grow with `k`. `soon` decides whether the weekday is shown.
 * Weekday names come from `locale`, and a Thai locale also gets a time suffix.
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
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.unit.ColorProvider
import app.renvatia.core.design.R
import app.renvatia.ui.Txt
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale

/** Alarm row: bell glyph + time. */
private class TodayWidgetAlarm(
    private val ctx: Context,
    private val k: Float,
    private val ink: ColorProvider,
    private val soon: Boolean,
    private val ring: ZonedDateTime,
    private val locale: Locale,
) {
    @Composable
    fun invoke(scope: RowScope) {
        scope.run {
            // The icon is sized 13dp times `k`, so k = 1.2 gives 15.6dp. It is tinted with `ink`
            // so it matches the text colour.
            Image(
                provider = AndroidResourceImageProvider(R.drawable.ic_stat_alarm),
                contentDescription = ctx.getString(R.string.tools_alarm),
                modifier = GlanceModifier.size(13.dp * k),
                colorFilter = ColorFilter.tint(ink),
            )
            // The gap stays 4dp at any scale, unlike the icon and text.
            Spacer(GlanceModifier.width(4.dp))
            // When `soon` is true only the time is shown. Otherwise the short weekday comes first,
            // e.g. "Tue 06:30". Hours are 24-hour and zero-padded, and for the Thai language " น."
            // is appended, giving "06:30 น.".
            val ringWhen = (if (soon) "" else ring.dayOfWeek.getDisplayName(TextStyle.SHORT, locale) + " ") +
                "%02d:%02d".format(ring.hour, ring.minute) +
                (if (locale.language == "th") " น." else "")
            // Uses bold xs text scaled by `k`, drawn in the same `ink` as the icon.
            Text(ringWhen, style = androidx.glance.text.TextStyle(
                color = ink, fontSize = Txt.xs.fontSize.scaled(k), fontWeight = FontWeight.Bold,
            ), maxLines = 1,)
        }
    }
}
