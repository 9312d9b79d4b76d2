/*
 * Renders a two-field share form, a single-line handle field above a free-form message field, both
 * full width and stacked from the top start. Each keystroke is written straight into a
 * caller-owned MutableState, so the caller reads the current text of both fields whenever it acts
 * on the share.
 */
package app.renvatia.ui

import app.renvatia.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

@Composable
private fun ShareDialogContent(
    handle: MutableState<String>,
    message: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = handle.value,
            onValueChange = { handle.value = it },
            singleLine = true,
            label = { Text(stringResource(R.string.story_share_handle_label)) },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(S.sm))
        // Unlike the handle field, this one omits singleLine, so the message can hold line breaks
        // and grow taller.
        OutlinedTextField(
            value = message.value,
            onValueChange = { message.value = it },
            label = { Text(stringResource(R.string.story_share_message_label)) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
