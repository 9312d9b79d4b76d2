/*
 * Renders two stacked, full-width text fields: a single-line handle field shown after an @ sign
 * and a free-form message field. Each field writes every edit straight back into the MutableState
 * the caller passed in, so the caller owns and reads both values.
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
private fun ShareOfferFields(handle: MutableState<String>, message: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
        // The @ sits in the prefix slot, so it is only displayed and never enters handle.value.
        OutlinedTextField(
            value = handle.value, onValueChange = { handle.value = it },
            prefix = { Text("@", style = Txt.body, color = C.inkDim) },
            singleLine = true, textStyle = Txt.body, modifier = Modifier.fillMaxWidth(),
            colors = fieldColors()
        )
        // Without singleLine, the message field can grow across several lines.
        OutlinedTextField(
            value = message.value, onValueChange = { message.value = it },
            label = { Text("message") }, textStyle = Txt.body, modifier = Modifier.fillMaxWidth(),
            colors = fieldColors()
        )
    }
}
