/*
 * Converts the footer colour tokens for one palette into plain ARGB ints, so the wordmark can be
 * drawn with raw colour values. A single dark flag picks every token, and the cat tint exists only
 * for the light palette.
 */
package app.renvatia.ui

import androidx.compose.ui.graphics.toArgb

/** The footer wordmark's pearl ramp and relief, shadow and sheen colours, each resolved as ARGB from
 *  the `footer*Of` tokens of the given palette. */
data class FooterWordmarkStyle(
    /** Pearl ramp colours as ARGB. */
    val pearl: IntArray,
    val relief: Int,
    val shadow: Int,
    val sheenSoft: Int,
    val sheenPeak: Int,
    /** Light tint for the cat; null in the dark palette. */
    val catTint: Int?,
) {
    companion object {
        /**
         * The dark flag defaults to C.isDark(). The pearl tokens are converted in order, so the
         * ramp keeps its stop order.
         */
        fun fromTokens(dark: Boolean = C.isDark()): FooterWordmarkStyle = FooterWordmarkStyle(
            pearl = C.footerPearlOf(dark).map { it.toArgb() }.toIntArray(),
            relief = C.footerReliefOf(dark).toArgb(),
            shadow = C.footerShadowOf(dark).toArgb(),
            sheenSoft = C.footerSheenSoftOf(dark).toArgb(),
            sheenPeak = C.footerSheenPeakOf(dark).toArgb(),
            catTint = if (dark) null else C.footerCatLight.toArgb(),
        )
    }
}
