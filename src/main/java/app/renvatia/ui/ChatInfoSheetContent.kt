/*
 * Renders the chat info sheet as one vertically scrolling column, where most controls build a
 * small JSON object and pass it to the caller's patch callback. The error text, the busy flag and
 * the set of known contact ids are MutableState objects owned by the caller, so writes made here
 * reach the parent. State remembered inside the sheet holds the gallery tab, the zoomed item, the
 * pinned list and the open dialogs. Two LaunchedEffects load data: gallery items reload when the
 * conversation or tab changes, and pinned messages reload when the conversation changes. Actions
 * that move to the calendar set TabRequests fields first and then call onDismiss, while leaving or
 * unfriending ends with onLeft.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ChatApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.ThemeWallpaper
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Body of the chat info sheet: header, theme and background pickers, mute/pin/archive,
 *  media gallery, pinned messages, nickname and group management. */
@Suppress("ktlint:standard:function-naming")
@Composable
internal fun ChatInfoSheetContent(
    conversation: ChatApi.Conversation,
    me: String,
    scope: CoroutineScope,
    context: Context,
    patch: (JSONObject) -> Unit,
    onChanged: (ChatApi.Conversation) -> Unit,
    onDismiss: () -> Unit,
    onLeft: () -> Unit,
    failed: MutableState<String?>,
    changing: MutableState<Boolean>,
    contacts: MutableState<Set<String>>,
) {
    // Delegating to the caller's state means that assigning error here, as the add-people and
    // leave failures do, shows the banner in the parent's copy too.
    var error by failed
    // The busy flag is only read here, and it only disables the wallpaper tiles. The theme chips
    // and list rows stay active while it is set.
    val updating by changing
    // Writing contactIds replaces the caller's set with a new one, which hides the add-contact row
    // once that person's id is in it.
    var contactIds by contacts
    // This is the first member returned by others(me). When it is null, the header handle, the
    // add-contact row and the unfriend row are all skipped.
    val other = conversation.others(me).firstOrNull()?.person
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = S.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Local info-sheet failures stay scoped to this sheet.
        if (error != null) {
            // The banner stretches to the sheet's width but keeps its content at the top start.
            Box(Modifier.fillMaxWidth().padding(horizontal = S.lg, vertical = S.xs), contentAlignment = Alignment.TopStart) {
                // The common error label and the message are joined with " · ", with blank parts
                // dropped first. An empty message therefore shows only the label. In this branch,
                // error is already known to be non-null.
                Banner(listOf(stringResource(R.string.common_error), error!!).filter { it.isNotBlank() }.joinToString(" · "), BannerTone.Danger)
            }
        }
        // Header: avatar, then "Name" + "@handle" for direct chats.
        ChatRoomAvatar(conversation, me, size = 88.dp)
        // roomTitle is given both the conversation and the current user, because a chat's title
        // can depend on who is viewing it.
        Text(roomTitle(conversation, me), color = C.ink, style = Txt.h3, modifier = Modifier.padding(top = S.sm))
        // The handle line appears only for direct chats that have another member.
        if (conversation.kind == "direct" && other != null) Text("@" + other.handle, color = C.muted, style = Txt.sm)
        Spacer(Modifier.height(S.md))
        // Per-chat colour theme.
        Text(stringResource(R.string.chat_theme).uppercase(), color = C.muted, style = Txt.label, modifier = Modifier.fillMaxWidth().padding(horizontal = S.lg))
        // The row scrolls sideways, so any number of presets fits on one line.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = S.lg, vertical = S.sm), horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
            // A chat with no theme is treated as "blue", so the preset whose key is "blue" shows
            // as selected. Each swatch uses the dark or light colour to match the current mode.
            Accents.presets.forEach { preset ->
                val selected = (conversation.theme ?: "blue") == preset.key
                // The selected swatch gets a 3dp ring in the ink colour and the others get none. A
                // tap sends only the theme key through patch.
                Box(
                    Modifier.size(34.dp).clip(CircleShape).background(if (C.isDark()) preset.dark else preset.light)
                        .then(if (selected) Modifier.border(3.dp, C.ink, CircleShape) else Modifier)
                        .clickable { patch(JSONObject().put("theme", preset.key)) },
                )
            }
        }
        // Chat background: "none" followed by the wallpapers, three tiles per row.
        Text(stringResource(R.string.chat_background).uppercase(), color = C.muted, style = Txt.label, modifier = Modifier.fillMaxWidth().padding(horizontal = S.lg))
        // The grid starts with a null "none" entry ahead of WALLPAPERS and is cut into rows of
        // three. With seven wallpapers, for example, there are eight entries, giving rows of 3, 3
        // and 2.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = S.lg, vertical = S.sm),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            (listOf(null) + WALLPAPERS).chunked(3).forEach { wallpaper ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
                    // A null key is the "none" tile and any other key is a wallpaper.
                    wallpaper.forEach { key ->
                        val selected = conversation.me.wallpaper == key
                        // A tile is selected when it matches the member's own wallpaper, so a null
                        // wallpaper selects the "none" tile. Choosing "none" sends JSONObject.NULL
                        // because org.json's put with a plain null removes the key instead of
                        // sending an explicit null.
                        Box(
                            Modifier.weight(1f).aspectRatio(2f / 3f).clip(Radii.md).background(C.surface)
                                .border(if (selected) 3.dp else 1.dp, if (selected) roomColour(conversation.theme) else C.border, Radii.md)
                                .clickable(enabled = !updating) { patch(JSONObject().put("wallpaper", key ?: JSONObject.NULL)) },
                            contentAlignment = Alignment.Center,
                        ) {
                            if (key == null) {
                                // The "none" tile shows only a text label on the surface colour.
                                Text(stringResource(R.string.chat_backgroundNone), color = C.muted, style = Txt.xs)
                            } else {
                                // The wallpaper preview fills the tile, and its label is drawn on
                                // top of it.
                                ThemeWallpaper(key, Modifier.fillMaxSize())
                                // labelRes must return a resource for every key in WALLPAPERS,
                                // because the !! throws here if it returns null. The label sits on
                                // a nearly opaque strip at the bottom so it stays readable over
                                // the preview.
                                Text(
                                    stringResource(ChatWallpapers.labelRes(key)!!), color = C.ink, style = Txt.xs,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(C.surface.copy(alpha = 0.95f)).padding(S.xs),
                                )
                            }
                        }
                    }
                    // Pad a short last row so its tiles keep the same width.
                    repeat(3 - wallpaper.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        // The divider separates the appearance settings from the action rows.
        HorizontalDivider(color = C.border)
        // Each toggle sends the opposite of the current flag. The label only flips once the caller
        // supplies an updated conversation.
        ListRowItem(stringResource(if (conversation.me.muted) R.string.chat_unmute else R.string.chat_mute), { patch(JSONObject().put("muted", !conversation.me.muted)) })
        // Pinning works the same way, by sending the opposite of the current pinned flag.
        ListRowItem(stringResource(if (conversation.me.pinned) R.string.chat_unpin else R.string.chat_pin), { patch(JSONObject().put("pinned", !conversation.me.pinned)) })
        // Archiving also sends the opposite of the current flag.
        ListRowItem(stringResource(if (conversation.me.archived) R.string.chat_unarchive else R.string.chat_archive), { patch(JSONObject().put("archived", !conversation.me.archived)) })
        // The notifications chat takes no further actions.
        if (conversation.kind != "notifications") {
            // Offer adding the other person of a direct chat while they aren't a contact yet.
            if (conversation.kind == "direct" && other != null && other.id !in contactIds) {
                // The row only shows while the other person's id is missing from contactIds.
                ListRowItem(stringResource(R.string.chat_addContact), {
                    // On success, the id is added to contactIds, which removes this row. On
                    // failure, runCatching swallows the error and the row stays.
                    scope.launch { runCatching { addContact(context, other) }.onSuccess { contactIds = contactIds + other.id } }
                })
            }
            // Media / files / links gallery.
            var tab by remember { mutableStateOf("media") }
            // Gallery items for the selected tab start out empty and are filled by the effect
            // below.
            var items by remember { mutableStateOf<List<ChatApi.Message>>(emptyList()) }
            // The gallery message open in the full-size viewer, or null when none is open.
            var zoom by remember { mutableStateOf<ChatApi.Message?>(null) }
            // Changing the tab cancels the running load and starts a new one. Until it finishes,
            // the previous tab's items are still shown.
            LaunchedEffect(conversation.id, tab) { items = loadMedia(context, conversation, tab) }
            // The three tab chips map the keys media, files and links to their labels.
            Row(Modifier.fillMaxWidth().padding(horizontal = S.lg, vertical = S.sm), horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.Top) {
                listOf("media" to R.string.chat_image, "files" to R.string.chat_attachment, "links" to R.string.chat_links).forEach { (key, label) ->
                    val selected = tab == key
                    // The selected chip uses the accent text on blue, and the others use ink on
                    // the surface colour.
                    Text(
                        stringResource(label), color = if (selected) C.onAccent else C.ink, style = Txt.xs,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(CircleShape)
                            .background(if (selected) C.blue else C.surface).border(1.dp, if (selected) C.blue else C.border, CircleShape)
                            .clickable { tab = key }.padding(horizontal = S.md, vertical = 6.dp),
                    )
                }
            }
            // Media shows as a row of thumbnails that scrolls sideways, while files and links show
            // as text rows.
            if (tab == "media") {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = S.lg),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each thumbnail uses the file's thumbUrl and falls back to its full url.
                    // Pressing it opens that message in the viewer.
                    items.forEach { message ->
                        val url = message.file?.thumbUrl ?: message.file?.url
                        // Thumbnails are cropped to fill an 84dp square.
                        AsyncImage(
                            model = url, contentDescription = null,
                            modifier = Modifier.size(84.dp).background(C.hover).pressable { zoom = message },
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            } else {
                // For links, the label is the preview title if it is not blank, then the body,
                // then an empty string. For files, it is the file name, falling back to
                // messageSummary.
                items.forEach { message ->
                    val label = if (tab == "links") message.meta.optJSONObject("preview")?.optString("title")?.takeIf(String::isNotBlank) ?: message.body ?: ""
                    else message.file?.name ?: messageSummary(message)
                    // Labels are cut to one line with an ellipsis.
                    Text(
                        label, color = C.blueText, style = Txt.sm,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth()
                            .clickable {
                                val url = if (tab == "links") message.meta.optJSONObject("preview")?.optString("url")?.takeIf(String::isNotBlank) ?: Regex("https?://\\S+").find(message.body ?: "")?.value
                                else message.file?.url
                                // Nothing happens when no url was found. runCatching swallows any
                                // failure to start a viewing activity.
                                if (url != null) runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                            }
                            .padding(horizontal = S.lg, vertical = S.xs),
                    )
                }
            }
            // The full-size viewer for a tapped gallery item.
            zoom?.let { MediaViewer(it) { zoom = null } }
            // Pinned messages of this chat, each with an unpin button.
            var pinned by remember { mutableStateOf<List<ChatApi.Message>>(emptyList()) }
            // Pinned messages are loaded once for each conversation id, and changing tabs does not
            // reload them.
            LaunchedEffect(conversation.id) { pinned = loadPinned(context, conversation) }
            // The pinned section, including its heading, only appears when at least one message is
            // pinned.
            if (pinned.isNotEmpty()) {
                Text(stringResource(R.string.chat_pinned).uppercase(), color = C.muted, style = Txt.label, modifier = Modifier.fillMaxWidth().padding(start = S.lg, top = S.md))
                pinned.forEach { pinnedMessage ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = S.lg, vertical = S.xs), verticalAlignment = Alignment.CenterVertically) {
                        // Each pinned row shows the message summary on up to two lines.
                        Text(messageSummary(pinnedMessage), color = C.ink, style = Txt.sm, maxLines = 2, modifier = Modifier.weight(1f))
                        Text(
                            "\u2715", color = C.muted, style = Txt.sm,
                            modifier = Modifier.clickable {
                                // On success, the message is removed from the local list, which
                                // removes the first equal entry. On failure, the row stays and no
                                // error is shown.
                                scope.launch { runCatching { unpinMessage(context, conversation, pinnedMessage) }.onSuccess { pinned = pinned - pinnedMessage } }
                            }.padding(S.xs),
                        )
                    }
                }
            }
            // Per-member nickname.
            var nicknameFor by remember { mutableStateOf<ChatApi.Member?>(null) }
            // In a direct chat, the nickname row targets the first other member. In a group,
            // tapping a member row further down opens the same dialog.
            if (conversation.kind == "direct") {
                conversation.others(me).firstOrNull()?.let { member ->
                    ListRowItem(stringResource(R.string.chat_nickname) + (member.nickname?.let { " · $it" } ?: ""), { nicknameFor = member })
                }
            }
            // The dialog stays open while nicknameFor is non-null.
            nicknameFor?.let { member ->
                var nickname by remember(member.person.id) { mutableStateOf(member.nickname ?: "") }
                // Confirming closes the dialog and sends a nicknames object with one entry for
                // this member. The text is trimmed, so clearing the field sends an empty string.
                AlertDialog(
                    onDismissRequest = { nicknameFor = null },
                    confirmButton = {
                        TextButton(onClick = {
                            nicknameFor = null
                            patch(JSONObject().put("nicknames", JSONObject().put(member.person.id, nickname.trim())))
                        }) { Text(stringResource(android.R.string.ok)) }
                    },
                    dismissButton = { TextButton(onClick = { nicknameFor = null }) { Text(stringResource(android.R.string.cancel)) } },
                    title = { Text(member.person.name) },
                    text = { OutlinedTextField(nickname, { nickname = it }) },
                )
            }
            // Group management: rename and add people (admins only).
            val amAdmin = conversation.members.firstOrNull { it.person.id == me }?.role == "admin"
            // amAdmin is false when the current user is not in the member list.
            var renaming by remember { mutableStateOf(false) }
            var addingPeople by remember { mutableStateOf(false) }
            // Rename and add people only show for group chats where the current user's role is
            // "admin".
            if (conversation.kind == "group" && amAdmin) {
                ListRowItem(stringResource(R.string.chat_rename), { renaming = true })
                ListRowItem(stringResource(R.string.chat_addPeople), {
                    // A chat with a shared space manages its members from the calendar.
                    val sharedSpaceId = conversation.sharedSpaceId
                    // The add-people path depends on whether the chat is linked to a shared space.
                    if (sharedSpaceId != null) {
                        // The calendar space is requested and its members view is flagged before
                        // navigating.
                        TabRequests.calendarSpace.value = sharedSpaceId
                        TabRequests.calendarMembers.value = true
                        // When chatNav is null, navigation is skipped but the sheet still closes.
                        chatNav?.openCalendarTool("shared")
                        onDismiss()
                    } else {
                        // Without a shared space, the local people picker opens instead.
                        addingPeople = true
                    }
                })
            }
            if (renaming) {
                // This state lives inside the if, so it is dropped when the dialog closes and
                // refilled from the current title the next time it opens.
                var newTitle by remember { mutableStateOf(conversation.title ?: "") }
                // Confirming closes the dialog and sends the trimmed title.
                AlertDialog(
                    onDismissRequest = { renaming = false },
                    confirmButton = {
                        TextButton(onClick = {
                            renaming = false
                            patch(JSONObject().put("title", newTitle.trim()))
                        }) { Text(stringResource(android.R.string.ok)) }
                    },
                    dismissButton = { TextButton(onClick = { renaming = false }) { Text(stringResource(android.R.string.cancel)) } },
                    title = { Text(stringResource(R.string.chat_rename)) },
                    text = { OutlinedTextField(newTitle, { newTitle = it }) },
                )
            }
            if (addingPeople) {
                // The picker receives the ids of the current members. Choosing people closes the
                // picker before the request starts.
                PeoplePicker(stringResource(R.string.chat_addPeople), conversation.members.map { it.person.id }.toSet(), { addingPeople = false }) { ids ->
                    addingPeople = false
                    scope.launch {
                        // On success, the returned conversation is handed to onChanged. On
                        // failure, the message is shown in the error banner.
                        runCatching { addMembers(context, conversation, ids) }.onSuccess(onChanged).onFailure { error = it.message }
                    }
                }
            }
            // The shared-space row opens the calendar's shared tool at this space.
            val sharedSpaceId = conversation.sharedSpaceId
            if (sharedSpaceId != null) {
                ListRowItem(stringResource(R.string.mobile_csShared), {
                    // The finance kind, item, mode and shared note requests are cleared so the
                    // calendar opens at the space itself. The members flag is left as it is.
                    TabRequests.calendarFinanceKind.value = null
                    TabRequests.calendarFinanceItem.value = null
                    TabRequests.calendarFinanceMode.value = null
                    TabRequests.calendarSpace.value = sharedSpaceId
                    TabRequests.calendarSharedNote.value = null
                    chatNav?.openCalendarTool("shared")
                    onDismiss()
                })
            }
            var unfriending by remember { mutableStateOf(false) }
            // The unfriend row needs a direct chat whose member status is "active".
            if (conversation.kind == "direct" && other != null && conversation.me.status == "active") {
                ListRowItem(stringResource(R.string.friends_unfriend), { unfriending = true }, true)
            }
            // The dialog needs the other person's id and name, so it only shows while that person
            // is known.
            if (unfriending && other != null) {
                // Confirming closes the dialog and calls onLeft. Cancelling only closes it.
                UnfriendDialog(other.id, other.name, { unfriending = false }) {
                    unfriending = false
                    onLeft()
                }
            }
            // Group chats list every member under a members heading.
            if (conversation.kind == "group") {
                Text(stringResource(R.string.chat_members).uppercase(), color = C.muted, style = Txt.label, modifier = Modifier.fillMaxWidth().padding(start = S.lg, top = S.md))
                // Tapping a member row opens the nickname dialog for that member.
                conversation.members.forEach { membership ->
                    Row(
                        Modifier.fillMaxWidth().clickable { nicknameFor = membership }.padding(horizontal = S.lg, vertical = S.xs),
                        horizontalArrangement = Arrangement.spacedBy(S.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ChatAvatar(membership.person.avatarUrl, membership.person.name, 32.dp)
                        // A member's nickname is shown in place of their name when one is set.
                        Text(membership.nickname ?: membership.person.name, color = C.ink, style = Txt.sm, modifier = Modifier.weight(1f))
                        // Admins get a small tag after their name.
                        if (membership.role == "admin") Text(stringResource(R.string.mobile_chatAdmin), color = C.muted, style = Txt.xs)
                    }
                }
                // Any member but the owner may leave.
                if (conversation.ownerId != me) {
                    // Leaving is launched in the caller's scope.
                    ListRowItem(stringResource(R.string.chat_leave), {
                        scope.launch {
                            // On success, onLeft is called. On failure, the message goes to the
                            // shared error banner.
                            runCatching { leaveChat(context, conversation, me) }.onSuccess { onLeft() }.onFailure { error = it.message }
                        }
                    }, true)
                }
            }
        }
    }
}
