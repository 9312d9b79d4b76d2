/*
 * Draws a per-song background image that crossfades on song change, with a tint over it, and
 * provides a modifier for a translucent panel above that art, both only on the 3D style. Both read
 * C.style.art3d at each composition, so leaving that style removes the scene and turns the glass
 * into a no-op.
 */
package app.renvatia.tablet.ui.workspaces

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import app.renvatia.player.rememberPlayerNow
import app.renvatia.ui.C
import app.renvatia.ui.Radii

/**
 * Full-bleed scene art behind the playing song, picked per song from
 * [TabletScenes] (landscape or portrait art by window shape) and crossfaded
 * when it changes, with a surface-tinted gradient scrim on top. Draws
 * nothing off the 3D style.
 */
@Composable
fun TabletNowPlayingScene(modifier: Modifier = Modifier) {
    if (!C.style.art3d) return
    val now = rememberPlayerNow()
    // Keyed on now.id, so the index is recomputed only when the song changes; a new index is what
    // starts the Crossfade.
    val idx = remember(now.id) { TabletScenes.index(now.id) }
    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .clip(Radii.xl)
    ) {
        // A square window counts as portrait. A shape change is not part of the Crossfade target,
        // so the art swaps instantly.
        val landscapeWindow = maxWidth > maxHeight
        Crossfade(
            targetState = idx,
            animationSpec = tween(600),
            label = "np-scene",
        ) { i ->
            Image(
                painterResource(
                    if (landscapeWindow) TabletScenes.landscape[i]
                    else TabletScenes.portrait[i]
                ),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Drawn after the image so it sits on top: alpha 0.30 at the top, 0.05 at 45% height and
        // 0.20 at the bottom.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to C.surface.copy(alpha = 0.30f),
                        0.45f to C.surface.copy(alpha = 0.05f),
                        1f to C.surface.copy(alpha = 0.20f),
                    )
                )
        )
    }
}

/**
 * Translucent surface glass over the scene art on the 3D style; the
 * modifier is returned unchanged otherwise.
 */
@Composable
fun Modifier.sceneGlass(): Modifier {
    if (!C.style.art3d) return this
    // The clip comes first, so the rectangular 0.84-alpha fill ends up with Radii.xl corners.
    return this
        .clip(Radii.xl)
        .background(C.surface.copy(alpha = 0.84f), RectangleShape)
}
