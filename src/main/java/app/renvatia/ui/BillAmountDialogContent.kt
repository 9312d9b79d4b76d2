/*
 * Renders the bill amount dialog's buttons as a row of text buttons, passing clicks straight to
 * the caller's onSave and onDismiss callbacks.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R

/** The bill amount dialog's buttons: saving 0.0 while an amount is set, and dismissing. */
@Composable
internal fun BillAmountDialogContent(
    current: Double?,
    onSave: (Double) -> Unit,
    onDismiss: () -> Unit,
) {
    Row {
        // With no current amount there is nothing to unset, so only the cancel button shows.
        if (current != null) {
            // Saves 0.0 in place of the current amount.
            TextButton(onClick = { onSave(0.0) }) { Text(stringResource(R.string.calendar_bill_unset)) }
        }
        TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
    }
}
