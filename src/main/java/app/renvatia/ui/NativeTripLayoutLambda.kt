/*
 * Builds the trip page body as a composable lambda: a padded column with the search panel, a 1dp
 * divider and the bottom tab strip. The search panel reads the shared center coordinate and sends
 * its map, preview and results actions back into the NativeTripState. Tab picks go through
 * selectPage.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.net.TripApi
import kotlin.ranges.coerceIn

// The trip page shell: search header, division line,
// then the bottom tab strip.

internal class NativeTripLayoutLambda(
    private val state: NativeTripState,
    private val availableHeight: Float,
    private val compact: Boolean,
    private val centerDelegate: MutableState<TripApi.Coordinate?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(S.xs)) {
        // For example, an availableHeight of 300 gives 140dp for the list. That stays 140 when not
        // compact and is cut to 96 when compact, while an availableHeight of 180 gives 20, which
        // is raised to 44.
        NativeTripSearch(
            centerDelegate.value,
            { state.page = TripPage.Map },
            { showPreview(state, it) },
            // Leave 160dp for the rest of the layout, but keep the list between 44dp and its cap.
            Dp(availableHeight - 160f).coerceIn(Dp(44f), Dp(if (compact) 96f else 220f)),
            {
            MapPlaceResults(state)
            },
        )
        HorizontalDivider(thickness = 1.dp, color = C.border)
        TripDockTabs(state.page, { selectPage(state, it) })
        }
    }
    
    companion object {
        private fun showPreview(state: NativeTripState, result: TripApi.SearchResult) {
            state.showPreview(result)
        }

        /**
         * Every tab pick sets editing to null along with the new page.
         */
        private fun selectPage(state: NativeTripState, page: TripPage) {
            state.page = page
            state.editing = null
        }
    }
}
