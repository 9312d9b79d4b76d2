/*
 * Resolves the widget theme from stored preferences and keeps it in process-wide state that the
 * color and flag getters read afterwards. Until load runs, the default theme and default ground
 * drawable apply.
 */
package app.renvatia.widget

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.glance.unit.ColorProvider
import androidx.glance.unit.FixedColorProvider
import app.renvatia.runtime.R
import app.renvatia.ui.AppTheme
import app.renvatia.ui.Palette
import app.renvatia.ui.Themes

/**
 * Theme state for Glance widgets. [load] reads the stored theme from the
 * `app_prefs` SharedPreferences and exposes its palette, render flags and
 * background drawable.
 */
object WidgetTheme {
    var appTheme: AppTheme = Themes.default
        private set
    var ground: Int = R.drawable.widget_today_ground
        private set

    val current: Palette get() = appTheme.palette

    val flat: Boolean get() = appTheme.style.flat
    val showArtwork: Boolean get() = !flat
    val showMusicBurst: Boolean get() = !flat

    /**
     * Wraps the picked palette color in a fixed provider, so widget colors do not follow the
     * system dark mode.
     */
    fun color(pick: (Palette) -> Color): ColorProvider = FixedColorProvider(pick(current))

    fun load(ctx: Context) {
        val prefs = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        appTheme = prefs.getString("app_theme", null)
            ?.let { Themes.forContext(it, ctx) }
            // Without a usable stored theme, fall back to the older theme_mode preference.
            ?: if (prefs.getString("theme_mode", null) == "Dark") Themes.terminal else Themes.default

        // Maps the art prefix to a drawable name; for example, a prefix of neon gives
        // widget_today_ground_neon.
        val artRes = when (appTheme.style.artPrefix) {
            "game" -> "widget_today_ground"
            "term" -> "widget_today_ground_terminal"
            else -> "widget_today_ground_${appTheme.style.artPrefix}"
        }
        @Suppress("DiscouragedApi")
        val id = ctx.resources.getIdentifier(artRes, "drawable", ctx.packageName)
        // getIdentifier returns 0 when no drawable has that name, so a theme without its own art
        // keeps the default ground.
        ground = if (id != 0) id else R.drawable.widget_today_ground
    }
}
