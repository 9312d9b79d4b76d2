/*
 * Shows a note's reaction chips with an emoji picker, and sends reactions and answers for shared
 * notes. The composable only calls a send callback; the private helpers build a reaction or answer
 * payload, wrap it in the note's space envelope and send it on a coroutine. Busy and error flags
 * live in MutableState objects passed in by the caller, and are read and written only through
 * small getter and setter functions. While busy is true, further sends are dropped. Busy is
 * cleared in finally, so a failed send never leaves it stuck.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedPlannerApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns the conflict list held in the given state; the setter below replaces the whole list,
 * never single entries.
 */
private fun plannerNoteExtrasConflicts(
    state: MutableState<List<SharedPlannerApi.Conflict>>
): List<SharedPlannerApi.Conflict> {
    return state.value
}

private fun setPlannerNoteExtrasConflicts(
    state: MutableState<List<SharedPlannerApi.Conflict>>,
    list: List<SharedPlannerApi.Conflict>
) {
    state.value = list
}

/**
 * Busy is true from the moment a send is accepted until its coroutine ends.
 */
private fun plannerNoteExtrasBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPlannerNoteExtrasBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Error is true after the latest send failed and false after the latest send succeeded.
 */
private fun plannerNoteExtrasError(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPlannerNoteExtrasError(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Sends a note reaction for the given emoji, adding or removing it. */
private fun plannerNoteExtrasReact(
    note: SharedCalendarApi.Note,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    error: MutableState<Boolean>,
    emoji: String,
    add: Boolean
) {
    // The literal "note" marks the reaction target kind; add false asks the server side to remove
    // the emoji.
    val payload = SharedPlannerApi.reaction("note", note.id, emoji, add)
    plannerNoteExtrasSend(scope, busy, context, note, error, payload)
}

/** Sends the given text as an answer to the note. */
private fun plannerNoteExtrasAnswer(
    note: SharedCalendarApi.Note,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    error: MutableState<Boolean>,
    text: String
) {
    val payload = SharedPlannerApi.answer(note.id, text)
    plannerNoteExtrasSend(scope, busy, context, note, error, payload)
}

/** Wraps the payload in the note's space envelope and sends it, one send at a time. */
private fun plannerNoteExtrasSend(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    note: SharedCalendarApi.Note,
    error: MutableState<Boolean>,
    payload: org.json.JSONObject
) {
    // Dropping the call while busy allows at most one send in flight per busy state.
    if (plannerNoteExtrasBusy(busy)) return
    // Busy is set before launch because launch returns before the coroutine runs; setting it
    // inside would let two quick taps both pass the check above.
    setPlannerNoteExtrasBusy(busy, true)
    scope.launch {
        try {
            // The envelope is built from the note's spaceId, so the payload reaches the space the
            // note belongs to.
            val byes = SharedCalendarApi.envelope(note.spaceId, payload)
            SharedCalendarApi.send(context, byes)
            // A success clears the error left by an earlier failed send.
            setPlannerNoteExtrasError(error, false)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of showing an
            // error; finally still clears busy.
            if (e is CancellationException) throw e
            setPlannerNoteExtrasError(error, true)
        } finally {
            // Runs on success, failure and cancellation alike.
            setPlannerNoteExtrasBusy(busy, false)
        }
    }
}

/** Reaction chips for a note: zero-count reactions are not shown. When reacting
 *  is allowed, a trailing smiley opens the emoji picker. */
@Composable
fun PlannerReactions(
    reactions: List<SharedPlannerApi.Reaction>,
    canReact: Boolean,
    send: (String, Boolean) -> Unit,
) {
    // Kept across recompositions so the picker stays open until an item is chosen or the menu is
    // dismissed.
    val pickOpen = remember { mutableStateOf(false) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A chip shows the emoji followed by its count. Tapping sends the opposite of mine: a chip
        // the user already reacted with sends add false, which removes it.
        reactions.filter { it.count > 0 }.forEach { reaction ->
            Text(
                "${reaction.emoji} ${reaction.count}",
                color = C.ink,
                style = Txt.xs,
                modifier = Modifier
                    .clip(Radii.pill)
                    .background(if (reaction.mine) C.press.copy(alpha = 0.18f) else C.raise)
                    .border(1.dp, if (reaction.mine) C.press else C.raise, Radii.pill)
                    .clickable(enabled = canReact) { send(reaction.emoji, !reaction.mine) }
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
        // Without permission the chips still render, but their clicks are disabled and no picker
        // is offered.
        if (canReact) {
            // The outer Box anchors the DropdownMenu to the smiley button.
            Box {
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(C.raise)
                        .clickable { pickOpen.value = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Ph.smiley, null, Modifier.size(16.dp), tint = C.iconTone)
                }
                DropdownMenu(
                    expanded = pickOpen.value,
                    onDismissRequest = { pickOpen.value = false },
                    modifier = Modifier.background(C.surface),
                ) {
                    // Mine is looked up across all reactions, including zero-count ones, so
                    // picking an emoji the user already has sends a removal. The menu is closed
                    // before sending.
                    PLANNER_EMOJI.forEach { emoji ->
                        val mine = reactions.any { it.emoji == emoji && it.mine }
                        DropdownMenuItem(
                            text = { Text(emoji, color = C.ink, style = Txt.xs) },
                            onClick = {
                                pickOpen.value = false
                                send(emoji, !mine)
                            },
                        )
                    }
                }
            }
        }
    }
}
