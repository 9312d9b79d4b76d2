/*
 * Wraps caller-provided music content in a column that fills all available space, stacking
 * children from the top and aligned to the start.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun PlayScreenMusicColumn(
    musicContent: @Composable (ColumnScope.() -> Unit),
) {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The ColumnScope receiver allows column-only modifiers such as weight.
        musicContent()
    }
}
