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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.net.MusicApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.player.Offline
import app.renvatia.player.VideoHost
import app.renvatia.player.rememberPlayerNow
import app.renvatia.ui.kit.Celebrate
import app.renvatia.ui.kit.Screen
import app.renvatia.ui.kit.UiLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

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

    val selectedItem = remember { mutableStateOf<String?>(null) }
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
    val selectMode = remember { mutableStateOf(false) }

    val gridMode = rememberSaveable { mutableStateOf(false) }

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
    LaunchedEffect(reload.value, dataVersion()) {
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
    // state to uploadPickedForTab.
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uploadPickedFiles(scope, ctx, uris)
    }
    val tabFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uploadPickedForTab(scope, ctx, tab, uri)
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
            {
                finderOf.value = null
                reload.value++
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
        actions = {
            PlayHeaderActions(
                scope, ctx, youtubeOpen, tab, tabFileLauncher, fileLauncher,
                earnOpen, requestedListing, marketOpen,
            )
        },
        headerImages = R.drawable.play_header_light to R.drawable.play_header_dark,
        headerIcon = R.drawable.game_head_play,
    ) {
        // Receives the state holders themselves, not their values, so the tab content can write
        // selections, dialogs and reloads back into this screen.
        PlayTabsContent(
            tabTitles, tab, musicSub, playlist, group, category, categories, gridMode, error, lib,
            news, offers, sharedView, musicShared, sharedSingles, visible, own, q, ctx, sharedByFolder,
            scope, sharedFrom, sharedTracks, now, justAdded, sharePlaylistOpen, shareCollectionOpen,
            freshIds, nameDialogOpen, playlistInfo, categoryPickOpen, renameCategory, loading, searchOpen,
            reload, trackMenu, movies, series, seriesOf, movieOf, onBack, movieQuery, selectedItem,
            selectMode, movieMenu,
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
            { collectionShared(ctx, shareCollectionOpen, reload) },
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
            { youTubeConnected(ctx, youtubeConnectionOpen, youtubeJobId, youtubeJob, youtubeError, youtubeOpen) },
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
                checkYouTubeLink(
                    youtubeDraftText, youtubeDraftFolder, scope, youtubeHasDraft, youtubeError,
                    ctx, youtubeChecking, youtubeCheck, text, target,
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
                startYouTubeImport(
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
