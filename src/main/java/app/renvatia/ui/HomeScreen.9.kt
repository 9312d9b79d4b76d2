/*
 * Compose pieces for sharing on the home screen: an inbox row, a dialog that starts a share, and
 * an inline song button. ReceivedShareRow maps an inbox item onto LogRow and passes an open action
 * only for accepted shares. ShareOfferDialog keeps the recipient and message in its own remembered
 * state and hands both to onPick on confirm. SongButton reads the shared player state from
 * rememberPlayerNow and drives Music. It compares the loaded id with the entry's song id to choose
 * between toggling and starting playback.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.player.Music
import app.renvatia.player.rememberPlayerNow

/**
 * A share received in the inbox, shown as a log row. Only an accepted share gets an action,
 * which opens it.
 */
@Composable
internal fun ReceivedShareRow(
    item: HomeApi.Inbox,
    onOpen: (HomeApi.Inbox) -> Unit,
    swipeToDelete: Pair<() -> Unit, () -> Unit>? = null
) {
    // When the share has no title, the raw targetType string is shown in its place.
    val what = item.title ?: item.targetType
    // The share's own thumbnail wins; the sender's avatar is used only when thumbUrl is null.
    val thumb = item.thumbUrl ?: item.fromAvatarUrl
    // The status string must equal "accepted" exactly. Any other value, including an unknown or
    // differently cased one, leaves action null, so LogRow gets no onAction.
    val action = if (item.status == "accepted") {
        { onOpen(item) }
    } else {
        null
    }
    // swipeToDelete is passed through unchanged; its default of null means the row gets no swipe
    // handlers.
    LogRow(
        handle = "@${item.fromHandle}",
        title = what,
        status = item.status,
        thumbUrl = thumb,
        onAction = action,
        swipeToDelete = swipeToDelete
    )
}

/**
 * Dialog that asks for a recipient and a message to share with.
 */
@Composable
private fun ShareOfferDialog(onDismiss: () -> Unit, onPick: (String, String) -> Unit) {
    // Both fields start empty and are remembered only while the dialog stays in composition, so
    // reopening it begins blank.
    var recipient by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // Confirm stays disabled while the recipient is blank, but the message may be empty. Both
    // strings reach onPick exactly as typed, with no trimming.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onPick(recipient, message) },
                enabled = recipient.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = C.blue, contentColor = C.onBlue)
            ) { Text("分享", style = IType.MonoSmall) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = C.muted, style = IType.MonoSmall) } },
        title = { Text("发起分享", color = C.ink, style = IType.SubTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TextField(
                    value = recipient,
                    onValueChange = { recipient = it },
                    placeholder = { Text("对方昵称（@handle）", style = IType.BodySmall) },
                    singleLine = true,
                    colors = FieldColors(),
                    modifier = Modifier.fillMaxWidth()
                )
                TextField(
                    value = message,
                    onValueChange = { message = it },
                    placeholder = { Text("留言（可选）", style = IType.BodySmall) },
                    singleLine = true,
                    colors = FieldColors(),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        containerColor = C.surface,
        titleContentColor = C.ink,
        textContentColor = C.muted
    )
}

/**
 * Plays a shared song in place: tap to start it, tap again to pause or resume. While this song
 * is the one loaded, a thin bar under the button fills with its progress.
 */
@Composable
internal fun SongButton(e: HomeApi.Entry) {
    val ctx = LocalContext.current
    val m = rememberPlayerNow()
    // The id falls back in order: songId, then targetId, then the entry id. For example, a null
    // songId and a targetId of "t1" give "t1".
    val sid = e.songId ?: e.targetId ?: e.id
    // This match decides both the icon and what a tap does, so the fallback above must produce the
    // same id that Music.item is given below.
    val loaded = m.id == sid
    Column(
        Modifier.padding(start = S.sm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(C.blue)
                .clickable {
                    // The song is already loaded, so the tap only pauses or resumes it and leaves
                    // the queue as it is.
                    if (loaded) {
                        Music.toggle()
                    } else {
                        // Otherwise the player starts a one-item list with this song. songUrl must
                        // be non-null here, or the !! throws. The title falls back to body, then
                        // to an empty string, and sharedBy gets an "@" prefix when present.
                        Music.play(
                            ctx,
                            listOf(
                                Music.item(
                                    sid,
                                    e.songUrl!!,
                                    e.title ?: e.body.orEmpty(),
                                    e.sharedBy?.let { "@$it" },
                                    null,
                                    e.thumbUrl
                                )
                            )
                        )
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // Pause shows only when this song is loaded and playing; a paused or different song
            // shows Play.
            Icon(
                if (loaded && m.playing) Ink.pause else Ink.play,
                contentDescription = stringResource(R.string.mobile_hmPlay),
                Modifier.size(22.dp),
                tint = C.onBlue
            )
        }
        // Shown only while this song is loaded with a known duration. The fill tracks the
        // position; the rule behind it is the whole track.
        if (loaded && m.durationMs > 0) {
            Spacer(Modifier.height(S.xs))
            Box(
                Modifier
                    .width(40.dp)
                    .height(2.dp)
                    .background(C.border)
            ) {
                // The fill fraction is position over duration. For example, 30000 of 120000 ms
                // gives 0.25, which fills 10dp of the 40dp track. coerceIn keeps an overshooting
                // position at full width, and the durationMs > 0 check above rules out dividing by
                // zero.
                Box(
                    Modifier
                        .fillMaxWidth((m.positionMs.toFloat() / m.durationMs).coerceIn(0f, 1f))
                        .height(2.dp)
                        .background(C.blue)
                )
            }
        }
    }
}
