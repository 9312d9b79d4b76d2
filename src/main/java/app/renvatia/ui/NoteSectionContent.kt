/*
 * Renders a shared-calendar note in a column: first a muted line with the update time and the
 * handle of the member who last edited it, then the note body.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.renvatia.net.SharedCalendarApi

@Composable
internal fun ColumnScope.NoteSectionContent(
    note: SharedCalendarApi.Note,
    pageState: MutableState<SharedCalendarApi.Page>,
) {
    // Show the handle of the member who last updated the note, or an ellipsis if unknown.
    val updatedByHandle = pageState.value.members
        .find { it.userId == note.updatedBy }
        ?.handle ?: "…"
    // Reading pageState.value during composition means a later change to the member list
    // recomposes this and updates the shown handle.
    Text(
        "${note.updatedAt} · $updatedByHandle",
        color = C.muted, style = Txt.xs,
    )
    Text(note.body, color = C.ink, style = Txt.body)
}
