/*
 * Builds the cancel action for a pending summary, which only resets closingState to null.
 */
package app.renvatia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.renvatia.net.PhotoSharesApi

/** Dismiss button for the pending set: clears [closingState] without any request. */
internal class PhotoSetsCloseButton(private val closingState: MutableState<PhotoSharesApi.Summary?>) { @Composable operator fun invoke() {
    // Unlike the confirm button, nothing is launched here.
    TextButton(onClick = { closingState.value = null }) { PhotoSetsCloseLabel() }
}}
