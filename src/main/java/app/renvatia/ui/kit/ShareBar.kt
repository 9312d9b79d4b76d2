/*
 * Renders a peer-share bar: a handle field with a fixed `1ife.app/` prefix, a Send button, a `•••`
 * toggle that reveals a personal-message field, and status lines for a confirmation or a failure
 * reason beneath. All input and status lives in remembered Compose state inside `ShareBar`. Both
 * the keyboard's Send action and the Send button call the local `send()`, which runs the caller's
 * suspend `onSend` in the composition's coroutine scope. The result of that call then updates the
 * shared state that the rows and the status lines read.
 */
package app.renvatia.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.ui.C
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.pressable
import kotlinx.coroutines.launch

/**
 * The peer-share bar — `1ife.app/<handle>` input plus Send button plus an optional personal
 * message behind the `•••` trigger.
 *
 * `onSend` gets the trimmed handle and (if set) the trimmed personal message and returns a
 * `Result<String>` (success = the recipient handle). The bar owns the button busy
 * state and its messages: a confirmation on success, the failure reason on failure,
 * nothing while typing a handle.
 *
 * @param onSend `(handle, message)` — sends the request.
 */
@Composable
fun ShareBar(
    onSend: suspend (handle: String, message: String?) -> Result<String>,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var handle by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // Confirmation text shown under the bar. Set only after a successful send, and cleared when a
    // new send starts or the handle is edited.
    var done by remember { mutableStateOf<String?>(null) }
    // Failure text shown under the bar. This is the exception message, or a generic string if the
    // exception has none.
    var error by remember { mutableStateOf<String?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    // True while `onSend` is running. It blocks a second send and swaps the button label for an
    // ellipsis.
    var busy by remember { mutableStateOf(false) }

    fun send() {
        // Whitespace-only input counts as blank. For example, a handle of "   " returns here and
        // nothing is launched.
        if (busy || handle.isBlank()) return
        // Old status lines are cleared first, so a previous confirmation or error never shows next
        // to the in-progress ellipsis.
        busy = true; done = null; error = null
        scope.launch {
            // The message is trimmed, and a blank message becomes null. For example, "  hi " is
            // sent as "hi", while "   " is sent as null. The message is read even when the panel
            // is closed, so hidden text is still sent.
            val sentMessage = message.trim().takeIf { it.isNotBlank() }
            // On success, a returned "@ana" becomes "ana" before it is formatted into the
            // confirmation. The handle and message fields are reset only on success, so a failed
            // send keeps the input for a retry.
            onSend(handle.trim(), sentMessage)
                .onSuccess { bare -> done = context.getString(R.string.shares_sent, bare.removePrefix("@")); handle = ""; message = "" }
                .onFailure { error = it.message ?: context.getString(R.string.common_somethingWentWrong) }
            // This runs after either outcome, which unlocks the button and `send()` again.
            busy = false
        }
    }

    // The column stacks the input row, the optional message panel, and the two status lines,
    // spaced `S.xs` apart.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(S.xs)) {
        Row(
            Modifier.fillMaxWidth().height(38.dp),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `1ife.app/` prefix + handle input
            Row(
                Modifier
                    .weight(1f)
                    .height(38.dp)
                    .background(C.navy)
                    .border(1.dp, C.onBlue.copy(alpha = 0.3f))
                    .padding(horizontal = S.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("1ife.app/", color = C.onBlue.copy(alpha = 0.6f), style = Txt.xs)
                Box(Modifier.weight(1f)) {
                    // The placeholder sits behind the text field in the same Box. It checks
                    // `isEmpty` rather than `isBlank`, so typing a single space hides it.
                    if (handle.isEmpty()) {
                        Text(stringResource(R.string.shares_handlePlaceholder), color = C.onBlue.copy(alpha = 0.45f), style = Txt.sm)
                    }
                    // Each edit clears both status lines, which is why no message appears while a
                    // handle is being typed.
                    BasicTextField(
                        value = handle,
                        onValueChange = { handle = it; done = null; error = null },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = Txt.sm.copy(color = C.onBlue),
                        singleLine = true,
                        cursorBrush = SolidColor(C.onBlue),
                        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { send() }),
                    )
                }
            }
            // Send — navy-soft on empty, blue once filled
            val sendOn = handle.isNotBlank() && !busy
            // The colour follows only whether the handle is blank, not `busy`. So the button stays
            // blue during a send, while `sendOn` separately gates the press.
            Box(
                Modifier
                    .height(38.dp)
                    .background(if (handle.isBlank()) C.navySoft else C.blue)
                    .pressable(sendOn, onClick = ::send)
                    .padding(horizontal = S.md),
                contentAlignment = Alignment.Center,
            ) {
                // The ellipsis replaces the label for the whole time `busy` is true.
                Text(
                    if (busy) "…" else stringResource(R.string.shares_send),
                    color = C.onBlue, style = Txt.sm, fontWeight = FontWeight.SemiBold,
                )
            }
            // Message trigger — `•••`
            Box(
                Modifier
                    .height(38.dp)
                    .background(C.navy)
                    .border(1.dp, C.onBlue.copy(alpha = 0.3f))
                    .pressable { menuOpen = !menuOpen }
                    .padding(horizontal = S.sm),
                contentAlignment = Alignment.Center,
            ) { Text("•••", color = C.onBlue.copy(alpha = 0.8f), style = Txt.xs) }
        }

        // Inline personal-message panel, limited to 280 characters.
        if (menuOpen) {
            // This panel is shown and hidden by the `•••` trigger. Closing it does not clear
            // `message`.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(38.dp)
                    .background(C.navy)
                    .border(1.dp, C.onBlue.copy(alpha = 0.3f))
                    .padding(horizontal = S.sm),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Like the handle field, the placeholder is drawn only while the message is
                // exactly empty.
                if (message.isEmpty()) {
                    Text(stringResource(R.string.shares_messagePlaceholder), color = C.onBlue.copy(alpha = 0.45f), style = Txt.sm)
                }
                // An edit that would go past 280 characters is dropped entirely, and the previous
                // text is kept. For example, pasting 10 characters into 275 leaves the original
                // 275 unchanged, rather than cutting the paste down to fit.
                BasicTextField(
                    value = message,
                    onValueChange = { if (it.length <= 280) message = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = Txt.sm.copy(color = C.onBlue),
                    singleLine = true,
                    cursorBrush = SolidColor(C.onBlue),
                )
            }
        }

        // Send confirmation
        done?.let { Text(it, color = C.green, style = Txt.xs) }
        // Failure reason
        error?.let { Text(it, color = C.yellow, style = Txt.xs) }
    }
}
