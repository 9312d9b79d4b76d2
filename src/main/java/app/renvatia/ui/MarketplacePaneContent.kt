/*
 * Draws the marketplace pane: a browse column with an earn button, a search field, category chips,
 * an error with a retry button, and a grid of listing cards, plus a detail column for the selected
 * listing. The caller owns the query, category, selection, rows, loading and error flags and the
 * grid's scroll state, and this code only reads them and reports changes through callbacks.
 * Tapping a card passes its id to onSelect, which opens the detail column, and the back button
 * there passes null to close it.
 */
package app.renvatia.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.MarketplaceApi
import app.renvatia.ui.kit.SecondaryButton

/**
 * The grid state comes from the caller, so the grid keeps its scroll position while the browse
 * column is dropped from composition on narrow screens.
 */
@Composable
internal fun BoxWithConstraintsScope.marketplacePaneContent(
    selected: String?,
    onSelect: (String?) -> Unit,
    onEarn: () -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    category: String,
    onCategoryChange: (String) -> Unit,
    rows: List<MarketplaceApi.Listing>,
    grid: LazyGridState,
    onPlay: (String) -> Unit,
    error: String?,
    onRetry: () -> Unit,
    loading: Boolean,
) {
    // From 840dp on, the list stays visible next to the detail pane.
    val wide = maxWidth >= 840.dp
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(S.md)) {
        // With a selection at 600dp wide, only the detail column shows and fills the row; at 900dp
        // both columns show, each with weight 1f, so they split the width equally.
        if (selected == null || wide) {
            Column(Modifier.weight(1f).fillMaxHeight()) {
                SecondaryButton(
                    stringResource(R.string.mobile_passJoined),
                    onEarn,
                    modifier = Modifier.padding(horizontal = S.sm),
                )
                SearchField(
                    query,
                    onQueryChange,
                    stringResource(R.string.mobile_marketSearch),
                    Modifier.padding(S.sm),
                )
                // The chip scroll state is remembered inside the browse column, so it resets to
                // the start whenever that column leaves composition.
                val cs = rememberScrollState()
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(cs).padding(horizontal = S.sm),
                    horizontalArrangement = Arrangement.spacedBy(S.sm),
                ) {
                    // An empty category string means "all", and each chip matches the category by
                    // exact string, so any other value leaves no chip highlighted.
                    Chip(
                        stringResource(R.string.mobile_playAll),
                        category.isEmpty(),
                        { onCategoryChange("") },
                    )
                    Chip(
                        stringResource(R.string.play_music),
                        category == "music",
                        { onCategoryChange("music") },
                    )
                    Chip(
                        stringResource(R.string.play_movie),
                        category == "movie",
                        { onCategoryChange("movie") },
                    )
                    Chip(
                        stringResource(R.string.play_series),
                        category == "series",
                        { onCategoryChange("series") },
                    )
                    Chip(
                        stringResource(R.string.play_anime),
                        category == "anime",
                        { onCategoryChange("anime") },
                    )
                }
                // The error sits above the grid, and rows already loaded stay visible below it.
                if (error != null) {
                    Text(error, Modifier.padding(S.sm), color = C.redText, style = Txt.sm)
                    SecondaryButton(stringResource(R.string.mobile_retry), onRetry)
                }
                // Adaptive sizing fits as many columns of at least 200dp as the width allows and
                // stretches them to fill, so a grid under 400dp wide shows a single column.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(200.dp),
                    modifier = Modifier.weight(1f).testTag("market-grid"),
                    state = grid,
                    contentPadding = PaddingValues(S.sm),
                    verticalArrangement = Arrangement.spacedBy(S.sm),
                    horizontalArrangement = Arrangement.spacedBy(S.sm),
                ) {
                    // Cards are keyed by listing id, so item state follows its listing when rows
                    // change order; Compose rejects duplicate keys, so ids must be unique within
                    // rows.
                    items(rows, key = { it.id }) { listing ->
                        PlayCard(
                            title = listing.titleIn(AppLanguage.languageCode),
                            image = listing.displayImage,
                            meta = "${categoryLabel(listing.category)} · ${listing.req}",
                            onClick = { onSelect(listing.id) },
                            size = PlayCardSize.Hero,
                        )
                    }
                    // The loading row spans every column and follows any rows, so a later page
                    // shows it below the cards already loaded.
                    if (loading) {
                        item(span = { GridItemSpan(maxLineSpan) }) { LoadingText() }
                    }
                    // The empty state needs no rows, no loading and no error, so a failed load
                    // with no rows shows only the error and the retry button.
                    if (rows.isEmpty() && !loading && error == null) {
                        item(span = { GridItemSpan(maxLineSpan) }) { EmptyState() }
                    }
                }
            }
        }
        if (selected != null) {
            Column(Modifier.weight(1f).fillMaxHeight()) {
                HeaderIconBtn(
                    Ink.back,
                    { onSelect(null) },
                    contentDescription = stringResource(R.string.mobile_marketBack),
                )
                // Keying on the selected id throws away MarketDetail's remembered state when the
                // selection changes, so nothing carries over from one listing to the next.
                key(selected) {
                    MarketDetail(selected, onPlay, onEarn)
                }
            }
        }
    }
}

/**
 * Loading row added at the end of the grid while loading is true.
 */
@Composable
private fun LoadingText() {
    Text(
        stringResource(R.string.mobile_loading),
        Modifier.padding(S.xl),
        color = C.textFaint,
        style = Txt.sm,
    )
}

/**
 * Shown when a finished load returns no rows and no error.
 */
@Composable
private fun EmptyState() {
    Text(
        stringResource(R.string.mobile_marketEmpty),
        Modifier.padding(S.xl),
        color = C.textDim,
        style = Txt.sm,
    )
}
