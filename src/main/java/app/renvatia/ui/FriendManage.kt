/*
 * Shows a friend list in a card and lets the user remove a friend after a confirmation dialog.
 * MyFriendsSection loads the list once and keeps three pieces of remembered state: the list, the
 * person being asked about, and a notice line. A row's button sets that person, which opens
 * UnfriendDialog. The dialog calls ChatApi.unfriend in its own coroutine scope and reports the
 * returned count through onDone. The section then drops that person locally, shows a notice and
 * calls onUnfriended. On failure the dialog stays open and shows an error.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ChatApi
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.SecondaryButton
import kotlinx.coroutines.launch

/**
 * load replaces the default fetch. extra is handed unchanged to UnfriendDialog, and onUnfriended
 * receives the removed person's id.
 */
@Composable
fun MyFriendsSection(
    load: (suspend () -> List<ChatApi.Person>)? = null,
    extra: ((String, String) -> Unit)? = null,
    onUnfriended: (String) -> Unit = {},
) {
    // Used both by the default fetch and to format the notice inside onDone.
    val ctx = LocalContext.current

    // load 缺省走 ChatApi.recipients(ctx)。
    var friends by remember { mutableStateOf<List<ChatApi.Person>?>(null) }
    // Non-null exactly while the confirmation dialog is shown. It holds the person whose unfriend
    // button was last pressed.
    var asking by remember { mutableStateOf<ChatApi.Person?>(null) }
    // Only a successful unfriend sets this, and it stays visible until the next success replaces
    // it.
    var notice by remember { mutableStateOf<String?>(null) }

    // Because failures become an empty list, friends always leaves null once reload finishes, so
    // the spinner cannot stay up after an error.
    val reload: suspend () -> Unit = {
        // 拉好友列表：失败时兜底为空列表。
        friends = runCatching { load?.invoke() ?: ChatApi.recipients(ctx) }.getOrElse { emptyList() }
    }
    // Keyed on Unit, so this runs once per entry into composition. Nothing else calls reload, so
    // afterwards the list only changes by local removal.
    LaunchedEffect(Unit) { reload() }

    SectionCard(title = stringResource(R.string.friends_mine), modifier = Modifier.testTag("friends-mine")) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(S.sm),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            // Copied into a local val so the when branches can smart-cast it; the delegated var
            // cannot be smart-cast.
            val list = friends
            // null means still loading. An empty list means either no friends or a failed load,
            // and both show the same text.
            when {
                list == null -> CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = C.blue,
                )
                list.isEmpty() -> Text(
                    stringResource(R.string.friends_none),
                    style = Txt.sm,
                    color = C.muted,
                )
                else -> list.forEach { p ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("friend-${p.id}"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(S.sm),
                    ) {
                        ChatAvatar(p.avatarUrl, p.name, size = 36.dp)
                        Column(Modifier.weight(1f)) {
                            Text(
                                p.name,
                                style = Txt.body,
                                color = C.ink,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                "@${p.handle}",
                                style = Txt.xs,
                                color = C.muted,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Only records the person; no request is sent until the dialog is
                        // confirmed.
                        SecondaryButton(
                            text = stringResource(R.string.friends_unfriend),
                            onClick = { asking = p },
                            modifier = Modifier.testTag("unfriend-${p.id}"),
                        )
                    }
                }
            }
            notice?.let {
                Text(it, style = Txt.sm, color = C.ink, modifier = Modifier.testTag("unfriend-done"))
            }
        }
    }

    // Dismissing clears asking, which closes the dialog without touching the list or the notice.
    asking?.let { person ->
        UnfriendDialog(
            userId = person.id,
            name = person.name,
            onDismiss = { asking = null },
            extra = extra,
            onDone = { count ->
                asking = null
                // 解除后本地列表剔除该好友，并给出提醒。
                friends = friends?.filterNot { it.id == person.id }
                notice = ctx.getString(R.string.friends_unfriended, count.toString())
                onUnfriended(person.id)
            },
        )
    }
}

/** 解除好友确认弹窗：确认后调接口，成功时回调 onDone。 */
@Composable
fun UnfriendDialog(
    userId: String,
    name: String,
    onDismiss: () -> Unit,
    extra: ((String, String) -> Unit)? = null,
    onDone: (Int) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // While true, it blocks dismissal, disables cancel and puts the confirm button into its
    // loading state.
    var busy by remember { mutableStateOf(false) }
    // Cleared at the start of each attempt so a previous failure's message does not linger.
    var error by remember { mutableStateOf<String?>(null) }

    // Back presses and outside taps are ignored while busy, so the dialog cannot close
    // mid-request.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        containerColor = C.surface,
        title = { Text(stringResource(R.string.friends_unfriendAsk, name), style = Txt.h3, color = C.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
                Text(
                    stringResource(R.string.friends_unfriendBody, name),
                    style = Txt.sm,
                    color = C.ink,
                )
                error?.let { Text(it, style = Txt.xs, color = C.redText) }
            }
        },
        confirmButton = {
            PrimaryButton(
                text = stringResource(R.string.friends_unfriendConfirm),
                loading = busy,
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // On success the count goes to onDone, which in MyFriendsSection clears
                        // asking and so removes this dialog.
                        runCatching { ChatApi.unfriend(ctx, userId) }
                            .onSuccess { onDone(it) }
                            .onFailure {
                                // When extra is given, the message comes from
                                // ApiException.friendlyError. If that yields null, or extra is
                                // absent, only an ApiException.CnError result supplies text; any
                                // other failure leaves error null.
                                error = extra?.let { e -> ApiException.friendlyError(ctx, it, e) }
                                    ?: (ApiException.cn(it) as? ApiException.CnError)?.message
                            }
                        // Reset after either outcome, so a failed attempt can be retried with the
                        // same button.
                        busy = false
                    }
                },
                modifier = Modifier.testTag("unfriend-confirm"),
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(stringResource(R.string.common_cancel)) }
        },
    )
}
