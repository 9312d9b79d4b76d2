/*
 * The app's colour tokens. Every colour is read from the current theme's palette (AppPrefs.theme)
 * and the chosen accent each time it is used, so a theme or accent switch recolours the UI.
 * Named colours not in the palette are derived from it: texts, presses, menus, badges, tints.
 */
package app.renvatia.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

object C {
    private val p: Palette get() = AppPrefs.theme.palette
    private fun pick(light: Long, dark: Long) = Color(if (p.isDark) dark else light)
    private fun darker(c: Color, f: Float = 0.25f) = lerp(c, Color.Black, f)
    private fun lighter(c: Color, f: Float = 0.25f) = lerp(c, Color.White, f)
    private fun on(c: Color) = if (c.luminance() > 0.5f) Color(0xFF111318) else Color.White

    val style: ThemeStyle get() = AppPrefs.theme.style
    val palette: Palette get() = p
    fun isDark(): Boolean = p.isDark

    /** The accent of the section tab in view while the theme colours sections; set by the shell. */
    var sectionAccent: SectionAccent? by mutableStateOf(null)

    // Ground and surfaces
    val bg: Color get() = p.bg
    val page: Color get() = p.bg
    val surface: Color get() = p.surface
    val raise: Color get() = p.raise
    val surface2: Color get() = p.raise
    val surfaceHigh: Color get() = p.raise
    val card: Color get() = p.card
    val cardSoft: Color get() = p.card.copy(alpha = 0.6f)
    val well: Color get() = pick(0xFFEFF1F5, 0xFF13161B)
    val hover: Color get() = p.ink.copy(alpha = 0.06f)
    val stage: Color get() = Color(0xFF000000)
    val shadow: Color get() = Color.Black.copy(alpha = if (p.isDark) 0.5f else 0.18f)

    // Text
    val ink: Color get() = p.ink
    val text: Color get() = p.ink
    val fg: Color get() = p.ink
    val textBright: Color get() = p.ink
    val noticeInk: Color get() = p.ink
    val ink4: Color get() = p.ink.copy(alpha = 0.4f)
    val textMid: Color get() = pick(0xFF374151, 0xFFC9CED6)
    val text2: Color get() = textMid
    val textSecond: Color get() = textMid
    val muted: Color get() = p.muted
    val mute: Color get() = p.muted
    val textMuted: Color get() = p.muted
    val textDim: Color get() = pick(0xFF8A909C, 0xFF7C8390)
    val muted2: Color get() = textDim
    val inkDim: Color get() = textDim
    val fgDim: Color get() = textDim
    val textFaint: Color get() = pick(0xFFA3A9B4, 0xFF5E6571)
    val faint: Color get() = textFaint
    val iconTone: Color get() = pick(0xFF4B5563, 0xFFB8BEC8)

    // Lines
    val border: Color get() = p.border
    val borderLine: Color get() = p.border
    val menuRule: Color get() = p.border
    val borderStrong: Color get() = pick(0xFFC5CAD3, 0xFF3A404B)
    val noticeRule: Color get() = borderStrong
    val edge: Color get() = p.edge

    /** Outline of an input control; the terminal style draws it in ink. */
    fun controlRule(base: Color = borderStrong): Color = if (style.terminal) p.ink else base

    /** A colour that carries meaning (ok, warning, error); the terminal style keeps to its ink. */
    fun meaning(c: Color): Color = if (style.terminal) p.ink else c

    // Accent ("blue" is the accent: the chosen one, else the theme's)
    val blue: Color get() {
        val a = if (AppPrefs.theme.fixedAccent) null else Accents.byKey(AppPrefs.accentKey)
        return a?.let { if (p.isDark) it.dark else it.light } ?: p.blue
    }
    val onBlue: Color get() = on(blue)
    val blueText: Color get() = if (p.isDark) lighter(blue) else blue
    val blueHover: Color get() = darker(blue, 0.15f)
    val blueSoft: Color get() = blue.copy(alpha = 0.12f)
    val primary: Color get() = blue
    val primaryText: Color get() = blueText
    val accent: Color get() = (if (style.sectionColors) sectionAccent?.main else null) ?: blue
    val onAccent: Color get() = on(accent)
    val accentInk: Color get() = blueText
    val accentSoft: Color get() = accent.copy(alpha = 0.14f)
    val accentFaint: Color get() = accent.copy(alpha = 0.07f)

