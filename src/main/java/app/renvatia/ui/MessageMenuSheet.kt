/*
 * Renders the body of a long-press menu for one chat message and picks its actions from the
 * message's state and from whether the viewer sent it. A delivered message gets a reaction row and
 * a horizontally scrolling action bar, while a failed or pending one gets only a discard row. Most
 * actions go back to the caller as callbacks. Copy writes to the clipboard itself, and the two
 * deleting actions only set a confirmation key.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.foundation.shape.CircleShape
import app.renvatia.core.design.R
import app.renvatia.net.ChatApi
import java.time.Instant

internal object MessageMenuSheet {
    @Composable fun ColumnScope.Content(
        message: ChatApi.Message,
        mine: Boolean,
        onReply: () -> Unit,
        onForward: () -> Unit,
        onEdit: () -> Unit,
        onPin: () -> Unit,
        onReact: (String) -> Unit,
        cm: androidx.compose.ui.platform.ClipboardManager,
        confirm: MutableState<String?>,
        onDiscard: () -> Unit,
        onDismiss: () -> Unit,
    ) {
        Column(Modifier.fillMaxWidth().padding(bottom = S.xl)) {
            // A failed or pending message goes to the else branch and offers only discard.
            if (!message.failed && !message.pending) {
                if (message.unsentAt == null) Row(
                    Modifier.fillMaxWidth().padding(S.md),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    // Tapping an emoji passes that same string to onReact, and the row is hidden
                    // once the message has been unsent.
                    listOf("❤️", "😆", "😮", "😢", "😠", "👍").forEach { e ->
                        Text(
                            e, style = Txt.h2,
                            modifier = Modifier.clip(CircleShape).clickable { onReact(e) }
                                .padding(S.xs),
                        )
                    }
                }
                // Own text messages stay editable for 15 minutes after creation.
                val canEdit = mine && message.kind == "text" && message.unsentAt == null &&
                    runCatching {
                        // If createdAt does not parse as an ISO-8601 instant, runCatching yields
                        // false and edit stays hidden. For example, a message 14 minutes old gives
                        // 840,000 < 900,000 and can be edited, but at exactly 15 minutes it
                        // cannot.
                        System.currentTimeMillis() - Instant.parse(message.createdAt).toEpochMilli() < 15 * 60_000L
                    }.getOrDefault(false)
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                        .padding(horizontal = S.sm),
                    horizontalArrangement = Arrangement.spacedBy(S.xs),
                ) {
                    if (message.unsentAt == null)
                        MenuIcon(Ink.reply, stringResource(R.string.chat_reply), false, onReply)
                    // Call and system messages can still be replied to and pinned, but not
                    // forwarded.
                    if (message.unsentAt == null && message.kind !in setOf("call", "system"))
                        MenuIcon(Ink.forward, stringResource(R.string.chat_forward), false, onForward)
                    if (message.kind == "text" && message.body != null) MenuIcon(
                        Ink.copy, stringResource(R.string.chat_copy), false,
                    ) { cm.setText(AnnotatedString(message.body!!)); onDismiss() }
                    if (canEdit) MenuIcon(Ink.edit, stringResource(R.string.chat_edit), false, onEdit)
                    if (message.unsentAt == null)
                        MenuIcon(Ink.pin, stringResource(R.string.chat_pin), false, onPin)
                    // Unsend and delete-for-me do not act directly: they store "unsend" or "me" in
                    // confirm, which leaves the decision to whoever reads that state.
                    if (mine && message.unsentAt == null) MenuIcon(
                        Ink.delete, stringResource(R.string.chat_unsend), true,
                    ) { confirm.value = "unsend" }
                    // Delete-for-me appears for every delivered message, including unsent ones and
                    // other people's messages.
                    MenuIcon(Ink.visibilityOff, stringResource(R.string.chat_deleteForMe), true) { confirm.value = "me" }
                }
            } else ListRowItem(stringResource(R.string.chat_cancel), onDiscard)
        }
    }
}
