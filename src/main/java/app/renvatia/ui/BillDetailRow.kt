/*
 * Lays out the trailing cells of one participant's bill row: the owed amount, a button that stores
 * the person in qrFor for a QR view elsewhere, and a tick that runs a paid action through act
 * using the shared acting and error states.
 */
package app.renvatia.ui

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape

import app.renvatia.net.BillSplit
import app.renvatia.net.ThingsApi

import kotlinx.coroutines.CoroutineScope

// Trailing part of a person's row: amount owed, PromptPay QR button and paid toggle.
@Composable
internal fun PersonRow(
    owed: Double, paidAt: String?, bill: ThingsApi.Bill, balance: BillSplit.Balance,
    person: ThingsApi.Person, scope: CoroutineScope, onChanged: () -> Unit, context: Context,
    qrFor: MutableState<ThingsApi.Person?>,
    acting: MutableState<String?>, error: MutableState<String?>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
        Text(baht(owed), style = Txt.mono,
            color = if (paidAt != null) C.green else C.ink)
        // QR shows only when the bill has a promptpay value and balance.remaining is above zero,
        // so it disappears once nothing is left to pay.
        if (bill.promptpay != null && balance.remaining > 0)
            Text("QR", style = Txt.xs, color = C.onBlue,
                modifier = Modifier.background(C.blue, RectangleShape)
                    .pressable { qrFor.value = person }
                    .padding(horizontal = S.sm, vertical = S.xs))
        Text(if (paidAt != null) "✓" else "○", style = Txt.h3,
            color = if (paidAt != null) C.green else C.muted,
            modifier = Modifier.pressable(acting.value == null) {
                // The tap is passed acting.value == null, and the key "paid:<id>" ties the action
                // to this person; payNow receives the current paidAt.
                act(scope, acting, error, onChanged, "paid:${person.id}") {
                    payNow(context, bill, person, paidAt)
                }
            }.padding(horizontal = S.xs))
    }
}
