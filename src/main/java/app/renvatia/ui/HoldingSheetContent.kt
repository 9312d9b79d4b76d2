/*
 * Renders the body of a holding's detail sheet, top to bottom: three stat tiles, a trade entry
 * form, the trade list and a delete button. All state is hoisted, so the caller owns each
 * MutableState. This function only passes them on to PortfolioTradeForm, PortfolioTrades and
 * deleteHolding, which share reloadState and errorState.
 */
package app.renvatia.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.StatTile

import java.time.OffsetDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Holding-detail bottom-sheet body. */
@Composable
internal fun ColumnScope.HoldingSheetContent(
  scope: CoroutineScope, ctx: Context, holding: ThingsApi.Holding,
  sideState: MutableState<String>, unitsState: MutableState<String>,
  priceState: MutableState<String>, feeState: MutableState<String>,
  onState: MutableState<OffsetDateTime>, treloadState: MutableState<Int>,
  reloadState: MutableState<Int>, errorState: MutableState<String?>,
  tradesState: MutableState<List<ThingsApi.Trade>>, openState: MutableState<ThingsApi.Holding?>,
) {
  Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
    // Units get grouping and four decimals, then trailing zeros and any dangling point are cut:
    // 1234.5 becomes "1,234.5000" and then "1,234.5", and 12.0 becomes "12.0000", then "12." and
    // finally "12".
    StatTile(null, "%,.4f".format(holding.units).trimEnd('0').trimEnd('.'), stringResource(R.string.mobile_thUnits), Modifier.weight(1f))
    StatTile(null, baht(holding.avgCost), stringResource(R.string.mobile_thAvgCost), Modifier.weight(1f))
    // A null last price shows a dash instead of a baht amount.
    StatTile(null, holding.lastPrice?.let { baht(it.toDouble()) } ?: "—", stringResource(R.string.mobile_thLastPrice), Modifier.weight(1f))
  }
  // Trade entry form.
  SectionCard(Modifier, stringResource(R.string.mobile_thTradeAdd)) {
    PortfolioTradeForm(scope, ctx, holding, sideState, unitsState, priceState, feeState, onState, treloadState, reloadState, errorState)
  }
  // Trade list, titled with the first word of the trade-add label.
  SectionCard(Modifier, stringResource(R.string.mobile_thTradeAdd).substringBefore(" ")) {
    PortfolioTrades(tradesState)
  }
  // The click lambda is remembered and keyed on scope, ctx and holding, so it is rebuilt only when
  // one of them changes. Deletion runs in a coroutine on scope rather than inside composition.
  DangerButton(stringResource(R.string.common_delete), remember<() -> Unit>(scope, ctx, holding) {
    { scope.launch { deleteHolding(ctx, holding, openState, reloadState, errorState) } }
  })
}
