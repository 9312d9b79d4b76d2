/*
 * Builds the bottom-sheet body for a single movie: its title, an error banner when one is set, and
 * a card of actions. Every dependency, including the caller-owned `MutableState` flags for edit,
 * share and delete and the error state, is passed unchanged to `MovieMenuSectionContent`. This
 * composable and that card therefore work on the same state objects.
 */
package app.renvatia.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import app.renvatia.net.MusicApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SectionCard

import kotlinx.coroutines.CoroutineScope

/**
 * Body of the movie menu bottom sheet: the title, an optional error banner and the actions card.
 */
internal class MovieMenuSheetContent(
    private val movie: MusicApi.Movie,
    private val error: MutableState<String?>,
    private val onFind: () -> Unit,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
    private val context: Context,
    private val editOpen: MutableState<Boolean>,
    private val shareOpen: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    /**
     * Implements the `ColumnScope` extension function type, so the receiver arrives as
     * `sheetScope`. The content is laid out in its own Column instead.
     */
    @Composable
    override operator fun invoke(
        sheetScope: ColumnScope,
    ) {
        // Adds extra bottom padding below the horizontal inset, spacing the last item away from
        // the sheet's lower edge.
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = S.md).padding(bottom = S.xl),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            Text(movie.title, style = Txt.h3, color = C.ink)
            // Shows the banner only while `error` holds a non-null message. Because the value is
            // read here, any new value shown triggers recomposition.
            error.value?.let { Banner(it, BannerTone.Danger) }
            // Passes the same `error` instance that feeds the banner above, so the banner and the
            // card share one error value.
            SectionCard(
                content = MovieMenuSectionContent(
                    movie,
                    onFind,
                    scope,
                    onChanged,
                    context,
                    error,
                    editOpen,
                    shareOpen,
                    confirmDelete,
                ),
            )
        }
    }
}
