/*
 * Date helpers for yyyy-MM-dd, yyyy-MM and yyyy strings in the app's configured time zone. Every
 * call builds a fresh Calendar from THAI_TZ. Range functions set local midnight on a cleared
 * calendar and render it in UTC through isoUtc. The format functions give Thai labels with
 * Buddhist-era years, and relative and hhmm read ISO instants back through parseIsoMillis. Inputs
 * are split on '-' and passed to toInt, so malformed strings throw.
 */
package app.renvatia.map

import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.AppContext

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Date helpers in the app's configured time zone. Day/month/year ranges are returned as
 *  ISO-8601 instants (local midnight expressed in UTC, `Z` suffix). */
object ThaiDate {
    /**
     * This getter re-reads the configured zone on every access, so a changed setting applies from
     * the next call.
     */
    private val THAI_TZ get() = TimeZone.getTimeZone(RenvaTiaAuth.timeZoneId(AppContext.value))
    /**
     * Index 0 is blank so that month numbers 1 to 12 index the array directly.
     */
    private val TH_MONTHS = arrayOf("", "ม.ค.", "ก.พ.", "มี.ค.", "เม.ย.", "พ.ค.", "มิ.ย.", "ก.ค.", "ส.ค.", "ก.ย.", "ต.ค.", "พ.ย.", "ธ.ค.")

    private fun thaiCalendar(): Calendar = Calendar.getInstance(THAI_TZ)

    /**
     * Calendar.MONTH is zero-based, hence the +1. Locale.ROOT keeps ASCII digits.
     */
    private fun format(c: Calendar): String =
        String.format(Locale.ROOT, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))

    fun today(): String = format(thaiCalendar())

    /** Shift a `yyyy-MM-dd` day by N calendar days (noon anchor). */
    fun stepDay(dateStr: String, days: Int): String {
        val (y, m, d) = dateStr.split("-").map { it.toInt() }
        // clear() drops the current time. Anchoring at noon keeps an hour-long clock shift from
        // moving the result onto a neighbouring date. days may be negative.
        val c = thaiCalendar().apply { clear(); set(y, m - 1, d, 12, 0); add(Calendar.DAY_OF_MONTH, days) }
        return format(c)
    }

    fun currentMonth(): String {
        val c = thaiCalendar()
        return String.format(Locale.ROOT, "%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
    }

    /** ISO range covering one `yyyy-MM` month — [start of month, start of next month). */
    fun monthRange(yearMonth: String): Pair<String, String> {
        val (y, m) = yearMonth.split("-").map { it.toInt() }
        // clear() also zeroes the seconds and milliseconds, so the start is exactly local
        // midnight.
        val start = thaiCalendar().apply { clear(); set(y, m - 1, 1, 0, 0, 0) }
        // Cloning leaves start untouched. Adding one month rolls December into January of the next
        // year.
        val end = (start.clone() as Calendar).apply { add(Calendar.MONTH, 1) }
        return isoUtc(start) to isoUtc(end)
    }

    /** ISO range covering one `yyyy-MM-dd` day — [midnight, next midnight). */
    fun dayRange(dateStr: String): Pair<String, String> {
        val (y, m, d) = dateStr.split("-").map { it.toInt() }
        val start = thaiCalendar().apply { clear(); set(y, m - 1, d, 0, 0, 0) }
        val end = (start.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }
        return isoUtc(start) to isoUtc(end)
    }

    /**
     * The range runs from January 1 at local midnight up to the next January 1, which is excluded.
     */
    fun yearRange(year: String): Pair<String, String> {
        val y = year.toInt()
        val start = thaiCalendar().apply { clear(); set(y, 0, 1, 0, 0, 0) }
        val end = (start.clone() as Calendar).apply { add(Calendar.YEAR, 1) }
        return isoUtc(start) to isoUtc(end)
    }

    fun formatMonth(yearMonth: String): String {
        val (y, m) = yearMonth.split("-").map { it.toInt() }
        // Months outside 1 to 12 fall back to their digits. Adding 543 gives the Buddhist-era
        // year.
        return "${TH_MONTHS.getOrElse(m) { m.toString() }} ${y + 543}"
    }

    fun formatDay(dateStr: String): String {
        val (y, m, d) = dateStr.split("-").map { it.toInt() }
        return "$d ${TH_MONTHS.getOrElse(m) { m.toString() }} ${y + 543}"
    }

    fun formatYear(year: String): String = "พ.ศ. ${year.toInt() + 543}"

    /** Relative Thai label for an ISO instant; `d/M` once it is a week or older. */
    fun relative(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        val t = parseIsoMillis(iso) ?: return ""
        // Future instants clamp to 0 and read as just now. Integer division truncates, so 7,199 s
        // shows as 1 hour.
        val sec = ((System.currentTimeMillis() - t) / 1000).coerceAtLeast(0)
        return when {
            sec < 60 -> "เมื่อสักครู่"
            sec < 3600 -> "${sec / 60} นาทีที่แล้ว"
            sec < 86_400 -> "${sec / 3600} ชั่วโมงที่แล้ว"
            sec < 604_800 -> "${sec / 86_400} วันที่แล้ว"
            else -> { val c = Calendar.getInstance(THAI_TZ).apply { timeInMillis = t }; "${c.get(Calendar.DAY_OF_MONTH)}/${c.get(Calendar.MONTH) + 1}" }
        }
    }

    /** "HH:mm" in local time from an ISO instant. */
    fun hhmm(iso: String): String {
        val t = parseIsoMillis(iso) ?: return ""
        val c = Calendar.getInstance(THAI_TZ).apply { timeInMillis = t }
        return String.format(Locale.ROOT, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
    }

    private fun isoUtc(c: Calendar): String {
        // A new formatter per call means no SimpleDateFormat instance is shared across calls.
        // Forcing UTC makes the literal Z correct.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return f.format(c.time)
    }

    private fun parseIsoMillis(iso: String): Long? {
        // Strips fractional seconds and 'Z' and keeps the first 19 characters,
        // yyyy-MM-ddTHH:mm:ss, which are read as UTC. A parse failure returns null.
        val base = iso.substringBefore('.').substringBefore('Z').take(19)
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return runCatching { f.parse(base)?.time }.getOrNull()
    }
}
