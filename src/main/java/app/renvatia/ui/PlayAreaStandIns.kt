/*
 * Stand-ins for the Play screen's parts that other areas bring: VIDEO's movie grid, its side rail,
 * the series menu and playback start; THINGS' marketplace and pass pages.
 * Each shows its name, as the tab shell does for a feature not in the build yet, until its area
 * lands and replaces it. playMovie hands the movie to the video host.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.MusicApi
import app.renvatia.player.VideoHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A part of another area, by its name. */
@Composable
private fun PartName(label: Int) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(label), color = C.ink, style = Txt.h2)
    }
}

/** VIDEO: the movie grid of a video tab. */
@Composable
internal fun ColumnScope.PlayMovieBody(
    entries: List<MusicApi.Movie>, presentation: WorkspacePresentation?, seriesOf: MutableState<String?>,
    movieInspected: MutableState<String?>, detailOf: MutableState<String?>, tab: MutableState<PlayTab>,
    onTorrent: () -> Unit, movieQuery: MutableState<String>, movies: MutableState<List<MusicApi.Movie>>,
    scope: CoroutineScope, ctx: Context, filling: MutableState<String?>, reload: MutableState<Int>,
    series: MutableState<List<MusicApi.Series>>, movieSide: MutableState<Boolean?>,
) = Box(Modifier.weight(1f)) { PartName(R.string.play_movie) }

/** VIDEO: the side rail beside the movie grid. */
@Composable
internal fun PlayMovieRail(inspected: MusicApi.Movie?, detailOf: MutableState<String?>, movieMenu: MutableState<MusicApi.Movie?>) =
    PartName(R.string.play_movie)

/** VIDEO: a series' menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeriesMenu(show: MusicApi.Series, onDismiss: () -> Unit, onChanged: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = C.bg, contentColor = C.ink) {
        Text(show.title, Modifier.fillMaxWidth().padding(S.md), style = Txt.h3)
    }
}

/** VIDEO: plays [movie] through the video host and counts the play. */
fun playMovie(scope: CoroutineScope, ctx: Context, movie: MusicApi.Movie) {
    VideoHost.movie = movie
    scope.launch { MusicApi.moviePlayed(ctx, movie.id) }
}

/** THINGS: the marketplace page. */
@Composable
internal fun MarketplacePage(
    marketOpen: MutableState<Boolean>, tab: MutableState<PlayTab>, earnOpen: MutableState<Boolean>,
    reload: MutableState<Int>, requestedListing: MutableState<String?>,
) = PartName(R.string.mobile_marketplace)

/** THINGS: the page of passes. */
@Composable
internal fun EarnPassesPage(earnOpen: MutableState<Boolean>, tab: MutableState<PlayTab>, reload: MutableState<Int>) =
    PartName(R.string.mobile_passTab)
