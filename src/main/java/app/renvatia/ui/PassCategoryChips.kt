/*
 * Renders one selectable chip per pass category inside a flow row, plus a trailing members chip
 * when members is true. Each chip takes its label, icon and colours from whether it equals
 * selected, and reports its category, or null for members, through onSelect. The caller owns the
 * selection, so a tap changes nothing visible until the selected argument changes. Each chip's
 * semantics are merged into a single tab node that carries the label.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.ui.kit.chunky

/** The pass category chips: every category, plus the members lens (null) when [members] is set. */
@Composable
internal fun FlowRowScope.PassCategoryChips(
    members: Boolean,
    selected: PassCat?,
    onSelect: (PassCat?) -> Unit,
) {
    // null stands for the members lens and is appended last. With members false, only passCats()
    // are shown and null cannot be chosen here.
    for (cat in (passCats() + (if (members) listOf(null) else emptyList()))) {
        // Categories use passCatLabel. The members chip takes its label from a string resource
        // instead.
        val label = cat?.let { passCatLabel(it) } ?: stringResource(R.string.mobile_passMembers)
        // Only members, Songs, Anime and Adult get their own icons. Every other category falls
        // through to the movie icon.
        val icon = when (cat) {
            null -> Ink.group
            PassCat.Songs -> Ink.musicNote
            PassCat.Anime -> Ink.starOutline
            PassCat.Adult -> Ink.lock
            else -> Ink.movie
        }
        // Equality also matches null, so a null selected highlights the members chip when it is
        // shown.
        val picked = selected == cat
        Row(
            modifier = Modifier
                .widthIn(min = 88.dp, max = 220.dp)
                .heightIn(min = 48.dp)
                .testTag("pass-category-${cat?.category ?: "members"}")
                .chunky(
                    radius = 16.dp,
                    surface = if (picked) {
                        C.menuChosen
                    } else {
                        C.menuFill
                    },
                    lip = 3.dp,
                    onClick = { onSelect(cat) },
                )
                .semantics(mergeDescendants = true) {
                    // The label is set even for Adult, whose text is hidden, so accessibility
                    // services still announce it.
                    contentDescription = label
                    role = Role.Tab
                    this.selected = selected == cat
                }
                .padding(horizontal = S.sm, vertical = S.xs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            // The icon has no description of its own because the merged row already carries the
            // label.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (picked) C.onMenuChosen else C.menuInk,
            )
            // The adult chip shows only its icon.
            if (cat != PassCat.Adult) {
                // maxLines 2 together with the 220dp width cap lets long labels wrap rather than
                // widen the chip.
                Text(
                    text = label,
                    style = Txt.xs,
                    color = if (picked) C.onMenuChosen else C.menuInk,
                    maxLines = 2,
                )
            }
        }
    }
}
