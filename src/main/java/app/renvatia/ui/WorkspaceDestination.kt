/*
 * Carries one navigation entry's label, icon, selection flag, optional detail, badge count and
 * select callback.
 */
package app.renvatia.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class WorkspaceDestination(
    val key: String,
    val title: String,
    val icon: ImageVector,
    val selected: Boolean = false,
    val detail: String? = null,
    val badge: Int = 0,
    val onSelect: () -> Unit,
)
