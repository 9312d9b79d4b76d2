/*
 * Renders a pass's price breakdown from quote, error and retry state that the caller owns and
 * passes in. Reading those states inside Content makes Compose redraw it when they change. An
 * available quote lists fee, creator share and reserve, then notes and an optional button that
 * returns the minimum price through onCalculated. Retry only bumps the shared counter; nothing
 * here refetches.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.PassApi
import app.renvatia.ui.kit.SecondaryButton
import java.text.NumberFormat

/**
 * A null onCalculated hides the use-price button.
 */
class PassPriceBreakdownSection(
    private val onCalculated: ((Int) -> Unit)?,
    private val money: NumberFormat,
    private val quoteState: MutableState<PassApi.Quote?>,
    private val errorState: MutableState<String?>,
    private val retryState: MutableIntState
) {
    @Composable
    fun ColumnScope.Content() {
        // Both states are read once, so every branch below sees the same values.
        val quote = quoteState.value
        val error = errorState.value
        Column(
            Modifier.padding(S.sm),
            verticalArrangement = Arrangement.spacedBy(S.xs),
            horizontalAlignment = Alignment.Start
        ) {
            // Branch order sets precedence: an error hides any quote; with no error, a null quote
            // shows loading and an unavailable quote shows the unconfigured-fee text.
            when {
                error != null -> {
                    Text(error, style = Txt.xs, color = C.redText)
                    // Each tap adds one, so repeated taps give a new value even when the error
                    // text is unchanged.
                    SecondaryButton(stringResource(R.string.mobile_retry), { retryState.intValue += 1 })
                }
                // A feeSatang of 2550 becomes 25.5 before money formats it.
                quote != null && quote.available -> {
                    listOf(
                        R.string.mobile_passPaymentFee to quote.feeSatang,
                        R.string.mobile_passCreatorShare to quote.creatorSatang,
                        R.string.mobile_passCostReserve to quote.reserveSatang
                    ).forEach { (labelRes, amount) ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(S.sm),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Weight 1f gives the label the leftover width, keeping the amount at
                            // its natural width on the right.
                            Text(stringResource(labelRes), Modifier.weight(1f), style = Txt.xs, color = C.muted)
                            // Amounts are in satang; shown in baht.
                            Text(money.format(amount / 100.0), style = Txt.xs, color = C.ink)
                        }
                    }
                    // Shown together with the breakdown, not in place of it.
                    if (!quote.funded) {
                        Text(stringResource(R.string.mobile_passPriceTooLow), style = Txt.xs, color = C.redText)
                    }
                    Text(stringResource(R.string.mobile_passPricingEstimate), style = Txt.xs, color = C.muted)
                    Text(stringResource(R.string.mobile_passCostBasis), style = Txt.xs, color = C.muted)
                    // minimumPriceThb is not divided by 100, so 120 is formatted and passed on as
                    // 120.
                    onCalculated?.let { useIt ->
                        SecondaryButton(
                            stringResource(R.string.mobile_passCalculatedPrice) +
                                " · " + money.format(quote.minimumPriceThb),
                            { useIt(quote.minimumPriceThb) }
                        )
                    }
                }
                else -> Text(
                    stringResource(
                        if (quote == null) R.string.common_loading
                        else R.string.mobile_passFeeUnconfigured
                    ),
                    style = Txt.xs,
                    color = C.muted
                )
            }
        }
    }
}
