/*
 * Renders a folder as a grid card showing its file and folder counts. A tap enters the folder
 * through the three caller-owned states, and a long press selects it for actions.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.DriveApi
import app.renvatia.ui.kit.ListRow

@Composable
internal fun LazyGridItemScope.FolderGridItem(
    item: DriveApi.Folder,
    openFolder: MutableState<DriveApi.Folder?>,
    place: MutableState<FilesPlace>,
    folderId: MutableState<String?>,
) {
    ListRow(
        title = item.name,
        leading = {},
        subtitle = stringResource(R.string.mobile_filesCountFiles, item.files.toString()) + " · " +
            stringResource(R.string.mobile_filesCountFolders, item.folders.toString()),
        modifier = Modifier
            .clip(Radii.lg)
            .background(C.surface, RectangleShape)
            .border(1.dp, C.border, Radii.lg)
            .combinedClickable(
                onLongClick = { openFolder.value = item },
                onClick = {
                    place.value = FilesPlace.Folder
                    openFolder.value = null
                    folderId.value = item.id
                },
            ),
    )
}
