/*
 * Draws the dialog's Cancel button, which reports false to onClose.
 */
package app.renvatia.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.renvatia.net.PhotoSharesApi

internal class PhotoSetDialogCloseButton(
    private val onClose: (Boolean) -> Unit,
    private val made: MutableState<PhotoSharesApi.Made?>,
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // I only show the cancel button before a share exists.
        if (made.value == null) {
            // It hides once made is set, when Close takes over, and it disables while a send is
            // busy.
            TextButton(
                { onClose(false) },
                enabled = !busy.value,
                content = { Text("Cancel") }
            )
        }
    }
}
