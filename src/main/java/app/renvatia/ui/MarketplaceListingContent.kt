/*
 * Renders one marketplace listing as a padded vertical stack whose header art depends on the
 * listing category. The class only holds the listing, and Content is a ColumnScope extension, so
 * it can only be called from inside a parent Column's content.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.MarketplaceApi
import app.renvatia.ui.kit.ThemeArt

/**
 * Body of one marketplace listing card: artwork, title, seller, price and
 * song/movie counts.
 */
class MarketplaceListingContent(private val listing: MarketplaceApi.Listing) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(S.md),
            verticalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            // Only a category exactly equal to "music" picks the play artwork; any other value,
            // including an empty one, falls back to the files artwork.
            ThemeArt(
                if (listing.category == "music") R.drawable.game_head_play
                else R.drawable.game_head_files,
                Modifier.fillMaxWidth().height(100.dp),
            )
            Text(listing.title, color = C.ink, style = Txt.h3)
            Text("@${listing.seller}", color = C.muted, style = Txt.xs)
            // The price gets a trailing baht sign before it is formatted into the resource, so a
            // priceThb of 250 is passed as "250฿".
            Text(
                stringResource(R.string.mobile_marketPrice, "${listing.priceThb}฿"),
                color = C.blueText, style = Txt.label,
            )
            // Both counts are passed as strings, so 12 songs and 3 movies arrive as "12" and "3".
            Text(
                stringResource(
                    R.string.mobile_marketCounts,
                    "${listing.songs}",
                    "${listing.movies}",
                ),
                color = C.muted, style = Txt.xs,
            )
        }
    }
}
