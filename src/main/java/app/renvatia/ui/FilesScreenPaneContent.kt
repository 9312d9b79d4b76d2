/*
 * Draws the Files root body. From top to bottom it shows an error banner, an offline banner, the
 * transfer tray and a segmented pane switch, then the content of the chosen pane. The Drive pane
 * also stacks a place chip bar, a search field with a sort chip, breadcrumbs and the file list.
 * When a workspace is given, the list is shown inside Panels with a detail pane. Every piece of
 * state comes in as a MutableState from the caller, and this composable only writes to it from
 * click handlers and from one effect.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.DriveApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.ChipBar
import app.renvatia.ui.kit.Segmented
import java.text.DateFormat
import java.util.Date

/**
 * Files root body inside the pull-to-refresh box: banners, transfer tray, pane tabs and the
 * content of the selected pane.
 */
@Composable
internal fun BoxScope.FilesScreenPaneContent(
    listing: DriveApi.Listing?,
    chips: List<String>,
    chip: String,
    myFiles: String,
    binLabel: String,
    scopeLabels: LinkedHashMap<String, String>,
    workspace: WorkspacePresentation?,
    files: List<DriveApi.File>,
    inspectedId: MutableState<String?>,
    error: MutableState<String?>,
    offlineAt: MutableState<Long?>,
    pane: MutableState<FilesPane>,
    selected: MutableState<Set<String>>,
    galleryOpen: MutableState<Boolean>,
    place: MutableState<FilesPlace>,
    scopeKey: MutableState<String?>,
    ctx: Context,
    query: MutableState<String>,
    sort: MutableState<String>,
    folderId: MutableState<String?>,
    loading: MutableState<Boolean>,
    grid: MutableState<Boolean>,
    openFolder: MutableState<DriveApi.Folder?>,
    sidePreview: MutableState<Boolean>,
    openFile: MutableState<DriveApi.File?>,
) {
    Column(Modifier.fillMaxSize()) {
        if (error.value != null) {
            // The non-null assertion relies on the check on the line above, and the value is read
            // a second time here.
            Banner(error.value!!, BannerTone.Danger)
        }
        // offlineAt holds epoch milliseconds. It is formatted as a short time in the default
        // locale and inserted into the localized offline message.
        offlineAt.value?.let { at ->
            Banner(
                stringResource(R.string.mobile_phOffline, DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(at))),
                BannerTone.Warn,
            )
        }
        TransferTray()
        // linkedMapOf keeps insertion order, so the segments always read Drive, Photos, Albums,
        // Footage. Labels are also mapped back to panes, so if two labels were equal, the first
        // matching pane would win.
        val paneLabels = linkedMapOf(
            FilesPane.Drive to stringResource(R.string.nav_files),
            FilesPane.Photos to stringResource(R.string.mobile_phPhotos),
            FilesPane.Albums to stringResource(R.string.mobile_phAlbums),
            FilesPane.Footage to stringResource(R.string.footage_tab),
        )
        // The !! lookup requires pane.value to be one of the four keys above.
        Segmented(
            paneLabels.values.toList(),
            paneLabels[pane.value]!!,
            { label ->
                pane.value = paneLabels.entries.first { it.value == label }.key
                // Clearing the selection on every pane switch stops ids selected in one pane from
                // carrying over to another.
                selected.value = emptySet()
            },
            Modifier.padding(horizontal = S.md, vertical = S.xs),
        )
        // Drive, and any pane value not matched here, falls through to the else branch.
        when (pane.value) {
            // rootFolderId is null while no listing has loaded yet.
            FilesPane.Photos -> PhotosPane(listing?.rootFolderId, { galleryOpen.value = true })
            FilesPane.Albums -> AlbumsRoot(listing?.rootFolderId)
            FilesPane.Footage -> FootagePane()
            else -> {
                // Chip labels map to My Files, the bin, or a scope key via scopeLabels.
                ChipBar(chips, chip, { c ->
                    when (c) {
                        // Going back to My Files drops the scope key. Choosing the bin leaves
                        // scopeKey as it was.
                        myFiles -> { place.value = FilesPlace.Folder; scopeKey.value = null }
                        binLabel -> { place.value = FilesPlace.Bin }
                        else -> {
                            place.value = FilesPlace.Scope
                            // myFiles is tested first, then binLabel, then this lookup. Any other
                            // chip text must be a value in scopeLabels, or first() throws
                            // NoSuchElementException.
                            scopeKey.value = scopeLabels.entries.first { it.value == c }.key
                        }
                    }
                }, Modifier.padding(horizontal = S.md).horizontalScroll(rememberScrollState()))
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.xs),
                    horizontalArrangement = Arrangement.spacedBy(S.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SearchField(query.value, { query.value = it }, stringResource(R.string.mobile_filesSearch), Modifier.weight(1f))
                    val sortLabels = mapOf(
                        "date" to stringResource(R.string.mobile_filesSortDate),
                        "name" to stringResource(R.string.mobile_filesSortName),
                        "size" to stringResource(R.string.mobile_filesSortSize),
                    )
                    // Cycle date -> name -> size -> date and remember the choice.
                    Chip(sortLabels[sort.value] ?: sort.value, false) {
                        // For example, "date" becomes "name" and "size" becomes "date", and any
                        // unknown value also resets to "date". The chip label falls back to the
                        // raw key when it has no mapped string.
                        sort.value = when (sort.value) {
                            "date" -> "name"
                            "name" -> "size"
                            else -> "date"
                        }
                        // The new key is saved under "sort" in the private "files" preferences,
                        // and apply() commits it asynchronously.
                        ctx.getSharedPreferences("files", Context.MODE_PRIVATE).edit().putString("sort", sort.value).apply()
                    }
                }
                // Breadcrumbs appear only in the Folder place, and only once a listing with a
                // non-empty trail exists.
                if (place.value == FilesPlace.Folder && listing != null && listing.breadcrumbs.isNotEmpty()) {
                    Row(
                        Modifier.padding(horizontal = S.md).horizontalScroll(rememberScrollState()),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        listing.breadcrumbs.forEachIndexed { i, c ->
                            val last = i == listing.breadcrumbs.lastIndex
                            // The first crumb always shows the My Files label and sets folderId to
                            // null rather than its own id. The last crumb is the current folder,
                            // so it is drawn in ink and cannot be clicked.
                            Text(
                                if (i == 0) myFiles else c.name,
                                Modifier
                                    .clickable(enabled = !last) { folderId.value = if (i == 0) null else c.id }
                                    .padding(vertical = S.xs),
                                color = if (last) C.ink else C.blueText,
                                style = Txt.sm,
                            )
                            // A separator follows every crumb except the last.
                            if (!last) Text(" › ", color = C.muted, style = Txt.sm)
                        }
                    }
                }
                // The list is wrapped in a lambda so the same content can go to Panels as listPane
                // or be called directly.
                val fileContent: @Composable () -> Unit = {
                    FileContent(
                        listing,
                        files,
                        workspace,
                        inspectedId,
                        loading,
                        place,
                        grid,
                        openFolder,
                        folderId,
                        selected,
                        sidePreview,
                        openFile,
                    )()
                }
                if (workspace != null) {
                    // The effect reruns when side preview toggles or when the first file's id
                    // changes. For files [a, b] with preview on and nothing inspected, it sets
                    // inspectedId to a. An existing inspection is left alone, and an empty list
                    // keeps it null.
                    LaunchedEffect(sidePreview.value, files.firstOrNull()?.id) {
                        if (sidePreview.value && inspectedId.value == null) {
                            inspectedId.value = files.firstOrNull()?.id
                        }
                    }
                    // detailFile is null when the inspected id is not among the current files.
                    val detailFile = files.firstOrNull { it.id == inspectedId.value }
                    // Folders of the current listing become start-pane destinations.
                    val starters = listing?.folders.orEmpty().map { f ->
                        WorkspaceDestination(
                            key = f.id,
                            title = f.name,
                            icon = Ink.folder,
                            onSelect = {
                                folderId.value = f.id
                                place.value = FilesPlace.Folder
                                selected.value = emptySet()
                                inspectedId.value = null
                            },
                        )
                    }
                    // The weight lets the panels fill the height left under the controls, and
                    // onSidePreviewChange writes the panel's preview toggle back into sidePreview.
                    workspace.Panels(
                        "drive",
                        Modifier.weight(1f, fill = true),
                        starters,
                        { InspectedMedia(detailFile, openFile) },
                        onSideChange = { sidePreview.value = it },
                        content = fileContent,
                    )
                } else {
                    // Without a workspace the list is drawn alone, and no file is inspected
                    // automatically.
                    fileContent()
                }
            }
        }
    }
}
