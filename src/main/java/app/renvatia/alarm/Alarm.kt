/*
 * Describes one alarm, works out when it next fires, and round-trips it through JSON. nextRing
 * finds the next matching wall-clock time from a given moment, and nextTrigger weighs that against
 * a pending snooze to give one epoch-millis value. toJson and fromJson use the same keys, and
 * fromJson fills in defaults for missing fields.
 */
package app.renvatia.alarm

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject

/** A single alarm. */
data class Alarm(
    val id: Int,
    val hour: Int,                      // 0-23
    val minute: Int,                    // 0-59
    val days: Set<DayOfWeek> = emptySet(),  // empty = one-shot
    val label: String = "",
    val enabled: Boolean = true,
    val sound: AlarmSound = AlarmSound.Default,
    val vibrate: Boolean = true,
    val snoozeMinutes: Int = 10,
    val gradual: Boolean = true,
    /** ISO local date to skip once (repeating alarms). */
    val skipDate: String? = null,
    /** One-off snooze time in epoch millis; 0 = none. */
    val snoozeAt: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /** The next scheduled ring, or null when disabled or no matching day is found within the search window. */
    fun nextRing(now: ZonedDateTime): ZonedDateTime? {
        if (!enabled) return null
        var day = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
        // A time equal to or before now moves to tomorrow; e.g. now 07:30 with a 07:00 alarm
        // starts the search at 07:00 tomorrow.
        if (!day.isAfter(now)) day = day.plusDays(1)
        // One-shot alarms ring at the first future occurrence and ignore skipDate.
        if (days.isEmpty()) return day
        // An unparseable skipDate is treated as no skip.
        val skip = skipDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        // Fifteen days cover two full weeks, so a Monday-only alarm whose Monday is skipped still
        // finds the Monday after.
        for (i in 0 until 15) {
            if (day.dayOfWeek in days && day.toLocalDate() != skip) return day
            day = day.plusDays(1)
        }
        return null
    }

    /** The soonest of the next ring and a pending snooze, in epoch millis. */
    fun nextTrigger(now: ZonedDateTime): Long? {
        // A snooze time already in the past is ignored.
        val snooze = snoozeAt.takeIf { it > now.toInstant().toEpochMilli() }
        val ring = nextRing(now)?.toInstant()?.toEpochMilli()
        // Null only when the alarm is disabled or finds no day and no future snooze exists.
        return listOfNotNull(snooze, ring).minOrNull()
    }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("hour", hour)
        .put("minute", minute)
        .put("days", JSONArray(days.sortedBy { it.value }.map { it.value }))
        .put("label", label)
        .put("enabled", enabled)
        .put("sound", sound.toJson())
        .put("vibrate", vibrate)
        .put("snooze", snoozeMinutes)
        .put("gradual", gradual)
        .put("skipDate", skipDate ?: JSONObject.NULL)
        .put("snoozeAt", snoozeAt)
        .put("createdAt", createdAt)

    companion object {
        val WEEKDAYS = setOf(
            DayOfWeek.MONDAY,
            DayOfWeek.TUESDAY,
            DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY,
            DayOfWeek.FRIDAY,
        )
        val WEEKEND = setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)
        val EVERYDAY = DayOfWeek.entries.toSet()

        fun fromJson(j: JSONObject): Alarm = Alarm(
            id = j.getInt("id"),
            hour = j.optInt("hour", 7),
            minute = j.optInt("minute", 0),
            days = j.optJSONArray("days")?.let { a ->
                (0 until a.length()).mapNotNull {
                    // Numbers outside 1 to 7 are dropped instead of failing the whole load.
                    runCatching { DayOfWeek.of(a.getInt(it)) }.getOrNull()
                }.toSet()
            } ?: emptySet(),
            label = j.optString("label", ""),
            enabled = j.optBoolean("enabled", true),
            sound = AlarmSound.fromJson(j.optJSONObject("sound")),
            vibrate = j.optBoolean("vibrate", true),
            snoozeMinutes = j.optInt("snooze", 10),
            gradual = j.optBoolean("gradual", true),
            skipDate = j.optString("skipDate").takeIf { !j.isNull("skipDate") && it.isNotBlank() },
            snoozeAt = j.optLong("snoozeAt", 0),
            createdAt = j.optLong("createdAt", System.currentTimeMillis()),
        )

        fun zone(): ZoneId = ZoneId.systemDefault()
    }
}
