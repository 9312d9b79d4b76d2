/*
 * Lists saved bills by spentOn, newest first. Each row shows the title's initial, the date, how
 * many people have paid and a computed total. Tapping a row loads that bill into the draft state
 * and switches the tab to "Make".
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.BillSplit
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.ListRow

// Saved bills as rows; tapping one opens it for editing in the Make tab.
@Composable
internal fun ColumnScope.BillsSheetBillList(
    list: List<ThingsApi.Bill>,
    draft: MutableState<BillDraft?>,
    tabName: MutableState<String>,
) {
    // sortedByDescending returns a new list, so the caller's order is untouched. The total is
    // recomputed from items and people on each recomposition.
    list.sortedByDescending { it.spentOn }.forEach { b ->
        val total = BillSplit.split(b.items, b.people).total
        // Anyone with a non-null paidAt counts as paid. An empty title gives an empty leading
        // initial.
        ListRow(
            title = b.title,
            leading = { Text(b.title.take(1).uppercase(), style = Txt.body) },
            subtitle =
                "${b.spentOn} · " +
                    stringResource(
                        R.string.bills_paidCount,
                        b.people.count { it.paidAt != null }.toString(),
                        b.people.size.toString(),
                    ),
            trailing = { Text("%.2f".format(total), style = Txt.body) },
            onClick = {
                draft.value = BillDraft.open(b)
                tabName.value = "Make"
            },
        )
    }
    // The loop draws nothing for an empty list, so this placeholder stands in.
    if (list.isEmpty()) {
        Text(
            text = stringResource(R.string.common_nothingYet),
            modifier = Modifier.padding(S.md),
            style = Txt.sm,
            color = C.muted,
        )
    }
}
