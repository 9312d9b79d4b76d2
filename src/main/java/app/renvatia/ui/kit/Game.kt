/*
 * Provides the Compose pieces of a game-like UI kit: a counting number label, a confetti burst, a
 * pressable raised surface and the button built on it, a loading bar, a mascot, and helpers that
 * swap drawables for theme variants. Most composables first check the C.style flags (flat,
 * terminal, art3d) and draw a simpler variant, often returning early. Theme art starts in
 * resolveThemeArt, which maps a game_* resource name to a prefixed variant by identifier lookup.
 * themedArt caches that lookup, and ThemeArt, Mascot, ScenePlate and ThemeWallpaper draw the
 * result. chunky owns its press state through its own interaction source, so callers hand it
 * onClick rather than adding another clickable.
 */
package app.renvatia.ui.kit

import android.content.res.Resources
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import app.renvatia.core.design.R
import app.renvatia.ui.C
import app.renvatia.ui.ChatWallpapers
import app.renvatia.ui.Radii
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import kotlin.random.Random

/** The six game wallpapers that [ThemeWallpaper] picks from. */
private val GAME_WALLS = listOf(
    R.drawable.game_wall_clouds,
    R.drawable.game_wall_candy,
    R.drawable.game_wall_garden,
    R.drawable.game_wall_space,
    R.drawable.game_wall_paws,
    R.drawable.game_wall_sea,
)

/** Counts the first number in [text] up from zero. Flat style shows the
 *  final text right away, as does text without a number. */
@Composable
fun AnimatedFigure(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
) {
    // Flat style skips the count entirely and draws the text unchanged.
    if (C.style.flat) {
        Text(text, modifier, color, style = style, maxLines = maxLines); return
    }
    // The regex matches an optional minus sign, digits with optional comma grouping, and an
    // optional fraction, such as "1,250.5". Only the first match is animated. The match is
    // remembered per text, and text with no match falls back to a plain Text.
    val m = remember(text) { Regex("-?\\d[\\d,]*(?:\\.\\d+)?").find(text) } ?: run {
        Text(text, modifier, color, style = style, maxLines = maxLines); return
    }
    val raw = m.value
    // Commas are stripped before parsing, so "1,250.5" becomes 1250.5. Anything unparseable counts
    // up to 0.0.
    val target = raw.replace(",", "").toDoubleOrNull() ?: 0.0
    // Counts the digits after the dot: "1,250.5" gives 1, and a number with no dot gives 0 because
    // the default is the empty string.
    val decimals = raw.substringAfter('.', "").length
    // When the source had commas, the "%," format puts grouping back in, using the default
    // locale's separators.
    val grouped = ',' in raw
    // Keyed on text, so a new string restarts the count from zero instead of continuing from the
    // old value.
    val anim = remember(text) { Animatable(0f) }
    // Runs the 700 ms tween once per distinct text. Each frame's anim.value recomposes the label.
    LaunchedEffect(text) { anim.animateTo(1f, tween(700, easing = FastOutSlowInEasing)) }
    // Scales the target by progress. For example, 1250.5 at progress 0.5 gives 625.25, which shows
    // as "625.3" with one decimal.
    val v = target * anim.value
    val shown = if (grouped) "%,.${decimals}f".format(v) else "%.${decimals}f".format(v)
    // The range end is inclusive, hence last + 1. Only the matched number is swapped and the
    // surrounding text stays as is.
    Text(text.replaceRange(m.range.first, m.range.last + 1, shown),
        modifier, color, style = style, maxLines = maxLines)
}

/** Canvas confetti that fires whenever [Celebrate.shots] changes. Flat style
 *  shows none; terminal uses ink-colored square pieces. */
