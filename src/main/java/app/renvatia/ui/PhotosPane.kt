/*
 * The Files tab's Photos and Albums panes. The photo pane is the photo library: its head (upload
 * from the phone's gallery, the phone's photo backup card), the timeline of the account's photos
 * and videos (GET /api/photos), a full-screen viewer, and beside it on a wide screen the inspector
 * of the photo tapped; the albums pane lists the albums (GET /api/albums) with their covers, makes
 * new ones and opens one (AlbumScreen).
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.PhotosApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.FullScreenLayer
import app.renvatia.ui.kit.KeepSheet
import app.renvatia.ui.kit.SmallButton
import kotlinx.coroutines.launch

/** The Photos pane: the photo library; [onUpload] opens the gallery picker (uploads wait for the Drive's root). */
@Composable
fun PhotosPane(rootId: String?, onUpload: () -> Unit) {
    val ctx = LocalContext.current
    val workspace = LocalWorkspacePresentation.current
    val photos = remember { mutableStateOf<List<PhotosApi.Photo>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val inspectedId = remember { mutableStateOf<String?>(null) }
    val viewer = remember { mutableStateOf<Int?>(null) }
    val photoSide = remember { mutableStateOf(false) }
    val backupOpen = remember { mutableStateOf(false) }
    val sheet = remember { mutableStateOf<PhotosApi.Photo?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    // The callback given to UploadsDoneEffect bumps reload, which starts the fetch below again.
    UploadsDoneEffect { reload.intValue++ }
    // Refetches when the Drive root changes or reload is bumped. loading drops after the first
    // try, and the error clears only on a successful fetch.
    LaunchedEffect(rootId, reload.intValue) {
        runCatching { PhotosApi.photos(ctx) }.onSuccess { photos.value = it; error.value = null }
            .onFailure { error.value = it.message }
        loading.value = false
    }
    // One gallery body serves both layouts: inside the workspace panels, or on its own.
    val gallery = @Composable {
        Column(Modifier.fillMaxSize()) {
            // The backup card sits above the grid while backupOpen is true. The grid gets the same
            // state, so it can open and close the card.
            if (backupOpen.value) PhotosBackupBox()
            // Upload only calls onUpload once rootId is known; before that, a tap does nothing.
            PhotosGallery(null, workspace, inspectedId, photos, { if (rootId != null) onUpload() }, backupOpen, error, loading,
                selected, photoSide, viewer)
        }
    }
    // With a workspace, the side panel shows the photo whose id equals inspectedId, or null when
    // no photo matches. onSideChange copies the side panel's state into photoSide, which the
    // gallery also gets.
    if (workspace != null) workspace.Panels(
        "files-photos",
        side = { PhotosPaneInspector(photos.value.firstOrNull { it.id == inspectedId.value }, inspectedId, ctx, photos, viewer, sheet) },
        onSideChange = { photoSide.value = it },
        content = gallery,
    ) else gallery()
    viewer.value?.let { start ->
        FullScreenLayer({ viewer.value = null }) {
            // The viewer's menu puts the shown photo into sheet, which opens the details sheet
            // below.
            PhotoViewerContent(photos.value, rememberPagerState(start) { photos.value.size }, { viewer.value = null }, { sheet.value = it }, ctx)
        }
    }
    // The viewer's menu shows the photo's details.
    sheet.value?.let { p ->
        KeepSheet(false, { sheet.value = null }) { PhotosPaneInspector(p, remember { mutableStateOf(p.id) }, ctx, photos, viewer, sheet) }
    }
}

/** The Albums pane: each album with its cover and count; a new album; an album opens on its screen. */
@Composable
fun AlbumsRoot(rootId: String?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val albums = remember { mutableStateOf<List<PhotosApi.Album>?>(null) }
    val covers = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val error = remember { mutableStateOf<String?>(null) }
    val open = remember { mutableStateOf<PhotosApi.Album?>(null) }
    val naming = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    // Albums and photos load in one runCatching, so a failed photos call leaves the new albums in
    // place with the old covers. No successful load clears error.
    LaunchedEffect(rootId, reload.intValue) {
        runCatching {
            albums.value = PhotosApi.albums(ctx)
            // Covers map each photo id to its thumbnail url for the album tiles; this needs the
            // whole library.
            covers.value = PhotosApi.photos(ctx).associate { it.id to it.thumbUrl }
        }.onFailure { error.value = it.message }
    }
    // An open album takes over the whole pane through the early return. Its onChanged bumps
    // reload, so the list is fresh when it closes.
    open.value?.let { a ->
        AlbumScreen(a, { open.value = null }, { reload.intValue++ })
        return
    }
    Column(Modifier.fillMaxSize().padding(S.md), verticalArrangement = Arrangement.spacedBy(S.sm)) {
        error.value?.let { Banner(it, BannerTone.Danger) }
        Row(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.mobile_phAlbums), style = Txt.h3, color = C.ink, modifier = Modifier.weight(1f))
            SmallButton(stringResource(R.string.albums_new), { naming.value = "" })
        }
        // Until albums have loaded (and after a failed first load) only the heading and any error
        // show, with no empty text.
        val list = albums.value ?: return@Column
        if (list.isEmpty()) Text(stringResource(R.string.mobile_emptyNothing), color = C.muted, style = Txt.sm)
        LazyVerticalGrid(GridCells.Adaptive(140.dp), contentPadding = PaddingValues(bottom = S.xl),
            horizontalArrangement = Arrangement.spacedBy(S.sm), verticalArrangement = Arrangement.spacedBy(S.sm)) {
            // AlbumsPaneItem returns a composable that is called here with the grid scope and the
            // index.
            items(list.size, key = { list[it].id }) { i -> AlbumsPaneItem(list, { open.value = it }, covers)(this, i) }
        }
    }
    // naming is null while closed; New sets it to "". Create stays disabled for a blank name and
    // sends the trimmed name. A created album opens at once, and reload refreshes the list behind
    // it.
    naming.value?.let { name ->
        AlertDialog(
            onDismissRequest = { naming.value = null },
            confirmButton = {
                TextButton(onClick = {
                    naming.value = null
                    scope.launch {
                        runCatching { PhotosApi.createAlbum(ctx, name.trim()) }.onSuccess { open.value = it; reload.intValue++ }
                            .onFailure { error.value = it.message }
                    }
                }, enabled = name.isNotBlank()) { Text(stringResource(R.string.mobile_phCreate)) }
            },
            dismissButton = { TextButton(onClick = { naming.value = null }) { Text(stringResource(R.string.common_cancel)) } },
            title = { Text(stringResource(R.string.albums_new)) },
            text = { ThemedTextField(name, { naming.value = it }, singleLine = true, placeholder = { Text(stringResource(R.string.albums_name)) }) },
            containerColor = C.surface,
        )
    }
}
