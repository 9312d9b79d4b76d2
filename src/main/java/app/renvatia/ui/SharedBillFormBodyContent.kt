/*
 * Renders the editable body of a shared bill form: a title field, a date button that opens a date
 * picker, a scrolling row of category chips and an optional record-expense checkbox. Every edit
 * builds a new FinanceDraft with copy and passes it to change, so the caller holds the draft and
 * recomposes with the updated value. While busy is true, every control is disabled.
 * Under them, the receipt photo: an empty tappable panel asking for a photo, or a thumbnail with
 * change and remove buttons; picking and viewing are left to the caller's callbacks.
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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.ui.unit.dp
import java.time.LocalDate

internal class SharedBillFormBodyContent(
  private val draft: FinanceDraft,
  private val change: (FinanceDraft) -> Unit,
  private val busy: Boolean,
  private val context: Context,
  private val onPickPhoto: () -> Unit,
  private val onViewPhoto: () -> Unit,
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
    // The receipt URI wins whenever it is non-null; the preview shows only when the URI is
    // null, and the picker panel only when both are.
    val photo = draft.receiptUri ?: draft.receiptPreview
    if (photo == null) {
        Column(
            modifier = Modifier.fillMaxWidth().height(96.dp)
                .clip(Radii.md)
                .border(1.5.dp, C.borderStrong, Radii.md)
                .background(C.raise, RectangleShape)
                .pressable(enabled = !busy, onClick = onPickPhoto),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Ph.camera, contentDescription = null, tint = C.iconTone, modifier = Modifier.size(28.dp))
            Text(stringResource(R.string.mobile_bfPhotoHint), color = C.muted, style = Txt.xs,
                modifier = Modifier.padding(horizontal = S.md))
        }
    } else {
        // The change and remove buttons are stacked beside the thumbnail.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.md)) {
            // Tapping the thumbnail calls onViewPhoto even while busy, since no enabled flag
            // is passed here.
            AsyncImage(photo, contentDescription = stringResource(R.string.mobile_bfPhotoView),
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(88.dp).clip(Radii.md).pressable(onClick = onViewPhoto))
            Column(verticalArrangement = Arrangement.spacedBy(S.xs)) {
                SmallButton(stringResource(R.string.mobile_bfPhotoChange), onPickPhoto,
                    enabled = !busy, icon = Ph.image)
                // Removal nulls the URI, preview and MIME type together, so neither image
                // field is left for the fallback above to show again.
                SmallButton(stringResource(R.string.mobile_bfPhotoRemove),
                    { change(draft.copy(receiptUri = null, receiptPreview = null, receiptMime = null)) },
                    enabled = !busy, icon = Ph.trash)
            }
        }
    }
  }
}
