/*
 * Renders one workspace destination as a tappable row. The selected flag picks both the surface
 * colour and the depth passed to chunky, and taps go to the destination's onSelect. Inside, an
 * icon, the title and an optional badge count share one line, with an optional detail line below.
 */
package app.renvatia.tablet.ui.workspaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.renvatia.ui.C
import app.renvatia.ui.Txt
import app.renvatia.ui.WorkspaceDestination
import app.renvatia.ui.kit.chunky

// One navigation entry: raised chunky surface when selected, flat otherwise.
@Composable fun WorkspaceNavigationRow(destination: WorkspaceDestination) {
    // Modifier order matters here. The padding comes after chunky, so the 12.dp inset sits inside
    // the drawn, clickable surface. heightIn keeps rows at least 56.dp tall even without a detail
    // line.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .chunky(
                14.dp,
                if (destination.selected) C.raise else C.surface,
                depth = if (destination.selected) 3.dp else 0.dp,
                onClick = destination.onSelect,
            )
            .padding(12.dp)
            .testTag("workspace-destination-${destination.key}"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(destination.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = C.iconTone)
            // weight(1f) gives the title all the leftover width, which pushes any badge to the
            // trailing edge.
            Text(destination.title, modifier = Modifier.weight(1f), color = C.ink, style = Txt.sm)
            // The badge appears only for counts above zero, so zero or negative counts show
            // nothing.
            if (destination.badge > 0) Text(destination.badge.toString(), color = C.muted, style = Txt.xs)
        }
        // This line is drawn only when detail is non-null. An empty string still adds a Text with
        // its 4.dp top padding.
        destination.detail?.let { Text(it, color = C.muted, style = Txt.xs, modifier = Modifier.padding(top = 4.dp)) }
    }
}
