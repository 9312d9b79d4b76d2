/*
 * Builds the app's body and display Compose font families once and reuses them afterwards. On
 * Android Q and later it assembles platform `Typeface`s from font resources, each with its own
 * chain of fallbacks. Body text falls back from JetBrains Mono to Noto Sans Thai. Display text
 * falls back from Doto to both of those. Older versions get the prebuilt `Fonts.term` and
 * `Fonts.doto` instead.
 */
package app.renvatia.ui

import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.os.Build

import androidx.annotation.RequiresApi

import app.renvatia.core.design.R

object TerminalFonts {

    data class Families(
        val body: androidx.compose.ui.text.font.FontFamily,
        val display: androidx.compose.ui.text.font.FontFamily,
    )

    /**
     * Null until the first `load`. From then on `load` returns this same instance and ignores the
     * `Resources` it is given.
     */
    private var cached: Families? = null
    /**
     * Synchronized, so two threads making the first call cannot both build and assign the
     * families.
     */
    @Synchronized
    fun load(resources: Resources): Families = cached ?: run {
        // `CustomFallbackBuilder` and the `android.graphics.fonts` builders need API 29, hence the
        // version split.
        val families = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val (body, display) = nativeTypefaces(resources)
            Families(
                body = androidx.compose.ui.text.font.FontFamily(body),
                display = androidx.compose.ui.text.font.FontFamily(display),
            )
        } else {
            Families(
                body = Fonts.term,
                display = Fonts.doto,
            )
        }
        families.also { cached = it }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    internal fun nativeTypefaces(resources: Resources): Pair<Typeface, Typeface> {
        // This overload treats the regular font as variable. The display family passes the same
        // file as both regular and bold.
        fun family(variable: Int, bold: Int): FontFamily =
            nativeTypefacesFamily(resources, variable, bold, true)

        fun family(regular: Int, bold: Int, variable: Boolean): FontFamily =
            nativeTypefacesFamily(resources, regular, bold, variable)

        val latinBody = family(
            regular = R.font.jetbrains_mono_regular,
            bold = R.font.terminal_jetbrains_mono_bold,
            variable = false,
        )
        val thaiBody = family(
            regular = R.font.noto_sans_thai_regular,
            bold = R.font.noto_sans_thai_bold,
            variable = false,
        )
        // Glyphs missing from the Latin mono family are drawn from the Thai family.
        val body = Typeface.CustomFallbackBuilder(latinBody)
            .addCustomFallback(thaiBody)
            .build()

        // Doto is a variable display font; glyphs it lacks fall back to the
        // Latin body family, then to the Thai body family.
        val display = family(
            variable = R.font.doto_variable,
            bold = R.font.doto_variable,
        )
        val displayWithFallback = Typeface.CustomFallbackBuilder(display)
            .addCustomFallback(latinBody)
            .addCustomFallback(thaiBody)
            .build()
        // Body comes first and display second, matching the destructuring in `load`.
        return body to displayWithFallback
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun nativeTypefacesFamily(
        resources: Resources,
        regular: Int,
        bold: Int,
        regularIsVariable: Boolean,
    ): FontFamily {
        // The family holds a weight-400 font and a weight-700 font. When both come from one
        // variable file, the file is loaded twice and each copy is pinned to its own weight.
        return FontFamily.Builder(nativeTypefacesFont(resources, regularIsVariable, regular, 400))
            .addFont(nativeTypefacesFont(resources, regularIsVariable, bold, 700))
            .build()
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun nativeTypefacesFont(
        resources: Resources,
        variable: Boolean,
        resId: Int,
        weight: Int,
    ): Font {
        val builder = Font.Builder(resources, resId).setWeight(weight)
        // For variable files the `wght` axis is set to the same value as `setWeight`, so 400 and
        // 700 actually render differently. `ROND` is fixed at 0. Static files get only the weight
        // tag.
        if (variable) builder.setFontVariationSettings("'wght' $weight, 'ROND' 0")
        return builder.build()
    }
}
