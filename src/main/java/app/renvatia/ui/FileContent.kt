/*
 * Shows a files listing as a composable function object: a loading animation while the first
 * listing is fetched, an empty-state picture when there are no folders and no files, and otherwise
 * a lazy grid. invoke picks one of these from loading, listing and files, then passes the grid's
 * LazyGridScope to gridContentRef, which forwards it to gridContent. That method lays out folders
 * first, each on its own full row, and then files. The MutableState holders go unchanged to
 * FolderItem and FileItem, so those items share state with whoever built this object.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import app.renvatia.net.DriveApi
import app.renvatia.ui.kit.EmptyState
import app.renvatia.ui.kit.GameLoading

/**
 * Implements the composable function type, so an instance can be given wherever a composable
 * content lambda is expected. Every input is fixed when the object is built; between
 * recompositions only the values inside the MutableState holders change.
 */
class FileContent(
    private val listing: DriveApi.Listing?,
    private val files: List<DriveApi.File>,
    private val workspace: WorkspacePresentation?,
    private val inspectedId: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val place: MutableState<FilesPlace>,
    private val grid: MutableState<Boolean>,
    private val openFolder: MutableState<DriveApi.Folder?>,
    private val folderId: MutableState<String?>,
    private val selected: MutableState<Set<String>>,
    private val sidePreview: MutableState<Boolean>,
    private val openFile: MutableState<DriveApi.File?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The animation shows only before any listing exists. Once a listing is held, a reload
        // keeps showing that listing instead of the animation.
        if (loading.value && listing == null) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(S.xxl),
                contentAlignment = Alignment.Center,
            ) {
                GameLoading()
            }
        } else if (listing != null && listing.folders.isEmpty() && files.isEmpty()) {
            // The bin uses its own empty message; every other place uses the general one.
            val inBin = place.value == FilesPlace.Bin
            EmptyState(
               sceneLight = R.drawable.empty_files_light,
               sceneDark = R.drawable.empty_files_dark,
               text = stringResource(if (inBin) R.string.mobile_filesBinEmpty else R.string.mobile_filesEmpty),
               modifier = Modifier.padding(0.dp, S.xl, 0.dp, 0.dp),
            )
        } else if (listing != null) {
            val isGrid = grid.value
            val singleColumn = GridCells.Fixed(1)
            val adaptive = GridCells.Adaptive(160.dp)
            LazyVerticalGrid(
                columns = if (isGrid) {
                    // Grid mode with a workspace uses as many columns as fit at least 160 dp each.
                    // Without a workspace it always uses three columns, and list mode uses one.
                    if (workspace != null) adaptive else GridCells.Fixed(3)
                } else {
                    singleColumn
                },
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = S.md,
                    top = S.xs,
                    end = S.md,
                    bottom = 96.dp,
                ),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalArrangement = Arrangement.spacedBy(S.sm),
                userScrollEnabled = true,
                content = {
                    gridContentRef(
                        listing = listing,
                        files = files,
                        openFolder = openFolder,
                        place = place,
                        folderId = folderId,
                        inspectedId = inspectedId,
                        selected = selected,
                        sidePreview = sidePreview,
                        openFile = openFile,
                        grid = grid,
                        scope = this
                    )
                }
            )
        }
    }

    private fun gridContent(
        listing: DriveApi.Listing,
        files: List<DriveApi.File>,
        openFolder: MutableState<DriveApi.Folder?>,
        place: MutableState<FilesPlace>,
        folderId: MutableState<String?>,
        inspectedId: MutableState<String?>,
        selected: MutableState<Set<String>>,
        sidePreview: MutableState<Boolean>,
        openFile: MutableState<DriveApi.File?>,
        grid: MutableState<Boolean>,
        lazyGrid: LazyGridScope
    ) {
        // Folders are emitted before files, so they always appear at the top.
        val folders = listing.folders
        lazyGrid.items(
            items = folders,
            key = { folderKeyRef(it) },
            span = { folderSpanRef(this, it) },
        ) { folder ->
            FolderGridItem(folder, openFolder, place, folderId)
        }
        // Files are keyed by their id alone and use the default span of one cell.
        lazyGrid.items(
            items = files,
            key = { fileKeyRef(it) },
        ) { file ->
            FileItem(file, inspectedId, selected, sidePreview, openFile, grid)
        }
    }

    private fun folderKeyRef(folder: DriveApi.Folder): Any {
        // The "d:" prefix keeps a folder key from equalling a file key even when a folder and a
        // file share the same id.
        return "d:" + folder.id
    }

    private fun gridContentRef(
        listing: DriveApi.Listing,
        files: List<DriveApi.File>,
        openFolder: MutableState<DriveApi.Folder?>,
        place: MutableState<FilesPlace>,
        folderId: MutableState<String?>,
        inspectedId: MutableState<String?>,
        selected: MutableState<Set<String>>,
        sidePreview: MutableState<Boolean>,
        openFile: MutableState<DriveApi.File?>,
        grid: MutableState<Boolean>,
        scope: LazyGridScope
    ): Unit {
        return gridContent(
            listing, files, openFolder, place, folderId, inspectedId, selected,
            sidePreview, openFile, grid, scope
        )
    }

    private fun fileKeyRef(file: DriveApi.File): Any {
        return file.id
    }

    private fun folderSpanRef(
        scope: LazyGridItemSpanScope,
        folder: DriveApi.Folder
    ): GridItemSpan {
        // maxLineSpan is the column count of the current line, so a folder fills the whole row:
        // three cells in the fixed grid and one cell in list mode.
        return GridItemSpan(scope.maxLineSpan)
    }
}

/**
 * One file of the listing as a row. While a selection is open a tap adds or drops the file;
 * otherwise it shows the file in the side pane (a workspace with its preview open) or opens the
 * file sheet. A long press starts a selection with the file.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FileItem(
    file: DriveApi.File,
    inspectedId: MutableState<String?>,
    selected: MutableState<Set<String>>,
    sidePreview: MutableState<Boolean>,
    openFile: MutableState<DriveApi.File?>,
    grid: MutableState<Boolean>,
) {
    val isSelected = file.id in selected.value
    FileRow(
        file, isSelected || inspectedId.value == file.id,
        Modifier.combinedClickable(
            onClick = {
                when {
                    selected.value.isNotEmpty() -> selected.value = if (isSelected) selected.value - file.id else selected.value + file.id
                    sidePreview.value -> inspectedId.value = file.id
                    else -> openFile.value = file
                }
            },
            onLongClick = { selected.value = selected.value + file.id },
        ),
    )
}
