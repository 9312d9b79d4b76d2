/*
 * Paper and ink colours of the pen notebooks. PenPalette.current follows the app theme (a light or
 * a dark paper; the terminal theme's monochrome paper has no coloured covers); covers are the
 * notebook cover colours by name.
 */
package app.renvatia.ui

import androidx.compose.ui.graphics.Color

/** One paper look: page, its rules, margin and dots, the desk around it, and the inks offered. */
data class PenPaper(
    val page: Color,
    val rule: Color,
    val margin: Color,
    val dot: Color,
    val desk: Color,
    val ink: Color,
    val inks: List<Color>,
    val highlights: List<Color>,
    /** Whether notebooks show their own cover colours. */
    val coloured: Boolean,
)

object PenPalette {
    private val highlights = listOf(Color(0x66FFE066), Color(0x6680E27E), Color(0x66FF9ECF), Color(0x6675C9FF))

    private val light = PenPaper(
        page = Color(0xFFFFFDF7), rule = Color(0xFFCFDDF0), margin = Color(0xFFF2B8B8), dot = Color(0xFFC9CCD3),
        desk = Color(0xFFE9EBEF), ink = Color(0xFF1C1F26),
        inks = listOf(Color(0xFF1C1F26), Color(0xFF1E4FD8), Color(0xFFD32F2F), Color(0xFF2E7D32), Color(0xFF7B1FA2)),
        highlights = highlights, coloured = true,
    )
    private val dark = PenPaper(
        page = Color(0xFF1D2026), rule = Color(0xFF2F3A4C), margin = Color(0xFF5A2E33), dot = Color(0xFF3A3F48),
        desk = Color(0xFF111317), ink = Color(0xFFE8EAEE),
        inks = listOf(Color(0xFFE8EAEE), Color(0xFF7AA7FF), Color(0xFFFF8A80), Color(0xFF81C784), Color(0xFFCE93D8)),
        highlights = highlights, coloured = true,
    )
    private val mono = dark.copy(
        page = Color(0xFF000000), rule = Color(0xFF262626), margin = Color(0xFF262626), dot = Color(0xFF333333),
        desk = Color(0xFF0A0A0A), inks = listOf(Color(0xFFE6E6E6), Color(0xFF4ADE80)), coloured = false,
    )

    /** The paper of the current theme. */
    val current: PenPaper
        get() = when {
            C.style.terminal -> mono
            C.isDark() -> dark
            else -> light
        }

    /** Notebook cover colours by name, in picker order. */
    val covers: Map<String, Color> = linkedMapOf(
        "navy" to Color(0xFF22345C),
        "red" to Color(0xFFB23A3A),
        "green" to Color(0xFF2F6B4F),
        "sand" to Color(0xFFC8A46E),
        "plum" to Color(0xFF6B3A6E),
        "slate" to Color(0xFF4A5563),
    )

    /** The colour of cover [name]; an unknown name gets the first cover. */
    fun cover(name: String?): Color = covers[name] ?: covers.values.first()
}
