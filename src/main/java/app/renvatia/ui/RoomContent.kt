/*
 * Switches between a centred prompt and the open conversation, depending on a room id read from
 * State. Closing the conversation writes null into the open state that the caller owns.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renvatia.core.design.R

// Detail side of the split layout: the open conversation, or a hint when none is selected.
@Composable
internal fun RoomContent(
    roomId: State<String?>,
    open: MutableState<String?>,
) {
    // Reading roomId.value here subscribes this composable to the state. It then recomposes when
    // the id changes, even as movable content that is not called again with new arguments.
    val rid = roomId.value
    if (rid == null) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                androidx.compose.ui.res.stringResource(
                    R.string.mobile_tabletSelectRoom,
                ),
                style = Txt.h3,
                color = C.muted,
            )
        }
    } else {
        // key(rid) drops the remembered state of the previous conversation when the id changes, so
        // switching rooms starts a fresh screen.
        androidx.compose.runtime.key(rid) {
            ConversationScreen(
                roomId = rid,
                onBack = { open.value = null },
            )
        }
    }
}
