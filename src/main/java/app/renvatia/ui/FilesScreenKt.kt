/*
 * Shows the user's drive as a filterable list or grid and hosts the sheets for uploading, creating
 * folders, moving and per-file actions. All screen state lives in Compose state here, and one
 * LaunchedEffect keyed on place, folder, scope, query and syncSignal loads the listing; every
 * action that changes drive content bumps syncSignal afterwards so that effect loads again. Each
 * successful load is stored in the upload database's cache under a key built from the same inputs,
 * and a failed load falls back to that cached copy, marked with its time. Tapping a file opens its
 * sheet, while a long press starts a selection that turns taps into toggles and offers select-all
 * and move.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.DriveFolderUpload
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.data.DriveCache
import app.renvatia.data.UploadDatabase
import app.renvatia.net.DriveApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.kit.Screen
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun FilesScreen() {
    val context = LocalContext.current
    val presentation = LocalWorkspacePresentation.current
    var footageBusy by remember { mutableStateOf(false) }
    var browseMoving by rememberSaveable { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Which kind of listing is shown decides which of currentFolderId, scopeKey or the bin flag
    // reaches the request.
    var paneState by remember { mutableStateOf(FilesPane.Drive) }
    var place by remember { mutableStateOf(FilesPlace.Folder) }
    // Time of the cached listing shown while the network is unreachable.
    var offlineAt by remember { mutableStateOf<Long?>(null) }
    var currentFolderId by remember { mutableStateOf<String?>(null) }
    // The built-in scope being viewed while place is Scope.
    var scopeKey by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var listing by remember { mutableStateOf<DriveApi.Listing?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    // Bumped to force the listing to load again.
    var syncSignal by remember { mutableStateOf(0) }
    // List/grid toggle, persisted in the "files" preferences.
    var grid by remember {
        // Read once when first composed; the overflow menu writes the toggled value back under the
        // same key.
        mutableStateOf(context.getSharedPreferences("files", Context.MODE_PRIVATE).getBoolean("grid", true))
    }
    var sort by remember {
        // Any value other than "name" or "size" ends up sorted by date below, so the default here
        // only matters for what is stored.
        mutableStateOf(context.getSharedPreferences("files", Context.MODE_PRIVATE).getString("sort", "date") ?: "date")
    }
    // Ids of the selected files.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    var fileSheet by remember { mutableStateOf<DriveApi.File?>(null) }
    var folderSheet by remember { mutableStateOf<DriveApi.Folder?>(null) }
    var addSheetOpen by remember { mutableStateOf(false) }
    var transfersOpen by remember { mutableStateOf(false) }
    var galleryOpen by remember { mutableStateOf(false) }
    var newFolderOpen by remember { mutableStateOf(false) }
    var folderPickerOpen by remember { mutableStateOf(false) }

    // Live upload job count.
    val uploadCount by remember {
        // The flow is built inside remember so recompositions keep collecting the same flow
        // instead of starting a new query each time.
        UploadDatabase.get(context).jobs().activeCount(RenvaTiaAuth.userId(context) ?: "")
    }.collectAsState(initial = 0)
    val labelAll = stringResource(R.string.mobile_filesMy)
    val labelRecent = stringResource(R.string.mobile_filesRecent)
    val labelStarred = stringResource(R.string.mobile_filesStarred)
    val labelImages = stringResource(R.string.mobile_filesImages)
    val labelVideos = stringResource(R.string.mobile_filesVideos)
    val labelAudio = stringResource(R.string.mobile_filesAudio)
    val labelDocs = stringResource(R.string.mobile_filesDocs)
    // The built-in scopes by key, with their labels.
    val scopePlaces = linkedMapOf(
        "recent" to labelRecent, "starred" to labelStarred,
        "images" to labelImages, "videos" to labelVideos,
        "audio" to labelAudio, "documents" to labelDocs,
    )
    val labelBin = stringResource(R.string.mobile_filesBin)
    // The root chip carries the same label as the folder title, which is how that chip stays
    // highlighted inside any subfolder.
    val rootPlace = labelAll
    val tabPlaces = listOf(
        rootPlace,
        labelRecent,
        labelStarred,
        labelImages,
        labelVideos,
        labelAudio,
        labelDocs,
        labelBin,
    )
    // Chips are highlighted by comparing their label to this title, so the choice of title is what
    // marks the active chip.
    val placeTitle = when (place) {
        FilesPlace.Folder -> labelAll
        FilesPlace.Scope -> scopePlaces[scopeKey] ?: labelAll
        FilesPlace.Bin -> labelBin
    }
    // A request raised from another tab: either the transfers sheet or one of
    // the scope keys above; anything else is ignored.
    val pendingScope = TabRequests.filesScope
    // Keyed on the request value read during composition, so a new request restarts this effect;
    // the field is cleared right away so the same request is not handled twice.
    LaunchedEffect(pendingScope) {
        val requested = TabRequests.filesScope ?: return@LaunchedEffect
        TabRequests.filesScope = null
        if (requested == "transfers") transfersOpen = true
        if (requested in scopePlaces) {
            scopeKey = requested
            place = FilesPlace.Scope
        }
    }

    // Changing any key cancels a load still running and starts a new one; dataVersion() is part of
    // the keys, so a change in its value also forces a reload.
    LaunchedEffect(place, currentFolderId, scopeKey, query, syncSignal, dataVersion()) {
        error = null
        val dao = UploadDatabase.get(context).cache()
        // The key folds in every input that shapes the request, so each folder, scope, bin view
        // and query has its own cached copy; for example folder "abc" with no scope and a blank
        // query gives "drive:<place>:abc::".
        val cacheKey = "drive:$place:${currentFolderId.orEmpty()}:${scopeKey.orEmpty()}:$query"
        val result = try {
            Result.success(
                DriveApi.listJson(
                    context,
                    currentFolderId.takeIf { place == FilesPlace.Folder },
                    scopeKey.takeIf { place == FilesPlace.Scope },
                    place == FilesPlace.Bin,
                    query.ifBlank { null },
                )
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a superseded load is not treated as a network
            // failure and does not fall back to the cache.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        result.onSuccess { json ->
            listing = DriveApi.parseListing(json)
            // Selection is cleared on every new listing because the selected ids may not exist in
            // it.
            selected = emptySet()
            offlineAt = null
            // A failed cache write keeps the fresh listing as it is.
            try {
                // The raw JSON is stored rather than the parsed listing, so the offline path
                // parses it again the same way.
                dao.put(DriveCache(cacheKey, json.toString()))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
            }
        }.onFailure { e ->
            // Offline: fall back to the last cached listing for this key.
            val cached = try {
                // A failing cache read counts the same as having no cached copy.
                dao.get(cacheKey)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (t: Throwable) {
                null
            }
            if (cached != null) {
                // A cached row that no longer parses leaves listing null, which shows the empty
                // state with the offline notice rather than an error.
                listing = try {
                    DriveApi.parseListing(JSONObject(cached.json))
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (t: Throwable) {
                    null
                }
                // The row's timestamp drives the offline notice so the user sees how old the shown
                // listing is.
                offlineAt = cached.at
                selected = emptySet()
            } else {
                // The error screen appears only when both the network and the cache yield nothing.
                error = e.message
            }
        }
        // Both flags are cleared on every path, so the spinner and pull-to-refresh indicator
        // always stop once a load ends.
        loading = false
        refreshing = false
    }

    // Finished uploads trigger a reload so new files appear without a manual refresh.
    UploadsDoneEffect { syncSignal++ }

    // Back steps upward: selection, then scope or bin, then the parent folder.
    val folderNavigated = place == FilesPlace.Folder &&
        currentFolderId != null &&
        currentFolderId != listing?.rootFolderId
    // Enabled only when one of the branches below has something to do, so otherwise Back leaves
    // the screen as usual.
    BackHandler(
        enabled = selected.isNotEmpty()
            || folderNavigated
            || place != FilesPlace.Folder,
    ) {
        // Branch order sets the priority: an active selection is dropped first, then a scope or
        // the bin returns to folders, and only then does Back climb a folder.
        when {
            selected.isNotEmpty() -> {
                selected = emptySet()
            }
            place == FilesPlace.Scope -> {
                scopeKey = null
                place = FilesPlace.Folder
            }
            place == FilesPlace.Bin -> place = FilesPlace.Folder
            // The folder is compared with the root id from the listing, so at the root Back is not
            // consumed even though an id is set.
            currentFolderId != null && currentFolderId != listing?.rootFolderId -> {
                // The parent comes from the current listing, so it is only as fresh as the last
                // successful or cached load.
                currentFolderId = listing?.parentId
            }
        }
    }

    val pickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Uploads go into the open folder, or the root once a listing is known; with neither known
        // the picked files are dropped.
        val workDirId = currentFolderId ?: listing?.rootFolderId ?: return@rememberLauncherForActivityResult
        coroutineScope.launch {
            UploadHelp.uploadFiles(context, uris, workDirId)
        }
    }
    // The tree picker is started through a plain activity result so the ACTION_OPEN_DOCUMENT_TREE
    // intent built in the add sheet can be passed in as is.
    val pickDeviceFolder = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val treeUri = result.data?.data ?: return@rememberLauncherForActivityResult
        // Same target folder rule as the file picker above.
        val workDirId = currentFolderId ?: listing?.rootFolderId ?: return@rememberLauncherForActivityResult
        coroutineScope.launch {
            val folderName = UploadHelp.folderName(context, treeUri)
            UploadHelp.uploadTree(context, treeUri, workDirId, folderName)
            // The reload is bumped only after uploadTree returns, so the new folder shows up once
            // its upload call is done.
            syncSignal++
        }
    }

    val currentListing = listing
    // The listing sorted by the chosen axis: name ascending, size or date descending.
    val files = remember(currentListing, sort) {
        // A missing listing, from loading or an unparsable cache row, sorts to an empty list,
        // which shows the empty state.
        val listed = currentListing?.files.orEmpty()
        when (sort) {
            "name" -> listed.sortedBy { it.name.lowercase() }
            "size" -> listed.sortedByDescending { it.size }
            else -> listed.sortedByDescending { it.takenAt ?: it.createdAt }
        }
    }

    // The subtitle shows storage use from the listing, such as used over quota followed by the
    // object count, and is absent until a listing exists.
    Screen(
        title = stringResource(R.string.nav_files),
        subtitle = currentListing?.let {
            "${humanBytes(it.usage.used)} / ${humanBytes(it.usage.quota)} \u00b7 " +
                "${it.usage.objects} ${stringResource(R.string.mobile_filesCountFiles, "").trim()}"
        },
        actions = {
            val transfersInActions = transfersOpen
            var menuOpen by remember { mutableStateOf(false) }
            Box {
                // The badge on the menu button shows the live upload count whenever jobs are
                // active.
                Box(Modifier.clip(CircleShape).clickable { menuOpen = true }.padding(7.dp)) {
                    BadgedBox(badge = { if (uploadCount > 0) Badge { Text("$uploadCount") } }) {
                        Icon(Icons.Outlined.MoreVert, null, tint = C.ink.copy(alpha = 0.62f), modifier = Modifier.size(20.dp))
                    }
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // The transfers entry is hidden while the transfers sheet is already open.
                    if (!transfersInActions) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.mobile_filesTransfers)) },
                            onClick = { menuOpen = false; transfersOpen = true },
                        )
                    }
                    // The toggle writes to preferences at once, so the chosen layout carries over
                    // to the next visit.
                    DropdownMenuItem(
                        text = {
                            Text(
                                if (grid) stringResource(R.string.mobile_filesRowsView)
                                else stringResource(R.string.mobile_filesGridView)
                            )
                        },
                        onClick = {
                            grid = !grid
                            context.getSharedPreferences("files", Context.MODE_PRIVATE)
                                .edit().putBoolean("grid", grid).apply()
                            menuOpen = false
                        },
                    )
                }
            }
        },
        header = R.drawable.files_header_light to R.drawable.files_header_dark,
        game = R.drawable.game_head_files,
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                tabPlaces.forEach { label ->
                    FilterChip(
                        selected = label == placeTitle,
                        onClick = {
                            when (label) {
                                // The root chip also clears the folder, so it always returns to
                                // the top of the drive rather than the last subfolder.
                                rootPlace -> {
                                    scopeKey = null
                                    currentFolderId = null
                                    place = FilesPlace.Folder
                                }
                                labelBin -> {
                                    // The bin chip keeps currentFolderId, so Back from the bin
                                    // returns to the folder that was open.
                                    place = FilesPlace.Bin
                                }
                                else -> {
                                    // Scopes are found again by their label, turning the chip text
                                    // back into the key the request needs.
                                    val scope = scopePlaces.entries.firstOrNull { it.value == label }

                                    if (scope != null) {
                                        place = FilesPlace.Scope
                                        scopeKey = scope.key
                                    }
                                }
                            }
                        },
                        label = { Text(label) },
                    )
                }
                IconButton(onClick = { addSheetOpen = true }) {
                    Icon(Icons.Outlined.Add, null)
                }
            }
            if (footageBusy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            if (selected.isNotEmpty()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("${selected.size}", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                    // Select all takes every id in the sorted list on screen, not only ones
                    // already touched.
                    TextButton(onClick = { selected = files.map { it.id }.toSet() }) {
                        Text(stringResource(R.string.mobile_filesSelectAll))
                    }
                    TextButton(onClick = { folderPickerOpen = true }) {
                        Text(stringResource(R.string.mobile_filesMove))
                    }
                    IconButton(onClick = { selected = emptySet() }) {
                        Icon(Icons.Outlined.Close, null)
                    }
                }
            }
            // The notice text is built from the cache time and shows nothing while offlineAt is
            // null.
            OfflineNotice(offlineAt)?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.labelLarge,
                    color = C.ink.copy(alpha = 0.6f),
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
                )
            }
            // Loading wins over everything else; after the first load it is set again only by
            // retry, so other reloads keep the old list visible.
            if (loading) {
                Loading()
            } else if (error != null) {
                // Retry sets loading again so the error view is replaced by the spinner until the
                // reload ends.
                ErrorRetry(error!!, onRetry = {
                    loading = true
                    syncSignal++
                })
            } else if (files.isEmpty()) {
                Empty(
                    title =
                        when {
                            // The bin has its own empty text first; a non-blank query then gets
                            // the no-matches text.
                            place == FilesPlace.Bin -> stringResource(R.string.mobile_filesBinEmpty)
                            query.isNotBlank() -> stringResource(R.string.mobile_emptyNoMatches)
                            else -> stringResource(R.string.mobile_emptyNothing)
                        },
                    body = stringResource(R.string.mobile_emptyNothingBody),
                    modifier = Modifier.padding(18.dp),
                )
            } else {
                // Pull to refresh sets refreshing and bumps the signal; the load effect clears
                // refreshing when it finishes.
                PullToRefreshBox(
                    isRefreshing = refreshing,
                    onRefresh = {
                        refreshing = true
                        syncSignal++
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(if (grid) 3 else 1),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(18.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        items(files, key = { it.id }) { file ->
                            val isSelected = file.id in selected
                            Text(
                                file.name,
                                color = if (isSelected) C.bg else C.ink,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(if (isSelected) C.ink else C.bg)
                                    .combinedClickable(
                                        onClick = {
                                            if (selected.isEmpty()) {
                                                fileSheet = file
                                            } else {
                                                // With a selection active a tap toggles the file in
                                                // or out instead of opening its sheet.
                                                selected = if (isSelected) selected - file.id else selected + file.id
                                            }
                                        },
                                        onLongClick = { selected = selected + file.id },
                                    )
                                    .padding(12.dp),
                            )
                        }
                    }
                }
            }
        }
    }

    if (addSheetOpen) {
        // Each action closes this sheet first, so the picker or dialog it opens is not stacked
        // under it.
        ModalBottomSheet(
            onDismissRequest = { addSheetOpen = false },
            containerColor = C.bg,
            contentColor = C.ink,
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                IconButton(onClick = {
                    addSheetOpen = false
                    pickLauncher.launch(arrayOf("*/*"))
                }) {
                    Icon(Icons.Outlined.UploadFile, null)
                }
                IconButton(onClick = {
                    addSheetOpen = false
                    pickDeviceFolder.launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
                }) {
                    Icon(Icons.Outlined.DriveFolderUpload, stringResource(R.string.mobile_filesBackupDevice))
                }
                IconButton(onClick = {
                    addSheetOpen = false
                    galleryOpen = true
                }) {
                    Icon(Icons.Outlined.PhotoLibrary, null)
                }
                IconButton(onClick = {
                    addSheetOpen = false
                    newFolderOpen = true
                }) {
                    Icon(Icons.Outlined.CreateNewFolder, stringResource(R.string.mobile_filesNewFolder))
                }
            }
        }
    }
    if (galleryOpen) {
        // The picker closes before the target folder is checked, so it goes away even when no
        // folder is known and nothing is uploaded.
        GalleryPicker(
            onPick = { picked ->
                galleryOpen = false
                val workDirId = currentFolderId ?: currentListing?.rootFolderId ?: return@GalleryPicker
                coroutineScope.launch {
                    UploadHelp.uploadFiles(context, picked, workDirId)
                }
            },
            onDismiss = { galleryOpen = false },
        )
    }
    if (transfersOpen) {
        TransfersSheet { transfersOpen = false }
    }
    if (newFolderOpen) {
        NameDialog(stringResource(R.string.mobile_filesNewFolder), "", { newFolderOpen = false }) { name ->
            newFolderOpen = false
            // The new folder is created in the open folder or, failing that, the root; with
            // neither known the dialog just closes.
            val parentId = currentFolderId ?: currentListing?.rootFolderId ?: return@NameDialog
            coroutineScope.launch {
                try {
                    DriveApi.createFolder(context, name, parentId)
                    syncSignal++
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // A failure here sets the shared error, which replaces the listing with the
                    // error and retry view.
                    error = e.message
                }
            }
        }
    }
    // The picker needs the listing for its root id, so it cannot open before a listing has loaded.
    if (folderPickerOpen && currentListing != null) {
        FolderPicker(currentListing.rootFolderId, emptySet(), { folderPickerOpen = false }) { targetId ->
            folderPickerOpen = false
            // The ids are copied before the coroutine starts so later taps on the selection do not
            // change what is moved.
            val ids = selected.toList()
            coroutineScope.launch {
                try {
                    DriveApi.move(context, ids, targetId)
                    // Selection is cleared only after a successful move; on failure it stays so
                    // the user can try again.
                    selected = emptySet()
                    syncSignal++
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    error = e.message
                }
            }
        }
    }
    // The second callback closes the sheet and reloads, used after an action that changed the
    // file.
    fileSheet?.let { file ->
        FileSheet(
            file,
            place == FilesPlace.Bin,
            currentListing?.rootFolderId,
            { fileSheet = null },
            {
                fileSheet = null
                syncSignal++
            },
        )
    }
    // Built the same way as the file sheet, with the bin flag and root id passed in and a reload
    // after a change.
    folderSheet?.let { folder ->
        FolderSheet(
            folder,
            place == FilesPlace.Bin,
            currentListing?.rootFolderId,
            { folderSheet = null },
            {
                folderSheet = null
                syncSignal++
            },
        )
    }
}
