/*
 * Renders a portfolio sheet's open holdings as clickable rows, ordered by the caller's valuation,
 * each showing its value and, when a last price is known, its unrealised gain; tapping a row
 * writes that holding into the shared open state.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.ListRow

// `value` is the sheet's own valuation of a holding, shown on the right and used for ordering.
@Composable
internal fun ColumnScope.PortfolioSectionContent(
    list: MutableState<List<ThingsApi.Holding>>,
    open: MutableState<ThingsApi.Holding?>,
    value: (ThingsApi.Holding) -> Double,
) {
    // Closed holdings are dropped, and the rest are listed highest value first.
    val active = list.value.filter { it.closedAt == null }
        .sortedByDescending { value(it) }
    active.forEach { h ->
        val gain = h.lastPrice?.let { (h.units * (it - h.avgCost)) }
        // Units are formatted to four decimals and then stripped, so 2.0 reads as 2 and 1.5 as
        // 1.5.
        app.renvatia.ui.kit.ListRow(
            title = h.name + (if (h.symbol != null) " · ${h.symbol}" else ""),
            subtitle = h.kind + " · " + "%,.4f".format(h.units).trimEnd('0').trimEnd('.') +
                " × " + h.avgCost.baht() +
                (h.lastPrice?.let { " → " + it.baht() } ?: ""),
            trailing = {
                Column(horizontalAlignment = Alignment.End) {
                    Text(value(h).baht(), color = C.ink, style = Txt.mono)
                    gain?.let {
                        Text(
                            (if (it >= 0) "+" else "") + it.baht(),
                            color = if (it >= 0) C.green else C.red,
                            style = Txt.xs,
                        )
                    }
                }
            },
            onClick = { open.value = h },
        )
    }
    // Tests the full list, closed holdings included, so the placeholder appears only when there
    // are no holdings at all.
    if (list.value.isEmpty()) {
        Text(
            stringResource(R.string.common_nothingYet),
            color = C.muted, style = Txt.sm,
            modifier = Modifier.padding(S.md),
        )
    }
}
