/*
 * Renders one shared-space member's controls inside a column: a role picker, then a row with
 * transfer and remove buttons. Picking a role calls send right away with a member command and the
 * dialog's shared states. Transfer and remove only store a command object in confirm. Both buttons
 * are disabled while busy is true.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.SharedCalendarApi
import app.renvatia.ui.kit.SmallButton
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Most constructor fields are shared dialog state or String values that are passed through
 * unchanged to send. Only member, space, busy and confirm are read or written here directly.
 */
class SpaceMemberCardContent(
    private val member: SharedCalendarApi.Member,
    private val selected: MutableState<String?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val owner: String,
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
    private val busy: MutableState<Boolean>,
    private val pendingCommand: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
    private val seriesBase: MutableState<SharedCalendarApi.Note?>,
    private val occurrenceBase: MutableState<SharedCalendarApi.Note?>,
    private val editing: MutableState<Boolean>,
    private val manage: MutableState<Boolean>,
    private val history: MutableState<List<SharedCalendarApi.Note>>,
    private val latest: MutableState<SharedCalendarApi.Note?>,
    private val space: SharedCalendarApi.Space,
    private val confirm: MutableState<JSONObject?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The choice keys are "editor" and "viewer", and member.role marks the current one.
        // Picking "viewer" sends {"action":"member","userId":<member.userId>,"role":"viewer"}.
        SharedChoices(listOf("editor" to stringResource(R.string.mobile_csEditor), "viewer" to stringResource(R.string.mobile_csViewer)), member.role) { role ->
            send(scope, selected, busy, pendingCommand, error, context, owner, onDismiss, page, draft, seriesBase, occurrenceBase, occurrence, editing, conflict, limit, exists, archived, invalid, unavailable, generic, failed, manage, history, latest, JSONObject().put("action", "member").put("userId", member.userId).put("role", role))
        }
        // Transfer and remove are staged as commands awaiting confirmation
        Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
            // Transfer appears only when status equals "active" exactly. For any other status the
            // row shows only Remove.
            if (member.status == "active") {
                // The staged offer stores the space.ownershipVersion value read at the moment of
                // the click, not a later one.
                SmallButton(stringResource(R.string.mobile_csTransfer), { confirm.value = JSONObject().put("action", "owner.offer").put("userId", member.userId).put("version", space.ownershipVersion) }, enabled = !busy.value)
            }
            // Removal reuses the "member" action with role "revoked", so it has the same command
            // shape as a role change from the picker.
            SmallButton(stringResource(R.string.mobile_csRemove), { confirm.value = JSONObject().put("action", "member").put("userId", member.userId).put("role", "revoked") }, enabled = !busy.value, danger = true)
        }
    }
}
