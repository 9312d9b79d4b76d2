/*
 * Renders the receipt-total input of the bill form, padded by S.md and spaced by S.xs, with a
 * muted hint underneath. Every edit is routed through billFormChange together with the shared
 * error, busy and paymentsBusy states, so this field changes the draft the same way as the rest of
 * the form.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R

/** Receipt total field of the bill form's section card. */
internal class BillFormSectionContent(
    private val draft: BillDraft,
    private val onChange: (BillDraft) -> Unit,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val paymentsBusy: MutableState<Boolean>,
) {
    @Composable operator fun invoke(scope: ColumnScope) {
        // A Column nested in the receiving ColumnScope, so the padding and spacing apply only to
        // this section's two children.
        Column(Modifier.padding(S.md), verticalArrangement = Arrangement.spacedBy(S.xs)) {
            // The field is disabled whenever busy.value is true, which blocks edits while that
            // shared flag is set.
            BillField(
                draft.receiptTotal,
                {
                    // Builds a copy of the draft with only receiptTotal replaced by the typed text
                    // and hands it to billFormChange; the held draft itself is not modified.
                    billFormChange(onChange, error, busy, paymentsBusy, draft.copy(receiptTotal = it))
                },
                stringResource(R.string.mobile_thBillReceiptTotal),
                "bill-receipt-total",
                numeric = true,
                enabled = !busy.value,
            )
            // Static hint text styled with C.muted and Txt.xs.
            Text(stringResource(R.string.bills_paidAutoAmount), color = C.muted, style = Txt.xs)
        }
    }
}
