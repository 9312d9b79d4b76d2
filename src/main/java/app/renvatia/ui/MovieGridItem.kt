/*
 * Renders one lazy-grid cell for the VideoTitle at a given index, as an object that the grid calls
 * like an item lambda. The poster box stacks a thumbnail or fallback icon, a star for favourite
 * series, and a progress bar for part-watched single movies. Below it sit the title and a meta
 * line. A click hands the show, the anchor movie and the four shared MutableState holders to
 * MovieClick; the cell only reads those holders.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.MusicApi
import app.renvatia.net.VideoTitle

/** One cell of the movies grid: poster thumb, title and a meta line
 *  (year + episode count for a series, year + duration for a movie). */
internal class MovieGridItem(
    private val items: List<VideoTitle>,
    private val seriesOf: MutableState<String?>,
    private val movieInspected: MutableState<String?>,
    private val detailOf: MutableState<String?>,
    private val movieSide: MutableState<Boolean?>,
) {
    /**
     * The grid calls this with the cell's index, which must be within items because items[index]
     * throws otherwise.
     */
    @Composable
    operator fun invoke(gridItems: LazyGridItemScope, index: Int) {
        // t.movies must not be empty, since the first() call below throws on an empty list.
        val t = items[index]
        // A non-null show marks a series and picks the branch for the test tag, badge, progress
        // bar and meta line.
        val show = t.show
        // For a series, its first episode; for a lone movie, the movie itself.
        val anchor = t.movies.first()
        // The test tag is "series-" plus the show id, or "movie-" plus the anchor id, so a series
        // with id 7 gets "series-7".
        Column(
            Modifier
                .clickable { MovieClick(show, anchor, seriesOf, movieSide, movieInspected, detailOf) }
                .testTag("${show?.let { "series-" } ?: "movie-"}${show?.id ?: anchor.id}"),
        ) {
            // The 2:3 aspect ratio makes a 120dp-wide cell 180dp tall.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .clip(Radii.sm)
                    .background(C.hover),
                contentAlignment = Alignment.TopStart,
            ) {
                // With no posterUrl, a 40dp icon is centred instead of the thumbnail.
                t.posterUrl?.let { RemoteThumb(it, Modifier.fillMaxSize()) }
                    ?: MonoIcon(Mono.clip, Modifier.align(Alignment.Center), 40.dp)
                // ★ favorite badge, shown for favorite series only.
                if (show != null && show.isFavorite) Text(
                    "★", Modifier.align(Alignment.TopStart).padding(S.xs),
                    color = C.yellow, style = Txt.sm,
                )
                // Continue-watching bar (single movies with saved progress).
                val dur = anchor.durationMs ?: 0L
                // Requiring dur > 0 avoids dividing by zero. The fraction is resumeMs / dur, so
                // 30000 of 120000 ms fills a quarter of the width, and coerceIn caps an overshoot
                // at full width.
                if (show == null && anchor.resumeMs > 0 && dur > 0) {
                    Box(
                        Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth((anchor.resumeMs.toFloat() / dur).coerceIn(0f, 1f))
                            .height(3.dp)
                            .background(C.yellow),
                    )
                }
            }
            // Title and meta text sit in a column inset 2dp on each side.
            Column(Modifier.padding(start = 2.dp, top = S.xs, end = 2.dp)) {
                // Long titles wrap to two lines and end in an ellipsis.
                Text(
                    t.title, color = C.ink, style = Txt.xs, fontWeight = FontWeight.SemiBold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // listOfNotNull drops a missing year or duration before joining with " · ", so a
                // movie with only a year shows just the year. A series always shows its episode
                // count, taken from t.movies.size.
                Text(
                    (if (show != null)
                        listOfNotNull(
                            show.year?.toString(),
                            stringResource(R.string.mobile_mdEpisodes, t.movies.size.toString()),
                        )
                    else
                        listOfNotNull(
                            anchor.year?.toString(),
                            anchor.durationMs?.let { mmss(it) },
                            if (anchor.isFavorite) "★" else null,
                        )
                    ).joinToString(" · "),
                    color = C.muted, style = Txt.xs, maxLines = 1,
                )
            }
        }
    }
}
