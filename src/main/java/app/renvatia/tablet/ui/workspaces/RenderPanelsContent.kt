/*
 * Lays out a tablet workspace as up to three side-by-side panes: a navigation column, a primary
 * pane and a supporting pane. workspacePanePlan receives the available size and font scale, and
 * its navigation and supporting flags decide which panes appear. Pane widths come from the given
 * dp values scaled by the clamped font scale. Pane content is wrapped in movable content, so it
 * moves between slots without losing state. Whether the supporting pane is shown is reported to
 * onSupportingChanged and, for the music workspace, to the presentation's musicVisibility.
 */
package app.renvatia.tablet.ui.workspaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.renvatia.ui.WorkspaceDestination
import app.renvatia.ui.workspacePanePlan
import app.renvatia.ui.kit.chunky

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
internal fun RenderPanelsContent(
    key: String,
    presentation: TabletPresentation,
    navigation: List<WorkspaceDestination>,
    compact: @Composable (() -> Unit)?,
    primary: @Composable () -> Unit,
    supporting: (@Composable () -> Unit)?,
    supportingWidthDp: Float,
    primaryWidthDp: Float?,
    onSupportingChanged: ((Boolean) -> Unit)?,
) {
    BoxWithConstraints {
        val maxWidth = maxWidth
        val plan = workspacePanePlan(
            width = maxWidth,
            height = maxHeight,
            fontScale = LocalDensity.current.fontScale,
            hasNavigation = navigation.isNotEmpty(),
            hasSupporting = supporting != null,
            supportingWidthDp = supportingWidthDp,
        )
        // Reading the lambdas through updated state lets the remembered movable content and the
        // effects below call the latest ones without being recreated.
        val currentPrimary = rememberUpdatedState(primary)
        val currentSupporting = rememberUpdatedState(supporting)
        val currentCompact = rememberUpdatedState(compact)
        val reportSupporting = rememberUpdatedState(onSupportingChanged)
        // Keyed on plan.supporting: when the flag flips, the old effect's dispose first reports
        // false and then the new value is reported; leaving composition also reports false.
        DisposableEffect(plan.supporting) {
            reportSupporting.value?.invoke(plan.supporting)
            onDispose {
                reportSupporting.value?.invoke(false)
            }
        }
        // Movable content keeps each pane's state while the layout changes; it is rebuilt per workspace key.
        val main = remember(key) { movableContentOf { currentPrimary.value() } }
        val support = remember(key) { movableContentOf { currentSupporting.value?.invoke() } }
        val narrow = remember(key) { movableContentOf { currentCompact.value?.invoke() } }
        // Because this effect sits inside the branch, switching the key away from music disposes
        // it and resets musicVisibility to false.
        if (key == "music") {
            DisposableEffect(plan.supporting) {
                presentation.musicVisibility.value = plan.supporting
                onDispose {
                    presentation.musicVisibility.value = false
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (plan.navigation) {
                // Font scale is clamped to 1–2, so at fontScale 1.5 the column is 330dp wide,
                // while at 0.85 it stays 220dp.
                val navScale = LocalDensity.current.fontScale.coerceIn(1f, 2f)
                Column(
                    modifier = Modifier
                        .width(220.dp * navScale)
                        .fillMaxHeight()
                        .chunky(radius = 20.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(12.dp)
                        .testTag("workspace-navigation"),
                    verticalArrangement = Arrangement.Top,
                ) {
                    navigation.forEach { destination ->
                        WorkspaceNavigationRow(destination)
                    }
                }
            }
            val primaryScale = LocalDensity.current.fontScale.coerceIn(1f, 2f)
            // A fixed primary width applies only while the supporting pane shows; for example,
            // primaryWidthDp 400 at fontScale 1.3 gives 520dp, and the supporting pane then takes
            // the remaining weight.
            val primaryModifier = when {
                plan.supporting && primaryWidthDp != null -> Modifier.width((primaryScale * primaryWidthDp).dp)
                else -> Modifier.weight(1f)
            }
            Box(
                modifier = primaryModifier
                    .fillMaxHeight()
                    .testTag("workspace-primary"),
                contentAlignment = Alignment.TopStart,
            ) {
                // When the plan hides the supporting pane, the compact content replaces the
                // primary content, provided both supporting and compact exist.
                if (!plan.supporting && supporting != null && compact != null) {
                    narrow()
                } else {
                    main()
                }
            }
            val supportingScale = LocalDensity.current.fontScale.coerceIn(1f, 2f)
            // Below 1000dp of width the supporting pane is always 288dp before scaling; from
            // 1000dp, a supportingWidthDp of 360 stays 360 while 240 is raised to 288.
            val supportingWidth = supportingWidthDp.coerceAtLeast(288f)
                .takeIf { maxWidth >= 1_000.dp } ?: 288f
            val supportingSlot = if (primaryWidthDp != null) Modifier.weight(1f)
            else Modifier.width((supportingScale * supportingWidth).dp)
            if (plan.supporting) {
                Box(
                    modifier = supportingSlot
                        .fillMaxHeight()
                        .chunky(radius = 20.dp)
                        .testTag("workspace-supporting"),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Box stacks its children, so the music scene is drawn first and the
                    // supporting content is drawn over it.
                    if (key == "music") {
                        TabletNowPlayingScene()
                    }
                    support()
                }
            }
        }
    }
}
