/*
 * Builds the confirm action for one pending summary. A tap clears closingState and then starts
 * PhotoSetsCreate in the given scope with the shared error and reload states.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.renvatia.net.PhotoSharesApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Confirm button for the pending set: clears [closingState] first, then launches the request for
 *  [summary] in [scope]. */
internal class PhotoSetsCreateButton(
    private val scope: CoroutineScope, private val ctx: Context, private val summary: PhotoSharesApi.Summary,
    private val closingState: MutableState<PhotoSharesApi.Summary?>, private val errorState: MutableState<String?>, private val reloadState: MutableIntState,
) { @Composable operator fun invoke() {
    // closingState is cleared inside the click itself, before the launch, so the pending prompt
    // closes at once instead of waiting for the request.
    TextButton(onClick = { closingState.value = null; scope.launch { PhotoSetsCreate(ctx, summary, errorState, reloadState) } }) { PhotoSetsCreateLabel() }
}}
