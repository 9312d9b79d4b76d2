/*
 * Shows the given contacts as rows sorted by name, or a placeholder message when there are none.
 * Each row's label, detail line and action icons are built from the contact. Tapping a row stores
 * that contact in the shared editing state.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.ListRow

@Composable
internal fun ColumnScope.ContactsList(
    shown: List<ThingsApi.Contact>,
    context: Context,
    editing: MutableState<ThingsApi.Contact?>,
) {
    // sortedBy returns a new sorted list and leaves shown unchanged.
    for (c in shown.sortedBy { it.name }) {
        val name = c.name
        // A null nickname gives an empty suffix, so the label is just the name. Otherwise the
        // nickname is appended after a dot separator.
        val nick = c.nickname?.let { " · $it" }.orEmpty()
        // The detail joins the non-null company, first phone and birthday with dots. If all three
        // are null, the joined string is blank and ifBlank turns it into null.
        ListRow(
            title = "$name$nick",
            leading = { ContactAvatar(c) },
            subtitle = listOfNotNull(c.company, c.phones.firstOrNull(), c.birthday)
                .joinToString(" · ").ifBlank { null },
            trailing = { ContactIcons(c, context) },
            onClick = { editing.value = c },
        )
    }
    // The placeholder depends on shown, not on the sorted copy, and appears only when there is no
    // contact to loop over.
    if (shown.isEmpty()) Text(
        stringResource(R.string.common_nothingYet),
        modifier = Modifier.padding(S.md),
        color = C.muted,
        style = Txt.sm,
    )
}
