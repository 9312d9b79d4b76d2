/*
 * Renders the editor form for a new or existing workout routine: name, color swatch, routine-wide
 * progression rule, a muscle map, one card per exercise, and Save/Delete buttons. All editable
 * values live in MutableState holders passed in by the caller. Every edit writes a new value or a
 * new list back into those holders, and that write is what recomposes the form. Save reads the
 * holders and calls GymApi.saveRoutine on the supplied scope, setting busyState around the call
 * and putting any failure message into errorState, which shows as a banner at the top. Delete only
 * raises confirmDeleteState.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * When existing is null the form creates a new routine: the id passed to saveRoutine is null and
 * the Delete button is not shown.
 */
class RoutineEditorFrame(
  private val errorState: MutableState<String?>,
  private val nameState: MutableState<String>,
  private val colorState: MutableState<String>,
  private val ruleState: MutableState<String>,
  private val itemsState: MutableState<List<GymApi.Item>>,
  private val pickingState: MutableState<Boolean>,
  private val existing: GymApi.Routine?,
  private val scope: CoroutineScope,
  private val ctx: Context,
  private val onSaved: () -> Unit,
  private val busyState: MutableState<Boolean>,
  private val confirmDeleteState: MutableState<Boolean>,
) {
  // Replaces the item at [index] with the result of [change].
  private fun setItem(index: Int, change: (GymApi.Item) -> GymApi.Item) {
    // It builds a new list rather than mutating the old one, so the state assignment is seen as a
    // change. change receives the item as it is at click time, not as it was when the card was
    // composed. An index outside the list leaves every item unchanged.
    itemsState.value = itemsState.value.mapIndexed { i, item -> if (i == index) change(item) else item }
  }

  @Composable
  operator fun invoke(scope: ColumnScope) {
    // The banner appears whenever errorState holds a message, such as the exception message from a
    // failed save.
    errorState.value?.let { Banner(it, BannerTone.Danger) }
    OutlinedTextField(
      value = nameState.value,
      onValueChange = { nameState.value = it.take(80) },
      label = { Text(stringResource(R.string.mobile_gymRoutineName), style = Txt.body) },
      singleLine = true,
      modifier = Modifier.fillMaxWidth(),
      colors = fieldColors(),
      textStyle = Txt.body,
    )
    Row(
      horizontalArrangement = Arrangement.spacedBy(S.sm),
      verticalAlignment = Alignment.Top,
    ) {
      ROUTINE_COLORS.forEach { key ->
        val shape = CircleShape
        // Falls back to C.blue when gymColor has no color for the key.
        val color = gymColor(key) ?: C.blue
        val selected = key == colorState.value
        Box(
          modifier = Modifier
            .size(28.dp)
            .clip(shape)
            .background(color, RectangleShape)
            .then(if (selected) Modifier.border(3.dp, C.ink, shape) else Modifier)
            .clickable { colorState.value = key },
        )
      }
    }
    Text(
      stringResource(R.string.mobile_gymRule),
      style = Txt.label,
      color = C.muted,
    )
    Row(
      modifier = Modifier.horizontalScroll(rememberScrollState()),
      horizontalArrangement = Arrangement.spacedBy(S.xs),
      verticalAlignment = Alignment.Top,
    ) {
      RULE_KEYS.forEach { key ->
        val label = ruleLabel(key)
        val selected = ruleState.value == key
        // This routine-wide rule applies to every item whose own rule is null.
        Chip(label, selected, { ruleState.value = key })
      }
    }
    Text(stringResource(R.string.mobile_gymRuleHint), style = Txt.xs, color = C.muted)
    val items = itemsState.value
    // Weekly set volume per muscle: primary muscles count fully, secondary ones half.
    val work = remember(items) {
      val out = LinkedHashMap<String, Double>()
      items.forEach { item ->
        val e = item.info ?: return@forEach
        e.primary.forEach { m ->
          out[m] = (out[m] ?: 0.0) + item.sets
        }
        e.secondary.forEach { m ->
          out[m] = (out[m] ?: 0.0) + item.sets * 0.5
        }
      }
      out
    }
    // The map and its heading are hidden when no item has info.
    if (work.isNotEmpty()) {
      Text(stringResource(R.string.mobile_gymRoutineWorks), style = Txt.label, color = C.muted)
      BodyMap(
        loads = work,
        female = LocalContext.current.getSharedPreferences(
          "gym",
          Context.MODE_PRIVATE,
        ).getBoolean("female", false),
        modifier = Modifier.fillMaxWidth().padding(horizontal = S.xl),
      )
    }
    // Each card's callbacks capture the index from this pass, and they pass it to setItem or to
    // the list edits below.
    itemsState.value.forEachIndexed { index, item ->
      Column(
        verticalArrangement = Arrangement.spacedBy(S.xs),
        modifier = Modifier.fillMaxWidth().chunky(16.dp).padding(S.sm),
      ) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(S.xs),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          ExerciseThumb(item.info, 40.dp)
          // Shows the raw exercise value when info is missing.
          Text(
            item.info?.name ?: item.exercise,
            modifier = Modifier.weight(1f),
            color = C.ink,
            fontWeight = FontWeight.SemiBold,
            style = Txt.sm,
            maxLines = 2,
          )
          TextButton(
            {
              val list = itemsState.value.toMutableList()
              // Moves the item one place up. For example, [A,B,C] at index 2 becomes [A,C,B]. The
              // button is disabled at index 0 because add(-1, …) would throw.
              list.add(index - 1, list.removeAt(index))
              itemsState.value = list
            },
            enabled = index > 0,
          ) {
            Text("↑")
          }
          TextButton({ itemsState.value = itemsState.value.filterIndexed { i, _ -> i != index } }) {
            Text(stringResource(R.string.mobile_calRemove))
          }
        }
        Row(
          horizontalArrangement = Arrangement.spacedBy(S.xs),
          verticalAlignment = Alignment.Top,
        ) {
          NumBox(
            stringResource(R.string.mobile_gymSets),
            item.sets.toString(),
            Modifier.weight(1f),
            onChange = { setItem(index) { it2 -> it2.copy(sets = it.toIntOrNull()?.coerceIn(1, 20) ?: it2.sets) } },
          )
          // A row is timed if its exercise is marked timed or it already has seconds.
          val timed = item.info?.timed == true || item.seconds != null
          if (timed) {
            NumBox(
              stringResource(R.string.mobile_gymSeconds),
              item.seconds?.toString() ?: "",
              Modifier.weight(1f),
              onChange = { setItem(index) { it2 -> it2.copy(seconds = it.toIntOrNull()) } },
            )
          } else {
            // The item's own rule overrides the routine rule when deciding which rep fields to
            // show.
            val rule = item.rule ?: ruleState.value
            // The "double" rule edits a rep range, so min and max get separate fields.
            if (rule == "double") {
              NumBox(
                "${stringResource(R.string.mobile_gymReps)} ↓",
                item.repsMin?.toString() ?: "",
                Modifier.weight(1f),
                onChange = { setItem(index) { it2 -> it2.copy(repsMin = it.toIntOrNull()) } },
              )
              NumBox(
                "${stringResource(R.string.mobile_gymReps)} ↑",
                item.repsMax?.toString() ?: "",
                Modifier.weight(1f),
                onChange = { setItem(index) { it2 -> it2.copy(repsMax = it.toIntOrNull()) } },
              )
            } else {
              NumBox(
                stringResource(R.string.mobile_gymReps),
                (item.repsMax ?: item.repsMin)?.toString() ?: "",
                Modifier.weight(1f),
                onChange = { setItem(index) { it2 -> it2.copy(repsMin = it.toIntOrNull(), repsMax = it.toIntOrNull()) } },
              )
            }
          }
          NumBox(
            stringResource(R.string.mobile_gymRestSec),
            item.restSec.toString(),
            Modifier.weight(1f),
            onChange = { setItem(index) { it2 -> it2.copy(restSec = it.toIntOrNull()?.coerceIn(0, 1800) ?: it2.restSec) } },
          )
          NumBox(
            stringResource(R.string.mobile_gymSuperset),
            item.superset ?: "",
            Modifier.weight(1f),
            true,
            onChange = { setItem(index) { it2 -> it2.copy(superset = it.take(4).ifBlank { null }) } },
          )
        }
        Row(
          horizontalArrangement = Arrangement.spacedBy(S.xs),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          NumBox(
            stringResource(R.string.mobile_gymStep),
            item.stepKg?.let { kg(it.toDouble()) } ?: "",
            Modifier.width(96.dp),
            true,
            onChange = { setItem(index) { it2 -> it2.copy(stepKg = decimalText(it).toDoubleOrNull()) } },
          )
          Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
          ) {
            // The first chip means "inherit the routine rule": it sets rule to null and is
            // labelled with the current routine rule. The routine rule is left out of the
            // remaining chips, so the item cannot pick it explicitly.
            Chip("= ${ruleLabel(ruleState.value)}", item.rule == null, { setItem(index) { it.copy(rule = null) } })
            RULE_KEYS.filter { key ->
              key != ruleState.value
            }.forEach { rule ->
              Chip(ruleLabel(rule), item.rule == rule, { setItem(index) { it.copy(rule = rule) } })
            }
          }
        }
      }
    }
    SecondaryButton(
      "+ ${stringResource(R.string.mobile_gymAddExercise)}",
      { pickingState.value = true },
      modifier = Modifier.fillMaxWidth(),
    )
    Row(
      horizontalArrangement = Arrangement.spacedBy(S.sm),
      verticalAlignment = Alignment.Top,
    ) {
      Box(Modifier.weight(1f)) {
        PrimaryButton(
          stringResource(R.string.common_save),
          {
            // busy is set before the coroutine starts, so the button is disabled and shows loading
            // immediately, which blocks a second tap.
            busyState.value = true
            this@RoutineEditorFrame.scope.launch {
              runCatching {
                GymApi.saveRoutine(
                  ctx,
                  existing?.id,
                  nameState.value,
                  colorState.value,
                  ruleState.value,
                  itemsState.value,
                )
              }.onSuccess {
                // onSaved runs only when the call returns normally; on success errorState is left
                // as it was.
                onSaved()
              }.onFailure { e ->
                errorState.value = e.message
              }
              // busy is cleared after both success and failure, which re-enables the button.
              busyState.value = false
            }
          },
          enabled = nameState.value.isNotBlank() && !busyState.value,
          loading = busyState.value,
          modifier = Modifier.fillMaxWidth(),
        )
      }
      // Delete only opens the confirmation flag and deletes nothing here.
      if (existing != null) {
        Box(Modifier.weight(1f)) {
          DangerButton(
            stringResource(R.string.common_delete),
            { confirmDeleteState.value = true },
            modifier = Modifier.fillMaxWidth(),
          )
        }
      }
    }
  }
}
