/*
 * Shows a figure that compares the current total with the previous period: a signed percent
 * difference, the previous total with an arrow, and a colour for the change.
 */
package app.renvatia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R

private class ExpensesSheetLambda(
    private val diff: Double?,
    private val prevTotal: MutableState<Number?>,
    private val red: Color,
    private val green: Color,
) {
    @Composable
    operator fun invoke(m: Modifier) {
        Figure(
            stringResource(R.string.mobile_moneyVsPrev),
            diff?.let { "${if (it > 0) "+" else ""}${"%.0f%%".format(it)}" } ?: "—",
            prevTotal.value?.toDouble()?.takeIf { it > 0 }
                ?.let { "${if ((diff ?: 0.0) > 0) "↑ " else "↓ "}${baht(it)}" }
                ?: stringResource(R.string.mobile_moneyNoData),
            diff?.let { if (it > 0) red else green } ?: C.ink, m,
        )
    }
}
