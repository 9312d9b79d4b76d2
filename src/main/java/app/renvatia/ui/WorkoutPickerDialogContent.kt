/*
 * Renders a vertical list of tappable workout-type cards from (id, icon, label) triples and
 * reports the tapped card's id through onSelect. Each card's accent tint is picked from its id and
 * is applied to the gradient background, the border and the trailing chevron. The composable keeps
 * no state of its own, so the caller owns both the options and what happens after a selection.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun WorkoutPickerDialogContent(
    options: List<Triple<String, ImageVector, String>>,
    onSelect: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Cards follow list order. Duplicate ids produce separate cards that report the same id.
        // The id match below is exact, so any id other than the two named ones falls back to
        // WorkoutGreen.
        for ((id, icon, label) in options) {
            // Each workout type gets its own accent colour
            val tint =
                if (id == "on_bicycle")
                    Violet
                else if (id == "walking")
                    Cyan
                else
                    WorkoutGreen
            // The clip comes before background and clickable, so the gradient and the touch ripple
            // stay inside the rounded shape. Because the padding comes after clickable, the padded
            // area is tappable too.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(Radii.md)
                    .background(
                        Brush.linearGradient(
                            listOf(tint.copy(alpha = 0.18f), C.ink.copy(alpha = 0.04f))
                        )
                    )
                    .border(
                        1.dp,
                        tint.copy(alpha = 0.35f),
                        Radii.md
                    )
                    .clickable {
                        // Only the id is reported, so a caller that needs the label or icon must
                        // look it up from its own options.
                        onSelect(id)
                    }
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MonoIcon(
                        icon,
                        size = 26.dp,
                        tint = C.ink
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = label,
                        style = Txt.md,
                        color = onSurface,
                        fontWeight = FontWeight.SemiBold
                    )
                    // This weighted spacer takes all the leftover row width, which pushes the
                    // chevron to the card's right edge.
                    Spacer(Modifier.weight(1f))
                    // The chevron is decorative and has no content description, so accessibility
                    // relies on the label text.
                    Icon(
                        imageVector = Ink.chevronRight,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = tint
                    )
                }
            }
        }
    }
}
