/*
 * Lays out chats either in workspace panels or as a single screen, based on the open room id that
 * the caller shares. With a workspace, the list and the room are each wrapped once in movable
 * content, so they keep their state while the workspace moves them between slots. Without one, the
 * list and a keyed conversation replace each other. Every close path sets open to null.
 */
package app.renvatia.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.renvatia.chat.ChatHub

@Composable
internal fun ChatRootContent(
    id: String?,
    open: MutableState<String?>,
) {
    val workspace = LocalWorkspacePresentation.current
    // Latest open room id, read by the movable room content.
    val currentIdState = androidx.compose.runtime.rememberUpdatedState(id)
    // remember keeps one movable instance for the whole lifetime of this composable. Because the
    // lambda is built only once, the room reads its id through currentIdState rather than a
    // captured id, which would stay at the first value.
    val roomContent = remember {
        movableContentOf { RoomContent(roomId = currentIdState, open = open) }
    }
    val listContent = remember {
        movableContentOf { ChatList { open.value = it } }
    }
    if (workspace != null) {
        // Back closes the open room while one is shown.
        BackHandler(enabled = id != null) { open.value = null }
        // This starts false and is then set by onPanelsExpandedChange and by the effect below.
        val panelsSlot = remember { mutableStateOf(false) }
        val conversationsState = ChatHub.conversations.collectAsState()
        // The effect runs again when the flag or the emptiness of conversations changes. For
        // example, if the flag is false, no room is open and conversations go from empty to one
        // entry, the flag becomes true once.
        androidx.compose.runtime.LaunchedEffect(panelsSlot.value, conversationsState.value.isNotEmpty()) {
            if (!panelsSlot.value && open.value == null && conversationsState.value.isNotEmpty()) {
                panelsSlot.value = true
            }
        }
        // Side by side the list keeps 300dp and the room takes the rest; when the room pane does
        // not fit, the compact form picks the list when no room is open and the room otherwise.
        // Both forms reuse the same movable instances.
        workspace.Panels(
            "messenger",
            side = roomContent,
            primaryWidth = 300.0f,
            compact = { if (id == null) listContent() else roomContent() },
            onSideChange = { panelsSlot.value = it },
            content = { listContent() },
        )
    } else {
        if (id == null) {
            ChatList { open.value = it }
        } else {
            // Back is always enabled here because this branch only runs while a room is open.
            BackHandler(enabled = true) { open.value = null }
            // Keyed by the room id so each room gets its own conversation state.
            androidx.compose.runtime.key(id) {
                ConversationScreen(
                    roomId = id,
                    onBack = { open.value = null },
                )
            }
        }
    }
}
