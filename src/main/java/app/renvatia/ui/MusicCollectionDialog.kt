/*
 * Shows a dialog that loads the user's recipients from ChatApi, lets them pick one by handle and
 * add an optional message of up to 280 characters, then runs the caller's send lambda. The friend
 * list loads in a LaunchedEffect keyed on a retry counter, so bumping the counter reloads it after
 * a failure. Sending runs in the composition's coroutine scope. While busy, every control and
 * dismissal is disabled. Success calls onSent, and failure shows the error and re-enables the
 * form.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ChatApi
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Dialog for sending a collection to a friend; the caller supplies [send]. */
@Composable
fun MusicCollectionDialog(
    title: String,
    onDismiss: () -> Unit,
    send: suspend (to: String, message: String?) -> Unit,
    onSent: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the load has not succeeded yet. It chooses between the loading text, the empty
    // notice and the list below, and keeps the confirm button disabled.
    var friends by remember { mutableStateOf<List<ChatApi.Person>?>(null) }
    // Holds the chosen friend's handle rather than the person, so selection and the check mark are
    // matched by handle string.
    var selected by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only the retry button increments this, and each change restarts the load effect.
    var retry by remember { mutableStateOf(0) }

    LaunchedEffect(retry) {
        try {
            friends = ChatApi.recipients(ctx)
            error = null
        } catch (e: Throwable) {
            // Rethrowing cancellation lets the effect stop when retry changes or the dialog leaves
            // composition, instead of showing that as an error.
            if (e is CancellationException) throw e
            error = e.message
        }
    }

    // Outside taps and back presses are ignored while a send is in progress.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        containerColor = C.surface, titleContentColor = C.ink, textContentColor = C.muted,
        title = { Text(title, style = Txt.h3) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(S.sm),
            ) {
                Text(stringResource(R.string.mobile_playShareCollectionHint), color = C.muted, style = Txt.sm)
                when {
                    friends == null -> Text(stringResource(R.string.common_loading), color = C.muted, style = Txt.sm)
                    // The !! is only reached after the null branch above has ruled out null.
                    friends!!.isEmpty() -> Text(stringResource(R.string.adult_noFriends), color = C.muted, style = Txt.sm)
                    else -> friends!!.forEach { friend ->
                        Text(
                            text = (if (selected == friend.handle) "\u2713 " else "") + friend.name + " \u00b7 @" + friend.handle,
                            color = if (selected == friend.handle) C.blueText else C.ink,
                            style = Txt.body,
                            modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) { selected = friend.handle }.padding(S.sm),
                        )
                    }
                }
                // onValueChange keeps only the first 280 characters, so longer typed or pasted
                // input is cut to 280.
                OutlinedTextField(
                    value = message, onValueChange = { message = it.take(280) },
                    enabled = !busy, textStyle = Txt.body, colors = fieldColors(),
                    label = { Text(stringResource(R.string.common_message)) },
                    maxLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
                error?.let {
                    Text(it, color = C.red, style = Txt.xs)
                    // Retry is offered only when the list never loaded. An error from sending,
                    // after the list loaded, shows just the message.
                    if (friends == null) TextButton(onClick = { retry++ }) { Text(stringResource(R.string.common_tryAgain)) }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val to = selected ?: return@TextButton
                    scope.launch {
                        // Setting busy first disables the buttons, the field and dismissal before
                        // the suspend call, so a second tap cannot start another send.
                        busy = true; error = null
                        try {
                            // A message that is empty or only whitespace is passed as null; for
                            // example "  " trims to "" and becomes null.
                            send(to, message.trim().ifEmpty { null })
                            onSent()
                        } catch (e: Throwable) {
                            if (e is CancellationException) throw e
                            error = e.message
                            // Busy is reset only on failure. After success it stays true, so the
                            // dialog stays locked while onSent runs.
                            busy = false
                        }
                    }
                },
                enabled = !busy && selected != null && friends != null,
            ) { Text(stringResource(if (busy) R.string.common_sending else R.string.mobile_playShareCollectionConfirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(stringResource(R.string.common_cancel)) }
        },
    )
}
