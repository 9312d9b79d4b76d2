/*
 * The photo library's own pieces: the timeline grid of photos by month, the player of a library
 * video in the viewer, and one album's screen (its photos, cover, who sees it, adding and removing
 * photos, deleting it).
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.PhotosApi
import app.renvatia.player.VideoSource
import app.renvatia.ui.kit.FullScreenLayer
import app.renvatia.ui.kit.SmallButton
import kotlinx.coroutines.launch

/** [photos] in a grid under month headings, newest first; a tap opens ([onOpen]) or selects. */
@Composable
fun PhotosTimeline(photos: List<PhotosApi.Photo>, selected: Set<String>, onSelect: (String) -> Unit, onOpen: (Int) -> Unit) {
    // Groups by the first seven characters of takenAt, or of createdAt when takenAt is null;
    // groupBy keeps keys in the order they first occur, so the month headings follow the order of
    // [photos] as given, with no sorting here.
    val months = photos.groupBy { (it.takenAt ?: it.createdAt).take(7) }
    LazyVerticalGrid(
        GridCells.Adaptive(104.dp), Modifier.fillMaxSize().testTag("photo-timeline"), contentPadding = PaddingValues(S.md),
        horizontalArrangement = Arrangement.spacedBy(3.dp), verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Each month adds one heading item that spans the whole row, then its photos. The "m:"
        // prefix keeps heading keys apart from photo ids, since every key in the grid must be
        // unique.
        months.forEach { (month, list) ->
            item(key = "m:$month", span = { GridItemSpan(maxLineSpan) }) {
                Text(monthLabel(month), style = Txt.h3, color = C.ink, modifier = Modifier.padding(top = S.sm))
            }
            // The cell gets the month's own list with index i into it, plus the whole [photos]
            // list. The select callback turns the photo into its id. The add dialog in AlbumScreen
            // treats the Int given to onOpen as an index into the list it passed as photos.
            items(list.size, key = { list[it].id }) { i -> PhotosTimelineGridItem(i, list, selected, { onSelect(it.id) }, onOpen, photos) }
        }
    }
}

/** A library video in the viewer: it plays while [active], and shows its picture ([thumb]) otherwise. */
@Composable
fun ReelVideoPlayer(url: String, thumb: String?, fill: Boolean, active: Boolean) {
    Box(Modifier.fillMaxSize()) {
        // Only an active page builds a player, keyed "reel:" plus the url. When [fill] is false
        // the player gets a plain Modifier and keeps its own size.
        if (active) RenvaTiaVideo(VideoSource("reel:$url", url), if (fill) Modifier.fillMaxSize() else Modifier)
        else RemoteThumb(thumb, Modifier.fillMaxSize(), ContentScale.Fit)
    }
}

/**
 * One album: its photos (a tap opens one), and its own actions: who sees it, adding photos from the
 * library, the selected photo as its cover, removing the selected photos, deleting the album.
 */
