/*
 * Renders one tappable search result for matching a movie to its details: a poster box, the title,
 * a metadata line and an optional overview. Tapping it starts a background `fetchDetails` call
 * that blends the candidate's fields with the title and year already held in `parsed`. The shared
 * `busy` and `error` states link the rows together, so one request in flight disables every row
 * that reads the same `busy`. A success hands the updated movie to `onDone`.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.MovieDetailsApi
import app.renvatia.net.MusicApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the list and the shared states so that every row rendered with the same instance reads and
 * writes one `busy`, `parsed` and `error`; `i` must be a valid index into `items`.
 */
private class DetailsFinderCandidateItem(
    private val items: List<MovieDetailsApi.Candidate>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val movie: MusicApi.Movie,
    private val onDone: (MusicApi.Movie) -> Unit,
    private val busy: MutableState<Boolean>,
    private val parsed: MutableState<TitleYear?>,
    private val error: MutableState<String?>,
) {
    /** One candidate row — tap applies it (`fetchDetails` with its resolved tmdbId). */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val c = items[i]
        Row(
            Modifier
                .fillMaxWidth()
                .clip(Radii.md)
                .background(
                    C.surface,
                    RectangleShape
                )
                .clickable(enabled = !busy.value) {
                    // Setting `busy` before launching disables this row and its siblings right
                    // away, which blocks a second tap from starting another request. Only the
                    // failure path resets it; on success, `onDone` takes over.
                    busy.value = true
                    error.value = null
                    scope.launch {
                        // A blank candidate title falls back to the parsed title, or to an empty
                        // string if nothing was parsed. A null year falls back to the parsed year.
                        // For example, a candidate with title "" and year null, with parsed title
                        // "X" and year 2001, sends "X" and 2001. On failure, the exception message
                        // is shown, or "failed" when it has none.
                        runCatching { MovieDetailsApi(context).fetchDetails(movie.key, c.title.ifBlank { parsed.value?.title ?: "" }, c.year ?: parsed.value?.year, c.kind, c.tmdbId) }
                            .onSuccess { onDone(it) }
                            .onFailure { busy.value = false; error.value = it.message ?: "failed" }
                    }
                }
                .padding(S.sm)
                .testTag("candidate-${c.tmdbId}"),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // A fixed 64 dp wide, 2:3 box keeps rows aligned when `posterUrl` is null, since only
            // the background color shows then.
            Box(
                Modifier
                    .width(64.dp)
                    .aspectRatio(2f / 3f)
                    .clip(Radii.sm)
                    .background(
                        C.hover,
                        RectangleShape
                    ),
                contentAlignment = Alignment.TopStart,
            ) { c.posterUrl?.let { RemoteThumb(it, Modifier.fillMaxSize()) } }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(c.title, color = C.ink, style = Txt.body, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // `listOfNotNull` drops a missing year, rating or original title, while the kind
                // label is always present. Any kind other than "tv" is labeled as a movie. For
                // example, year 1999, kind "movie" and rating 8.46 give "1999 · (movie label) · ★
                // 8.5".
                val meta = listOfNotNull(
                    c.year?.toString(),
                    stringResource(if (c.kind == "tv") R.string.mobile_mdKindSeries else R.string.mobile_mdKindMovie),
                    c.rating?.let { "★ %.1f".format(it) },
                    c.originalTitle,
                ).joinToString(" · ")
                Text(meta, color = C.muted, style = Txt.xs, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The overview line is left out entirely when it is null, so the row shrinks to
                // the title and metadata.
                c.overview?.let {
                    Text(
                        it,
                        color = C.textMid,
                        style = Txt.xs,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
