/*
 * Draws the pen screen's tool row and works out which ink colour it shows. Toolbar is stateless:
 * it takes the current tool, colour and flags from its caller and reports taps back through
 * callbacks. Each ToolButton is marked selected by comparing its tool with the current one, and
 * Swatch shows the current colour. shownInk treats a colour value of 0 as unset and falls back to
 * the ambient PenPalette.
 */
package app.renvatia.pen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.ui.C
import app.renvatia.ui.PenPalette
import app.renvatia.ui.PenPaper
import app.renvatia.ui.Ph
import app.renvatia.ui.S
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.pressable

@Composable
private fun Swatch(color: Color, selected: Boolean, size: Dp = 30.dp, onClick: () -> Unit) {
    val shape = CircleShape
    val ring = if (selected) C.ink else C.border
    Box(
        modifier = Modifier
            .size(size)
            .clip(shape)
            .background(color, RectangleShape)
            .border(if (selected) 3.dp else 1.dp, ring, shape)
            .pressable(onClick = onClick),
    )
}

/**
 * A small round tool button. The selected tool shows a filled icon and,
 * outside the terminal style, a raised disc behind it.
 */
@Composable
private fun ToolButton(
    vector: ImageVector,
    selected: Boolean,
    labelRes: Int,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val label = stringResource(labelRes)
    // Under the terminal style the disc is never drawn, so there a selected tool differs from the
    // others only by its filled icon.
    val bg = if (selected && !C.style.terminal) C.raise else Color.Transparent
    val tint = when {
        // A disabled button fades its icon to 35% alpha and also passes enabled to pressable, so
        // the dimmed look and the tap handling come from the same flag.
        !enabled -> C.iconTone.copy(alpha = 0.35f)
        else -> C.iconTone
    }
    Box(
        modifier = Modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(bg)
            .pressable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (selected) Ph.fill(vector) else vector,
            contentDescription = label,
            modifier = Modifier.size(24.dp),
            tint = tint,
        )
    }
}

/**
 * Tool row: tools · colour · undo/redo · finger.
 */
@Composable
private fun Toolbar(
    tool: PenTool,
    color: Int,
    fingerOn: Boolean,
    canUndo: Boolean,
    canRedo: Boolean,
    index: Int,
    onToolChange: (PenTool) -> Unit,
    onColorClick: () -> Unit,
    onFingerClick: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
) {
    Row(
        modifier = Modifier
            .chunky(radius = 26.dp, lip = 4.dp)
            .padding(horizontal = S.sm, vertical = 6.dp)
            // All tools always in one line; scroll horizontally if a narrow
            // screen cannot fit them.
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each tool's selected state is just tool == its enum value, and a tap only reports that
        // value. The highlight changes once the caller passes the new tool back in.
        ToolButton(Ph.pen, tool == PenTool.Pen, R.string.pen_pen) {
            onToolChange(PenTool.Pen)
        }
        ToolButton(Ph.markerCircle, tool == PenTool.Marker, R.string.pen_marker) {
            onToolChange(PenTool.Marker)
        }
        ToolButton(Ph.highlighter, tool == PenTool.Highlighter, R.string.pen_highlighter) {
            onToolChange(PenTool.Highlighter)
        }
        ToolButton(Ph.eraser, tool == PenTool.Eraser, R.string.pen_eraser) {
            onToolChange(PenTool.Eraser)
        }
        ToolButton(Ph.hand, tool == PenTool.Hand, R.string.pen_hand) {
            onToolChange(PenTool.Hand)
        }
        // Swatch of the current colour.
        Box(
            modifier = Modifier.padding(horizontal = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The Int is read as packed ARGB by Color(Int). The chip is always drawn unselected,
            // so it keeps the thin border ring.
            Swatch(Color(color), selected = false, size = 28.dp, onClick = onColorClick)
        }
        // Undo and redo are never shown as selected. Their positional fourth argument is enabled,
        // taken from canUndo and canRedo.
        ToolButton(Ph.arrowUUpLeft, false, R.string.pen_undo, canUndo, onUndo)
        ToolButton(Ph.arrowUUpRight, false, R.string.pen_redo, canRedo, onRedo)
        // Finger input toggle.
        ToolButton(Ph.handPointing, fingerOn, R.string.pen_finger) { onFingerClick() }
    }
}

/**
 * The ARGB colour shown for a tool's current ink. The highlighter falls back
 * to the palette's first highlight colour; the other tools fall back to the
 * palette's ink.
 */
@Composable
private fun shownInk(tool: PenTool, ink: Int, highlight: Int): Int {
    val p = PenPalette.current
    // Only the highlighter reads the highlight argument. Every other tool, including Eraser and
    // Hand, resolves from ink.
    return if (tool == PenTool.Highlighter) {
        // takeIf turns 0 into null so the elvis picks the fallback. For example, highlight = 0
        // gives the palette's first highlight as ARGB, while any non-zero value is returned
        // unchanged.
        highlight.takeIf { it != 0 } ?: p.highlights.first().toArgb()
    } else {
        ink.takeIf { it != 0 } ?: p.ink.toArgb()
    }
}
