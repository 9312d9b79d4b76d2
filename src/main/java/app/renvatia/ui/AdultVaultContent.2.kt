/*
 * Builds the sheet for moving a file as a scrollable column with a root button, one button per
 * folder in the current vault, and a new-folder button. Each button first clears the move state
 * that holds the file. It then either hands the move to mutate, along with the shared scope, busy,
 * error, context, vault and loadedAt states, or raises the createFolder flag. The caller owns all
 * of these states and passes them in, so the class keeps no state of its own.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.AdultApi
import app.renvatia.ui.kit.SecondaryButton
import kotlinx.coroutines.CoroutineScope

/** Bottom sheet content for moving a file to the root or into one of the vault's folders. */
private class AdultVaultMoveContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val file: AdultApi.File,
    private val move: MutableState<AdultApi.File?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val vault: MutableState<AdultApi.Vault?>,
    private val loadedAt: MutableLongState,
    private val createFolder: MutableState<Boolean>,
) {
    /**
     * Declared as a ColumnScope extension, so callers must invoke it from inside a ColumnScope.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier
                .fillMaxWidth()
                .adultTouch()
                .verticalScroll(rememberScrollState())
                .padding(S.md),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            Text(stringResource(R.string.adult_move), style = Txt.h3, color = C.ink)
            SecondaryButton(stringResource(R.string.adult_root), {
                // Clearing the move state does not lose the target, because the file to act on is
                // still held in the file field.
                move.value = null
                mutate(scope, busy, error, context, vault, loadedAt) {
                    moveFileToRoot(context, file)
                }
            }, modifier = Modifier.fillMaxWidth())
            // A null vault or a null folder list produces no folder buttons, which leaves only the
            // root and new-folder buttons.
            for (folder in vault.value?.folders.orEmpty()) {
                SecondaryButton(folder.name, {
                    move.value = null
                    // Each lambda captures its own loop folder, so every button moves the file
                    // into the folder whose name it shows.
                    mutate(scope, busy, error, context, vault, loadedAt) {
                        moveFileToFolder(context, file, folder)
                    }
                }, modifier = Modifier.fillMaxWidth())
            }
            SecondaryButton(stringResource(R.string.adult_newFolder), {
                move.value = null
                // No request is made here; creating the folder is left to whatever observes this
                // flag.
                createFolder.value = true
            }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(S.md))
        }
    }
}
