/*
 * Wraps BackupCard in a box that insets it horizontally, adds space below it, and anchors it to
 * the top start.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.PhotosBackupBox() {
    Box(Modifier.padding(horizontal = S.md).padding(bottom = S.xl), contentAlignment = Alignment.TopStart) {
        BackupCard()
    }
}
