/*
 * The live workout inside WorkoutScreen's full-screen dialog: the workout's name with Discard and
 * Done, then a card per exercise with why its target moved and a row per set (weight, reps or a
 * hold timer with its seconds, the effort when a scale is set, the last session's set and a tick
 * that logs it), a row to add a set, and Add exercise. A logged set is sent at once; the server
 * says whether it is a personal record, which shows the record toast, and the exercise's rest
 * starts the rest bar. The screen stays on while it is open.
 */
package app.renvatia.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.chunky
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun WorkoutScreenBody(
    scope: CoroutineScope,
    ctx: Context,
    workoutId: String,
    onClose: () -> Unit,
    routine: GymApi.Routine?,
    restEnds: Long?,
    showPicker: MutableState<Boolean>,
    showDiscard: MutableState<Boolean>,
    prFlash: MutableState<String?>,
    exercises: MutableState<List<LiveEx>?>,
    effortScale: String?,
    setRestEnds: (Long?) -> Unit,
) {
    KeepScreenOn()
    // The rest of the last logged set, which the rest bar counts down from.
    var restFor by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }

    fun update(i: Int, change: (LiveEx) -> LiveEx) {
        exercises.value = exercises.value?.mapIndexed { k, ex -> if (k == i) change(ex) else ex }
    }

    fun setAt(i: Int, j: Int, change: (LiveSet) -> LiveSet) =
        update(i) { ex -> ex.copy(sets = ex.sets.mapIndexed { k, s -> if (k == j) change(s) else s }) }

    // Sends set j of exercise i as it stands; a comma counts as a decimal point.
    fun log(i: Int, j: Int) {
        val ex = exercises.value?.getOrNull(i) ?: return
        val s = ex.sets.getOrNull(j) ?: return
        val name = ex.item.info?.name ?: ex.item.exercise
        scope.launch {
            try {
                val pr = GymApi.logSet(
                    ctx, workoutId, ex.item.exercise, name, j, s.weight.replace(',', '.').toDoubleOrNull(),
                    s.reps.toIntOrNull(), s.seconds.toIntOrNull(), s.effort.replace(',', '.').toDoubleOrNull(),
                )
                error = null
                setAt(i, j) { it.copy(done = true, pr = pr) }
                if (pr) prFlash.value = name
                restFor = ex.item.restSec
                // Half a second over the rest, so the bar's first whole-second reading is the full
                // rest, which starts the rest notice.
                if (ex.item.restSec > 0) setRestEnds(SystemClock.elapsedRealtime() + ex.item.restSec * 1000L + 500)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error = e.message
            }
        }
    }

    Box(Modifier.fillMaxSize().background(C.bg)) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(S.md).padding(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                Text(routine?.name ?: stringResource(R.string.mobile_gymFreeWorkout), Modifier.weight(1f), style = Txt.h2, color = C.ink, fontWeight = FontWeight.Bold)
                TextButton({ showDiscard.value = true }) { Text(stringResource(R.string.mobile_gymDiscard), color = C.danger) }
                PrimaryButton(stringResource(R.string.mobile_gymDone), {
                    scope.launch {
                        try {
                            GymApi.finishWorkout(ctx, workoutId)
                            onClose()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            error = e.message
                        }
                    }
                })
            }
            error?.let { Banner(it, BannerTone.Danger) }
            val list = exercises.value
            if (list == null) GameLoading()
            list?.forEachIndexed { i, ex -> LiveExerciseCard(ex, effortScale, { j, change -> setAt(i, j, change) }, { j -> log(i, j) }) {
                // A new set starts from the last one's weight and reps, not yet done.
                update(i) { e -> e.copy(sets = e.sets + (e.sets.lastOrNull()?.copy(done = false, pr = false) ?: LiveSet("", e.item.repsMax?.toString() ?: "", e.item.seconds?.toString() ?: "", false, false, null))) }
            } }
            SecondaryButton("+ " + stringResource(R.string.mobile_gymAddExercise), { showPicker.value = true }, modifier = Modifier.fillMaxWidth())
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            prFlash.value?.let { PRToast(it) }
            // Skipping ends the rest; at its natural end the bar leaves the countdown to finish and
            // post the rest-done notice.
            if (restEnds != null) RestTimerBar(restFor, restEnds) {
                if (SystemClock.elapsedRealtime() < restEnds - 1000) setRestEnds(null)
            }
        }
    }
}

/** One exercise: its name and tags, why its target moved, its sets, and a row adding a set. */
@Composable
private fun LiveExerciseCard(
    ex: LiveEx,
    effortScale: String?,
    onEdit: (Int, (LiveSet) -> LiveSet) -> Unit,
    onLog: (Int) -> Unit,
    onAddSet: () -> Unit,
) {
    val item = ex.item
    val timed = item.info?.timed == true || item.seconds != null
    Column(Modifier.fillMaxWidth().chunky(16.dp).padding(S.sm), verticalArrangement = Arrangement.spacedBy(S.xs)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
            ExerciseThumb(item.info, 40.dp)
            Text(item.info?.name ?: item.exercise, Modifier.weight(1f), style = Txt.body, color = C.ink, fontWeight = FontWeight.SemiBold)
            item.superset?.let { TagChip(stringResource(R.string.mobile_gymSuperset) + " " + it) }
            item.rule?.let { TagChip(ruleLabel(it)) }
        }
        reasonLine(item.target)?.let { (text, colour) -> Text(text, style = Txt.xs, color = colour) }
        ex.sets.forEachIndexed { j, s ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                Text("${j + 1}", Modifier.width(20.dp), style = Txt.sm, color = if (s.pr) C.green else C.muted)
                NumBox(unit = "kg", value = s.weight, onValue = { v -> onEdit(j) { it.copy(weight = decimalText(v)) } }, modifier = Modifier.weight(1f), decimal = true)
                if (timed) {
                    NumBox(stringResource(R.string.mobile_gymSeconds), s.seconds, Modifier.weight(1f)) { v -> onEdit(j) { it.copy(seconds = v) } }
                    HoldTimer(s.seconds.toIntOrNull() ?: item.seconds ?: 30) { held -> onEdit(j) { it.copy(seconds = held.toString()) }; onLog(j) }
                } else {
                    NumBox(stringResource(R.string.mobile_gymReps), s.reps, Modifier.weight(1f)) { v -> onEdit(j) { it.copy(reps = v) } }
                }
                if (effortScale != null) {
                    NumBox(unit = effortScale.uppercase(), value = s.effort, onValue = { v -> onEdit(j) { it.copy(effort = decimalText(v)) } }, modifier = Modifier.weight(0.8f), decimal = true)
                }
                s.last?.let { Text(it, style = Txt.xs, color = C.muted) }
                Text(
                    if (s.done) "✓" else "○",
                    Modifier.clickable { onLog(j) }.padding(S.xs),
                    style = Txt.h3, color = if (s.done) C.green else C.blueText,
                )
            }
        }
        Text("+ " + stringResource(R.string.mobile_gymSetsN), Modifier.clickable(onClick = onAddSet).padding(vertical = S.xs), style = Txt.sm, color = C.blueText)
    }
}
