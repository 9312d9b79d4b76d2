/*
 * Layout and type tokens: S (spacing), Txt (text styles; the terminal theme sets them in its
 * monospace face), Radii (corner shapes), Fonts (the bundled font families) and ToolTone (the
 * fixed dark look of media and tool overlays, which ignores the theme).
 */
package app.renvatia.ui

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renvatia.core.design.R

/** Spacing steps. */
object S {
    /**
     * Steps run from 2 dp up to 48 dp, each larger than the one before; `tight` (6) and `pad` (10)
     * fill the gaps between the even steps.
     */
    val xxs: Dp = 2.dp
    val xs: Dp = 4.dp
    val tight: Dp = 6.dp
    val sm: Dp = 8.dp
    val pad: Dp = 10.dp
    val md: Dp = 12.dp
    val base: Dp = 14.dp
    val lg: Dp = 16.dp
    val xl: Dp = 24.dp
    val xxl: Dp = 32.dp
    val xxxl: Dp = 48.dp
}

/**
 * `term` pairs the regular face with a separate bold file, so bold text in the terminal theme uses
 * that file; `mono`, `doto` and `game` are built on the same pattern with their own files.
 */
object Fonts {
    val mono: FontFamily = FontFamily(Font(R.font.jetbrains_mono_regular))
    val term: FontFamily = FontFamily(
        Font(R.font.jetbrains_mono_regular),
        Font(R.font.terminal_jetbrains_mono_bold, FontWeight.Bold),
    )
    val doto: FontFamily = FontFamily(Font(R.font.doto_variable))
    val game: FontFamily = FontFamily(
        Font(R.font.noto_sans_thai_regular),
        Font(R.font.noto_sans_thai_bold, FontWeight.Bold),
    )
}

/** Text styles; sizes in sp, weights where the name says so. */
object Txt {
    /**
     * Every public style below is a getter that calls this anew, so the font family follows
     * `C.style.terminal` at the moment of reading. A plain val would keep whichever theme was
     * active on first access. Outside the terminal theme the family is null, which leaves it
     * unspecified.
     */
    private fun t(size: TextUnit, weight: FontWeight = FontWeight.Normal, line: TextUnit = TextUnit.Unspecified,
                  spacing: TextUnit = TextUnit.Unspecified) =
        TextStyle(fontSize = size, fontWeight = weight, lineHeight = line, letterSpacing = spacing,
            fontFamily = if (C.style.terminal) Fonts.term else null)

    /**
     * `bodyXS` and `caption` return this same 12 sp on 16 sp style.
     */
    val xs: TextStyle get() = t(12.sp, line = 16.sp)
    val bodyXS: TextStyle get() = xs
    val xsBold: TextStyle get() = t(12.sp, FontWeight.Bold, 16.sp)
    val sm: TextStyle get() = t(14.sp, line = 20.sp)
    val smMedium: TextStyle get() = t(14.sp, FontWeight.Medium, 20.sp)
    val button: TextStyle get() = t(14.sp, FontWeight.SemiBold, 20.sp)
    val caption: TextStyle get() = xs
    /**
     * The only style with letter spacing: 11 sp semibold on 14 sp lines, spread by 0.8 sp.
     * `eyebrow` reads it too.
     */
    val label: TextStyle get() = t(11.sp, FontWeight.SemiBold, 14.sp, 0.8.sp)
    val eyebrow: TextStyle get() = label
    val body: TextStyle get() = t(15.sp, line = 22.sp)
    val base: TextStyle get() = body
    val medium: TextStyle get() = t(15.sp, FontWeight.Medium, 22.sp)
    val bodyStrong: TextStyle get() = t(15.sp, FontWeight.SemiBold, 22.sp)
    val md: TextStyle get() = t(16.sp, line = 22.sp)
    val lg: TextStyle get() = t(18.sp, line = 24.sp)
    val lgBold: TextStyle get() = t(18.sp, FontWeight.Bold, 24.sp)
    val lgByWidth: TextStyle get() = lg
    val h3: TextStyle get() = t(18.sp, FontWeight.SemiBold, 24.sp)
    val h2: TextStyle get() = t(22.sp, FontWeight.Bold, 28.sp)
    val h1: TextStyle get() = t(28.sp, FontWeight.Bold, 34.sp)
    /**
     * Same size, weight and line height as `h1`, but built by its own call.
     */
    val xxl: TextStyle get() = t(28.sp, FontWeight.Bold, 34.sp)
    val figure: TextStyle get() = t(26.sp, FontWeight.Bold, 30.sp)
    val amount: TextStyle get() = t(20.sp, FontWeight.Bold, 26.sp)
    val display: TextStyle get() = t(40.sp, FontWeight.Bold, 46.sp)
    /**
     * Built without `t`, so it keeps `Fonts.mono` even under the terminal theme and uses the
     * default weight.
     */
    val mono: TextStyle get() = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontFamily = Fonts.mono)
}

/** Corner shapes. */
object Radii {
    /**
     * Typed as CornerBasedShape, unlike the others, so callers can still reach its corner sizes.
     */
    val sm: CornerBasedShape = RoundedCornerShape(8.dp)
    val md: Shape = RoundedCornerShape(12.dp)
    val lg: Shape = RoundedCornerShape(16.dp)
    val xl: Shape = RoundedCornerShape(24.dp)
    /**
     * 50 percent gives corners of half the shorter side, so both ends are fully round.
     */
    val pill: Shape = RoundedCornerShape(percent = 50)
    val round: Shape = CircleShape
}

/** Corner radii as lengths. */
object Rad {
    /**
     * The same 8 dp as `Radii.sm`, given as a length.
     */
    val btn: Dp = 8.dp
}

/** The fixed dark look of overlays on media (video controls, player options, the torrent browser). */
object ToolTone {
    /**
     * Plain vals that never read `C`, so these colours stay the same under every theme.
     */
    val bg: Color = Color(0xFF0B0C0F)
    val surface: Color = Color(0xFF17191E)
    val raise: Color = Color(0xFF23262D)
    /**
     * Alpha 0x99 is 153 of 255, about 60% black; `line` below uses 0x33, about 20% white.
     */
    val scrim: Color = Color(0x99000000)
    val onScrim: Color = Color.White
    val ink: Color = Color(0xFFF2F3F5)
    val muted: Color = Color(0xFFA4A9B3)
    val line: Color = Color(0x33FFFFFF)
    val border: Color = Color(0xFF3A3E47)
    val accent: Color = Color(0xFF4C8DFF)
    val danger: Color = Color(0xFFFF6B6B)

    val pill: Shape = RoundedCornerShape(percent = 50)
    val md: Shape = RoundedCornerShape(12.dp)
    /**
     * `lg` and `panel` have the same 20 dp corners.
     */
    val lg: Shape = RoundedCornerShape(20.dp)
    val panel: Shape = RoundedCornerShape(20.dp)

    /**
     * Only `text` and `small` set a colour, the same value as `ink`. The styles after them take
     * their colour from the caller.
     */
    val text: TextStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, color = Color(0xFFF2F3F5))
    val small: TextStyle = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, color = Color(0xFFF2F3F5))
    val caption: TextStyle = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    val label: TextStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
    val section: TextStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
    val title: TextStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
}
