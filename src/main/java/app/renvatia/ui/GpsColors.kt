/*
 * Colour aliases of the GPS screens (workout picker, event console, workout summary), read from C
 * on every access like those in GpsSettings, plus the fixed accents of the workout types.
 */
package app.renvatia.ui

import androidx.compose.ui.graphics.Color

internal val surface1: Color get() = C.surface
internal val divider: Color get() = C.border

/** Accents of the workout types: cycling, walking, and running (the rest). */
internal val Violet = Color(0xFF8B5CF6)
internal val Cyan = Color(0xFF06B6D4)
internal val WorkoutGreen = Color(0xFF22C55E)

/** The colour of a log tag in the event console: errors red, workout green, location blue. */
internal fun tagColor(tag: String): Color = when (tag) {
    "ERR" -> C.red
    "WKT" -> C.green
    "GPS", "MODE" -> C.blue
    else -> muted
}
