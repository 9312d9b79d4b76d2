/*
 * Lays out the files screen as one full-size box: a pull-to-refresh area holding the file body,
 * with an upload button and a selection action bar drawn over it. The caller owns every piece of
 * screen state as MutableState holders. This class reads them to decide which overlays to show and
 * writes them from its callbacks, so any write causes recomposition. Share, delete and download
 * run as coroutines in the given scope. Delete and pull-to-refresh both finish by calling
 * load(reload).
 */
package app.renvatia.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.DriveApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the files screen column: pull-to-refresh list, add button and selection bar.
internal class FilesScreenColumnContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val refreshing: MutableState<Boolean>,
    private val reload: MutableState<Int>,
    private val listing: DriveApi.Listing?,
    private val chips: List<String>,
    private val chip: String,
    private val myFiles: String,
    private val binLabel: String,
    private val scopeLabels: LinkedHashMap<String, String>,
    private val workspace: WorkspacePresentation?,
    private val files: List<DriveApi.File>,
    private val inspectedId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val offlineAt: MutableState<Long?>,
    private val pane: MutableState<FilesPane>,
    private val selected: MutableState<Set<String>>,
    private val galleryOpen: MutableState<Boolean>,
    private val place: MutableState<FilesPlace>,
    private val scopeKey: MutableState<String?>,
    private val query: MutableState<String>,
    private val sort: MutableState<String>,
    private val folderId: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val grid: MutableState<Boolean>,
    private val openFolder: MutableState<DriveApi.Folder?>,
    private val sidePreview: MutableState<Boolean>,
    private val openFile: MutableState<DriveApi.File?>,
    private val addOpen: MutableState<Boolean>,
    private val moveOpen: MutableState<Boolean>,
) {
    /**
     * Called as instance(columnScope). Each recomposition re-reads pane, selected and place, so
     * the button and the bar appear and vanish as those values change.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        // Box draws its children in order, so the button and the bar sit above the list; their
        // align modifiers pin them to the bottom edge.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // refreshing is set to true before load(reload) runs, so the indicator shows at once;
            // this class never sets it back to false.
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = { refreshing.value = true; load(reload) },
                modifier = Modifier.fillMaxSize(),
            ) {
                // The body gets the same state holders, so navigation, selection and opening done
                // inside it feed straight back into the checks below.
                FilesScreenPaneContent(
                    listing = listing, chips = chips, chip = chip, myFiles = myFiles,
                    binLabel = binLabel, scopeLabels = scopeLabels, workspace = workspace,
                    files = files, inspectedId = inspectedId, error = error, offlineAt = offlineAt,
                    pane = pane, selected = selected, galleryOpen = galleryOpen, place = place,
                    scopeKey = scopeKey, ctx = context, query = query, sort = sort,
                    folderId = folderId, loading = loading, grid = grid, openFolder = openFolder,
                    sidePreview = sidePreview, openFile = openFile,
                )
            }
            // Add button: only on the Drive pane, hidden while selecting and in the bin.
            if (pane.value == FilesPane.Drive && selected.value.isEmpty() && place.value != FilesPlace.Bin) {
                // Tapping only sets addOpen to true and starts no upload here. The content colour
                // is onPress in terminal style and onBlue otherwise.
                FloatingActionButton(
                    onClick = { addOpen.value = true },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(S.lg),
                    containerColor = C.press,
                    contentColor = if (C.style.terminal) C.onPress else C.onBlue,
                ) { UploadIcon(c = C.style.terminal) }
            }
            // Selection actions, docked bottom-center.
            if (selected.value.isNotEmpty()) {
                // The bar shows in every place, the bin included. isBin decides which delete call
                // runs, and onMove only sets moveOpen.
                SelectionBar(
                    count = selected.value.size,
                    trashed = place.value == FilesPlace.Bin,
                    onMove = { moveOpen.value = true },
                    onStar = { each { DriveApi.setStarred(context, it, true) } },
                    onRestore = { each { DriveApi.restoreFile(context, it) } },
                    onShare = {
                        scope.launch {
                            // The set is copied to a list when the coroutine starts, not when the
                            // button is tapped.
                            val ids = selected.value.toList()
                            // If the share fails, a long toast shows the exception message, or
                            // "Attach failed" when the message is null.
                            DriveApi.shareFiles(context, ids)
                                .onSuccess { s ->
                                    val link = DriveApi.shareSummary(s)
                                    // For title "Report" and summary link L the text is
                                    // "Report\nL"; with no link it is just "Report".
                                    val text = if (link != null) "${s.title}\n$link" else s.title
                                    ShareActions.openShareSheet(context, s.title, text)
                                }
                                .onFailure { e -> Toast.makeText(context, e.message ?: "Attach failed", Toast.LENGTH_LONG).show() }
                        }
                    },
                    onDelete = {
                        scope.launch {
                            // If the selection was cleared before this coroutine ran, it returns
                            // without deleting or reloading.
                            val ids = selected.value.toList()
                            if (ids.isEmpty()) return@launch
                            // In the bin the items are removed for good; everywhere else
                            // deleteItems is used.
                            if (place.value == FilesPlace.Bin) DriveApi.permanentlyDelete(context, ids)
                            else DriveApi.deleteItems(context, ids)
                            // The selection is cleared after the delete call returns and before
                            // the reload, so the bar disappears and no stale ids stay selected.
                            selected.value = emptySet()
                            load(reload)
                        }
                    },
                    onDownload = {
                        scope.launch {
                            val ids = selected.value.toList()
                            val targets = DownloadActions.start(context, ids)
                            // One target gives "Downloading 1 file…" and three give "Downloading 3
                            // files…". Unlike delete, download and share leave the selection as it
                            // is.
                            val message = if (targets.isEmpty()) "Nothing to download"
                            else "Downloading ${targets.size} file${if (targets.size == 1) "" else "s"}…"
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        }
                    },
                    onClose = { selected.value = emptySet() },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }
    }

    /** Loads the listing again. */
    private fun load(reload: MutableState<Int>) {
        reload.value++
    }

    /** Runs [action] on each selected file, then clears the selection and loads again. */
    private fun each(action: suspend (String) -> Unit) {
        scope.launch {
            val ids = selected.value.toList()
            runCatching { ids.forEach { action(it) } }.onFailure { error.value = it.message }
            selected.value = emptySet()
            load(reload)
        }
    }
}

/** The add button's mark: a plus in the terminal style, else the upload arrow. */
@Composable
private fun UploadIcon(c: Boolean) {
    Icon(if (c) Ink.add else Ink.upload, stringResource(R.string.mobile_filesUploadFiles))
}
