/*
 * Renders search results as a full-size lazy list padded at the top, with no saved-places section.
 * Each row passes its place to pick along with the shared busy state, so every result uses the
 * same selection path.
 */
package app.renvatia.travel.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renvatia.travel.MapViewModel
import app.renvatia.travel.data.PlaceSearch
import app.renvatia.travel.data.PoiRepository
import app.renvatia.ui.S
import kotlinx.coroutines.CoroutineScope

internal class ResultsContent(
    private val shown: List<PoiRepository.Poi>,
    private val scope: CoroutineScope,
    private val session: String,
    private val ctx: Context,
    private val viewModel: MapViewModel,
    private val onBack: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val cat: MutableState<PlaceSearch.Category?>,
) {

    @Composable
    operator fun invoke() {
        val modifier = Modifier
            .fillMaxSize()
            .padding(top = S.sm)
        // The builder is rebuilt only when a key changes, for example a new shown list after a
        // search completes.
        val content = remember<LazyListScope.() -> Unit>(shown, scope, session, ctx, viewModel, onBack) { {
            // With three results, three rows follow in list order. With no results and busy still
            // true, neither rows nor the empty-state row appear while the search runs.
            items(shown.size) { index ->
                val poi = shown[index]
                val place = Icons.Filled.Place
                // The handler is remembered per poi, so a row keeps the same lambda while its
                // place is unchanged.
                val onClick = remember(scope, session, ctx, viewModel, onBack, poi) {
                    { pick(scope, session, ctx, viewModel, onBack, busy, poi) }
                }
                PlaceRow(poi, place, onTap = onClick)
            }
            // Empty-state row when a search finished without results.
            if (shown.isEmpty() && !busy.value && (query.value.isNotBlank() || cat.value != null)) {
                item(content = `ComposableSingletons$SearchScreenKt`.`lambda-1`)
            }
        } }
        LazyColumn(modifier, content = content)
    }
}
