/*
 * Draws one row of a conversation's message list, picked by index from items: a Row_.Day becomes a
 * centred label pill and a Row_.Msg becomes a Bubble. Each message's actions are built from the
 * row plus the shared MutableState holders, coroutine scope and context, then remembered and
 * passed to Bubble.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renvatia.net.ChatApi
import kotlinx.coroutines.CoroutineScope

/** One row in the message list: a day divider or a message bubble. */
internal class ConversationItem(
    private val items: List<Row_>,
    private val conversation: ChatApi.Conversation,
    private val me: String?,
    private val colour: Color,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val menuFor: MutableState<ChatApi.Message?>,
    private val viewing: MutableState<ChatApi.Message?>,
    private val callBack: MutableState<Pair<String, String>?>,
    private val replyTo: MutableState<ChatApi.Message?>,
) {
    @Composable
    operator fun invoke(scope2: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size; for example, with three rows, index 3 throws
        // IndexOutOfBoundsException.
        val row = items[index]
        // scope2 is the lazy item scope, distinct from the CoroutineScope field scope, and
        // animateItem is only callable through it.
        Box(with(scope2) { Modifier.animateItem() }, contentAlignment = Alignment.TopStart) {
            when (row) {
                is Row_.Day -> Box(
                    Modifier.fillMaxWidth().padding(vertical = S.sm),
                    contentAlignment = Alignment.Center,
                ) {
                    // clip comes before background so the tinted fill is circle-shaped, and
                    // padding comes last so it adds space inside the pill.
                    Text(
                        row.label,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(C.surface.copy(alpha = 0.85f))
                            .padding(horizontal = 10.dp, vertical = 2.dp),
                        color = C.muted, style = Txt.xs,
                    )
                }
                is Row_.Msg -> {
                    // Keyed on row, so the lambda is rebuilt only when this row's value changes,
                    // and Bubble sees the same instance across recompositions.
                    val onMenu = remember(row) { menuAction(row, menuFor) }
                    val onPrompt = remember(row, scope, ctx) {
                        promptAction(row, scope, ctx)
                    }
                    val onViewing = remember(row) { viewAction(row, viewing) }
                    // Keyless, so this action is built once and reused while the item stays
                    // composed.
                    val onCallBack = remember { callBackAction(callBack) }
                    val onReply = remember(row) { replyAction(row, replyTo) }
                    val onCtx = remember(ctx, row) { ctxAction(row, ctx) }
                    Bubble(row, conversation, me, colour,
                        onMenu, onPrompt, onViewing, onCallBack, onReply, onCtx)
                }
            }
        }
    }
}
