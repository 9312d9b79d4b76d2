/*
 * Draws a delete icon tinted with the theme's error color and announced as "Delete" by
 * accessibility services.
 */
package app.renvatia.travel.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun TracksScreenDeleteIcon() {
    Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = "Delete",
        tint = MaterialTheme.colorScheme.error,
    )
}
