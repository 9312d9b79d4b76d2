/*
 * Shows a horizontally scrolling Segmented control for choosing a tool. Each pair in tools holds
 * an id and a label. Segmented works with labels, so the selected id is mapped to its label, and a
 * tapped label is mapped back to its id before onSelect runs. tool must match an id in tools, and
 * labels should be unique, because both lookups take the first match.
 */
package app.renvatia.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renvatia.ui.kit.Segmented

internal fun SharedPlannerToolTabsContent(
    tool: String,
    tools: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
): @Composable BoxWithConstraintsScope.() -> Unit = {
    val minTabWidth = maxWidth
    val scroll = rememberScrollState()
    LaunchedEffect(tool, scroll.maxValue) {
        // Bring the selected tab into view
        val index = tools.indexOfFirst { it.first == tool }
        if (index >= 0 && tools.size > 1) {
            // The scroll offset is proportional to the tab's position. For example, index 2 of 5
            // tools with maxValue 900 scrolls to 900*2/4 = 450. The effect runs again whenever the
            // tool or the scroll range changes.
            scroll.animateScrollTo(scroll.maxValue * index / (tools.size - 1))
        }
    }
    Row(
        modifier = Modifier.horizontalScroll(scroll),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The minimum width is the box's available width, so the strip always fills the box.
        Segmented(
            options = tools.map { it.second },
            selected = tools.first { it.first == tool }.second,
            onSelect = remember(onSelect, tools) {
                { item: String -> onSelect(tools.first { it.second == item }.first) }
            },
            modifier = Modifier.widthIn(minTabWidth).width(1440.dp),
            height = 34.dp
        )
    }
}
