/*
 * The investment portfolio of Calendar › Money › Portfolio: the open holdings with their value and
 * unrealised gain (PortfolioSectionContent), the form for a new holding (PortfolioSheetContent), and
 * one holding's sheet (HoldingSheetContent) with its trades and the form for a new trade. A holding's
 * units, average cost and last price are the server's, worked out from its trades and the market.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.ChipBar
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.StatTile
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A holding's value: its units at the last price, or at what they cost while there is none. */
internal fun holdingValue(h: ThingsApi.Holding): Double = h.units * (h.lastPrice ?: h.avgCost)

/** The portfolio tool: the holdings, a new one, and a holding's sheet. */
@Composable
fun PortfolioSheet(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateOf(emptyList<ThingsApi.Holding>()) }
    val open = remember { mutableStateOf<ThingsApi.Holding?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val adding = remember { mutableStateOf(false) }
    val saved = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    val name = remember { mutableStateOf("") }
    val symbol = remember { mutableStateOf("") }
    val currency = remember { mutableStateOf("THB") }
    val kind = remember { mutableStateOf("stock") }
    val note = remember { mutableStateOf("") }
    // The load reruns whenever the reload counter changes or the saved flag flips, so a saved
    // holding, a new trade or a deletion each trigger a fresh fetch of all holdings.
    LaunchedEffect(reload.value, saved.value) {
        try {
            val all = ThingsApi.holdings(ctx)
            list.value = all
            // The open sheet is swapped for the fresh copy of the same holding so its figures
            // follow the server. If the holding is no longer in the list, open becomes null and
            // the sheet closes.
            open.value = open.value?.let { o -> all.firstOrNull { it.id == o.id } }
            error.value = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen stops the load instead of
            // showing it as a failure.
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: ctx.getString(R.string.mobile_loadFailed)
        }
    }
    SheetFrame(stringResource(R.string.tools_portfolio), onDismiss) {
        error.value?.let { Banner(it, BannerTone.Danger) }
        // Holdings with a closedAt are left out of both totals, though the list below still
        // receives every holding.
        val active = list.value.filter { it.closedAt == null }
        // Cost is units times average cost, and worth uses the last price where there is one. For
        // example, 10 units at an average of 5 with a last price of 7 give a cost of 50, a worth
        // of 70 and a gain of +20. Without a last price, worth equals cost and the gain reads +0.
        val cost = active.sumOf { it.units * it.avgCost }
        val worth = active.sumOf(::holdingValue)
        Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
            StatTile(value = baht(worth), label = stringResource(R.string.mobile_thValue), modifier = Modifier.weight(1f))
            // Only a gain or an even result gets the "+" prefix. A loss gets no prefix added here.
            StatTile(value = (if (worth >= cost) "+" else "") + baht(worth - cost), label = stringResource(R.string.things_unrealised), modifier = Modifier.weight(1f))
        }
        // While adding is true the new-holding form replaces the button. The form's save then sets
        // adding back to false.
        if (adding.value) SectionCard(Modifier, stringResource(R.string.mobile_thNew)) {
            PortfolioSheetContent(scope, ctx, name, symbol, currency, kind, note, adding, saved, error)
        } else PrimaryButton(stringResource(R.string.mobile_thNew), { adding.value = true })
        SectionCard { PortfolioSectionContent(list, open, ::holdingValue) }
        // The holding sheet stays shown as long as open holds a holding. Dismissing it only clears
        // open.
        open.value?.let { h -> HoldingSheet(h, { open.value = null }, open, reload, error) }
    }
}

/** One holding: its figures, a new trade, its trades, delete. */
@Composable
private fun HoldingSheet(
    holding: ThingsApi.Holding, onDismiss: () -> Unit, open: MutableState<ThingsApi.Holding?>,
    reload: MutableState<Int>, error: MutableState<String?>,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val side = remember { mutableStateOf("buy") }
    val units = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    val fee = remember { mutableStateOf("") }
    // The trade time starts at the current minute and keeps its time of day and offset when the
    // date field changes only the date.
    val on = remember { mutableStateOf(OffsetDateTime.now().truncatedTo(ChronoUnit.MINUTES)) }
    val treload = remember { mutableStateOf(0) }
    val trades = remember { mutableStateOf(emptyList<ThingsApi.Trade>()) }
    // Trades are fetched again when another holding is opened or when treload is bumped after a
    // trade is saved.
    LaunchedEffect(holding.id, treload.value) {
        runCatching { ThingsApi.trades(ctx, holding.id) }
            .onSuccess { trades.value = it }
            .onFailure { if (it is CancellationException) throw it; error.value = it.message }
    }
    // The title adds the symbol after a dot when there is one, for example a name "Gold" with
    // symbol "XAU" gives "Gold · XAU".
    SheetFrame(holding.name + (holding.symbol?.let { " · $it" } ?: ""), onDismiss) {
        error.value?.let { Banner(it, BannerTone.Danger) }
        HoldingSheetContent(scope, ctx, holding, side, units, price, fee, on, treload, reload, error, trades, open)
    }
}

