/*
 * Wraps a Material3 modal bottom sheet so that, while keep is true, every attempt to close it
 * opens a discard-confirmation dialog instead of closing. Several gates share the ask and leaving
 * flags: the sheet state's confirmValueChange vetoes hides, onDismissRequest and the BackHandler
 * redirect to the dialog, and a nested-scroll connection absorbs downward scroll leftovers.
 * Confirming Discard calls leave, which sets leaving before starting the hide so the veto lets the
 * animation through, and calls onDismiss only after that hide finishes.
 */
package app.renvatia.ui.kit

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.Velocity
import app.renvatia.ui.C
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A [ModalBottomSheet] that holds back while [keep] — a sheet with unsaved edits — and,
 * instead of dismissing, asks before discarding. Every path to dismissal goes through the
 * one gate: a drag, a tap outside, back, and the drag handle.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeepSheet(
    keep: Boolean,
    onDismiss: () -> Unit,
    skipPartiallyExpanded: Boolean = false,
    containerColor: Color = C.bg,
    contentColor: Color = C.ink,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The sheet state and the scroll connection are built once, so their lambdas read keep through
    // this holder to see the latest value rather than the one from the first composition.
    val dirtyNow = rememberUpdatedState(keep)
    // Held the same way so a dismiss that fires after a hide animation calls the newest callback.
    val dismiss = rememberUpdatedState(onDismiss)
    // Tied to this composable, so hide and show launched here are cancelled if the sheet leaves
    // the composition.
    val scope = rememberCoroutineScope()
    val ask = remember { mutableStateOf(false) }
    // Once the user confirms, the dismiss must be allowed through — but it still needs a
    // close animation, so it is approved and driven explicitly rather than waved through.
    val leaving = remember { mutableStateOf(false) }

    // For example, a drag released past the threshold while keep is true asks for Hidden, gets
    // false, and the sheet settles back at its previous value while the dialog opens.
    val state =
        rememberModalBottomSheetState(
            skipPartiallyExpanded = skipPartiallyExpanded,
            confirmValueChange = { v ->
                when {
                    // A hide approved by leave() passes; any other hide while kept is
                    // blocked and opens the dialog instead.
                    v == SheetValue.Hidden && !leaving.value && dirtyNow.value -> {
                        ask.value = true
                        false
                    }

                    else -> true
                }
            },
        )

    // While kept, leftover downward scroll from the content is swallowed so it cannot drag
    // the sheet down.
    val hold = remember {
        // Remembered once; it only reads dirtyNow, so it never needs rebuilding.
        object : NestedScrollConnection {
            /**
             * Returning the available y as consumed leaves nothing for the sheet's own drag
             * handling, while upward leftovers and x still pass through untouched.
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
                if (dirtyNow.value && available.y > 0f) Offset(0f, available.y) else Offset.Zero

            /**
             * The same rule for flings, so a fast downward fling at the end of content cannot
             * throw the sheet closed.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
                if (dirtyNow.value && available.y > 0f) Velocity(0f, available.y) else Velocity.Zero
        }
    }

    ModalBottomSheet(
        onDismissRequest = {
            if (dirtyNow.value && !leaving.value) {
                ask.value = true
                // Bring the sheet back up instead of leaving it wherever a dragged
                // dismissal happened to leave it.
                scope.launch { state.show() }
            } else {
                // Reached when nothing is kept or leave has already approved the exit.
                dismiss.value()
            }
        },
        sheetState = state,
        containerColor = containerColor,
        contentColor = contentColor,
        // Back is handled by the BackHandler inside the sheet, so the sheet itself must not
        // dismiss on back.
        properties = ModalBottomSheetProperties(shouldDismissOnBackPress = false),
    ) {
        // Back goes through the same gate as every other dismissal.
        BackHandler {
            // Only the dialog opens here; the sheet is not moved, because back does not drag it.
            if (dirtyNow.value) {
                ask.value = true
            } else {
                // A back with nothing to keep leaves the same animated way every other
                // path leaves.
                leave(scope, leaving, state, dismiss)
            }
        }
        // Content is laid out top to bottom, and its scrolling passes through hold before it can
        // reach the sheet.
        Column(
            modifier = Modifier.fillMaxWidth().nestedScroll(hold),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
        // Shown inside the sheet's content, so it exists only while the sheet is composed.
        if (ask.value) {
            AlertDialog(
                onDismissRequest = { ask.value = false },
                title = null,
                text = { Text("You have unsaved changes, leave without saving?") },
                confirmButton = {
                    TextButton(
                        onClick = {
                            ask.value = false
                            leave(scope, leaving, state, dismiss)
                        },
                    ) { Text("Discard") }
                },
                dismissButton = { TextButton(onClick = { ask.value = false }) { Text("Keep editing") } },
                containerColor = C.surface,
                textContentColor = C.ink,
            )
        }
    }
}

/** The one way a kept sheet closes, so every confirm leaves the same smooth way. */
@OptIn(ExperimentalMaterial3Api::class)
private fun leave(
    scope: CoroutineScope,
    leaving: MutableState<Boolean>,
    state: SheetState,
    dismiss: State<() -> Unit>,
) {
    // Must be set before hide starts, or confirmValueChange would veto the hide and reopen the
    // dialog.
    leaving.value = true
    // invokeOnCompletion runs when the hide job ends, whether it finishes or is cancelled, so
    // onDismiss follows the close animation rather than racing it.
    scope.launch { state.hide() }.invokeOnCompletion { dismiss.value() }
}
