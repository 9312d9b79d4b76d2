/*
 * Lets the user walk a folder tree held in a shared listing and choose a destination id. Every
 * navigation, by breadcrumb or by section row, only writes atState; nothing here loads data, so
 * the shown folder changes only when listingState is replaced.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.DriveApi
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SectionCard

/** Folder picker: breadcrumbs jump to a folder, the "Move here" button picks the
 *  currently shown folder, or [rootId] when the listing has no current folder. */
@Composable
fun FolderPicker2(
    rootId: String,
    exclude: Set<String>,
    onPick: (String) -> Unit,
    listingState: MutableState<DriveApi.Listing?>,
    atState: MutableState<String?>,
) {
    // The delegated read subscribes this composable to listingState, so a new listing recomposes
    // the whole picker.
    val listing by listingState
    Column(
        Modifier.fillMaxWidth().padding(horizontal = S.md).padding(bottom = S.xl),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        // The horizontal scroll keeps a long breadcrumb trail on one line.
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The crumb at index 0 acts as the root and resets atState to null rather than to its
            // id. For example, with the trail [root, A, B], tapping root gives null and tapping A
            // gives A's id.
            listing?.breadcrumbs?.forEachIndexed { i, f ->
                Text(
                    if (i == 0) stringResource(R.string.mobile_filesMy) else f.name,
                    style = Txt.sm,
                    color = C.blueText,
                    modifier = Modifier
                        .clickable { atState.value = if (i == 0) null else f.id }
                        .padding(vertical = S.xs),
                )
                // With three crumbs lastIndex is 2, so separators follow indices 0 and 1 only.
                if (i != (listing?.breadcrumbs?.lastIndex ?: 0)) {
                    Text(" › ", style = Txt.sm, color = C.muted)
                }
            }
        }
        SectionCard {
            // The exclude set is passed to the section with the listing, and a selected row's id
            // becomes the new atState.
            folderPickerSection(listing, exclude) { atState.value = it }
        }
        // The button stays disabled while the listing is null, so the rootId fallback applies only
        // to a loaded listing with no current folder.
        PrimaryButton(
            stringResource(R.string.mobile_filesMoveHere),
            { onPick(listing?.current?.id ?: rootId) },
            enabled = listing != null,
        )
    }
}
