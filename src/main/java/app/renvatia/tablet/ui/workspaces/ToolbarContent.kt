/*
 * Lays out a search field and a row of workspace action buttons, picking a stacked or side-by-side
 * layout from the width the enclosing BoxWithConstraints reports. invoke reads maxWidth once, then
 * passes a width-specific Modifier and the wide flag to TabletSearchField and toolbarActions, which
 * hold no layout decisions of their own. No state is kept here: the query text and every click go back
 * to the caller through the constructor's lambdas.
 */
package app.renvatia.tablet.ui.workspaces

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.renvatia.ui.C
import app.renvatia.ui.IconButton
import app.renvatia.ui.Ink
import app.renvatia.ui.TextButton
import app.renvatia.ui.Txt
import app.renvatia.ui.WorkspaceAction
import app.renvatia.ui.kit.fieldColors

/**
 * Called from BoxWithConstraints content with that content's receiver as scope (a class cannot
 * stand in for a composable function value, so it is invoked, not passed).
 */
internal class ToolbarContent(
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val searchLabel: String,
    private val onBack: (() -> Unit)?,
    private val actions: List<WorkspaceAction>,
) {
    @Composable
    private fun toolbarActions(modifier: Modifier = Modifier, wide: Boolean) {
        // The row scrolls horizontally, so actions wider than the space the caller allows stay
        // reachable instead of being clipped.
        Row(
            modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button appears only when a callback is supplied, and its test tag is fixed
            // rather than taken from the actions.
            if (onBack != null) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.size(48.dp).testTag("music-back"),
                ) {
                    Icon(Ink.back, contentDescription = "Back", tint = C.iconTone)
                }
            }
            actions.forEach { action ->
                if (wide) {
                    // Wide buttons show the icon and the title together, with a minimum height of
                    // 48dp to keep a full touch target.
                    TextButton(
                        onClick = action.onClick,
                        modifier = Modifier.heightIn(min = 48.dp).testTag(action.key),
                        enabled = action.enabled,
                    ) {
                        // The icon has no content description because the title text beside it
                        // already labels the button.
                        Icon(
                            action.icon,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = if (action.enabled) C.iconTone else C.muted,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            action.title,
                            color = if (action.enabled) C.ink else C.muted,
                            style = Txt.xs,
                        )
                    }
                } else {
                    // In compact mode the title moves into the icon's content description, since
                    // it is the only label left for accessibility.
                    IconButton(
                        onClick = action.onClick,
                        modifier = Modifier.size(48.dp).testTag(action.key),
                        enabled = action.enabled,
                    ) {
                        Icon(
                            action.icon,
                            contentDescription = action.title,
                            tint = if (action.enabled) C.iconTone else C.muted,
                        )
                    }
                }
            }
        }
    }

    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val width = scope.maxWidth
        // Narrow layouts stack the search field above the actions; action labels appear from 900dp on.
        if (width < 560.dp) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                TabletSearchField(query, onQueryChange, searchLabel, Modifier.fillMaxWidth())
                toolbarActions(Modifier.fillMaxWidth(), wide = width >= 900.dp)
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) is measured after the actions, so the field takes what the row
                // leaves: at 700dp the actions get at most 455dp and the field at least 700 − 455
                // − 8 = 237dp.
                TabletSearchField(query, onQueryChange, searchLabel, Modifier.weight(1f))
                // Capping the actions at 65% of the width keeps room for the search field, and any
                // actions beyond the cap scroll.
                toolbarActions(Modifier.widthIn(max = width * 0.65f), wide = width >= 900.dp)
            }
        }
    }
}

/** The toolbar's search field, labelled by [label] as placeholder and icon description. */
@Composable
internal fun TabletSearchField(query: String, onQueryChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    // The field is fully controlled: it shows query as given and sends each edit to
    // onQueryChange, so typed text appears only once the caller passes back the new query.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.testTag("music-search-input"),
        textStyle = Txt.sm,
        placeholder = { Text(label, style = Txt.sm) },
        leadingIcon = { Icon(Ink.search, contentDescription = label, tint = C.iconTone) },
        singleLine = true,
        colors = fieldColors(),
    )
}
