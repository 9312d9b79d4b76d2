/*
 * Renders the visible foreground of a swipeable conversation by wrapping ConversationRow in a box
 * painted with the screen background. Presence is read from a State on each composition, so
 * presence updates reach the row without building a new instance.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.renvatia.net.ChatApi

/** Foreground of a swipeable conversation: the conversation row on the screen background. */
internal class SwipeConversationContent(
    private val conversation: ChatApi.Conversation,
    private val me: String,
    private val onOpen: (String) -> Unit,
    private val presenceDelegate: State<Map<String, Boolean>>,
) {
    @Composable
    fun invoke(
        scope: RowScope,
    ) = with(scope) {
        // The click handler is remembered with onOpen and the conversation as keys.
        // ConversationRow therefore gets the same lambda across recompositions, and a new one only
        // when either key changes; it opens conversation.id.
        Box(
            Modifier.background(C.bg),
            contentAlignment = Alignment.TopStart,
            content = {
                ConversationRow(
                    conversation,
                    me,
                    presenceDelegate.value,
                    remember(onOpen, conversation) { { onOpen(conversation.id) } },
                )
            },
        )
    }
}
