/*
 * Draws a ring of quick-add buttons around a point inside a BoxWithConstraints. The point is first
 * pulled inward so the whole ring fits, and a circular outline marks it. Each entry is then placed
 * at an equal angle around that point. One shared Animatable drives radius, scale and opacity
 * together, so running it from 0 to 1 makes the buttons grow outward from the center. Tapping a
 * button reports its QuickAdd through onPick.
 */
package app.renvatia.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Each entry holds a QuickAdd to report, a glyph passed to MarkIcon and the caption shown under
 * the button.
 */
private class RadialAddMenuItems(
    private val center: Offset,
    private val entries: List<Triple<QuickAdd, Int, String>>,
    private val appear: Animatable<Float, AnimationVector1D>,
    private val onPick: (QuickAdd) -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val density = LocalDensity.current
        val radiusPx = with(density) { 96.dp.toPx() }
        val buttonPx = with(density) { 72.dp.toPx() }
        val wPx = with(density) { scope.maxWidth.toPx() }
        val hPx = with(density) { scope.maxHeight.toPx() }
        // Keep the whole ring on-screen near an edge
        val margin = radiusPx + buttonPx / 2f
        // With a 96dp radius and 72dp buttons the margin is 132dp, so c stays between 132dp and
        // the box size minus 132dp on each axis. coerceIn needs that range to be non-empty, so the
        // box must be at least 264dp in both directions. The 36dp mark is offset by a quarter
        // button (18dp), which centers it on c.
        val c = Offset(
            center.x.coerceIn(margin, wPx - margin),
            center.y.coerceIn(margin, hPx - margin),
        )

        // Center mark is visual only
        Box(
            Modifier
                .offset { IntOffset((c.x - buttonPx / 4).toInt(), (c.y - buttonPx / 4).toInt()) }
                .size(36.dp)
                .clip(CircleShape)
                .border(2.dp, C.onBlue, CircleShape),
        )

        entries.forEachIndexed { i, (item, glyph, label) ->
            val angle = Math.toRadians(-90.0 + 360.0 * i / entries.size)
            // Distance from c scales with the animation value. At 0 every button sits on top of c,
            // and at 1 each one sits on the 96dp ring.
            val d = appear.value * radiusPx
            // Subtracting half the 72dp button width centers each column horizontally on its ring
            // point. The same half-button shift is applied to the top edge.
            val left = c.x + (cos(angle) * d).toFloat() - buttonPx / 2f
            val top = c.y + (sin(angle) * d).toFloat() - buttonPx / 2f
            Column(
                Modifier
                    .offset { IntOffset(left.toInt(), top.toInt()) }
                    .width(72.dp)
                    .graphicsLayer {
                        scaleX = appear.value
                        scaleY = appear.value
                        // Scale follows the value unclamped, but alpha is held within 0..1, so a
                        // value outside that range still gives a valid opacity.
                        alpha = appear.value.coerceIn(0f, 1f)
                    }
                    .pointerInput(item) { detectTapGestures(onTap = { onPick(item) }) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Clipping before the background turns the rectangular fill into a 54dp circle
                // that matches the border.
                Box(
                    Modifier
                        .size(54.dp)
                        .clip(CircleShape)
                        .background(C.surface, RectangleShape)
                        .border(1.dp, C.border, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { MarkIcon(glyph, 26.dp) }
                // The caption is kept to one line, with an ellipsis if it is too long, on a
                // translucent navy backing inside the 72dp column.
                Text(
                    label,
                    style = Txt.xs,
                    fontWeight = FontWeight.SemiBold,
                    color = C.onBlue,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .background(C.navy.copy(alpha = 0.7f), RectangleShape)
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                )
            }
        }
    }
}
