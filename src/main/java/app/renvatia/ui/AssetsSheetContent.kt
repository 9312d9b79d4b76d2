/*
 * Renders one clickable row per asset into the enclosing column, or a muted placeholder when the
 * list is empty. Each row builds its subtitle from optional facts, shows the first photo or an
 * icon in the leading slot, and tapping writes that asset into the shared openState for the caller
 * to act on.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.ListRow
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.getValue
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.StatTile

@Composable
private fun ColumnScope.AssetsSheetSection(
    shown: List<ThingsApi.Asset>,
    ctx: Context,
    openState: MutableState<ThingsApi.Asset?>,
) {
    // The nearest-due pick keeps pairs whose second value lies from -30 to 60 inclusive and takes
    // the smallest. For example, -40 is dropped, and -5 wins over 10.
    shown.forEach { a ->
        // Nearest due date within the window, skipped for disposed assets.
        val nextRace = a.takeIf { it.status != "disposed" }
            ?.let { assetDues(it, today(ctx)) }
            ?.filter { it.second in -30L..60L }
            ?.minByOrNull { it.second }
            ?.first
        // listOfNotNull drops every absent fact before joining, so missing fields leave no empty "
        // · " gaps. The maintenance entry is the lowest nextDue across all records.
        ListRow(
            "${a.code} · ${a.name}",
            subtitle = listOfNotNull(
                a.category?.let { assetCategoryLabel(it) },
                a.brand,
                a.status,
                a.maintenance.mapNotNull { it.nextDue }.minOrNull(),
                nextRace,
                a.loan?.takeIf { it.status == "active" }
                    ?.let { stringResource(R.string.things_loanActive, baht(it.monthly)) },
                a.monthlyTotal.takeIf {
                    // The monthly cost appears only when it is positive and the asset is neither
                    // disposed nor sold, so a zero total adds nothing.
                    it > 0 && a.status != "disposed" && a.soldPrice == null
                }
                    ?.let { stringResource(R.string.things_colMonthly) + " " + baht(it) },
            ).joinToString(" · "),
            leading = {
                // Thumbnail when the asset has a photo; otherwise a
                // monochrome inventory icon.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(Radii.sm)
                        .background(C.hover),
                    contentAlignment = Alignment.Center,
                ) {
                    val photo =
                        a.imageUrls.firstOrNull()
                    // An empty imageUrls list gives null here, which falls back to the icon.
                    if (photo != null) {
                        RemoteThumb(photo, Modifier.size(40.dp))
                    } else {
                        MonoIcon(Ink.inventory, size = 20.dp)
                    }
                }
            },
            trailing = {
                a.status?.let { Text(it, color = C.muted, style = Txt.sm) }
            },
            onClick = { openState.value = a },
        )
    }
    // This runs after the loop, so the placeholder appears only when no rows were emitted.
    if (shown.isEmpty()) {
        Text(
            stringResource(R.string.common_nothingYet),
            Modifier.padding(S.md),
            color = C.muted,
            style = Txt.sm,
        )
    }
}


/*
 * Renders the assets sheet inside a column: an optional error banner, a button that turns on
 * adding mode, three equal-width money tiles, category filter chips and the asset list. All state
 * belongs to the caller and arrives as MutableState. This code reads the error and the loaded
 * list, and writes only addingState and catState. The displayed list `shown` is passed in and is
 * not derived from catState here, so tapping a chip changes the list only once the caller passes a
 * new `shown`.
 */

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
