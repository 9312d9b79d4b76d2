/*
 * Draws a row of equal-width tab tiles from a list of TabItem, highlighting the one whose key
 * matches selectedKey. Each tile shows the item's themed art, or else its icon, with a label and
 * an optional badge count beneath. Taps call onSelect with the item's key, and the caller passes
 * the new selectedKey back in, so selection lives with the caller and never in this function. Tile
 * height grows when the system font scale is large so the two-line labels still fit.
 */
package app.renvatia.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renvatia.ui.kit.TabItem
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.kit.themedArt

@Composable
fun PlayMediaNavigation(
    items: List<TabItem>, selectedKey: String, onSelect: (String) -> Unit,
) {
    // A font scale above 1.2 counts as large: at 1.3 tiles are 80dp tall, while at 1.0 or exactly
    // 1.2 they are 58dp.
    val big = LocalDensity.current.fontScale > 1.2f
    val flex = if (big) 80f else 58f
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.xs),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every tile gets weight 1f, so four items each take a quarter of the width left after the
        // 4dp gaps.
        items.forEach { item ->
            val on = item.key == selectedKey
            // The clip comes before the chunky and clickable modifiers, so the press ripple is
            // held inside the same rounded shape.
            Column(
                modifier = Modifier.weight(1f).height(flex.dp).clip(Radii.md)
                    .chunky(
                        radius = 16.dp,
                        surface = if (on) C.menuChosen else C.menuFill,
                        lip = 3.dp,
                        border = C.menuRule,
                    )
                    .clickable(role = Role.Tab) { onSelect(item.key) }
                    .semantics(mergeDescendants = true) {
                        // Merging descendants makes the tile read as one tab, using the item label
                        // and selected state, whatever inner text is shown.
                        contentDescription = item.label; selected = on
                    },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Art wins over the icon when themedArt gives a resource; if both art and icon are
                // null the tile has no image.
                val themed = item.art?.let { themedArt(it) }
                if (themed != null) {
                    // The tint applies only when the terminal style flag is set; otherwise the art
                    // keeps its own colours.
                    Image(
                        painterResource(themed), null,
                        modifier = Modifier.size(30.dp),
                        colorFilter = if (C.style.terminal)
                            ColorFilter.tint(if (on) C.onMenuChosen else C.menuInk) else null,
                    )
                } else item.icon?.let {
                    Icon(
                        if (on) Ph.fill(it) else it, null, Modifier.size(22.dp),
                        tint = if (on) C.onMenuChosen else C.menuInk,
                    )
                }
                // The visible label is left out for the "Adult" key; screen readers still get it
                // from the contentDescription.
                if (item.key != "Adult")
                    Text(
                        item.label,
                        color = if (on) C.onMenuChosen else C.menuInk,
                        style = Txt.xs, textAlign = TextAlign.Center, maxLines = 2,
                    )
                // The badge count is shown only when above zero, so a zero or negative count hides
                // it.
                if (item.badge > 0)
                    Text(
                        "${item.badge}", color = if (on) C.onMenuChosen else C.menuInk,
                        style = Txt.xs,
                    )
            }
        }
    }
}
