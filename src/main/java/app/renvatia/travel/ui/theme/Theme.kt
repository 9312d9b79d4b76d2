/*
 * Wraps content in MaterialTheme with a fixed dark Material 3 color scheme.
 */
package app.renvatia.travel.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Built once when the file loads; any slot not set here keeps its darkColorScheme default.
 */
private val DarkColors = darkColorScheme(
  primary = AccentYellow,
  onPrimary = Color.Black,
  primaryContainer = Color(0xFF3A3000),
  onPrimaryContainer = AccentYellow,
  secondary = AccentCyan,
  onSecondary = Color.Black,
  tertiary = AccentViolet,
  onTertiary = Color.White,
  background = DarkBackground,
  onBackground = TextPrimary,
  surface = DarkSurface,
  onSurface = TextPrimary,
  surfaceVariant = DarkSurfaceAlt,
  onSurfaceVariant = TextSecondary,
  error = AccentRed,
  onError = Color.White,
  errorContainer = Color(0xFF4A1F1D),
  onErrorContainer = AccentRed,
)

/** 地图主题：固定暗色。 */
@Composable
fun MapTheme(
  content: @Composable () -> Unit,
) {
  // Typography is read from the enclosing MaterialTheme, so only the colors change and fonts come
  // from an outer theme or the Material default.
  MaterialTheme(
    colorScheme = DarkColors,
    typography = MaterialTheme.typography,
    content = content,
  )
}
