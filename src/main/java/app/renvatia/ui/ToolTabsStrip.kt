/*
 * Renders a two-part strip: a segmented picker that writes the chosen group name into the shared
 * tab state, and below it a row of equal-width tool buttons for that group. On each recomposition
 * the active group is found again from tab.value, so the picker and the buttons stay in step.
 * Tapping a button passes its tool to onOpen.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renvatia.ui.kit.Segmented

/** Strip content: a segmented group picker above a row of up to four tool buttons of the picked group. */
@Composable
internal fun ColumnScope.ToolTabsStrip(
    groups: List<Pair<String, List<Tool>>>,
    tab: MutableState<String>,
    byTool: Map<Tool, Triple<String, Int, String>>,
    onOpen: (Tool) -> Unit,
) {
    Box(Modifier.padding(horizontal = S.lg, vertical = S.sm), contentAlignment = Alignment.TopStart) {
        // Picking a segment only updates tab.value; the row below reads the new value on the next
        // composition.
        Segmented(groups.map { it.first }, tab.value, { tab.value = it })
    }
    // tab.value must match one of the group names, because first throws when nothing matches.
    val active = groups.first { it.first == tab.value }.second
    Row(
        Modifier.fillMaxWidth().padding(horizontal = S.sm).padding(bottom = S.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // A tool with no byTool entry draws nothing, and the first element of its entry is never
        // used.
        active.forEach { tool ->
            byTool[tool]?.let { (_, mark, label) ->
                Column(
                    Modifier.weight(1f).clickable { onOpen(tool) }
                        .padding(vertical = S.sm),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    MarkIcon(mark, 28.dp)
                    Text(
                        label,
                        style = Txt.xs,
                        color = C.ink,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
        // Pads the row to four weighted slots so each button keeps a quarter of the width. Three
        // tools get one spacer; with four or more tools, repeat runs zero times.
        repeat(4 - active.size) { Spacer(Modifier.weight(1f)) }
    }
}
