/*
 * Renders the approval panel for one cash payment on a bill, showing the payer and amount and
 * letting the user approve or reject it. Both buttons call a local resolve routine that launches
 * the server call in the caller's scope. It toggles the busy flag shared with the parent, reports
 * it through onBusyChange, and calls onChanged only after a successful call.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.PaymentApprovalContent(
    bill: ThingsApi.Bill,
    payment: ThingsApi.Payment,
    enabled: Boolean,
    onBusyChange: (Boolean) -> Unit,
    scope: CoroutineScope,
    ctx: Context,
    onChanged: () -> Unit,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // Busy and error state belong to the enclosing bill sheet.
    var busy by busyState
    var error by errorState

    // Passing true approves the cash payment and false rejects it; busy and onBusyChange are set
    // before launching so both buttons disable at once.
    fun resolve(approve: Boolean) {
        busy = true
        error = null
        onBusyChange(true)
        scope.launch {
            try {
                ThingsApi.resolveCash(ctx, bill.id, payment.id, approve)
                onChanged()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope stops the coroutine rather than
                // showing it as an error.
                throw e
            } catch (e: Exception) {
                error = e.message
            } finally {
                // This runs on success, failure and cancellation alike, so the buttons never stay
                // locked.
                busy = false
                onBusyChange(false)
            }
        }
    }

    Column(
        modifier = Modifier.padding(S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        Text(
            "${bill.people.firstOrNull { it.id == payment.personId }?.name ?: ""} · ${baht(payment.amount)}",
            style = Txt.sm, color = C.ink,
        )
        Text(
            stringResource(R.string.bills_cashApprovalHint),
            style = Txt.xs, color = C.muted,
        )
        PrimaryButton(
            stringResource(R.string.bills_approveCash),
            onClick = { resolve(true) },
            enabled = enabled && !busy,
            loading = busy,
        )
        SecondaryButton(
            stringResource(R.string.bills_rejectCash),
            onClick = { resolve(false) },
            enabled = enabled && !busy,
        )
    }
}
