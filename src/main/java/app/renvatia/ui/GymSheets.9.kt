/*
 * Compose dialogs for gym routines: a list for picking a routine, an editor for a routine's name,
 * color, rule and exercise lines, and a dialog that starts or logs a session for a date. Each one
 * keeps its edits in remembered Compose state and only sends them when the user confirms. Network
 * calls go through the gym API returned by Bridge.gym(ctx) and run in a coroutine tied to the
 * composition. A busy flag makes a second tap do nothing while a call is still running. Results go
 * back to the caller only through the onPick, onSaved and onStarted callbacks.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * These are "#RRGGBB" strings that the editor parses with android.graphics.Color.parseColor, so
 * every entry must stay in a form parseColor accepts. The first entry is the default color for a
 * new routine.
 */
internal val ROUTINE_COLORS = listOf(
    "#0041AA", "#0E7C66", "#C2185B", "#B8342A", "#6B4EFF", "#F29900", "#1B5E20", "#012A58",
)

/**
 * Tapping a row calls onPick with the row's index and routine but does not close the dialog, so
 * the caller must dismiss it. The "•" confirm button only calls onDismiss.
 */
@Composable
private fun RoutineChoice(
    routines: List<GymApi.Routine>, title: String, subtitle: String,
    onDismiss: () -> Unit, selectedName: String? = null, onPick: (Int, GymApi.Routine) -> Unit,
) {
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("•") } },
        title = { Text(title, style = Txt.h3) },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The subtitle is a separate item placed ahead of the indexed rows, so the index
                // passed to onPick still counts routines only. For example, the first routine gets
                // 0 even when the subtitle is shown.
                if (subtitle.isNotEmpty())
                    item { Text(subtitle, style = Txt.bodyXS) }
                // Rows are keyed by routine id, and LazyColumn rejects duplicate keys, so ids must
                // be unique within the list.
                itemsIndexed(routines, key = { _, r -> r.id }) { i, r ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(i, r) }
                            .padding(vertical = 10.dp, horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // ▸ marca la rutina seleccionada.
                        if (r.name == selectedName)
                            // Selection is matched by name rather than by id, so every routine
                            // whose name equals selectedName gets the marker.
                            Text(
                                "▸ ", style = Txt.body,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                color = C.ink,
                            )
                        Text(r.name, style = Txt.body, color = C.ink)
                    }
                }
            }
        },
        containerColor = C.surface,
        titleContentColor = C.ink,
    )
}

/**
 * When routine is null the editor creates a routine; otherwise its fields seed the state. The
 * remember calls have no keys, so the state is seeded only once and a different routine passed in
 * later is ignored while this stays in composition.
 */
