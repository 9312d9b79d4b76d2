/*
 * Fills a lazy grid cell with the empty state for when there are no chapters: an illustration
 * above a muted message, centered and evenly spaced.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R

@Composable
internal fun LazyGridItemScope.LifeOverviewChroniclesEmpty() {
    // Full width together with horizontal centering keeps both children centered across the cell,
    // however wide the cell is.
    Column(
        Modifier.fillMaxWidth().padding(S.xl),
        verticalArrangement = Arrangement.spacedBy(S.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // LifeArt receives the key "chronicle" at a fixed 104 dp size.
        LifeArt("chronicle", Modifier.size(104.dp))
        Text(stringResource(R.string.chronicles_noChapters), Modifier, C.muted, style = Txt.body)
    }
}
