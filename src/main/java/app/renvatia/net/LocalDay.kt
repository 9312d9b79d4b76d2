/*
 * The day a server timestamp falls on for the signed-in account (its time zone, not the device's),
 * as a short date to show.
 */
package app.renvatia.net

import android.content.Context
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

object LocalDay {
    /** [iso] (a timestamp with an offset, or a "yyyy-MM-dd" date) as the account's local day in
     *  the medium date style; its first ten characters when it does not parse. */
    fun of(ctx: Context, iso: String): String = runCatching {
        val day = if (iso.length <= 10) LocalDate.parse(iso)
        else OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.of(RenvaTiaAuth.timeZoneId(ctx))).toLocalDate()
        day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }.getOrDefault(iso.take(10))
}
