/*
 * Renders the saved home row, labelled from the mobile_navHome string, and routes a tap through
 * pick with the shared busy state. A tap does nothing while no home place exists.
 */
package app.renvatia.travel.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.travel.MapViewModel
import app.renvatia.travel.data.PoiRepository
import kotlinx.coroutines.CoroutineScope

private class SavedRowContent(
    private val home: PoiRepository.Poi?,
    private val scope: CoroutineScope,
    private val session: String,
    private val ctx: Context,
    private val viewModel: MapViewModel,
    private val onBack: () -> Unit,
    private val busy: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        val modifier = Icons.Filled.Home
        val text = stringResource(R.string.mobile_navHome)
        // Remembered with no keys, so one handler is kept for as long as this row stays in the
        // composition.
        val onClick = remember<() -> Unit> { {
            // Nothing to pick while no home place is saved.
            if (home != null) {
                pick(scope, session, ctx, viewModel, onBack, busy, home)
            }
        } }
        SavedRow(modifier, text, home, onClick)
    }
}
