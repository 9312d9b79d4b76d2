/*
 * Draws the confirming button of the photo-set share dialog: Close once a share exists, otherwise
 * Share. All state lives in MutableState objects passed in and shared with the other dialog
 * pieces. Tapping Share runs submit, which marks the dialog busy, clears the error and turns
 * chosen friend ids into handles. It then launches PhotoSetDialogSend on the given scope, handing
 * it the same title, days, strip, made, error and busy states.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.renvatia.net.ChatApi
import app.renvatia.net.PhotoSharesApi
import app.renvatia.net.StoriesApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PhotoSetDialogButtons(
    private val onClose: (Boolean) -> Unit,
    private val picked: List<StoriesApi.Story>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val made: MutableState<PhotoSharesApi.Made?>,
    private val busy: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val chosen: MutableState<Set<String>>,
    private val error: MutableState<String?>,
    private val friends: MutableState<List<ChatApi.Person>?>,
    private val days: MutableIntState,
    private val strip: MutableState<PhotoSharesApi.LinkedStrip?>
) {
    @Composable
    operator fun invoke() {
        if (made.value != null) {
            TextButton({ onClose(true) }, content = { Text("Close") })
            return
        }
        // I need a set name, at least one chosen friend and no more than 500 picked items.
        val ok = !busy.value &&
                title.value.isNotBlank() &&
                chosen.value.isNotEmpty() &&
                picked.size <= 500
        TextButton(
            {
                submit(scope, busy, error, friends, chosen, ctx, picked, title, days, strip, made)
            },
            enabled = ok,
            content = { Text("Share") }
        )
    }

    companion object {
        private fun submit(
            scope: CoroutineScope,
            busy: MutableState<Boolean>,
            error: MutableState<String?>,
            friends: MutableState<List<ChatApi.Person>?>,
            chosen: MutableState<Set<String>>,
            ctx: Context,
            picked: List<StoriesApi.Story>,
            title: MutableState<String>,
            days: MutableIntState,
            strip: MutableState<PhotoSharesApi.LinkedStrip?>,
            made: MutableState<PhotoSharesApi.Made?>
        ) {
            busy.value = true
            error.value = null
            val handles = (friends.value ?: emptyList<ChatApi.Person>())
                .filter { p -> chosen.value.contains(p.id) }
                .map { it.handle }
            scope.launch(block = PhotoSetDialogSend(ctx, picked, handles, title, days, strip, made, error, busy))
        }
    }
}
