/*
 * Shows the action menu for one vault file: its title and formatted size, then buttons that either
 * restore it (when trashed or hidden) or open, rename, move, favorite, share and trash it. The
 * caller owns every state holder and passes it in. Each button first sets menuDelegate to null to
 * close the sheet. It then either sets one of the viewer or dialog states to the file so another
 * part of the screen reacts, or runs an AdultApi call through adultVaultMutate with the shared
 * busy, error, vault and load-time states. Only the restore button is disabled while busyDelegate
 * is true.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.net.AdultApi
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton

import kotlinx.coroutines.CoroutineScope

/** Bottom sheet with the actions for a single vault file. */
@Composable
internal fun ColumnScope.AdultVaultSheetContent(
    file: AdultApi.File,
    scope: CoroutineScope,
    context: Context,
    shown: List<AdultApi.File>,
    menuDelegate: MutableState<AdultApi.File?>,
    busyDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    vaultDelegate: MutableState<AdultVaultState>,
    loadedAtDelegate: MutableLongState,
    videoDelegate: MutableState<AdultApi.File?>,
    imagesDelegate: MutableState<AdultViewer?>,
    renameDelegate: MutableState<AdultApi.File?>,
    moveDelegate: MutableState<AdultApi.File?>,
    shareDelegate: MutableState<AdultApi.File?>,
    trashDelegate: MutableState<AdultApi.File?>,
) {
    // Vertical scrolling keeps every button reachable when the sheet is shorter than its content,
    // and spacedBy puts an S.sm gap between children.
    Column(
        modifier = adultTouch(Modifier.fillMaxWidth()).verticalScroll(rememberScrollState()).padding(S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        Text(
            text = file.title,
            style = Txt.h3,
            color = C.ink,
        )
        // The raw size is formatted by vaultSize rather than shown as a number.
        Text(
            text = vaultSize(file.size),
            style = Txt.sm,
            color = C.muted,
        )
        // A file is treated as restorable when it has a trash time or is hidden, and then only the
        // restore action appears. For example, hidden = true with trashedAt = null still shows
        // Restore and none of the other buttons.
        if (file.trashedAt != null || file.hidden) {
            PrimaryButton(
                text = stringResource(R.string.adult_restore),
                onClick = {
                    menuDelegate.value = null
                    adultVaultMutate(scope, busyDelegate, errorDelegate, context, vaultDelegate, loadedAtDelegate) {
                        AdultApi.restore(context, file)
                    }
                },
                enabled = !busyDelegate.value,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // Opening calls no API; it hands the currently shown list, the file and both the video
            // and image viewer states to adultVaultShow.
            PrimaryButton(
                text = stringResource(R.string.adult_open),
                onClick = {
                    menuDelegate.value = null
                    adultVaultShow(shown, menuDelegate, videoDelegate, imagesDelegate, file)
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Rename and move only store the file in their state, so any non-null value there is
            // what brings up the matching dialog elsewhere.
            SecondaryButton(
                text = stringResource(R.string.mobile_filesRename),
                onClick = {
                    menuDelegate.value = null
                    renameDelegate.value = file
                },
                modifier = Modifier.fillMaxWidth(),
            )
            SecondaryButton(
                text = stringResource(R.string.adult_move),
                onClick = {
                    menuDelegate.value = null
                    moveDelegate.value = file
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Favorite goes straight through adultVaultMutate with no dialog, and unlike Restore
            // this button stays enabled while a mutation is busy.
            SecondaryButton(
                text = stringResource(R.string.adult_favorites),
                onClick = {
                    menuDelegate.value = null
                    adultVaultMutate(scope, busyDelegate, errorDelegate, context, vaultDelegate, loadedAtDelegate) {
                        AdultApi.favorite(context, file)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Share is offered only for files the user owns.
            if (file.owned) {
                SecondaryButton(
                    text = stringResource(R.string.adult_share),
                    onClick = {
                        menuDelegate.value = null
                        shareDelegate.value = file
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            TextButton(
                onClick = {
                    menuDelegate.value = null
                    // Own files ask for confirmation first; others are removed right away.
                    if (file.owned) {
                        trashDelegate.value = file
                    } else {
                        // For files not owned, the trash call runs at once through the same mutate
                        // path used by restore and favorite.
                        adultVaultMutate(scope, busyDelegate, errorDelegate, context, vaultDelegate, loadedAtDelegate) {
                            AdultApi.trash(context, file)
                        }
                    }
                },
            ) {
                Text(
                    text = stringResource(R.string.adult_trash),
                    color = C.ink,
                )
            }
        }
        // Adds S.md of space after the last button on top of the column's own padding.
        Spacer(modifier = Modifier.height(S.md))
    }
}
