/*
 * Renders the category picker body as a height-capped, scrollable column: a text field for typing
 * a new category, then one row for "no category" and one row per existing category. The class
 * itself is the composable function value, so callers pass an instance wherever a `@Composable ()
 * -> Unit` slot is expected. Typing only updates `freshState`, which the caller owns. Tapping a
 * row reports that row's name, or null for "no category", through `onPick`.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.ui.kit.fieldColors

/**
 * Body of the category picker dialog: a free-text field for a new category followed by
 * a "no category" entry and the existing categories.
 */
internal class CategoryDialogContent(
    private val categories: List<String>,
    private val freshState: MutableState<String>,
    private val current: String?,
    private val onPick: (String?) -> Unit,
) : @Composable () -> Unit {
    /**
     * Reads all inputs from constructor fields, so a new instance is needed to show a different
     * list or selection.
     */
    @Composable
    override operator fun invoke() {
        // Caps the column at 420 dp and lets anything taller scroll inside it, so a long category
        // list never pushes the dialog past that height.
        Column(
            modifier = Modifier.heightIn(max = 420.dp).verticalScroll(
                rememberScrollState(),
            ),
            verticalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            // Writes each edit straight back into `freshState` and never calls `onPick`, so the
            // typed value only reaches whoever reads that shared state.
            OutlinedTextField(
                value = freshState.value,
                onValueChange = { next ->
                    freshState.value = next
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.mobile_playMyCategories)) },
                textStyle = Txt.body,
                singleLine = true,
                colors = fieldColors(),
            )
            // Puts the null entry first so "no category" is always at the top, then maps each
            // category to itself as both name and label; for example ["Jazz","Rock"] becomes
            // (null, no-category text), ("Jazz","Jazz"), ("Rock","Rock"). A duplicate name gives
            // duplicate rows.
            listOf<Pair<String?, String>>(
                null to stringResource(R.string.mobile_playNoCategory),
            ).plus(categories.map { it to it }).forEach { (name, label) ->
                // A blank current category counts as "no category".
                val selected = name == current?.ifBlank { null }
                // Selected rows swap to a blue fill with `onBlue` text. Every row keeps a 1 dp
                // border and is cut to one ellipsized line.
                Text(
                    text = label,
                    modifier = Modifier.fillMaxWidth()
                        .background(if (selected) C.blue else C.bg, RectangleShape)
                        .border(1.dp, C.border, RectangleShape)
                        .pressable { onPick(name) }
                        .padding(horizontal = S.sm, vertical = S.sm),
                    color = if (selected) C.onBlue else C.ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = Txt.body,
                )
            }
        }
    }
}
