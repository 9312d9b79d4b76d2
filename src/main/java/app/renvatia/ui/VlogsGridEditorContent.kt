/*
 * Supplies the body of the edit dialog: a single-line field for the shared draft title, a delete
 * action and a short note. Typing only changes the draft; the parent's save button sends it.
 * Delete follows the same pattern as save: it clears `editing` to close the dialog, calls the API
 * on the IO dispatcher, then calls `onChanged` on success or stores the exception message in
 * `error`.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.StoriesApi
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun VlogsGridEditorContent(
    title: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    vlog: StoriesApi.Vlog,
    onChanged: () -> Unit,
    editing: MutableState<StoriesApi.Vlog?>,
    error: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
        // `take(300)` caps the draft, so pasting 350 characters keeps only the first 300.
        OutlinedTextField(
            value = title.value,
            onValueChange = { title.value = it.take(300) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            textStyle = Txt.body,
            colors = fieldColors(),
        )
        // Delete runs at once, with no second prompt, and the dialog closes before the request
        // finishes.
        TextButton(onClick = {
            editing.value = null
            scope.launch {
                try {
                    // Runs off the main thread because the call does network work.
                    withContext(Dispatchers.IO) { StoriesApi.deleteVlog(context, vlog.id) }
                    // Reached only when the delete did not throw, so the list reloads only after a
                    // success.
                    onChanged()
                } catch (e: Exception) {
                    error.value = e.message
                }
            }
        }) { Text(stringResource(R.string.common_delete), color = C.redText) }
        Text(stringResource(R.string.mobile_stVideoKeepsFile), color = C.muted, style = Txt.xs)
    }
}