/** Saves the new holding typed in the form; the form empties and closes, the list reloads. */
internal suspend fun savePortfolio(
    context: Context, name: MutableState<String>, kind: MutableState<String>, symbol: MutableState<String>,
    currency: MutableState<String>, note: MutableState<String>, adding: MutableState<Boolean>,
    reload: MutableState<Boolean>, error: MutableState<String?>,
) {
    try {
        // Name and symbol are trimmed before sending. Note, kind and currency go as typed or
        // chosen.
        ThingsApi.addHolding(context, name.value.trim(), kind.value, symbol.value.trim(), currency.value, note.value)
        // Kind and currency are not reset, so the next new holding starts with the last choices.
        name.value = ""; symbol.value = ""; note.value = ""
        error.value = null
        adding.value = false
        // The flag is flipped rather than counted. Any change of its value reruns the effects
        // keyed on it.
        reload.value = !reload.value
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: context.getString(R.string.mobile_saveFailed)
    }
}

/** A new trade of [holding]: buy or sell, units, price, fee and when. */
@Composable
internal fun ColumnScope.PortfolioTradeForm(
    scope: CoroutineScope, ctx: Context, holding: ThingsApi.Holding,
    side: MutableState<String>, units: MutableState<String>, price: MutableState<String>, fee: MutableState<String>,
    on: MutableState<OffsetDateTime>, treload: MutableState<Int>, reload: MutableState<Int>, error: MutableState<String?>,
) {
    ChipBar(listOf("buy", "sell"), side.value, { side.value = it })
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        Field(units.value, { units.value = it }, stringResource(R.string.mobile_thUnits), Modifier.weight(1f), true)
        Field(price.value, { price.value = it }, stringResource(R.string.mobile_passPrice), Modifier.weight(1f), true)
        Field(fee.value, { fee.value = it }, stringResource(R.string.things_fee), Modifier.weight(1f), true)
    }
    // The field shows the date in ISO form, year-month-day. Text that does not parse as a date is
    // ignored, and a valid date replaces only the date part of on.
    DateField(on.value.toLocalDate().toString(), { d ->
        runCatching { LocalDate.parse(d) }.getOrNull()?.let { on.value = on.value.with(it) }
    }, stringResource(R.string.mobile_calDate))
    // Both numbers are parsed on each composition. Save is enabled only when units are above 0 and
    // price is at least 0, so the non-null assertions below hold whenever the button can be
    // pressed. For example, units "2.5" with price "0" enable it, and an empty units field
    // disables it.
    val u = units.value.toDoubleOrNull()
    val p = price.value.toDoubleOrNull()
    PrimaryButton(stringResource(R.string.common_save), {
        scope.launch {
            try {
                // The time goes as an ISO offset date-time string. A blank or unparseable fee is
                // sent as null.
                ThingsApi.trade(ctx, holding.id, on.value.toString(), side.value, u!!, p!!, fee.value.toDoubleOrNull(), null)
                units.value = ""; price.value = ""; fee.value = ""
                error.value = null
                // Both counters are bumped: treload refreshes this holding's trades, and reload
                // refetches the holdings so units and average cost show the server's new figures.
                treload.value++
                reload.value++
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = e.message ?: ctx.getString(R.string.mobile_saveFailed)
            }
        }
    }, enabled = u != null && u > 0 && p != null && p >= 0)
}

/** A holding's trades, newest first. */
@Composable
internal fun ColumnScope.PortfolioTrades(trades: MutableState<List<ThingsApi.Trade>>) {
    // Each row's subtitle joins the date, the fee with a "+ " prefix only when it is above zero,
    // and the note when present. The trailing amount is units times price without the fee, so 3
    // units at 100 with a fee of 5 show 300, with "+ 5" in the subtitle.
    trades.value.sortedByDescending { it.tradedOn }.forEach { t ->
        ListRow(
            "${t.side} ${numText(t.units)} × ${baht(t.price)}",
            subtitle = listOfNotNull(dmy(t.tradedOn), t.fee.takeIf { it > 0 }?.let { "+ " + baht(it) }, t.note).joinToString(" · "),
            trailing = { Text(baht(t.units * t.price), color = C.ink, style = Txt.mono) },
        )
    }
    // An empty trade list shows a muted placeholder instead of rows.
    if (trades.value.isEmpty()) Text(stringResource(R.string.common_nothingYet), Modifier.padding(S.md), color = C.muted, style = Txt.sm)
}

/** Deletes a holding with its trades; its sheet closes and the list reloads. */
internal suspend fun deleteHolding(
    ctx: Context, holding: ThingsApi.Holding, open: MutableState<ThingsApi.Holding?>,
    reload: MutableState<Int>, error: MutableState<String?>,
) {
    try {
        ThingsApi.deleteHolding(ctx, holding.id)
        // Closing the sheet comes before the reload, and on failure neither happens, so the sheet
        // stays open with the error banner.
        open.value = null
        reload.value++
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: ctx.getString(R.string.mobile_saveFailed)
    }
}
