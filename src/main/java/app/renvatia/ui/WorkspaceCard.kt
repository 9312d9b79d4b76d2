/*
 * One card of a workspace board or day timeline: a key that must be unique within its list, and
 * the composable drawn inside the card.
 */
package app.renvatia.ui

import androidx.compose.runtime.Composable

/** A board or timeline card; [key] also keys the lazy item that holds it. */
class WorkspaceCard(
    val key: String,
    val content: @Composable () -> Unit,
)
