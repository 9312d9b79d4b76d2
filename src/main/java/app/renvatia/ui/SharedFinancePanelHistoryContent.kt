/*
 * Renders one shared finance history entry as two text rows: the title with its amount formatted
 * by sharedMoney, then the date with the changer's name from memberName, in muted smaller text.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedFinanceApi

internal class SharedFinancePanelHistoryContent(
    private val h: SharedFinanceApi.History,
    private val members: List<SharedCalendarApi.Member>,
    private val former: String,
) {
    @Composable
    operator fun invoke(sectionCard: ColumnScope) {
        Text("${h.title} · ${sharedMoney(h.amountMinor)}", style = Txt.sm, color = C.ink)
        Text("${h.date} · ${memberName(members, former, h.changedBy)}", style = Txt.xs, color = C.muted)
    }
}
