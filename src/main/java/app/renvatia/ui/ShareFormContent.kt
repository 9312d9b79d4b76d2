/*
 * Builds a playlist-share form with a hint line, a single-line handle field and a message field.
 * Both fields are controlled: each one shows its MutableState value and writes every edit straight
 * back to it. The caller, which owns handle and message, reads the entered text from those states.
 * The "@" is only a visual prefix and is never stored in handle, so a user who types "sam" leaves
 * handle as "sam".
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.renvatia.core.design.R
import app.renvatia.ui.kit.fieldColors

/**
 * Both states belong to the caller. This class only reads them for display and writes edits into
 * them, and it keeps no state of its own.
 */
private class ShareFormContent(
    private val handle: androidx.compose.runtime.MutableState<String>,
    private val message: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    operator fun invoke() {
            // Children are spaced S.sm apart. The message field sets maxLines = 3 without
            // singleLine, so it can wrap and accept newlines. It grows to three visible lines and
            // then scrolls, and its length is not limited.
            androidx.compose.foundation.layout.Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(S.sm),
                horizontalAlignment = androidx.compose.ui.Alignment.Start,
                content = {
                    androidx.compose.material3.Text(
                        text = androidx.compose.ui.res.stringResource(R.string.mobile_playSharePlaylistHint),
                        color = C.muted,
                        style = Txt.sm
                    )
                    androidx.compose.material3.OutlinedTextField(
                        value = handle.value,
                        onValueChange = { handle.value = it },
                        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                        textStyle = Txt.body,
                        prefix = { Text("@") },
                        singleLine = true,
                        colors = fieldColors()
                    )
                    androidx.compose.material3.OutlinedTextField(
                        value = message.value,
                        onValueChange = { message.value = it },
                        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                        textStyle = Txt.body,
                        label = { Text("Message") },
                        maxLines = 3,
                        colors = fieldColors()
                    )
                }
            )
    }
}
