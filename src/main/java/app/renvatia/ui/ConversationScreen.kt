/*
 * One chat room: a header (back, picture, name, who is typing, call and info buttons), the
 * messages over the room's wallpaper (day pills, bubbles grouped in runs by sender, typing dots),
 * and a composer (reply or edit bar, attach menu, sticker toggle, text, send). A long press on a
 * bubble opens the message menu (react, reply, forward, copy, edit, pin, unsend, delete for me,
 * discard), and the sheets it leads to. A waiting contact request shows an accept bar instead of
 * the composer; the notifications room has no composer and may sit behind the account passkey.
 */
package app.renvatia.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import app.renvatia.chat.ChatHub
import app.renvatia.core.design.R
import app.renvatia.net.ChatApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.work.ChatAttachments
import app.renvatia.work.ChatCapture
import app.renvatia.ui.kit.ThemeWallpaper
import coil.compose.AsyncImage
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// ── Small parts the chat sheets share ───────────────────────────────────

@Composable
fun ChatIconButton(icon: ImageVector, label: String, tint: Color, modifier: Modifier, onClick: () -> Unit) {
    // The label becomes the icon's content description, and the icon is drawn at a fixed 24dp.
    IconButton(onClick, modifier) { Icon(icon, label, Modifier.size(24.dp), tint = tint) }
}

/** An action of the message menu: an icon over its label. */
@Composable
fun MenuIcon(icon: ImageVector, label: String, destructive: Boolean, onClick: () -> Unit) {
    // A destructive action tints both the icon and the label red.
    val tint = if (destructive) C.redText else C.ink
    // Clipping before clickable keeps the press ripple inside the rounded corners. The 64dp
    // minimum width keeps short labels from giving narrow targets.
    Column(Modifier.clip(Radii.md).clickable(onClick = onClick).padding(S.sm).widthIn(min = 64.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, Modifier.size(24.dp), tint = tint)
        Text(label, color = tint, style = Txt.xs, maxLines = 1)
    }
}

/** A tappable line of a sheet. */
@Composable
fun ListRowItem(label: String, onClick: () -> Unit, destructive: Boolean = false) {
    // The whole row width is clickable, and the padding is applied after clickable so the padding
    // area responds too.
    Text(label, color = if (destructive) C.redText else C.ink, style = Txt.body,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = S.lg, vertical = S.md))
}

/** "m:ss", or "h:mm:ss" from an hour. */
fun callClock(seconds: Long): String {
    // Negative input is clamped to zero. For example, 75 gives "1:15" and 3725 gives "1:02:05" (1
    // hour, 125 s left, which is 2 min and 5 s).
    val s = seconds.coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** Three dots that pulse in turn: someone is typing. */
@Composable
fun TypingDots(colour: Color) {
    val t = rememberInfiniteTransition(label = "typing")
    // Phase sweeps linearly from 0 to 3 every 900 ms and then restarts, so each whole step lasts
    // about 300 ms.
    val phase by t.animateFloat(0f, 3f, infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart), label = "dots")
    Row(Modifier.padding(horizontal = S.lg, vertical = S.sm).clip(Radii.pill).background(C.surface).padding(horizontal = S.md, vertical = S.sm)
        .testTag("typing"), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The dot whose index equals phase.toInt() is fully opaque and the other two are dimmed,
        // which makes the lit dot walk 0, 1, 2.
        repeat(3) { i -> Box(Modifier.size(7.dp).alpha(if (phase.toInt() == i) 1f else 0.35f).clip(CircleShape).background(colour)) }
    }
}

/** A message's picture or video, full screen; a tap closes it. */
@Composable
fun MediaViewer(msg: ChatApi.Message, onClose: () -> Unit) {
    // Turning off the platform default width lets the dialog's content fill the whole screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(C.stage).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
            // The full file is preferred, and the thumbnail is the fallback.
            val url = msg.file?.url ?: msg.file?.thumbUrl
            // A video with a URL plays in a platform VideoView that starts once prepared. Anything
            // else, including a video with no URL, goes to the image loader with Fit, so the whole
            // picture stays visible.
            if (msg.kind == "video" && url != null) AndroidView({ c -> android.widget.VideoView(c).apply {
                setVideoURI(Uri.parse(url)); setOnPreparedListener { start() } } }, Modifier.fillMaxWidth())
            else AsyncImage(url, msg.body, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
    }
}

// ── What a bubble's gestures do (ConversationItem builds them per row) ──

fun menuAction(row: Row_.Msg, menuFor: MutableState<ChatApi.Message?>): () -> Unit = { menuFor.value = row.m }

