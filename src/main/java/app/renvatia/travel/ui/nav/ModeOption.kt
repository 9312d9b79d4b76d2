/*
 * Immutable value holding one mode option's file string, label and icon, compared by value.
 */
package app.renvatia.travel.ui.nav

import androidx.compose.ui.graphics.vector.ImageVector

data class ModeOption(val file: String, val label: String, val icon: ImageVector)