@Composable
fun CelebrateOverlay(modifier: Modifier = Modifier) {
    // Flat style draws no confetti and no haptic.
    if (C.style.flat) return
    val n = Celebrate.shots.intValue
    // Zero means no celebration has fired yet, so nothing is composed until the first change.
    if (n == 0) return
    // Each new shot value gets a fresh animatable, so a second celebration restarts from the
    // beginning.
    val anim = remember(n) { Animatable(0f) }
    val haptics = LocalHapticFeedback.current
    // Every change of shots buzzes once, snaps back to 0, then plays 1400 ms of linear time.
    LaunchedEffect(n) {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        anim.snapTo(0f)
        anim.animateTo(1f, tween(1400, easing = LinearEasing))
    }
    val mono = C.style.terminal
    val palette = if (mono) listOf(C.ink, C.ink.copy(alpha = 0.6f), C.borderStrong)
    else listOf(C.blue, C.yellow, C.red, C.green,
        lerp(C.blue, C.red, 0.5f))
    // Deterministic pieces: x, start height, drift, spin, size. No random() at draw time.
    val pieces = remember(n) {
        // Seeding with n keeps the 70 pieces stable across frames of one shot but different
        // between shots. The fields per piece are: x in [0,1), start height in [0,0.35), drift in
        // [-1,1), starting angle in degrees, and size factor in [0,1).
        val r = Random(n)
        List(70) { floatArrayOf(r.nextFloat(), r.nextFloat() * 0.35f, r.nextFloat() * 2f - 1f,
            r.nextFloat() * 360f, r.nextFloat()) }
    }
    val t = anim.value
    // Once the run finishes the Canvas leaves composition, so idle confetti costs nothing.
    if (t >= 1f) return
    Canvas(modifier.fillMaxSize()) {
        pieces.forEachIndexed { i, p ->
            val x = (0.5f + p[2] * 0.55f * t + (p[0] - 0.5f) * 0.25f) * size.width
            // The fall is a parabola in t. Pieces rise briefly until t=0.1, where the slope
            // -0.25+2.5t turns positive, then accelerate down. At t=1 with start height 0 the
            // value is 0.12-0.25+1.25=1.12, below the bottom.
            val fall = p[1] + 0.12f - t * 0.25f + 1.25f * t * t
            val y = fall * size.height
            // Pieces stay opaque until t=0.66, then fade linearly. For example, t=0.83 gives alpha
            // 0.5.
            val alpha = if (t < 0.66f) 1f else (1f - t) / 0.34f
            // Piece size runs from 6 dp to 12 dp, depending on the size factor.
            val side = 6.dp.toPx() + 6.dp.toPx() * p[4]
            // Even and odd pieces spin in opposite directions, adding 540° over the run to their
            // starting angle.
            val rotation = p[3] + t * 540f * if (i % 2 == 0) 1f else -1f
            withTransform({ rotate(rotation, pivot = Offset(x, y)) }) {
                drawRect(
                    color = palette[i % palette.size].copy(alpha = alpha),
                    topLeft = Offset(x - side / 2, y - side / 3),
                    size = if (mono) Size(side, side) else Size(side, side * 0.55f),
                )
            }
        }
    }
}

/**
 * A pixel button on a [chunky] surface, colored by [GameTone]. Without
 * text it is an icon-only button.
 */