    // Presses (raised buttons)
    val press: Color get() = blue
    val onPress: Color get() = onBlue
    val pressEdge: Color get() = darker(blue, 0.3f)
    val pressAlt: Color get() = darker(blue, 0.15f)
    val pressRule: Color get() = pressEdge

    // Menus and tabs
    val menuInk: Color get() = p.muted
    val menuChosen: Color get() = if (style.terminal) p.ink else blue
    val onMenuChosen: Color get() = if (style.terminal) p.bg else onBlue
    val menuFill: Color get() = p.raise

    // Signals
    val green: Color get() = p.green
    val greenText: Color get() = pick(0xFF15803D, 0xFF6EE7A0)
    val greenHover: Color get() = darker(p.green, 0.15f)
    val ok: Color get() = p.green
    val red: Color get() = p.red
    val redText: Color get() = pick(0xFFB42318, 0xFFFF8A80)
    val redHover: Color get() = darker(p.red, 0.2f)
    val danger: Color get() = p.red
    val dangerPress: Color get() = p.red
    val onDanger: Color get() = Color.White
    val yellow: Color get() = p.yellow
    val yellowText: Color get() = pick(0xFF8A6100, 0xFFFDE68A)
    val amberText: Color get() = pick(0xFFB45309, 0xFFFBBF24)
    val warning: Color get() = pick(0xFFD97706, 0xFFF59E0B)
    val flag: Color get() = warning
    val navy: Color get() = p.navy
    val navySoft: Color get() = p.navy.copy(alpha = 0.12f)
    val badge: Color get() = p.red
    val onBadge: Color get() = Color.White
    val badgeRule: Color get() = p.surface

    // Named tints
    val gold: Color get() = Color(0xFFD4A017)
    val coral: Color get() = Color(0xFFFF6F61)
    val rose: Color get() = pick(0xFFE11D48, 0xFFFB7185)
    val sage: Color get() = Color(0xFF84A98C)
    val cream3: Color get() = Color(0xFFF3E9D2)
    val glowPink: Color get() = Color(0xFFFF4FA3)
    val period: Color get() = pick(0xFFE11D48, 0xFFFB7185)
    val periodSoft: Color get() = period.copy(alpha = 0.15f)
    val fertile: Color get() = pick(0xFF0D9488, 0xFF2DD4BF)
    val fertileSoft: Color get() = fertile.copy(alpha = 0.15f)
    val muscle: Color get() = Color(0xFFE4572E)
    val muscleBody: Color get() = p.muted.copy(alpha = 0.35f)
    val muscleEdge: Color get() = p.border
    val stage0: Color get() = p.raise
    val stage1: Color get() = blue.copy(alpha = 0.25f)
    val stage2: Color get() = blue

    // The private vault's own dark ground
    val vault: Color get() = Color(0xFF17121F)
    val onVault: Color get() = Color.White
    val onVaultMuted: Color get() = Color.White.copy(alpha = 0.6f)

    // Footer wordmark: a pearl ramp with relief, shadow and sheen, per light or dark palette
    fun footerPearlOf(dark: Boolean): List<Color> =
        if (dark) listOf(Color(0xFF8E9AAF), Color(0xFFD8DEE9), Color(0xFFF5F7FA), Color(0xFFB8C2D3))
        else listOf(Color(0xFF5B6478), Color(0xFF8D97AB), Color(0xFFC9D0DC), Color(0xFF6E7890))
    fun footerReliefOf(dark: Boolean): Color = if (dark) Color(0xFF2A303B) else Color(0xFFFFFFFF)
    fun footerShadowOf(dark: Boolean): Color = if (dark) Color(0x99000000) else Color(0x33101828)
    fun footerSheenSoftOf(dark: Boolean): Color = if (dark) Color(0x33FFFFFF) else Color(0x55FFFFFF)
    fun footerSheenPeakOf(dark: Boolean): Color = if (dark) Color(0x88FFFFFF) else Color(0xCCFFFFFF)
    val footerCatLight: Color get() = Color(0xFF7A8499)
}
