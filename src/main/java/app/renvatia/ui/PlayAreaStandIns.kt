/*
 * Stand-ins for the Play screen's parts that other areas bring: VAULT's private pane; THINGS'
 * marketplace and pass pages. Each shows its name, as the tab shell does for a feature not in the
 * build yet, until its area lands and replaces it.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R

/** A part of another area, by its name. */
@Composable
private fun PartName(label: Int) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(label), color = C.ink, style = Txt.h2)
    }
}

/** VAULT: the private tab. */
@Composable
fun AdultPane() = PartName(R.string.play_locked)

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
