/*
 * Builds the Play tab as a Compose screen. It loads the user's music library, shared news, the
 * movie shelf and pending song or playlist grants into local state. It then shows either one
 * full-screen subpage (marketplace, pass earning, movie finder, movie detail or series detail) or
 * the tabbed browser with its dialogs. Requests from outside arrive through TabRequests, and each
 * effect that handles one clears it so it is not replayed. The reload counter is the shared
 * refresh trigger: any dialog or menu that increments it reruns the loading effect. A separate
 * effect polls a YouTube download job while the same user stays signed in.
 */
package app.renvatia.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.net.MovieDetailsApi
import app.renvatia.net.MusicApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.player.Offline
import app.renvatia.player.VideoHost
import app.renvatia.player.rememberPlayerNow
import app.renvatia.ui.kit.Celebrate
import app.renvatia.ui.kit.CountBadge
import app.renvatia.ui.kit.GameButton
import app.renvatia.ui.kit.Screen
import app.renvatia.ui.kit.UiLog
import app.renvatia.ui.kit.chunky
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PlayScreen(onOpen: (String) -> Unit = {}, onBack: () -> Unit = {}) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // browse holds the query, playlist, group, section and category states that PlayTabsContent
    // also edits. They are given local aliases below so the filters read and reset them directly.
    val browse = rememberPlayBrowseState()
    // Saveable, so the selected tab survives configuration changes and recreation. It starts on
    // Music.
    val tab = rememberSaveable { mutableStateOf(PlayTab.Music) }

    val adultAsked = TabRequests.adultTab
    // Keyed on the request value, so a new non-null request from elsewhere switches to the Adult
    // tab again.
    LaunchedEffect(adultAsked.value) {
        if (adultAsked.value != null) {
            tab.value = PlayTab.Adult
        }
    }

    val marketOpen = rememberSaveable { mutableStateOf(false) }
    val requestedListing = rememberSaveable { mutableStateOf<String?>(null) }
    val earnOpen = rememberSaveable { mutableStateOf(false) }
    val torrentOpen = rememberSaveable { mutableStateOf(false) }
    // The pass-earning request is a one-shot flag. Resetting it to false after opening the page
    // lets a later true trigger the effect again.
    LaunchedEffect(TabRequests.playPasses.value) {
        if (TabRequests.playPasses.value) {
            earnOpen.value = true
            TabRequests.playPasses.value = false
        }
    }
    // This also runs once on first composition, so the initial Music tab is logged too.
    LaunchedEffect(tab.value) {
        UiLog.log("NAV", "play \u203a ${tab.value}")
    }

    // The loaded data uses plain remember, so it is fetched again after recreation, while the
    // saveable ids below survive and resolve again once the lists reload.
    val lib = remember { mutableStateOf<MusicApi.Library?>(null) }
    val movies = remember { mutableStateOf<List<MusicApi.Movie>>(emptyList()) }
    val series = remember { mutableStateOf<List<MusicApi.Series>>(emptyList()) }

    // These hold ids, not objects, and are resolved against the movies and series lists further
    // down. While those lists are empty, the matching pages stay hidden.
    val movieOf = rememberSaveable { mutableStateOf<String?>(null) }
    val seriesOf = rememberSaveable { mutableStateOf<String?>(null) }
    val finderOf = rememberSaveable { mutableStateOf<String?>(null) }

    val filling = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Starts true so the shared-movie lookup waits for the first completed load.
    val loading = remember { mutableStateOf(true) }
    // A counter whose value has no meaning of its own; only its changes matter, because it keys
    // the loading effect.
    val reload = remember { mutableStateOf(0) }

    // Marketplace requests: "open:movie" / "open:..." jump to a tab, anything else is a listing id.
    LaunchedEffect(TabRequests.marketplace.value) {
        // For example, "open:movie" closes the marketplace and earn pages, selects Movies and
        // bumps reload, while any other "open:" value selects Music. A plain value becomes
        // requestedListing and opens the marketplace page, which is drawn before every other view.
        val value = TabRequests.marketplace.value
        if (value != null) {
            if (value.startsWith("open:")) {
                marketOpen.value = false
                earnOpen.value = false
                tab.value = if (value == "open:movie") PlayTab.Movies else PlayTab.Music
                reload.value++
            } else {
                requestedListing.value = value
                marketOpen.value = true
            }
            // Cleared after handling so that posting the same value again changes the key and
            // reruns the effect.
            TabRequests.marketplace.value = null
        }
    }

    val q = browse.query
    val playlist = browse.playlist
    val group = browse.group

    val trackMenu = remember { mutableStateOf<MusicApi.Track?>(null) }
    val nameDialogOpen = remember { mutableStateOf(false) }
    val cutTrack = remember { mutableStateOf<MusicApi.Track?>(null) }
    val news = remember { mutableStateOf<MusicApi.SharedNews?>(null) }
    val freshIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val movieSide = remember { mutableStateOf<Boolean?>(null) }

    val movieInspected = rememberSaveable { mutableStateOf<String?>(null) }

    val movieQuery = remember { mutableStateOf("") }
    val seriesMenu = remember { mutableStateOf<MusicApi.Series?>(null) }
    val movieMenu = remember { mutableStateOf<MusicApi.Movie?>(null) }
    val searchOpen = remember { mutableStateOf(false) }
    val playlistInfo = remember { mutableStateOf<MusicApi.Playlist?>(null) }
    val offers = remember { mutableStateOf<List<HomeApi.Inbox>>(emptyList()) }

    val musicSub = browse.section
    val category = browse.category

    val sharedAsked = TabRequests.sharedMusic
    // A shared-music request resets the section, query, playlist and category and sets group from
    // the target, so the list shows only that share. Clearing freshIds drops earlier fresh-first
    // ordering.
    LaunchedEffect(sharedAsked.value) {
        val target = sharedAsked.value
        if (target != null) {
            tab.value = PlayTab.Music
            musicSub.value = "all"
            q.value = ""
            playlist.value = null
            category.value = null
            group.value = sharedMusicGroup(target)
            freshIds.value = emptySet()
            TabRequests.sharedMusic.value = null
            reload.value = reload.value + 1
            // Launched in the screen scope, not the effect's own scope. Clearing the request above
            // changes this effect's key, which cancels the effect's coroutine but not this job.
            scope.launch { openSharedMusic(ctx, target) }
        }
    }

    val movieAsked = TabRequests.sharedMovie
    LaunchedEffect(movieAsked.value) {
        // First step of a shared-movie request: select Movies, clear the movie query, mark loading
        // and reload, so the lookup below waits for a fresh shelf.
        if (movieAsked.value != null) {
            tab.value = PlayTab.Movies
            movieQuery.value = ""
            loading.value = true
            reload.value = reload.value + 1
        }
    }
    // Second step. It runs only after loading is false and matches by seriesId when the target
    // type is "series", otherwise by movie id. Example: type "series" with targetId "s1" picks the
    // first movie whose seriesId is "s1", selects the Anime or Series tab from its catalogType,
    // and opens that series page.
    LaunchedEffect(movieAsked.value, movies.value, loading.value) {
        val target = movieAsked.value ?: return@LaunchedEffect
        if (loading.value) return@LaunchedEffect
        val movie = movies.value.firstOrNull {
            (if (target.type == "series") it.seriesId else it.id) == target.targetId
        }
        if (movie != null) {
            tab.value = when (movie.catalogType) {
                "anime" -> PlayTab.Anime
                "series" -> PlayTab.Series
                else -> PlayTab.Movies
            }
            if (target.type == "series") {
                seriesOf.value = movie.seriesId
            } else {
                // Non-series targets are stored in VideoHost.movie instead of opening a detail
                // page.
                VideoHost.movie = movie
            }
        }
        // Cleared whether or not a match was found, so a missing target is dropped after one
        // completed load rather than retried.
        TabRequests.sharedMovie.value = null
    }

    val renameCategory = remember { mutableStateOf<String?>(null) }
    val categoryPickOpen = remember { mutableStateOf(false) }
    val sharePlaylistOpen = remember { mutableStateOf(false) }
    val shareCollectionOpen = remember { mutableStateOf(false) }

    // YouTube import state belongs to the signed-in user and resets when the account changes.
    val downloadOwner = RenvaTiaAuth.userId(ctx)
    // Keying on the user id discards the saved dialog flag, job id and draft when the account
    // changes. youtubeSubmitting and youtubeChecking are unkeyed and carry over.
    val youtubeOpen = rememberSaveable(downloadOwner) { mutableStateOf(false) }
    val youtubeConnectionOpen = rememberSaveable(downloadOwner) { mutableStateOf(false) }
    val youtubeJobId = rememberSaveable(downloadOwner) { mutableStateOf<String?>(null) }
    val youtubeDraftText = rememberSaveable(downloadOwner) { mutableStateOf("") }
    val youtubeDraftFolder = rememberSaveable(downloadOwner) { mutableStateOf<String?>(null) }
    val youtubeHasDraft = rememberSaveable(downloadOwner) { mutableStateOf(false) }
    // The live status, check result and error are not saved. After recreation they start empty,
    // and polling fills the status again from the saved job id.
    val youtubeJob = remember(downloadOwner) { mutableStateOf<MusicApi.DownloadStatus?>(null) }
    val youtubeSubmitting = remember { mutableStateOf(false) }
    val youtubeCheck = remember(downloadOwner) { mutableStateOf<MusicApi.DownloadCheck?>(null) }
    val youtubeChecking = remember { mutableStateOf(false) }
    val youtubeError = remember(downloadOwner) { mutableStateOf<String?>(null) }

    // A group that starts with the shared prefix names a sender, and sharedFrom is the rest of
    // that string. Groups recognised by isSharedMusicGroup also count as a shared view.
    val sharedFrom = group.value
        ?.takeIf { it.startsWith("\u0000shared:") }
        ?.removePrefix("\u0000shared:")
    val sharedView = sharedFrom != null || isSharedMusicGroup(group.value)

    // Polls the running YouTube download until it is done or failed.
    LaunchedEffect(youtubeJobId.value, downloadOwner) {
        // With no job id there is nothing to poll. The keys restart the loop when a new job id is
        // set or the user changes.
        val id = youtubeJobId.value ?: return@LaunchedEffect
        // Rechecked on every pass, so polling stops as soon as a different user is signed in.
        while (RenvaTiaAuth.userId(ctx) == downloadOwner) {
            // CancellationException is rethrown so that leaving composition or a key change ends
            // polling instead of being recorded as an error.
            val result = try {
                Result.success(MusicApi.downloadStatus(ctx, id))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            result.onSuccess { status ->
                youtubeJob.value = status
                youtubeError.value = null
                // On "done" the screen switches to the categories section, filtered to the import
                // folder, so the new track is in view. A folder of " Rock " becomes "Rock", and a
                // null or blank folder becomes the no-category sentinel. The dialog closes, the
                // draft is dropped, and reload fetches the track.
                if (status.status == "done") {
                    Celebrate.now()
                    YouTubeFlow.justAdded.value = status.trackId
                    musicSub.value = "categories"
                    q.value = ""
                    playlist.value = null
                    group.value = null
                    category.value = youtubeDraftFolder.value?.trim()?.takeIf { it.isNotBlank() } ?: "\u0000none"
                    youtubeOpen.value = false
                    youtubeHasDraft.value = false
                    youtubeDraftText.value = ""
                    Toast.makeText(ctx, ctx.getString(R.string.mobile_playYouTubeDone), Toast.LENGTH_SHORT).show()
                    reload.value = reload.value + 1
                    youtubeJobId.value = null
                }
                // A sign-in error starts the sign-in flow. Polling still ends below because the
                // status is "error".
                if (status.status == "error" && status.errorCode == "youtube_sign_in_required") {
                    YouTubeFlow.startSignIn()
                }
            }
            // A failed request keeps the previous status, shows the message and keeps polling.
            result.onFailure { youtubeError.value = it.message }
            // Only the terminal statuses "done" and "error" end the loop. Otherwise it waits two
            // seconds between requests.
            if (youtubeJob.value?.status in listOf("done", "error")) return@LaunchedEffect
            delay(2000L)
        }
    }

    val musicShared = musicSub.value == "shared"
    val faves = musicSub.value == "faves"
    val now = rememberPlayerNow()
    KeepScreenOn()

    // Reruns whenever reload or dataVersion() changes. The four fetches are independent, so one
    // failure does not skip the rest. Only a library failure sets error; news and shelf failures
    // keep the old values, and a grants failure empties offers.
    LaunchedEffect(reload.value, DataVersionGps.dataVersion()) {
        // Cleared first so a stale message does not outlive a successful reload.
        error.value = null
        val library = try {
            Result.success(MusicApi.library(ctx))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        library.onSuccess { lib.value = it }
        library.onFailure { error.value = it.message }

        val sharedNews = try {
            Result.success(MusicApi.sharedNews(ctx))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        sharedNews.onSuccess {
            news.value = it
            // Exposes the news total through TabRequests.musicNew to readers outside this screen.
            TabRequests.musicNew.intValue = it.total
        }

        val shelf = try {
            Result.success(MusicApi.movieShelf(ctx))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // The first list holds movies, including series episodes that are later matched by
        // seriesId. The second holds the series.
        shelf.onSuccess { (movieList, seriesList) ->
            movies.value = movieList
            series.value = seriesList
        }

        val pending = try {
            Result.success(
                HomeApi.grants(ctx).first.filter {
                    it.status == "pending" && (it.targetType == "song" || it.targetType == "playlist")
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        offers.value = pending.getOrElse { emptyList() }
        // Set to false even after failures, which also releases the shared-movie lookup.
        loading.value = false
    }

    // Finished uploads bump reload so the new tracks appear.
    UploadsDoneEffect { reload.value++ }

    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition.
        Offline.refresh(ctx)
    }

    // The Adult tab is labelled with the play_locked string.
    val tabTitles = mapOf(
        PlayTab.Music to stringResource(R.string.play_music),
        PlayTab.Movies to stringResource(R.string.play_movie),
        PlayTab.Series to stringResource(R.string.play_series),
        PlayTab.Anime to stringResource(R.string.play_anime),
        PlayTab.Adult to stringResource(R.string.play_locked),
    )

    // The multi-file picker uploads the chosen files. The folder-tree picker also passes the tab
    // state to onVideoPicked.
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        onAudioPicked(scope, ctx, uris)
    }
    val tabFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        onVideoPicked(scope, ctx, tab, uri)
    }

    // Tracks are split into own and shared by sharedFrom, and shared ones into singles and
    // collections by the sharedCollection flag.
    val tracks = lib.value?.tracks ?: emptyList()
    val own = tracks.filter { it.sharedFrom == null }
    val sharedTracks = tracks.filter { it.sharedFrom != null }
    val sharedSingles = sharedTracks.filter { !it.sharedCollection }
    val sharedCollections = sharedTracks.filter { it.sharedCollection }
    // Shared collections keyed by (sender, category); "\u0000none" marks tracks without a category.
    val sharedByFolder = sharedCollections.groupBy { track ->
        (track.sharedFrom ?: "") to (track.folder?.trim()?.takeIf { it.isNotBlank() } ?: "\u0000none")
    }

    // Own categories with their track counts, largest first.
    val categories = remember(own) {
        // Example: folders "Rock", " Rock", "Pop" and null give [("Rock", 2), ("Pop", 1)]. Blank
        // and null folders are skipped, trimming merges names that differ only by spaces, and ties
        // keep first-seen order because the sort is stable.
        own.mapNotNull { track -> track.folder?.trim()?.takeIf { it.isNotBlank() } }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .map { it.key to it.value }
    }

    val justAdded = YouTubeFlow.justAdded
    // Recomputed only when a key changes. sharedFrom and sharedTracks are not listed, but they
    // follow from group and tracks, which are. The list gets a base, then is narrowed by playlist,
    // group, category, favourites and query, then ordered.
    val visible = remember(
        own, tracks, q.value, playlist.value, group.value, lib.value, faves,
        category.value, musicSub.value, justAdded.value, freshIds.value
    ) {
        var list: List<MusicApi.Track> = tracks
        // Base list: a shared-music group uses its helper, a sender group uses that sender's
        // collection tracks, any section other than "all" uses own tracks, and "all" keeps
        // everything, shared tracks included.
        if (isSharedMusicGroup(group.value)) {
            list = sharedMusicTracks(tracks, group.value!!)
        } else if (sharedFrom != null) {
            list = sharedTracks.filter { it.sharedFrom == sharedFrom && it.sharedCollection }
        } else if (musicSub.value != "all") {
            list = own
        }
        // If the playlist id is not found, the let chain yields nothing and the list is left
        // unfiltered. The ids go into a set for membership tests.
        playlist.value?.let { id ->
            lib.value?.playlists?.firstOrNull { it.id == id }?.trackIds?.let { ids ->
                val idSet = ids.toSet()
                list = list.filter { it.id in idSet }
            }
        }
        // A plain group matches artist, album or exact folder. Shared groups were already applied
        // as the base and are skipped here.
        group.value
            ?.takeUnless { it.startsWith("\u0000shared:") || isSharedMusicGroup(it) }
            ?.let { g -> list = list.filter { it.artist == g || it.album == g || it.folder == g } }
        // The sentinel selects tracks with a null or blank folder. Other values compare against
        // the trimmed folder, whereas the group match above compares the folder untrimmed.
        category.value?.let { c ->
            list = if (c == "\u0000none") {
                list.filter { it.folder.isNullOrBlank() }
            } else {
                list.filter { it.folder?.trim() == c }
            }
        }
        if (faves) {
            list = list.filter { it.isFavorite }
        }
        // A case-insensitive substring search over title, artist and album, with a missing artist
        // or album treated as empty.
        if (q.value.isNotBlank()) {
            list = list.filter {
                it.title.contains(q.value, true) ||
                    (it.artist ?: "").contains(q.value, true) ||
                    (it.album ?: "").contains(q.value, true)
            }
        }
        if (playlist.value == null) {
            // Without a playlist, the newest track comes first by the first non-null timestamp
            // string, compared as text. Playlists keep their stored order.
            list = list.sortedByDescending { it.addedAt ?: it.sharedAddedAt ?: it.sharedAt ?: "" }
        }
        justAdded.value?.let { id ->
            list = list.sortedByDescending { it.id == id }
        }
        if (freshIds.value.isNotEmpty()) {
            // Fresh shared ids come first, newest sharedAddedAt first among them. All other tracks
            // share the empty key and keep their order. This if-expression is the remembered
            // result.
            list.sortedWith(
                compareByDescending<MusicApi.Track> { it.id in freshIds.value }
                    .thenByDescending { if (it.id in freshIds.value) it.sharedAddedAt ?: "" else "" }
            )
        } else {
            list
        }
    }

    // Full-screen subpages are checked in a fixed priority: marketplace, earn, finder, movie
    // detail, series detail. Each returns early, so the main screen and the dialogs at the bottom
    // are not composed.
    if (marketOpen.value) {
        BackHandler { marketOpen.value = false }
        Screen(
            title = stringResource(R.string.mobile_marketplace),
            onBack = { marketOpen.value = false },
        ) {
            MarketplacePage(marketOpen, tab, earnOpen, reload, requestedListing)
        }
        return
    }

    if (torrentOpen.value) {
        BackHandler { torrentOpen.value = false }
        app.renvatia.torrent.ui.TorrentScreen(onBack = { torrentOpen.value = false })
        return
    }

    if (earnOpen.value) {
        BackHandler { earnOpen.value = false }
        Screen(
            title = stringResource(R.string.mobile_passTab),
            onBack = { earnOpen.value = false },
        ) {
            EarnPassesPage(earnOpen, tab, reload)
        }
        return
    }

    // Checked before the movie detail, so setting finderOf from a detail page covers it. Closing
    // the finder returns to the detail page because movieOf is unchanged.
    val finderMovie = movies.value.firstOrNull { it.id == finderOf.value }
    if (finderMovie != null) {
        DetailsFinder(
            finderMovie,
            { finderOf.value = null },
            { c ->
                // A picked candidate is applied (an episode keeps its season and episode); null clears the match.
                scope.launch {
                    runCatching {
                        if (c == null) MovieDetailsApi.clear(ctx, finderMovie.id)
                        else MovieDetailsApi.apply(ctx, finderMovie.id, c.kind, c.tmdbId, finderMovie.season, finderMovie.episode)
                    }.onFailure {
                        Toast.makeText(ctx, it.message ?: it.toString(), Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                    finderOf.value = null
                    reload.value++
                }
            },
        )
        // Each subpage draws its own movie menu, because its early return skips the menu block at
        // the end.
        movieMenu.value?.let { m ->
            MovieMenu(
                m,
                { movieMenu.value = null },
                {
                    movieMenu.value = null
                    reload.value++
                },
            )
        }
        return
    }

    // Its callbacks play the movie, open its menu or open the finder.
    val detailMovie = movies.value.firstOrNull { it.id == movieOf.value }
    if (detailMovie != null) {
        MovieDetailPage(
            detailMovie,
            { movieOf.value = null },
            { playMovie(scope, ctx, detailMovie) },
            { movieMenu.value = detailMovie },
            { finderOf.value = detailMovie.id },
        )
        movieMenu.value?.let { m ->
            MovieMenu(
                m,
                { movieMenu.value = null },
                {
                    movieMenu.value = null
                    reload.value++
                },
            )
        }
        return
    }

    val detailSeries = series.value.firstOrNull { it.id == seriesOf.value }
    if (detailSeries != null) {
        // Episodes are the movies whose seriesId equals this series id.
        val episodes = movies.value.filter { it.seriesId == detailSeries.id }
        // The series menu is only offered while no episode of it is bound to a program.
        val onSeriesMenu: (() -> Unit)? =
            if (movies.value.none { it.seriesId == detailSeries.id && it.programId != null }) {
                { seriesMenu.value = detailSeries }
            } else {
                null
            }
        SeriesDetailPage(
            detailSeries,
            episodes,
            { seriesOf.value = null },
            { playMovie(scope, ctx, it) },
            { movieMenu.value = it },
            onSeriesMenu,
        )
        // On the series page the menu gets a third action that opens the finder for that episode.
        // The finder then takes priority over this page on the next composition.
        movieMenu.value?.let { m ->
            MovieMenu(
                m,
                { movieMenu.value = null },
                {
                    movieMenu.value = null
                    reload.value++
                },
                {
                    movieMenu.value = null
                    finderOf.value = m.id
                },
            )
        }
        seriesMenu.value?.let { s ->
            SeriesMenu(
                s,
                { seriesMenu.value = null },
                {
                    seriesMenu.value = null
                    // A completed series action closes the menu and reloads the shelf.
                    reload.value++
                },
            )
        }
        return
    }

    // The main screen. Its subtitle shows the track total once the library has loaded.
    Screen(
        title = stringResource(R.string.nav_music),
        subtitle = lib.value?.let { stringResource(R.string.mobile_playTracks, it.total.toString()) },
        headerTrailing = {
            PlayScreenRowContent(
                scope, ctx, youtubeOpen, tab, tabFileLauncher, fileLauncher,
                earnOpen, requestedListing, marketOpen,
            )
        },
        headerPill = R.drawable.play_header_light to R.drawable.play_header_dark,
        headerIcon = R.drawable.game_head_play,
    ) {
        // Receives the state holders themselves, not their values, so the tab content can write
        // selections, dialogs and reloads back into this screen.
        PlayTabsContent(
            tabTitles, tab, musicSub, playlist, group, category, categories, movieInspected, error, lib,
            news, offers, sharedView, musicShared, sharedSingles, visible, own, q, ctx, sharedByFolder,
            scope, sharedFrom, sharedTracks, now, justAdded, sharePlaylistOpen, shareCollectionOpen,
            freshIds, nameDialogOpen, playlistInfo, categoryPickOpen, renameCategory, loading, searchOpen,
            reload, trackMenu, movies, series, seriesOf, movieOf, { torrentOpen.value = true }, movieQuery, filling,
            movieSide, movieMenu,
        )
    }

    // Gets the library's playlists and the own category names. Its third action hands the track to
    // the cutter and closes the menu.
    trackMenu.value?.let { track ->
        TrackMenu(
            track,
            lib.value?.playlists ?: emptyList(),
            categories.map { it.first },
            { trackMenu.value = null },
            {
                trackMenu.value = null
                reload.value++
            },
            {
                cutTrack.value = track
                trackMenu.value = null
            },
        )
    }

    cutTrack.value?.let { track ->
        MusicCutter(track) { cutTrack.value = null }
    }

    if (categoryPickOpen.value) {
        // The target set is every own track when the categories section has no category chosen,
        // and otherwise the visible list. Shared tracks are removed either way, so only own tracks
        // get a category.
        val source = if (musicSub.value == "categories" && category.value == null) own else visible
        val ids = source.filter { it.sharedFrom == null }.map { it.id }
        CategoryDialog(
            null,
            categories.map { it.first },
            { categoryPickOpen.value = false },
            { name -> assignCategory(scope, categoryPickOpen, ctx, ids, reload, error, name) },
        )
    }

    renameCategory.value?.let { from ->
        val name = remember(from) { mutableStateOf(from) }
        AlertDialog(
            onDismissRequest = { renameCategory.value = null },
            confirmButton = {
                RenameCategoryButton(scope, ctx, from, name, category, renameCategory, reload, error)
            },
            dismissButton = {
                TextButton(onClick = { renameCategory.value = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { RenameCategoryTitle() },
            text = {
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, singleLine = true)
            },
            containerColor = C.surface,
            titleContentColor = C.ink,
            textContentColor = C.muted,
        )
    }

    if (sharePlaylistOpen.value) {
        // Nothing is drawn unless the selected playlist id resolves in the library.
        val pl = playlist.value?.let { id -> lib.value?.playlists?.firstOrNull { it.id == id } }
        if (pl != null) {
            // The recipient and message fields reset whenever the dialog leaves composition.
            val recipient = remember { mutableStateOf("") }
            val message = remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { sharePlaylistOpen.value = false },
                confirmButton = {
                    SharePlaylistButton(scope, ctx, pl, recipient, message, sharePlaylistOpen, error)
                },
                dismissButton = {
                    TextButton(onClick = { sharePlaylistOpen.value = false }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                },
                title = {
                    Text(
                        "${stringResource(R.string.mobile_playSharePlaylist)} \u00b7 ${pl.title}",
                        maxLines = 2,
                        style = Txt.h3,
                    )
                },
                text = {
                    OutlinedTextField(
                        value = recipient.value,
                        onValueChange = { recipient.value = it },
                        singleLine = true,
                    )
                    OutlinedTextField(value = message.value, onValueChange = { message.value = it })
                },
                containerColor = C.surface,
                titleContentColor = C.ink,
                textContentColor = C.muted,
            )
        }
    }

    if (shareCollectionOpen.value) {
        // Example: with the sentinel, folder is null and the title is the no-category string. With
        // no category, folder is null and the heading is share-all. With "Rock", folder and title
        // are "Rock". The category.value != null flag tells shareCollection whether a single
        // category is shared.
        val folder = category.value?.takeIf { it != "\u0000none" }
        val title = if (category.value == "\u0000none") {
            stringResource(R.string.mobile_playNoCategory)
        } else {
            folder ?: stringResource(R.string.mobile_playAll)
        }
        val heading = if (category.value != null) {
            stringResource(R.string.mobile_playShareCategory) + " \u00b7 " + title
        } else {
            stringResource(R.string.mobile_playShareAll)
        }
        MusicCollectionDialog(
            heading,
            { shareCollectionOpen.value = false },
            { recipient, message ->
                MusicApi.shareCollection(ctx, category.value != null, folder, title, recipient, message)
            },
            { showSharedToast(ctx, shareCollectionOpen, reload) },
        )
    }

    val flowConnecting = YouTubeFlow.connecting
    // Opens the connection dialog whenever the flow starts connecting. Nothing here closes it when
    // the flag turns false.
    LaunchedEffect(flowConnecting.value) {
        if (flowConnecting.value) {
            youtubeConnectionOpen.value = true
        }
    }

    if (youtubeConnectionOpen.value) {
        YouTubeConnection(
            { youtubeConnectionOpen.value = false },
            { finishYouTubeConnect(ctx, youtubeConnectionOpen, youtubeJobId, youtubeJob, youtubeError, youtubeOpen) },
            YouTubeFlow.linkAfter.value,
        )
    }

    // The import dialog is hidden while the connection dialog is open. Its draft and job state
    // remain meanwhile.
    if (youtubeOpen.value && !youtubeConnectionOpen.value) {
        // Uses the draft folder when a draft exists, otherwise the current category with the
        // sentinel mapped to no folder.
        val folder = if (youtubeHasDraft.value) {
            youtubeDraftFolder.value
        } else {
            category.value?.takeUnless { it == "\u0000none" }
        }
        MusicImportDialog(
            folder,
            youtubeJob.value,
            youtubeSubmitting.value,
            youtubeError.value,
            {
                // Dismissing keeps a draft only when the text is not blank, and discards the last
                // link check.
                youtubeCheck.value = null
                youtubeHasDraft.value = youtubeDraftText.value.isNotBlank()
                youtubeOpen.value = false
            },
            { text, target ->
                checkWeb(
                    scope, youtubeDraftText, youtubeDraftFolder, youtubeHasDraft, youtubeError,
                    youtubeChecking, ctx, youtubeCheck, text, target,
                )
            },
            { YouTubeFlow.startSignIn() },
            youtubeDraftText.value,
            { text, target ->
                youtubeDraftText.value = text
                youtubeDraftFolder.value = target
                youtubeHasDraft.value = true
            },
            categories.map { it.first },
            youtubeCheck.value,
            youtubeChecking.value,
            {
                // Imports the checked link into the draft folder. youtubeJobId, passed here, is
                // the key of the polling effect above.
                confirmYouTubeDownload(
                    youtubeCheck, youtubeDraftFolder, scope, youtubeSubmitting, youtubeError,
                    ctx, youtubeJob, youtubeJobId,
                )
            },
        )
    }

    if (nameDialogOpen.value) {
        val name = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { nameDialogOpen.value = false },
            confirmButton = {
                NameDialogButton(scope, ctx, name, nameDialogOpen, reload, error)
            },
            dismissButton = {
                TextButton(onClick = { nameDialogOpen.value = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { NameDialogTitle() },
            text = {
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, singleLine = true)
            },
            containerColor = C.surface,
            titleContentColor = C.ink,
            textContentColor = C.muted,
        )
    }

    // These menus serve the main screen only. The subpages draw their own because they return
    // before this point.
    movieMenu.value?.let { m ->
        MovieMenu(
            m,
            { movieMenu.value = null },
            {
                movieMenu.value = null
                reload.value++
            },
            {
                movieMenu.value = null
                finderOf.value = m.id
            },
        )
    }

    seriesMenu.value?.let { s ->
        SeriesMenu(
            s,
            { seriesMenu.value = null },
            {
                seriesMenu.value = null
                reload.value++
            },
        )
    }

    // Shows the playlist's track count. PlaylistInfoButton receives the playlist selection so its
    // action can change it.
    playlistInfo.value?.let { p ->
        AlertDialog(
            onDismissRequest = { playlistInfo.value = null },
            confirmButton = {
                PlaylistInfoButton(p, scope, ctx, playlist, playlistInfo, reload, error)
            },
            dismissButton = {
                TextButton(onClick = { playlistInfo.value = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(p.title, style = Txt.h3) },
            text = {
                Text(
                    stringResource(R.string.mobile_playTracks, p.trackIds.size.toString()),
                    style = Txt.body,
                )
            },
            containerColor = C.surface,
            titleContentColor = C.ink,
            textContentColor = C.muted,
        )
    }
}

/** The Play screen's media tabs; [catalog] is the catalogType a video entry shows under, [video] picks the "+" picker. */
enum class PlayTab(val catalog: String?, val video: Boolean) {
    Music(null, false), Movies("movie", true), Series("series", true), Anime("anime", true), Adult(null, false)
}

/** What the music list is narrowed to: search text, open playlist, group (artist, album or a share), sub-tab and category. */
class PlayBrowseState(
    val query: MutableState<String>,
    val playlist: MutableState<String?>,
    val group: MutableState<String?>,
    val section: MutableState<String?>,
    val category: MutableState<String?>,
)

/** The browse state, kept across recreation; the music list opens on its categories. */
@Composable
fun rememberPlayBrowseState() = PlayBrowseState(
    rememberSaveable { mutableStateOf("") },
    rememberSaveable { mutableStateOf<String?>(null) },
    rememberSaveable { mutableStateOf<String?>(null) },
    rememberSaveable { mutableStateOf<String?>("categories") },
    rememberSaveable { mutableStateOf<String?>(null) },
)

/*
 * Renders a tappable, long-pressable playlist category card that falls back to a plain row when
 * there is no artwork and no shared marker. Otherwise it layers, back to front, a fanned stack of
 * cover thumbnails anchored to the right edge, a left-to-right fading scrim, an optional
 * shared-with label in the top-right corner, and the title, count and meta text on the left.
 */
/**
 * Both callbacks are wired to the whole card, and in the fallback case they are passed through to
 * PlaylistRow.
 */
@Composable
fun CategoryCard(
    title: String, meta: String, covers: List<String>, sharedBadge: String? = null,
    onLong: () -> Unit,
    count: Int = 0,
    onClick: () -> Unit,
) {
    // The card is drawn whenever covers or a shared badge exist, so a badge with no covers still
    // gets the card, with the scrim over an empty area.
    if (covers.isEmpty() && sharedBadge == null) {
        PlaylistRow(title, meta, false, Ink.folder, onClick = onClick, onLongClick = onLong)
        return
    }
    val r = RectangleShape
    Box(
        Modifier.fillMaxWidth().height(92.dp).background(C.surface, r).border(1.dp, C.border, r).clipToBounds()
            .combinedClickable(onClick = onClick, onLongClick = onLong),
        contentAlignment = Alignment.TopStart,
    ) {
        // fanned cover stack from the right edge, clear of the text; back/front follows the
        // reversed order and each slot gets a fixed rotation from this list.
        val tilts = listOf(-7f, 5f, -3f, 0f)
        // Iterating reversed draws the highest index first, and later Box children paint on top,
        // so covers[0] ends up in front. With three covers, i=2 sits at -104dp at the back and i=0
        // at -12dp in front. Tilts repeat every four covers, so i=4 reuses -7f.
        covers.reversed().forEachIndexed { stackIndex, coverPath ->
            val i = covers.size - 1 - stackIndex
            // Rect (not rounded) frame around each cover.
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .offset(x = (-12 - i * 46).dp)
                    .size(76.dp)
                    .graphicsLayer { rotationZ = tilts[i % tilts.size] }
                    .background(C.surface, r).border(2.dp, C.surface, r).padding(2.dp),
            ) {
                // The 2dp padding leaves a 72dp area inside the 76dp frame, which the thumbnail
                // fills.
                RemoteThumb(coverPath, Modifier.fillMaxSize())
            }
        }
        // scrim fading to transparent as it nears the right so the fanned covers show
        // through there (right side keeps no scrim)
        Box(
            Modifier.matchParentSize().background(
                Brush.horizontalGradient(
                    0f to C.surface,
                    0.42f to C.surface.copy(alpha = 0.92f),
                    0.75f to C.surface.copy(alpha = 0.25f),
                    1f to Color.Transparent,
                ),
            ),
        )
        // shared-with marker
        if (sharedBadge != null) {
            // The badge value is formatted into the localized string resource.
            val sharedLabel = stringResource(R.string.mobile_playSharedBadge, sharedBadge)
            Text(
                sharedLabel,
                color = C.muted, style = Txt.xs,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                modifier = Modifier.align(Alignment.TopEnd).padding(S.xs).widthIn(max = 220.dp).background(C.surface, r).border(1.dp, C.border, r).padding(horizontal = S.xs, vertical = 2.dp),
            )
        }
        // playlist name + count on the left, overlaying the left edge of the stack
        Column(Modifier.align(Alignment.CenterStart).padding(horizontal = S.md).fillMaxWidth(0.6f), verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A weight with fill=false lets a long title shrink and ellipsize so the badge
                // stays visible, without stretching a short title to push the badge away.
                Text(title, color = C.ink, style = Txt.h3, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f, fill = false))
                // The badge shows only for positive counts. Zero, the default, hides it.
                if (count > 0) { Spacer(Modifier.width(S.xs)); CountBadge(count) }
            }
            // Meta has no maxLines, so long text can wrap within the 92dp card height.
            Text(meta, color = C.muted, style = Txt.xs)
        }
    }
}

/*
 * Shows a per-movie action menu as a modal bottom sheet, and also defines a category picker
 * dialog. The sheet's entries only set local boolean flags. Each flag composes its own AlertDialog
 * next to the sheet, which stays open underneath. Every confirm button sends its MusicApi call
 * through the shared act helper. That helper closes the dialog only after the call returns, calls
 * onChanged on success, and otherwise puts the failure message into the error state shown inside
 * the sheet.
 */
/** Lets the user pick one of [categories] or type a new one; [current] is marked as selected. */
@Composable
internal fun CategoryDialog(
    current: String?,
    categories: List<String>,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // The typed category lives only while this dialog is composed. Add passes it exactly as typed,
    // while tapping a listed row picks that category directly.
    var custom by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onPick(custom) }) { Text("Add") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Category") },
        text = {
            Column {
                // Each whole row is clickable, and its radio button repeats the same onPick, so
                // either target selects. A button is marked only when its name equals current
                // exactly.
                categories.forEach { category ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(category) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = category == current, onClick = { onPick(category) })
                        Text(category)
                    }
                }
                OutlinedTextField(
                    value = custom,
                    onValueChange = { custom = it },
                    label = { Text("New category") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        containerColor = C.surface,
        titleContentColor = C.ink,
        textContentColor = C.muted,
    )
}

/**
 * The per-movie bottom-sheet menu, with its edit, reference and delete dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MovieMenu(
    m: MusicApi.Movie,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    /** When set, shown as a "Never mind" entry in the sheet. */
    onCancel: (() -> Unit)? = null,
) {
    // The context is read here during composition because CompositionLocals cannot be read inside
    // the launched coroutines; every MusicApi call below receives it.
    val ctx = LocalContext.current
    // Coroutines started from this scope are cancelled when MovieMenu leaves the composition, so
    // the coroutine of a request still running at that point is cancelled too.
    val scope = rememberCoroutineScope()
    // Holds the last failure message. It is drawn inside the sheet rather than in the open dialog,
    // and it is reset to null whenever a menu entry is tapped.
    var error by remember { mutableStateOf<String?>(null) }
    var showEdit by remember { mutableStateOf(false) }
    var showReference by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }

    /** Runs [block] in the composition scope; calls onChanged on success,
     *  otherwise shows the failure's message. Cancellation is passed on. */
    fun act(block: suspend () -> Unit) {
        scope.launch {
            val result = try {
                block()
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            result.onSuccess { onChanged() }
            // A Throwable whose message is null sets error to null, so such a failure shows no
            // text at all.
            result.exceptionOrNull()?.let { error = it.message }
        }
    }

    // The sheet and the dialogs below are siblings, so opening a dialog leaves the sheet composed
    // behind it.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = C.bg, contentColor = C.ink) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp)) {
            Text(m.title, Modifier.padding(horizontal = 16.dp), style = Txt.body)

            ListItem(
                headlineContent = { Text("Edit show info") },
                modifier = Modifier.clickable { error = null; showEdit = true },
            )
            ListItem(
                headlineContent = { Text("Set reference title…") },
                modifier = Modifier.clickable { error = null; showReference = true },
            )
            ListItem(
                headlineContent = { Text("Delete…") },
                modifier = Modifier.clickable { error = null; showDelete = true },
            )

            // The error line appears under the three entries and disappears as soon as any entry
            // is tapped again.
            error?.let { Text(it, style = Txt.body, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }

            // This row exists only when the caller supplies onCancel. Tapping it calls onCancel
            // alone, not onDismiss.
            if (onCancel != null) {
                ListItem(
                    headlineContent = { Text("Never mind", color = C.muted) },
                    leadingContent = { Text("Quit importing", style = Txt.body) },
                    modifier = Modifier.clickable(onClick = onCancel),
                )
            }
        }
    }

    if (showEdit) {
        // These remember calls sit inside the if, so the drafts are dropped when the dialog
        // closes, and reopening starts again from m's current values.
        var titleDraft by remember { mutableStateOf(m.title) }
        // When catalogType is null, a movie with a non-null seriesId starts as "series" and
        // otherwise as "movie". This draft is keyed on m.id, so it resets if a different movie is
        // passed while the dialog is open.
        var catDraft by remember(m.id) { mutableStateOf(m.catalogType ?: if (m.seriesId != null) "series" else "movie") }
        // A null year becomes an empty draft rather than the text "null".
        var yearDraft by remember { mutableStateOf(m.year?.toString().orEmpty()) }
        AlertDialog(
            onDismissRequest = { showEdit = false },
            confirmButton = {
                TextButton(onClick = {
                    act {
                        // A blank year draft is sent as null, while the title and category are
                        // sent as they stand.
                        MusicApi.updateMovie(
                            ctx,
                            m.id,
                            title = titleDraft,
                            catalogType = catDraft,
                            year = yearDraft.ifBlank { null }?.toInt(),
                        )
                        // This runs only if updateMovie returned normally. On failure the dialog
                        // stays open with the user's drafts, and the message appears in the sheet.
                        showEdit = false
                    }
                }) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { showEdit = false }) { Text("Cancel") }
            },
            title = { Text("Edit") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    OutlinedTextField(
                        value = titleDraft,
                        onValueChange = { titleDraft = it },
                        label = { Text("Title") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("Type", style = Txt.body)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only these two values can be chosen here. If catDraft started as some
                        // other catalogType, neither radio is marked until one is tapped.
                        listOf("movie", "series").forEach { c ->
                            RadioButton(
                                selected = catDraft == c,
                                onClick = { catDraft = c },
                            )
                            Text(if (c == "movie") "Movie" else "Series", Modifier.padding(end = 16.dp))
                        }
                    }
                    // Input keeps only digits and at most four of them; for example, typing
                    // "19a85x2" filters to "19852" and is cut to "1985".
                    OutlinedTextField(
                        value = yearDraft,
                        onValueChange = { yearDraft = it.filter(Char::isDigit).take(4) },
                        label = { Text("Year") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            containerColor = C.surface,
            titleContentColor = C.ink,
            textContentColor = C.muted,
        )
    }

    if (showReference) {
        // The draft always starts empty rather than from an existing reference, and saving it
        // blank passes null to setReference.
        var draft by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showReference = false },
            confirmButton = {
                TextButton(onClick = {
                    act {
                        MusicApi.setReference(ctx, m.id, draft.ifBlank { null })
                        // Closing waits for setReference to finish, so a failed save keeps the
                        // typed text available for another try.
                        showReference = false
                    }
                }) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { showReference = false }) { Text("Cancel") }
            },
            title = { Text("Reference title") },
            text = {
                OutlinedTextField(value = draft, onValueChange = { draft = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
            },
            containerColor = C.surface,
            titleContentColor = C.ink,
            textContentColor = C.muted,
        )
    }

    // Delete has no fields. Confirming calls deleteMovie for m.id, then closes the dialog and
    // calls onChanged, but the sheet itself is not dismissed here.
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    act {
                        MusicApi.deleteMovie(ctx, m.id)
                        showDelete = false
                    }
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { showDelete = false }) { Text("Cancel") }
            },
            title = { Text("Delete this title?") },
            text = { Text(m.title, style = Txt.body) },
            containerColor = C.surface,
            titleContentColor = C.ink,
            textContentColor = C.muted,
        )
    }
}

/*
 * Draws one tappable playlist row, or a "create" entry when create is true, with an icon tile, a
 * one-line title, an optional subtitle and a trailing chevron.
 */
/**
 * onClick has no default and comes last, so callers can pass it as a trailing lambda; a long press
 * does nothing unless onLongClick is given.
 */
@Composable
internal fun PlaylistRow(
    title: String, subtitle: String?, create: Boolean = false,
    icon: ImageVector = Ink.queueMusic,
    onLongClick: () -> Unit = {}, onClick: () -> Unit
) {
    // Modifier order matters: clip comes first, so the rectangular background and the click
    // indication are cut to the rounded shape, and padding comes after combinedClickable, so the
    // whole row, padding included, takes taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(Radii.md)
            .background(C.surface, RectangleShape)
            .border(1.dp, C.border, Radii.md)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(S.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(S.md)
    ) {
        // Square icon tile; the "create" row shows an add icon instead of the given one.
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(Radii.sm)
                .background(if (create) C.hover else C.blue.copy(alpha = 0.14f), RectangleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (create) Ink.add else icon,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = C.blueText
            )
        }
        // weight(1f) gives the text column all the width left after the tile and chevron, which
        // keeps the chevron at the right edge and lets a long title ellipsize.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                style = Txt.body,
                color = C.ink,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A null subtitle adds no line, so the title stands alone.
            if (subtitle != null) Text(subtitle, style = Txt.xs, color = C.muted)
        }
        // The create row shows no chevron.
        if (!create) Icon(Ink.chevronRight, null, tint = C.muted)
    }
}

/*
 * An idle pane inside the Music tab: a sum of a track list and its first rows; the caller decides
 * what playing an index means.
 */
/** Idle state inside the Music tab: Play All / Shuffle and the first 12 tracks. */
@Composable
internal fun MusicIdlePane(
    list: List<MusicApi.Track>,
    onPlay: (Int) -> Unit,
    onShuffle: () -> Unit,
) {
    // Tracks with a null duration count as zero, so a list with no known durations sums to 0 and
    // gets no duration suffix.
    val totalMs = list.sumOf { (it.durationMs ?: 0L) }
    // Whole hours come first, then minutes within the hour. For example, 5,430,000 ms gives
    // 5430000/3600000 = 1 and (5430000/60000)%60 = 90%60 = 30, which yields " · 1:30 h". Any
    // positive total under a minute still shows " · 0:00 h".
    val durLabel = if (totalMs > 0) " · " + "%d:%02d h".format(totalMs / 3_600_000, (totalMs / 60_000) % 60) else ""
    Column(
        Modifier
            .fillMaxSize()
            .testTag("music-idle-pane")
            .verticalScroll(rememberScrollState())
            .padding(S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        // Themed scene accent above the player surface.
        app.renvatia.ui.kit.ThemeArt(R.drawable.game_scene_music, Modifier.fillMaxWidth().height(140.dp))
        // With art3d set, the header gets a rounded, 84%-opaque surface card. Otherwise the bare
        // Modifier passes through unchanged and the header sits directly under the scene art.
        Column(
            Modifier
                .fillMaxWidth()
                .then(
                    if (C.style.art3d) {
                        Modifier
                            .clip(Radii.xl)
                            .background(C.surface.copy(alpha = 0.84f))
                            .padding(S.sm)
                    } else {
                        Modifier
                    },
                ),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            // The count goes into the string resource as text, and the duration suffix is added
            // after the resource is formatted.
            Text(
                stringResource(R.string.mobile_playTracks, list.size.toString()) + durLabel,
                style = Txt.h3,
                color = C.ink,
                fontWeight = FontWeight.Bold,
            )
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(S.xs),
            ) {
                // Play All asks the caller to start from index 0.
                GameButton(
                    text = stringResource(R.string.mobile_playPlayAll),
                    icon = Ink.play,
                    onClick = { onPlay(0) },
                    modifier = Modifier.weight(1f),
                    tone = app.renvatia.ui.kit.GameTone.Primary,
                )
                GameButton(
                    text = stringResource(R.string.mobile_playShuffle),
                    icon = Ink.shuffle,
                    onClick = { onShuffle() },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // Only the first 12 rows are drawn. Because take keeps a prefix, i is still the track's
        // position in the full list, so onPlay(i) refers to the same track the caller holds.
        list.take(12).forEachIndexed { i, track ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .chunky(14.dp, lip = 2.dp) { onPlay(i) }
                    .padding(S.sm),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(40.dp).clip(Radii.sm).background(C.hover),
                    contentAlignment = Alignment.Center,
                ) {
                    // Copying the property into a local value lets the null check smart-cast it
                    // for RemoteThumb.
                    val coverUrl = track.coverUrl
                    if (coverUrl != null) {
                        RemoteThumb(data = coverUrl, modifier = Modifier.fillMaxSize())
                    } else {
                        Icon(Ink.musicNote, contentDescription = null,
                            modifier = Modifier.size(18.dp), tint = C.iconTone)
                    }
                }
                Column(Modifier.weight(1f)) {
                    Text(track.title, style = Txt.sm, color = C.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Null artist or folder values are dropped, so no stray separator appears.
                    // When both are null the subtitle is an empty string, but the row still
                    // renders it.
                    val sub = listOfNotNull(track.artist, track.folder).joinToString(" · ")
                    Text(sub, style = Txt.xs, color = C.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
