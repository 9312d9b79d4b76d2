/*
 * A shared space's shopping lists (Lists tool): the lists with how many of their items are
 * ticked, a new list by name, and one list's items: add one, tick it, change its name, quantity
 * or note, move it up or down. Every change is a command to the space; the lists are read again
 * after each one.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SharedCalendarApi
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.chunky
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Renders one of two views: with no open list, the space's lists and a new-list row; with an open
 * list, its items. The state below is keyed on the space and the signed-in user, so switching
 * either starts empty again, and initialItem opens that list straight away.
 */
@Composable
internal fun SharedListsPanel(space: SharedCalendarApi.Space, refresh: String, onForbidden: () -> Unit, initialItem: String? = null) {
    val ctx = LocalContext.current
    val owner = RenvaTiaAuth.userId(ctx)
    val scope = rememberCoroutineScope()
    // Viewers and any archived space get the same screens read-only: the add rows, move and edit
    // buttons are hidden and the checkboxes disabled.
    val canEdit = space.role in listOf("owner", "editor") && !space.archived
    var lists by remember(space.id, owner) { mutableStateOf(emptyList<SharedCalendarApi.ShoppingList>()) }
    var open by remember(space.id, owner) { mutableStateOf(initialItem) }
    var items by remember(space.id, owner) { mutableStateOf(emptyList<SharedCalendarApi.ListItem>()) }
    // Raised after each stored command; as a key of the load effect below, each raise reads the
    // lists again.
    var serial by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    var newList by remember { mutableStateOf("") }
    // Keyed on open, so moving to another list clears the typed item and closes any edit sheet.
    var newItem by remember(open) { mutableStateOf("") }
    var editing by remember(open) { mutableStateOf<SharedCalendarApi.ListItem?>(null) }
    // A change of any key cancels the running load and starts a new one.
    LaunchedEffect(space.id, owner, refresh, serial, open) {
        try {
            val loaded = SharedCalendarApi.lists(ctx, space.id)
            // With no list open no detail is asked for, and items becomes empty.
            val detail = open?.let { SharedCalendarApi.detail(ctx, it) }.orEmpty()
            // Drops the result if another user signed in while it loaded, so one account's lists
            // are never shown under another.
            if (RenvaTiaAuth.userId(ctx) == owner) {
                lists = loaded
                // Items show in stored position order, for example positions 2, 0, 1 show as the
                // second, third, then first loaded item.
                items = detail.sortedBy { it.position }
                error = false
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a superseded load ends quietly instead of showing the
            // error line.
            throw e
        } catch (e: Exception) {
            error = true
            // Only a 403 reaches onForbidden; any other failure just sets the error flag.
            if ((e as? ApiClient.ApiException)?.status == 403) onForbidden()
        }
    }
    // One command at a time; the lists are read again once it is stored.
    fun send(command: JSONObject, done: () -> Unit = {}) {
        // A tap while a command is in flight is dropped, not queued.
        if (busy) return
        busy = true
        error = false
        scope.launch {
            try {
                SharedCalendarApi.send(ctx, SharedCalendarApi.envelope(space.id, command))
                // done runs only after the command is stored, so on failure the typed text or open
                // sheet stays for a retry.
                serial++
                done()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = true
                if ((e as? ApiClient.ApiException)?.status == 403) onForbidden()
            } finally {
                // Cleared in finally so a failed or cancelled command never leaves the buttons
                // disabled.
                busy = false
            }
        }
    }
    // Null when open names no loaded list (before the first load, or after the list is gone), and
    // the overview then shows even though open is still set.
    val current = lists.firstOrNull { it.id == open }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
        if (current != null) HeaderIconBtn(Ph.caretLeft, { open = null })
        Text(current?.name ?: stringResource(R.string.mobile_swList), Modifier.weight(1f), color = C.ink, style = Txt.h3)
    }
    // Every failure, whatever its cause, shows this one message.
    if (error) Text(stringResource(R.string.mobile_sfConflict), color = C.redText, style = Txt.xs)
    if (current == null) {
        if (canEdit) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
            Column(Modifier.weight(1f)) { SharedField(newList, { newList = it.take(80) }, stringResource(R.string.calendar_category_name)) }
            SmallButton(stringResource(R.string.common_add), {
                // The new list's id is made here, not by the server.
                send(SharedCalendarApi.ShoppingList(UUID.randomUUID().toString(), newList.trim(), createdBy = owner.orEmpty()).command()) { newList = "" }
            }, enabled = !busy && newList.isNotBlank(), icon = Ph.plus)
        }
        if (lists.isEmpty()) PlannerEmpty(R.drawable.game_shared_tasks)
        lists.forEach { l ->
            Row(
                Modifier.fillMaxWidth().chunky(16.dp, onClick = { open = l.id }).padding(S.sm),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.sm),
            ) {
                Text(l.name, Modifier.weight(1f), color = C.ink, style = Txt.body, fontWeight = FontWeight.SemiBold)
                // Ticked of all, for example 3 / 5.
                Text("${l.checkedCount} / ${l.itemCount}", color = C.muted, style = Txt.sm)
            }
        }
        // Ends the overview here; everything below draws only for an open list.
        return
    }
    if (canEdit) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
        Column(Modifier.weight(1f)) { SharedField(newItem, { newItem = it.take(120) }, stringResource(R.string.bills_line)) }
        SmallButton(stringResource(R.string.common_add), {
            send(SharedCalendarApi.quickAdd(current.id, newItem.trim(), UUID.randomUUID().toString())) { newItem = "" }
        }, enabled = !busy && newItem.isNotBlank(), icon = Ph.plus)
    }
    items.forEachIndexed { i, item ->
        Row(Modifier.fillMaxWidth().chunky(12.dp).padding(horizontal = S.xs), verticalAlignment = Alignment.CenterVertically) {
            // Ticking sends the item's own command; the box shows the new state only after the
            // reload.
            Checkbox(item.checked, { send(item.check()) }, enabled = canEdit && !busy)
            Column(Modifier.weight(1f).padding(vertical = S.xs)) {
                Text(
                    item.name, color = if (item.checked) C.muted else C.ink, style = Txt.sm,
                    textDecoration = if (item.checked) TextDecoration.LineThrough else null,
                )
                // Blank parts are skipped, so a quantity of 2 kg with no note shows just 2 kg.
                val sub = listOf(item.quantity, item.note).filter { it.isNotBlank() }.joinToString(" · ")
                if (sub.isNotEmpty()) Text(sub, color = C.muted, style = Txt.xs)
            }
            if (canEdit) {
                // Moving swaps the item with its neighbour; the whole order is sent.
                fun move(to: Int) = send(SharedCalendarApi.reorder(current.id, items.map { it.id }.toMutableList().apply { add(to, removeAt(i)) }))
                // The first item has no up button and the last no down button, so to stays inside
                // the list.
                if (i > 0) HeaderIconBtn(Ph.caretUp, { move(i - 1) })
                if (i < items.size - 1) HeaderIconBtn(Ph.caretDown, { move(i + 1) })
                HeaderIconBtn(Ph.pencilSimple, { editing = item })
            }
        }
    }
    // editing holds a changed copy of the item; each field replaces it with a new copy and nothing
    // is sent until Save.
    editing?.let { item ->
        SharedCalendarForm(item.name, { editing = null }, {
            // Save is disabled for a blank name, and the sheet closes only once the update is
            // stored.
            SmallButton(stringResource(R.string.common_save), { send(item.update()) { editing = null } }, enabled = !busy && item.name.isNotBlank(), selected = true)
        }) {
            // Input is cut to 120 characters for the name, 40 for the quantity and 500 for the
            // note.
            SharedField(item.name, { editing = item.copy(name = it.take(120)) }, stringResource(R.string.calendar_category_name))
            SharedField(item.quantity, { editing = item.copy(quantity = it.take(40)) }, stringResource(R.string.mobile_sfAmount))
            SharedField(item.note, { editing = item.copy(note = it.take(500)) }, stringResource(R.string.mobile_csBody))
        }
    }
}
