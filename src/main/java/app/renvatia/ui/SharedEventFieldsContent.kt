/*
 * Renders the editable parts of a shared calendar note inside a form column: who it is assigned
 * to, whether it is private, and a collapsible details section. The class never keeps a changed
 * note. Each edit copies the current note and passes the copy to the change callback, so the
 * caller must supply the updated note back for the screen to show it. The details open flag lives
 * in a MutableState owned by the caller, so it outlasts each new instance built for a new note.
 */
package app.renvatia.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.SharedCalendarApi

/**
 * Implements the composable function type, so an instance can be passed wherever ColumnScope
 * content is expected. All inputs are fixed at construction.
 */
internal class SharedEventFieldsContent(
    private val members: List<SharedCalendarApi.Member>,
    private val note: SharedCalendarApi.Note,
    private val enabled: Boolean,
    private val change: (SharedCalendarApi.Note) -> Unit,
    private val detailsState: MutableState<Boolean>,
    private val me: String,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(formGroup: ColumnScope) {
        // Shadows the constructor list so that only active members are offered. Assignees who are
        // not active stay in the note through single-member taps, but tapping Everyone replaces or
        // clears the whole list.
        val members = members.filter { it.status == "active" }
        // Label row only; its body is empty because the choices follow in the scrolling row below.
        FormRow(
            icon = Ph.usersThree,
            label = stringResource(R.string.mobile_spWho),
            value = {},
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = S.md, end = S.md, bottom = S.md),
            horizontalArrangement = Arrangement.spacedBy(S.md),
            verticalAlignment = Alignment.Top,
        ) {
            // Everyone is lit when every active member is assigned, even if extra ids are present.
            // For example, with active A and B, assignees [A, B, C] give true. An empty member
            // list gives false.
            val allSelected = members.isNotEmpty() && members.all { it.userId in note.assignees }
            // Toggles between no assignees and exactly the active members.
            WhoChoice(
                label = stringResource(R.string.mobile_spEveryone),
                selected = allSelected,
                enabled = enabled,
                onClick = {
                    change(note.copy(assignees = if (allSelected) emptyList() else members.map { it.userId }))
                },
                picture = { allMembersLabel(members) },
            )
            for (member in members) {
                val selected = member.userId in note.assignees
                // The current user's chip shows the "me" string. Other members fall back to their
                // handle when they have no name.
                WhoChoice(
                    label = if (member.userId == me) stringResource(R.string.mobile_spMe) else member.name ?: member.handle,
                    selected = selected && !allSelected,
                    enabled = enabled,
                    onClick = {
                        // While everyone is selected, tapping a member narrows the selection to that member.
                        change(note.copy(assignees = when {
                            allSelected -> listOf(member.userId)
                            // Removing a member from a full set turns Everyone off. Adding the
                            // last missing one turns it back on: with active A and B and assignees
                            // [A], tapping B gives [A, B], which makes allSelected true.
                            selected -> note.assignees - member.userId
                            else -> note.assignees + member.userId
                        }))
                    },
                    picture = { memberLabel(member) },
                )
            }
        }
        FormDivider()
        // Any visibility other than "private" reads as not private, and switching off always
        // writes "shared".
        val private = note.visibility == "private"
        // The whole row carries the toggle, so tapping the label or icon flips it too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = private,
                    enabled = enabled,
                    role = Role.Switch,
                    onValueChange = {
                        change(note.copy(visibility = if (it) "private" else "shared"))
                    },
                )
                .heightIn(min = 52.dp)
                .padding(horizontal = S.md),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Ph.lock, null, Modifier.size(20.dp), tint = C.iconTone)
            Text(
                stringResource(R.string.mobile_spPrivate),
                modifier = Modifier.weight(1f),
                color = C.ink,
                style = Txt.body,
            )
            // A null callback leaves taps to the row's toggleable, so one tap produces exactly one
            // change.
            Switch(checked = private, onCheckedChange = null, enabled = enabled)
        }
        FormDivider()
        val detailsOpen = detailsState.value
        // This toggle ignores enabled, so details can still be opened and read while editing is
        // disabled.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = detailsOpen,
                    role = Role.Button,
                    onValueChange = { detailsState.value = it },
                )
                .heightIn(min = 52.dp)
                .padding(horizontal = S.md),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Ph.notePencil, null, Modifier.size(20.dp), tint = C.iconTone)
            Text(
                stringResource(R.string.mobile_spDetails),
                modifier = Modifier.weight(1f),
                color = C.ink,
                style = Txt.body,
            )
            Icon(
                imageVector = if (detailsState.value) Ink.expandLess else Ink.expandMore,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = C.iconTone,
            )
        }
        if (detailsState.value) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = S.md, end = S.md, bottom = S.md),
                verticalArrangement = Arrangement.spacedBy(S.sm),
            ) {
                // A blank entry is stored as null, and orEmpty shows null as an empty field, so
                // clearing the text removes the location.
                SharedField(
                    value = note.location.orEmpty(),
                    onChange = {
                        change(note.copy(location = it.ifBlank { null }))
                    },
                    placeholder = stringResource(R.string.mobile_spLocation),
                    enabled = enabled,
                )
                SharedField(
                    value = note.mapUrl.orEmpty(),
                    onChange = {
                        change(note.copy(mapUrl = it.ifBlank { null }))
                    },
                    placeholder = stringResource(R.string.mobile_spMapUrl),
                    enabled = enabled,
                )
                // Offers four fixed status values; each pair carries the stored value and its
                // display label.
                PlannerChoice(
                    label = stringResource(R.string.mobile_spStatus),
                    options = listOf(
                        "planned",
                        "confirmed",
                        "completed",
                        "cancelled",
                    ).map { it to plannerLabel(it) },
                    selected = note.status,
                    onSelect = { change(note.copy(status = it)) },
                    enabled = enabled,
                )
                // Input beyond 20,000 characters is cut off rather than rejected, so a long paste
                // keeps only its start.
                SharedField(
                    value = note.body,
                    onChange = {
                        change(note.copy(body = it.take(20_000)))
                    },
                    placeholder = stringResource(R.string.mobile_csBody),
                    enabled = enabled,
                    lines = 3,
                )
            }
        }
    }
}
