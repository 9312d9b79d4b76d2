/*
 * Renders one member's share row in a finance draft. A checkbox switches the member between
 * automatic and manual sharing, and after the member's name comes either a computed amount or an
 * editable one. Every edit writes a changed copy of the draft given at construction into
 * draftState. While busyState is true, both the checkbox and the input are disabled.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedFinanceApi

internal class AutoShareRow(
    private val draft: FinanceDraft,
    private val id: String,
    private val members: List<SharedCalendarApi.Member>,
    private val former: String,
    private val draftState: MutableState<FinanceDraft>,
    private val busyState: MutableState<Boolean>,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Checkbox(
        checked = id in draft.automatic,
        onCheckedChange = { checked ->
          draftState.value =
            draft.copy(automatic = if (checked) draft.automatic + id else draft.automatic - id)
        },
        enabled = !busyState.value,
      )
      Text(
        "${memberName(members, former, id)} · ${stringResource(R.string.mobile_sfAuto)}",
        color = C.ink,
        style = Txt.sm,
      )
    }
    if (id in draft.automatic) {
      // Automatic shares show the amount computed from the draft's lines.
      val lines = remember(members, former) { { key: String -> memberName(members, former, key) } }
      // If no line has this id, an empty string goes to amountMinor, and any null result is shown
      // as zero.
      val paid = SharedFinanceApi.amountMinor(draft.lines(lines).firstOrNull { it.key == id }?.amount ?: "")
      Text(sharedMoney(paid ?: 0L), color = C.ink, style = Txt.sm)
    } else {
      FinanceAmount(
        value = draft.amounts[id].orEmpty(),
        onValueChange = { draftState.value = draft.copy(amounts = draft.amounts + (id to it)) },
        enabled = !busyState.value,
        allowZero = true,
      )
    }
  }
}
