/*
 * Renders a picker for choosing friends to share this device's live location with, then lists the
 * shares already sent. The caller owns every MutableState holder. Rendering uses values read at
 * the top of the function, while click handlers read and write the holders' current values.
 * Sending sets busy, then launches sendLiveShare in the caller's scope with the error, selection,
 * reload and busy holders. Each sent-share row hands its trailing actions to GivenRowActions with
 * the same scope and holders.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ChatApi
import app.renvatia.net.HomeApi
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.PrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The "share live location" section: who to share with, then the shares already sent. */
@Composable
internal fun ColumnScope.LiveShareSheetSection(
    friendsState: MutableState<List<ChatApi.Person>>,
    grantsState: MutableState<List<HomeApi.Given>>,
    busyState: MutableState<Boolean>,
    selectedFriendsState: MutableState<Set<String>>,
    deviceIdState: MutableState<String?>,
    reloadState: MutableState<Int>,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    ctx: Context,
) {
    // Reading these values here makes the section recompose when any of them changes.
    val friends = friendsState.value
    val grants = grantsState.value
    val busy = busyState.value
    val selectedFriends = selectedFriendsState.value
    val deviceId = deviceIdState.value

    // who to share WITH
    Column(
        Modifier.fillMaxWidth().padding(S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.friends_gpsMany), color = C.muted, style = Txt.sm)
        if (friends.isEmpty()) {
            Text(stringResource(R.string.friends_emptyFriends), color = C.muted, style = Txt.sm)
        }
        for (f in friends) {
            // already shared with this friend for this device
            val gone = grants.any { it.toHandle == f.handle && it.targetId == deviceId }
            // A friend with a grant whose targetId equals this device id counts as gone. Their row
            // is shown checked and disabled even though their handle is not in the selection set,
            // so they are not sent again.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !busy && !gone) {
                        // This reads the holder's current set, not the snapshot taken at the top,
                        // so fast repeated taps toggle from the latest state. Because it is a Set,
                        // adding a handle that is already present has no effect.
                        selectedFriendsState.value =
                            if (f.handle in selectedFriendsState.value) selectedFriendsState.value - f.handle
                            else selectedFriendsState.value + f.handle
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox and the whole row both toggle the same handle. Its checked state
                // adds gone so that already-shared friends appear ticked.
                Checkbox(
                    checked = f.handle in selectedFriends || gone,
                    onCheckedChange = { on ->
                        selectedFriendsState.value =
                            if (on) selectedFriendsState.value + f.handle else selectedFriendsState.value - f.handle
                    },
                    enabled = !busy && !gone,
                )
                Text("${f.name} · @${f.handle}", style = Txt.sm)
            }
        }
        PrimaryButton(
            stringResource(R.string.shares_send),
            {
                // The button's enabled flag already needs a device id. The live value is checked
                // again here, and nothing happens if it is null.
                val id = deviceIdState.value ?: return@PrimaryButton
                // Busy is set before the coroutine starts, so the rows and the button disable at
                // once and a second tap cannot send twice.
                busyState.value = true
                scope.launch {
                    sendLiveShare(errorState, selectedFriendsState, ctx, id, reloadState, busyState)
                }
            },
            enabled = selectedFriends.isNotEmpty() && deviceId != null && !busy,
            loading = busy,
        )
    }

    // ── shares already sent ──
    if (grants.isEmpty()) {
        Text(
            stringResource(R.string.shares_none),
            modifier = Modifier.padding(horizontal = S.md).padding(bottom = S.md),
            color = C.muted,
            style = Txt.sm,
        )
    }
    // Any status other than "accepted" or "declined" is shown as not answered, including unknown
    // values.
    for (g in grants) {
        ListRow(
            title = "@${g.toHandle}",
            subtitle = stringResource(
                when (g.status) {
                    "accepted" -> R.string.mobile_gpWatching
                    "declined" -> R.string.mobile_gpDeclined
                    else -> R.string.mobile_gpNotAnswered
                }
            ),
            trailing = { GivenRowActions(scope, ctx, g, reloadState, errorState) },
        )
    }
}
