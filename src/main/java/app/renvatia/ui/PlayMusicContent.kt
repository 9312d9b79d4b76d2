/*
 * The Music tab's pane: the toolbar over the list of the chosen sub-tab. Categories shows a card
 * per category, Playlists a row per playlist (and one that makes a new one), Shared the pending
 * offers, the songs sent singly (by sender) and a card per shared collection; once a category,
 * playlist, collection or search narrows it, or on Favourites and All, the list holds the tracks
 * the screen filtered. Opening a shared collection puts its new tracks first and marks them seen.
 * Beside it in the tablet's panels, the rail holds the player, or the idle pane while nothing plays.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.net.MusicApi
import app.renvatia.player.Music
import app.renvatia.player.Offline
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.PlayMusicContent(
    sharedOnly: Boolean, sharedSingles: List<MusicApi.Track>, shown: List<MusicApi.Track>, sharedBrowse: Boolean,
    own: List<MusicApi.Track>, query: MutableState<String>, playlist: MutableState<String?>,
    category: MutableState<String?>, group: MutableState<String?>, musicSub: MutableState<String?>, ctx: Context,
    presentation: WorkspacePresentation?, playlists: List<MusicApi.Playlist>,
    received: Map<Pair<String, String>, List<MusicApi.Track>>, scope: CoroutineScope,
    categories: List<Pair<String, Int>>, sharedFrom: String?, shared: List<MusicApi.Track>, now: Music.Now,
    justAdded: MutableState<String?>, sharePlaylistOpen: MutableState<Boolean>,
    shareCollectionOpen: MutableState<Boolean>, freshIds: MutableState<Set<String>>,
    newPlaylist: MutableState<Boolean>, playlistMenu: MutableState<MusicApi.Playlist?>,
    news: MutableState<MusicApi.SharedNews?>, moveShownOpen: MutableState<Boolean>,
    categoryMenu: MutableState<String?>, loading: MutableState<Boolean>, offers: MutableState<List<HomeApi.Inbox>>,
    lib: MutableState<MusicApi.Library?>, importing: MutableState<Boolean>, reload: MutableState<Int>,
    error: MutableState<String?>, menuFor: MutableState<MusicApi.Track?>,
) {
    val section = musicSub.value
    // The open playlist is the one whose id equals playlist; an id with no match leaves it null,
    // as if no playlist were chosen.
    val open = playlists.firstOrNull { it.id == playlist.value }
    // A page of cards until something narrows it to tracks.
    val narrowed = open != null || category.value != null || group.value != null || query.value.isNotBlank()
    // The tracks shown that are not yet stored offline; the toolbar shows their count, and its
    // download action fetches exactly these.
    val missing = shown.filterNot { Offline.isDownloaded(it.id) }
    // Back is offered only while a playlist, category or group narrows the list; a query alone
    // gets no back action. Sharing is the playlist inside a playlist, nothing in shared views, and
    // the collection otherwise.
    MusicToolbar(
        query.value, { query.value = it },
        if (open != null || category.value != null || group.value != null) ({
            playlist.value = null
            category.value = null
            group.value = null
        }) else null,
        when {
            open != null -> ({ sharePlaylistOpen.value = true })
            sharedBrowse || sharedOnly -> null
            else -> ({ shareCollectionOpen.value = true })
        },
        stringResource(
            if (open != null) R.string.mobile_playSharePlaylist
            else if (category.value != null) R.string.mobile_playShareCategory else R.string.mobile_playShareAll,
        ),
        shown.isNotEmpty(),
        missing.size,
        { Music.play(ctx, shown.toMediaItems()) },
        {
            // Shuffle mode is turned on, and the queue itself is a shuffled copy of the shown
            // tracks.
            Music.setShuffle(true)
            Music.play(ctx, shown.shuffled().toMediaItems())
        },
        { missing.forEach { Offline.download(ctx, it.id, it.audioUrl, it.title) } },
    )
    val allTitle = stringResource(R.string.mobile_playTracks, shown.size.toString())
    LazyColumn(
        Modifier.weight(1f).testTag("music-list"),
        contentPadding = PaddingValues(horizontal = S.md, vertical = S.sm),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        val importable = lib.value?.importable.orEmpty()
        // The import card is the first item, and only on the "all" section when the library lists
        // importable items.
        if (section == "all" && importable.isNotEmpty()) item { PlayScreenImportItem(importable, scope, ctx, importing, reload) }
        when {
            // Shared lists pending offers first, then songs sent singly, then a card per received
            // collection.
            section == "shared" && !narrowed -> {
                items(offers.value.size) { i ->
                    val offer = offers.value[i]
                    SharedOfferCard(offer) { accepted ->
                        scope.launch {
                            // reload is bumped even when the answer fails, so the offers refetch
                            // either way.
                            runCatching { HomeApi.answer(ctx, offer.id, accepted) }.onFailure { error.value = it.message }
                            reload.value++
                        }
                    }
                }
                // Singles are grouped by sender and playlist title joined with a NUL character; a
                // sender with no playlist title gives the sender plus a NUL. Each group gets a
                // header and then its track rows.
                sharedSingles.groupBy { it.sharedFrom + "\u0000" + it.sharedPlaylistTitle.orEmpty() }.forEach { (who, list) ->
                    item { PlayScreenTrackHeader(list, who, ctx) }
                    tracks(list, now, ctx, menuFor, justAdded, freshIds)
                }
                received.forEach { (key, list) ->
                    val (from, folder) = key
                    item {
                        // The card shows up to four distinct covers and badges the count of
                        // sharedNew tracks. Its name is the first track's sharedName, or "@" plus
                        // the sender when that is null or blank.
                        CategoryCard(
                            if (folder == "\u0000none") stringResource(R.string.mobile_playNoCategory) else folder,
                            stringResource(R.string.mobile_playTracks, list.size.toString()),
                            list.mapNotNull { it.coverUrl }.distinct().take(4),
                            list.first().sharedName?.takeIf { it.isNotBlank() } ?: "@$from",
                            onLong = {},
                            count = list.count { it.sharedNew },
                        ) {
                            // Opening keeps the new track ids in freshIds, which the track rows
                            // receive. group gets a NUL-led "shared:" value plus the sender, and
                            // category the folder, which together narrow the list.
                            val fresh = list.filter { it.sharedNew }
                            freshIds.value = fresh.map { it.id }.toSet()
                            group.value = "\u0000shared:$from"
                            category.value = folder
                            // The grant ids of the new tracks, made distinct, are marked seen in
                            // the background; a failure is ignored and shows nothing.
                            scope.launch {
                                runCatching { MusicApi.markSharedSeen(ctx, fresh.mapNotNull { it.sharedGrantId }.distinct()) }
                            }
                        }
                    }
                }
            }
            section == "lists" && !narrowed -> {
                // The create row comes first, then one row per playlist with its track count; a
                // long press opens that playlist's menu.
                item { PlaylistRow(stringResource(R.string.mobile_playNewPlaylist), null, create = true) { newPlaylist.value = true } }
                items(playlists.size) { i ->
                    val p = playlists[i]
                    PlaylistRow(
                        p.title, stringResource(R.string.mobile_playTracks, p.trackIds.size.toString()),
                        onLongClick = { playlistMenu.value = p },
                    ) { playlist.value = p.id }
                }
            }
            section == "categories" && !narrowed && !sharedBrowse -> {
                val loose = own.filter { it.folder.isNullOrBlank() }
                (categories + listOfNotNull(("\u0000none" to loose.size).takeIf { loose.isNotEmpty() })).forEach { (name, count) ->
                    item {
                        // Members match on the trimmed folder, and they feed only the cover
                        // mosaic; the count comes from categories. A long press opens no menu for
                        // the no-category entry.
                        val members = if (name == "\u0000none") loose else own.filter { it.folder?.trim() == name }
                        CategoryCard(
                            if (name == "\u0000none") stringResource(R.string.mobile_playNoCategory) else name,
                            stringResource(R.string.mobile_playTracks, count.toString()),
                            members.mapNotNull { it.coverUrl }.distinct().take(4),
                            onLong = { if (name != "\u0000none") categoryMenu.value = name },
                        ) { category.value = name }
                    }
                }
            }
            else -> {
                // The heading is the playlist title, then the category unless it is the
                // no-category marker, then the group unless it starts with NUL (the shared
                // groups), and last "N tracks" for the shown list.
                val title = open?.title
                    ?: category.value?.let { if (it == "\u0000none") null else it }
                    ?: group.value?.takeUnless { it.startsWith("\u0000") }
                    ?: allTitle
                // The category flag is true only for a real category outside shared browsing; the
                // move option also needs own browsing and at least one shown track.
                val heading = MusicListHeadingItem(
                    title, sharedBrowse, shown, category.value != null && category.value != "\u0000none" && !sharedBrowse,
                    category, !sharedBrowse && shown.isNotEmpty(), categoryMenu, moveShownOpen,
                )
                item { heading(this) }
                tracks(shown, now, ctx, menuFor, justAdded, freshIds)
            }
        }
    }
}

/** One row per track of [list]; a tap plays the list from that track. */
private fun LazyListScope.tracks(
    list: List<MusicApi.Track>, now: Music.Now, ctx: Context, menuFor: MutableState<MusicApi.Track?>,
    justAdded: MutableState<String?>, freshIds: MutableState<Set<String>>,
) {
    // One row builder serves the whole list, and each row is found by its index. Keys are track
    // ids, so an id may appear only once in [list].
    val row = MusicTrackItem(list, now, ctx, list, menuFor, justAdded, freshIds)
    items(list.size, key = { list[it].id }) { row(it) }
}

/** The rail beside the music list: the player while a song is loaded, the idle pane otherwise. */
@Composable
internal fun PlayMusicRail(now: Music.Now, shown: List<MusicApi.Track>, ctx: Context, presentation: WorkspacePresentation) {
    // now.id is non-null while a song is loaded, and the rail then shows the workspace's player.
    if (now.id != null) {
        presentation.MusicPlayer()
    } else {
        // The idle pane plays the shown list from the tapped index, or turns shuffle on and plays
        // a shuffled copy.
        MusicIdlePane(shown, { i -> Music.play(ctx, shown.toMediaItems(), i) }) {
            Music.setShuffle(true)
            Music.play(ctx, shown.shuffled().toMediaItems())
        }
    }
}
