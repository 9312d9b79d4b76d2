/*
 * The Play tab's video tabs (Movies, Series, Anime): the body that holds MovieBody's grid, a tile's
 * click, the side rail with the inspected title, the "fill all" run and playback start, which hands
 * the movie to the video host over the app and counts the play.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import app.renvatia.core.design.R
import app.renvatia.net.MovieDetailsApi
import app.renvatia.net.MusicApi
import app.renvatia.net.VideoTitle
import app.renvatia.player.VideoHost
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The movie grid of a video tab: [MovieBody] over the screen's holders. */
@Composable
internal fun ColumnScope.PlayMovieBody(
    entries: List<MusicApi.Movie>, presentation: WorkspacePresentation?, seriesOf: MutableState<String?>,
    movieInspected: MutableState<String?>, detailOf: MutableState<String?>, tab: MutableState<PlayTab>,
    onTorrent: () -> Unit, movieQuery: MutableState<String>, movies: MutableState<List<MusicApi.Movie>>,
    scope: CoroutineScope, ctx: Context, filling: MutableState<String?>, reload: MutableState<Int>,
    series: MutableState<List<MusicApi.Series>>, movieSide: MutableState<Boolean?>,
) = with(
    MovieBody(
        entries, presentation, seriesOf, movieInspected, detailOf, tab, onTorrent, movieQuery, movies,
        scope, ctx, filling, reload, series, movieSide,
    ),
) { Content() }

/** One tile of the grid for [t]: [MovieGridItem] over the screen's holders. */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun LazyGridItemScope.FootageCell(
    t: VideoTitle, seriesOf: MutableState<*>, movieInspected: MutableState<*>, detailOf: MutableState<*>,
    movieSide: MutableState<*>,
) = MovieGridItem(
    listOf(t), seriesOf as MutableState<String?>, movieInspected as MutableState<String?>,
    detailOf as MutableState<String?>, movieSide as MutableState<Boolean?>,
)(this, 0)

/**
 * A tile's click: a series opens its page; a movie is shown in the side rail while the rail is open
 * and shows another, else its details page opens.
 */
internal fun MovieClick(
    show: MusicApi.Series?, anchor: MusicApi.Movie, seriesOf: MutableState<String?>,
    movieSide: MutableState<Boolean?>, movieInspected: MutableState<String?>, detailOf: MutableState<String?>,
) {
    when {
        show != null -> seriesOf.value = show.id
        movieSide.value == true && movieInspected.value != anchor.id -> movieInspected.value = anchor.id
        else -> detailOf.value = anchor.id
    }
}

/** "Fill all": matches every own title without details; [filling] tells how it went, then the shelf reloads. */
@Suppress("UNCHECKED_CAST")
internal suspend fun movieBodyLaunch(ctx: Context, filling: MutableState<String?>, reload: MutableState<*>) {
    filling.value = ctx.getString(R.string.mobile_playMoviesFilling)
    filling.value = runCatching { MovieDetailsApi.auto(ctx) }
        .fold({ ctx.getString(R.string.mobile_playMoviesFilled, it.matched, it.unsure, it.left) }, { it.message })
    (reload as MutableState<Int>).value++
}

/** The side rail beside the movie grid: the [inspected] title with Play, its details and its menu. */
@Composable
internal fun PlayMovieRail(inspected: MusicApi.Movie?, detailOf: MutableState<String?>, movieMenu: MutableState<MusicApi.Movie?>) {
    val m = inspected ?: return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(S.md).testTag("movie-rail"),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(Radii.sm).background(C.hover)) {
            m.posterUrl?.let { RemoteThumb(it, Modifier.fillMaxSize()) }
        }
        Text(m.title, color = C.ink, style = Txt.h3)
        Text(listOfNotNull(m.year?.toString(), m.durationMs?.let { clockOf(it) }).joinToString(" · "), color = C.muted, style = Txt.xs)
        m.synopsis?.let { Text(it, color = C.textMid, style = Txt.xs, maxLines = 6, overflow = TextOverflow.Ellipsis) }
        PrimaryButton(
            stringResource(if (m.resumeMs > 0L) R.string.mobile_mdResume else R.string.mobile_mdPlay),
            { playMovie(scope, ctx, m) }, modifier = Modifier.fillMaxWidth().testTag("rail-play"),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            SecondaryButton(stringResource(R.string.detail_openDetails), { detailOf.value = m.id }, modifier = Modifier.weight(1f))
            HeaderIconBtn(Ink.more, { movieMenu.value = m })
        }
    }
}

/** Plays [movie] through the video host and counts the play. */
fun playMovie(scope: CoroutineScope, ctx: Context, movie: MusicApi.Movie) {
    VideoHost.movie = movie
    scope.launch { runCatching { MusicApi.moviePlayed(ctx, movie.id) } }
}
