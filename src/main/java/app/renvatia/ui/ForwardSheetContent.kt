/*
 * Lists the user's active conversations, each with a pill that forwards the message's content
 * there. The caller owns the set of conversation ids already sent to, so a tapped pill stays in
 * its sent state when this content recomposes.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.ChatApi

@Composable
internal fun ColumnScope.ForwardSheetContent(convs: State<List<ChatApi.Conversation>>, me: String, ctx: Context, m: ChatApi.Message, sent: MutableState<Set<String>>) {
    Text(stringResource(R.string.chat_forwardTo), style = Txt.h3, color = C.ink, modifier = Modifier.padding(horizontal = S.lg))
    // The 480dp cap makes a long conversation list scroll inside the sheet instead of growing it.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
        // Only conversations where the user's own status is "active" are shown. Keying rows by id
        // keeps each row tied to its conversation when the list changes.
        items(convs.value.filter { it.me.status == "active" }, key = { it.id }) { conversation ->
            Row(Modifier.fillMaxWidth().padding(horizontal = S.lg, vertical = S.sm), horizontalArrangement = Arrangement.spacedBy(S.md), verticalAlignment = Alignment.CenterVertically) {
                ChatRoomAvatar(conversation, me, size = 40.dp)
                Text(conversation.label(me), style = Txt.body, color = C.ink, maxLines = 1, modifier = Modifier.weight(1f))
                // The id is added before sending, so the pill switches at once. Because += assigns
                // a new set, the state change triggers recomposition. Only the message's content
                // is forwarded.
                val done = conversation.id in sent.value; val tap = { sent.value += conversation.id; chatRepository.sendMessage(ctx, conversation.id, m.content) }
                // Once done, clickable(false) disables the pill, so a conversation gets the
                // message only once per sent set.
                Text(stringResource(if (done) R.string.chat_sentStatus else R.string.chat_send), style = Txt.sm, fontWeight = FontWeight.SemiBold, color = if (done) C.muted else C.onPress,
                    modifier = Modifier.clip(CircleShape).background(if (done) C.hover else C.press).clickable(!done, onClick = tap).padding(horizontal = S.md, vertical = 6.dp))
            }
        }
    }
    Spacer(Modifier.height(S.xl))
}
