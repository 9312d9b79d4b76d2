/*
 * Renders one search result in a lazy list: the message at an index, with the label of its
 * conversation looked up in the full conversation list, and a tap that opens that conversation.
 * The instance holds the result list and a State of all conversations. The lazy list calls invoke
 * once per index, and invoke reads the State on each composition, so a label appears once its
 * conversation is in the list.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import app.renvatia.net.ChatApi

/** List item for a found message: the label of its conversation above the message body. */
class ConversationItemContent(
    private val items: List<ChatApi.Message>,
    private val onOpen: (String) -> Unit,
    private val allDelegate: State<List<ChatApi.Conversation>>,
    private val me: String,
) {
    /**
     * index must lie in 0 until items.size, because items[index] throws outside that range.
     */
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) = with(scope) {
        val m = items[index]
        // Each item does a linear scan over all conversations. When no conversation has the
        // message's conversationId, c is null and the label text is empty, so only the body shows.
        val c = allDelegate.value.firstOrNull { it.id == m.conversationId }
        // The whole row is clickable, and its handler is remembered with onOpen and the message as
        // keys. A tap opens the message's conversation id, not the message. A null body renders as
        // empty text, and any other body is cut to two lines.
        Row(
            Modifier.fillMaxWidth()
                .clickable(onClick = remember(onOpen, m) { { onOpen(m.conversationId) } })
                .padding(horizontal = S.md, vertical = S.sm),
            content = {
                Column(
                    content = {
                        Text(
                            text = c?.label(me).orEmpty(),
                            style = Txt.sm,
                            color = C.ink,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            text = m.body.orEmpty(),
                            style = Txt.xs,
                            color = C.muted,
                            maxLines = 2,
                        )
                    },
                )
            },
        )
    }
}
