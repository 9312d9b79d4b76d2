/*
 * Builds the body of the Play screen from state holders and lists that the caller owns and passes
 * in. Reads of each MutableState during composition subscribe the screen to it, and writes go back
 * into the caller's holders. A top row of media tabs chooses the PlayTab. Music adds sub-tabs and
 * a list of workspace destinations. Movies, Series and Anime share one filtered movie body, and
 * Adult shows its own pane. When LocalWorkspacePresentation supplies a presentation, music and
 * movie content goes into split panels with a side rail. Otherwise the same content is drawn
 * inline in the column.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.net.MusicApi
import app.renvatia.player.Music
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.TabItem
import app.renvatia.ui.kit.TwoLevelTabs
import kotlinx.coroutines.CoroutineScope

/**
 * Body of the Play screen: the error banner, the media tabs, the music sub-tabs and the pane of
 * the selected tab.
 */
internal class PlayScreenBody(
    private val labels: Map<PlayTab, String>,
    private val tabState: MutableState<PlayTab>,
    private val musicSubState: MutableState<String?>,
    private val playlistState: MutableState<String?>,
    private val groupState: MutableState<String?>,
    private val categoryState: MutableState<String?>,
    private val categories: List<Pair<String, Int>>,
    private val movieInspectedState: MutableState<String?>,
    private val errorState: MutableState<String?>,
    private val libState: MutableState<MusicApi.Library?>,
    private val newsState: MutableState<MusicApi.SharedNews?>,
    private val offersState: MutableState<List<HomeApi.Inbox>>,
    private val sharedBrowse: Boolean,
    private val sharedOnly: Boolean,
    private val sharedSingles: List<MusicApi.Track>,
    private val shown: List<MusicApi.Track>,
    private val own: List<MusicApi.Track>,
    private val qState: MutableState<String>,
    private val ctx: Context,
    private val receivedCategories: Map<Pair<String, String>, List<MusicApi.Track>>,
    private val scope: CoroutineScope,
    private val receivedSource: String?,
    private val shared: List<MusicApi.Track>,
    private val now: Music.Now,
    private val justAddedState: MutableState<String?>,
    private val sharePlaylistOpenState: MutableState<Boolean>,
    private val shareCollectionOpenState: MutableState<Boolean>,
    private val freshIdsState: MutableState<Set<String>>,
    private val newPlaylistState: MutableState<Boolean>,
    private val playlistMenuState: MutableState<MusicApi.Playlist?>,
    private val moveShownOpenState: MutableState<Boolean>,
    private val categoryMenuState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val importingState: MutableState<Boolean>,
    private val reloadState: MutableState<Int>,
    private val menuForState: MutableState<MusicApi.Track?>,
    private val moviesState: MutableState<List<MusicApi.Movie>>,
    private val seriesState: MutableState<List<MusicApi.Series>>,
    private val seriesOfState: MutableState<String?>,
    private val detailOfState: MutableState<String?>,
    private val onTorrent: () -> Unit,
    private val movieQueryState: MutableState<String>,
    private val fillingState: MutableState<String?>,
    private val movieSideState: MutableState<Boolean?>,
    private val movieMenuState: MutableState<MusicApi.Movie?>,
) {
    // These properties delegate to the shared MutableState holders, so an assignment such as tab =
    // ... updates the caller's state and recomposes every reader.
    private var tab by tabState
    private var musicSub by musicSubState
    private var playlist by playlistState
    private var group by groupState
    private var category by categoryState
    private var movieInspected by movieInspectedState
    private var movieSide by movieSideState

    // As an operator this is composed by calling the instance like a function. Every state it
    // reads here triggers recomposition when it changes.
    @Composable
    operator fun invoke(c: ColumnScope) {
        // The short local aliases of constructor values are handed on as they are to
        // PlayMusicContent and PlayMovieBody. Modifier.weight calls below resolve against this
        // inner Column's scope, so the panes take the height left after the banner, tray and tabs.
        val catRows = categories;val isShared = sharedBrowse;val sharedSource = sharedOnly;val sharedTracks = sharedSingles;val activeMusicRows = shown;val musicTracks = own;val query = qState;val context = ctx;val receivedRows = receivedCategories;val coroutineScope = scope;val sourceLabel = receivedSource;val onlineTracks = shared;val nowState = now;Column(Modifier.fillMaxSize()) {
                // The banner appears only while errorState holds a message and disappears once it
                // is set back to null.
                val err = errorState.value
                if (err != null) Banner(err,
                    BannerTone.Danger)
                TransferTray()
                val lib = libState.value
                // This is empty until the library has loaded, so no playlist destinations show
                // before then.
                val playlistButtons = lib?.playlists.orEmpty()

                // Tab keys must equal PlayTab constant names, because the selection callback maps
                // the key back with PlayTab.valueOf. An unknown key would make valueOf throw.
                // labels.getValue throws if a tab has no label. The Music badge shows the news
                // total, or 0 when there is no news.
                PlayMediaNavigation(listOf(TabItem(key = "Music",
                    label = labels.getValue(PlayTab.Music), icon = Ink.musicNote,
                    badge = newsState.value?.total ?: 0, art = R.drawable.game_play_music),
                    TabItem(key = "Movies",
                    label = labels.getValue(PlayTab.Movies), icon = Ink.movie,
                    art = R.drawable.game_play_movies),
                    TabItem(key = "Series",
                    label = labels.getValue(PlayTab.Series), icon = Ink.movie,
                    art = R.drawable.game_play_series),
                    TabItem(key = "Anime",
                    label = labels.getValue(PlayTab.Anime), icon = Ink.starOutline,
                    art = R.drawable.game_play_anime), TabItem(key = "Adult",
                    label = labels.getValue(PlayTab.Adult), icon = Ink.lock,
                    art = R.drawable.game_play_adult)), tab.name, {
                        tab = PlayTab.valueOf(it)
                        // Another tab picked drops a Locked request still waiting on the vault's PIN, so the next one counts.
                        if (tab != PlayTab.Adult) TabRequests.adultTab.value = null })
                // The second tab row exists only on the Music tab. Its first level is empty, so it
                // shows just the music sub-tabs, selected by the string in musicSub.
                if (tab == PlayTab.Music) TwoLevelTabs(emptyList<TabItem>(), tab.name, { },
                    if (tab == PlayTab.Music) listOf(TabItem(key = "categories",
                        label = stringResource(R.string.mobile_playCategories), icon = Ink.folder,
                        badge = newsState.value?.total ?: 0),
                        TabItem(key = "faves",
                        label = stringResource(R.string.mobile_playFavourites), icon = Ink.starOutline),
                        TabItem(key = "shared",
                        label = stringResource(R.string.mobile_playShared), icon = Ink.inbox,
                        badge = offersState.value.size),
                        TabItem(key = "lists",
                        label = stringResource(R.string.mobile_playPlaylists), icon = Ink.queueMusic),
                        TabItem(key = "all",
                        label = stringResource(R.string.mobile_playAll), icon = Ink.libraryMusic))
                    else emptyList(), musicSub, { musicSub = it
                        // Changing sub-tab clears playlist, group and category so that a selection
                        // made under one sub-tab does not carry into another.
                        playlist = null
                        group = null
                        category = null })
                when (tab) {
                    PlayTab.Music -> {
                        // A null presentation means the inline layout. A non-null one supplies
                        // Panels with destinations and a rail.
                        val presentation = LocalWorkspacePresentation.current
                        // These five fixed destinations use the same keys as the sub-tabs above.
                        // Each click sets musicSub and clears the three narrower selections, just
                        // as a sub-tab click does.
                        val musicSection =
                            listOf(WorkspaceDestination(key =
                                "categories", title = stringResource(R.string.mobile_playCategories),
                                icon = Ink.folder, selected = musicSub == "categories",
                                badge = newsState.value?.total ?: 0, onSelect = {
                                    musicSub = "categories"
                                    category = null
                                    playlist = null
                                    group = null
                                }), WorkspaceDestination(key =
                                "faves", title = stringResource(R.string.mobile_playFavourites),
                                icon = Ink.starOutline, selected = musicSub == "faves",
                                onSelect = {
                                    musicSub = "faves"
                                    category = null
                                    playlist = null
                                    group = null
                                }), WorkspaceDestination(key =
                                "shared", title = stringResource(R.string.mobile_playShared),
                                icon = Ink.inbox, selected = musicSub == "shared",
                                badge = offersState.value.size, onSelect = {
                                    musicSub = "shared"
                                    category = null
                                    playlist = null
                                    group = null
                                }), WorkspaceDestination(key =
                                "lists", title = stringResource(R.string.mobile_playPlaylists),
                                icon = Ink.queueMusic, selected = musicSub == "lists",
                                onSelect = {
                                    musicSub = "lists"
                                    category = null
                                    playlist = null
                                    group = null
                                }), WorkspaceDestination(key =
                                "all", title = stringResource(R.string.mobile_playAll),
                                icon = Ink.libraryMusic, selected = musicSub == "all",
                                onSelect = {
                                    musicSub = "all"
                                    category = null
                                    playlist = null
                                    group = null
                                }))
                                      // One destination is added per category row and one per
                                      // playlist. For example, the row ("Rock", 12) becomes key
                                      // "category:Rock" with count 12, and clicking it sets
                                      // musicSub to "categories" and category to "Rock". A
                                      // category is shown selected only outside shared browsing. A
                                      // playlist's count is its number of track ids.
                                      val destinations =
                            musicSection + catRows.map { (name, count) ->
                                WorkspaceDestination(key =
                                    "category:$name", title = name, icon = Ink.folder,
                                    selected = category == name && !isShared, badge = count,
                                    onSelect = {
                                        musicSub = "categories"
                                        category = name
                                        playlist = null
                                        group = null
                                    })
                            } + playlistButtons.map { playlistItem ->
                                WorkspaceDestination(key =
                                    "playlist:${playlistItem.id}", title = playlistItem.title,
                                    icon = Ink.queueMusic,
                                    selected = playlist == playlistItem.id,
                                    badge = playlistItem.trackIds.size, onSelect = {
                                        musicSub = "lists"
                                        playlist = playlistItem.id
                                        category = null
                                        group = null
                                    })
                            }
                        // The music content is wrapped once so both layouts render the same body.
                        // It receives the state holders themselves rather than their values, so it
                        // can write selections, menus and loading flags back.
                        val musicContent: @Composable ColumnScope.() -> Unit = {
                            PlayMusicContent(sharedSource, sharedTracks, activeMusicRows, isShared,
                                musicTracks, query, playlistState, categoryState, groupState,
                                musicSubState, context, presentation, playlistButtons, receivedRows,
                                coroutineScope, catRows, sourceLabel, onlineTracks, nowState,
                                justAddedState, sharePlaylistOpenState, shareCollectionOpenState,
                                freshIdsState, newPlaylistState, playlistMenuState, newsState,
                                moveShownOpenState, categoryMenuState, loadingState, offersState,
                                libState, importingState, reloadState, errorState, menuForState)
                        }
                        // In the panel layout the content fills the weighted panel under the
                        // "music" key. The destinations list drives navigation, and PlayMusicRail
                        // renders the rail.
                        if (presentation != null)
                            presentation.Panels("music", Modifier.weight(1.0f), destinations,
                                { PlayMusicRail(nowState, activeMusicRows, context, presentation) },
                                320f) {
                                musicContent()
                            }
                        else musicContent(this)
                    }
                    // The three video tabs share one body and differ only in which entries pass
                    // the catalog filter.
                    PlayTab.Movies, PlayTab.Series, PlayTab.Anime -> {
                        // An entry's catalog is the catalogType of its loaded series, else its own
                        // catalogType, else "series" when it has a seriesId and "movie" when it
                        // has none. The entry is kept when that string equals tab.catalog. A
                        // series type takes priority over the entry's own type, and a seriesId
                        // with no loaded series falls through to the entry's own type.
                        val sourceEntries = moviesState.value.filter { movie ->
                            (seriesState.value.firstOrNull { it.id == movie.seriesId }?.catalogType
                                ?: movie.catalogType ?: if (movie.seriesId !=
                                null) "series" else "movie") == tab.catalog
                        }
                        val presentation = LocalWorkspacePresentation.current
                        val movieBody: @Composable ColumnScope.() -> Unit = {
                            PlayMovieBody(sourceEntries, presentation, seriesOfState,
                                movieInspectedState, detailOfState, tabState, onTorrent,
                                movieQueryState, moviesState, coroutineScope, context, fillingState,
                                reloadState, seriesState, movieSideState)
                        }
                        // Only the panel layout keeps an inspected entry in sync for the rail. The
                        // inline layout leaves movieInspected alone.
                        if (presentation != null) {
                            // The effect reruns when the side state changes, when the tab changes,
                            // or when a different entry comes first in the filtered list.
                            LaunchedEffect(
                                movieSide, tab,
                                sourceEntries.firstOrNull()?.id
                            ) {
                                // A null side means the panels have not reported a side yet, so
                                // the effect does nothing. Otherwise the same value is written
                                // back.
                                movieSide = movieSide ?: return@LaunchedEffect
                                // When the side is false, the selection is cleared. A selection
                                // still in the filtered list is kept. Otherwise the first entry is
                                // picked, so moving from Movies to Series replaces a movie id that
                                // no longer matches. With an empty list the selection stays as it
                                // was.
                                when {
                                    movieSide == false -> movieInspected = null
                                    sourceEntries.any { it.id == movieInspected } -> Unit
                                    else -> sourceEntries.firstOrNull()?.id?.let {
                                        movieInspected = it
                                    }
                                }
                            }
                            // The lookup yields null when the stored id is not among this tab's
                            // entries, and the rail then receives null.
                            val inspected = sourceEntries.find { it.id == movieInspected }
                            // The rail is 336dp wide. Side changes from the panels are written
                            // into movieSide, which is one of the keys that rerun the effect
                            // above.
                            presentation.Panels("movies", Modifier.weight(1.0f),
                                side = { PlayMovieRail(inspected, detailOfState, movieMenuState) },
                                sideWidth = 336f, onSideChange = { movieSide = it }) {
                                movieBody()
                            }
                        } else movieBody(this)
                    }
                    // The Adult tab has no panel split and no rail. It fills the remaining height
                    // with AdultPane alone.
                    PlayTab.Adult -> Box(Modifier.weight(1.0f)) {
                        AdultPane()
                    }
                }
            }
    }
}

