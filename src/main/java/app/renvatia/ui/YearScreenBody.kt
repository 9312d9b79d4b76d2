/*
 * Renders the year screen body from state the caller owns: an error banner with a retry button,
 * then either the loaded year or a centered loading indicator. Retry only increments the shared
 * reload counter, and any refetch is left to whatever reads that counter.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.LifeApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.SecondaryButton
import java.time.LocalDate

/** Body of the year screen: error with retry, the year's content, or a loading indicator. */
@Composable
internal fun ColumnScope.YearContent(
    year: LifeApi.Year?,
    today: LocalDate?,
    error: MutableState<String?>,
    reload: MutableState<Int>,
    onOpenShelf: (LifeApi.Shelf) -> Unit,
    onWrite: (Int) -> Unit,
    nav: FeatureNav?,
) {
    // The banner is drawn even when a year is also present, so an error from a later reload
    // appears above the content already loaded.
    error.value?.let {
        Banner(it, BannerTone.Danger)
        // Incrementing, for example from 0 to 1, gives the caller a new value to react to; the
        // button never clears the error itself.
        SecondaryButton(stringResource(R.string.mobile_retry), { reload.value++ })
    }
    if (year != null) {
        // today is asserted non-null here, so callers must supply it whenever year is non-null or
        // this call throws.
        LifeYearContent(year, onOpenShelf, onWrite, nav, today!!)
    } else if (error.value == null) {
        // Loading shows only when there is neither a year nor an error, so a failed load leaves
        // just the banner and the retry button.
        Box(Modifier.fillMaxWidth().padding(S.xxl), contentAlignment = Alignment.Center) { GameLoading() }
    }
}
