/*
 * Draws a small icon, alone or before a short text, for compact labels. MonoText puts a MonoIcon
 * and a Text in a row, 3 dp apart and centred vertically. Text that runs past maxLines is cut off
 * with an ellipsis.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun MonoIcon(icon: ImageVector, mod: Modifier = Modifier, size: Dp = 14.dp, tint: Color = C.muted) {
    // A null content description marks the icon as decoration with no spoken label. The size is
    // applied after any modifier the caller passes.
    Icon(icon, null, mod.size(size), tint = tint)
}

@Composable
fun MonoText(icon: ImageVector, text: String, mod: Modifier = Modifier, style: TextStyle = Txt.xs,
             color: Color = C.ink, weight: FontWeight? = null, iconSize: Dp = 13.dp, maxLines: Int = 1) {
    Row(mod, horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only iconSize is passed here, so the icon always keeps MonoIcon's default tint, whatever
        // color the text is given.
        MonoIcon(icon, size = iconSize)
        // A null weight leaves the font weight that the style sets.
        Text(text, style = style, color = color, fontWeight = weight,
             maxLines = maxLines, overflow = TextOverflow.Ellipsis)
    }
}
