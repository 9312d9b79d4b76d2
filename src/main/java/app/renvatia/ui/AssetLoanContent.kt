/*
 * Renders one asset's loan summary inside the caller's column, and the whole block is a tap target
 * that sets the shared pickLoan flag. With no loan it shows one muted placeholder line; otherwise
 * it shows a status line, a name and creditor line, and optional paid and auto lines.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi

class AssetLoanContent(
    private val pickLoan: MutableState<Boolean>,
    private val asset: ThingsApi.Asset,
) {

        @Composable
        fun ColumnScope.Content() {

            // Because padding comes after clickable, the padded area is tappable too; this block
            // only ever sets pickLoan to true and never sets it back.
            Column(
                Modifier.fillMaxWidth()
                    .clickable { pickLoan.value = true }
                    .padding(horizontal = S.md, vertical = S.xs),
                Arrangement.spacedBy(2.dp), Alignment.Start
            ) {
                val loan = asset.loan
                if (loan == null) {
                    Text(
                        stringResource(R.string.things_loanNone), color = C.muted, style = Txt.sm
                    )
                } else {
                    // Any status string other than exactly "closed" falls into the active branch,
                    // which shows the monthly amount.
                    if (loan.status == "closed")
                        Text(
                            stringResource(
                                R.string.things_loanClosed, loan.closedOn?.let { dmy(it) } ?: ""
                            ),
                            color = C.meaning(C.green),
                            style = Txt.label
                        )
                    else
                        Text(
                            stringResource(R.string.things_loanActive, baht(loan.monthly)),
                            color = C.meaning(C.warning),
                            style = Txt.label
                        )
                    // distinct drops a creditor equal to the name: "Car" and "Car" show once as
                    // "Car", while "Car" and "Bank" give "Car · Bank".
                    Text(
                        listOfNotNull(loan.name, loan.creditor).distinct()
                            .joinToString(" · "), color = C.muted, style = Txt.xs
                    )
                    // The paid line appears only when paidCount is above zero.
                    if (loan.paidCount > 0) Text(
                        stringResource(
                            R.string.things_loanPaid, "${loan.paidCount}", baht(loan.paidTotal)
                        ), color = C.muted, style = Txt.xs
                    )
                    if (loan.auto) Text(
                        stringResource(R.string.things_loanAuto), color = C.muted, style = Txt.xs
                    )
                }
            }
        }
}