@Composable
fun AlbumScreen(album: PhotosApi.Album, onBack: () -> Unit, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val photos = remember { mutableStateOf<List<PhotosApi.Photo>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val viewer = remember { mutableStateOf<Int?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val visibility = remember { mutableStateOf(album.visibility) }
    val adding = remember { mutableStateOf<List<PhotosApi.Photo>?>(null) }
    val deleting = remember { mutableStateOf(false) }
    // Keyed on the reload counter, so each change() refetches the album. loading is cleared after
    // the first try whether it worked or failed, and a later reload keeps the old photos on screen
    // until new ones arrive.
    LaunchedEffect(reload.intValue) {
        runCatching { PhotosApi.photos(ctx, album.id) }.onSuccess { photos.value = it; error.value = null }
            .onFailure { error.value = it.message }
        loading.value = false
    }
    /** Runs an album change, then reloads; a failure shows instead. */
    fun change(block: suspend () -> Unit) = scope.launch {
        runCatching { block() }.onSuccess { selected.value = emptySet(); reload.intValue++; onChanged() }
            .onFailure { error.value = it.message }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.xs), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
            SmallButton("✕", onBack)
            Text(album.title, style = Txt.h3, color = C.ink, modifier = Modifier.weight(1f).padding(top = S.xs))
            // The label shows the current visibility, and a tap moves to the next one in
            // VISIBILITIES, wrapping round.
            SmallButton(stringResource(R.string.albums_shownTo, visibility.value), {
                // Worked example: "public" is at index 2, (2 + 1) % 3 = 0, giving "private". A
                // value not in the list gives indexOf -1, then 0, which is also "private".
                val next = VISIBILITIES[(VISIBILITIES.indexOf(visibility.value) + 1) % VISIBILITIES.size]
                // The local visibility changes only after updateAlbum returns, because it runs
                // inside the change block; a failed update leaves the chip as it was.
                change { PhotosApi.updateAlbum(ctx, album.id, visibility = next); visibility.value = next }
            })
            // Loads the whole library, with no album id, and opens the add dialog by making adding
            // non-null. A failed load shows an error and opens no dialog.
            SmallButton(stringResource(R.string.albums_addPhotos), { scope.launch { runCatching { PhotosApi.photos(ctx) }.onSuccess { adding.value = it }.onFailure { error.value = it.message } } })
            SmallButton(stringResource(R.string.common_delete), { deleting.value = true }, danger = true)
        }
        // The selection row appears only while something is selected. Set cover is offered only
        // when exactly one photo is selected, and single() needs exactly one.
        if (selected.value.isNotEmpty()) Row(Modifier.padding(horizontal = S.md), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
            if (selected.value.size == 1) SmallButton(stringResource(R.string.albums_setCover), {
                change { PhotosApi.updateAlbum(ctx, album.id, coverFileId = selected.value.single()) }
            })
            SmallButton(stringResource(R.string.common_remove), { change { PhotosApi.removeFromAlbum(ctx, album.id, selected.value.toList()) } })
        }
        // The grid gets the album id and no workspace. The upload callback does nothing, and the
        // states for the inspected id, the backup box and the side flag are fresh ones this screen
        // never reads.
        PhotosGallery(album.id, null, remember { mutableStateOf(null) }, photos, {}, remember { mutableStateOf(false) },
            error, loading, selected, remember { mutableStateOf(false) }, viewer)
    }
    viewer.value?.let { start ->
        FullScreenLayer({ viewer.value = null }) {
            // The pager opens at the tapped index and reads its page count from the current list.
            // The viewer's menu callback does nothing here.
            PhotoViewerContent(photos.value, rememberPagerState(start) { photos.value.size },
                { viewer.value = null }, {}, ctx)
        }
    }
    // picked is remembered inside this branch, so it is forgotten when adding turns null, and each
    // opening of the dialog starts with nothing picked.
    adding.value?.let { library ->
        val picked = remember { mutableStateOf<Set<String>>(emptySet()) }
        AlertDialog(
            onDismissRequest = { adding.value = null },
            confirmButton = {
                TextButton(onClick = { adding.value = null; change { PhotosApi.addToAlbum(ctx, album.id, picked.value.toList()) } },
                    enabled = picked.value.isNotEmpty()) { Text(stringResource(R.string.common_add)) }
            },
            dismissButton = { TextButton(onClick = { adding.value = null }) { Text(stringResource(R.string.common_cancel)) } },
            title = { Text(stringResource(R.string.albums_addPhotos)) },
            text = {
                Box(Modifier.height(360.dp)) {
                    // Select and open both toggle the tapped id in picked, so a tap in this picker
                    // never opens the viewer. An index outside the library is ignored.
                    PhotosTimeline(library, picked.value, { id -> picked.value = if (id in picked.value) picked.value - id else picked.value + id },
                        { i -> library.getOrNull(i)?.id?.let { id -> picked.value = if (id in picked.value) picked.value - id else picked.value + id } })
                }
            },
            containerColor = C.surface,
        )
    }
    // Confirming closes the dialog, then deletes. On success onChanged runs before onBack, so the
    // albums list reloads as this screen closes; on failure the screen stays and shows the error.
    if (deleting.value) ConfirmDialog(
        album.title, stringResource(R.string.albums_deleteAsk, album.title), stringResource(R.string.common_delete), true,
        { deleting.value = false; scope.launch { runCatching { PhotosApi.deleteAlbum(ctx, album.id) }.onSuccess { onChanged(); onBack() }.onFailure { error.value = it.message } } },
        { deleting.value = false },
    )
}

/** Who can see an album, in the order a tap on its chip goes through them. */
private val VISIBILITIES = listOf("private", "friends", "public")
