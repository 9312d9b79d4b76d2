/*
 * Holds the play screen's state plumbing and its click and picker handlers. Thin accessors read or
 * write a Compose MutableState that the caller passes in. The factories create Boolean or String
 * states under neverEqualPolicy, so every write recomposes their readers. Handlers chain several
 * of those writes, and any I/O is launched on the caller's CoroutineScope, so the handler returns
 * before that work finishes. Many handlers clear a selection and then raise a shared Int refresh
 * counter by one, and the YouTube handlers keep screen state in step with the global YouTubeFlow
 * connecting and linkAfter flags.
 */
package app.renvatia.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.net.MusicApi
import app.renvatia.player.Music
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Small state getters and setters, state factories, and the click and picker handlers of PlayScreen
// that update playback, download and YouTube state.

internal fun List<MusicApi.Track>.toMediaItems(): List<MediaItem> = map {
    // Fields go to Music.item by position in id, audio URL, title, artist, album, cover order. The
    // result keeps the input order and size, so an empty track list gives an empty list.
    Music.item(it.id, it.audioUrl, it.title, it.artist, it.album, it.coverUrl)
}

/**
 * Drops its argument and returns Unit, so it fits where a (String) -> Unit callback is required
 * but nothing should change.
 */
private fun ignoreText(it: String) = Unit

/**
 * Like every setter here, it assigns state.value directly. Whether an equal value still recomposes
 * readers depends on the policy the passed state was created with.
 */
fun setPlaylist(state: MutableState<MusicApi.Playlist?>, playlist: MusicApi.Playlist?) {
    state.value = playlist
}

fun getInboxes(state: MutableState<List<HomeApi.Inbox>>): List<HomeApi.Inbox> = state.value

private fun setInboxes(state: MutableState<List<HomeApi.Inbox>>, list: List<HomeApi.Inbox>) {
    state.value = list
}

fun getInbox(state: MutableState<String?>): String? = state.value

fun setInbox(state: MutableState<String?>, s: String?) {
    state.value = s
}

fun getYouTubeUrl(state: MutableState<String?>): String? = state.value

