/*
 * Shows the upload and new-folder options of the add sheet. The caller owns the launchers and
 * flags, and this code only writes to them: two rows set a boolean so the caller can open another
 * sheet, and two rows start a system picker whose results go to the caller's launcher callback.
 */
package app.renvatia.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.ui.kit.ListRow

// Content of the "add" bottom sheet: each row closes the sheet before starting its action.
@Composable
fun FilesAddSheetContent(
    pickDocs: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    pickTree: ManagedActivityResultLauncher<Uri?, Uri?>,
    addOpen: MutableState<Boolean>,
    galleryOpen: MutableState<Boolean>,
    newFolderOpen: MutableState<Boolean>,
) = Column(Modifier.padding(bottom = S.xl)) {
            // Photos go through a separate gallery sheet rather than a launcher, so they are shown
            // only when the caller reacts to galleryOpen becoming true.
            ListRow(stringResource(R.string.mobile_filesUploadPhotos), subtitle = stringResource(R.string.mobile_filesWithLocation), onClick = { addOpen.value = false; galleryOpen.value = true })
            ListRow(stringResource(R.string.mobile_filesUploadFiles), onClick = { addOpen.value = false; pickDocs.launch(arrayOf("*/*")) })
            // A null start location leaves the tree picker's first folder to the system.
            ListRow(stringResource(R.string.mobile_filesUploadFolder), onClick = { addOpen.value = false; pickTree.launch(null) })
            ListRow(stringResource(R.string.mobile_filesNewFolder), onClick = { addOpen.value = false; newFolderOpen.value = true })
        }
