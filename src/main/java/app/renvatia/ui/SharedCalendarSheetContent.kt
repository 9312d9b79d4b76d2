/*
 * Builds the body of the shared-calendar sheet: a header with an add-group button, an error
 * banner, local drafts, empty-state art, the group list and a detail card for a pending group. The
 * selected id decides what shows: while it is null the group rows appear, and tapping a row sets
 * it, which hides the list. Nearly all state arrives as MutableState owned by the caller and is
 * handed on to the drafts and detail composables, which change it in place. The message strings
 * from conflict through failed are not read here and go straight to the detail content.
 */
package app.renvatia.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import app.renvatia.net.SharedCalendarDrafts
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.ThemeArt

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SharedCalendarSheetContent(
    localDrafts: List<SharedCalendarDrafts.Draft>,
    space: SharedCalendarApi.Space?,
    onCreateGroup: (() -> Unit)?,
    create: MutableState<Boolean>,
    error: MutableState<String?>,
    selected: MutableState<String?>,
    awaitingNote: MutableState<Boolean>,
    ctx: Context,
    draft: MutableState<SharedCalendarApi.Note?>,
    editing: MutableState<Boolean>,
    seriesBase: MutableState<SharedCalendarApi.Note?>,
    occurrenceBase: MutableState<SharedCalendarApi.Note?>,
    latest: MutableState<SharedCalendarApi.Note?>,
    history: MutableState<List<SharedCalendarApi.Note>>,
    page: MutableState<SharedCalendarApi.Page>,
    manage: MutableState<Boolean>,
    scope: CoroutineScope,
    owner: String,
    occurrence: MutableState<String?>,
    conflict: String,
    limit: String,
    exists: String,
    archived: String,
    invalid: String,
    unavailable: String,
    generic: String,
    failed: String,
    onDismiss: (() -> Unit)?,
    busy: MutableState<Boolean>,
    pendingCommand: MutableState<org.json.JSONObject?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ThemeArt(R.drawable.game_shared_group, Modifier.size(56.dp)) {
            Text("👥")
        }
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.mobile_csTitle), style = Txt.h3, color = C.ink)
            Text(stringResource(R.string.mobile_csIntro), color = C.muted, style = Txt.xs)
        }
        // The button either calls onCreateGroup or, when that is null, sets create to true so the
        // caller can show its own creation flow. Because invoke returns Unit, which is non-null,
        // run executes only when onCreateGroup is null.
        SmallButton(
            stringResource(R.string.mobile_csAddGroup),
            { onCreateGroup?.invoke() ?: run { create.value = true } },
            selected = true,
            icon = Ink.add,
        )
    }
    // Any non-null error is shown as a danger banner above the drafts and the list.
    error.value?.let { Banner(it, BannerTone.Danger) }
    // The drafts card appears only when there is at least one local draft. It shares selected,
    // draft, editing and error with the rest of the sheet, so changes made inside it affect what
    // this function renders.
    if (localDrafts.isNotEmpty()) {
        SectionCard(title = stringResource(R.string.mobile_csDraft)) {
            SharedCalendarDraftsContent(localDrafts, selected, awaitingNote, ctx, draft, editing, seriesBase, occurrenceBase, latest, history, error)
        }
    }
    // The large empty-state art appears only when nothing is selected, the page has no spaces and
    // there is no error. A failed load therefore shows the banner without the illustration.
    if (selected.value == null && page.value.spaces.isEmpty() && error.value == null) {
        Column(Modifier.fillMaxWidth().padding(vertical = S.lg), horizontalAlignment = Alignment.CenterHorizontally) {
            ThemeArt(R.drawable.game_shared_group, Modifier.size(160.dp))
        }
    }
    // Once a group is selected, the list is hidden, leaving only the header, banner, drafts and
    // any detail card.
    if (selected.value == null) {
        page.value.spaces.forEach { item ->
            SectionCard {
                SharedCalendarRowContent(item, selected, draft, manage)
            }
        }
    }
    // The detail card appears only when space is non-null and its status is exactly "pending". A
    // null space or any other status adds nothing here.
    space?.takeIf { it.status == "pending" }?.let { entry ->
        SectionCard(title = entry.name) {
            // The card's title comes from the pending entry's name. Every state holder and message
            // string is passed through so the detail content can update the selection, page, busy
            // flag and error shown above.
            SharedCalendarSheetDetailContent(selected, scope, ctx, owner, page, draft, occurrence, conflict, limit, exists, archived, invalid, unavailable, generic, failed, onDismiss, busy, pendingCommand, error, seriesBase, occurrenceBase, editing, manage, history, latest)
        }
    }
}
