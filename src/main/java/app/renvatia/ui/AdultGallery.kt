/*
 * Shows pending offers and received files in one scrolling grid, wiring each card to state holders
 * owned by the caller. The class keeps no state of its own. Taps on a received card write
 * inspectedId, video or images, and the caller reacts to those. Offer cards get the scope, context
 * and busy, error, vault and loadedAt holders so they can act on an offer. Callers render it like
 * a function through invoke.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.R
import app.renvatia.net.AdultApi

import kotlinx.coroutines.CoroutineScope

/**
 * Staggered thumbnail grid: pending offers as full-width cards first,
 * followed by the received files.
 */
internal class AdultGallery(private val offers: List<AdultApi.Grant>, private val scope: CoroutineScope, private val ctx: Context, private val shown: List<AdultApi.File>, private val busy: MutableState<String?>, private val error: MutableState<String?>, private val vault: MutableState<AdultApi.VaultStatus?>, private val loadedAt: MutableLongState, private val menu: MutableState<AdultApi.File?>, private val privateSide: MutableState<Boolean>, private val inspectedId: MutableState<String?>, private val video: MutableState<AdultApi.MediaRef?>, private val images: MutableState<List<AdultApi.MediaRef>?>) {
    @Composable
    operator fun invoke() {
        // Adaptive fits as many columns as allow each at least 140dp, so a content width of 300dp
        // gives two columns, because three would need 420dp plus spacing.
        LazyVerticalStaggeredGrid(columns = StaggeredGridCells.Adaptive(140.dp), modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(S.sm), horizontalArrangement = Arrangement.spacedBy(S.xs), verticalItemSpacing = S.xs) {
            // The section headers only appear when there are pending offers.
            if (offers.isNotEmpty()) {
                item(key = "h-wait") { SectionLabel(stringResource(R.string.adult_waiting_header)) }
                // Offer keys get an "o" prefix so they cannot clash with file ids, which are used
                // raw as keys below. Duplicate keys in a lazy grid throw. FullLine stretches each
                // offer across every column.
                items(
                    offers, key = { "o" + it.id }, span = { StaggeredGridItemSpan.FullLine }
                ) { offer -> WaitingCard(offer, scope, ctx, busy, error, vault, loadedAt) }
                // The received header appears only when there are both offers and files. Without
                // offers, files show with no header.
                if (shown.isNotEmpty()) item(key = "h-recv") { SectionLabel(stringResource(R.string.adult_received_header)) }
            }
            // Only the card whose id equals busy.value is drawn as busy.
            items(
                shown, key = { it.id }
            ) { file -> ReceivedCard(
                f = file, menu = menu, privateSide = privateSide, onOpen = { inspectedId.value = it }, onOpenVideo = { video.value = it }, onOpenMessage = { images.value = it }, busy = busy.value == file.id
                ) }
        }
    }
}

/**
 * The bottom padding is smaller than the top, so the label sits closer to the items it heads.
 */
@Composable
private fun SectionLabel(text: String) = Text(text, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.padding(
start = S.sm, top = S.sm, bottom =
S.xs))
