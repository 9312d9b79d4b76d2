/*
 * Shows the user's story videos in an adaptive grid and opens either a full-screen player or an
 * edit dialog for the one chosen. Three state holders drive everything: `playing` and `editing`
 * are set by the grid items on tap or long press and cleared by dismiss, save, cancel or delete.
 * `error` receives the failure message from save or delete. Save and delete both close the dialog
 * first, run the network call on the IO dispatcher, and call `onChanged` only after it succeeds,
 * so the caller can reload `vlogs`.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.StoriesApi
import app.renvatia.ui.kit.FullScreenLayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Story videos: edit the title, watch the full file, or delete. */
@Composable
fun VlogsGrid(vlogs: List<StoriesApi.Vlog>, onChanged: () -> Unit) {
    // Captured during composition because the API calls later run inside coroutines, where
    // composition locals cannot be read.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means no player or dialog is open; setting a vlog makes the matching layer appear
    // below.
    val playing = remember { mutableStateOf<StoriesApi.Vlog?>(null) }
    val editing = remember { mutableStateOf<StoriesApi.Vlog?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        // An exception whose message is null sets this to null, so that failure shows no text.
        error.value?.let {
            Text(
                it,
                color = C.redText,
                style = Txt.sm,
                modifier = Modifier.padding(horizontal = S.lg, vertical = S.xs),
            )
        }
        // Adaptive fits as many columns as allow each at least 168dp, so a grid about 500dp wide
        // holds at most two, since three would need 504dp plus spacing.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(168.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(S.md),
            verticalArrangement = Arrangement.spacedBy(S.md),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            // Keying by id keeps each cell bound to its vlog when the list reloads after a change;
            // lazy grids throw on duplicate keys, so ids must be unique.
            items(vlogs, key = { it.id }) { vlog ->
                VlogsGridItem(vlog, playing, editing, context)
            }
        }
    }

    // Full-screen player for the tapped vlog.
    playing.value?.let { vlog ->
        FullScreenLayer(onDismiss = { playing.value = null }) { VlogsGridPlayer(vlog, playing) }
    }
    // The draft title is remembered per vlog id, so opening a different vlog starts a fresh draft,
    // and a vlog with a null title starts empty.
    editing.value?.let { vlog ->
        val title = remember(vlog.id) { mutableStateOf(vlog.title ?: "") }
        AlertDialog(
            onDismissRequest = { editing.value = null },
            containerColor = C.surface,
            titleContentColor = C.ink,
            textContentColor = C.muted,
            confirmButton = {
                Button(onClick = {
                    editing.value = null
                    scope.launch {
                        // `editing` was cleared before this coroutine started, so the dialog is
                        // already gone while the request runs.
                        try {
                            withContext(Dispatchers.IO) {
                                // Surrounding whitespace is dropped, so "  Trip  " is saved as
                                // "Trip" and an all-space draft is sent as an empty string.
                                StoriesApi.renameVlog(context, vlog.id, title.value.trim())
                            }
                            // Runs back on the composition scope's dispatcher after the IO block
                            // returns, and only when no exception was thrown.
                            onChanged()
                        } catch (e: Exception) {
                            error.value = e.message
                        }
                    }
                }) { Text(stringResource(R.string.common_save)) }
            },
            dismissButton = {
                TextButton(onClick = { editing.value = null }) { Text(stringResource(R.string.common_cancel)) }
            },
            title = { Text(stringResource(R.string.mobile_stVlogTitle)) },
            text = {
                VlogsGridEditorContent(title, scope, context, vlog, onChanged, editing, error)
            },
        )
    }
}

/**
 * Integer division drops the sub-second part. For example, 3,725,000 ms gives 3725 s, which is
 * h=1, m=2, s=5, so "1:02:05". 65,000 ms has no hours and prints "1:05".
 */
internal fun vlogClock(ms: Long): String {
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
