/*
 * Renders one toggle chip per entry of BILL_CATEGORIES inside a flow row and marks the draft's
 * current category as selected.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.renvatia.ui.kit.SmallButton

internal class BillCategoryChips(
    private val draftState: MutableState<FinanceDraft>,
    private val draft: FinanceDraft,
    private val busyState: MutableState<Boolean>,
) {
  @Composable
  operator fun FlowRowScope.invoke() {
    for (category in BILL_CATEGORIES) {
      SmallButton(
        text = billCategoryIcon(category) + " " + billCategoryLabel(category),
        onClick = { draftState.value = draft.copy(category = category) },
        selected = draft.category == category,
        enabled = !busyState.value,
      )
    }
  }
}
