/*
 * Draws the action area of a movie detail list: a Play or Resume button, an optional Find or
 * Change button, and, when there is a saved position, a progress bar sized by how far playback
 * got. The constructor holds the movie, its length in milliseconds and the two callbacks. The
 * composable body reads `resumeMs`, `hasDetails` and `sharedFrom` from the movie to choose labels
 * and decide what to show.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.MusicApi
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton

class MovieDetailPlayButtons(
    private val movie: MusicApi.Movie,
    private val len: Long,
    private val onPlay: () -> Unit,
    private val onFind: () -> Unit,
) {
    /**
     * Declared as an extension on `LazyItemScope`, so it can only be invoked from inside a lazy
     * list item, with this instance also in scope.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Play/Resume as the primary action; Find (or Change once details exist) next to it.
        // Shared movies get no Find button.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = S.md, vertical = S.sm),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `weight(1f)` lets the primary button take all the width the secondary button leaves.
            // When there is no secondary button, it fills the whole row.
            PrimaryButton(
                stringResource(if (movie.resumeMs > 0L) R.string.mobile_mdResume else R.string.mobile_mdPlay),
                onPlay,
                modifier = Modifier
                    .weight(1f)
                    .testTag("movie-play"),
            )
            if (movie.sharedFrom == null) {
                SecondaryButton(
                    stringResource(if (movie.hasDetails) R.string.mobile_mdChange else R.string.mobile_mdFind),
                    onFind,
                    modifier = Modifier.testTag("movie-find"),
                )
            }
        }
        // Thin progress line under the actions whenever there's a saved resume point.
        if (movie.resumeMs > 0L && len > 0L) {
            // The `len > 0L` check also keeps the division below from running on a zero length.
            Box(
                Modifier
                    .padding(horizontal = S.md)
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(Radii.round)
                    .background(
                        C.hover,
                        RectangleShape
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // The filled width is the fraction resumeMs / len, clamped to the range 0 to 1.
                // For example, 30000 out of 120000 fills a quarter, and a resume point past `len`
                // fills the whole track.
                Box(
                    Modifier
                        .fillMaxWidth(
                            (movie.resumeMs.toFloat() / len).coerceIn(
                                0f,
                                1f
                            )
                        )
                        .height(3.dp)
                        .background(
                            C.yellow,
                            RectangleShape
                        )
                )
            }
        }
    }
}
