/*
 * Gives tappable elements a shrink-and-bounce press effect with a light haptic tick. pressFeedback
 * watches an interaction source and scales the drawn content. pressable pairs it with clickable
 * over one shared source, so the click's own press events drive the animation.
 */
package app.renvatia.ui

import androidx.compose.animation.core.spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback

val SquareShape: Shape = RectangleShape

/**
 * Press feedback: scale down + light haptic while [source] is pressed.
 */
@Composable
fun Modifier.pressFeedback(source: MutableInteractionSource): Modifier {
    val pressed by source.collectIsPressedAsState()
    // While pressed the target is 93% size. A damping ratio below 1 makes the spring overshoot
    // slightly on its way back to full size.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.93f else 1f,
        animationSpec = spring(dampingRatio = 0.42f, stiffness = 700f),
        label = "press",
    )
    val haptic = LocalHapticFeedback.current
    // Keyed on pressed, the effect reruns on both press and release, but only the press fires the
    // haptic.
    LaunchedEffect(pressed) {
        if (pressed) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
    // graphicsLayer scales only the drawing, so the surrounding layout keeps the element's full
    // size.
    return this.graphicsLayer { scaleX = scale; scaleY = scale }
}

/** Clickable with [pressFeedback] and the local indication. */
fun Modifier.pressable(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    // composed gives each use of the modifier its own remembered source.
    val source = remember { MutableInteractionSource() }
    pressFeedback(source).clickable(
        interactionSource = source,
        indication = LocalIndication.current,
        enabled = enabled,
        onClick = onClick,
    )
}
