/*
 * Draws the lower part of the expense sheet straight into the caller's column: an error banner
 * when one is set, a total row, and a row with Cancel, Save and, for an existing expense, a delete
 * icon. Nearly all state arrives as MutableState holders that are shared with the caller and with
 * save(). Reading busy, error and the others during composition makes the form redraw whenever
 * save or a dialog changes them. Delete only raises confirmDelete, leaving the confirmation and
 * the deletion to whatever watches that flag.
 */
package app.renvatia.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.net.TripApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.chunky
import kotlinx.coroutines.CoroutineScope

// Body of the expense form sheet: error banner, total, the Cancel / Save row and, when an
// existing expense is edited, a delete button.
internal class ExpenseFormFooter(
    private val error: MutableState<String?>,
    private val total: Double,
    private val valid: List<Line>,
    private val onDismiss: () -> Unit,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val existing: CalendarApi.Expense?,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val travelPrefs: SharedPreferences,
    private val tripContext: TripApi.MoneyContext?,
    private val shots: MutableState<List<String>>,
    private val onSaved: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val duplicateOk: MutableState<Boolean>,
    private val date: MutableState<java.time.LocalDate>,
    private val duplicateAsk: MutableState<app.renvatia.ui.Duplicate?>,
    private val store: MutableState<String>,
    private val time: MutableState<String?>,
    private val travel: MutableState<app.renvatia.net.VehicleApi.Overview?>,
    private val confirmDelete: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(sheetFrame: ColumnScope) {
          // The value is copied to a local because a MutableState property can't be smart-cast.
          // The copy lets Banner receive a non-null String, and the read makes the banner appear
          // and disappear as error changes.
          val err = error.value
          if (err != null) {
            Banner(
              err,
              BannerTone.Danger,
              modifier = Modifier.testTag("expense-error"),
            )
          }

          // Total block: label, number of valid lines and the summed amount.
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // weight(1f) gives the label column all the width left after the total is measured,
            // which pushes the amount to the row's end.
            Column(modifier = Modifier.weight(1f)) {
              Text(
                stringResource(R.string.mobile_moneyTotal),
                style = Txt.sm,
                color = C.muted,
              )
              // The item count is passed to the string resource as text, so three valid lines give
              // the argument "3".
              Text(
                stringResource(R.string.mobile_moneyItems, valid.size.toString()),
                style = Txt.xs,
                color = C.muted,
              )
            }
            Text(
              expenseMoney(total),
              modifier = Modifier.testTag("expense-total"),
              style = Txt.h3,
              fontWeight = FontWeight.Bold,
              color = C.ink,
            )
          }

          // Save — enabled once there is at least one valid line and nothing is in flight.
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // Cancel closes the sheet through onDismiss without touching any state. It is disabled
            // while busy so the sheet can't be dismissed during a save.
            SecondaryButton(
              stringResource(R.string.common_cancel),
              onDismiss,
              modifier = Modifier.weight(1f),
              enabled = !busy.value,
            )
            // Cancel and Save both take weight 1f, so they split what is left after the fixed 48dp
            // delete box and the spacing. Without the box, each gets half the row.
            PrimaryButton(
              stringResource(R.string.common_save),
              {
                // The holders themselves are passed, not their values, so save can set busy, error
                // or duplicateAsk and this form reacts. The other arguments are the values this
                // form was built with.
                save(
                  tripContext = tripContext,
                  valid = valid,
                  focus = focus,
                  keyboard = keyboard,
                  existing = existing,
                  scope = scope,
                  ctx = ctx,
                  onSaved = onSaved,
                  busy = busy,
                  error = error,
                  duplicateOk = duplicateOk,
                  date = date,
                  shots = shots,
                  duplicateAsk = duplicateAsk,
                  travelPrefs = travelPrefs,
                  travel = travel,
                  store = store,
                  time = time,
                )
              },
              modifier = Modifier.weight(1f).testTag("expense-save"),
              enabled = valid.isNotEmpty() && !busy.value,
              loading = busy.value,
            )
            // A non-null existing is what marks the sheet as editing a stored expense; a new
            // expense gets no delete control.
            if (existing != null) {
              // Delete via icon + confirm; sits at the end of the Save/Cancel row.
              Box(
                Modifier
                  .size(48.dp)
                  .chunky(
                    radius = 16.dp,
                    enabled = !busy.value,
                    onClick = { confirmDelete.value = true },
                  ),
                contentAlignment = Alignment.Center,
              ) {
                // The 20dp icon sits centred in the 48dp tap area, and it reuses the common delete
                // label as its description.
                Icon(Ink.delete, stringResource(R.string.common_delete), Modifier.size(20.dp), C.iconTone)
              }
            }
          }
    }
}
