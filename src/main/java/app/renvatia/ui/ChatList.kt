/*
 * The chat tab's list of rooms: a header with the add-friend button, a search that finds messages
 * across rooms, a strip of the friends who are online, then the rooms (pinned ones first), each a
 * row that swipes towards the end to archive or unarchive and towards the start to mute or unmute.
 * Archived rooms sit folded under their own heading. Also the avatars and names the chat screens
 * share.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.chat.ChatHub
import app.renvatia.core.design.R
import app.renvatia.net.ChatApi
import app.renvatia.ui.kit.CountBadge
import coil.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Size of a floating chat head. */
val HEAD: Dp = 56.dp

fun androidx.compose.ui.Modifier.shadowCircle(): Modifier = shadow(6.dp, CircleShape)

/** A round picture of a person, or their initial; a green dot when [online]. */
@Composable
fun ChatAvatar(url: String?, name: String, size: Dp, online: Boolean = false) {
    Box(Modifier.size(size)) {
        Box(Modifier.fillMaxSize().clip(CircleShape).background(C.blue.copy(alpha = 0.18f)), contentAlignment = Alignment.Center) {
            if (url != null) AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Text(name.trim().take(1).uppercase(), color = C.blueText, style = if (size > 60.dp) Txt.h2 else Txt.bodyStrong)
        }
        if (online) Box(Modifier.align(Alignment.BottomEnd).size(size / 4).clip(CircleShape).background(C.green).border(2.dp, C.bg, CircleShape))
    }
}

/** A room's picture: its own, else the other member's, with their online dot in a direct room. */
@Composable
fun ChatRoomAvatar(conv: ChatApi.Conversation, me: String?, size: Dp) {
    val presence by ChatHub.presence.collectAsState()
    val other = conv.others(me).firstOrNull()?.person
    ChatAvatar(conv.avatarUrl ?: other?.avatarUrl, conv.label(me), size,
        online = conv.kind == "direct" && other != null && presence[other.id] == true)
}

fun roomTitle(conv: ChatApi.Conversation, me: String?): String = conv.label(me)

/** The colour of a room's theme (the accent preset of that key; blue by default). */
fun roomColour(theme: String?): Color =
    Accents.byKey(theme)?.let { if (C.isDark()) it.dark else it.light } ?: C.blue

/** One line that stands for a message in lists. */
fun messageSummary(m: ChatApi.Message): String = when {
    m.unsentAt != null -> "⊘"
    m.kind == "image" -> "📷 " + (m.body ?: "")
    m.kind == "video" -> "🎬 " + (m.body ?: "")
    m.kind == "audio" -> "🎵 " + (m.file?.name ?: m.body ?: "")
    m.kind == "file" -> "📎 " + (m.file?.name ?: "")
    m.kind == "sticker" -> "🙂 " + m.meta.optJSONObject("sticker")?.optString("name").orEmpty()
    m.kind == "location" -> "📍 " + m.meta.optJSONObject("location")?.let { "%.4f, %.4f".format(it.optDouble("lat"), it.optDouble("lon")) }.orEmpty()
    m.kind == "call" -> "📞 " + m.meta.optString("result")
    else -> m.body.orEmpty()
}.trim()

/** "HH:mm" today, else the date. */
internal fun chatTime(iso: String): String = runCatching {
    val t = Instant.parse(iso).atZone(ZoneId.systemDefault())
    t.format(DateTimeFormatter.ofPattern(if (t.toLocalDate() == java.time.LocalDate.now()) "HH:mm" else "d MMM"))
}.getOrDefault("")

/** One room in the list: picture, name, the last message, its time and the unread count. */
@Composable
fun ConversationRow(conv: ChatApi.Conversation, me: String, presence: Map<String, Boolean>, onOpen: () -> Unit) {
    val typing by ChatHub.typing.collectAsState()
    val someoneTyping = (typing[conv.id] ?: emptyMap()).any { it.key != me && it.value > System.currentTimeMillis() }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = S.md, vertical = S.sm).testTag("room-${conv.id}"),
        horizontalArrangement = Arrangement.spacedBy(S.md), verticalAlignment = Alignment.CenterVertically,
    ) {
        val other = conv.others(me).firstOrNull()?.person
        ChatAvatar(conv.avatarUrl ?: other?.avatarUrl, conv.label(me), 48.dp,
            online = conv.kind == "direct" && other != null && presence[other.id] == true)
        Column(Modifier.weight(1f)) {
            Text(conv.label(me), color = C.ink, style = Txt.body, maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontWeight = if (conv.me.unread > 0) FontWeight.Bold else FontWeight.Normal)
            val line = when {
                conv.me.status == "request" -> stringResource(R.string.friends_requests)
                someoneTyping -> "…"
                else -> conv.last?.let(::messageSummary).orEmpty()
            }
            Text(line, color = C.muted, style = Txt.sm, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            Row(horizontalArrangement = Arrangement.spacedBy(S.xxs)) {
                if (conv.me.pinned) Icon(Ink.pin, null, Modifier.size(14.dp), tint = C.muted)
                if (conv.me.muted) Icon(Ink.volumeOff, null, Modifier.size(14.dp), tint = C.muted)
                Text(chatTime(conv.last?.createdAt ?: conv.updatedAt), color = C.muted, style = Txt.xs)
            }
            if (conv.me.unread > 0) CountBadge(conv.me.unread)
        }
    }
}

