/*
 * Builds the rows of a track's action menu inside a column, choosing one of three layouts from the
 * track's fields: own tracks get the full set of actions, program tracks get one inert info row,
 * and tracks shared from someone else get only a removal row. Playback and download rows act at
 * once and then call onDismiss. Rename, category, chat and share rows only set caller-owned flags.
 * Server-side changes are handed to scope.act together with onChanged and the shared error state.
 */
package app.renvatia.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.media3.common.MediaItem
import app.renvatia.core.design.R
import app.renvatia.net.MusicApi
import app.renvatia.player.Music
import app.renvatia.player.Offline
import app.renvatia.ui.kit.ListRow
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.TrackMenuContent(
    track: MusicApi.Track,
    context: Context,
    item: MediaItem,
    onDismiss: () -> Unit,
    onCut: () -> Unit,
    scope: CoroutineScope,
    onChanged: () -> Unit,
    playlists: List<MusicApi.Playlist>,
    error: MutableState<String?>,
    renameOpen: MutableState<Boolean>,
    categoryOpen: MutableState<Boolean>,
    chatOpen: MutableState<Boolean>,
    shareOpen: MutableState<Boolean>,
) {
    // Tracks shared with the user can't be re-organised by the recipient — only removed.
    if (track.sharedFrom == null && track.programId == null) {
        // Each click lambda is remembered with the values it captures as keys, so a new context,
        // item or callback builds a fresh lambda instead of reusing a stale one.
        ListRow(stringResource(R.string.mobile_playPlayNext), onClick = remember(context, item, onDismiss) { { Music.playNext(context, item); onDismiss() } })
        ListRow(stringResource(R.string.mobile_playQueue), onClick = remember(context, item, onDismiss) { { Music.addToQueue(context, item); onDismiss() } })
        if (track.programId == null) ListRow(stringResource(R.string.mobile_playCut), onClick = onCut)

        // The label follows the current isFavorite, so a favorited track offers unfavorite, and
        // toggleFavorite receives the track as it was at composition.
        ListRow(
            stringResource(if (track.isFavorite) R.string.mobile_playUnfavorite else R.string.mobile_playFavorite),
            onClick = remember(scope, onChanged, context, track) { { scope.act(onChanged, error) { toggleFavorite(context, track) } } },
        )
        // One-tap toggle: download, or drop the local copy; the label flips with the state.
        val offlineOn = Offline.isDownloaded(track.id)
        // The subtitle checks in-progress work before the downloaded flag, so a track that is
        // downloading shows the downloading text. offlineOn is a remember key, so the click
        // chooses remove or download from the state at the last composition.
        ListRow(
            stringResource(if (offlineOn) R.string.mobile_playRemoveDownload else R.string.mobile_playDownload),
            subtitle = when { Offline.isWorking(track.id) -> stringResource(R.string.mobile_playDownloading, "1"); offlineOn -> stringResource(R.string.mobile_playDownloaded); else -> null },
            onClick = remember(offlineOn, context, track, onDismiss) { { if (offlineOn) Offline.remove(context, track.id) else Offline.download(context, track.id, track.audioUrl, track.title); onDismiss() } },
        )
        // These rows only raise flags; the caller shows the matching dialog or sheet.
        ListRow(stringResource(R.string.mobile_playRename), onClick = remember { { renameOpen.value = true } })
        // A folder that is null or only whitespace, such as "  ", falls back to the no-category
        // text.
        ListRow(
            stringResource(R.string.mobile_playCategory),
            subtitle = track.folder?.takeIf { it.isNotBlank() } ?: stringResource(R.string.mobile_playNoCategory),
            onClick = remember { { categoryOpen.value = true } },
        )
        // Only the exact value "private" offers publish; any other visibility offers unpublish.
        // The subtitle shows the raw visibility value.
        ListRow(
            stringResource(if (track.visibility == "private") R.string.mobile_playPublish else R.string.mobile_playUnpublish),
            subtitle = track.visibility,
            onClick = remember(scope, onChanged, context, track) { { scope.act(onChanged, error) { publishTrack(context, track) } } },
        )
        // Like rename and category, these rows just raise the caller's flag; no dialog is shown
        // here.
        ListRow(stringResource(R.string.chat_sendToChat), onClick = remember { { chatOpen.value = true } })
        ListRow(stringResource(R.string.mobile_playShareSong), onClick = remember { { shareOpen.value = true } })
        // Launched directly rather than through act; copyTrackLink is given onDismiss and error so
        // it can handle closing and failures itself.
        ListRow(
            stringResource(R.string.mobile_playCopyLink),
            onClick = remember(scope, context, track, onDismiss) { { scope.launch { copyTrackLink(context, track, onDismiss, error) } } },
        )

        // One row per playlist, and none if the list is empty. If the track's id is in
        // pl.trackIds, the row reads remove-from and togglePlaylistTrack receives already = true.
        playlists.forEach { pl ->
            val already = track.id in pl.trackIds
            ListRow(
                title = "♫ ${pl.title}",
                subtitle = stringResource(if (already) R.string.mobile_playRemoveFrom else R.string.mobile_playAddTo),
                onClick = remember(scope, onChanged, context, pl, track, already) { { scope.act(onChanged, error) { togglePlaylistTrack(context, pl, track, already) } } },
            )
        }
        ListRow(
            stringResource(R.string.common_delete),
            onClick = remember(scope, onChanged, context, track) { { scope.act(onChanged, error) { deleteTrack(context, track) } } },
        )
    } else if (track.programId != null) {
        // Program tracks show their program and terms, with no action.
        ListRow(
            track.programTitle ?: stringResource(R.string.mobile_passJoined),
            subtitle = stringResource(R.string.mobile_marketTerms),
        )
    } else {
        // The subtitle is "@" followed by sharedFrom. When sharedGrantId is null, the click does
        // nothing.
        ListRow(
            stringResource(R.string.mobile_playRemove),
            subtitle = "@${track.sharedFrom}",
            onClick = remember(track, scope, onChanged, context) { { track.sharedGrantId?.let { id -> scope.act(onChanged, error) { removeSharedGrant(context, id) } } } },
        )
    }
}

internal suspend fun toggleFavorite(context: Context, track: MusicApi.Track) =
    MusicApi.setFavorite(context, track.id, !track.isFavorite)

/** Private tracks become public, every other one private. */
internal suspend fun publishTrack(context: Context, track: MusicApi.Track) =
    MusicApi.setVisibility(context, track.id, if (track.visibility == "private") "public" else "private")

internal suspend fun togglePlaylistTrack(context: Context, playlist: MusicApi.Playlist, track: MusicApi.Track, already: Boolean) =
    MusicApi.setInPlaylist(context, playlist.id, track.id, !already)

internal suspend fun deleteTrack(context: Context, track: MusicApi.Track) = MusicApi.deleteTrack(context, track.id)

/** Declines the grant a shared track came with, which takes it out of the library. */
internal suspend fun removeSharedGrant(context: Context, grantId: String) = MusicApi.removeShared(context, grantId)

/** Makes a share link for the song and puts it on the clipboard, then closes the menu; a failure shows in [error]. */
internal suspend fun copyTrackLink(context: Context, track: MusicApi.Track, onDismiss: () -> Unit, error: MutableState<String?>) {
    try {
        val url = MusicApi.songLink(context, track.id, null, null)
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(track.title, url))
        onDismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        error.value = e.message
    }
}
