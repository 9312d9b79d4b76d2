/*
 * Composable screen that browses a DriveApi folder listing, imports local documents or whole
 * folder trees through the system pickers, and moves a selection with a bottom-sheet folder
 * picker. Its state is a set of remembered variables. Most actions end by calling load, so the
 * listing refreshes after any change. Picker results, uploads and move targets run on coroutines
 * from the screen's scope, and store imports switch to Dispatchers.IO. Back navigation unwinds in
 * three stages.
 */
package app.renvatia.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.net.DriveApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onBack treats every value other than Folder, including the initial null, as the class view. So
 * on a fresh screen with nothing selected, the first back press only sets Folder and does not walk
 * up.
 */
enum class FilesPlace { Folder, Classes }

enum class FilesPane { Route, PDFs, Library, Planos, Settings }

@Composable
fun FilesScreen(bottomPadding: Dp = 0.dp) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Root of the imported folder tree; survives configuration changes.
    var planosTreeUri by rememberSaveable { mutableStateOf<String?>(null) }
    // Unlike planosTreeUri, these use plain remember, so they reset on a configuration change such
    // as rotation.
    var filesPane by remember { mutableStateOf(FilesPane.PDFs) }
    var filesPlace by remember { mutableStateOf<FilesPlace?>(null) }
    var folderId by remember { mutableStateOf<String?>(null) }
    var downloadedClass by remember { mutableStateOf<String?>(null) }
    var planosWriteId by remember { mutableStateOf<String?>(null) }
    var listing by remember { mutableStateOf<DriveApi.Listing?>(null) }
    var planosNewFolder by remember { mutableStateOf<String?>(null) }
    var downloading by remember { mutableStateOf(false) }
    var importTick by remember { mutableStateOf(0) }
    var importing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    var fileAction by remember { mutableStateOf<DriveApi.File?>(null) }
    var folderAction by remember { mutableStateOf<DriveApi.Folder?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    var showImport by remember { mutableStateOf(false) }
    var showUpload by remember { mutableStateOf(false) }
    var showNewFolder by remember { mutableStateOf(false) }
    var showMove by remember { mutableStateOf(false) }

    // Bumping the tick makes the listing reload.
    fun load() {
        // Every call yields a new value, for example 0 then 1 then 2, so two refreshes in a row
        // are both observed.
        importTick = importTick + 1
    }

    // Fetches the listing for the current folder whenever the tick or the folder changes.
    LaunchedEffect(importTick, folderId) {
        listing = try { DriveApi.list(context, folderId) }
                  catch (e: CancellationException) { throw e } catch (_: Throwable) { null }
    }

    val onRefresh = { load() }

    // Back first clears a selection, then leaves the class view, then walks up one folder.
    val onBack: () -> Unit = {
        if (selected.isNotEmpty()) {
            selected = emptySet()
        } else if (filesPlace != FilesPlace.Folder) {
            filesPlace = FilesPlace.Folder
            downloadedClass = null
        } else {
            // With no listing yet, or a current entry without a parent, folderId becomes null.
            folderId = listing?.current?.parentId
        }
    }

    BackPress(onBack)

    // OpenMultipleDocuments hands back an empty list on cancel, so no coroutine starts then.
    // importing brackets the IO work, and the reload runs only when the import reports success.
    val pickDocs = rememberLauncherForActivityResult(contract =
        ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            if (uris.isNotEmpty()) scope.launch {
                importing = true
                val ok = withContext(Dispatchers.IO) { LocalStore.importLocalDocuments(context, uris) }
                importing = false
                if (ok) load()
            }
        }
    // OpenDocumentTree hands back null on cancel. The tree URI is saved only when the import
    // returns non-null, so a failed import keeps the previous root.
    val pickTree = rememberLauncherForActivityResult(contract =
        ActivityResultContracts.OpenDocumentTree()) { uri ->
            if (uri != null) scope.launch {
                importing = true
                val result = withContext(Dispatchers.IO) { LocalStore.importPlanosFolder(context, uri) }
                importing = false
                if (result != null) {
                    planosTreeUri = uri.toString()
                    load()
                }
            }
        }

    // Callbacks for the screen's sheets and dialogs.
    val current = listing
    val closeAdd = { showAdd = false }
    // The sheet hides before any work starts. The URIs are imported one after another on IO into
    // the destination taken from the captured listing, then the listing reloads once for the whole
    // batch.
    val onUpload: (List<Uri>) -> Unit = { uris ->
        showUpload = false
        scope.launch {
            withContext(Dispatchers.IO) {
                uris.forEach { uri -> LocalStore.importPlanosFolder(context, uri, destination = LocalStore.PlanosDestination.selected(current)) }
            }
            load()
        }
    }
    val closeUpload = { showUpload = false }
    val closeImport = { showImport = false }
    val closeNewFolder = { showNewFolder = false }
    // When the destination resolves to Root, nothing changes. Otherwise its id becomes
    // planosWriteId and planosNewFolder is cleared.
    val onCreateFolder: (String) -> Unit = { name ->
        scope.launch {
            val destination = LocalStore.PlanosDestination.selected(current)
            if (destination == LocalStore.PlanosDestination.Root) return@launch
            planosWriteId = destination.id()
            planosNewFolder = null
        }
    }
    // The close callbacks only hide their sheet, while the Done variants also reload the listing
    // after a change.
    val closeFileAction = { fileAction = null }
    val fileActionDone = {
        fileAction = null
        load()
    }
    val closeFolderAction = { folderAction = null }
    val folderActionDone = {
        folderAction = null
        load()
    }

    // Before navigating, the picked target is listed. Only if that succeeds does the screen switch
    // to Folder, take the folder's name as downloadedClass and move there. downloading covers the
    // request either way.
    if (showMove) {
        FolderPicker(folderId, selected, onDismiss = { showMove = false }, onPick = { target ->
            scope.launch {
                downloading = true
                // Cancellation is rethrown so the coroutine stops with the scope. Any other
                // failure becomes null and leaves navigation as it was.
                val opened = try { DriveApi.list(context, target) } catch (ce: CancellationException) { throw ce } catch (t: Throwable) { null }
                if (opened != null) {
                    filesPlace = FilesPlace.Folder
                    downloadedClass = opened.current?.name
                    folderId = target
                }
                downloading = false
            }
        })
    }
}

