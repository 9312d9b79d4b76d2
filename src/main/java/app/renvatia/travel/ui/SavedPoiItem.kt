/*
 * Renders the saved work-place row of the search list. It passes that place to pick along with the
 * caller's scope, session, context, view model, back callback and busy flag, so choosing it
 * follows the same path as the recent entries.
 */
package app.renvatia.travel.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Work
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.travel.MapViewModel
import app.renvatia.travel.data.PoiRepository

import kotlinx.coroutines.CoroutineScope

// Saved "work" entry of the search list; tapping it picks the saved place if one is set.
@Composable
internal fun LazyItemScope.SavedPoiItem(
    work: PoiRepository.Poi?,
    scope: CoroutineScope,
    session: String,
    ctx: Context,
    viewModel: MapViewModel,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
) {
    // When work is null the let block is skipped, so the row still shows but its action does
    // nothing.
    SavedRow(Icons.Filled.Work, stringResource(R.string.mobile_navWork), work) { work?.let { pick(scope, session, ctx, viewModel, onBack, busy, it) } }
}
