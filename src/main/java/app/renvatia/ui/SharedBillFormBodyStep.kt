/*
 * Builds the PromptPay section of a shared-bill form as a ColumnScope content lambda: chips for
 * saved receivers, a numeric account field, a warning for an invalid number and an optional save
 * checkbox. Every edit goes through change with a copied FinanceDraft, and the caller keeps both
 * the draft and the saveReceiver flag. When receivers is null, the chips and the save option are
 * hidden; an empty list instead shows a hint that a receiver is needed.
 */
package app.renvatia.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.BillChatApi
import app.renvatia.net.PromptPay
import app.renvatia.ui.kit.SmallButton

internal fun SharedBillFormBodyStep(
    receivers: List<BillChatApi.Receiver>?,
    d: FinanceDraft,
    change: (FinanceDraft) -> Unit,
    busy: Boolean,
    saveReceiver: Boolean,
    onSaveReceiver: (Boolean) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    if (receivers != null && receivers.isNotEmpty()) {
        Text(
            text = stringResource(R.string.mobile_bfSavedAccounts),
            style = Txt.xs,
            color = C.muted
        )
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalAlignment = Alignment.Top
        ) {
            for (rc in receivers) {
                // Each chip joins the label and the masked number with " · " after dropping blank
                // parts. A chip counts as selected when the draft, stripped to digits, equals the
                // receiver's stored promptpay, so a typed "08-1234" selects a receiver saved as
                // "081234". Tapping a chip replaces the whole promptpay field with the stored
                // value.
                val qr = rc
                SmallButton(
                    text = listOf(qr.label, maskPromptpay(qr.promptpay))
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    onClick = remember(change, d, qr) {
                        { change(d.copy(promptpay = qr.promptpay)) }
                    },
                    selected = d.promptpay.filter { it.isDigit() } == qr.promptpay,
                    enabled = !busy
                )
            }
        }
    }

    BillTextField(
        value = d.promptpay,
        onValueChange = remember(change, d) {
            { value: String -> change(d.copy(promptpay = value.take(32))) }
        },
        label = stringResource(R.string.bills_promptpayCollect),
        enabled = !busy,
        phone = true
    )

    if (d.promptpay.isNotBlank() && PromptPay.payload(d.promptpay, 1.0) == null) {
        // Validity is probed by building a payload for an amount of 1.0, where a null result means
        // the number is rejected. The warning stays hidden while the field is blank.
        Text(
            text = stringResource(R.string.mobile_sfInvalidPromptpay),
            style = Txt.xs,
            color = C.redText
        )
    }

    if (receivers != null) {
        // Offer saving only when the entered account is not one of the saved receivers
        val digits = d.promptpay.filter { it.isDigit() }
        // The comparison uses the digits-only draft, as the chip selection does. With an empty
        // receivers list, any() is false, so this branch always runs.
        if (!receivers.any { it.promptpay == digits }) {
            if (receivers.isEmpty()) {
                Text(
                    text = stringResource(R.string.mobile_bcNeedReceiver),
                    style = Txt.xs,
                    color = C.muted
                )
            }

            // The save checkbox uses the same payload probe, so it appears only for a number that
            // the warning check would accept.
            if (PromptPay.payload(d.promptpay, 1.0) != null) {
                CheckRow(
                    label = stringResource(R.string.mobile_bcSaveReceiver),
                    checked = saveReceiver,
                    onCheckedChange = onSaveReceiver,
                    enabled = !busy
                )
            }
        }
    }
}