/** The Play screen's body: [PlayScreenBody] over the screen's state holders, in their order. */
@Composable
internal fun ColumnScope.PlayTabsContent(
    labels: Map<PlayTab, String>, tab: MutableState<PlayTab>, musicSub: MutableState<String?>,
    playlist: MutableState<String?>, group: MutableState<String?>, category: MutableState<String?>,
    categories: List<Pair<String, Int>>, movieInspected: MutableState<String?>, error: MutableState<String?>,
    lib: MutableState<MusicApi.Library?>, news: MutableState<MusicApi.SharedNews?>,
    offers: MutableState<List<HomeApi.Inbox>>, sharedBrowse: Boolean, sharedOnly: Boolean,
    sharedSingles: List<MusicApi.Track>, shown: List<MusicApi.Track>, own: List<MusicApi.Track>,
    q: MutableState<String>, ctx: Context, receivedCategories: Map<Pair<String, String>, List<MusicApi.Track>>,
    scope: CoroutineScope, receivedSource: String?, shared: List<MusicApi.Track>, now: Music.Now,
    justAdded: MutableState<String?>, sharePlaylistOpen: MutableState<Boolean>,
    shareCollectionOpen: MutableState<Boolean>, freshIds: MutableState<Set<String>>,
    newPlaylist: MutableState<Boolean>, playlistMenu: MutableState<MusicApi.Playlist?>,
    moveShownOpen: MutableState<Boolean>, categoryMenu: MutableState<String?>, loading: MutableState<Boolean>,
    importing: MutableState<Boolean>, reload: MutableState<Int>, menuFor: MutableState<MusicApi.Track?>,
    movies: MutableState<List<MusicApi.Movie>>, series: MutableState<List<MusicApi.Series>>,
    seriesOf: MutableState<String?>, detailOf: MutableState<String?>, onTorrent: () -> Unit,
    movieQuery: MutableState<String>, filling: MutableState<String?>, movieSide: MutableState<Boolean?>,
    movieMenu: MutableState<MusicApi.Movie?>,
) = PlayScreenBody(
    labels, tab, musicSub, playlist, group, category, categories, movieInspected, error, lib, news, offers,
    sharedBrowse, sharedOnly, sharedSingles, shown, own, q, ctx, receivedCategories, scope, receivedSource,
    shared, now, justAdded, sharePlaylistOpen, shareCollectionOpen, freshIds, newPlaylist, playlistMenu,
    moveShownOpen, categoryMenu, loading, importing, reload, menuFor, movies, series, seriesOf, detailOf,
    onTorrent, movieQuery, filling, movieSide, movieMenu,
)(this)
