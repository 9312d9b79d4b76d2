/*
 * Renders a one-rep-max card whose data and input text live in three caller-owned states. When the
 * data's pair holds a top result, it shows that estimate, the weight and reps it came from, and a
 * history chart once there are at least two points. When the data is present but holds no top
 * result, it shows a "none" message, and when the data is null, nothing appears above the
 * calculator. Below that, two input boxes write into the weight and reps states, and every
 * recomposition reads them back to show a live Epley estimate.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.GymApi

internal class OneRmCardContent(
  private val dataState: MutableState<Pair<GymApi.OneRm, List<Pair<String, Double>>>?>,
  private val weightState: MutableState<String>,
  private val repsState: MutableState<String>,
) {
  /**
   * The operator invoke lets an instance be called like a composable function.
   */
  @Composable
  operator fun invoke() {
    Column(modifier = Modifier.padding(
        horizontal = S.md
    ).padding(bottom = S.md), verticalArrangement = Arrangement.spacedBy(S.xs), content = {
        dataState.value?.first?.let { top ->
          Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.Bottom) {
            Text(text = "${kg(top.kg)} kg", style = Txt.h2,
                color = C.blueText, fontWeight = FontWeight.Bold)
            Text(
                text = stringResource(
                    R.string.mobile_gymOneRmFrom,
                    kg(top.fromWeight),
                    top.fromReps.toString(),
                ),
                style = Txt.sm, color = C.muted)
          }

          // Read again rather than captured from the let, because the outer let only carried the
          // first element.
          val pts = dataState.value?.second.orEmpty()
          // A line needs two points, so a single point draws no chart.
          if (pts.size >= 2) {
            WeightChart(pts.map { (d, kg) ->
                GymApi.Weight(d, kg)

            }, null, Modifier.fillMaxWidth().height(90.dp))
          }

        } ?: run {
          // Reached only when there is no top result, and a null state still shows nothing.
          if (dataState.value != null) {
            Text(text = stringResource(R.string.mobile_gymOneRmNone), style = Txt.sm,
                color = C.muted)

          }

        }

        Text(text = stringResource(R.string.mobile_gymOneRmCalc), style = Txt.label,
            color = C.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically, content =
            {
                val weight: Modifier = Modifier.weight(1f)
                NumBox(unit = "kg", value = weightState.value, onValue = { v: String ->
                      v.setWeightFromInput(weightState)

                }, modifier = weight, decimal = true)
                NumBox(unit = stringResource(R.string.mobile_gymReps),
                    value = repsState.value, onValue = { v: String ->
                      v.setRepsFromInput(repsState)

                }, modifier = Modifier.weight(1f))
                val kgV = weightState.value.toDoubleOrNull()
                val reps = repsState.value.toIntOrNull()
                // Epley estimate, only for 1..12 reps
                val est = if (kgV != null && reps != null && reps in 1..12) {
                  // For example, 100 kg at 5 reps gives 100 × (1 + 5/30.0) ≈ 116.67, shown as
                  // 116.7. One rep returns the weight itself instead of 103.3.
                  if (reps == 1) kgV else kgV * (1 + reps / 30.0)

                } else null
                Text(text = if (est == null) "\u2014" else "\u2248 ${kg(Math.round(est * 10) / 10.0)} kg",
                    style = Txt.body, color = C.ink, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))

            })

    })
  }

  private fun String.setWeightFromInput(state: MutableState<String>) {
    // Weight text goes through decimalText before storage.
    state.value = decimalText(this)
  }

  private fun String.setRepsFromInput(state: MutableState<String>) {
    // Reps are stored raw, so non-numeric text fails toIntOrNull and the estimate shows a dash.
    state.value = this
  }
}
