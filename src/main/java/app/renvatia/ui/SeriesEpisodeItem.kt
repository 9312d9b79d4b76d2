/*
 * Draws one episode entry of a lazy list. The class holds the episode list, the series, and the
 * play and menu callbacks. Content(index) picks one episode and emits two pieces into the item: a
 * tappable row, then an optional synopsis text. Tapping the row sends the episode to onPlay, and
 * the trailing button sends it to onMenu. Content must run inside a LazyItemScope, with an index
 * inside items.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renvatia.net.MusicApi

/**
 * One episode row of a series: thumbnail with resume progress, label, tagline and duration,
 * an overflow menu button, and the synopsis below when it differs from the series overview.
 */
internal class SeriesEpisodeItem(
    private val items: List<MusicApi.Movie>,
    private val onPlay: (MusicApi.Movie) -> Unit,
    private val onMenu: (MusicApi.Movie) -> Unit,
    private val series: MusicApi.Series,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index outside items throws here, so the caller's item count must match items.size.
        val ep = items[index]
        // An unknown duration becomes 0, which hides the progress bar below. The duration text is
        // left out separately.
        val total = ep.durationMs ?: 0L
        // Clickable comes before padding, so the padded margin also takes taps. The test tag
        // carries the episode id.
        Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPlay(ep) }
                .padding(horizontal = S.md, vertical = S.xs)
                .testTag("episode-${ep.id}"),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 132dp width at 16:9 gives a thumbnail about 74dp tall. Clip comes before
            // background so the fill takes the rounded shape.
            Box(
                modifier = Modifier
                    .width(132.dp)
                    .aspectRatio(16f / 9f)
                    .clip(Radii.sm)
                    .background(C.hover),
                contentAlignment = Alignment.TopStart,
            ) {
                // With no backdrop URL, only the hover background shows behind the play icon.
                ep.backdropUrl?.let {
                    RemoteThumb(
                        it,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // The icon has no description because the whole row handles the tap. Clip,
                // background, then padding gives a 28dp tinted circle with the glyph inset 4dp.
                Icon(
                    imageVector = Ink.play,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(28.dp)
                        .clip(Radii.round)
                        .background(C.navy.copy(alpha = 0.45f))
                        .padding(4.dp),
                    tint = C.onBlue,
                )
                // Both checks are needed because a zero total would make the division below
                // meaningless. For example, resume 30000 of 120000 ms fills 0.25 of the width, and
                // a resume past the end is capped at full width.
                if (ep.resumeMs > 0 && total > 0L) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth((ep.resumeMs.toFloat() / total.toFloat()).coerceIn(0f, 1f))
                            .height(3.dp)
                            .background(C.yellow),
                    )
                }
            }
            // Weight gives the text whatever width is left between the thumbnail and the menu
            // button.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = episodeLabel(ep),
                    style = Txt.sm,
                    color = C.ink,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                ep.tagline?.let {
                    Text(
                        text = it,
                        style = Txt.sm,
                        color = C.ink,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                ep.durationMs?.let {
                    Text(text = clockOf(it), style = Txt.xs, color = C.muted)
                }
            }
            HeaderIconBtn(Ink.more, { onMenu(ep) })
        }
        // The synopsis is dropped when it is null, blank, or identical to the series overview, so
        // the overview is not repeated under every episode.
        val synopsis = ep.synopsis?.takeIf { it.isNotBlank() && it != series.overview }
        if (synopsis != null) {
            // This sits outside the Row, so it appears below it within the same item, using the
            // row's S.md side padding.
            Text(
                text = synopsis,
                style = Txt.xs,
                color = C.textMid,
                modifier = Modifier.padding(start = S.md, end = S.md, bottom = S.xs),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        }
    }
}
