/*
 * Renders search results in compact form as a full-size lazy list padded at the top. The
 * saved-places section comes before the results only while no query or category is set. Each
 * result row hands its place to pick together with the shared busy state. The list ends with an
 * empty-state row once a filtered search has finished with nothing found.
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

internal class CompactContent(
    private val saved: LazyListScope.() -> Unit,
    private val shown: List<PoiRepository.Poi>,
    private val scope: CoroutineScope,
    private val session: String,
    private val ctx: Context,
    private val viewModel: MapViewModel,
    private val onBack: () -> Unit,
    private val query: MutableState<String>,
    private val cat: MutableState<PlaceSearch.Category?>,
    private val busy: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        val modifier = Modifier
            .fillMaxSize()
            .padding(top = S.sm)
        // The list builder is rebuilt only when one of these keys changes, such as a new shown
        // list; query, cat and busy are read each time the builder runs. For example, with a blank
        // query, a null cat and an empty shown list, only the saved rows appear and no empty-state
        // row is added.
        val content = remember<LazyListScope.() -> Unit>(saved, shown, scope, session, ctx, viewModel, onBack) { {
            // Saved places are listed only while neither a query nor a category filters the results.
            if (query.value.isBlank() && cat.value == null) {
                saved()
            }
            items(shown.size) { index ->
                val poi = shown[index]
                val place = Icons.Filled.Place
                // One click handler is kept per row across recompositions while its poi stays the
                // same.
                val onClick = remember(scope, session, ctx, viewModel, onBack, poi) {
                    { pick(scope, session, ctx, viewModel, onBack, busy, poi) }
                }
                PlaceRow(poi, place, onTap = onClick)
            }
            // Empty-state row when a search finished without results.
            if (shown.isEmpty() && !busy.value && (query.value.isNotBlank() || cat.value != null)) {
                item(content = `ComposableSingletons$SearchScreenKt`.`lambda-2`)
            }
        } }
        LazyColumn(modifier, content = content)
    }
}
