/*
 * Shows a bottom sheet for sending one message, optionally with a file, to any of the user's chat
 * rooms, one room per tap. The room list is read from the ChatHub.conversations flow. Three
 * remembered collections keyed by room id (sent, sending and errors) drive each row's button state
 * and error line. A tap marks the room as sending and launches a coroutine that takes the sealed
 * or plain send path. It then records success or the failure message, and always clears the
 * sending mark. Sending never closes the sheet; onDismiss is only wired to the sheet's own dismiss
 * request.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.chat.ChatHub
import app.renvatia.core.design.R
import app.renvatia.net.ChatApi
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Round room avatar: the room's image, else the first other member's,
 * else the first letter of the room's label.
 */
@Composable
private fun RoomMark(
  conversation: ChatApi.Conversation,
  me: String,
) {
  // The room's own image wins, then the first other member's; when both are null, the initial
  // letter is drawn instead.
  val avatar =
    conversation.avatarUrl
      ?: conversation.others(me).firstOrNull()?.person?.avatarUrl
  Box(
    Modifier
      .size(40.dp)
      .clip(Radii.round)
      .background(
        if (C.style.terminal) C.press else C.blue.copy(alpha = 0.18f),
        RectangleShape,
      ),
    contentAlignment = Alignment.Center,
  ) {
    if (avatar != null) {
      AsyncImage(
        model = avatar,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
      )
    } else {
      // Trimming first keeps a label with leading spaces from giving a blank initial; an empty
      // label yields an empty text.
      Text(
        conversation.label(me).trim().take(1).uppercase(),
        color = if (C.style.terminal) C.onPress else C.blueText,
        style = Txt.sm,
        fontWeight = FontWeight.Bold,
      )
    }
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SendToChatSheet(
  kind: String,
  fileId: String,
  body: String?,
  preview: String?,
  onDismiss: () -> Unit,
) {
  val context = LocalContext.current
  // Read once for avatars and labels; the send handler reads myId again at send time.
  val me = remember { ChatHub.myId() }
  val rooms by ChatHub.conversations.collectAsState()
  // These collections are immutable and replaced whole on each change, so Compose sees a new value
  // and recomposes the rows.
  val sent = remember { mutableStateOf(setOf<String>()) }
  val sending = remember { mutableStateOf(setOf<String>()) }
  val errors = remember { mutableStateOf(mapOf<String, String>()) }
  val scope = rememberCoroutineScope()

  // Fetch the rooms only when the hub has none yet; a failed refresh is ignored.
  LaunchedEffect(Unit) {
    if (rooms.isEmpty()) runCatching { ChatHub.refreshConversations() }
  }

  ModalBottomSheet(
    onDismissRequest = onDismiss,
    containerColor = C.bg,
    contentColor = C.ink,
  ) {
    Row(
      Modifier.fillMaxWidth().padding(horizontal = S.lg),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(S.md),
    ) {
      // The thumbnail appears only when a preview is given; the weighted column takes the
      // remaining width either way.
      if (preview != null) {
        AsyncImage(
          model = preview,
          contentDescription = null,
          modifier = Modifier.size(48.dp).clip(Radii.md).background(C.hover, RectangleShape),
          contentScale = ContentScale.Crop,
        )
      }
      Column(Modifier.weight(1f)) {
        Text(stringResource(R.string.chat_sendToChat), color = C.ink, style = Txt.h3)
        if (body != null) {
          Text(body, color = C.muted, style = Txt.sm, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
      }
    }
    Spacer(Modifier.height(S.sm))

    // Active rooms only, without the notifications room; once sent to, a room's
    // button stays disabled.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
      // Keying by room id keeps each row tied to its room when the flow emits a reordered or
      // changed list.
      items(rooms.filter { it.me.status == "active" && it.kind != "notifications" }, key = { it.id }) { room ->
        Column(Modifier.fillMaxWidth().padding(horizontal = S.lg, vertical = S.sm)) {
          Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.md)) {
            RoomMark(room, me)
            Text(room.label(me), Modifier.weight(1f), color = C.ink, style = Txt.body, overflow = TextOverflow.Ellipsis, maxLines = 1)
            val sentHere = sent.value.contains(room.id)
            // Disabling while sending blocks a second tap from sending twice; after success the
            // button stays disabled for the sheet's lifetime.
            TextButton(
              enabled = !sentHere && !sending.value.contains(room.id),
              onClick = {
                sending.value = sending.value + room.id
                errors.value = errors.value - room.id
                scope.launch {
                  runCatching {
                    // A sealed room with no key is refreshed first, then the hub's fresh copy is
                    // preferred over the possibly stale row, falling back to the row if the room
                    // vanished.
                    if (room.isSealed && room.key == null) ChatHub.refreshConversation(room.id)
                    val target = ChatHub.conversations.value.firstOrNull { it.id == room.id } ?: room
                    val me = ChatHub.myId()
                    // When no person record is available, the user's id string stands in as the
                    // poster.
                    val poster = ChatHub.myPerson() ?: me
                    when {
                      target.isSealed -> {
                        // If the key is still missing, error() throws with a localized message,
                        // which runCatching catches and shows under the row.
                        val key = target.key ?: error(context.getString(R.string.chat_roomKeyLost))
                        // With a file, the media travels beside the sealed envelope; otherwise the
                        // body goes into a media envelope, and a null or blank envelope falls back
                        // to the raw body.
                        if (fileId.isNotBlank()) {
                          val envelope = SealEnvelope.json(body, senders = mapOf(me to poster))
                          ChatHub.sendSealedText(target.id, key, me, envelope, media = ChatApi.Media(fileId, kind))
                        } else {
                          val envelope =
                            MediaEnvelope.json(body.orEmpty(), fileId, kind, senders = mapOf(me to poster)).orEmpty().ifBlank { body.orEmpty() }
                          ChatHub.sendSealedText(target.id, key, me, envelope)
                        }
                      }
                      // Plain rooms send text and media together in one call, with the same
                      // senders map as the sealed path.
                      fileId.isNotBlank() -> ChatHub.sendPlainText(target.id, me, text = body, media = ChatApi.Media(fileId, kind), senders = mapOf(me to poster))
                      else -> ChatHub.sendPlainText(target.id, me, text = body, senders = mapOf(me to poster))
                    }
                    // Reached only when the chosen send did not throw, so a failed room stays
                    // sendable.
                    sent.value = sent.value + room.id
                  }.onFailure { errors.value = errors.value + (room.id to it.message.orEmpty()) }
                  // Runs after both success and failure because runCatching swallows the
                  // exception, so the button always re-enables unless the send succeeded.
                  sending.value = sending.value - room.id
                }
              },
            ) {
              when {
                // Once a room is marked sent, the label switches so the disabled button reads as
                // done rather than busy.
                sentHere -> Text(stringResource(R.string.chat_sent), color = C.red, style = Txt.sm, fontWeight = FontWeight.Bold)
                else -> Text(stringResource(R.string.chat_send), color = C.red, style = Txt.sm, fontWeight = FontWeight.Bold)
              }
            }
          }
          // An exception without a message stores an empty string, which still renders as an empty
          // error line.
          val error = errors.value[room.id]
          if (error != null) {
            Text(error, color = C.redText, style = Txt.xs, modifier = Modifier.padding(start = 52.dp))
          }
        }
      }
    }
    Spacer(Modifier.height(S.xl))
  }
}
