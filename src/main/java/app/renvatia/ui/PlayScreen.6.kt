/*
 * Draws one tappable playlist row, or a "create" entry when create is true, with an icon tile, a
 * one-line title, an optional subtitle and a trailing chevron.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * onClick has no default and comes last, so callers can pass it as a trailing lambda; a long press
 * does nothing unless onLongClick is given.
 */
@Composable
private fun PlaylistRow(
    title: String, subtitle: String?, create: Boolean = false,
    icon: ImageVector = Ink.queueMusic,
    onLongClick: () -> Unit = {}, onClick: () -> Unit
) {
    // Modifier order matters: clip comes first, so the rectangular background and the click
    // indication are cut to the rounded shape, and padding comes after combinedClickable, so the
    // whole row, padding included, takes taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(Radii.md)
            .background(C.surface, RectangleShape)
            .border(1.dp, C.border, Radii.md)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(S.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(S.md)
    ) {
        // Square icon tile; the "create" row shows an add icon instead of the given one.
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(Radii.sm)
                .background(if (create) C.hover else C.blue.copy(alpha = 0.14f), RectangleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (create) Ink.add else icon,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = C.blueText
            )
        }
        // weight(1f) gives the text column all the width left after the tile and chevron, which
        // keeps the chevron at the right edge and lets a long title ellipsize.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                style = Txt.body,
                color = C.ink,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A null subtitle adds no line, so the title stands alone.
            if (subtitle != null) Text(subtitle, style = Txt.xs, color = C.muted)
        }
        // The create row shows no chevron.
        if (!create) Icon(Ink.chevronRight, null, tint = C.muted)
    }
}
