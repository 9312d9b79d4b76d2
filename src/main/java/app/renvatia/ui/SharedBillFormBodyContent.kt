/*
 * Renders the editable body of a shared bill form: a title field, a date button that opens a date
 * picker, a scrolling row of category chips and an optional record-expense checkbox. Every edit
 * builds a new FinanceDraft with copy and passes it to change, so the caller holds the draft and
 * recomposes with the updated value. While busy is true, every control is disabled.
 */
package app.renvatia.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.ui.kit.SmallButton
import java.time.LocalDate

private class SharedBillFormBodyContent(
  private val draft: FinanceDraft,
  private val change: (FinanceDraft) -> Unit,
  private val busy: Boolean,
  private val context: Context,
) {
  @Composable
  operator fun invoke(
    formStep: ColumnScope,
  ) {
    // Titles are capped at 200 characters.
    BillTextField(
      value = draft.title,
      onValueChange = { change(draft.copy(title = it.take(200))) },
      label = stringResource(R.string.mobile_sfTitle),
      enabled = !busy,
      placeholder = stringResource(R.string.mobile_bfNamePlaceholder),
    )
    Row(
      horizontalArrangement = Arrangement.spacedBy(S.sm),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The button label is the raw date string, and the picker parses it with LocalDate.parse, so
      // draft.date must be an ISO date or the click throws. The picker counts months from zero: a
      // monthValue of 3 is passed in as 2, and a picked 2 is turned back into 3 before it is
      // stored.
      SmallButton(
        text = draft.date,
        icon = Ph.calendarBlank,
        enabled = !busy,
        onClick = {
          DatePickerDialog(
            pickerContext(context),
            { _, year, month, day -> change(draft.copy(date = LocalDate.of(year, month + 1, day).toString())) },
            LocalDate.parse(draft.date).year,
            LocalDate.parse(draft.date).monthValue - 1,
            LocalDate.parse(draft.date).dayOfMonth,
          ).show()
        },
      )
      // When the bill is linked to an expense, the expense title fills whatever width the date
      // button leaves.
      if (draft.moneyId != null) Text(
        stringResource(R.string.mobile_bcFromExpense, draft.moneyTitle),
        modifier = Modifier.weight(1f),
        color = C.muted,
        style = Txt.xs,
      )
    }
    // Chips scroll sideways instead of wrapping, so the category list can grow without adding
    // height.
    Row(
      modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
      horizontalArrangement = Arrangement.spacedBy(S.xs),
      verticalAlignment = Alignment.Top,
    ) {
      // Exactly one chip is highlighted, the one equal to draft.category, and tapping any chip
      // replaces the category.
      for (cat in BILL_CATEGORIES) SmallButton(
        text = "${billCategoryIcon(cat)} ${billCategoryLabel(cat)}",
        selected = draft.category == cat,
        enabled = !busy,
        onClick = { change(draft.copy(category = cat)) },
      )
    }
    // Offered only for new bills that are not yet linked to an expense.
    if (draft.version == null && draft.moneyId == null) CheckRow(
      checked = draft.recordExpense,
      label = stringResource(R.string.mobile_bcRecordExpense),
      enabled = !busy,
      onCheckedChange = { change(draft.copy(recordExpense = it)) },
    )
  }
}
