/*
 * Renders one loan plan as its monthly amount, with a check mark when the asset's loan points at
 * this plan.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import app.renvatia.net.ThingsApi

@Composable
fun LoanPlanRow(p: ThingsApi.LoanPlan, asset: ThingsApi.Asset) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(baht(p.monthly), color = C.ink, style = Txt.mono)
        // A null loan makes the comparison false, so an asset without a loan never shows the
        // check.
        if (asset.loan?.debtId == p.id) Text("✓", color = C.blueText, style = Txt.sm)
    }
}