@Composable
fun GameButton(
    text: String? = null,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    tone: GameTone = GameTone.Plain,
    enabled: Boolean = true,
    height: Dp = 44.dp,
    onClick: () -> Unit,
) {
    // Picks the surface, lip and content colors for the tone. These feed chunky and the icon and
    // text tints below.
    val (surface, lip, ink) = when (tone) {
        GameTone.Primary -> Triple(C.press, C.pressEdge, C.onPress)
        GameTone.Danger -> Triple(C.dangerPress, C.redHover, C.onDanger)
        // Outside terminal, Soft uses a translucent blue wash that is stronger in dark mode (0.22
        // instead of 0.12).
        GameTone.Soft -> if (C.style.terminal) Triple(C.surface, C.edge, C.ink)
            else Triple(C.blue.copy(alpha = if (C.isDark()) 0.22f else 0.12f), C.edge, C.blueText)
        GameTone.Plain -> Triple(C.surface, C.edge, C.ink)
    }
    val inlineSize = 18.dp
    // The radius of height/2 makes a pill. Disabled buttons swap the surface for C.raise, and only
    // Plain passes a border. Text makes the button strong, while icon-only buttons pass selected,
    // which in terminal style turns chunky's surface transparent. Icon-only buttons also drop the
    // horizontal padding.
    Row(
        modifier
            .height(height)
            .chunky(
                radius = height / 2,
                surface = if (enabled) surface else C.raise,
                edge = lip,
                border = if (tone == GameTone.Plain) C.border else null,
                enabled = enabled,
                strong = text != null,
                soft = tone == GameTone.Soft,
                selected = text == null,
                onClick = onClick,
            )
            .padding(horizontal = if (text == null) 0.dp else S.md),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let {
            Icon(it, null, Modifier.size(inlineSize), if (enabled) ink else C.muted)
        }
        // The gap only appears when both an icon and text are present.
        if (icon != null && text != null) Spacer(Modifier.width(6.dp))
        text?.let {
            // Both text and icon switch to C.muted when disabled.
            Text(it, color = if (enabled) ink else C.muted, fontWeight = FontWeight.Bold,
                maxLines = 1, style = Txt.sm)
        }
    }
}

/**
 * Loading bar: filled to [progress] when it is set, otherwise a cat runs
 * back and forth along it. Flat draws a plain bar, terminal a text bar.
 */
@Composable
fun GameLoading(modifier: Modifier = Modifier, progress: Float? = null, width: Dp? = 220.dp) {
    // One transition drives both values. walk is the 2600 ms back-and-forth cycle. walkFrame is a
    // 700 ms cycle used for the stripes, the spinner and the hop.
    val t = rememberInfiniteTransition(label = "loading")
    val walk = t.animateFloat(0f, 1f, infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart), label = "run")
    val walkFrame = t.animateFloat(0f, 1f, infiniteRepeatable(tween(700, easing = LinearEasing), RepeatMode.Restart), label = "stripe")
    // The first half of the walk cycle moves right, and the second half moves back.
    val forward = walk.value < 0.5f
    // A given progress is clamped to [0,1]. Without progress, walk is mapped to a triangle wave:
    // for example, walk 0.75 gives 1.5, and 2-1.5 gives a position of 0.5 on the way back.
    val position = progress?.coerceIn(0f, 1f) ?: ((walk.value * 2f).let { if (forward) it else 2f - it })
    // Flat: a clean bar — no walker, no dashes.
    if (C.style.flat) {
        val trackMod = if (width != null) modifier.width(width) else modifier.fillMaxWidth()
        Box(trackMod.height(4.dp).background(C.border, Radii.sm)) {
            // The fill never drops below 2% of the width, so zero progress still shows a sliver.
            Box(Modifier.fillMaxWidth(position.coerceAtLeast(0.02f)).height(4.dp).background(C.blue, Radii.sm))
        }
        return
    }
    // Terminal: a fixed-width bracket bar, e.g. [########--------] 50%
    if (!C.style.art3d) {
        val w = 16
        // Fills 16 cells. For example, position 0.5 fills 8 with '#' and leaves 8 as '-'.
        val filled = (position * w).toInt().coerceIn(0, w)
        // Steps through the four spinner characters, one per quarter of the 700 ms frame cycle.
        // The coerceIn guards against walkFrame hitting exactly 1.
        val spin = "|/-\\"[(walkFrame.value * 4).toInt().coerceIn(0, 3)]
        // Shows the percentage, truncated by toInt, when progress is known, and the spinner
        // otherwise.
        Text("[" + "#".repeat(filled) + "-".repeat(w - filled) +
                "] " + (progress?.let { "${(it * 100).toInt()}%" } ?: spin),
            modifier.padding(S.sm), C.ink, style = Txt.mono)
        return
    }
    val art = 44.dp
    BoxWithConstraints(
        (if (width != null) modifier.width(width) else modifier).height(art + 22.dp),
    ) {
        // travel is the horizontal room for the 44 dp sprite, so that at position 1 it sits flush
        // with the right edge.
        val travel = maxWidth - art
        val stripe = C.accent
        val dash = C.onBlue.copy(alpha = 0.28f)
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .width(maxWidth).height(18.dp)
                .chunky(radius = 9.dp, surface = C.hover, lip = 3.dp)
                .padding(3.dp)
                .drawBehind {
                    // size here is the track inside the 3 dp padding. An indeterminate fill never
                    // shrinks below 6% of it.
                    val w = size.width * (if (progress != null) position else maxOf(position, 0.06f))
                    drawRoundRect(stripe, size = Size(w, size.height),
                        cornerRadius = CornerRadius(size.height / 2, size.height / 2))
                    // Stripes repeat every 1.6 bar heights.
                    val spacing = size.height * 1.6f
                    if (w > 0f) {
                        // The offset moves from -spacing to 0 over each frame cycle, scrolling the
                        // stripes right by exactly one period. This makes the loop seamless.
                        val offset = walkFrame.value * spacing - spacing
                        // Clipping to the filled width keeps the stripes off the empty part of the
                        // track.
                        clipRect(0f, 0f, w, size.height) {
                            var x = offset
                            while (x < w) {
                                // Each stripe is a parallelogram half a period wide, leaning to
                                // the right from bottom to top.
                                val p = Path().apply {
                                    moveTo(x, size.height); lineTo(x + spacing / 2, size.height)
                                    lineTo(x + spacing, 0f); lineTo(x + spacing / 2, 0f); close()
                                }
                                drawPath(p, dash)
                                x += spacing
                            }
                        }
                    }
                },
        )
        // |sin| peaks twice per 700 ms frame cycle, giving two small hops per stride.
        val hop = kotlin.math.abs(kotlin.math.sin(walkFrame.value * Math.PI * 2)).toFloat()
        ThemeArt(
            R.drawable.game_sprite_walk,
            Modifier.size(art).graphicsLayer {
                translationX = position * travel.toPx()
                translationY = -4.dp.toPx() * hop
                // When there is no progress, the sprite is mirrored on the return leg so it faces
                // the way it walks.
                scaleX = if (progress != null || forward) 1f else -1f
            },
        )
    }
}