/** The chat tab's list; [onOpen] opens a room by id. */
@Composable
fun ChatList(onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val all = ChatHub.conversations.collectAsState()
    val presence = ChatHub.presence.collectAsState()
    val me = ChatHub.myId()
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<ChatApi.Message>>(emptyList()) }
    var friends by remember { mutableStateOf<List<ChatApi.Person>>(emptyList()) }
    var showArchived by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        ChatHub.start(ctx)
        runCatching { ChatHub.refreshConversations() }
        friends = runCatching { ChatApi.recipients(ctx) }.getOrDefault(emptyList())
    }
    // Search waits for a pause in typing and needs two characters.
    LaunchedEffect(query) {
        if (query.trim().length < 2) { hits = emptyList(); return@LaunchedEffect }
        delay(300)
        hits = runCatching { ChatApi.search(ctx, query.trim()) }.getOrDefault(emptyList())
    }
    if (TabRequests.chatAddFriend.value) { adding = true; TabRequests.chatAddFriend.value = false }
    Column(Modifier.fillMaxSize().background(C.bg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.sm), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.chat_title), color = C.ink, style = Txt.h2, modifier = Modifier.weight(1f))
            ChatIconButton(Ink.add, stringResource(R.string.friends_title), C.iconTone, Modifier) { adding = true }
        }
        SearchField(query, { query = it }, stringResource(R.string.common_search), Modifier.padding(horizontal = S.md).testTag("chat-search"))
        if (query.trim().length >= 2) {
            val item = ConversationItemContent(hits, onOpen, all, me)
            LazyColumn(Modifier.fillMaxSize()) { items(hits.size) { i -> item.invoke(this, i) } }
            return@Column
        }
        val online = friends.filter { presence.value[it.id] == true }
        if (online.isNotEmpty()) LazyRow(contentPadding = PaddingValues(S.md), horizontalArrangement = Arrangement.spacedBy(S.sm)) {
            items(online.size) { i ->
                ChatListItemContent(online, { p ->
                    all.value.firstOrNull { c -> c.kind == "direct" && c.others(me).any { it.person.id == p.id } }?.let { onOpen(it.id) }
                }, i)
            }
        }
        val rooms = all.value.filter { it.me.status == "active" || it.me.status == "request" }
        val (archived, shown) = rooms.partition { it.me.archived }
        LazyColumn(Modifier.fillMaxSize()) {
            items(shown.sortedByDescending { it.me.pinned }, key = { it.id }) { c -> SwipeRow(c, me, onOpen, presence, scope, ctx) }
            if (archived.isNotEmpty()) item(key = "archived") {
                Text(stringResource(R.string.chat_archive) + " · " + archived.size, color = C.muted, style = Txt.label,
                    modifier = Modifier.fillMaxWidth().clickable { showArchived = !showArchived }.padding(S.md))
            }
            if (showArchived) items(archived, key = { it.id }) { c -> SwipeRow(c, me, onOpen, presence, scope, ctx) }
        }
    }
    if (adding) AddFriendSheet({ adding = false }) { id -> adding = false; onOpen(id) }
}

/** A room row that swipes: towards the end archives (or unarchives), towards the start mutes (or unmutes). */
@Composable
private fun SwipeRow(
    c: ChatApi.Conversation, me: String, onOpen: (String) -> Unit,
    presence: androidx.compose.runtime.State<Map<String, Boolean>>,
    scope: kotlinx.coroutines.CoroutineScope, ctx: android.content.Context,
) {
    // A new swipe state once the room's archive or mute flag changes, so the next swipe reads the
    // flag as it is now (one swipe may ask several times; each asks the same change).
    key(c.me.archived, c.me.muted) {
    val state = rememberSwipeToDismissBoxState(confirmValueChange = { v ->
        val change = when (v) {
            SwipeToDismissBoxValue.StartToEnd -> JSONObject().put("archived", !c.me.archived)
            SwipeToDismissBoxValue.EndToStart -> JSONObject().put("muted", !c.me.muted)
            else -> null
        }
        change?.let { scope.launch { runCatching { ChatHub.patch(c.id, it) } } }
        false
    })
    val background = remember(state, c) { SwipeArchiveLabel(state, c) }
    val foreground = remember(c, me, onOpen, presence) { SwipeConversationContent(c, me, onOpen, presence) }
    SwipeToDismissBox(state, backgroundContent = { background.invoke(this) }) { foreground.invoke(this) }
    }
}
