/*
 * Builds the body of the payments sheet inside a column: an optional error banner, a month
 * switcher, a three-cell totals strip, then two collapsible section cards that hand bill and
 * expense rendering to sibling composables. All state comes in from the caller, each value next to
 * its setter, so the caller owns the selected month, the dialog flags and the error. This function
 * only reads that state and forwards it. The amounts and lists shown here come straight from the
 * parameters, so they match a newly chosen month only once the caller supplies that month's data.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SectionCard
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** Content of the payments sheet. */
@Composable
fun ColumnScope.PaymentsSheetContent(
  ym: LocalDate,
  setYm: (LocalDate) -> Unit,
  monthName: String,
  m: String,
  bills: List<CalendarApi.Debt>,
  paid: Map<String, CalendarApi.Payment>,
  fixedLeft: Double,
  fixedPaid: Double,
  daily: Double,
  spending: List<CalendarApi.Expense>,
  budget: Int,
  byCat: Map<String, CalendarApi.Category>,
  addingBill: Boolean,
  setAddingBill: (Boolean) -> Unit,
  addingExpense: Boolean,
  setAddingExpense: (Boolean) -> Unit,
  editingExpense: CalendarApi.Expense?,
  setEditingExpense: (CalendarApi.Expense?) -> Unit,
  askAmount: CalendarApi.Debt?,
  setAskAmount: (CalendarApi.Debt?) -> Unit,
  error: String?,
  setError: (String?) -> Unit,
  summaryOpen: Boolean,
  setSummaryOpen: (Boolean) -> Unit,
  yearOpen: Boolean,
  setYearOpen: (Boolean) -> Unit,
  scope: CoroutineScope,
  reload: () -> Unit,
  ctx: Context,
  todayD: LocalDate,
) {
  // The banner appears only while error is non-null; setError is not used here but forwarded to
  // the bills content.
  if (error != null) Banner(error, BannerTone.Danger)

  // Month switcher.
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
    // LocalDate month arithmetic clamps the day to the target month's length, so stepping from the
    // 31st lands on the last day of a shorter month.
    Chip("‹", selected = false) { setYm(ym.minusMonths(1)) }
    // weight(1f) gives the month name all the width the two chips leave.
    Text(monthName,
      modifier = Modifier.weight(1f),
      color = C.ink, style = Txt.h3)
    Chip("›", selected = false) { setYm(ym.plusMonths(1)) }
  }

  // Totals: debts paid, left to pay and expenses.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(C.border, RectangleShape)
      .padding(1.dp),
    verticalAlignment = Alignment.Top,
    horizontalArrangement = Arrangement.spacedBy(1.dp),
  ) {
    // Each pair is an amount and its caption, and each becomes an equal-weight cell. The
    // border-coloured background, showing through the 1.dp padding and spacing, draws the grid
    // lines between the cells. The left-to-pay caption is formatted with an empty argument and
    // then trimmed, so only its fixed text remains.
    listOf(
      money(fixedPaid) to "${stringResource(R.string.tools_debts)} · ${stringResource(R.string.mobile_calPaid).lowercase()}",
      money(fixedLeft) to stringResource(R.string.mobile_calLeftToPay, "").trim().toString(),
      money(daily) to stringResource(R.string.tools_expenses),
    ).forEach { (big, sub) ->
      Column(
        Modifier.weight(1f).background(C.surface, RectangleShape).padding(horizontal = S.sm, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // The amount is cut to one line without an ellipsis, while the caption below gets one, so
        // all three cells stay the same height.
        Text(big, style = Txt.sm, color = C.ink, fontWeight = FontWeight.Bold,
          maxLines = 1)
        Text(sub,
          style = Txt.xs, color = C.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
    }
  }

  // Debts card: paid count out of all bills, with the bills of the month as content.
  SectionCard(
    Modifier,
    "${stringResource(R.string.tools_debts)} · ${paid.size.coerceAtMost(bills.size)}/${bills.size}",
    {
      // This is the header slot of the debts card. The title above caps the paid count at
      // bills.size, so five paid entries against four bills still read 4/4.
      PaymentsSheetYearContent(
        yearOpen = yearOpen,
        setYearOpen = setYearOpen,
      )
    },
    true,
  ) {
    // Only the bills content receives scope, reload, ctx and the error setter. The expenses
    // content gets display data and its own dialog flags.
    PaymentsSheetBillsContent(
      bills = bills,
      paid = paid,
      m = m,
      todayD = todayD,
      ym = ym,
      askAmount = askAmount,
      setAskAmount = setAskAmount,
      error = error,
      setError = setError,
      scope = scope,
      reload = reload,
      ctx = ctx,
      addingBill = addingBill,
      setAddingBill = setAddingBill,
    )
  }

  // Expenses card: total of the month, with the expense list as content.
  SectionCard(
    Modifier,
    "${stringResource(R.string.tools_expenses)} · ${money(daily)}",
    {
      // The summary toggle sits in the expenses card header, whose title repeats the daily total
      // from the strip above.
      PaymentsSheetSummaryContent(
        summaryOpen = summaryOpen,
        setSummaryOpen = setSummaryOpen,
      )
    },
    true,
  ) {
    // The month's spending arrives as an already formatted string, with the budget as an Int.
    PaymentsSheetExpensesContent(
      addingExpense = addingExpense,
      setAddingExpense = setAddingExpense,
      spending = spending,
      budget = budget,
      byCat = byCat,
      editingExpense = editingExpense,
      setEditingExpense = setEditingExpense,
    )
  }
}
