/*
 * Renders the body of a movie category: a search row with a torrent button, an optional row for
 * filling in missing details, and then a grid of matching series and standalone movies, or an
 * empty state when nothing matches. All screen state comes in as MutableState holders owned by the
 * caller. Property delegates read those holders inside composition, so changes made elsewhere
 * trigger recomposition. The query filters both series and movies, and the merged result drives
 * the grid. Each grid cell receives the selection and detail holders unchanged.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.MusicApi
import app.renvatia.net.videoCatalogue
import app.renvatia.ui.kit.EmptyState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own. The holders typed MutableState<*> are never read here; they are only
 * forwarded to FootageCell or movieBodyLaunch.
 */
internal class MovieBody(
    private val categoryMovies: List<MusicApi.Movie>,
    private val workspace: WorkspacePresentation?,
    private val seriesOfDelegate: MutableState<*>,
    private val movieInspectedDelegate: MutableState<*>,
    private val detailOfDelegate: MutableState<*>,
    private val tabDelegate: MutableState<PlayTab>,
    private val onTorrent: () -> Unit,
    private val movieQueryDelegate: MutableState<String>,
    private val moviesDelegate: MutableState<List<MusicApi.Movie>>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val fillingDelegate: MutableState<String?>,
    private val reloadDelegate: MutableState<*>,
    private val seriesDelegate: MutableState<List<MusicApi.Series>>,
    private val movieSideDelegate: MutableState<*>,
) {
    /**
     * Only the query is a writable delegate, so typing in SearchField writes straight into the
     * caller's state. The other delegates below are read-only views.
     */
    private var movieQuery by movieQueryDelegate
    private val filling by fillingDelegate
    private val movies by moviesDelegate
    private val series by seriesDelegate
    private val tab by tabDelegate

    /**
     * Declared on ColumnScope so that Modifier.weight is available, which means it must be called
     * inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = S.md, vertical = S.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the field take the leftover width while the torrent button keeps its
            // natural size.
            SearchField(movieQuery, { movieQuery = it }, stringResource(R.string.mobile_playMovieSearch), Modifier.weight(1f))
            // Hand the current tab's catalog to the torrent view before opening it.
            TextButton(
                onClick = {
                    TabRequests.torrentCatalog.value = tab.catalog
                    onTorrent()
                },
                content = { Text(stringResource(R.string.mobile_playTorrentWebUi)) },
            )
        }
        // Offer a manual fill while some own titles still lack details.
        if (movies.any { it.sharedFrom == null && !it.hasDetails }) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = S.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the fill status text, or nothing when the status is null.
                Text(
                    filling ?: "",
                    style = Txt.xs,
                    color = C.muted,
                    maxLines = 2,
                    modifier = Modifier.weight(1f),
                )
                // The button counts as busy only while the status ends with an ellipsis. For
                // example, "Filling 3/10…" disables it and "Done" enables it. A null status gives
                // null != true, so it also counts as idle.
                val fillIdle = filling?.endsWith("…") != true
                // The fill runs in the caller's scope, outside composition, and receives the
                // status and reload holders themselves rather than their current values.
                TextButton(
                    onClick = { scope.launch { movieBodyLaunch(ctx, fillingDelegate, reloadDelegate) } },
                    enabled = fillIdle,
                    modifier = Modifier.testTag("movies-fill-all"),
                    content = { Text(androidx.compose.ui.res.stringResource(R.string.mobile_playMoviesFillAll)) },
                )
            }
        }
        // Movies that belong to a listed series are shown through that series.
        val seriesIds = series.map { it.id }.toSet()
        // Keep series that have movies in this category and match the query by title or genre.
        val matchingSeries = series.filter { s ->
            categoryMovies.any { it.seriesId == s.id } &&
                (movieQuery.isBlank() ||
                    s.title.contains(movieQuery, ignoreCase = true) ||
                    s.genres.any { g ->
                        g.contains(movieQuery, ignoreCase = true)
                    })
        }
        // Movies from any listed series are dropped here, even when that series failed the query,
        // so they never appear standalone. A movie whose seriesId is absent from the series list
        // stays standalone.
        val standalone = categoryMovies.filterNot {
            it.seriesId != null && it.seriesId in seriesIds
        }.filter { m ->
            // Movies match the query by title, tag, genre or cast.
            movieQuery.isBlank() ||
                m.title.contains(movieQuery, ignoreCase = true) ||
                m.tags.any { it.contains(movieQuery, ignoreCase = true) } ||
                m.genres.any { it.contains(movieQuery, ignoreCase = true) } ||
                m.cast.any { it.name.contains(movieQuery, ignoreCase = true) }
        }
        // Merge the standalone movies with the episodes of the matching series,
        // then build the presentation model in one pass.
        val merged = remember(standalone, matchingSeries, categoryMovies) {
            // Episodes are taken from the unfiltered category list, so every episode of a matching
            // series is included even when its own title does not match the query.
            val seriesEpisodes = categoryMovies.filter { m ->
                matchingSeries.any { it.id == m.seriesId }
            }
            // The grid below uses the key of each item returned here, so videoCatalogue's output
            // defines both the cell order and the item identity.
            videoCatalogue(standalone + seriesEpisodes, matchingSeries)
        }
        // This happens when the category has no movies or when the query excludes every series and
        // movie.
        if (merged.isEmpty()) {
            EmptyState(
                sceneLight = R.drawable.empty_movies_light,
                sceneDark = R.drawable.empty_movies_dark,
                text = stringResource(R.string.mobile_playMoviesEmpty),
                modifier = Modifier.padding(top = S.xl),
            )
        } else {
            // With a workspace layout, fit as many 160dp columns as the width allows;
            // otherwise use three fixed columns.
            val cols: GridCells =
                if (workspace != null) GridCells.Adaptive(160.dp)
                else GridCells.Fixed(3)
            // Weight 1f makes the grid fill the column height left below the header rows, so it
            // scrolls on its own instead of growing the column.
            LazyVerticalGrid(
                columns = cols,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(
                    start = S.md,
                    end = S.md,
                    top = S.xs,
                    bottom = 96.dp
                ),
                verticalArrangement = Arrangement.spacedBy(S.sm),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
            ) {
                // Keys keep each cell's identity when the list is reordered or filtered. Lazy
                // grids require them to be unique, so a duplicate key from the merged list would
                // fail at runtime.
                items(merged, key = { it.key }) { title ->
                    FootageCell(
                        title,
                        seriesOfDelegate,
                        movieInspectedDelegate,
                        detailOfDelegate,
                        movieSideDelegate
                    )
                }
            }
        }
    }
}
