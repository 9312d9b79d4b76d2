/*
 * Shows two stacked text fields, one for a chat handle and one for a message. Each field writes
 * straight back into a MutableState that the caller owns, so the caller reads the typed values
 * from those states rather than from a callback.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.R
import app.renvatia.ui.kit.fieldColors

@Composable
internal fun TrackMenuInputFields(
    handle: MutableState<String>,
    message: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(S.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // The handle stays on one line and shows its string resource as a prefix inside the field,
        // before the typed text.
        OutlinedTextField(
            value = handle.value,
            onValueChange = { handle.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = Txt.body,
            prefix = { Text(stringResource(R.string.chat_handle)) },
            singleLine = true,
            colors = fieldColors(),
        )
        // The message may span several lines, and at most three are shown at once.
        OutlinedTextField(
            value = message.value,
            onValueChange = { message.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = Txt.body,
            label = { Text(stringResource(R.string.chat_message)) },
            maxLines = 3,
            colors = fieldColors(),
        )
    }
}