@Composable
private fun RoutineEditor(
    routine: GymApi.Routine?, onDismiss: () -> Unit, onSaved: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(routine?.name ?: "") }
    var color by remember { mutableStateOf(routine?.color ?: ROUTINE_COLORS[0]) }
    // The rule is edited as free text and starts as "linear" for a new routine.
    var rule by remember { mutableStateOf(routine?.rule ?: "linear") }
    var items by remember { mutableStateOf(routine?.items ?: emptyList()) }
    var pickingEx by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // Actualiza la línea i con la transformación dada.
    fun setItem(i: Int, transform: (GymApi.Item) -> GymApi.Item) {
        // A new list is built and assigned so that the state change triggers recomposition.
        // Mutating a line in place would not update the screen.
        items = items.mapIndexed { j, item -> if (j == i) transform(item) else item }
    }

    SheetFrame(
        title = stringResource(
            if (routine == null) R.string.mobile_gymNewRoutine else R.string.common_edit
        ),
        subtitle = routine?.name,
        onDismiss = onDismiss,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(
                name, { name = it }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ROUTINE_COLORS.forEach { hex ->
                    Box(
                        Modifier.size(28.dp)
                            .background(Color(android.graphics.Color.parseColor(hex)), CircleShape)
                            .border(if (hex == color) 2.dp else 0.dp, C.ink, CircleShape)
                            .clickable { color = hex },
                    )
                }
            }
            OutlinedTextField(
                rule, { rule = it }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true,
            )
            items.forEachIndexed { i, item ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(item.ref, Modifier.weight(1f), style = Txt.body, color = C.ink)
                    Text("${item.sets}", style = Txt.body, color = C.ink)
                    // Each tap adds one set to that line through setItem, with no upper limit.
                    TextButton({ setItem(i) { it.copy(sets = it.sets + 1) } }) { Text("+") }
                    // The line is removed by position, so two lines with the same ref stay
                    // independent.
                    TextButton({ items = items.filterIndexed { j, _ -> j != i } }) { Text("×") }
                }
            }
            TextButton({ pickingEx = true }) { Text("+") }
            error?.let { Text(it, style = Txt.bodyXS, color = C.muted) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                if (routine != null)
                    TextButton({ confirmDelete = true }) { Text(stringResource(R.string.common_delete)) }
                // The save call sends routine?.id, which is null for a new routine. onSaved runs
                // only after saveRoutine returns without throwing. If Bridge.gym returns null,
                // nothing is saved and no error is shown. The finally block clears busy in every
                // case.
                TextButton({
                    if (!busy) {
                        busy = true
                        scope.launch {
                            try {
                                Bridge.gym(ctx)?.let { api ->
                                    api.saveRoutine(routine?.id, name, color, rule, items); onSaved()
                                }
                            } catch (e: Exception) {
                                // The exception message may be null, and in that case any earlier
                                // error text is cleared.
                                error = e.message
                            } finally {
                                busy = false
                            }
                        }
                    }
                }) { Text("✓") }
            }
        }
    }

    // A picked exercise is added at the top of the list. The values passed to the Item constructor
    // depend on ex.timed: a timed exercise gets null in both slots that otherwise get 10, and 30
    // in the slot that otherwise gets null.
    if (pickingEx) ExercisePicker(
        { pickingEx = false },
        onPick = { ex ->
            pickingEx = false
            val newItem = GymApi.Item(
                null, ex.ref, 3, if (ex.timed) null else 10, if (ex.timed) null else 10,
                if (ex.timed) 30 else null, 90, null, ex,
            )
            items = listOf(newItem) + items
        },
    )

    // The confirm dialog closes before the request starts, and unlike save this path has no busy
    // flag. onSaved runs only if deleteRoutine succeeds; a failure shows its message in the
    // editor's error line.
    if (confirmDelete && routine != null) Confirm(
        title = null,
        message = "${stringResource(R.string.common_delete)} · ${routine.name}?",
        confirmLabel = stringResource(R.string.common_delete),
        onConfirm = {
            confirmDelete = false
            scope.launch {
                Bridge.gym(ctx)?.let { api ->
                    try {
                        api.deleteRoutine(routine.id); onSaved()
                    } catch (e: Exception) {
                        error = e.message
                    }
                }
            }
        },
        onDismiss = { confirmDelete = false },
    )
}

/**
 * Both buttons pass the String returned by the API to onStarted. The ▶ button starts a session
 * with the typed note, and the ✓ button logs one for the date without the note. A null routine
 * means a free session.
 */
@Composable
private fun StartDialog(
    date: LocalDate, routine: GymApi.Routine?,
    onDismiss: () -> Unit, onStarted: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({
                if (!busy) {
                    busy = true
                    scope.launch {
                        // runCatching swallows any failure, and a null API gives null too. In both
                        // cases onStarted is not called and the dialog stays open with busy
                        // cleared.
                        runCatching { Bridge.gym(ctx)?.startSession(date, routine?.id, note) }
                            .getOrNull()?.let(onStarted)
                        busy = false
                    }
                }
            }) { Text("▶") }
        },
        dismissButton = {
            TextButton({
                if (!busy) {
                    busy = true
                    scope.launch {
                        runCatching { Bridge.gym(ctx)?.logSession(date, routine?.id) }
                            .getOrNull()?.let(onStarted)
                        busy = false
                    }
                }
            }) { Text("✓") }
        },
        title = { Text(routine?.name ?: stringResource(R.string.mobile_gymFree), style = Txt.h3) },
        text = {
            OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), singleLine = true)
        },
        containerColor = C.surface,
        titleContentColor = C.ink,
        textContentColor = C.muted,
    )
}
