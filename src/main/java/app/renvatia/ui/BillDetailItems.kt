/*
 * Lists a bill's items with the people assigned to each, and warns when part of the bill is not
 * yet assigned to anyone.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.net.BillSplit
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.ListRow

@Composable
internal fun ColumnScope.BillDetailItems(bill: ThingsApi.Bill) {
    for (item in bill.items) {
        // The title adds the quantity only above one, so qty 3 gives "Rice ×3"; ids with no
        // matching person are dropped from the subtitle.
        ListRow(
            title = "${item.label}${if (item.qty > 1) " ×${item.qty}" else ""}",
            subtitle = item.personIds.mapNotNull { id -> bill.people.find { it.id == id }?.name }.joinToString(", "),
            trailing = { BillDetailLine(item) },
        )
    }
    val unassigned = BillSplit.split(bill.items, bill.people).unassigned
    if (unassigned > 0) Banner(stringResource(R.string.bills_unassigned, baht(unassigned)), BannerTone.Warn)
}
