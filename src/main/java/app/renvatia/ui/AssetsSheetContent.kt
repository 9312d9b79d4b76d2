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

@Composable
private fun ColumnScope.AssetsSheetContent(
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