/**
 * The cat mascot in [pose], bobbing gently. Without theme art, terminal
 * draws an ASCII cat with a blinking `_` cursor and other styles leave an
 * empty space of the same size; flat shows nothing.
 */
@Composable
fun Mascot(pose: CatPose, modifier: Modifier = Modifier, size: Dp = 160.dp) {
    // Flat style shows no mascot at all.
    if (C.style.flat) return
    // The result is null when the active theme has no variant of this pose's drawable.
    val art = themedArt(pose.res)
    if (art == null) {
        // Non-terminal styles without art keep the layout stable with an empty box of the same
        // size.
        if (!C.style.terminal) { Spacer(modifier.size(size)); return }
        val t = rememberInfiniteTransition(label = "cursor")
        // The cursor is on for the first half of each 1000 ms cycle and off for the second half.
        val blink = t.animateFloat(0f, 1f, infiniteRepeatable(tween(1000), RepeatMode.Restart), label = "blink")
        val base = asciiCat(pose)
        Text(base + if (blink.value < 0.5f) "_" else " ",
            modifier.padding(S.md), C.ink, style = Txt.mono)
        return
    }
    val t = rememberInfiniteTransition(label = "mascot")
    // Reverse repeat makes bob go 0→1→0, taking 1800 ms each way.
    val bob = t.animateFloat(0f, 1f,
        infiniteRepeatable(tween(1800, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "bob")
    Image(
        painterResource(art), null,
        modifier.size(size).graphicsLayer {
            val flat = C.style.flat
            // At the top of the bob the art lifts 6 dp and squashes slightly, to scaleX 1.025 and
            // scaleY 0.985.
            translationY = if (flat) 0f else -6.dp.toPx() * bob.value
            scaleX = 1f + bob.value * if (flat) 0f else 0.025f
            scaleY = 1f - bob.value * if (flat) 0f else 0.015f
        },
        colorFilter = if (C.style.artTinted) ColorFilter.tint(C.ink, BlendMode.SrcIn) else null,
    )
}

/**
 * Each pose gets a three-line ASCII face. Poses without their own face share the neutral one. As a
 * when expression with no else, it must cover every CatPose, so a new pose needs a branch here.
 */
private fun asciiCat(pose: CatPose): String = when (pose) {
    CatPose.Hello -> " /\\_/\\\n( ^.^ ) hi\n > ^ <"
    CatPose.Search -> " /\\_/\\\n( o.o ) ?\n > ^ <"
    CatPose.Cheer -> " /\\_/\\\n( ^o^ ) yay!\n /| |\\"
    CatPose.Sleep -> " /\\_/\\\n( -.- ) zzz\n > ^ <"
    CatPose.Oops -> " /\\_/\\\n( O.O ) !\n > ^ <"
    CatPose.Map, CatPose.Wait, CatPose.Safe -> " /\\_/\\\n( o.o )\n > ^ <"
    CatPose.Loading -> " /\\_/\\\n( >.< ) ...\n > ^ <"
}
/** The chunky surface: a lip in [edge] under a raised [surface], rounded to
 *  [radius]. Pressing sinks the surface and its content into the lip. */
@Composable
fun Modifier.chunky(
    radius: Dp = 20.dp,
    surface: Color = C.surface,
    edge: Color = C.edge,
    lip: Dp = 4.dp,
    border: Color? = C.border,
    enabled: Boolean = true,
    activeBorder: Color? = null,
    onLongClick: (() -> Unit)? = null,
    strong: Boolean = false,
    soft: Boolean = false,
    selected: Boolean = false,
    pressed: Boolean = false,
    onClick: (() -> Unit)? = null,
): Modifier {
    // The same remembered source feeds combinedClickable and the pressed-state collector, so the
    // visual press follows real touches on this surface.
    val interaction = remember { MutableInteractionSource() }
    val held by interaction.collectIsPressedAsState()
    // Damping 0.45 lets the spring overshoot, so the press can briefly exceed 1 and bounce on
    // release.
    val press = animateFloatAsState(
        if (held) 1f else 0f,
        spring(dampingRatio = 0.45f, stiffness = 800f), label = "chunky",
    )
    val haptics = LocalHapticFeedback.current
    // Keyed on held, so the tick fires when a press begins and not on release.
    LaunchedEffect(held) {
        if (held) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
    val s = C.style
    val mono = s.terminal
    val flat = s.flat
    // Only game styles have a lip; terminal and flat sit flat.
    val lipPx = if (!mono && !flat) s.lipScale * lip else 0.dp
    // Terminal corners are 2dp; flat corners are at most 4dp.
    val r = when { mono -> 2.dp; flat -> minOf(radius, 4.dp); else -> radius }
    // A long-press-only surface still counts as clickable and gets press feedback.
    val clickable = onClick != null || onLongClick != null
    // Terminal: selected or pressed controls stay clear, strong ones fill with
    // the press color (dimmed over the background when disabled).
    val ghost = mono && (selected || pressed)
    // Soft surfaces use C.pressAlt in place of C.press.
    val pressFill = if (soft) C.pressAlt else C.press
    val resolvedSurface = when {
        ghost -> Color.Transparent
        // A disabled strong control in terminal style gets the press color at 40%, flattened onto
        // C.bg as an opaque color.
        mono && strong -> if (enabled) pressFill else pressFill.copy(alpha = 0.4f).compositeOver(C.bg)
        else -> surface
    }
    val resolvedBorder = when {
        // In terminal style, strong and ghost controls draw no border. Enabled ones prefer
        // activeBorder, then C.borderStrong.
        mono -> if (strong || ghost) null else if (enabled) activeBorder ?: C.borderStrong else C.border
        // A clickable surface left on the default border gets C.controlRule() instead.
        clickable && border == C.border -> C.controlRule()
        else -> border
    }
    // Press feedback tinted over the surface.
    val fill = when {
        // A ghost surface is transparent, so the press shows only as a tint of up to 12% alpha.
        ghost -> C.onPress.copy(alpha = press.value * 0.12f)
        // Thresholds skip compositing near rest. Strong terminal controls darken toward C.bg at up
        // to 30%, and the others take blue at up to 18%.
        mono && press.value > 0.05f ->
            (if (strong) C.bg.copy(alpha = press.value * 0.3f) else C.blue.copy(alpha = press.value * 0.18f))
                .compositeOver(resolvedSurface)
        // Flat style overlays ink at up to 8% while pressed.
        flat && press.value > 0.02f -> C.ink.copy(alpha = press.value * 0.08f).compositeOver(resolvedSurface)
        else -> resolvedSurface
    }
    val shape = RoundedCornerShape(r)
    // The order is required. drawBehind comes before the bottom padding, so it spans the full
    // height including the lip. graphicsLayer sinks the content. The padding keeps content off the
    // lip, and the clip then covers only the body.
    return this
        .drawBehind {
            val lift = lipPx.toPx()
            val corner = r.toPx()
            val radius = CornerRadius(corner, corner)
            // At full press the surface sinks 80% of the lip. For example, a 4 dp lip sinks 3.2
            // dp, leaving 0.8 dp of lip visible.
            val rest = 0.8f * lift * press.value
            // The body excludes the lip height. Drawing the lip shifted down by lift leaves it
            // visible only below the body.
            val body = Size(size.width, size.height - lift)
            // 1. the exposed lip below the surface
            if (lift > 0f) drawRoundRect(edge, Offset(0f, lift), body, radius)
            // 2. the surface, sunk by the press
            drawRoundRect(fill, Offset(0f, rest), body, radius)
            // 3. the 1px border on top
            if (resolvedBorder != null) {
                // The border is offset by the same amount, so it moves with the sunk surface.
                drawRoundRect(resolvedBorder, Offset(0f, rest), body, radius,
                    Stroke(1.dp.toPx()))
            }
        }
        .graphicsLayer {
            // content sinks together with the surface
            translationY = lipPx.toPx() * 0.8f * press.value
        }
        .padding(bottom = lipPx)
        .clip(shape)
        .then(if (clickable && enabled)
            Modifier.combinedClickable(interaction, null, onLongClick = onLongClick) { onClick?.invoke() }
        else Modifier)
        .then(if (mono && (strong || selected)) Modifier.whiteInk(enabled) else Modifier)
}

/**
 * Draws the theme's variant of the [fallback] drawable, or [fallbackContent]
 * when the theme has none.
 */
@Composable
fun ThemeArt(
    fallback: Int,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Fit,
    alignment: Alignment = Alignment.Center,
    fallbackContent: @Composable () -> Unit = {},
) {
    // Draws the fallback content and returns when the theme has no variant.
    val id = themedArt(fallback) ?: run { fallbackContent(); return }
    // The entry name comes from the fallback id, so the wide-art check always tests the game_*
    // name rather than the themed one.
    val name = LocalContext.current.resources.getResourceEntryName(fallback)
    val isWide = C.style.containWideArt &&
        (name.startsWith("game_band_") || name.startsWith("game_card_"))
    Image(
        painter = painterResource(id),
        contentDescription = null,
        modifier = modifier,
        // Wide band and card art is fitted and pinned to the end.
        alignment = if (isWide) Alignment.CenterEnd else alignment,
        contentScale = if (isWide) ContentScale.Fit else scale,
        colorFilter = if (C.style.artTinted)
            ColorFilter.tint(C.ink, BlendMode.SrcIn) else null,
    )
}

/**
 * Maps a game_* drawable to the theme's <prefix>_* variant, or null when
 * there is none. The "game" prefix keeps the original drawable.
 */
fun resolveThemeArt(resources: Resources, packageName: String, fallback: Int, prefix: String): Int? {
    // The "game" prefix returns the drawable unchanged with no resource lookup.
    if (prefix == "game") return fallback
    // An id with no resource entry yields null instead of throwing.
    val entry = runCatching { resources.getResourceEntryName(fallback) }.getOrNull() ?: return null
    if (!entry.startsWith("game_")) return null
    // For example, prefix "x" with entry "game_wall_sea" looks up "x_wall_sea".
    val themeEntry = prefix + "_" + entry.removePrefix("game_")
    // getIdentifier returns 0 when no such drawable exists, and takeIf turns that into null.
    val themeId = resources.getIdentifier(themeEntry, "drawable", packageName)
    return themeId.takeIf { it != 0 }
}

/**
 * Themed art over a fading blue wash, with [content] drawn on top.
 */
@Composable
fun ScenePlate(
    fallback: Int,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit = {},
) {
    // A 12% blue tint at the top fades to clear at the bottom. Terminal and flat use a fully clear
    // gradient.
    Box(
        modifier.background(
            Brush.verticalGradient(
                listOf(C.blue.copy(alpha = if (C.style.terminal || C.style.flat) 0f else 0.12f), C.blue.copy(alpha = 0f))
            )
        )
    ) {
        // The art is drawn first, so content layers on top of it in the Box.
        ThemeArt(fallback, Modifier.fillMaxSize().padding(horizontal = S.md, vertical = S.xs))
        content()
    }
}

/** Chat wallpaper: one of [GAME_WALLS], chosen by [key], cropped to fill and
 *  drawn at the theme's wallpaper opacity. */
@Composable
fun ThemeWallpaper(key: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val prefix = C.style.artPrefix
    // Only the walls the theme has art for; all of them when it has none.
    val pool = remember(prefix) {
        // Recomputed only when the prefix changes.
        GAME_WALLS.filter { resolveThemeArt(ctx.resources, ctx.packageName, it, prefix) != null }.ifEmpty { GAME_WALLS }
    }
    // A key listed in ChatWallpapers.keys uses its position. Any other key falls back to its hash
    // with the sign dropped. For example, index 7 with six walls selects pool[1].
    val index = ChatWallpapers.keys.indexOf(key).takeIf { it >= 0 } ?: key.hashCode().let { if (it < 0) -it else it }
    val wall = pool[index % pool.size]
    ThemeArt(
        wall,
        modifier.graphicsLayer {
            // Tinted art uses a fixed 0.5 alpha, and other styles use the theme's wallpaper
            // opacity.
            alpha = if (C.style.artTinted) 0.5f else C.style.wallpaperOpacity
        },
        scale = ContentScale.Crop,
    )
}

/** The theme's variant of [fallback], or null when the theme has none. */
@Composable
fun themedArt(fallback: Int): Int? {
    val prefix = C.style.artPrefix
    // The "game" prefix returns the fallback before reading LocalContext or remembering anything.
    if (prefix == "game") return fallback
    val ctx = LocalContext.current
    // Cached per drawable and prefix, so the name and identifier lookups run once rather than on
    // every recomposition.
    return remember(fallback, prefix) {
        resolveThemeArt(ctx.resources, ctx.packageName, fallback, prefix)
    }
}

/** In terminal style, recolors the content with [whiteInk]. */
@Composable
fun Modifier.termIcon(selected: Boolean = true): Modifier =
    if (C.style.terminal) whiteInk(selected) else this

/**
 * Recolors everything the content draws to [C.onPress] (source-in on an
 * offscreen layer), at 60% when [selected] is false.
 */
fun Modifier.whiteInk(selected: Boolean = true): Modifier = drawWithContent {
    // The offscreen layer confines SrcIn to this content. Without it, the tint would also act on
    // whatever was drawn beneath.
    drawContext.canvas.saveLayer(Rect(Offset.Zero, size), Paint())
    drawContent()
    // SrcIn keeps the tint only where the content left pixels, carrying over their alpha. Glyph
    // and icon shapes therefore survive in a single color.
    drawRect(C.onPress.copy(alpha = if (selected) 1f else 0.6f), blendMode = BlendMode.SrcIn)
    drawContext.canvas.restore()
}
