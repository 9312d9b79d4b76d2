/*
 * Shows a pass's price, what the creator has earned, member and bandwidth figures, and its
 * management buttons. The pricing and delete buttons only raise flags in caller-owned state, so
 * the caller decides what happens next. The close/reopen button launches a network call on the
 * caller's coroutine scope. A failure from that call is written to the shared error state, which
 * is shown as red text at the bottom.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import android.content.Context
import app.renvatia.core.design.R
import app.renvatia.net.PassApi
import app.renvatia.ui.kit.SecondaryButton
import java.text.NumberFormat
import java.util.Currency
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ManageLibrarySection(
    private val pass: PassApi.Pass,
    private val pricingOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val error: MutableState<String?>,
    private val deleting: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The baht sign is joined to the raw priceThb value without any number formatting.
        val passPrice = "฿" + pass.priceThb
        Column(Modifier.padding(S.md), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(passPrice + " · " + stringResource(R.string.mobile_passPrice), color = C.ink, style = Txt.sm)
            Text(
                stringResource(R.string.mobile_passEarned) + ": " +
                    NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance("THB") }
                        .format(pass.creatorDueSatang / 100.0),
                color = C.ink,
                style = Txt.xs,
            )
            // The click only sets pricingOpen to true and opens nothing itself.
            SecondaryButton(stringResource(R.string.mobile_passPrice), remember { { pricingOpen.value = true } })
            Text(stringResource(R.string.mobile_passPaymentsLater), color = C.muted, style = Txt.xs)
            Text(
                stringResource(R.string.mobile_passActive, pass.activeMembers.toString()) +
                    " · " + stringResource(R.string.mobile_passBandwidth, humanBytes(pass.bytesUsed)),
                color = C.textMid,
                style = Txt.xs,
            )
            Row(Modifier.padding(top = S.xs), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                SecondaryButton(
                    stringResource(if (pass.open) R.string.mobile_passClose else R.string.mobile_passReopen),
                    remember(scope, context, pass) {
                        {
                            // Closes or reopens the pass in the background, reporting failures as the error text
                            scope.launch {
                                try {
                                    // The inverse of pass.open is sent. This section never updates
                                    // pass, so the label only changes once the caller supplies a
                                    // new pass.
                                    PassApi.setOpen(context, pass.id, !pass.open)
                                } catch (e: Exception) {
                                    // Any exception's message is stored here, and it may be null.
                                    // A later success does not clear the message in this code.
                                    error.value = e.message
                                }
                            }
                        }
                    },
                )
                // The delete button deletes nothing here; it only raises the deleting flag.
                SecondaryButton(stringResource(R.string.mobile_passDelete), remember { { deleting.value = true } })
            }
            // The error line appears whenever the shared error state holds a non-null message.
            error.value?.let { Text(it, color = C.redText, style = Txt.xs) }
        }
    }
}
