/*
 * Lays out a year's strip entries as a horizontally scrolling row, one LifeStripItem per entry,
 * passing the navigation handle, photo year and locale through unchanged.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.renvatia.net.LifeApi
import java.util.Locale

internal class LifeYearStripSection(
    private val year: LifeApi.Year,
    private val locale: Locale?,
    private val nav: FeatureNav,
    private val photoYear: Int?,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Top padding is zero while the bottom matches the sides, so the row sits directly under
        // the content above it in the column.
        LazyRow(
            contentPadding = PaddingValues(
                start = S.md, top = 0.dp, end = S.md, bottom = S.md,
            ),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            // An empty strip yields an empty row; entries are composed lazily as they scroll into
            // view.
            items(year.strip) { entry -> LifeStripItem(entry, nav, photoYear, locale) }
        }
    }
}
