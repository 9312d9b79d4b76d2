/*
 * Draws one row per bill for the month on screen, then an empty-state line when there are none,
 * then an add-bill link. Each row's status comes from looking up the bill's id in the paid map,
 * and that status drives the subtitle, the box colours and the trailing actions. Tapping a row
 * passes the bill and the shared state holders to paymentsSheetToggle. The add link only sets
 * addingBill to true for the caller to act on.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.ui.kit.ListRow
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate
import java.time.YearMonth

@Composable
internal fun ColumnScope.PaymentsSectionContent(
    bills: List<CalendarApi.Debt>,
    paid: Map<String, CalendarApi.Payment>,
    today: LocalDate, scope: CoroutineScope, context: Context, month: String,
    ym: MutableState<YearMonth>, askAmount: MutableState<CalendarApi.Debt?>,
    reload: MutableState<Int>, error: MutableState<String?>,
    addingBill: MutableState<Boolean>,
) {
    bills.forEach { d ->
        val p = paid[d.id]
        // A bill is "overdue" when it is unpaid and either its due day has passed this month or the month is entirely past.
        val viewing = YearMonth.from(today)
        // Example: in today's month with today the 10th, a dueDate of 8 is overdue but a dueDate
        // of 10 is not, because the check is strict; a bill with a payment is never overdue.
        val overdue = p == null && (ym.value.isBefore(viewing) ||
            (ym.value == viewing && today.dayOfMonth > d.dueDate))
        // The subtitle is the status text, plus the creditor after a middle dot when it is neither
        // null nor blank.
        ListRow(
            d.name,
            subtitle = listOfNotNull(
                when {
                    // Paid takes priority over overdue; any other bill shows its due day number.
                    p != null -> stringResource(R.string.mobile_calPaid)
                    overdue -> stringResource(R.string.mobile_calOverdue)
                    else -> stringResource(R.string.mobile_calDueOn, d.dueDate.toString())
                },
                d.creditor?.takeIf { it.isNotBlank() },
            ).joinToString(" · "),
            leading = {
                Box(
                    Modifier.size(24.dp)
                        .background(if (p != null) C.green else C.surface, RectangleShape)
                        .border(2.dp, if (p != null) C.green
                            else if (overdue) C.red else C.border, RectangleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only paid bills show a check mark, while an overdue bill is marked only by
                    // its red border.
                    if (p != null) {
                        Text("✓", color = C.onBlue, fontWeight = FontWeight.Bold, style = Txt.sm)
                    }
                }
            },
            trailing = { paymentRowActions(p, d, overdue) },
            onClick = remember(d, scope, context, month) {
                {
                    // The lambda is remembered by bill, scope, context and month; the state
                    // holders it also captures are not keys.
                    paymentsSheetToggle(scope, askAmount, context, month, reload, error, d)
                }
            },
        )
    }
    // This line shows only when the list is empty, but the add link below is drawn either way.
    if (bills.isEmpty()) {
        Text(
            stringResource(R.string.common_nothingYet), color = C.muted, style = Txt.sm,
            modifier = Modifier.padding(S.md),
        )
    }
    // Always allow adding another bill, even for a month that already has some.
    Text(
        "+ ${stringResource(R.string.mobile_calBillAdd)}",
        color = C.blueText, style = Txt.sm, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable(onClick = remember { { addingBill.value = true } }).padding(horizontal = S.md, vertical = S.sm),
    )
}
