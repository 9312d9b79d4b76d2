/*
 * Renders the expense list of a sheet inside a caller's column: an add link, then expenses grouped
 * by day with a dated header and day total, then one tappable row per expense. The section holds
 * no state of its own; it only writes the two MutableState values the caller passes in, which the
 * caller is expected to observe to open add or edit UI.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.ui.kit.ListRow
import java.time.LocalDate
import kotlin.comparisons.compareByDescending

/**
 * Must be called from a ColumnScope because the header date uses Modifier.weight to push the day
 * total to the right edge.
 */
@Composable
internal fun ColumnScope.PaymentsSheetSection(
    spending: List<CalendarApi.Expense>,
    addingExpense: MutableState<Boolean>,
    editingExpense: MutableState<CalendarApi.Expense?>,
    byCat: Map<String, CalendarApi.Category>,
    budget: Int,
) {
    val onAddExpense = { addingExpense.value = true }
    // These handlers only set the flags; nothing here resets them, so clearing addingExpense or
    // editingExpense is left to whoever reads them.
    val onExpenseSelected: (CalendarApi.Expense) -> Unit = { editingExpense.value = it }
    Text(
        text = "+ " + stringResource(R.string.calendar_addExpense),
        color = C.blueText,
        style = Txt.sm,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clickable(onClick = onAddExpense)
            .padding(horizontal = S.md, vertical = S.sm),
    )
    // Expenses grouped by day, newest day first
    val groups = spending.groupBy { it.spentOn }.toSortedMap(compareByDescending { it })
    // Expenses sharing a spentOn value merge into one group and keep their input order; descending
    // sort is by the raw day text, which is newest first when days are ISO dates.
    groups.forEach { (day, items) ->
        Row(
            Modifier.fillMaxWidth().background(C.hover, RectangleShape)
                .padding(horizontal = S.md, vertical = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // If the day text fails to parse, the raw string is shown instead of throwing.
            Text(
                runCatching { LocalDate.parse(day).pretty() }.getOrDefault(day),
                color = C.textMid,
                style = Txt.xs,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // The day total turns red when it exceeds a positive budget
            val dayColor =
                if (budget > 0 && items.sumOf { it.amount } > budget) C.red else C.textMid
            // Example: items 300 and 450 with budget 700 give 750, shown red; budget 0 never turns
            // it red.
            Text(money(items.sumOf { it.amount }), color = dayColor, style = Txt.xs, fontWeight = FontWeight.SemiBold)
        }
        items.forEach { expense ->
            val cat = expense.categoryId?.let { byCat[it] }
            val catLabel = cat?.let { "${it.icon} ${it.name}" }
            // Example: category icon and name plus note "lunch" give "icon name · lunch"; blank
            // notes are dropped, and with neither part the title is a dash.
            val title = listOfNotNull(catLabel, expense.note?.ifBlank { null }).joinToString(" · ").ifBlank { "—" }
            val pending = stringResource(R.string.mobile_outboxPending).takeIf { CalendarApi.waitingToSend(expense) }
            val shared = sharedLabel(expense)
            // Blank parts are skipped, and an all-empty subtitle becomes null rather than an empty
            // string.
            val subtitle = listOfNotNull(pending, shared, expense.store?.ifBlank { null })
                .joinToString(" · ").ifBlank { null }
            ListRow(
                title = title,
                subtitle = subtitle,
                trailing = {
                    Text(money(expense.amount), style = Txt.sm, fontWeight = FontWeight.SemiBold)
                },
                onClick = { onExpenseSelected(expense) },
            )
        }
    }
    // Only the add link stays above this message, since no groups were drawn.
    if (spending.isEmpty()) {
        Text(
            stringResource(R.string.common_nothingYet),
            color = C.muted,
            style = Txt.sm,
            modifier = Modifier.padding(S.md),
        )
    }
}
