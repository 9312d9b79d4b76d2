/*
 * Shows a bottom sheet of actions for one folder and the dialogs those actions open. Each action
 * either sets one of the remembered flags (rename, move, share, confirm) or runs a call directly,
 * and the matching dialog is composed after the sheet while its flag is set. Every folder call
 * goes through act, which launches it in the sheet's coroutine scope, calls onChanged when it
 * succeeds and puts the exception message into error when it fails, shown below the actions.
 * NameDialog is a small prompt that hands back a trimmed name.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renvatia.core.design.R
import app.renvatia.net.DriveApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Bottom sheet of actions for one folder, with its rename, move, share-link and confirm dialogs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FolderSheet(
    folder: DriveApi.Folder,
    editable: Boolean,
    pickerTitle: String?,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    // Read once during composition so the lambdas launched later pass the same context into the
    // folder calls.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set only by a failed act and shown under the actions.
    var error by remember { mutableStateOf<String?>(null) }
    var rename by remember { mutableStateOf(false) }
    var move by remember { mutableStateOf(false) }
    var share by remember { mutableStateOf(false) }
    // Holds the pending action name, "trash" or "purge", or null while no confirmation is open;
    // the same string is passed straight to runPendingAction.
    var confirm by remember { mutableStateOf<String?>(null) }
    // Runs a folder call in the sheet's scope; refreshes on success, shows the message on failure.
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
            // onChanged runs only when block returned without throwing; a failure whose message is
            // null sets error to null, so no text appears.
            result.onSuccess { onChanged() }.onFailure { error = it.message }
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = C.bg, contentColor = C.ink) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.mobile_filesFolder), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            SheetAction(stringResource(R.string.mobile_filesRename), "ID") { rename = true }
            // Folders that are not editable offer only rename and share link.
            if (editable) {
                SheetAction(stringResource(R.string.mobile_filesMove), "◷") { move = true }
                SheetAction(stringResource(R.string.mobile_filesTrash), "🗑", danger = true) { confirm = "trash" }
                // Restore and purge appear only for folders whose state is "trash"; the trash
                // action still shows for them too.
                if (folder.state == "trash") {
                    SheetAction(stringResource(R.string.mobile_filesRestore), "↩") {
                        // Restore runs at once with no confirmation, unlike trash and purge, which
                        // first set confirm.
                        act { runPendingAction("restore", context, folder) }
                    }
                    SheetAction(stringResource(R.string.mobile_filesPurge), "✕", danger = true) { confirm = "purge" }
                }
            }
            SheetAction(stringResource(R.string.mobile_filesShareLink), "🔗") { share = true }
            error?.let { Text(it, color = C.danger, fontSize = 13.sp) }
        }
    }

    // The dialogs are composed after the sheet's content, so each one appears while the sheet
    // stays open.
    if (rename) {
        NameDialog(
            title = stringResource(R.string.mobile_filesRename),
            initialName = folder.name,
            onDismiss = { rename = false },
            onConfirm = { name -> rename = false; act { renameFolder(context, folder, name) } },
        )
    }
    // When pickerTitle is null no picker is shown, even after the move action is tapped.
    if (move && pickerTitle != null) {
        FolderPicker(
            pickerTitle,
            setOf(folder.id),
            { move = false },
            { target -> move = false; act { moveFolder(context, target, folder) } },
        )
    }
    if (share) {
        ShareLinkDialog("folder", folder.id, { share = false })
    }
    // Example: tapping purge sets confirm to "purge", so the dialog uses mobile_filesPurgeAsk and,
    // on confirm, runs runPendingAction("purge", context, folder); any other value uses the trash
    // question.
    confirm?.let { action ->
        ConfirmDialog(
            text = stringResource(
                if (action == "purge") R.string.mobile_filesPurgeAsk else R.string.mobile_filesTrashAsk
            ),
            onDismiss = { confirm = null },
            onConfirm = { confirm = null; act { runPendingAction(action, context, folder) } },
        )
    }
}

/** Asks for a name, starting from [initialName], and hands the typed name to [onConfirm]. */
@Composable
private fun NameDialog(title: String, initialName: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // remember has no key, so initialName is read only on first composition and the typed text
    // then lives for the dialog's lifetime.
    var value by remember { mutableStateOf(initialName) }
    // Save is disabled while the field is empty or only whitespace, and the name is trimmed before
    // onConfirm, so "  Notes " arrives as "Notes".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = Txt.h3) },
        text = {
            TextField(
                value = value,
                onValueChange = { value = it },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = C.surface,
                    unfocusedContainerColor = C.surface,
                    cursorColor = C.ink,
                    focusedIndicatorColor = C.muted,
                    unfocusedIndicatorColor = C.muted,
                ),
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(value.trim()) }, enabled = value.isNotBlank()) {
                Text(stringResource(R.string.mobile_filesSave))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.mobile_calCancel)) } },
        containerColor = C.surface,
        titleContentColor = C.ink,
        textContentColor = C.muted,
    )
}
