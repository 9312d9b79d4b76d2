/*
 * Lays out a workspace's main and sub tab tracks on a tablet, either side by side or stacked,
 * depending on the width available. The invoke operator reads the width from the
 * BoxWithConstraintsScope passed in by the caller. It calls trackTabs for the main list with tray
 * set, and for the sub list whenever that list has entries. trackTabs picks each tab's colors from
 * its selected flag and whether the track is a terminal tray, and passes clicks back through each
 * destination's onSelect. The only state held is the two lists and each track's own scroll state.
 */
package app.renvatia.tablet.ui.workspaces

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.renvatia.ui.C
import app.renvatia.ui.Txt
import app.renvatia.ui.WorkspaceDestination
import app.renvatia.ui.kit.chunky

internal class TabletTabsContent(
    private val sub: List<WorkspaceDestination>,
    private val main: List<WorkspaceDestination>,
) {
    /** One tab track: a horizontally scrolling row of chunky tabs, each with icon, title and optional badge. */
    @Composable
    private fun trackTabs(list: List<WorkspaceDestination>, modifier: Modifier, tray: Boolean) {
        // Terminal styling only ever applies to the tray track, which is always the main list, so
        // the sub track keeps the plain colors even when C.style.terminal is set.
        val terminal = tray && C.style.terminal
        Row(
            modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            list.forEach { dest ->
                val labelColor = when {
                    dest.selected && terminal -> C.onMenuChosen
                    dest.selected -> C.ink
                    terminal -> C.menuInk
                    else -> C.muted
                }
                // frame: terminal tray tabs use the menu fills, others surface (selected) / bg
                // stroke: selected terminal tab is menuChosen, other tray tabs menuRule, dock tabs none
                val frame = when {
                    terminal && dest.selected -> C.menuChosen
                    terminal -> C.menuFill
                    dest.selected -> C.surface
                    else -> C.bg
                }
                val rule = when {
                    terminal && dest.selected -> C.menuChosen
                    tray -> C.menuRule
                    else -> null
                }
                // The padding comes after chunky in the chain, so it sits inside the clickable
                // frame. The 48dp minimum height holds even when the text is short.
                Row(
                    Modifier
                        .heightIn(min = 48.dp)
                        .chunky(
                            radius = 14.dp,
                            surface = frame,
                            border = rule,
                            lip = if (dest.selected) 3.dp else 0.dp,
                            onClick = dest.onSelect,
                        )
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(
                        dest.icon,
                        contentDescription = null,
                        Modifier.size(18.dp),
                        tint = if (terminal) labelColor else C.iconTone,
                    )
                    Text(
                        dest.title,
                        style = Txt.sm,
                        color = labelColor,
                        fontWeight = if (terminal && dest.selected) FontWeight.Bold else null,
                    )
                    // A badge of zero or less is hidden entirely rather than shown as a count.
                    if (dest.badge > 0) {
                        Text(
                            dest.badge.toString(),
                            style = Txt.xs,
                            color = if (terminal) labelColor else C.muted,
                        )
                    }
                }
            }
        }
    }

    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // The threshold grows with font scale: at fontScale 1.3 the box must be at least 1430dp
        // wide before the tracks sit side by side.
        val fs = LocalDensity.current.fontScale
        // side by side only when there are sub tabs and the box is wide enough for the current font scale
        if (sub.isNotEmpty() && with(boxScope) { maxWidth } >= 1100.dp * fs) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The main track is capped at 46% of the width. In a 1200dp box it gets at most
                // 552dp, and the weighted sub track is measured afterwards and takes the rest:
                // 1200 − 552 − 16 = 632dp.
                trackTabs(
                    main,
                    Modifier.widthIn(max = with(boxScope) { maxWidth * 0.46f }),
                    tray = true,
                )
                trackTabs(sub, Modifier.weight(1f), tray = false)
            }
        } else {
            // In the stacked layout the main track is always drawn, even if its list is empty,
            // while the sub row is dropped when there are no sub tabs.
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                trackTabs(main, Modifier.fillMaxWidth(), tray = true)
                if (sub.isNotEmpty()) {
                    trackTabs(sub, Modifier.fillMaxWidth(), tray = false)
                }
            }
        }
    }
}
