/*
 * Brand and section marks: MarkIcon draws a section's mark drawable in one tint, and
 * AnimatedFooterWordmark draws the app's name as a pearl wordmark (FooterWordmarkStyle's colours)
 * with a sheen sweeping across it and, outside title mode, the walking cat before it.
 */
package app.renvatia.ui

import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import app.renvatia.core.design.R

/**
 * A section mark [mark] at [size], tinted [tint]; [drawable] maps the mark to the drawable drawn.
 * An unselected mark is drawn a little fainter.
 */
@Composable
fun MarkIcon(
    mark: Int,
    size: Dp,
    modifier: Modifier = Modifier,
    tint: Color = C.iconTone,
    selected: Boolean = true,
    drawable: (Int) -> Int = { it },
) {
    Image(
        painterResource(drawable(mark)), null,
        modifier.size(size),
        colorFilter = ColorFilter.tint(if (selected) tint else tint.copy(alpha = tint.alpha * 0.85f)),
    )
}

/** The app's wordmark with a moving sheen; [titleMode] shows the name alone, filling the box. */
@Composable
fun AnimatedFooterWordmark(modifier: Modifier = Modifier, titleMode: Boolean = false) {
    val name = stringResource(R.string.app_name)
    val dark = C.isDark()
    val look = remember(dark) { FooterWordmarkStyle.fromTokens(dark) }
    val t = rememberInfiniteTransition(label = "wordmark")
    val sheen = t.animateFloat(0f, 1f, infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart), label = "sheen")
    val step = t.animateFloat(0f, 1f, infiniteRepeatable(tween(700, easing = LinearEasing), RepeatMode.Reverse), label = "step")
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        if (!titleMode) {
            Image(
                painterResource(R.drawable.footer_cat_walk), null,
                Modifier.fillMaxHeight().aspectRatio(1f).graphicsLayer { translationY = -size.height * 0.06f * step.value },
                colorFilter = look.catTint?.let { ColorFilter.tint(Color(it)) },
            )
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            Canvas(Modifier.matchParentSize()) {
                val textSize = size.height * if (titleMode) 0.7f else 0.6f
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    typeface = Typeface.DEFAULT_BOLD
                    this.textSize = textSize
                    textAlign = if (titleMode) Paint.Align.CENTER else Paint.Align.LEFT
                }
                val x = if (titleMode) size.width / 2 else 0f
                val y = size.height / 2 + textSize * 0.35f
                drawIntoCanvas { c ->
                    val canvas = c.nativeCanvas
                    // Shadow, then relief one step up, then the pearl face.
                    paint.shader = null
                    paint.color = look.shadow
                    canvas.drawText(name, x, y + textSize * 0.06f, paint)
                    paint.color = look.relief
                    canvas.drawText(name, x, y - textSize * 0.03f, paint)
                    paint.shader = LinearGradient(0f, y - textSize, 0f, y, look.pearl, null, Shader.TileMode.CLAMP)
                    canvas.drawText(name, x, y, paint)
                    // A narrow sheen band crossing the face from left to right.
                    val bandX = -size.width * 0.3f + size.width * 1.6f * sheen.value
                    paint.shader = LinearGradient(
                        bandX - size.width * 0.12f, 0f, bandX + size.width * 0.12f, 0f,
                        intArrayOf(0, look.sheenSoft, look.sheenPeak, look.sheenSoft, 0), null, Shader.TileMode.CLAMP,
                    )
                    canvas.drawText(name, x, y, paint)
                }
            }
        }
    }
}
