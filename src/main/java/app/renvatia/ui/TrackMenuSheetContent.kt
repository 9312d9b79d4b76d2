/*
 * Builds the track menu's bottom-sheet body as one padded column and hands every action, callback
 * and dialog flag on to TrackMenuSectionContent inside a SectionCard. The error state is read here
 * for the banner and is also passed down. Any message written into it below therefore shows above
 * the card, and setting it back to null hides the banner again.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.media3.common.MediaItem
import app.renvatia.core.design.R
import app.renvatia.net.MusicApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SectionCard
import kotlinx.coroutines.CoroutineScope

/**
 * Bottom-sheet content of the track menu: title, optional artist, an error banner while
 * [error] holds a message, and the action card below.
 */
@Composable
internal fun ColumnScope.TrackMenuSheetContent(
    track: MusicApi.Track,
    error: MutableState<String?>,
    context: Context,
    item: MediaItem,
    onDismiss: () -> Unit,
    onCut: () -> Unit,
    scope: CoroutineScope,
    onChanged: () -> Unit,
    playlists: List<MusicApi.Playlist>,
    renameOpen: MutableState<Boolean>,
    categoryOpen: MutableState<Boolean>,
    chatOpen: MutableState<Boolean>,
    shareOpen: MutableState<Boolean>,
) {
    // Horizontal padding uses S.md and the bottom gets extra S.xl room. S.sm separates the title,
    // artist, banner and card.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = S.md)
            .padding(bottom = S.xl),
        verticalArrangement = Arrangement.spacedBy(S.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(track.title, color = C.ink, style = Txt.h3)
        // The artist gets its own line below the title, in the smaller type.
        track.artist?.let {
            Text(it, color = C.muted, style = Txt.sm)
        }
        // Reading error.value here makes the sheet recompose whenever the message changes.
        error.value?.let { Banner(it, BannerTone.Danger) }
        SectionCard {
            // The arguments are positional, so their order must match TrackMenuContent's
            // parameters. Here error comes after playlists, not in this function's own parameter
            // order.
            TrackMenuContent(track, context, item, onDismiss, onCut, scope, onChanged, playlists, error, renameOpen, categoryOpen, chatOpen, shareOpen)
        }
    }
}

/**
 * A track's menu: its actions in a bottom sheet, and the dialogs they open (rename, category,
 * send to chat, share with a handle). A change that lands calls [onChanged]; [onCut] opens the
 * cutter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrackMenu(
    track: MusicApi.Track,
    playlists: List<MusicApi.Playlist>,
    categories: List<String>,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    onCut: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val renameOpen = remember { mutableStateOf(false) }
    val categoryOpen = remember { mutableStateOf(false) }
    val chatOpen = remember { mutableStateOf(false) }
    val shareOpen = remember { mutableStateOf(false) }
    val item = remember(track) { listOf(track).toMediaItems().first() }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = C.bg, contentColor = C.ink) {
        TrackMenuSheetContent(
            track, error, ctx, item, onDismiss, onCut, scope, onChanged, playlists,
            renameOpen, categoryOpen, chatOpen, shareOpen,
        )
    }
    if (renameOpen.value) {
        val title = remember { mutableStateOf(track.title) }
        val artist = remember { mutableStateOf(track.artist.orEmpty()) }
        val album = remember { mutableStateOf(track.album.orEmpty()) }
        AlertDialog(
            onDismissRequest = { renameOpen.value = false },
            confirmButton = {
                TextButton(onClick = {
                    renameOpen.value = false
                    scope.act(onChanged, error) {
                        MusicApi.rename(ctx, track.id, title.value.trim(), artist.value.trim().ifBlank { null }, album.value.trim().ifBlank { null })
                    }
                }, enabled = title.value.isNotBlank()) { Text(stringResource(R.string.common_save)) }
            },
            dismissButton = { TextButton(onClick = { renameOpen.value = false }) { Text(stringResource(R.string.common_cancel)) } },
            title = { Text(stringResource(R.string.mobile_playRename)) },
            text = { TrackMenuFields(title, artist, album).Content() },
            containerColor = C.surface, titleContentColor = C.ink, textContentColor = C.muted,
        )
    }
    if (categoryOpen.value) {
        CategoryDialog(track.folder, categories, { categoryOpen.value = false }) { name ->
            categoryOpen.value = false
            scope.act(onChanged, error) { MusicApi.setCategory(ctx, track.id, name) }
        }
    }
    if (chatOpen.value) {
        SendToChatSheet("audio", track.fileId, track.title, track.coverUrl) { chatOpen.value = false }
    }
    if (shareOpen.value) {
        val handle = remember { mutableStateOf("") }
        val message = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { shareOpen.value = false },
            confirmButton = {
                TextButton(onClick = {
                    shareOpen.value = false
                    scope.act(onChanged, error) { MusicApi.shareTo(ctx, track.id, handle.value, message.value, false) }
                }, enabled = handle.value.isNotBlank()) { Text(stringResource(R.string.shares_send)) }
            },
            dismissButton = { TextButton(onClick = { shareOpen.value = false }) { Text(stringResource(R.string.common_cancel)) } },
            title = { Text(stringResource(R.string.mobile_playShareSong)) },
            text = { TrackMenuInputFields(handle, message) },
            containerColor = C.surface, titleContentColor = C.ink, textContentColor = C.muted,
        )
    }
}
