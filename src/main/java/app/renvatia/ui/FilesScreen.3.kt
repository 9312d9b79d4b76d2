/*
 * Draws the Drive files screen in Compose: a title with breadcrumbs and storage use, a toolbar for
 * the starred and recent views, a bulk-action bar when items are selected, a folder row, a file
 * grid, and the modals these controls open. All data comes in through one FileState snapshot and
 * the UiState. Every change goes out through callbacks, and most of those return a Job that the
 * screen starts inside the given CoroutineScope. Apart from scroll position, the screen keeps only
 * two pieces of local state: which modal is open and whether the bulk-delete confirm is showing.
 * The user's role decides whether selection, upload, folder creation and deletion are offered.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renvatia.net.DriveApi
import app.renvatia.ui.kit.chunky
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The composable never changes FileState itself; each action is handed to a callback, and the
 * screen redraws when the caller passes in a new FileState.
 */
@Composable
fun FilesScreen(
    us: UiState?, fileState: FileState, scope: CoroutineScope,
    onUpload: (DriveApi.DriveFolder?, String, ByteArray) -> Job,
    onNewFolder: (String) -> Job,
    onOpenFolder: (DriveApi.DriveFolder?) -> Unit,
    onSearch: (String?) -> Job,
    onClearSearch: () -> Unit,
    onReloadStarred: () -> Job,
    onLoadRecents: () -> Job,
    onToggleSelect: (DriveApi.File) -> Unit,
    onClearSelection: () -> Unit,
    onBulkSetVisibility: (String) -> Job,
    onBulkStar: (Boolean) -> Job,
    onBulkMove: (String?) -> Job,
    onBulkDelete: () -> Job,
    onDeleteFolder: (DriveApi.DriveFolder) -> Unit,
    onFetchFolders: () -> Unit,
) {
    var modal by remember { mutableStateOf<String?>(null) } // null | "upload" | "newFolder" | "setVis" | "move"
    var bulkDeleteOpen by remember { mutableStateOf(false) } // in-app confirm for bulk delete
    val crumbs = fileState.crumbs
    val current = fileState.current
    val files = fileState.data?.files ?: emptyList()
    val folders = fileState.data?.folders ?: emptyList()
    // A null UiState or any role other than "owner" or "edit" makes the screen read-only. No
    // writer controls are drawn, and tapping a tile does not select it.
    val canWrite = us?.maxRole == "owner" || us?.maxRole == "edit"
    val isSearch = fileState.searchQ != null
    val isStarred = fileState.starredOnly

    // ── Selection. When any file is checked, `selected` is non-empty and a ────
    // bulk-action bar (count + set visibility / star / move / delete + clear)
    // is shown. Selection and the bar are gated on `canWrite`.
    val selected = fileState.selected
    // The selection set can hold both file and folder ids, so it is matched separately against the
    // files and the folders of the current listing.
    val selectedFiles = files.filter { it.id in selected }
    // This is an Int count of selected folders, not a list, because only the total is used (in the
    // bar count and the move modal).
    val selectedFolders = folders.filter { it.id in selected }.size
    val clipboard = LocalClipboardManager.current
    Column(Modifier.fillMaxSize()) {
        // ── Top bar ──────────────────────────────────────────────────────
        Row(
            Modifier
                .fillMaxWidth()
                .padding(S.xl),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    buildString {
                        // Search takes precedence over starred, and starred over the plain title.
                        // With searchQ "cat" inside folder "Docs", the title becomes the search
                        // label, then "cat / Docs".
                        append(
                            if (isSearch) "${s("files.search")} ${fileState.searchQ}"
                            else if (isStarred) s("files.starred") else s("files.title"),
                        )
                        if (current != null) {
                            append(" / ")
                            append(current.name)
                        }
                    },
                    color = C.ink, style = Txt.xxl, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(S.xs))
                // Breadcrumbs chain
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The first crumb is the root and opens with a null folder; every other crumb
                    // opens itself. Each crumb gets a trailing separator, so the current folder
                    // (or the root label) closes the chain.
                    crumbs.forEachIndexed { i, c ->
                        Text(
                            c.name,
                            color = C.blue,
                            style = Txt.sm,
                            modifier = Modifier.clickable { onOpenFolder(if (i == 0) null else c) },
                        )
                        Text(" / ", color = C.faint, style = Txt.sm)
                    }
                    Text(
                        current?.name ?: s("files.root"),
                        color = C.muted,
                        style = Txt.sm,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(S.lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MonoIcon(Ink.search, tint = C.muted)
                Text("${s("files.search")} ↵", color = C.muted, style = Txt.sm)
                Spacer(Modifier.width(S.sm))
                // Storage quota display
                if (fileState.storage != null) {
                    Text(
                        "${humanBytes(fileState.storage.used)} / ${humanBytes(fileState.storage.limit)}",
                        color = C.muted,
                        style = Txt.xs,
                    )
                }
                if (canWrite) {
                    BtnSecondary(s("files.newFolder"), { modal = "newFolder" },
                        icon = Ink.folderPlus)
                    BtnPrimary(s("files.upload"), { modal = "upload" }, icon = Ink.add)
                }
            }
        }

        PulseBar(fileState.loading)

        // ── Toolbar icon buttons ─────────────────────────────────────────
        Row(
            Modifier.fillMaxWidth().padding(horizontal = S.xl, vertical = S.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(S.tight),
        ) {
            // The grid button is drawn as active and has an empty click handler, because the grid
            // is the only layout this screen draws.
            RetroButton(
                onClick = {},
                icon = Ink.grid,
                iconOnly = true,
                size = BtnSize.Sm,
                kind = BtnKind.Secondary,
                active = true,
                contentDescription = s("files.grid"),
            )
            // While the starred view is showing, its button is active and tapping it does nothing.
            // Otherwise tapping launches a coroutine that calls onReloadStarred.
            if (isStarred) {
                RetroButton(onClick = {}, icon = Ink.star, iconOnly = true,
                    size = BtnSize.Sm, kind = BtnKind.Secondary, active = true,
                    contentDescription = s("files.starred"))
            } else {
                RetroButton(
                    onClick = { scope.launch { onReloadStarred() } },
                    icon = Ink.star, iconOnly = true,
                    size = BtnSize.Sm, kind = BtnKind.Secondary,
                    contentDescription = s("files.starred"),
                )
            }
            // The recents button is highlighted from fileState.recentsOnly, not from local state.
            // It stays in sync with whatever loaded last.
            RetroButton(
                onClick = { scope.launch { onLoadRecents() } },
                icon = Ink.clock, iconOnly = true,
                size = BtnSize.Sm, kind = BtnKind.Secondary,
                active = fileState.recentsOnly,
                contentDescription = s("files.recent"),
            )
        }
        Divider(1)

        // ── Content (grid) — tap a folder to navigate ────────────────────
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(S.xl),
            verticalArrangement = Arrangement.spacedBy(S.xxl),
        ) {
            // Selection toolbar
            if (canWrite && selected.isNotEmpty()) {
                // Only selected ids found in the current listing are counted here. With ids {a, b,
                // c} selected and only a and b listed, the bar shows 2. The visibility modal and
                // the delete dialog use selected.size and would show 3.
                val count = selectedFiles.size + selectedFolders
                Row(
                    Modifier.fillMaxWidth().border(2.dp, C.blue, RectangleShape)
                        .background(C.blueSoft).padding(S.pad),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "$count selected", color = C.ink, style = Txt.sm,
                        modifier = Modifier.weight(1f),
                    )
                    // Copies the selected file names to the clipboard.
                    BtnSecondary(s("files.bulk.copyFilenames"), {
                        // Only file names are copied, one per line; selected folders add nothing
                        // to the text.
                        clipboard.setText(AnnotatedString(selectedFiles.joinToString("\n") { it.name }))
                    }, icon = Ink.copy)
                    Spacer(Modifier.width(S.sm))
                    // Setting visibility goes through a modal, so the bulk call happens only after
                    // a value is picked.
                    BtnSecondary(s("files.setVisibility"), { modal = "setVis" }, icon = Ink.link)
                    Spacer(Modifier.width(S.sm))
                    // Star and unstar both call onBulkStar, with true and false respectively.
                    BtnSecondary(s("files.bulk.star"), { scope.launch { onBulkStar(true) } }, icon = Ink.star)
                    Spacer(Modifier.width(S.sm))
                    BtnSecondary(s("files.bulk.unstar"), { scope.launch { onBulkStar(false) } })
                    Spacer(Modifier.width(S.sm))
                    BtnSecondary(s("files.moveTo"), { modal = "move" }, icon = Ink.move)
                    Spacer(Modifier.width(S.sm))
                    // Delete does not act right away; it opens the confirm dialog drawn at the end
                    // of this function.
                    BtnSecondary(s("files.bulk.delete"), { bulkDeleteOpen = true }, icon = Ink.trash)
                    Spacer(Modifier.width(S.sm))
                    // Clearing passes onClearSelection straight through, which hides this bar on
                    // the next redraw because selected becomes empty.
                    BtnGhost(s("files.clear"), onClearSelection)
                }
                Text(
                    s("files.bulk.downloadNote"),
                    color = C.muted,
                    style = Txt.xs,
                )
            }

            // Folders row
            if (folders.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(S.pad)) {
                    // Section label.
                    Text(
                        s("files.folders").uppercase(),
                        color = C.muted,
                        style = Txt.xs.copy(
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 2.sp,
                        ),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(S.pad)) {
                        folders.forEach { f ->
                            Box {
                                // The trash button sits over the folder button's top-end corner
                                // inside the same Box. It calls onDeleteFolder directly, with no
                                // confirm step on this screen.
                                FolderRow(f, onOpen = { onOpenFolder(f) })
                                if (canWrite) {
                                    Box(
                                        Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(end = S.tight),
                                    ) {
                                        IconBtn(
                                            Ink.trash,
                                            onClick = { onDeleteFolder(f) },
                                            label = s("files.delete"),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Files grid
            Column(verticalArrangement = Arrangement.spacedBy(S.pad)) {
                Text(
                    s("files.files").uppercase(),
                    color = C.muted,
                    style = Txt.xs.copy(
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 2.sp,
                    ),
                )
                if (files.isEmpty()) {
                    // The empty state is shown even in read-only mode. It receives canWrite and
                    // opens the upload modal through the same modal value the top bar uses.
                    EmptyFiles(onUpload = { modal = "upload" }, canWrite = canWrite)
                } else {
                    // All tiles sit in one Row and share its width by weight, so more files make
                    // each tile narrower.
                    Row(horizontalArrangement = Arrangement.spacedBy(S.pad)) {
                        files.forEach { f ->
                            FileTile(
                                f,
                                selected = canWrite && f.id in selected,
                                modifier = Modifier.weight(1f).clickable(enabled = canWrite) { onToggleSelect(f) },
                            )
                        }
                        // pad to 4 cols
                        repeat(4 - files.size % 4) {
                            // The spacers round the weight count up to a multiple of four. With 6
                            // files, 4 - 6 % 4 = 2 spacers are added, giving 8 equal slots. With 8
                            // files, repeat runs 4 times but the check adds nothing.
                            if (files.size % 4 != 0) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }

    // ── Upload modal ─────────────────────────────────────────────────────
    if (modal == "upload") {
        // The modal lists fileState.uploadQueue, so progress shown in it comes from the caller's
        // state.
        UploadModal(
            files = fileState.uploadQueue,
            onFileChosen = { nm, b ->
                scope.launch {
                    val r = runCatching {
                        // When no bytes are given, the return ends the coroutine before onUpload
                        // is called. Upload goes into the folder being viewed, or a null folder at
                        // the root.
                        onUpload(current, nm, b?.toByteArray() ?: return@launch)
                    }
                    // runCatching wraps only the call that returns the Job, so success here means
                    // the upload was started. The modal is left open after this step.
                    r.onSuccess { onSearch(null) }
                }
            },
            onClose = { modal = null },
        )
    }
    if (modal == "newFolder") {
        NewFolderModal(
            onCreate = { nm ->
                scope.launch {
                    // The modal closes only when onNewFolder returns without throwing. If the call
                    // throws, the modal stays open, still holding the typed name.
                    val r = runCatching { onNewFolder(nm) }
                    r.onSuccess { modal = null }
                }
            },
            onClose = { modal = null },
        )
    }
    if (modal == "setVis") {
        // The count shown is the size of the whole selection set, including ids not in the current
        // listing.
        FilesVisibilityModal(
            count = selected.size,
            onPick = { vis ->
                scope.launch {
                    val r = runCatching { onBulkSetVisibility(vis) }
                    r.onSuccess { modal = null }
                }
            },
            onClose = { modal = null },
        )
    }
    if (modal == "move") {
        // The folder list for picking a target comes from fileState.folders. onFetchFolders lets
        // the modal ask for that list. The current folder id is passed so the modal knows where
        // the items already are.
        FilesMoveModal(
            folders = fileState.folders,
            currentFolderId = current?.id,
            movable = selectedFiles.size + selectedFolders,
            onPick = { target ->
                scope.launch {
                    // The chosen target id, possibly null, is passed unchanged to onBulkMove, and
                    // the modal closes once that call returns.
                    val r = runCatching { onBulkMove(target) }
                    r.onSuccess { modal = null }
                }
            },
            onClose = { modal = null },
            onFetchFolders = onFetchFolders,
        )
    }
    if (bulkDeleteOpen) {
        // The body text gets "{n}" replaced with the selection size. With 3 ids selected, "{n}"
        // becomes "3".
        ConfirmDialog(
            title = s("filesDel"),
            body = s("filesDelBody").replace("{n}", selected.size.toString()),
            danger = true,
            confirmLabel = s("filesDelConfirm"),
            cancelLabel = s("cancel"),
            onConfirm = {
                bulkDeleteOpen = false
                scope.launch {
                    // The dialog is hidden before the coroutine starts, so a second tap cannot
                    // confirm twice. A thrown error is caught here, and the selection is cleared
                    // in either case.
                    runCatching { onBulkDelete() }
                    onClearSelection()
                }
            },
            onDismiss = { bulkDeleteOpen = false },
        )
    }
}

/**
 * Draws a folder as a secondary button showing the folder icon, the name and the file count from
 * f.file_count. The whole button calls onOpen.
 */
@Composable
private fun FolderRow(f: DriveApi.DriveFolder, onOpen: () -> Unit) {
    RetroButton(
        onClick = onOpen, kind = BtnKind.Secondary,
        contentPadding = PaddingValues(horizontal = S.xxl, vertical = S.pad),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MonoIcon(Ink.folder, tint = C.blue)
            Spacer(Modifier.width(S.base))
            Column(horizontalAlignment = Alignment.Start) {
                Text(f.name, color = C.ink, style = Txt.sm, fontWeight = FontWeight.SemiBold)
                Text(
                    "${f.file_count} files",
                    color = C.muted, style = Txt.xs,
                )
            }
        }
    }
}

/**
 * Draws one square tile with a thumbnail or kind icon and a caption. Selection is shown by a blue
 * border and a check badge.
 */
@Composable
private fun FileTile(
    f: DriveApi.File,
    selected: Boolean,
    modifier: Modifier,
) {
    // The caller's modifier is applied after the chunky border, so its weight and click handler
    // wrap the bordered tile.
    Column(
        Modifier
            .chunky(
                radius = 20.dp,
                border = if (selected) C.blue else C.border,
            )
            .then(modifier),
    ) {
        // aspectRatio(1f) makes the preview area as tall as the tile is wide, whatever width the
        // Row gives it.
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).background(C.hover),
        ) {
            // Thumbnail when the file has one, else the static kind icon.
            val thumbUrl = f.thumbUrl
            if (thumbUrl != null) {
                RemoteThumb(thumbUrl, Modifier.fillMaxSize())
            } else {
                MonoIcon(
                    kindIcon(f.kind),
                    modifier = Modifier.align(Alignment.Center),
                    size = 40.dp,
                )
            }
            // Badges sit in separate corners: star at top start, selection check at top end,
            // public marker at bottom end, so all three can show at once.
            if (f.starred) {
                Icon(
                    Ink.star, null,
                    tint = C.yellow,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(S.xs)
                        .size(16.dp),
                )
            }
            if (selected) {
                Box(
                    Modifier.align(Alignment.TopEnd)
                        .padding(S.xs).size(22.dp)
                        .background(C.blue, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Ink.check, null,
                        tint = C.onBlue,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
            // Any visibility value other than exactly "private" gets the public marker.
            if (f.visibility != "private") {
                MonoIcon(Ink.public, modifier = Modifier.align(Alignment.BottomEnd).padding(S.xs), size = 14.dp)
            }
        }
        Column(Modifier.padding(horizontal = S.sm, vertical = S.xs)) {
            // The name is cut to one line with an ellipsis so long names do not change tile
            // height. The size is formatted by humanBytes.
            Text(f.name, color = C.ink, style = Txt.xs, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(humanBytes(f.size), color = C.muted, style = Txt.xs, maxLines = 1)
        }
    }
}