fun setYouTubeUrl(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun getShareRequest(state: MutableState<TabRequests.SharedTarget?>): TabRequests.SharedTarget? = state.value

/**
 * neverEqualPolicy treats every assignment as a change. Writing false over false still invalidates
 * readers, and anything keyed on this state runs again.
 */
private fun newVisibleState(): MutableState<Boolean> =
    mutableStateOf(false, neverEqualPolicy())

private fun pendingShare(state: MutableState<TabRequests.SharedTarget?>): TabRequests.SharedTarget? = state.value

private fun getSearchQuery(state: MutableState<String?>): String? = state.value

fun setSearchQuery(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun isPanelOpen(state: MutableState<Boolean>): Boolean = state.value

fun setPanelOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isVisible(state: MutableState<Boolean>): Boolean = state.value

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

fun setExpanded(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

fun setLoading(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Starts collapsed, with the same always-notify policy as the other factories here.
 */
private fun newExpandedState(): MutableState<Boolean> =
    mutableStateOf(false, neverEqualPolicy())

private fun isConfirmed(state: MutableState<Boolean>): Boolean = state.value

fun setConfirmed(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun setVisible(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun newConnectingState(): MutableState<Boolean> =
    mutableStateOf(false, neverEqualPolicy())

private fun isConnecting(state: MutableState<Boolean>): Boolean = state.value

private fun setConnecting(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun newNoteState(): MutableState<String?> =
    mutableStateOf(null, neverEqualPolicy())

private fun getNote(state: MutableState<String?>): String? = state.value

private fun setNote(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * Starts at an empty string rather than null, so readers always get a non-null title.
 * resetDownloadCheck writes the empty string back to clear it.
 */
private fun newTitleState(): MutableState<String> =
    mutableStateOf("", neverEqualPolicy())

private fun getYouTubeTitle(state: MutableState<String>): String = state.value

private fun setYouTubeTitle(state: MutableState<String>, s: String) {
    state.value = s
}

private fun newLinkState(): MutableState<String?> =
    mutableStateOf(null, neverEqualPolicy())

private fun getYouTubeLink(state: MutableState<String?>): String? = state.value

private fun setYouTubeLink(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun newCheckedState(): MutableState<Boolean> =
    mutableStateOf(false, neverEqualPolicy())

private fun isChecked(state: MutableState<Boolean>): Boolean = state.value

private fun setChecked(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun newSelectedIdState(): MutableState<String?> =
    mutableStateOf(null, neverEqualPolicy())

/**
 * Null means no status is held. finishYouTubeConnect writes null here after a connection succeeds.
 */
private fun getDownloadStatus(state: MutableState<MusicApi.DownloadStatus?>): MusicApi.DownloadStatus? = state.value

private fun setDownloadStatus(state: MutableState<MusicApi.DownloadStatus?>, status: MusicApi.DownloadStatus?) {
    state.value = status
}

private fun isDownloading(state: MutableState<Boolean>): Boolean = state.value

private fun setDownloading(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getDownloadCheck(state: MutableState<MusicApi.DownloadCheck?>): MusicApi.DownloadCheck? = state.value

fun setDownloadCheck(state: MutableState<MusicApi.DownloadCheck?>, check: MusicApi.DownloadCheck?) {
    state.value = check
}

private fun isSyncing(state: MutableState<Boolean>): Boolean = state.value

fun getPendingUrl(state: MutableState<String?>): String? = state.value

fun setSyncing(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getStatusMessage(state: MutableState<String?>): String? = state.value

private fun setStatusMessage(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * Reads the current count and writes it plus one; for example, a count of 4 becomes 5.
 */
private fun bumpRefreshCount(state: MutableState<Int>) {
    setRefreshCount(
        state = state,
        count = getRefreshCount(state) + 1
    )
}

fun setPendingUrl(state: MutableState<String?>, s: String?) {
    state.value = s
}

internal fun onAudioPicked(scope: CoroutineScope, context: Context, uris: List<Uri>) {
    // An empty list starts no coroutine, so PlayPicker.addAudio is only reached with at least one
    // uri. The handler returns before the add finishes.
    if (uris.isNotEmpty()) scope.launch { PlayPicker.addAudio(context, uris) }
}

internal fun onVideoPicked(
    scope: CoroutineScope,
    context: Context,
    videoPickState: MutableState<PlayTab>,
    uri: Uri?
) {
    // A null uri starts no coroutine and changes no state.
    if (uri != null) {
        scope.launch {
            // The state object itself is passed, not its value, so PlayPicker.addVideo works on
            // the same state the screen reads.
            PlayPicker.addVideo(context, uri, videoPickState)
        }
    }
}

fun getTargetUrl(state: MutableState<String?>): String? = state.value

private fun newPanelState(): MutableState<Boolean> =
    mutableStateOf(false, neverEqualPolicy())

private fun isPanelVisible(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes false through setVisible, which notifies readers under an always-notify state even when
 * the sheet is already hidden. dismissSheet has the same effect.
 */
private fun closeSheet(state: MutableState<Boolean>) {
    setVisible(
        state = state,
        z = false
    )
}

fun setPanelVisible(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun dismissSheet(state: MutableState<Boolean>) {
    setVisible(
        state = state,
        z = false
    )
}

/**
 * Writes false through setPanelVisible, which has the same effect as dismissPanel below.
 */
private fun closePanel(state: MutableState<Boolean>) {
    setPanelVisible(
        state = state,
        z = false
    )
}

private fun dismissPanel(state: MutableState<Boolean>) {
    setPanelVisible(
        state = state,
        z = false
    )
}

private fun clearMovieIdTarget(state: MutableState<String?>) {
    setMovieId(state, null)
}

/**
 * Clears the id first and then raises the refresh counter by one, for example from 2 to 3.
 */
private fun clearMovieIdAndRefresh(state: MutableState<String?>, refreshCount: MutableState<Int>, index: Int) {
    setMovieId(state, null)
    setRefreshCount(refreshCount, getRefreshCount(refreshCount) + 1)
}

private fun clearPickedMovie(state: MutableState<MusicApi.Movie?>) {
    setMovie(state, null)
}

/**
 * Same two steps as clearMovieWithRefresh: the movie is cleared, then the counter goes up by one.
 */
private fun clearPickedMovieWithRefresh(movieState: MutableState<MusicApi.Movie?>, refreshCount: MutableState<Int>) {
    setMovie(movieState, null)
    setRefreshCount(refreshCount, getRefreshCount(refreshCount) + 1)
}

private fun clearMovieSelected(state: MutableState<String?>) {
    setMovieSelection(state, null)
}

private fun playSelectedMovie(movie: MusicApi.Movie, scope: CoroutineScope, context: Context) {
    playMovie(scope, context, movie)
}

private fun showMovieDetail(movie: MusicApi.Movie, state: MutableState<MusicApi.Movie?>) {
    setMovie(state, movie)
}

private fun selectMovieId(movie: MusicApi.Movie, state: MutableState<String?>) {
    setMovieId(state, movie.id)
}

private fun clearMovie(state: MutableState<MusicApi.Movie?>) {
    setMovie(state, null)
}

private fun clearMovieWithRefresh(movieState: MutableState<MusicApi.Movie?>, refreshCount: MutableState<Int>) {
    setMovie(movieState, null)
    setRefreshCount(refreshCount, getRefreshCount(refreshCount) + 1)
}

fun getLibrary(state: MutableState<MusicApi.Library?>): MusicApi.Library? = state.value

private fun setLibrary(state: MutableState<MusicApi.Library?>, library: MusicApi.Library?) {
    state.value = library
}

private fun clearSeriesSelection(state: MutableState<String?>) {
    setSeriesSelection(state, null)
}

private fun playMovieItem(scope: CoroutineScope, context: Context, it: MusicApi.Movie) {
    playMovie(scope, context, it)
}

private fun selectMovie(state: MutableState<MusicApi.Movie?>, it: MusicApi.Movie) {
    setMovie(state, it)
}

private fun selectSeries(series: MusicApi.Series, state: MutableState<MusicApi.Series?>) {
    setSeries(state, series)
}

private fun closeMovieDetail(state: MutableState<MusicApi.Movie?>) {
    setMovie(state, null)
}

private fun closeMovieDetailWithRefresh(state: MutableState<MusicApi.Movie?>, refreshCount: MutableState<Int>) {
    setMovie(state, null)
    setRefreshCount(refreshCount, getRefreshCount(refreshCount) + 1)
}

/**
 * Drops the held movie object before storing only its id. Afterwards the selection lives in
 * idState and movieState is null.
 */
private fun openMovieId(movie: MusicApi.Movie, movieState: MutableState<MusicApi.Movie?>, idState: MutableState<String?>) {
    setMovie(movieState, null)
    setMovieId(idState, movie.id)
}

private fun clearSeries(state: MutableState<MusicApi.Series?>) {
    setSeries(state, null)
}

private fun clearSelectedSeries(state: MutableState<MusicApi.Series?>, refreshCount: MutableState<Int>) {
    setSeries(state, null)
    setRefreshCount(refreshCount, getRefreshCount(refreshCount) + 1)
}

private fun clearTrack(state: MutableState<MusicApi.Track?>) {
    setTrack(state, null)
}

private fun clearDetailTrack(state: MutableState<MusicApi.Track?>, refreshCount: MutableState<Int>) {
    setTrack(state, null)
    setRefreshCount(refreshCount, getRefreshCount(refreshCount) + 1)
}

/**
 * Always leaves detailState empty and puts the given track into primaryState through
 * setSecondaryTrack.
 */
private fun moveToSecondaryTrack(
    track: MusicApi.Track,
    detailState: MutableState<MusicApi.Track?>,
    primaryState: MutableState<MusicApi.Track?>
) {
    setTrack(detailState, null)
    setSecondaryTrack(primaryState, track)
}

fun getMovies(state: MutableState<List<MusicApi.Movie>?>): List<MusicApi.Movie>? = state.value

private fun clearSecondaryTrack(state: MutableState<MusicApi.Track?>) {
    setSecondaryTrack(state, null)
}

private fun closePlaylistPanel(state: MutableState<Boolean>) {
    setPanelOpen(state, false)
}

/**
 * Closes the panel before launching, so it shuts at once even while blockingWatch is still
 * running. The target may be null and is passed on as is, along with both states.
 */
private fun playRemotePlaylist(scope: CoroutineScope, state: MutableState<Boolean>, context: Context, tracks: List<MusicApi.Movie>, idState: MutableState<String?>, listState: MutableState<MusicApi.Playlist?>, target: String?) {
    setPanelOpen(state, false)
    scope.launch { blockingWatch(context, tracks, target, idState, listState) }
}

private fun setMovies(state: MutableState<List<MusicApi.Movie>?>, list: List<MusicApi.Movie>) {
    state.value = list
}

fun getPlaylistTitle(state: MutableState<String?>): String? = state.value

fun setPlaylistTitle(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun clearSearchQuery(state: MutableState<String?>) {
    setSearchQuery(state, null)
}

fun getShareUrl(state: MutableState<String?>): String? = state.value

fun setShareUrl(state: MutableState<String?>, s: String?) {
    state.value = s
}

fun getShareText(state: MutableState<String?>): String? = state.value

fun setShareText(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun collapseExpanded(state: MutableState<Boolean>) {
    setExpanded(state, false)
}

private fun stopLoading(state: MutableState<Boolean>) {
    setLoading(state, false)
}

fun getSeriesList(state: MutableState<List<MusicApi.Series>?>): List<MusicApi.Series>? = state.value

/**
 * Stops loading, raises the refresh counter, and then shows a short toast with the shared string.
 * The state writes happen before the toast is built.
 */
internal fun showSharedToast(context: Context, loadingState: MutableState<Boolean>, refreshCount: MutableState<Int>) {
    setLoading(loadingState, false)
    setRefreshCount(
        state = refreshCount,
        count = getRefreshCount(refreshCount) + 1
    )
    Toast.makeText(
        context,
        context.getString(R.string.mobile_shared),
        Toast.LENGTH_SHORT
    ).show()
}

private fun isSharing(state: MutableState<Boolean>): Boolean = state.value

/**
 * Resets the local connecting state and both global flags. Because linkAfter is cleared, a later
 * finishYouTubeConnect will not set the confirmed state for this cancelled request.
 */
private fun cancelYouTubeLink(connectingState: MutableState<Boolean>) {
    setConnecting(connectingState, false)
    YouTubeFlow.connecting.value = false
    YouTubeFlow.linkAfter.value = false
}

internal fun finishYouTubeConnect(
    context: Context,
    state: MutableState<Boolean>,
    noteState: MutableState<String?>,
    statusState: MutableState<MusicApi.DownloadStatus?>,
    messageState: MutableState<String?>,
    confirmedState: MutableState<Boolean>
) {
    // Clears the connecting state, note, download status and status message before touching the
    // global flags. After a successful connect, the screen shows no leftover error or progress
    // text.
    setConnecting(state, false)
    setNote(noteState, null)
    setDownloadStatus(statusState, null)
    setStatusMessage(messageState, null)
    YouTubeFlow.connecting.value = false
    // A link requested before sign-in is confirmed once the connection is up.
    if (YouTubeFlow.linkAfter.value) {
        YouTubeFlow.linkAfter.value = false
        setConfirmed(confirmedState, true)
    }
    // Uses a long toast here, while the shared notice in showSharedToast uses a short one.
    Toast.makeText(
        context,
        context.getString(R.string.mobile_playYouTubeConnected),
        Toast.LENGTH_LONG
    ).show()
}

private fun setSeriesList(state: MutableState<List<MusicApi.Series>?>, list: List<MusicApi.Series>) {
    state.value = list
}

private fun resetDownloadCheck(
    checkState: MutableState<MusicApi.DownloadCheck?>,
    checkedState: MutableState<Boolean>,
    titleState: MutableState<String>,
    confirmedState: MutableState<Boolean>
) {
    // Checked and title are reset only when a check exists and has at least one match. For a null
    // check or an empty matches list, those two states keep their values.
    val check = getDownloadCheck(checkState)
    if (check?.matches?.isNotEmpty() == true) {
        setChecked(checkedState, false)
        setYouTubeTitle(titleState, "")
    }
    // These two writes always run: the check becomes null and the confirmed state becomes false,
    // whatever the check held.
    setDownloadCheck(checkState, null)
    setConfirmed(confirmedState, false)
}

internal fun checkWeb(
    scope: CoroutineScope,
    titleState: MutableState<String>,
    linkState: MutableState<String?>,
    checkedState: MutableState<Boolean>,
    statusState: MutableState<String?>,
    syncingState: MutableState<Boolean>,
    context: Context,
    checkState: MutableState<MusicApi.DownloadCheck?>,
    text: String,
    s: String?
) {
    // The title and link are stored and checked is set before anything runs in the background. Any
    // old status message is cleared, and syncing is set to true, all before checkLocal is
    // launched.
    setYouTubeTitle(titleState, text)
    setYouTubeLink(linkState, s)
    setChecked(checkedState, true)
    setStatusMessage(statusState, null)
    setSyncing(syncingState, true)
    // checkLocal receives syncingState and checkState themselves, so it can update both from
    // inside the coroutine. It gets only the text, not s.
    scope.launch { checkLocal(text, context, syncingState, checkState) }
}

/**
 * Delegates to YouTubeFlow.startSignIn and touches no screen state.
 */
private fun startYouTubeSignIn() {
    YouTubeFlow.startSignIn()
}

/**
 * Makes the same first three writes as checkWeb but starts no sync and no local check.
 */
private fun applyYouTubeTarget(titleState: MutableState<String>, targetState: MutableState<String?>, checkedState: MutableState<Boolean>, title: String, action: String?) {
    setYouTubeTitle(titleState, title)
    setYouTubeLink(targetState, action)
    setChecked(checkedState, true)
}

internal fun confirmYouTubeDownload(checkState: MutableState<MusicApi.DownloadCheck?>, linkState: MutableState<String?>, scope: CoroutineScope, connectingState: MutableState<Boolean>, statusState: MutableState<String?>, context: Context, loadingState: MutableState<MusicApi.DownloadStatus?>, errorState: MutableState<String?>) {
    // A null check does nothing. A second confirm after the first one finds null, because the
    // check is cleared before startYouTube is called.
    val check = getDownloadCheck(checkState)
    if (check != null) {
        setDownloadCheck(checkState, null)
        // The URL comes from the check, and the link is the current value of linkState. errorState
        // is passed as startYouTube's messageState.
        startYouTube(
            scope = scope,
            connectingState = connectingState,
            statusState = statusState,
            context = context,
            loadingState = loadingState,
            messageState = errorState,
            url = check.url,
            link = getYouTubeLink(linkState)
        )
    }
}

/*
 * Renders one shared-music offer from a HomeApi.Inbox as a card. It shows a thumbnail or a music
 * icon, a title, the sender, an optional quoted note, and accept and decline controls. Data flows
 * one way, from the inbox fields into the layout. The only output is onRespond, which is called
 * with true for accept and false for decline. The card keeps no state, so the caller handles the
 * effect of each response.
 */
@Composable
fun SharedOfferCard(inbox: HomeApi.Inbox, onRespond: (Boolean) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(Radii.md).background(C.surface)
            .border(1.dp, C.border, Radii.md).padding(S.sm),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(40.dp).clip(Radii.sm).background(C.hover),
                contentAlignment = Alignment.Center,
            ) {
                // Copying thumbUrl into a local val lets the null check smart-cast it, so
                // RemoteThumb receives a non-null value.
                val thumb = inbox.thumbUrl
                if (thumb != null) RemoteThumb(thumb, Modifier.size(40.dp)) else MonoIcon(
                    Mono.music,
                    size = 20.dp
                )
            }
            // weight(1f) gives this column the width left over beside the 40dp box, so long titles
            // are cut to one line with an ellipsis.
            Column(Modifier.weight(1f)) {
                // Only a null title falls back to the play_music string; an empty title is shown
                // as it is.
                Text(
                    inbox.title ?: stringResource(R.string.play_music),
                    color = C.ink,
                    style = Txt.sm,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Falls back to the sender's handle when no display name is set.
                val who = inbox.fromName?.takeIf { it.isNotBlank() } ?: "@${inbox.fromHandle}"
                // The sender label is passed as the format argument, e.g. a fromName of "  " with
                // fromHandle "abc" gives "@abc".
                Text(
                    stringResource(R.string.mobile_playFromWho, who),
                    color = C.muted,
                    style = Txt.xs,
                    maxLines = 1,
                )
            }
        }
        // Optional note.
        inbox.message?.takeIf { it.isNotBlank() }?.let {
            // A null or blank note creates no Text at all, so its top padding is skipped too.
            Text(
                "“$it”",
                color = C.muted,
                style = Txt.xs,
                modifier = Modifier.padding(top = S.xs)
            )
        }
        Row(
            modifier = Modifier.padding(top = S.sm),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // The pressable block passes true to onRespond; padding comes after background, so the
            // blue fill covers the padded area.
            Text(
                stringResource(R.string.shares_accept),
                color = C.onBlue,
                style = Txt.sm,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                modifier = Modifier.background(C.blue)
                    .pressable { onRespond(true) }.padding(horizontal = 14.dp, vertical = 6.dp),
            )
            // Decline passes false through the same callback.
            Text(
                stringResource(R.string.shares_decline),
                color = C.muted,
                style = Txt.sm,
                modifier = Modifier.background(C.cardSoft)
                    .pressable { onRespond(false) }.padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
    }
}

/*
 * Renders one track as a tappable list row that reflects its metadata, whether the app is offline,
 * and the track's download state. TrackRow reads the cache's offline flag as Compose state, so
 * rows recompose when offline mode starts or ends. It asks the offline store about each track to
 * choose dimming and download markers. mmss formats the duration in the subtitle. Tap and long
 * press go to the caller's callbacks, and the menu button reuses the long-press one.
 */
@Composable
internal fun TrackRow(track: MusicApi.Track, isPlaying: Boolean, onClick: () -> Unit, onMore: () -> Unit,
                     isNew: Boolean = false) {
    // While offline, tracks that are not downloaded are dimmed; new tracks get a blue frame and a NEW badge
    val tag = app.renvatia.net.ApiCache.offlineSince.collectAsState().value
    val dimmed = tag != null && !app.renvatia.player.Offline.isDownloaded(track.id)
    // Clipping comes before the background and click handling, so the tint and ripple follow the
    // rounded corners. Padding comes last, so it sits inside the clickable area.
    Row(
        modifier = Modifier.fillMaxWidth().alpha(if (dimmed) 0.38f else 1f)
            .clip(Radii.md)
            .background(if (isPlaying || isNew) C.blue.copy(alpha = 0.08f) else Color.Transparent)
            .then(if (isNew) Modifier.border(1.dp, C.blue, Radii.md) else Modifier)
            .combinedClickable(onClick = onClick, onLongClick = onMore)
            .padding(horizontal = S.xs, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(S.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(48.dp).clip(Radii.sm).background(C.hover),
            contentAlignment = Alignment.Center
        ) {
            // Tracks without a cover URL show a muted note icon in the same 48dp box.
            if (track.coverUrl != null) app.renvatia.ui.RemoteThumb(track.coverUrl, Modifier.size(48.dp))
            else Icon(Ink.musicNote, null, Modifier.size(22.dp), tint = C.muted)
            if (isPlaying) {
                // The overlay is drawn after the thumbnail, so it covers it. matchParentSize keeps
                // the overlay at the box's size without enlarging it.
                Box(Modifier.matchParentSize().background(C.navy.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center) {
                    Icon(Ink.graphicEq, null, Modifier.size(22.dp), tint = C.onBlue)
                }
            }
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isNew) Text(stringResource(R.string.mobile_thNew),
                    Modifier.padding(end = 6.dp).clip(Radii.sm).background(C.blue)
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    color = C.onAccent, style = Txt.xs, fontWeight = FontWeight.Bold)
                Text(track.title,
                    style = Txt.body, fontWeight = if (isPlaying || isNew) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (isPlaying) C.blueText else C.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Null parts are dropped before joining, so separators only appear between present
            // values. For example, artist "X", 185000 ms and sharedFrom "user" give "X · 3:05 ·
            // @user". The sender is hidden when the track belongs to a shared collection.
            Text(
                listOfNotNull(track.artist, track.durationMs?.let { mmss(it.toLong()) },
                    track.sharedFrom?.takeUnless { track.sharedCollection }?.let { "@$it" })
                    .joinToString(" · "),
                style = Txt.xs, color = C.muted, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // Download markers
        if (app.renvatia.player.Offline.isDownloaded(track.id))
            // The downloaded check wins, so a row shows at most one download marker.
            Icon(Ink.taskAlt, null, Modifier.size(18.dp), tint = C.green)
        else if (app.renvatia.player.Offline.isWorking(track.id))
            Icon(Ink.download, null, Modifier.size(18.dp), tint = C.muted)
        // The favorite star is independent of the download marker and can appear beside it.
        if (track.isFavorite) Icon(Ink.star, null, Modifier.size(18.dp), tint = C.yellow)
        // Row menu button
        IconButton(onClick = onMore, modifier = Modifier.size(36.dp)) {
            Icon(Ink.more, null, tint = C.muted, modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * Integer division truncates, so 185999 ms gives 185 s and "3:05". Minutes never roll into hours:
 * 3725000 ms gives "62:05".
 */
internal fun mmss(ms: Long): String {
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
}

fun setMovieId(state: MutableState<String?>, s: String?) {
    state.value = s
}

fun getRefreshCount(state: MutableState<Int>): Int = state.value

fun setRefreshCount(state: MutableState<Int>, count: Int) {
    state.value = count
}

fun setMovie(state: MutableState<MusicApi.Movie?>, movie: MusicApi.Movie?) {
    state.value = movie
}

fun setMovieSelection(state: MutableState<String?>, s: String?) {
    state.value = s
}

fun setSeriesSelection(state: MutableState<String?>, s: String?) {
    state.value = s
}

fun setSeries(state: MutableState<MusicApi.Series?>, series: MusicApi.Series?) {
    state.value = series
}

fun setTrack(state: MutableState<MusicApi.Track?>, track: MusicApi.Track?) {
    state.value = track
}

fun setSecondaryTrack(state: MutableState<MusicApi.Track?>, track: MusicApi.Track?) {
    state.value = track
}

/** A tap on a track: plays [list] from [track] and counts the play. */
internal fun trackPlayAction(context: Context, list: List<MusicApi.Track>, track: MusicApi.Track): () -> Unit = {
    Music.play(context, list.toMediaItems(), list.indexOf(track).coerceAtLeast(0))
    CoroutineScope(Dispatchers.IO).launch { MusicApi.played(context, track.id) }
}

/** The ⋮ of a track: opens its menu. */
internal fun trackMenuAction(track: MusicApi.Track, menuFor: MutableState<MusicApi.Track?>): () -> Unit = {
    menuFor.value = track
}

/**
 * Looks the link up for similar songs in the library. A failed lookup counts as one without
 * matches, so the import can still go on.
 */
internal suspend fun checkLocal(
    text: String,
    context: Context,
    syncingState: MutableState<Boolean>,
    checkState: MutableState<MusicApi.DownloadCheck?>,
) {
    try {
        checkState.value = MusicApi.checkYouTube(context, text.trim())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        checkState.value = MusicApi.DownloadCheck(text.trim(), null, emptyList())
    } finally {
        syncingState.value = false
    }
}

/**
 * Starts the download of [url] into the category [link]: [connectingState] is on while it is
 * asked for, the job id goes to [messageState] (which the screen polls) with the old status
 * cleared, and a failure's message to [statusState].
 */
internal fun startYouTube(
    scope: CoroutineScope,
    connectingState: MutableState<Boolean>,
    statusState: MutableState<String?>,
    context: Context,
    loadingState: MutableState<MusicApi.DownloadStatus?>,
    messageState: MutableState<String?>,
    url: String,
    link: String?,
) {
    connectingState.value = true
    statusState.value = null
    scope.launch {
        try {
            val id = MusicApi.downloadYouTube(context, url, link)
            loadingState.value = null
            messageState.value = id
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            statusState.value = e.message
        } finally {
            connectingState.value = false
        }
    }
}

/** Opens [target] (else the first of [movies]) in the player, as the selected movie, leaving the playlist. */
internal suspend fun blockingWatch(
    context: Context,
    movies: List<MusicApi.Movie>,
    target: String?,
    idState: MutableState<String?>,
    listState: MutableState<MusicApi.Playlist?>,
) = coroutineScope {
    val movie = movies.firstOrNull { it.id == target } ?: movies.firstOrNull() ?: return@coroutineScope
    listState.value = null
    idState.value = movie.id
    playMovie(this, context, movie)
}

/** The shared-music request's grant counts as seen once it is opened. */
internal suspend fun openSharedMusic(context: Context, target: TabRequests.SharedTarget) {
    runCatching { MusicApi.markSharedSeen(context, listOf(target.grantId)) }
}

/** The header's download button: opens the YouTube import dialog. */
internal suspend fun youtubeOpenCoroutine(context: Context, youtubeOpen: MutableState<Boolean>) {
    youtubeOpen.value = true
}

/** Files the tracks [ids] under the category [name] and closes the picker; a failure shows in [error]. */
internal fun assignCategory(
    scope: CoroutineScope, open: MutableState<Boolean>, context: Context, ids: List<String>,
    reload: MutableState<Int>, error: MutableState<String?>, name: String,
) {
    open.value = false
    scope.launch {
        runCatching { MusicApi.moveToCategory(context, ids, name) }
            .onSuccess { reload.value++ }.onFailure { error.value = it.message }
    }
}

/** Renames the category [from] to the typed [name]; the open category follows it. */
@Composable
internal fun RenameCategoryButton(
    scope: CoroutineScope, context: Context, from: String, name: MutableState<String>, category: MutableState<String?>,
    renameCategory: MutableState<String?>, reload: MutableState<Int>, error: MutableState<String?>,
) = TextButton(onClick = {
    val to = name.value.trim()
    renameCategory.value = null
    scope.launch {
        runCatching { MusicApi.renameCategory(context, from, to) }.onSuccess {
            if (category.value == from) category.value = to.ifBlank { null }
            reload.value++
        }.onFailure { error.value = it.message }
    }
}) { Text(stringResource(R.string.common_save)) }

@Composable
internal fun RenameCategoryTitle() = Text(stringResource(R.string.mobile_playRename))

/** Offers the playlist [pl] to the typed handle. */
@Composable
internal fun SharePlaylistButton(
    scope: CoroutineScope, context: Context, pl: MusicApi.Playlist, recipient: MutableState<String>,
    message: MutableState<String>, open: MutableState<Boolean>, error: MutableState<String?>,
) = TextButton(onClick = {
    open.value = false
    scope.launch {
        runCatching { MusicApi.sharePlaylist(context, pl.id, recipient.value, message.value) }
            .onSuccess { Toast.makeText(context, context.getString(R.string.mobile_shared), Toast.LENGTH_SHORT).show() }
            .onFailure { error.value = it.message }
    }
}, enabled = recipient.value.isNotBlank()) { Text(stringResource(R.string.shares_send)) }

/** Makes a playlist of the typed name. */
@Composable
internal fun NameDialogButton(
    scope: CoroutineScope, context: Context, name: MutableState<String>, open: MutableState<Boolean>,
    reload: MutableState<Int>, error: MutableState<String?>,
) = TextButton(onClick = {
    open.value = false
    scope.launch {
        runCatching { MusicApi.createPlaylist(context, name.value.trim()) }
            .onSuccess { reload.value++ }.onFailure { error.value = it.message }
    }
}, enabled = name.value.isNotBlank()) { Text(stringResource(R.string.common_add)) }

@Composable
internal fun NameDialogTitle() = Text(stringResource(R.string.mobile_playNewPlaylist))

/** Deletes the playlist [p]; when it is the open one, the list goes back to all playlists. */
@Composable
internal fun PlaylistInfoButton(
    p: MusicApi.Playlist, scope: CoroutineScope, context: Context, playlist: MutableState<String?>,
    info: MutableState<MusicApi.Playlist?>, reload: MutableState<Int>, error: MutableState<String?>,
) = TextButton(onClick = {
    info.value = null
    scope.launch {
        runCatching { MusicApi.deletePlaylist(context, p.id) }.onSuccess {
            if (playlist.value == p.id) playlist.value = null
            reload.value++
        }.onFailure { error.value = it.message }
    }
}) { Text(stringResource(R.string.common_delete)) }
