/*
 * The Files tab's Photos and Albums panes, as far as the Drive's jobs reach them: the photo pane
 * holds the phone's photo backup card and the upload of gallery items (its timeline belongs to the
 * photo library, STORY-12); the albums pane lists the albums (GET /api/albums) with their counts.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.PhotosApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.PrimaryButton

/** The Photos pane: the backup card, and [onUpload] (the gallery picker) for photos from the phone. */
@Composable
fun PhotosPane(rootId: String?, onUpload: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(S.md),
        verticalArrangement = Arrangement.spacedBy(S.md),
    ) {
        BackupCard()
        // Uploads go into the Drive, so they wait for its root.
        if (rootId != null) PrimaryButton(stringResource(R.string.mobile_filesUploadPhotos), onUpload)
    }
}

/** The Albums pane: each album with its photo count. */
@Composable
fun AlbumsRoot(rootId: String?) {
    val ctx = LocalContext.current
    var albums by remember { mutableStateOf<List<PhotosApi.Album>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(rootId) {
        runCatching { PhotosApi.albums(ctx) }.onSuccess { albums = it }.onFailure { error = it.message }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(S.md), verticalArrangement = Arrangement.spacedBy(S.sm)) {
        error?.let { Banner(it, BannerTone.Danger) }
        val list = albums ?: return@Column
        if (list.isEmpty()) Text(stringResource(R.string.mobile_emptyNothing), color = C.muted, style = Txt.sm)
        list.forEach { a -> ListRow(a.title, subtitle = stringResource(R.string.mobile_filesCountFiles, a.count.toString())) }
    }
}
