/*
 * Shows a one-line input for a handle with an optional error line beneath it. The caller owns both
 * MutableState holders, reads the typed text and decides when to set or clear the error.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.renvatia.ui.kit.fieldColors

@Composable
private fun ShareToDialogField(handle: MutableState<String>, error: MutableState<String?>) {
    Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
        // Each keystroke is stored straight into handle; nothing here trims or validates the text.
        OutlinedTextField(
            value = handle.value,
            onValueChange = { handle.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("shareDm.field.handle", color = C.muted) },
            prefix = { Text("shareDm.field.help.service", color = C.textDim, style = Txt.xs) },
            colors = fieldColors(),
            textStyle = Txt.body,
        )
        // The error line appears only while error is non-null; this composable never sets it.
        error.value?.let { Text(it, color = C.red, style = Txt.sm) }
    }
}
