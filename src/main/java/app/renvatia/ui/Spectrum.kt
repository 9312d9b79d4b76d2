/*
 * The moving spectrum of the player visuals. rememberSpectrum animates band levels while music
 * plays and lets them fall to rest once it stops; SpectrumLine draws the bands as bars along the
 * bottom edge, SpectrumBurst as rays around a circle, and pulse turns the low bands into a scale
 * factor for artwork that beats with the music.
 */
package app.renvatia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** Band levels from 0 to 1, low bands first. */
@Stable
class Spectrum internal constructor(bands: Int) {
    internal val levels = FloatArray(bands)
    internal val frame = mutableIntStateOf(0)

    /** The current levels; a draw or layer block that reads them is redrawn on every new frame. */
    fun read(): FloatArray {
        frame.intValue
        return levels
    }
}

/** A spectrum that moves while [playing] and settles to silence when playback stops. */
@Composable
fun rememberSpectrum(playing: Boolean): Spectrum {
    val spectrum = remember { Spectrum(32) }
    LaunchedEffect(playing) {
        val levels = spectrum.levels
        val targets = FloatArray(levels.size)
        var picked = 0L
        while (true) {
            val now = withFrameMillis { it }
            // New targets about every 90 ms; low bands run louder than high ones.
            if (playing && now - picked >= 90L) {
                picked = now
                for (i in targets.indices) {
                    val base = 1f - 0.6f * i / targets.size
                    targets[i] = base * (0.3f + 0.7f * Random.nextFloat())
                }
            }
            var moving = false
            for (i in levels.indices) {
                val target = if (playing) targets[i] else 0f
                val next = levels[i] + (target - levels[i]) * 0.25f
                levels[i] = if (!playing && next < 0.005f) 0f else next
                if (levels[i] != 0f) moving = true
            }
            spectrum.frame.intValue++
            // Paused and at rest: nothing more to draw until playback starts again.
            if (!playing && !moving) break
        }
    }
    return spectrum
}

/** Scale factor for artwork: 1 at rest, up to 1.06 on loud low bands. */
fun pulse(spectrum: Spectrum): Float {
    val levels = spectrum.read()
    val low = minOf(4, levels.size)
    if (low == 0) return 1f
    var sum = 0f
    for (i in 0 until low) sum += levels[i]
    return 1f + 0.06f * (sum / low)
}

/** The bands as bars standing on the bottom edge. */
@Composable
fun SpectrumLine(spectrum: Spectrum, modifier: Modifier = Modifier) {
    val color = C.blue.copy(alpha = 0.45f)
    Canvas(modifier) {
        val levels = spectrum.read()
        val step = size.width / levels.size
        levels.forEachIndexed { i, level ->
            val h = level * size.height
            if (h > 0f) drawRect(color, Offset(i * step + step * 0.15f, size.height - h), Size(step * 0.7f, h))
        }
    }
}

/** The bands as rays around a circle of diameter [size], centred in the modifier's box. */
@Composable
fun SpectrumBurst(spectrum: Spectrum, size: Dp, modifier: Modifier = Modifier) {
    val color = C.accent.copy(alpha = 0.7f)
    Canvas(modifier) {
        val levels = spectrum.read()
        val inner = size.toPx() / 2f + 6f * density
        val reach = size.toPx() * 0.22f
        val stroke = 3f * density
        levels.forEachIndexed { i, level ->
            if (level <= 0f) return@forEachIndexed
            val angle = 2.0 * PI * i / levels.size - PI / 2
            val dir = Offset(cos(angle).toFloat(), sin(angle).toFloat())
            drawLine(color, center + dir * inner, center + dir * (inner + reach * level), stroke, StrokeCap.Round)
        }
    }
}
