/*
 * The app's themes: a Palette of base colours, a ThemeStyle of render flags, and the AppTheme that
 * pairs them. Themes lists the themes the user can pick; a theme with a dark palette follows the
 * system's night mode (forContext resolves it for a context).
 */
package app.renvatia.ui

import android.content.Context
import android.content.res.Configuration
import androidx.compose.ui.graphics.Color

/** Base colours of one theme variant; C derives the rest from these. */
data class Palette(
    val isDark: Boolean,
    val bg: Color,
    val surface: Color,
    val raise: Color,
    val card: Color,
    val ink: Color,
    val muted: Color,
    val border: Color,
    val edge: Color,
    val blue: Color,
    val green: Color,
    val red: Color,
    val yellow: Color,
    val navy: Color,
) {
    /** Widget names for the same colours. */
    val accent: Color get() = blue
    val hair: Color get() = border
    val panel: Color get() = surface
    val small: Color get() = muted
}

/** Render flags of a theme; the kit switches its look on these. */
data class ThemeStyle(
    val flat: Boolean = false,
    val terminal: Boolean = false,
    val art3d: Boolean = false,
    val sectionColors: Boolean = false,
    val artTinted: Boolean = false,
    /** Drawable prefix of the theme's art ("game" keeps the game_* drawables). */
    val artPrefix: String = "game",
    val containWideArt: Boolean = false,
    val wallpaperOpacity: Float = 0.35f,
    /** Scale of the lip under chunky surfaces. */
    val lipScale: Float = 1f,
)

/** A pickable theme. [palette] is the variant in use; [dark] is the night variant, if any. */
data class AppTheme(
    val id: String,
    val labelKey: String,
    val palette: Palette,
    val style: ThemeStyle,
    val fixedAccent: Boolean = false,
    val dark: Palette? = null,
)

object Themes {
    private val lightBase = Palette(
        isDark = false, bg = Color(0xFFF6F7FB), surface = Color(0xFFFFFFFF), raise = Color(0xFFEEF0F5),
        card = Color(0xFFF0F2F7), ink = Color(0xFF15181E), muted = Color(0xFF6B7280),
        border = Color(0xFFE2E5EC), edge = Color(0xFFD3D7E0), blue = Color(0xFF0041AA),
        green = Color(0xFF1B7F3B), red = Color(0xFFC62828), yellow = Color(0xFFF2B705), navy = Color(0xFF1E2A4A),
    )
    private val darkBase = Palette(
        isDark = true, bg = Color(0xFF0F1115), surface = Color(0xFF181B21), raise = Color(0xFF22262E),
        card = Color(0xFF1E2229), ink = Color(0xFFE8EAEE), muted = Color(0xFF9AA1AD),
        border = Color(0xFF2C313A), edge = Color(0xFF0A0C10), blue = Color(0xFF286EEB),
        green = Color(0xFF4CC36F), red = Color(0xFFEF5350), yellow = Color(0xFFFACC15), navy = Color(0xFF9FB3E0),
    )

    val default = AppTheme(
        "game", "game", lightBase,
        ThemeStyle(art3d = true, sectionColors = true, artPrefix = "game"), dark = darkBase,
    )
    val classic = AppTheme(
        "classic", "classic", lightBase.copy(bg = Color(0xFFFAFAF7), card = Color(0xFFF2F1EC)),
        ThemeStyle(artPrefix = "classic"), dark = darkBase,
    )
    val terminal = AppTheme(
        "terminal", "terminal",
        darkBase.copy(
            bg = Color(0xFF000000), surface = Color(0xFF0A0A0A), raise = Color(0xFF141414), card = Color(0xFF101010),
            ink = Color(0xFFE6E6E6), muted = Color(0xFF8C8C8C), border = Color(0xFF2E2E2E), edge = Color(0xFF000000),
            blue = Color(0xFF4ADE80),
        ),
        ThemeStyle(terminal = true, artTinted = true, artPrefix = "term", wallpaperOpacity = 0.2f),
        fixedAccent = true,
    )
    val jojo = AppTheme(
        "jojo", "jojo", lightBase.copy(bg = Color(0xFFFBF6FF), blue = Color(0xFF6D28D9)),
        ThemeStyle(art3d = true, artPrefix = "jojo", containWideArt = true, wallpaperOpacity = 0.45f),
        fixedAccent = true,
    )

    private val all = listOf(default, classic, terminal, jojo)

    private fun night(ctx: Context): Boolean =
        (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    private fun resolve(t: AppTheme, ctx: Context): AppTheme =
        if (t.dark != null && night(ctx)) t.copy(palette = t.dark) else t

    /** Every theme, each resolved for [ctx]'s night mode. */
    fun available(ctx: Context): List<AppTheme> = all.map { resolve(it, ctx) }

    /** The theme stored under [id], resolved for [ctx]; null for an unknown id. */
    fun forContext(id: String, ctx: Context): AppTheme? = all.firstOrNull { it.id == id }?.let { resolve(it, ctx) }
}
