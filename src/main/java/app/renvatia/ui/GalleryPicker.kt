/*
 * Shows a bottom-sheet media picker that asks for media permissions, then lists device photos and
 * clips from MediaOriginal in a paged three-column grid with optional type and folder filters.
 * GalleryPicker holds the permission state, the selected id set and a cache map of clicked items,
 * and passes them down to GalleryGrid. GalleryGrid holds the filters, the loaded page list and the
 * paging effect. Toggling a thumbnail stores the item in the shared map before flipping its id, so
 * the footer can still resolve and total that item after a filter change drops it from the list.
 * Thumbnails decode on the IO dispatcher, and humanBytes formats the footer's total size.
 */
package app.renvatia.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.media.MediaOriginal
import app.renvatia.ui.kit.ChipBar
import app.renvatia.ui.kit.KeepSheet
import app.renvatia.ui.kit.PrimaryButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The grid that lives inside the picker sheet: filter chips (All/Photos/Clips), optional
 * folder chips, a 3-column grid of thumbnails, lazy paging on scroll, multi-select,
 * and a footer with the selection count + total size.
 *
 * The [GalleryPicker] sheet wraps it. A non-null [filter] locks the picker to one type
 * and hides the type chips.
 */
@Composable
internal fun GalleryGrid(
    filter: Boolean?,
    selected: Set<Long>,
    onToggle: (Long) -> Unit,
    items: MutableMap<Long, MediaOriginal.Item>,
    onPicked: (List<Uri>) -> Unit,
) {
    val ctx = LocalContext.current
    // Seeded from filter, so a locked picker starts on that type; null means all media, false
    // photos and true clips, matching the chip mapping below.
    var type by rememberSaveable { mutableStateOf(filter) }
    var bucket by rememberSaveable { mutableStateOf<String?>(null) }
    var list by remember { mutableStateOf<List<MediaOriginal.Item>>(emptyList()) }
    var exhausted by remember { mutableStateOf(false) }
    var buckets by remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }
    val grid = rememberLazyGridState()
    LaunchedEffect(Unit) { buckets = withContext(Dispatchers.IO) { MediaOriginal.buckets(ctx) } }
    // A filter or folder change first clears the list and exhausted, so the old page never shows
    // under the new filter, then loads the first 120 items from offset 0. A page shorter than 120
    // means nothing is left: 45 results mark the list exhausted and stop paging.
    LaunchedEffect(type, bucket) {
        list = emptyList(); exhausted = false
        list = withContext(Dispatchers.IO) { MediaOriginal.gallery(ctx, 0, 120, type, bucket) }
        exhausted = list.size < 120
    }
    // Keyed on the grid state only, so one collector lives for the whole composition; it reads
    // list, type, bucket and exhausted as state, so it always sees their current values. When the
    // last visible index comes within 12 of the end, such as index 108 of 120, it fetches the next
    // 120 from offset list.size and appends them; an empty page marks the end.
    LaunchedEffect(grid) {
        snapshotFlow { grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.collect { idx ->
            if (idx != null && idx >= list.size - 12 && !exhausted) {
                val t = type; val b = bucket; val from = list.size
                val more = withContext(Dispatchers.IO) { MediaOriginal.gallery(ctx, from, 120, t, b) }
                if (t != type || b != bucket || from != list.size) return@collect
                if (more.isEmpty()) exhausted = true else list = list + more
            }
        }
    }
    val allLabel = stringResource(R.string.mobile_filesAll)
    val photosLabel = stringResource(R.string.mobile_filesPhotos)
    val clipsLabel = stringResource(R.string.mobile_filesClips)

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = S.md),
            horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.mobile_filesGallery), color = C.ink, style = Txt.h3,
                modifier = Modifier.weight(1f))
            // Type filter chips (only when not pre-locked).
            if (filter == null) {
                val labels = listOf(allLabel, photosLabel, clipsLabel)
                // The selection is matched by label text, so the three labels must stay distinct
                // for the mapping back to type to work.
                val sel = when (type) {
                    false -> labels[1]; true -> labels[2]; else -> labels[0]
                }
                ChipBar(labels, sel, {
                    type = when (it) {
                        labels[1] -> false
                        labels[2] -> true
                        else -> null
                    }
                })
            }
        }
        // Folder filter chips (only when there are any).
        if (buckets.isNotEmpty()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = S.md, vertical = S.xs)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(S.xs),
            ) {
                Chip(stringResource(R.string.mobile_filesAll), bucket == null) { bucket = null }
                // Only the first 12 folders get chips, each showing its name and count; the
                // selected chip is found by comparing names.
                buckets.take(12).forEach { (n, c) -> Chip("$n · $c", bucket == n) { bucket = n } }
            }
        }

        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            state = grid,
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = S.xs, vertical = S.xs),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Keying by item id lets thumbnails keep their loaded bitmap and position when pages
            // are appended.
            itemsIndexed(list, key = { _, item -> item.id }) { _, item ->
                Thumbnail(
                    item,
                    Modifier
                        .alpha(if (item.id in selected) 0.5f else 1f)
                        .clickable {
                            // Remember the item so the footer can resolve it after the list changes.
                            items[item.id] = item
                            onToggle(item.id)
                        }
                        .testTag("gallery-item"),
                )
            }
        }
        // Footer: count + total size + upload.
        val spec = list.associateBy { it.id }
        // Each selected id resolves first from the click cache, then from the current list. Ids
        // found in neither are dropped, so the count, size and upload list include only resolvable
        // items, newest takenMs first.
        val picked = selected.mapNotNull { items[it] ?: spec[it] }.sortedByDescending { it.takenMs }
        val totalBytes = picked.sumOf { it.size }
        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(S.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            Text(
                stringResource(R.string.mobile_filesSelected, picked.size.toString(), humanBytes(totalBytes)),
                color = C.muted, style = Txt.sm, modifier = Modifier.weight(1f),
            )
            // Hands back only the uris, in the same newest-first order as the footer; the button
            // stays disabled while no selection resolves.
            PrimaryButton(stringResource(R.string.mobile_filesUpload, picked.size.toString()), {
                onPicked(picked.map { it.uri })
            }, enabled = picked.isNotEmpty())
        }
    }
}

