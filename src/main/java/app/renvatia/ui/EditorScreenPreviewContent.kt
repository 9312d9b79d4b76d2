/*
 * Shows a read-only preview of an editor's title and markdown body in a padded, vertically
 * scrolling column. Both states are read during composition, so edits made through the same
 * holders appear here on the next recomposition.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import app.renvatia.core.design.R

private class EditorScreenPreviewContent(
    val title: MutableState<String>,
    private val previewLabel: String,
    val body: MutableState<TextFieldValue>,
) {
    @Composable
    fun Content() {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(S.md), verticalArrangement = Arrangement.spacedBy(S.md), horizontalAlignment = Alignment.Start) {
            val t = title.value
            // A blank title, including one made only of spaces, falls back to previewLabel.
            Text(t.ifBlank { previewLabel }, style = Txt.h3, color = C.ink)
            // Only the plain text of the TextFieldValue is checked and rendered, so its selection
            // and styling are ignored. A body of only whitespace shows the "nothing written"
            // message instead of empty markdown.
            if (body.value.annotatedString.text.isBlank()) {
                Text(stringResource(R.string.year_nothingWritten), style = Txt.sm, color = C.muted)
            } else {
                Markdown(body.value.annotatedString.text, Modifier.fillMaxWidth())
            }
        }
    }
}
