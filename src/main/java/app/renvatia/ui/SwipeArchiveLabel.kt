/*
 * Draws the background shown under a conversation row while it is dragged. It picks the colour,
 * the alignment and the label from the swipe state's current direction and from the current user's
 * archived and muted flags on the conversation. The swipe state is read on every composition, so
 * the background changes sides whenever the drag reverses.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import app.renvatia.core.design.R
import app.renvatia.net.ChatApi

/** Background behind a swiped conversation: archive when swiped towards the end, mute when swiped towards the start. */
internal class SwipeArchiveLabel(
    private val swipe: SwipeToDismissBoxState,
    private val conversation: ChatApi.Conversation,
) {
    @Composable
    fun invoke(
        scope: RowScope,
    ): Unit = with(scope) {
        val direction = swipe.dismissDirection
        // Any direction other than StartToEnd falls through to the mute colour, alignment and
        // label. That includes the settled state, when no drag is in progress.
        val isStart = direction == SwipeToDismissBoxValue.StartToEnd
        Box(
            Modifier.fillMaxSize()
                .background(
                    if (isStart) C.blue.copy(alpha = 0.15f) else C.yellow.copy(alpha = 0.2f),
                )
                .padding(horizontal = S.lg),
            contentAlignment = if (isStart) Alignment.CenterStart else Alignment.CenterEnd,
            content = {
                Text(
                    text = stringResource(
                        if (isStart) {
                            // The label offers the opposite of the current flag: an archived
                            // conversation shows unarchive, any other shows archive.
                            if (conversation.me.archived) R.string.chat_unarchive else R.string.chat_archive
                        } else {
                            // Mute toggles the same way: a muted conversation shows unmute, an
                            // unmuted one shows mute.
                            if (conversation.me.muted) R.string.chat_unmute else R.string.chat_mute
                        },
                    ),
                    style = Txt.sm,
                    color = C.ink,
                    fontWeight = FontWeight.SemiBold,
                )
            },
        )
    }
}
