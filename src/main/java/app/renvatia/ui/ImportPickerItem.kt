/*
 * Draws one selectable row in a lazy list from a (id, title, optional subtitle) triple. Both the
 * row click and the checkbox flip the row's id in a picked-id set that the caller owns and shares
 * across rows. Each toggle writes a new set into the MutableState rather than changing it in
 * place, so readers of the state recompose.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private class ImportPickerItem(
    private val items: List<Triple<String, String, String?>>,
    private val picked: MutableState<Set<String>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within the bounds of items.
        val (id, title, subtitle) = items[index]
        val checked = id in picked.value
        Row(
            Modifier
                .fillMaxWidth()
                // Clicking the row toggles the id in the picked set
                .clickable(
                    onClick = remember(checked, id) {
                        { picked.value = if (checked) picked.value - id else picked.value + id }
                    },
                )
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = remember(checked, id) {
                    { _: Boolean -> picked.value = if (checked) picked.value - id else picked.value + id }
                },
                colors = CheckboxDefaults.colors(checkedColor = C.blue, uncheckedColor = C.border),
            )
            // The weight lets the text column take all width left after the checkbox, so a long
            // title ellipsizes instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = C.ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = Txt.body,
                )
                // When the subtitle is null, the second line is left out.
                subtitle?.let { Text(it, color = C.muted, maxLines = 1, style = Txt.xs) }
            }
        }
    }
}