/**
 * The "Select from gallery" picker sheet — multi-select grid over the device's
 * media. [onDismiss] cancels, [onPicked] returns the selected items.
 */
@Composable
fun GalleryPicker(
    filter: Boolean? = null,
    onPicked: (List<Uri>) -> Unit,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // Track permission state so the picker re-renders on a successful grant.
    val granted = remember { mutableStateOf(MediaOriginal.hasPermissions(ctx)) }
    val asked = remember { mutableStateOf(false) }
    // Bumped after each permission dialog and used as a key below, so the grid is rebuilt from
    // scratch and reruns its loading effects with the new grant.
    val ready = remember { mutableStateOf(0) }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The system dialog has closed. Re-render so the grid picks up the new grant.
        asked.value = true
        granted.value = MediaOriginal.hasPermissions(ctx)
        ready.value++
    }
    // Runs once when the picker enters composition and asks only when permissions are missing; the
    // launcher callback then rechecks them.
    LaunchedEffect(Unit) { if (!granted.value) launcher.launch(MediaOriginal.permissions()) }

    // RememberSaveable on a custom Saver keeps the selected set across config changes.
    val selected = rememberSaveable(stateSaver = PickedIds) { mutableStateOf<Set<Long>>(emptySet()) }
    // Plain remember, so after a config change this cache is empty and the footer can only resolve
    // selected ids still present in the loaded list.
    val gridItems = remember { mutableMapOf<Long, MediaOriginal.Item>() }

    // Passes whether anything is selected; the grid is composed only once permissions are granted.
    KeepSheet(selected.value.isNotEmpty(), onDismiss, true) {
        if (granted.value) {
            key(ready.value) {
                GalleryGrid(
                    filter = filter,
                    selected = selected.value,
                    onToggle = { id -> selected.value = if (id in selected.value) selected.value - id else selected.value + id },
                    items = gridItems,
                    onPicked = onPicked,
                )
            }
        }
    }
}

@Composable
internal fun Thumbnail(item: MediaOriginal.Item, modifier: Modifier) {
    val ctx = LocalContext.current
    // Remembered per id, so a cell reused for a different item starts blank rather than showing
    // the previous bitmap.
    val bmp = remember(item.id) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(item.id) {
        bmp.value = withContext(Dispatchers.IO) { MediaOriginal.thumbnail(ctx, item) }
    }
    // Nothing is drawn while the bitmap is null, whether it is still loading or the load gave
    // null, so the cell shows only the grid spacing.
    bmp.value?.let { b ->
        Image(
            bitmap = b.asImageBitmap(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = modifier,
        )
    }
}

/**
 * Picks the largest binary unit the value reaches, dividing by 1024, 1048576 or 1073741824; only
 * GB keeps one decimal. For example, 1,500,000 bytes passes the 1 shl 20 test and gives 1.43,
 * printed as "1 MB", while 1023 stays "1023 B". format uses the default locale, so the decimal
 * separator can vary.
 */
fun humanBytes(b: Long): String = when {
    b >= 1 shl 30 -> "%.1f GB".format(b / (1 shl 30).toDouble())
    b >= 1 shl 20 -> "%.0f MB".format(b / (1 shl 20).toDouble())
    b >= 1 shl 10 -> "%.0f KB".format(b / (1 shl 10).toDouble())
    else -> "$b B"
}

/** Saves the selected ids as a LongArray. */
private val PickedIds: Saver<Set<Long>, LongArray> = Saver(
    save = { it.toLongArray() },
    restore = { arr -> when (arr.size) { 0 -> emptySet(); 1 -> setOf(arr[0]); else -> arr.toSet() } },
)
