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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.media3.common.MediaItem
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.net.MusicApi
import app.renvatia.player.Music
import kotlinx.coroutines.CoroutineScope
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

private fun onAudioPicked(scope: CoroutineScope, context: Context, uris: List<Uri>) {
    // An empty list starts no coroutine, so PlayPicker.addAudio is only reached with at least one
    // uri. The handler returns before the add finishes.
    if (uris.isNotEmpty()) scope.launch { PlayPicker.addAudio(context, uris) }
}

private fun onVideoPicked(
    scope: CoroutineScope,
    context: Context,
    videoPickState: MutableState<String?>,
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

private fun noOp() = Unit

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
private fun showSharedToast(context: Context, loadingState: MutableState<Boolean>, refreshCount: MutableState<Int>) {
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

private fun finishYouTubeConnect(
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

private fun checkWeb(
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

private fun confirmYouTubeDownload(checkState: MutableState<MusicApi.DownloadCheck?>, linkState: MutableState<String?>, scope: CoroutineScope, connectingState: MutableState<Boolean>, statusState: MutableState<String?>, context: Context, loadingState: MutableState<Boolean>, errorState: MutableState<String?>) {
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
