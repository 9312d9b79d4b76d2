/*
 * Provides the vault screen's building blocks: a loading spinner, small readers and writers over
 * Compose state holders, and a folder list shown in a bottom sheet. Every change goes through
 * mutate, which runs the given block on a coroutine scope, then reloads the vault and records when
 * it loaded, and puts any failure message into the error state. A busy flag is checked first, so
 * overlapping changes are not started. show sends a tapped file to the detail, video or
 * image-picker state based on its status and kind. The tools setting is written to both Compose
 * state and SharedPreferences.
 */
package app.renvatia.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.SecureFlagPolicy
import app.renvatia.core.design.R
import app.renvatia.net.AdultApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Centers a progress spinner inside a full-width padded box.
 */
@Composable
internal fun LoadingVault() = Box(
    Modifier
        .fillMaxWidth()
        .padding(S.xl),
    contentAlignment = Alignment.Center,
) { CircularProgressIndicator(color = C.blue) }

internal fun setCurrentFile(state: MutableState<AdultApi.File?>, value: AdultApi.File?) {
    state.value = value
}

private fun currentFile(state: MutableState<AdultApi.File?>): AdultApi.File? = state.value

internal fun setPickedFile(state: MutableState<AdultApi.File?>, value: AdultApi.File?) {
    state.value = value
}

internal fun setGrant(state: MutableState<AdultApi.Grant?>, value: AdultApi.Grant?) {
    state.value = value
}

private fun currentGrant(state: MutableState<AdultApi.Grant?>): AdultApi.Grant? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String?>): String? = state.value

/**
 * The time is stamped only if AdultApi.vault returns without throwing. SystemClock.elapsedRealtime
 * is monotonic, so changes to the wall clock do not affect the stamp.
 */
private suspend fun loadVault(
    context: Context,
    vault: MutableState<AdultApi.Vault?>,
    loadedAt: MutableLongState,
) { setVault(vault, AdultApi.vault(context)); setLoadedAt(loadedAt, SystemClock.elapsedRealtime()) }

internal fun mutate(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    vault: MutableState<AdultApi.Vault?>,
    loadedAt: MutableLongState,
    block: suspend () -> Unit,
) {
    // A call made while the flag reads true is dropped, not queued.
    if (isBusy(busy)) return
    scope.launch {
        setBusy(busy, true); setError(error, null)
        // The vault reloads only after block succeeds, so a failed change leaves the earlier vault
        // in place. Cancellation is rethrown so the coroutine ends as cancelled and is not
        // reported as an error.
        try { block(); loadVault(context, vault, loadedAt) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { setError(error, e.message) }
        finally { setBusy(busy, false) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FolderManager(
    folders: List<AdultApi.Folder>,
    onDismiss: () -> Unit,
    onRename: (AdultApi.Folder, String) -> Unit,
    onSelect: (AdultApi.Folder) -> Unit,
) {
    // Holds the folder whose rename dialog is open. Null means no dialog is shown.
    var selectedFolder by remember { mutableStateOf<AdultApi.Folder?>(null) }
    // SecureFlagPolicy.SecureOn marks the sheet's window secure, so Android blocks screenshots of
    // it and hides it from screen recording.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        properties = ModalBottomSheetProperties(SecureFlagPolicy.SecureOn, true),
        containerColor = C.bg,
        contentColor = C.ink,
    ) {
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = S.lg, vertical = S.sm),
            verticalArrangement = Arrangement.spacedBy(S.xxs),
        ) {
            item(key = "title") { Text(stringResource(R.string.adult_folders), color = C.ink, style = Type.title2, modifier = Modifier.padding(bottom = S.sm)) }
            // Keying rows by folder id lets animateItem animate moves and keeps each row's state
            // tied to its folder when the list changes.
            items(folders, key = AdultApi.Folder::id) { folder ->
                FolderRow(
                    folder = folder,
                    modifier = Modifier.animateItem(),
                    onClick = { onSelect(folder) },
                    onRenameRequest = { selectedFolder = folder },
                )
            }
        }
    }
    // The dialog is drawn outside the sheet whenever a rename is pending. Confirming clears the
    // selection before calling onRename, so the dialog closes before the rename runs.
    selectedFolder?.let { folder ->
        NameDialog(stringResource(R.string.adult_folderName), folder.name, { selectedFolder = null }, { name ->
            selectedFolder = null
            onRename(folder, name)
        })
    }
}

internal fun show(
    files: List<AdultApi.File>,
    detailFile: MutableState<AdultApi.File?>,
    videoFile: MutableState<AdultApi.File?>,
    picker: MutableState<Pair<List<AdultApi.File>, Int>?>,
    file: AdultApi.File,
) {
    when {
        // A trashed or hidden file always opens in detail, whatever its kind.
        file.trashedAt != null || file.hidden -> setDetailFile(detailFile, file)
        file.kind == "video" -> setVideoFile(videoFile, file)
        else -> {
            // Only images go to the picker, and the tapped file alone is used when there are none.
            // For example, with files [video, image A, image B], tapping B gives images [A, B] and
            // index 1.
            val images = files.filter { it.kind == "image" }.ifEmpty { listOf(file) }
            // When the tapped file is not among the images, indexOfFirst gives -1 and the picker
            // starts at the first image.
            val index = images.indexOfFirst { it.id == file.id }.coerceAtLeast(0)
            setPicker(picker, images to index)
        }
    }
}

/**
 * The in-memory flag is updated first so the UI reacts at once. apply() then writes the "tools"
 * key in the background.
 */
private fun setShowToolsSetting(preferences: SharedPreferences, flag: MutableState<Boolean>, value: Boolean) {
    setToolsFlag(flag, value)
    preferences.edit().putBoolean("tools", value).apply()
}
