/*
 * Shows a per-movie action menu as a modal bottom sheet, and also defines a category picker
 * dialog. The sheet's entries only set local boolean flags. Each flag composes its own AlertDialog
 * next to the sheet, which stays open underneath. Every confirm button sends its MusicApi call
 * through the shared act helper. That helper closes the dialog only after the call returns, calls
 * onChanged on success, and otherwise puts the failure message into the error state shown inside
 * the sheet.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.renvatia.net.MusicApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Lets the user pick one of [categories] or type a new one; [current] is marked as selected. */
@Composable
private fun CategoryDialog(
    current: String,
    categories: List<String>,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // The typed category lives only while this dialog is composed. Add passes it exactly as typed,
    // while tapping a listed row picks that category directly.
    var custom by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onPick(custom) }) { Text("Add") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Category") },
        text = {
            Column {
                // Each whole row is clickable, and its radio button repeats the same onPick, so
                // either target selects. A button is marked only when its name equals current
                // exactly.
                categories.forEach { category ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(category) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = category == current, onClick = { onPick(category) })
                        Text(category)
                    }
                }
                OutlinedTextField(
                    value = custom,
                    onValueChange = { custom = it },
                    label = { Text("New category") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        containerColor = C.surface,
        titleContentColor = C.ink,
        textContentColor = C.muted,
    )
}

/**
 * The per-movie bottom-sheet menu, with its edit, reference and delete dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MovieMenu(
    m: MusicApi.Movie,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    /** When set, shown as a "Never mind" entry in the sheet. */
    onCancel: (() -> Unit)? = null,
) {
    // The context is read here during composition because CompositionLocals cannot be read inside
    // the launched coroutines; every MusicApi call below receives it.
    val ctx = LocalContext.current
    // Coroutines started from this scope are cancelled when MovieMenu leaves the composition, so
    // the coroutine of a request still running at that point is cancelled too.
    val scope = rememberCoroutineScope()
    // Holds the last failure message. It is drawn inside the sheet rather than in the open dialog,
    // and it is reset to null whenever a menu entry is tapped.
    var error by remember { mutableStateOf<String?>(null) }
    var showEdit by remember { mutableStateOf(false) }
    var showReference by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }

    /** Runs [block] in the composition scope; calls onChanged on success,
     *  otherwise shows the failure's message. Cancellation is passed on. */
    fun act(block: suspend () -> Unit) {
        scope.launch {
            val result = try {
                block()
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            result.onSuccess { onChanged() }
            // A Throwable whose message is null sets error to null, so such a failure shows no
            // text at all.
            result.exceptionOrNull()?.let { error = it.message }
        }
    }

    // The sheet and the dialogs below are siblings, so opening a dialog leaves the sheet composed
    // behind it.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = C.bg, contentColor = C.ink) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp)) {
            Text(m.title, Modifier.padding(horizontal = 16.dp), style = Txt.body)

            ListItem(
                headlineContent = { Text("Edit show info") },
                modifier = Modifier.clickable { error = null; showEdit = true },
            )
            ListItem(
                headlineContent = { Text("Set reference title…") },
                modifier = Modifier.clickable { error = null; showReference = true },
            )
            ListItem(
                headlineContent = { Text("Delete…") },
                modifier = Modifier.clickable { error = null; showDelete = true },
            )

            // The error line appears under the three entries and disappears as soon as any entry
            // is tapped again.
            error?.let { Text(it, style = Txt.body, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }

            // This row exists only when the caller supplies onCancel. Tapping it calls onCancel
            // alone, not onDismiss.
            if (onCancel != null) {
                ListItem(
                    headlineContent = { Text("Never mind", color = C.muted) },
                    leadingContent = { Text("Quit importing", style = Txt.body) },
                    modifier = Modifier.clickable(onClick = onCancel),
                )
            }
        }
    }

    if (showEdit) {
        // These remember calls sit inside the if, so the drafts are dropped when the dialog
        // closes, and reopening starts again from m's current values.
        var titleDraft by remember { mutableStateOf(m.title) }
        // When catalogType is null, a movie with a non-null seriesId starts as "series" and
        // otherwise as "movie". This draft is keyed on m.id, so it resets if a different movie is
        // passed while the dialog is open.
        var catDraft by remember(m.id) { mutableStateOf(m.catalogType ?: if (m.seriesId != null) "series" else "movie") }
        // A null year becomes an empty draft rather than the text "null".
        var yearDraft by remember { mutableStateOf(m.year?.toString().orEmpty()) }
        AlertDialog(
            onDismissRequest = { showEdit = false },
            confirmButton = {
                TextButton(onClick = {
                    act {
                        // A blank year draft is sent as null, while the title and category are
                        // sent as they stand.
                        MusicApi.updateMovie(
                            ctx,
                            m.id,
                            title = titleDraft,
                            category = catDraft,
                            year = yearDraft.ifBlank { null },
                        )
                        // This runs only if updateMovie returned normally. On failure the dialog
                        // stays open with the user's drafts, and the message appears in the sheet.
                        showEdit = false
                    }
                }) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { showEdit = false }) { Text("Cancel") }
            },
            title = { Text("Edit") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    OutlinedTextField(
                        value = titleDraft,
                        onValueChange = { titleDraft = it },
                        label = { Text("Title") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("Type", style = Txt.body)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only these two values can be chosen here. If catDraft started as some
                        // other catalogType, neither radio is marked until one is tapped.
                        listOf("movie", "series").forEach { c ->
                            RadioButton(
                                selected = catDraft == c,
                                onClick = { catDraft = c },
                            )
                            Text(if (c == "movie") "Movie" else "Series", Modifier.padding(end = 16.dp))
                        }
                    }
                    // Input keeps only digits and at most four of them; for example, typing
                    // "19a85x2" filters to "19852" and is cut to "1985".
                    OutlinedTextField(
                        value = yearDraft,
                        onValueChange = { yearDraft = it.filter(Char::isDigit).take(4) },
                        label = { Text("Year") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            containerColor = C.surface,
            titleContentColor = C.ink,
            textContentColor = C.muted,
        )
    }

    if (showReference) {
        // The draft always starts empty rather than from an existing reference, and saving it
        // blank passes null to setReference.
        var draft by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showReference = false },
            confirmButton = {
                TextButton(onClick = {
                    act {
                        MusicApi.setReference(ctx, m.id, draft.ifBlank { null })
                        // Closing waits for setReference to finish, so a failed save keeps the
                        // typed text available for another try.
                        showReference = false
                    }
                }) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { showReference = false }) { Text("Cancel") }
            },
            title = { Text("Reference title") },
            text = {
                OutlinedTextField(value = draft, onValueChange = { draft = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
            },
            containerColor = C.surface,
            titleContentColor = C.ink,
            textContentColor = C.muted,
        )
    }

    // Delete has no fields. Confirming calls deleteMovie for m.id, then closes the dialog and
    // calls onChanged, but the sheet itself is not dismissed here.
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    act {
                        MusicApi.deleteMovie(ctx, m.id)
                        showDelete = false
                    }
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { showDelete = false }) { Text("Cancel") }
            },
            title = { Text("Delete this title?") },
            text = { Text(m.title, style = Txt.body) },
            containerColor = C.surface,
            titleContentColor = C.ink,
            textContentColor = C.muted,
        )
    }
}
