/*
 * What the Stories screen's controls do beyond their own state: the selection bar's actions, sharing
 * a selection with a handle, posting a text story, uploading picked or shot media as stories, the
 * header's "more" menu, the notice shown when a pick held media of another kind, and the data
 * version the screen reloads on.
 */
package app.renvatia.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.HomeApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.StoriesApi
import app.renvatia.work.Uploads
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The stories screen reloads on the ApiClient write counter, which moves after every write. */
object DataVersionStories {
    @Composable
    fun dataVersion(): Long = ApiClient.changes.collectAsState().value
}

/**
 * The selection bar's actions on the stories (or, on the shorts [tab], the clips) with [ids]. A
 * story that fails keeps its state; the reload after the action shows what changed.
 */
object QueueActions {
    suspend fun publish(ctx: Context, ids: Set<String>, tab: String) =
        ids.forEach { runCatching { StoriesApi.setVisibility(ctx, it, tab == "shorts", true) } }

    suspend fun hide(ctx: Context, ids: Set<String>, tab: String) =
        ids.forEach { runCatching { StoriesApi.setVisibility(ctx, it, tab == "shorts", false) } }

    suspend fun delete(ctx: Context, ids: Set<String>, tab: String) =
        ids.forEach { runCatching { StoriesApi.delete(ctx, it, tab == "shorts") } }
}

/**
 * Offers each selected story (a clip on the shorts [tab]) to [handle] with [note]; the share dialog
 * closes once every offer went out, and stories whose offer failed stay selected.
 */
fun shareSelection(
    ctx: Context,
    selected: MutableState<Set<String>>,
    scope: CoroutineScope,
    tab: MutableState<String>,
    showShare: MutableState<Boolean>,
    handle: String,
    note: String?,
) {
    scope.launch {
        val ids = selected.value
        val failed = ids.filter { id ->
            runCatching { StoriesApi.share(ctx, id, tab.value == "shorts", handle.trim().removePrefix("@"), note) }.isFailure
        }.toSet()
        if (failed.isEmpty()) showShare.value = false
        selected.value = failed
    }
}

/** Offers the account's stories to [handle] with [message]; [sent] or [error] tells how it went. */
suspend fun shareToHandle(
    dialogOpen: MutableState<Boolean>,
    ctx: Context,
    handle: String,
    message: String?,
    error: MutableState<String?>,
    sent: MutableState<Boolean>,
) {
    runCatching { HomeApi.offer(ctx, "stories", RenvaTiaAuth.userId(ctx).orEmpty(), handle, message) }
        .onSuccess { sent.value = true; dialogOpen.value = false }
        .onFailure { error.value = it.message }
}

/** Posts [text] on [gradient] as a text story; the sheet's text clears and [onSaved] runs. */
suspend fun saveTextStory(
    ctx: Context,
    text: MutableState<String>,
    gradient: MutableState<String>,
    onSaved: () -> Unit,
    error: MutableState<String?>,
) {
    runCatching { StoriesApi.createText(ctx, text.value.trim(), gradient.value) }
        .onSuccess { text.value = ""; error.value = null; onSaved() }
        .onFailure { error.value = it.message }
}

/**
 * Uploads [uris], picked on the tab whose files are [folder], as new [kind]s ("story", "vlog" or
 * "short"): the upload queue sends them in that kind's category ("stories", "vlogs", "shorts"), and
 * the server makes each one a story, vlog or clip.
 */
suspend fun uploadMedia(context: Context, uris: List<Uri>, folder: String, kind: String) {
    Uploads.enqueue(context, uris, when (kind) { "vlog" -> "vlogs"; "short" -> "shorts"; else -> "stories" })
}

/** Uploads a photo the camera saved at [uri] as a new story. */
suspend fun takePhoto(context: Context, uri: Uri) = uploadMedia(context, listOf(uri), "stories", "story")

/** The header's "more" menu: text story, map, photo sets, and the files behind the stories. */
fun StoriesMenuContent(
    textOpen: MutableState<Boolean>,
    onManageFiles: () -> Unit,
    mapOpen: MutableState<Boolean>,
    moreOpen: MutableState<Boolean>,
    setsOpen: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    DropdownMenuItem({ Text(stringResource(R.string.mobile_stTextStory), color = C.ink) },
        { moreOpen.value = false; textOpen.value = true })
    DropdownMenuItem({ Text(stringResource(R.string.trip_map), color = C.ink) },
        { moreOpen.value = false; mapOpen.value = true })
    DropdownMenuItem({ Text(stringResource(R.string.photoShare_sets), color = C.ink) },
        { moreOpen.value = false; setsOpen.value = true })
    DropdownMenuItem({ Text(stringResource(R.string.mobile_filesManage), color = C.ink) },
        { moreOpen.value = false; onManageFiles() })
}

/** Closes the notice that some picked items were left out. */
@Composable
fun UploadDialogConfirm(state: MutableState<Boolean>) {
    TextButton(onClick = { state.value = false }) { Text(stringResource(R.string.common_done)) }
}

/** The notice that a pick held media of another kind, which was left out. */
@Composable
fun UploadDialogText() {
    Text(stringResource(R.string.stories_uploadSkipped))
}
