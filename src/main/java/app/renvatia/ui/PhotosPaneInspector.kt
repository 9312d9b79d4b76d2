/*
 * Maps the inspected photo onto MediaInspector's id, title, a "size · day" subtitle (taken time,
 * else creation time) and thumbnail cover. Every field is null when nothing is inspected.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.runtime.Composable
import app.renvatia.net.LocalDay
import app.renvatia.net.PhotosApi

@Composable
fun PhotosPaneInspector(
    inspected: PhotosApi.Photo?,
    inspectedId: androidx.compose.runtime.MutableState<String?>,
    ctx: Context,
    photos: androidx.compose.runtime.MutableState<List<PhotosApi.Photo>>,
    viewer: androidx.compose.runtime.MutableState<Int?>,
    sheet: androidx.compose.runtime.MutableState<PhotosApi.Photo?>,
) {
    MediaInspector(
        fileId   = inspected?.id,
        title    = inspected?.name,
        subtitle = inspected?.let { "${humanBytes(it.size)} · ${LocalDay.of(ctx, it.takenAt ?: it.createdAt)}" },
        thumbnailUrl = inspected?.thumbUrl,
        onOpen   = { val idx = photos.value.indexOfFirst { it.id == inspectedId.value }; viewer.value = if (idx >= 0) idx else null },
        onManage = { sheet.value = inspected },
    )
}
