/*
 * The day ("yyyy-MM-dd") an ISO instant falls on in the account's time zone
 * (RenvaTiaAuth.timeZoneId), not the phone's.
 */
package app.renvatia.net

import android.content.Context
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId

object LocalDay {
    /** The account's day of [iso]; an instant that does not parse gives its first ten characters. */
    fun of(ctx: Context, iso: String): String = runCatching {
        val at = runCatching { Instant.parse(iso) }.getOrElse { OffsetDateTime.parse(iso).toInstant() }
        at.atZone(ZoneId.of(RenvaTiaAuth.timeZoneId(ctx))).toLocalDate().toString()
    }.getOrElse { iso.take(10) }
}