/**
 * Bottom sheet for choosing a move target, starting at the root. Folders equal to fromId or in
 * selectedIds are hidden, so the user can't descend into the source or the items being moved.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FolderPicker(fromId: String?, selectedIds: Set<String>, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val context = LocalContext.current
    // Folder being browsed; null is the root.
    var path by remember { mutableStateOf<String?>(null) }
    var listing by remember { mutableStateOf<DriveApi.Listing?>(null) }
    // Keyed on path, so changing folders cancels a listing still in flight. The old listing stays
    // shown until the new one arrives.
    LaunchedEffect(path) {
        // Cancellation must propagate; any other failure leaves the listing empty.
        listing = try { DriveApi.list(context, path) }
                  catch (e: CancellationException) { throw e } catch (_: Throwable) { null }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = C.bg, contentColor = C.ink) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            if (path != null)
                // If the listing is null because it is still loading or failed, path becomes null
                // and the user jumps straight to the root.
                Row(Modifier.fillMaxWidth().clickable { path = listing?.current?.parentId }.padding(vertical = 8.dp)) {
                    Text(text = "<", color = C.ink)
                }
            // With fromId "A", selected {"B"} and folders A, B and C, only C is shown.
            listing?.folders.orEmpty()
                .filter { it.id != fromId && it.id !in selectedIds }
                .forEach { folder ->
                    Row(Modifier.fillMaxWidth().clickable { path = folder.id }.padding(vertical = 8.dp)) {
                        Text(text = folder.name, color = C.ink)
                    }
                }
            // Copying path into a val gives the click lambda a stable non-null value. The confirm
            // row appears only for a non-root folder other than fromId, so the root can never be
            // picked.
            val target = path
            if (target != null && target != fromId)
                Row(Modifier.fillMaxWidth().clickable { onPick(target) }.padding(vertical = 8.dp)) {
                    Text(text = "✓", color = C.ink)
                }
        }
    }
}
