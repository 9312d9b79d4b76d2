/*
 * Renders the add-item form: a single-line label field, a daily/once toggle and an add button. It
 * reads and writes caller-owned MutableState values, so the sheet hosting it keeps the label and
 * mode across recompositions. Pressing the button launches syncChecklist on the supplied coroutine
 * scope with the same states, and the reload and error flags reach the caller through them.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.Segmented
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Form for adding a checklist item, either daily or one-off. */
@Composable
internal fun ColumnScope.ChecklistSheetForm(
  scope: CoroutineScope,
  context: Context,
  todayDate: LocalDate,
  label: MutableState<String>,
  daily: MutableState<Boolean>,
  reload: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  Column(
    modifier = Modifier.padding(horizontal = S.md).padding(bottom = S.md),
    verticalArrangement = Arrangement.spacedBy(S.sm),
  ) {
    // Each keystroke writes straight into the shared label state, which also drives the button's
    // enabled flag below.
    OutlinedTextField(
      value = label.value,
      onValueChange = { label.value = it },
      modifier = Modifier.fillMaxWidth(),
      textStyle = Txt.body,
      singleLine = true,
      colors = app.renvatia.ui.kit.fieldColors(),
    )
    // The options are compared as the localized strings, so the selected segment is derived from
    // the boolean and mapped back by equality with the daily label.
    val dailyOpt = stringResource(R.string.mobile_calDaily)
    val onceOpt = stringResource(R.string.mobile_calOnce)
    val options = listOf(dailyOpt, onceOpt)
    Segmented(options = options, selected = if (daily.value) dailyOpt else onceOpt, {
      daily.value = it == dailyOpt
    })
    // Stays disabled while the label is empty or whitespace only.
    PrimaryButton(
      text = stringResource(R.string.common_add),
      enabled = label.value.isNotBlank(),
      onClick = {
        scope.launch {
          // Runs in a coroutine on the caller's scope, so the click handler returns at once while
          // the sync proceeds.
          syncChecklist(context, todayDate, label, daily, reload, error)
        }
      },
    )
  }
}
