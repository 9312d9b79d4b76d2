/*
 * The colours of the map theme (MapTheme): a dark ground with yellow, cyan and violet accents, red
 * for errors, and light text.
 */
package app.renvatia.travel.ui.theme

import androidx.compose.ui.graphics.Color

val AccentYellow = Color(0xFFFFD60A)
val AccentCyan = Color(0xFF4DD0E1)
val AccentViolet = Color(0xFFB39DDB)
val AccentRed = Color(0xFFFF6B5E)
val DarkBackground = Color(0xFF0E0F12)
val DarkSurface = Color(0xFF17191E)
val DarkSurfaceAlt = Color(0xFF23262D)
val TextPrimary = Color(0xFFECEFF4)
val TextSecondary = Color(0xFFA7ADB8)
