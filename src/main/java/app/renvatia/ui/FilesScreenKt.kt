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
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
import app.renvatia.work.Uploads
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
    // The body (FilesScreenColumnContent) reads and writes most of these, so they are held as
    // state objects and read here through delegates.
    val paneState = remember { mutableStateOf(FilesPane.Drive) }
    val placeState = remember { mutableStateOf(FilesPlace.Folder) }
    var place by placeState
    // Time of the cached listing shown while the network is unreachable.
    val offlineAtState = remember { mutableStateOf<Long?>(null) }
    var offlineAt by offlineAtState
    val currentFolderIdState = remember { mutableStateOf<String?>(null) }
    var currentFolderId by currentFolderIdState
    // The built-in scope being viewed while place is Scope.
    val scopeKeyState = remember { mutableStateOf<String?>(null) }
    var scopeKey by scopeKeyState
    val queryState = remember { mutableStateOf("") }
    val query by queryState
    var listing by remember { mutableStateOf<DriveApi.Listing?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val refreshingState = remember { mutableStateOf(false) }
    var refreshing by refreshingState
    // Bumped to force the listing to load again.
    val syncSignalState = remember { mutableStateOf(0) }
    var syncSignal by syncSignalState
    // List/grid toggle, persisted in the "files" preferences.
    val gridState = remember {
        // Read once when first composed; the overflow menu writes the toggled value back under the
        // same key.
        mutableStateOf(context.getSharedPreferences("files", Context.MODE_PRIVATE).getBoolean("grid", true))
    }
    var grid by gridState
    val sortState = remember {
        // Any value other than "name" or "size" ends up sorted by date below, so the default here
        // only matters for what is stored.
        mutableStateOf(context.getSharedPreferences("files", Context.MODE_PRIVATE).getString("sort", "date") ?: "date")
    }
    val sort by sortState
    // Ids of the selected files.
    val selectedState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var selected by selectedState
    val fileSheetState = remember { mutableStateOf<DriveApi.File?>(null) }
    var fileSheet by fileSheetState
    val folderSheetState = remember { mutableStateOf<DriveApi.Folder?>(null) }
    var folderSheet by folderSheetState
    val addSheetOpenState = remember { mutableStateOf(false) }
    var addSheetOpen by addSheetOpenState
    var transfersOpen by remember { mutableStateOf(false) }
    val galleryOpenState = remember { mutableStateOf(false) }
    var galleryOpen by galleryOpenState
    val newFolderOpenState = remember { mutableStateOf(false) }
    var newFolderOpen by newFolderOpenState
    val folderPickerOpenState = remember { mutableStateOf(false) }
    var folderPickerOpen by folderPickerOpenState
    // The file shown in a workspace's side pane, and whether that pane is open.
    val inspectedId = remember { mutableStateOf<String?>(null) }
    val sidePreview = remember { mutableStateOf(false) }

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
    LaunchedEffect(place, currentFolderId, scopeKey, query, syncSignal, DataVersionGps.dataVersion()) {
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
                currentFolderId = listing?.current?.parentId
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
            Uploads.enqueue(context, uris, "drive", folderId = workDirId)
        }
    }
    // The tree picker (the add sheet's "Upload folder") hands back the device folder chosen.
    val pickDeviceFolder = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { treeUri ->
        treeUri ?: return@rememberLauncherForActivityResult
        // Same target folder rule as the file picker above.
        val workDirId = currentFolderId ?: listing?.rootFolderId ?: return@rememberLauncherForActivityResult
        coroutineScope.launch {
            // The device folder is made again in Drive under its own name, its files queued.
            uploadTree(context, treeUri, workDirId) {}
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
        headerTrailing = {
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
        headerPill = R.drawable.files_header_light to R.drawable.files_header_dark,
        headerIcon = R.drawable.game_head_files,
    ) {
        // Pull to refresh, the panes (Drive with its chips, search, sort, breadcrumbs and
        // listing; Photos; Albums; Footage), the add button and the selection bar.
        FilesScreenColumnContent(
            coroutineScope, context, refreshingState, syncSignalState, currentListing, tabPlaces, placeTitle, labelAll,
            labelBin, scopePlaces, presentation, files, inspectedId, errorState, offlineAtState, paneState, selectedState,
            galleryOpenState, placeState, scopeKeyState, queryState, sortState, currentFolderIdState, loadingState,
            gridState, folderSheetState, sidePreview, fileSheetState, addSheetOpenState, folderPickerOpenState,
        )(this)
    }

    if (addSheetOpen) {
        // Each action closes this sheet first, so the picker or dialog it opens is not stacked
        // under it.
        ModalBottomSheet(
            onDismissRequest = { addSheetOpen = false },
            containerColor = C.bg,
            contentColor = C.ink,
        ) {
            FilesAddSheetContent(pickLauncher, pickDeviceFolder, addSheetOpenState, galleryOpenState, newFolderOpenState)
        }
    }
    if (galleryOpen) {
        // The picker closes before the target folder is checked, so it goes away even when no
        // folder is known and nothing is uploaded.
        GalleryPicker(
            onPicked = { picked ->
                galleryOpen = false
                val workDirId = currentFolderId ?: currentListing?.rootFolderId ?: return@GalleryPicker
                coroutineScope.launch {
                    Uploads.enqueue(context, picked, "drive", folderId = workDirId)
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
        FolderPicker(stringResource(R.string.mobile_filesMove), emptySet(), { folderPickerOpen = false }) { targetId ->
            folderPickerOpen = false
            // The ids are copied before the coroutine starts so later taps on the selection do not
            // change what is moved.
            val ids = selected.toList()
            coroutineScope.launch {
                try {
                    DriveApi.move(context, targetId, ids, emptyList())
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
            true,
            stringResource(R.string.mobile_filesMove),
            { folderSheet = null },
            {
                folderSheet = null
                syncSignal++
            },
        )
    }
}
