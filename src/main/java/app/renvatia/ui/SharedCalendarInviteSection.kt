/*
 * Renders the invite part of a shared calendar sheet: a hint row, a handle field with a find
 * button, and, once a member is found, a role picker and an invite button. A lookup fetches the
 * owner's directory off the main thread and keeps the match only if the field still holds the same
 * text. An invite builds a JSON command and passes it, with the sheet's shared state, to send,
 * along with a callback that clears the field and the candidate. The class holds only MutableState
 * references owned by the caller, so every write here is seen by the rest of the sheet.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.SharedCalendarApi
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.SmallButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Invite section of the shared calendar sheet: looks up a friend by handle and invites them with a role. */
internal class SharedCalendarInviteSection(
  private val inviteHandle: MutableState<String>,
  private val candidate: MutableState<SharedCalendarApi.Member?>,
  private val scope: kotlinx.coroutines.CoroutineScope,
  private val ctx: Context,
  private val owner: String,
  private val looking: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val busy: MutableState<Boolean>,
  private val selected: MutableState<String?>,
  private val page: MutableState<SharedCalendarApi.Page>,
  private val draft: MutableState<SharedCalendarApi.Note?>,
  private val occurrence: MutableState<String?>,
  private val conflict: String,
  private val limit: String,
  private val exists: String,
  private val archived: String,
  private val invalid: String,
  private val unavailable: String,
  private val generic: String,
  private val failed: String,
  private val onDismiss: () -> Unit,
  private val inviteRole: MutableState<String>,
  private val pendingCommand: MutableState<JSONObject?>,
  private val seriesBase: MutableState<SharedCalendarApi.Note?>,
  private val occurrenceBase: MutableState<SharedCalendarApi.Note?>,
  private val editing: MutableState<Boolean>,
  private val manage: MutableState<Boolean>,
  private val history: MutableState<List<SharedCalendarApi.Note>>,
  private val latest: MutableState<SharedCalendarApi.Note?>
) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        app.renvatia.ui.kit.ThemeArt(R.drawable.game_shared_invite, Modifier.size(48.dp))
        Text(
            stringResource(R.string.mobile_csInviteHint),
            color = C.muted,
            style = Txt.xs,
            modifier = Modifier.weight(1f),
        )
    }
    // Resolved during composition because stringResource cannot be called inside the click lambda
    // or the coroutine that needs this text.
    val friendUnavailable = stringResource(R.string.mobile_csFriendUnavailable)
    Row(
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) {
            SharedField(
                inviteHandle.value,
                {
                    // Input is capped at 40 characters, and any found member is dropped so an
                    // edited handle can never be invited under the old match.
                    inviteHandle.value = it.take(40)
                    candidate.value = null
                },
                stringResource(R.string.mobile_csHandle),
            )
        }
        // The button stays disabled while busy or already looking, and until the handle has at
        // least two characters after trimming and removing "@" (for example "@a" is too short).
        SmallButton(
            stringResource(R.string.mobile_csFindFriend),
            {
                // The handle is captured at click time so the result can be checked against the
                // field once the lookup returns.
                val handle = inviteHandle.value
                looking.value = true
                candidate.value = null
                error.value = null
                scope.launch {
                    runCatching {
                        // For example " @Ana " becomes "Ana", which the server looks up among the
                        // accounts' handles.
                        val wanted = handle.trim().removePrefix("@")
                        // With no one of that handle this throws, so the failure branch shows the
                        // server's message (the unavailable message when it has none).
                        withContext(Dispatchers.IO) { SharedCalendarApi.findFriend(ctx, wanted) }
                    }.onSuccess { if (inviteHandle.value == handle) candidate.value = it }
                        .onFailure { error.value = it.localizedMessage ?: friendUnavailable }
                    // Runs after either outcome, because runCatching keeps a failure from skipping
                    // this line.
                    looking.value = false
                }
            },
            icon = Ink.search,
            enabled = !busy.value && !looking.value && inviteHandle.value.trim().removePrefix("@").length >= 2,
        )
    }
    val found = candidate.value
    // The avatar letter and the row title use the display name when present and fall back to the
    // handle otherwise.
    if (found != null) {
        ListRow(
            title = found.name ?: found.handle,
            // Initial of the found member as avatar
            leading = { Text((found.name ?: found.handle).take(1).uppercase(), style = Txt.xs) },
            trailing = { Text("@${found.handle}", color = C.muted, style = Txt.xs) },
        )
        // Stores the raw role key, "editor" or "viewer", in inviteRole; the localized label is
        // only for display.
        SharedChoices(
            listOf(
                "editor" to stringResource(R.string.mobile_csEditor),
                "viewer" to stringResource(R.string.mobile_csViewer),
            ),
            inviteRole.value,
        ) { inviteRole.value = it }
        SmallButton(
            stringResource(R.string.mobile_csInvite),
            {
                // The command carries the found member's userId and whichever role is selected at
                // click time.
                val command = JSONObject()
                    .put("action", "invite")
                    .put("userId", found.userId)
                    .put("role", inviteRole.value)
                // The button is disabled while busy or when the page already lists this userId as
                // a member, so a member cannot be invited twice.
                send(scope, selected, busy, pendingCommand, error, ctx, owner, onDismiss, page, draft, seriesBase, occurrenceBase, occurrence, editing, conflict, limit, exists, archived, invalid, unavailable, generic, failed, manage, history, latest, command) {
                    // Resetting both values hides the found row and the invite controls.
                    inviteHandle.value = ""
                    candidate.value = null
                }
            },
            icon = Ink.add,
            selected = true,
            enabled = !busy.value && page.value.members.none { it.userId == found.userId },
        )
    }
  }
}
