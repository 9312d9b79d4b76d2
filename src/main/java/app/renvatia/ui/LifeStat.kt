package app.renvatia.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A stat shown on the life screens: value, label, icon and an optional click action. */
internal data class LifeStat(
    val value: String,
    val label: String,
    val icon: ImageVector,
    val onClick: (() -> Unit)? = null,
)