/** A failed message is tried again. */
fun promptAction(row: Row_.Msg, scope: CoroutineScope, ctx: Context): () -> Unit =
    { if (row.m.failed) scope.launch { ChatHub.retry(row.m) } }

/**
 * Setting viewing makes ConversationScreen open MediaViewer for this message.
 */
fun viewAction(row: Row_.Msg, viewing: MutableState<ChatApi.Message?>): () -> Unit = { viewing.value = row.m }

/** Calls a room back: (room id, "voice" | "video"). */
fun callBackAction(callBack: MutableState<Pair<String, String>?>): (String, String) -> Unit = { room, kind -> callBack.value = room to kind }

/**
 * Setting replyTo makes the composer show its reply bar, and the next send carries this message's
 * id.
 */
fun replyAction(row: Row_.Msg, replyTo: MutableState<ChatApi.Message?>): () -> Unit = { replyTo.value = row.m }

/** Opens what a message points at in another app: a place on a map, a file. */
fun ctxAction(row: Row_.Msg, ctx: Context): () -> Unit = {
    val m = row.m
    val loc = m.meta.optJSONObject("location")
    val uri = when {
        // A location in meta takes precedence over a file. The geo URI repeats the point as its
        // query, which marks it on the map. A missing coordinate reads as NaN through optDouble.
        loc != null -> Uri.parse("geo:${loc.optDouble("lat")},${loc.optDouble("lon")}?q=${loc.optDouble("lat")},${loc.optDouble("lon")}")
        // Otherwise the file's URL is opened. With neither, uri stays null, and the intent's start
        // is wrapped in runCatching, so a missing handler is ignored.
        m.file?.url != null -> Uri.parse(m.file.url)
        else -> null
    }
    if (uri != null) runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

// ── Rows ────────────────────────────────────────────────────────────────

/** Day pills and messages; a run is one sender's messages within five minutes. */
internal fun chatRows(messages: List<ChatApi.Message>, today: LocalDate = LocalDate.now()): List<Row_> {
    // Each day pill comes before that day's first message, so rows interleave pills and messages.
    val out = ArrayList<Row_>()
    // Day boundaries follow the device's time zone.
    val zone = ZoneId.systemDefault()
    // A createdAt that cannot be parsed counts as now, so that message falls under today and
    // cannot join a run with neighbours from other times.
    fun at(m: ChatApi.Message) = runCatching { Instant.parse(m.createdAt) }.getOrDefault(Instant.now())
    var day: LocalDate? = null
    messages.forEachIndexed { i, m ->
        val d = at(m).atZone(zone).toLocalDate()
        // A pill is added whenever a message's day differs from the one before, so a list in time
        // order gets one pill per day.
        if (d != day) {
            day = d
            // Today's pill reads "Today". The key embeds the ISO date, which makes it unique per
            // day for the list's item keys.
            out += Row_.Day(if (d == today) "Today" else d.format(DateTimeFormatter.ofPattern("d MMM yyyy")), "day-$d")
        }
        // Two messages join when both exist, share a sender, neither is a system, notice or call
        // row, they fall on the same local day, and they are less than five minutes apart. The
        // comparison is strict, so 10:00 and 10:04 join but 10:00 and 10:05 do not.
        fun joins(a: ChatApi.Message?, b: ChatApi.Message?) = a != null && b != null && a.senderId == b.senderId &&
            a.kind !in setOf("system", "notice", "call") && b.kind !in setOf("system", "notice", "call") &&
            at(a).atZone(zone).toLocalDate() == at(b).atZone(zone).toLocalDate() &&
            Duration.between(at(a), at(b)).abs() < Duration.ofMinutes(5)
        // firstOfRun means the message does not join the one before, and lastOfRun means the next
        // one does not join it. The key prefers clientId, then id, then an index such as "m7".
        out += Row_.Msg(m, !joins(messages.getOrNull(i - 1), m), !joins(m, messages.getOrNull(i + 1)), m.clientId ?: m.id ?: "m$i")
    }
    return out
}

/** One message: its bubble by kind, the reply it quotes, reactions, and whether it waits or failed. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Bubble(
    row: Row_.Msg, conversation: ChatApi.Conversation, me: String?, colour: Color,
    onMenu: () -> Unit, onPrompt: () -> Unit, onViewing: () -> Unit, onCallBack: (String, String) -> Unit,
    onReply: () -> Unit, onCtx: () -> Unit,
) {
    val m = row.m
    // A message is drawn as mine when its sender id equals the current user's id.
    val mine = m.senderId == me
    if (m.kind == "system" || m.kind == "notice") {
        // A system or notice row is centered text with no bubble. A tap follows noticeDestination
        // when it yields one, and a long press still opens the message menu.
        Column(Modifier.fillMaxWidth().padding(horizontal = S.xl, vertical = S.xs).combinedClickable(onClick = { noticeDestination(m.meta)?.let { TabRequests.destination.value = it } }, onLongClick = onMenu),
            horizontalAlignment = Alignment.CenterHorizontally) {
            m.meta.optString("title").takeIf { it.isNotBlank() }?.let { Text(it, color = C.ink, style = Txt.smMedium, textAlign = TextAlign.Center) }
            Text(m.body.orEmpty(), color = C.muted, style = Txt.sm, textAlign = TextAlign.Center)
        }
        // Returning here skips the sender name, quote, reactions and footer for these rows.
        return
    }
    // A sealed message is opened with the conversation's key. When that gives nothing, the ?.
    // chain falls back to the plain body.
    val sealed = if (m.meta.has("sealed")) ChatHub.open(m, conversation.key) else null
    val body = sealed?.optString("body") ?: m.body
    // The tap target is picked in order, so a failed image or file retries instead of opening.
    val onTap: () -> Unit = when {
        m.failed -> onPrompt
        m.kind == "image" || m.kind == "video" -> onViewing
        m.kind == "file" || m.kind == "audio" || m.kind == "location" -> onCtx
        else -> ({})
    }
    // The first message of a run gets a larger gap above it, and messages inside a run sit 2dp
    // apart.
    Column(Modifier.fillMaxWidth().padding(start = S.md, end = S.md, top = if (row.firstOfRun) S.sm else 2.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        // In groups, other people's names show once at the start of each run, with a nickname
        // preferred over the person's name.
        if (!mine && conversation.kind == "group" && row.firstOfRun) {
            val who = conversation.members.firstOrNull { it.person.id == m.senderId }
            Text(who?.nickname ?: who?.person?.name.orEmpty(), color = C.muted, style = Txt.xs)
        }
        // The quoted message is looked up only among this room's loaded messages; when it is not
        // loaded, "…" stands in for it.
        m.meta.optString("replyTo").takeIf { it.isNotBlank() }?.let { rid ->
            val quoted = ChatHub.messages(conversation.id).value.firstOrNull { it.id == rid }
            Text("↩ " + (quoted?.let(::messageSummary) ?: "…"), color = C.muted, style = Txt.xs, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 280.dp))
        }
        // A sticker that is not unsent is drawn bare, with no background or padding.
        val plain = m.kind == "sticker" && m.unsentAt == null
        val shape = RoundedCornerShape(18.dp)
        // The clip comes before the background and clickable, so both follow the rounded shape. A
        // double tap starts a reply.
        Box(Modifier.widthIn(max = 320.dp).clip(shape)
            .then(if (plain) Modifier else Modifier.background(if (mine) colour else C.surface))
            .combinedClickable(onClick = onTap, onLongClick = onMenu, onDoubleClick = onReply)
            .testTag("bubble-${m.clientId ?: m.id}")
            .padding(if (plain) 0.dp else S.sm)) {
            val ink = if (mine) C.onBlue else C.ink
            when {
                // Unsent is checked first, so an unsent message of any kind shows only the unsent
                // mark.
                m.unsentAt != null -> Text("⊘ " + stringResource(R.string.chat_unsend), color = ink.copy(alpha = 0.7f), style = Txt.sm, fontStyle = FontStyle.Italic)
                m.kind == "sticker" -> StickerImage(m)
                // A proposal card selects its space for the calendar and opens the shared calendar
                // tool. With no proposal object in meta, nothing is drawn in the bubble.
                m.kind == "proposal" -> m.meta.optJSONObject("proposal")?.let { p ->
                    ChatProposalCard(p.optString("spaceId"), p.optString("id"), p.optString("title")) {
                        TabRequests.calendarSpace.value = p.optString("spaceId")
                        chatNav?.openCalendarTool("shared")
                    }
                }
                // The thumbnail is preferred here, and the full view is reached through the tap
                // action.
                m.kind == "image" || m.kind == "video" -> Box(contentAlignment = Alignment.Center) {
                    AsyncImage(m.file?.thumbUrl ?: m.file?.url, body, Modifier.size(200.dp).clip(Radii.md).background(C.hover), contentScale = ContentScale.Crop)
                    if (m.kind == "video") Text("▶", color = C.onBlue, style = Txt.h2)
                }
                m.kind == "file" || m.kind == "audio" -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                    Icon(if (m.kind == "audio") Ink.musicNote else Ink.file, null, Modifier.size(20.dp), tint = ink)
                    Text(m.file?.name ?: body.orEmpty(), color = ink, style = Txt.sm)
                }
                // A missing location object becomes an empty one, so the coordinates read as NaN
                // rather than failing.
                m.kind == "location" -> Column {
                    val loc = m.meta.optJSONObject("location") ?: JSONObject()
                    Text("📍 " + stringResource(R.string.chat_location), color = ink, style = Txt.smMedium)
                    // For example, a latitude of 1.234567 is shown as "1.23457".
                    Text("%.5f, %.5f".format(loc.optDouble("lat"), loc.optDouble("lon")), color = ink, style = Txt.xs)
                    if (loc.optBoolean("live")) Text(stringResource(R.string.chat_shareLive) + " · " + chatTime(loc.optString("until")), color = ink, style = Txt.xs)
                }
                m.kind == "call" -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                    // A call counts as video only when callKind says so, and anything else is
                    // treated as voice.
                    val video = m.meta.optString("callKind") == "video"
                    Icon(if (video) Ink.videocam else Ink.call, null, Modifier.size(20.dp), tint = ink)
                    val secs = m.meta.optLong("durationSec")
                    // Only a "completed" result reads as ended, and every other result reads as no
                    // answer. The duration is appended only when it is above zero, through
                    // callClock.
                    Text(stringResource(if (m.meta.optString("result") == "completed") R.string.chat_callEnded else R.string.chat_callNoAnswer) +
                        (if (secs > 0) " · " + callClock(secs) else ""), color = ink, style = Txt.sm)
                    // The call-back icon passes the message's conversation and kind up, and the
                    // screen places the call only if that conversation is the open room.
                    Icon(Ink.call, stringResource(R.string.chat_accept), Modifier.size(24.dp).clip(CircleShape)
                        .clickable { onCallBack(m.conversationId, if (video) "video" else "voice") }.padding(2.dp), tint = ink)
                }
                else -> Column {
                    Text(body.orEmpty(), color = ink, style = Txt.body)
                    m.meta.optJSONObject("preview")?.let { LinkCard(it, mine, colour) }
                    if (m.editedAt != null) Text("✎", color = ink.copy(alpha = 0.6f), style = Txt.xs)
                }
            }
        }
        // Reactions map a key to an emoji, and equal emoji are counted together in the order first
        // seen. For example, {a:"👍", b:"👍", c:"❤"} shows "👍2 ❤".
        val reactions = m.meta.optJSONObject("reactions")
        if (reactions != null && reactions.length() > 0) {
            val counts = reactions.keys().asSequence().map { reactions.getString(it) }.groupingBy { it }.eachCount()
            Text(counts.entries.joinToString(" ") { (e, n) -> if (n > 1) "$e$n" else e }, style = Txt.sm,
                modifier = Modifier.clip(Radii.pill).background(C.surface).padding(horizontal = 6.dp))
        }
        // The footer shows at the end of a run, and always for a pending or failed message. Failed
        // wins over pending, and its retry text is tappable.
        if (row.lastOfRun || m.pending || m.failed) when {
            m.failed -> Text("! " + stringResource(R.string.action_retry), color = C.redText, style = Txt.xs, modifier = Modifier.clickable(onClick = onPrompt))
            m.pending -> Text("…", color = C.muted, style = Txt.xs)
            else -> Text(chatTime(m.createdAt), color = C.muted, style = Txt.xs)
        }
    }
}

// ── The room ────────────────────────────────────────────────────────────

@Composable
fun ConversationScreen(roomId: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val convs = ChatHub.conversations.collectAsState()
    // The room comes from the hub's conversation list, and while it is absent the screen shows
    // loading.
    val conv = convs.value.firstOrNull { it.id == roomId }
    val messages by ChatHub.messages(roomId).collectAsState()
    // Typing maps a room to user ids and the time in milliseconds until which each one counts as
    // typing.
    val typing by ChatHub.typing.collectAsState()
    val me = ChatHub.myId()
    val menuFor = remember { mutableStateOf<ChatApi.Message?>(null) }
    val viewing = remember { mutableStateOf<ChatApi.Message?>(null) }
    val callBack = remember { mutableStateOf<Pair<String, String>?>(null) }
    val replyTo = remember { mutableStateOf<ChatApi.Message?>(null) }
    val editing = remember { mutableStateOf<ChatApi.Message?>(null) }
    // Holds which destructive action awaits confirmation: "unsend", or any other value for
    // delete-for-me.
    val confirm = remember { mutableStateOf<String?>(null) }
    var forwarding by remember { mutableStateOf<ChatApi.Message?>(null) }
    var info by remember { mutableStateOf(false) }
    var attach by remember { mutableStateOf(false) }
    var locating by remember { mutableStateOf(false) }
    var stickers by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    // Remembers whether a call waiting on the permission dialog is video, and stays null when no
    // call waits.
    var pendingCall by remember { mutableStateOf<Boolean?>(null) }
    val noticesOpen = remember { mutableStateOf(false) }
    // Marks this room as the one being viewed while the screen is shown. On dispose the mark is
    // cleared only if it still names this room, so a room opened in its place keeps its own mark.
    DisposableEffect(roomId) {
        ChatHub.viewing = roomId
        TabRequests.chatRoomOpen.value = true
        onDispose { if (ChatHub.viewing == roomId) ChatHub.viewing = null; TabRequests.chatRoomOpen.value = false }
    }
    // Starts the hub, fetches the room if the hub does not know it yet, and loads its messages.
    // Failures are swallowed, so the loading text stays until data arrives.
    LaunchedEffect(roomId) {
        ChatHub.start(ctx)
        if (ChatHub.conversation(roomId) == null) runCatching { ChatHub.refreshConversation(roomId) }
        runCatching { ChatHub.load(roomId) }
    }
    // The call starts only if a call is waiting and every requested permission was granted, and
    // the waiting call is cleared in either case.
    val callPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        val video = pendingCall
        if (video != null && r.values.all { it }) CallManager.startCall(ctx, roomId, video)
        pendingCall = null
    }
    fun call(video: Boolean) {
        // Microphone access is always needed, and the camera only for video.
        val need = listOfNotNull(Manifest.permission.RECORD_AUDIO, if (video) Manifest.permission.CAMERA else null)
        if (need.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }) CallManager.startCall(ctx, roomId, video)
        else { pendingCall = video; callPermission.launch(need.toTypedArray()) }
    }
    // A call-back request is cleared before it is used, so the effect cannot repeat it, and it is
    // ignored for other rooms.
    LaunchedEffect(callBack.value) { callBack.value?.let { (room, kind) -> callBack.value = null; if (room == roomId) call(kind == "video") } }
    // The picker yields an empty list on cancel, and only a non-empty pick is queued as
    // attachments.
    val files = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) ChatAttachments.enqueue(ctx, roomId, uris, null)
    }
    // The result is not read here, and the location sheet gets the launcher so it can ask for
    // permission itself.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Every state, launcher and effect is created above this return, so they persist and run while
    // the room is still loading.
    if (conv == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(stringResource(R.string.common_loading), color = C.muted, style = Txt.sm) }
        return
    }
    val colour = roomColour(conv.theme)
    val notices = conv.kind == "notifications"
    Column(Modifier.fillMaxSize().background(C.bg)) {
        // Header
        Row(Modifier.fillMaxWidth().padding(horizontal = S.xs, vertical = S.xs), verticalAlignment = Alignment.CenterVertically) {
            ChatIconButton(Ink.back, stringResource(R.string.common_back), C.iconTone, Modifier, onBack)
            ChatRoomAvatar(conv, me, 36.dp)
            Column(Modifier.weight(1f).padding(start = S.sm)) {
                Text(roomTitle(conv, me), color = C.ink, style = Txt.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // This test is made only when the screen recomposes, so a typer whose time has run
                // out still shows until something redraws.
                if ((typing[roomId] ?: emptyMap()).any { it.key != me && it.value > System.currentTimeMillis() })
                    Text("…", color = C.muted, style = Txt.xs)
            }
            // The notifications room gets a lock button in place of calls and details. Other rooms
            // offer calls only while my membership is active.
            if (notices) ChatIconButton(Ink.lock, stringResource(R.string.chat_noticePrivacy), C.iconTone, Modifier) { info = true }
            else if (conv.me.status == "active") {
                ChatIconButton(Ink.call, stringResource(R.string.chat_callVoice), C.iconTone, Modifier) { call(false) }
                ChatIconButton(Ink.videocam, stringResource(R.string.chat_callVideo), C.iconTone, Modifier) { call(true) }
            }
            if (!notices) ChatIconButton(Ink.info, stringResource(R.string.chat_details), C.iconTone, Modifier) { info = true }
        }
        // In the notifications room, the passkey gate takes the space of the messages, and
        // return@Column skips the list and the composer until it opens.
        if (notices && !noticesOpen.value) {
            NoticePin(Modifier.weight(1f), gate = true) { noticesOpen.value = true }
            return@Column
        }
        // Messages
        Box(Modifier.weight(1f).fillMaxWidth()) {
            conv.me.wallpaper?.let { ThemeWallpaper(it, Modifier.fillMaxSize()) }
            // Rows are rebuilt only when the message list itself changes.
            val rows = remember(messages) { chatRows(messages) }
            val list = rememberLazyListState()
            val othersTyping = (typing[roomId] ?: emptyMap()).any { it.key != me && it.value > System.currentTimeMillis() }
            // Scrolls to the newest row whenever the row count or the typing state changes. With
            // 10 rows and someone typing, the target is index 10, which is the dots item.
            LaunchedEffect(rows.size, othersTyping) { if (rows.isNotEmpty()) list.scrollToItem(rows.size - 1 + if (othersTyping) 1 else 0) }
            val item = ConversationItem(rows, conv, me, colour, scope, ctx, menuFor, viewing, callBack, replyTo)
            val dots = TypingDotsItem(colour)
            LazyColumn(Modifier.fillMaxSize(), state = list) {
                // Stable keys from chatRows let the list keep the right rows across updates.
                items(rows.size, key = { rows[it].key }) { i -> item.invoke(this, i) }
                if (othersTyping) item(key = "typing") { dots.invoke(this) }
            }
        }
        when {
            notices -> {}
            // A room in request state shows only an accept button, and a failed accept shows a
            // short error toast.
            conv.me.status == "request" -> Row(Modifier.fillMaxWidth().padding(S.md), horizontalArrangement = Arrangement.Center) {
                app.renvatia.ui.kit.PrimaryButton(stringResource(R.string.chat_accept), { scope.launch { runCatching { ChatHub.requestAccept(ctx, roomId) }
                    .onFailure { Toast.makeText(ctx, ctx.getString(R.string.common_error), Toast.LENGTH_SHORT).show() } } })
            }
            else -> {
                (editing.value ?: replyTo.value)?.let { m ->
                    Row(Modifier.fillMaxWidth().background(C.surface).padding(horizontal = S.md, vertical = S.xs), verticalAlignment = Alignment.CenterVertically) {
                        // When both edit and reply are set, the bar shows the edit.
                        Text((if (editing.value != null) "✎ " + stringResource(R.string.chat_edit) else "↩ " + stringResource(R.string.chat_reply)) + " · " + messageSummary(m),
                            color = C.muted, style = Txt.xs, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        ChatIconButton(Ink.close, stringResource(R.string.common_cancel), C.iconTone, Modifier) {
                            // Cancelling an edit also clears the text that the edit had filled in,
                            // while cancelling a reply keeps the draft.
                            if (editing.value != null) text = ""
                            editing.value = null; replyTo.value = null
                        }
                    }
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = S.xs, vertical = S.xs), verticalAlignment = Alignment.CenterVertically) {
                    Box {
                        ChatIconButton(Ink.add, stringResource(R.string.chat_attachment), C.iconTone, Modifier) { attach = true }
                        DropdownMenu(attach, { attach = false }) {
                            DropdownMenuItem({ Text(stringResource(R.string.chat_image)) }, {
                                attach = false
                                // A camera failure is only logged.
                                runCatching { ChatCapture.take(ctx, roomId) }.onFailure { app.renvatia.LogBus.log("CHAT", "camera: ${it.message}") }
                            })
                            DropdownMenuItem({ Text(stringResource(R.string.chat_location)) }, { attach = false; locating = true })
                            DropdownMenuItem({ Text(stringResource(R.string.chat_attachment)) }, { attach = false; files.launch(arrayOf("*/*")) })
                        }
                    }
                    StickerToggle(stickers) { stickers = !stickers }
                    // Every change that leaves text signals typing to the room.
                    OutlinedTextField(text, { text = it; if (it.isNotEmpty()) ChatHub.typing(roomId) }, Modifier.weight(1f).testTag("composer"),
                        placeholder = { Text(stringResource(R.string.chat_message)) }, maxLines = 5, colors = app.renvatia.ui.kit.fieldColors())
                    ChatIconButton(Ink.send, stringResource(R.string.chat_send), colour, Modifier) {
                        val words = text.trim()
                        val edit = editing.value
                        // An empty or blank message is not sent, and the draft stays as it is.
                        if (words.isEmpty()) return@ChatIconButton
                        // The composer is cleared before the network call, so the user can type
                        // again at once.
                        text = ""
                        if (edit != null) {
                            editing.value = null
                            scope.launch { runCatching { ChatHub.changed(ChatApi.act(ctx, edit.id!!, JSONObject().put("action", "edit").put("body", words))) }
                                .onFailure {
                                    // On failure, the edit is put back only if the composer is
                                    // still empty and no other edit or reply has started, so newer
                                    // input is not overwritten.
                                    if (text.isEmpty() && editing.value == null && replyTo.value == null) { text = words; editing.value = edit }
                                    Toast.makeText(ctx, ctx.getString(R.string.common_error), Toast.LENGTH_SHORT).show()
                                } }
                        } else {
                            // The reply id is taken before replyTo is cleared, so the send still
                            // carries it.
                            val reply = replyTo.value?.id
                            replyTo.value = null
                            scope.launch { ChatHub.sendPlainText(roomId, me, text = words, replyTo = reply) }
                        }
                    }
                }
            }
        }
    }
    // ── Sheets and dialogs ──
    menuFor.value?.let { m ->
        val cm = LocalClipboardManager.current
        // Closes the menu first and then sends the action. The server's reply goes to the hub, and
        // failures are dropped silently.
        fun act(action: JSONObject) {
            menuFor.value = null
            scope.launch { runCatching { ChatHub.changed(ChatApi.act(ctx, m.id!!, action)) } }
        }
        ModalBottomSheet({ menuFor.value = null }, containerColor = C.bg) {
            with(MessageMenuSheet) {
                // Pin toggles according to the pinned flag in meta. Edit fills the composer with
                // the message body.
                Content(m, m.senderId == me,
                    onReply = { replyTo.value = m; menuFor.value = null },
                    onForward = { forwarding = m; menuFor.value = null },
                    onEdit = { editing.value = m; text = m.body.orEmpty(); menuFor.value = null },
                    onPin = { act(JSONObject().put("action", if (m.meta.optBoolean("pinned")) "unpin" else "pin")) },
                    onReact = { e -> act(JSONObject().put("action", "react").put("emoji", e)) },
                    cm = cm, confirm = confirm,
                    onDiscard = { ChatHub.discard(m); menuFor.value = null },
                    onDismiss = { menuFor.value = null })
            }
        }
        // The dialog sits inside the menu block, so it shows only while a message is selected.
        // Unsend passes the server's reply to the hub, and any other choice hides the message and
        // then removes it locally.
        confirm.value?.let { what ->
            AlertDialog(
                onDismissRequest = { confirm.value = null },
                confirmButton = {
                    TextButton({
                        // Both states are cleared before the request, and the message stays
                        // available through the closure.
                        confirm.value = null; menuFor.value = null
                        scope.launch {
                            runCatching {
                                if (what == "unsend") ChatHub.changed(ChatApi.act(ctx, m.id!!, JSONObject().put("action", "unsend")))
                                else { ChatApi.act(ctx, m.id!!, JSONObject().put("action", "hide")); ChatHub.hidden(m) }
                            }.onFailure { Toast.makeText(ctx, ctx.getString(R.string.common_error), Toast.LENGTH_SHORT).show() }
                        }
                    }) { Text(stringResource(if (what == "unsend") R.string.chat_unsend else R.string.chat_deleteForMe)) }
                },
                dismissButton = { TextButton({ confirm.value = null }) { Text(stringResource(R.string.common_cancel)) } },
                text = { Text(messageSummary(m)) },
            )
        }
    }
    forwarding?.let { m ->
        val sent = remember(m) { mutableStateOf(setOf<String>()) }
        ModalBottomSheet({ forwarding = null }, containerColor = C.bg) { ForwardSheetContent(convs, me, ctx, m, sent) }
    }
    viewing.value?.let { MediaViewer(it) { viewing.value = null } }
    if (stickers) StickerSheet(roomId) { stickers = false }
    if (locating) {
        // These states are remembered inside the if, so each opening of the location sheet starts
        // fresh.
        val working = remember { mutableStateOf(false) }
        val note = remember { mutableStateOf<String?>(null) }
        ModalBottomSheet({ locating = false }, containerColor = C.bg) {
            ChatMediaLocationSheetContent(roomId, working, note, locationPermission, ctx, scope,
                stringResource(R.string.chat_locating), stringResource(R.string.chat_locationUnavailable),
                stringResource(R.string.chat_locationNoDevice)) { locating = false }
        }
    }
    // The details sheet's states are created inside the if, so each opening starts with no error
    // and no change running.
    if (info && !notices) {
        val failed = remember { mutableStateOf<String?>(null) }
        val changing = remember { mutableStateOf(false) }
        val contacts = remember { mutableStateOf(setOf<String>()) }
        ModalBottomSheet({ info = false }, containerColor = C.bg) {
            // Leaving the room closes the sheet, refreshes the conversation list and goes back.
            ChatInfoSheetContent(conv, me, scope, ctx,
                patch = { change ->
                    changing.value = true
                    scope.launch {
                        // A failed patch keeps its message for the sheet, and changing is reset
                        // after either outcome.
                        runCatching { ChatHub.patch(roomId, change) }.onFailure { failed.value = it.message }
                        changing.value = false
                    }
                },
                onChanged = { scope.launch { runCatching { ChatHub.refreshConversation(it.id) } } },
                onDismiss = { info = false },
                onLeft = { info = false; scope.launch { runCatching { ChatHub.refreshConversations() } }; onBack() },
                failed = failed, changing = changing, contacts = contacts)
        }
    }
    // In the notifications room, the lock button opens the passkey as a sheet. Success closes it
    // and opens the notices.
    if (info && notices) ModalBottomSheet({ info = false }, containerColor = C.bg) {
        NoticePin(Modifier.padding(bottom = S.xl), gate = false) { info = false; noticesOpen.value = true }
    }
}

