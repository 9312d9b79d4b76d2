/*
 * Lays out the details for one Drive folder: an optional error banner, the folder name, its file
 * and folder counts, and a card holding the folder actions. All state is hoisted. The caller owns
 * the error text and the confirm, rename, move and link flags, and this composable only passes
 * them through to FolderSheetSection.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.DriveApi
import app.renvatia.ui.kit.Banner
import androidx.compose.ui.unit.dp
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SectionCard
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.FolderSheetContent(
    folder: DriveApi.Folder,
    error: MutableState<String?>,
    inBin: Boolean,
    scope: CoroutineScope,
    onChanged: () -> Unit,
    ctx: Context,
    confirm: MutableState<Boolean>,
    renameOpen: MutableState<Boolean>,
    moveOpen: MutableState<Boolean>,
    linkOpen: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(S.sm),
        modifier = Modifier.fillMaxWidth().padding(horizontal = S.md).padding(bottom = S.xl),
    ) {
        // The banner shows only while the shared error state is non-null, so clearing that state
        // removes it on the next recomposition.
        error.value?.let { Banner(it, BannerTone.Danger) }
        MonoText(Mono.files, folder.name, style = Txt.h3, iconSize = 20.dp)
        // Both counts are turned into strings before formatting. For example, 3 files and 2
        // folders appear as the two formatted resources joined by a middle dot.
        Text(
            "${stringResource(R.string.mobile_filesCountFiles, folder.files.toString())} · " +
                stringResource(R.string.mobile_filesCountFolders, folder.folders.toString()),
            style = Txt.sm,
            color = C.muted,
        )

        SectionCard {
            // The arguments are positional, so they must follow FolderSheetSection's own parameter
            // order. That order differs from this function's: inBin and scope come first, and
            // folder and error come later.
            FolderSheetSection(
                inBin, scope, onChanged, ctx, folder, error,
                confirm, renameOpen, moveOpen, linkOpen,
            )
        }
    }
}
