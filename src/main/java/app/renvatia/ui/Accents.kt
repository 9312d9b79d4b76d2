/*
 * Builds pairs of accent colours, one for the light theme and one for the dark theme, either from
 * a fixed preset list or from a hue. byKey turns a stored key back into an Accent, and null means
 * the default accent.
 */
package app.renvatia.ui

import androidx.compose.ui.graphics.Color

/**
 * 多色强调:预设 + 自定义(色相)。
 */
object Accents {

    /** 按色相生成自定义强调色,key 为 "hue:<整数色相>" */
    fun custom(degree: Float): Accent {
        val h: Float = degree

        // The key keeps the truncated, unclamped hue while the colours are clamped, so 400.7 gives
        // key "hue:400" but a hue of 359, and byKey("hue:400") rebuilds the same colours.
        val key: String = "hue:" + h.toInt()
        val light = Color.hsl(hue = h.coerceIn(0f, 359f), saturation = 0.72f, lightness = 0.42f)
        val dark = Color.hsl(hue = h.coerceIn(0f, 359f), saturation = 0.78f, lightness = 0.62f)
        return Accent(key = key, light = light, dark = dark)
    }

    fun byKey(key: String?): Accent? {
        // "blue" returns null even though it is in presets, so byKey never returns the blue
        // preset.
        if (key.isNullOrBlank() || key == "blue") return null // null = 默认
        if (key.startsWith("hue:")) {
            // A number that won't parse, such as "hue:abc", yields null rather than a default.
            return key.removePrefix("hue:").toFloatOrNull()?.let { custom(it) }
        }
        return presets.firstOrNull { it.key == key }
    }

    /**
     * byKey scans this list in order and returns the first entry whose key matches.
     */
    val presets = listOf(
        Accent("blue",     Color(0xFF0041AA), Color(0xFF286EEB)),
        Accent("sky",      Color(0xFF0284C7), Color(0xFF38BDF8)),
        Accent("red",      Color(0xFFC62828), Color(0xFFEF5350)),
        Accent("orange",   Color(0xFFE65100), Color(0xFFFF8A3D)),
        Accent("yellow",   Color(0xFFF2B705), Color(0xFFFACC15)),
        Accent("green",    Color(0xFF1B7F3B), Color(0xFF4CC36F)),
        Accent("teal",     Color(0xFF0F766E), Color(0xFF2DD4BF)),
        Accent("purple",   Color(0xFF6D28D9), Color(0xFFA78BFA)),
        Accent("pink",     Color(0xFFDB2777), Color(0xFFF472B6)),
        Accent("graphite", Color(0xFF334155), Color(0xFF94A3B8))
    )
}

/** One accent colour, as shown in the light and in the dark palette; [key] is what AppPrefs stores. */
data class Accent(val key: String, val light: Color, val dark: Color)
