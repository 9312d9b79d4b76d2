/*
 * Shows a user's stories and handles taking a new photo for one. The screen keeps the first
 * fetched page and then appends further batches from StoriesApi.stories at an offset. Each batch
 * is tied to a load generation, so results from a superseded load are dropped. Photo capture first
 * reserves a destination Uri, then hands it to the system camera through the TakePicture launcher.
 * StoryManage gives one story its publish or hide toggle, caption edit and delete actions, each a
 * coroutine call that reports failures inline.
 */
package app.renvatia.ui

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.FileProvider
import app.renvatia.core.design.R
import app.renvatia.net.StoriesApi
import app.renvatia.ui.kit.SecondaryButton
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun StoriesScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val pageState = remember { mutableStateOf<StoriesApi.Page?>(null) }
    val storiesState = remember { mutableStateOf<List<StoriesApi.Story>>(emptyList()) }
    val loadingMoreState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // Bumped by a reload so that in-flight loadMore coroutines can tell their results are stale.
    val loadGenerationState = remember { mutableIntStateOf(0) }
    val dayState = remember { mutableStateOf<String?>(null) }
    val selectedYearState = remember { mutableStateOf<Int?>(null) }
    // Holds the Uri the camera is writing to, from launch until the result arrives.
    val pendingUriState = remember { mutableStateOf<Uri?>(null) }

    // A failed or cancelled capture clears the pending Uri, while a success leaves it set.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (!ok) pendingUriState.value = null
    }

    fun loadMore() {
        val page = pageState.value ?: return
        // The offset counts the first page's stories plus everything appended since, e.g. a first
        // page of 200 and 200 appended gives 400.
        val have = page.stories.size + storiesState.value.size
        // The flag stops overlapping requests, and the total stops paging once every story is
        // fetched, e.g. with a total of 450, have = 450 returns.
        if (loadingMoreState.value || have >= page.total) return
        loadingMoreState.value = true
        // The generation and filters are captured now, so a reload during the request cannot
        // change what this request asks for or where its result lands.
        val generation = loadGenerationState.intValue
        val day = dayState.value
        val selectedYear = selectedYearState.value
        scope.launch {
            val result = try {
                // Requests up to 200 stories starting at the computed offset, for the captured
                // year and day.
                Result.success(StoriesApi.stories(context, selectedYear, 200, have, day))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the scope is not reported as a load
                // error.
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            // Results of a load that a newer reload superseded are dropped.
            result
                .onSuccess { next ->
                    if (generation == loadGenerationState.intValue) {
                        storiesState.value = storiesState.value + next.stories
                    }
                }
                .onFailure { e ->
                    if (generation == loadGenerationState.intValue) errorState.value = e.message
                }
            // Only the current generation clears the flag.
            if (generation == loadGenerationState.intValue) loadingMoreState.value = false
        }
    }

    fun shoot() {
        // The millisecond timestamp keeps successive photo names distinct.
        val name = "1ife-${System.currentTimeMillis()}.jpg"
        // Android 10+ writes straight into the gallery; older versions go through the FileProvider cache.
        val uri = if (Build.VERSION.SDK_INT >= 29) {
            runCatching {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/1ife")
                }
                // The MediaStore entry is created before the capture, so a later failure has to
                // remove it.
                context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            }.getOrNull()
        } else {
            runCatching {
                val file = File(context.cacheDir, "camera/$name")
                file.parentFile?.mkdirs()
                FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            }.getOrNull()
        }
        // With no destination Uri the camera is never launched.
        if (uri == null) return
        // Set before launching so the result callback always finds the capture's Uri.
        pendingUriState.value = uri
        runCatching { cameraLauncher.launch(uri) }
            .onFailure {
                pendingUriState.value = null
                // Removes the reserved destination. Wrapped so that a failed delete cannot escape
                // the click handler.
                runCatching { context.contentResolver.delete(uri, null, null) }
            }
    }
}

@Composable
private fun StoryManage(
    story: StoriesApi.Story,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed on the story id so the dialog, confirm and error state reset when this slot shows a
    // different story.
    val editing = remember(story.id) { mutableStateOf(false) }
    val confirmDelete = remember(story.id) { mutableStateOf(false) }
    val actionError = remember(story.id) { mutableStateOf<String?>(null) }
    // Any visibility other than "public" counts as hidden, so the button then offers to publish.
    val isPublic = story.visibility == "public"
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryButton(
            text = stringResource(
                if (isPublic) R.string.mobile_stHide else R.string.mobile_stPublish
            ),
            onClick = {
                scope.launch {
                    runCatching {
                        // Sends the opposite visibility, and the caller is told through onToggle
                        // only after the server accepts it.
                        StoriesApi.update(
                            context,
                            story.id,
                            StoriesApi.UpdateInput(
                                visibility = if (isPublic) "private" else "public"
                            ),
                        )
                    }
                        .onSuccess { onToggle() }
                        .onFailure { e ->
                            if (e is CancellationException) throw e
                            // The error is shown below the buttons, and the visibility stays
                            // unchanged.
                            actionError.value = e.message
                        }
                }
            },
            modifier = Modifier.weight(1f),
        )
        SecondaryButton(
            text = stringResource(R.string.common_edit),
            onClick = { editing.value = true },
            modifier = Modifier.weight(1f),
        )
    }
    SecondaryButton(
        text = stringResource(R.string.common_delete),
        onClick = { confirmDelete.value = true },
        modifier = Modifier.fillMaxWidth(),
    )
    actionError.value?.let {
        Text(it, style = Txt.xs, color = C.redText)
    }

    if (editing.value) {
        // This state leaves composition when the dialog closes, so reopening it starts again from
        // the saved caption, or from empty text when the caption is null.
        val draft = remember(story.id) { mutableStateOf(story.caption.orEmpty()) }
        AlertDialog(
            onDismissRequest = { editing.value = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        runCatching {
                            // Trims the draft, and a blank draft becomes a null caption, e.g. "  "
                            // is sent as null.
                            StoriesApi.update(
                                context,
                                story.id,
                                StoriesApi.UpdateInput(caption = draft.value
                                    .trim()
                                    .takeIf { it.isNotEmpty() }),
                            )
                        }
                            .onSuccess {
                                // The dialog closes only on success, so a failed save keeps the
                                // draft for a retry.
                                editing.value = false
                                onToggle()
                            }
                            .onFailure { e ->
                                if (e is CancellationException) throw e
                                // The save error appears in the row's error text, not inside the
                                // dialog.
                                actionError.value = e.message
                            }
                    }
                }) { Text(stringResource(R.string.common_save)) }
            },
            dismissButton = {
                TextButton(onClick = { editing.value = false }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            text = {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { next -> draft.value = next },
                    singleLine = false,
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            containerColor = C.surface,
            titleContentColor = C.ink,
        )
    }

    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Deletion runs only from this confirm dialog, never directly from the
                        // row's delete button.
                        runCatching { StoriesApi.delete(context, story.id) }
                            .onSuccess {
                                // The dialog closes before onDelete so that it does not remain
                                // open over a removed story.
                                confirmDelete.value = false
                                onDelete()
                            }
                            .onFailure { e ->
                                if (e is CancellationException) throw e
                                // The dialog stays open on failure, and its message appears in the
                                // shared error text.
                                actionError.value = e.message
                            }
                    }
                }) { Text(stringResource(R.string.common_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text(dialogDeleteStoryTitle()) },
            containerColor = C.surface,
            titleContentColor = C.ink,
        )
    }
}
