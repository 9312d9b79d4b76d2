/*
 * Draws a delete icon tinted with the theme's error color and announced as "Delete" by
 * accessibility services.
 */
package app.renvatia.travel.ui

import androidx.camera.core.ImageReaderProxys
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
private fun TracksScreenDeleteIcon() {
    Icon(
        imageVector = ImageReaderProxys.delete,
        contentDescription = "Delete",
        tint = MaterialTheme.colorScheme.error,
    )
}
