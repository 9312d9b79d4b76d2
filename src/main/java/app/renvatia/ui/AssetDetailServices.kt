/*
 * Renders an asset's service history in order: expenses counted as service costs, then its
 * maintenance records, then an empty-state line when both are absent. Expense rows get a trailing
 * view that receives only the expense. Maintenance rows get a close control holding the scope,
 * callback, context and error state needed to act on the record.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.ListRow
import kotlinx.coroutines.CoroutineScope

internal class AssetDetailServices(
    private val asset: ThingsApi.Asset,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
    private val context: Context,
    private val errorState: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Expenses counted as service costs, with their count and total; listed read-only.
        if (asset.serviceExpenses.isNotEmpty()) {
            // The total is serviceSpent as supplied, not summed here from the listed expenses.
            Text(
                stringResource(
                    id = R.string.mobile_thFromExpenses,
                    asset.serviceExpenses.size.toString(),
                    baht(asset.serviceSpent)
                ),
                style = Txt.label,
                color = C.ink,
                modifier = Modifier.padding(
                    horizontal = S.md,
                    vertical = S.xs
                )
            )
            Text(
                stringResource(
                    id = R.string.mobile_thFromExpensesHint
                ),
                style = Txt.xs,
                color = C.muted,
                modifier = Modifier.padding(horizontal = S.md)
            )
            for (expense in asset.serviceExpenses) ListRow(
                title = arrayOf(
                    expense.note,
                    expense.store
                ).filterNotNull().joinToString(" · ").ifBlank { expense.category ?: "—" },
                subtitle = expense.spentOn,
                trailing = AssetDetailExpenseRow(expense))
        }
        // sortedWith returns a new list, leaving asset.maintenance in its given order, and the
        // sort runs again on every recomposition.
        for (m in asset.maintenance.sortedWith(
            AssetDetailMaintenanceOrder()
        )) {
            // When type is null the description becomes the headline, so the subline shows the
            // description only when a type exists and it never appears twice. The odometer is
            // grouped with no decimals in the default locale, so 12345.6 becomes "12,346 km".
            ListRow(
                title = m.type ?: m.description ?: "—",
                subtitle = listOfNotNull(
                    m.servicedOn,
                    m.description.takeIf { m.type != null },
                    m.odometer?.let { "%,.0f km".format(it.toDouble()) },
                    m.nextDue?.let {
                        stringResource(
                            id = R.string.mobile_thNextDue
                        ) + " " + it
                    },
                ).joinToString(" · "),
                trailing = { AssetDetailMaintenanceClose(m, scope, onChanged, context, asset, errorState)() },
            )
        }
        // Shown only when both lists are empty, since either list alone fills the section.
        if (asset.maintenance.isEmpty() && asset.serviceExpenses.isEmpty()) Text(
            stringResource(
                id = R.string.common_nothingYet
            ),
            style = Txt.sm,
            color = C.muted,
            modifier = Modifier.padding(all = S.md)
        )

    }
}
