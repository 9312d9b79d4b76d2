/*
 * Shows the effort-scale setting as a label over three radio rows, and keeps the choice in two
 * places. A tap writes the chosen key into the shared scale state, so the radios redraw at once.
 * It then launches saveGymEffort on the given coroutine scope, so the stored value catches up
 * without blocking composition.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns scale, and its current value alone decides which row is marked, so a change made
 * to it from outside moves the selection too.
 */
internal class GymEffortScalePicker(private val scope: CoroutineScope, private val ctx: Context, private val scale: MutableState<String?>): @Composable () -> Unit {
  @Composable override fun invoke() {
      // A null key switches effort tracking off.
      val items = listOf(null to R.string.mobile_gymEffortOff, "rir" to R.string.mobile_gymEffortRir, "rpe" to R.string.mobile_gymEffortRpe)
      Column(verticalArrangement = Arrangement.spacedBy(S.xs), horizontalAlignment = Alignment.Start) {
          Text(stringResource(R.string.mobile_gymEffort), color = C.muted, style = Txt.label)
          for ((key, label) in items) {
              // The whole padded row takes the tap, not only the radio. The state is set before
              // the save is launched, so the screen never waits on storage.
              Row(Modifier.fillMaxWidth().clickable { scale.value = key; scope.launch { saveGymEffort(ctx, key) } }.padding(vertical = S.sm), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                  // onClick is null, so the radio only mirrors state and the row handles the tap.
                  // While scale holds null, the off row is the one selected.
                  RadioButton(selected = scale.value == key, onClick = null)
                  Spacer(Modifier.width(S.sm))
                  Text(stringResource(label), color = C.ink, style = Txt.body)
              }
          }
      }
  }
}
