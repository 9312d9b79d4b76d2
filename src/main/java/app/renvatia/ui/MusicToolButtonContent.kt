/*
 * Draws one square toolbar button face: an icon centred in a fixed-size box, with an optional
 * number overlaid under it. The caller passes the enabled flag and the count. No click handling is
 * attached here, so this only reflects state visually.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
internal fun MusicToolButtonContent(
    enabled: Boolean,
    badge: Int?,
    icon: ImageVector,
    label: String
) {
    Box(
        modifier = Modifier.size(S.xxxl),
        contentAlignment = Alignment.Center
    ) {
        // A disabled button keeps its icon but drops the tint alpha to 0.45, so it shows greyed
        // rather than hidden; the label doubles as the icon's content description.
        Icon(
            imageVector = icon,
            contentDescription = label,
            // The icon moves up while a badge count is shown below it
            modifier = Modifier.size(20.dp).offset(y = if (badge == null) 0.dp else -S.xs),
            tint = C.iconTone.copy(alpha = if (enabled) 1.0f else 0.45f)
        )
        // Only null is tested, so a count of 0 is still drawn as "0".
        if (badge != null) {
            // Box children overlay each other, so the count takes no layout space; the icon's
            // upward offset is what keeps the two apart.
            Text(
                text = badge.toString(),
                style = Txt.xs,
                color = C.muted,
                maxLines = 1,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 2.dp)
            )
        }
    }
}
