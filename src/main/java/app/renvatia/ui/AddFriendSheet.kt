/*
 * Shows a modal bottom sheet for adding contacts in three ways, chosen by a segmented tab: sending
 * a request by username, opening an invite that was scanned or pasted, or creating your own invite
 * link. All network work goes through the local act helper, which allows one operation at a time
 * behind a single busy flag and puts failures into the error banner. A parsed invite becomes a
 * preview whose accept result, like a sent request or an accepted incoming request, is passed to
 * onOpened. Incoming requests come from ChatHub's conversation flow, which is refreshed once when
 * the sheet opens.
 */
package app.renvatia.ui

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.renvatia.chat.ChatHub
import app.renvatia.core.design.R
import app.renvatia.net.FriendApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.Segmented
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 加好友：按用户名发请求，扫码或粘贴邀请，或生成可复制、可分享、可撤回的邀请链接；
 *  下方列出待接受的联系请求和好友名单。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddFriendSheet(onDismiss: () -> Unit, onOpened: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val manager = LocalClipboardManager.current
    // tab is the position in the tabs list built below: 0 is username and 1 is QR, and any other
    // value falls into the link branch.
    var tab by remember { mutableStateOf(0) }
    var handle by remember { mutableStateOf("") }
    var pasted by remember { mutableStateOf("") }
    // 我自己发出的邀请：可复制、可经系统面板分享，或撤回。
    var invitation by remember { mutableStateOf<FriendApi.Invitation?>(null) }
    // preview holds the result of the last successful inspect and is cleared on every tab change,
    // so an accept card never stays on a tab it did not come from.
    var preview by remember { mutableStateOf<FriendApi.Preview?>(null) }
    // scan only controls whether ScanSheet is composed at the end, and it is reset before the
    // scanned value is inspected.
    var scan by remember { mutableStateOf(false) }
    // busy is set before launching and cleared only in act's finally block, so it returns to false
    // after success, failure or cancellation.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // rooms follows ChatHub.conversations, so the request list below recomposes whenever that flow
    // emits.
    val rooms by ChatHub.conversations.collectAsState()
    // Keyed on Unit, so the refresh runs once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { ChatHub.refreshConversations() }

    // 同一时间只跑一个操作：忙时忽略，失败时把消息放进错误条。
    fun act(block: suspend () -> Unit) {
        if (busy) return
        busy = true; error = null
        // The coroutine belongs to the composition's scope, so it is cancelled when the sheet
        // leaves composition.
        scope.launch {
            // error takes the exception's message as it is, and busy is reset in finally however
            // block ends.
            try { block() }
            // 让协程取消干净地穿过去，不被下面的 Exception 吞掉。
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { error = e.message }
            finally { busy = false }
        }
    }

    // 解析邀请链接并拉取对方的预览。
    fun inspect(value: String) {
        // invitationTarget returns null for text it cannot read as an invite, and that case is
        // reported at once without setting busy or calling the network.
        val target = FriendApi.invitationTarget(value)
        if (target == null) { error = context.getString(R.string.friends_invalid); return }
        // preview is replaced only when the fetch succeeds; on failure the earlier preview stays
        // and act sets error.
        act { preview = FriendApi.preview(context, target) }
    }

    // skipPartiallyExpanded opens the sheet fully instead of stopping at a half-height state.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = C.bg, contentColor = C.ink) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(S.md).padding(bottom = S.xl),
            verticalArrangement = Arrangement.spacedBy(S.md),
        ) {
            Text(stringResource(R.string.friends_title), style = Txt.h3)
            // Tab selection maps labels back to positions through this list, so its order must
            // match the tab == 0 and tab == 1 checks below.
            val tabs = listOf(
                stringResource(R.string.friends_username), "QR",
                stringResource(R.string.friends_link),
            )
            // Selecting a tab stores its position and clears error and preview, so a message from
            // one tab does not show on another.
            Segmented(
                tabs,
                tabs[tab],
                { tab = tabs.indexOf(it); error = null; preview = null },
            )
            if (tab == 0) {
                /* 按用户名发出联系请求。 */
                OutlinedTextField(
                    value = handle,
                    // 用户名最多保留 120 个字符。
                    onValueChange = { handle = it.take(120) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.friends_username)) },
                    singleLine = true,
                    colors = fieldColors(),
                )
                // Enabled only for a non-blank username while idle; the string returned by
                // sendRequest goes straight to onOpened, and a throw lands in the banner instead.
                PrimaryButton(
                    stringResource(R.string.friends_sendRequest),
                    { act { onOpened(FriendApi.request(context, handle)) } },
                    handle.isNotBlank() && !busy,
                    busy,
                )
            } else {
                // Tabs 1 and 2 share the invite section below, and only the QR tab adds scanning
                // and pasting.
                if (tab == 1) {
                    /* 扫码或粘贴邀请链接。 */
                    SecondaryButton(stringResource(R.string.friends_scan), { scan = true }, !busy)
                    OutlinedTextField(
                        value = pasted,
                        onValueChange = { pasted = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.friends_pastePrompt)) },
                        colors = fieldColors(),
                    )
                    // Pasted text goes through inspect just as a scan does, so validation and
                    // preview fetching are the same for both.
                    SecondaryButton(
                        stringResource(R.string.friends_openInvite),
                        { inspect(pasted) },
                        pasted.isNotBlank() && !busy,
                    )
                }
                Text(stringResource(R.string.friends_singleUse), style = Txt.sm, color = C.muted)
                /* 发出的邀请：QR（仅在 QR 页）、URL、复制、经系统面板分享、撤回。 */
                invitation?.let { inv ->
                    if (tab == 1) {
                        // The bitmap is remembered per URL, so it is rebuilt only when a new
                        // invitation replaces the old one, not on every recomposition.
                        val qr = remember(inv.url) { paymentQrBitmap(inv.url, 720).asImageBitmap() }
                        Image(qr, stringResource(R.string.friends_myQr), Modifier.size(240.dp).align(Alignment.CenterHorizontally))
                    }
                    Text(inv.url, style = Txt.xs, color = C.muted)
                    Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                        SecondaryButton(stringResource(R.string.chat_copy), { manager.setText(AnnotatedString(inv.url)) })
                        SecondaryButton(stringResource(R.string.shares_send), {
                            // A plain-text ACTION_SEND wrapped in a chooser lets the user pick a
                            // sharing app each time; the null title leaves the chooser's default
                            // heading.
                            val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, inv.url)
                            context.startActivity(Intent.createChooser(intent, null))
                        })
                    }
                    // invitation is cleared only after revoke returns, so if revoke fails the link
                    // stays on screen alongside the error.
                    SecondaryButton(
                        stringResource(R.string.friends_revoke),
                        { act { FriendApi.revoke(context, inv.id); invitation = null } },
                        !busy,
                    )
                }
                // A new link replaces the invitation held in state, and the earlier one is not
                // revoked here.
                PrimaryButton(
                    stringResource(R.string.friends_createLink),
                    { act { invitation = FriendApi.create(context) } },
                    !busy,
                    busy,
                )
            }
            // The accept card shows below whichever tab is active while a preview is held.
            preview?.let { p ->
                SectionCard(title = stringResource(R.string.friends_invited, p.name)) {
                    SecondaryButton(
                        stringResource(R.string.friends_accept),
                        { act { onOpened(FriendApi.accept(context, p.target)) } },
                        !busy,
                    )
                }
            }
            // 联系请求：处于 request 态的私聊。
            val requests = rooms.filter { it.me.status == "request" && it.kind == "direct" }
            if (requests.isNotEmpty()) {
                SectionCard(title = stringResource(R.string.friends_requests)) {
                    for (conversation in requests) {
                        // The other party is the first member whose id differs from
                        // ChatHub.myId(); if there is none, the row shows an empty name.
                        val person = conversation.members.firstOrNull { it.person.id != ChatHub.myId() }?.person
                        Row(Modifier.fillMaxWidth().padding(S.sm), verticalAlignment = Alignment.CenterVertically) {
                            Text(person?.name ?: "", Modifier.weight(1f), style = Txt.body)
                            // onOpened runs only after requestAccept returns, so a failed accept
                            // opens nothing and shows the banner.
                            SecondaryButton(
                                stringResource(R.string.chat_accept),
                                { act { ChatHub.requestAccept(context, conversation.id); onOpened(conversation.id) } },
                                !busy,
                            )
                        }
                    }
                }
            }
            // The banner sits below the request list, so errors from every action appear in one
            // place.
            error?.let { Banner(it, tone = BannerTone.Danger) }

            // 好友名单。
            MyFriendsSection()
        }
    }
    // ScanSheet is composed only while scan is true, and both its dismiss and result callbacks
    // clear the flag.
    if (scan) {
        ScanSheet({ scan = false }) { value ->
            scan = false
            // The scanned value follows the same path as pasted text, including the invalid-invite
            // message.
            inspect(value)
        }
    }
}
