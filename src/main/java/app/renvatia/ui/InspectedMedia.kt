/*
 * Feeds the inspected file's details into MediaInspector. A null file passes null for every field.
 */
package app.renvatia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.renvatia.net.DriveApi

@Composable
internal fun InspectedMedia(inspected: DriveApi.File?, openFile: MutableState<DriveApi.File?>) {
    MediaInspector(
        fileId = inspected?.id,
        title = inspected?.name,
        subtitle = inspected?.let { humanBytes(it.size) + " · " + (it.ext ?: it.kind) },
        thumbnailUrl = inspected?.thumbUrl,
        onOpen = { openFile.value = inspected },
        onManage = { openFile.value = inspected },
    )
}
