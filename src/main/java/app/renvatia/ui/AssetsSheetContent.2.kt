/*
 * Renders the assets sheet inside a column: an optional error banner, a button that turns on
 * adding mode, three equal-width money tiles, category filter chips and the asset list. All state
 * belongs to the caller and arrives as MutableState. This code reads the error and the loaded
 * list, and writes only addingState and catState. The displayed list `shown` is passed in and is
 * not derived from catState here, so tapping a chip changes the list only once the caller passes a
 * new `shown`.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.StatTile

@Composable
fun ColumnScope.AssetsSheetContent(
    errorState: MutableState<String?>,
    addingState: MutableState<Boolean>,
    totalPurchase: Double,
    totalValue: Double,
    listState: MutableState<List<ThingsApi.Asset>>,
    catState: MutableState<String?>,
    shown: List<ThingsApi.Asset>,
    ctx: Context,
    openState: MutableState<ThingsApi.Asset?>,
) {
    val error by errorState
    error?.let { Banner(it, BannerTone.Danger) }

    // The click only sets addingState to true; nothing in this composable resets it.
    PrimaryButton(
        text = stringResource(R.string.mobile_thNew),
        onClick = { addingState.value = true },
    )

    // KPI strip — purchase / current / depreciation.
    Row(
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Each tile gets weight 1f, so the three tiles share the row width equally.
        StatTile(
            value = baht(totalPurchase),
            label = stringResource(R.string.mobile_thPurchasePrice),
            modifier = Modifier.weight(1f),
        )
        StatTile(
            value = baht(totalValue),
            label = stringResource(R.string.things_currentValue),
            modifier = Modifier.weight(1f),
        )
        // Depreciation is purchase minus current value, for example 50000 - 32000 = 18000; it goes
        // negative if current value exceeds purchase.
        StatTile(
            value = baht(totalPurchase - totalValue),
            label = stringResource(R.string.things_depreciation),
            modifier = Modifier.weight(1f),
        )
    }

    // Category filter chips, built from the loaded assets.
    val categories = listState.value
        .mapNotNull { it.category?.takeIf { c -> c.isNotBlank() } }
        .distinct().sorted()
    // Categories come from the full loaded list, not from `shown`, so every chip stays visible
    // while a filter is active. Null and blank categories are dropped, duplicates are merged and
    // the rest are sorted, for example [Car, null, " ", Car, Bike] becomes [Bike, Car]. With no
    // categories, the chip row is not shown.
    if (categories.isNotEmpty()) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalAlignment = Alignment.Top,
        ) {
            // The "all" chip is selected exactly when no category is chosen, and tapping it clears
            // the filter.
            Chip(
                stringResource(R.string.things_all),
                catState.value == null,
                { catState.value = null },
            )
            for (c in categories) {
                // Tapping the selected chip clears it back to null and tapping another chip
                // replaces it, so at most one category is ever chosen.
                Chip(
                    assetCategoryLabel(c),
                    catState.value == c,
                    { catState.value = if (catState.value == c) null else c },
                )
            }
        }
    }

    SectionCard { AssetsSheetSection(shown = shown, ctx = ctx, openState = openState) }
}
