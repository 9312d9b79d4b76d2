/*
 * Renders the recent place at index in items as a history row, with a remove action and a
 * selection that goes through pick.
 */
package app.renvatia.travel.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.renvatia.travel.MapViewModel
import app.renvatia.travel.data.PoiRepository
import app.renvatia.travel.data.RecentPlaces

import kotlinx.coroutines.CoroutineScope

// One entry of the recent places list.
@Composable
fun LazyItemScope.SearchItemsBlock(
    items: List<PoiRepository.Poi>,
    index: Int,
    ctx: Context,
    scope: CoroutineScope,
    session: String,
    viewModel: MapViewModel,
    onBack: () -> Unit,
    recent: MutableState<List<PoiRepository.Poi>>,
    busy: MutableState<Boolean>,
) {
    // index must lie within items.indices or this throws IndexOutOfBoundsException; for example, a
    // list of size 3 accepts 0 to 2.
    val item = items[index]
    // The third argument removes this item through RecentPlaces.remove and hands it recent; the
    // trailing lambda picks the item.
    PlaceRow(item, Icons.Filled.History, { RecentPlaces.remove(ctx, item, recent) }) {
        pick(scope, session, ctx, viewModel, onBack, busy, item)
    }
}