/**
 * The notices' passkey (the account's, as the app lock's): with one set, the notices show once it
 * is given (five wrong tries block it for 15 minutes); without, it can be set here (typed twice).
 * As a [gate], an account without one goes straight on.
 */
@Composable
private fun NoticePin(modifier: Modifier, gate: Boolean, onOpen: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null while unknown or after a failed check, then true or false once the account has been
    // checked.
    val hasPin = remember { mutableStateOf<Boolean?>(null) }
    val pin = remember { mutableStateOf("") }
    val again = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Bumping this re-runs the check below.
    val retry = remember { mutableIntStateOf(0) }
    val uid = RenvaTiaAuth.userId(ctx).orEmpty()
    LaunchedEffect(retry.intValue) {
        // A failed check shows an error and leaves hasPin null, which hides the confirm button.
        hasPin.value = runCatching { app.renvatia.net.AppPasskeys.isSet(ctx, uid) }
            .onFailure { error.value = ctx.getString(R.string.common_error) }.getOrNull()
        // As a gate, an account with no passkey opens the notices at once, and the form is never
        // needed.
        if (gate && hasPin.value == false) onOpen()
    }
    Column(modifier.fillMaxWidth().padding(S.lg), verticalArrangement = Arrangement.spacedBy(S.md)) {
        PrivateNoticePinContent(hasPin, pin, busy, again, error, retry)
        // The button appears only once the passkey state is known. It is enabled only with at
        // least six characters and no request running.
        if (hasPin.value != null) app.renvatia.ui.kit.PrimaryButton(stringResource(R.string.chat_passkeyConfirm), {
            // Creating a passkey needs both entries to match, and otherwise stops with a mismatch
            // error before any request.
            if (hasPin.value == false && pin.value != again.value) { error.value = ctx.getString(R.string.chat_passkeyMismatch); return@PrimaryButton }
            // Busy disables the button and shows its loading state until the request ends.
            busy.value = true; error.value = null
            scope.launch {
                runCatching {
                    // With no passkey the entry creates one, and otherwise it is verified. Success
                    // clears both fields and opens the notices.
                    if (hasPin.value == false) app.renvatia.net.AppPasskeys.create(ctx, uid, pin.value)
                    else app.renvatia.net.AppPasskeys.verify(ctx, uid, pin.value)
                }.onSuccess { hasPin.value = true; pin.value = ""; again.value = ""; onOpen() }
                    .onFailure { e ->
                        error.value = ctx.getString(when ((e as? AppPasskeyException)?.reason) {
                            // Known failure reasons map to their own messages, and any other
                            // exception gets the generic error.
                            AppPasskeyFailure.Wrong -> R.string.chat_passkeyWrong
                            AppPasskeyFailure.TooMany -> R.string.chat_passkeyTooMany
                            AppPasskeyFailure.Weak -> R.string.chat_passkeyWeak
                            else -> R.string.common_error
                        })
                    }
                // Busy is reset after success and failure alike.
                busy.value = false
            }
        }, enabled = !busy.value && pin.value.length >= 6, loading = busy.value, modifier = Modifier.fillMaxWidth().testTag("notice-pin-confirm"))
    }
}
