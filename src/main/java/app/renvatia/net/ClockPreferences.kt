/*
 * Chooses between 12- and 24-hour display and rewrites valid HH:mm strings to match. wallTime
 * calls is24Hour for every valid input.
 */
package app.renvatia.net

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/** Formats `HH:mm` wall-clock strings in 12- or 24-hour form. [timeFormat] is "auto", "24h" or
 *  "12h"; "auto" follows the residence country, the Bangkok timezone, or the locale's short
 *  time pattern. */
data class ClockPreferences(val timeFormat: String = "auto", val residenceCountry: String? = null, val timezone: String? = null) {
    companion object {
        /**
         * Accepts only 00:00 to 23:59, so "24:00" or "9:05" are returned unchanged.
         */
        private val WALL_TIME = Regex("""^([01]\d|2[0-3]):[0-5]\d$""")
        /**
         * Anything outside the three known values, including null, becomes auto.
         */
        fun normalize(raw: String?): String = raw?.takeIf { it in listOf("auto", "24h", "12h") } ?: "auto"
    }

    fun is24Hour(locale: Locale): Boolean {
        if (timeFormat == "24h") return true
        if (timeFormat == "12h") return false
        // An explicit TH wins regardless of timezone, and the timezone only counts when no
        // residence country is set.
        if (residenceCountry.equals("TH", true) || (residenceCountry.isNullOrBlank() && timezone == "Asia/Bangkok")) return true
        val country = residenceCountry?.takeIf { it.isNotBlank() } ?: locale.country.ifBlank {
            // With no country in the locale, a few languages get a default, for example en maps to
            // GB. Other languages leave it blank, and the locale is used as is.
            mapOf("en" to "GB", "th" to "TH", "zh" to "CN", "ja" to "JP", "ru" to "RU", "de" to "DE")[locale.language] ?: ""
        }
        val pattern = (DateFormat.getTimeInstance(DateFormat.SHORT, if (country.isNotBlank()) Locale(locale.language, country) else locale) as? SimpleDateFormat)?.toPattern() ?: ""
        // An H or k in the short pattern means a 24-hour clock, and an empty pattern yields
        // 12-hour.
        return pattern.any { it == 'H' || it == 'k' }
    }

    fun wallTime(raw: String?, locale: Locale): String {
        if (raw.isNullOrEmpty() || !WALL_TIME.matches(raw)) return raw.orEmpty()
        if (is24Hour(locale)) return raw
        val h = raw.take(2).toInt()
        // For example, 00:30 gives 12:30 AM, 12:05 gives 12:05 PM, and 13:45 gives 1:45 PM.
        return "${(h % 12).let { if (it == 0) 12 else it }}:${raw.takeLast(2)} ${if (h < 12) "AM" else "PM"}"
    }
}
