/*
 * Compose widgets for gym sheets: a tap-to-start hold timer for timed sets, a numeric entry field
 * and a collapsible one-rep-max card. HoldTimer keeps its start time and latest tick in remembered
 * state, and a coroutine keyed on the start time advances the clock until the user taps again or
 * the target is reached. OneRmCard fetches a result per exercise ref when it enters composition
 * and shows its first value in pounds, or a prompt when nothing came back.
 */
package app.renvatia.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.ui.kit.SectionCard
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Hold timer for timed sets. Tap to start the clock (counting up live), tap again to stop: the
 *  elapsed seconds (at least 1) are passed to onHeld. Reaching the target stops the clock on its own
 *  and passes the target to onHeld. */
@Composable
fun HoldTimer(target: Int, onHeld: (Int) -> Unit) {
    // Null means the clock is stopped; a non-null value is the elapsedRealtime at start and
    // doubles as the effect key.
    var startedAt by remember { mutableStateOf<Long?>(null) }
    // Latest tick time, used both for the live label and for the held duration on a manual stop.
    var nowMs by remember { mutableLongStateOf(0L) }
    // running clock ticks ~5x/sec so the seconds roll live while the interval is held
    LaunchedEffect(startedAt) {
        // A null key leaves the effect idle; changing the key cancels any running loop at its
        // delay.
        val s = startedAt ?: return@LaunchedEffect
        while (true) {
            nowMs = SystemClock.elapsedRealtime()
            // Integer division floors, so with target 30 this fires on the first tick at or after
            // 30000 ms, up to 200 ms late.
            if ((nowMs - s) / 1000 >= target) {        // hit the target → auto-stop + fire
                startedAt = null; onHeld(target); return@LaunchedEffect
            }
            delay(200)
        }
    }
    // Local copy lets the click lambda and label smart-cast the nullable start time.
    val started = startedAt
    Box(Modifier.height(40.dp).clip(Radii.sm)
        .background(if (started != null) C.warning else C.blue)   // warning colour while running
        .clickable {
            // Priming nowMs with the start time makes the label read 0s at once instead of using a
            // stale tick.
            if (started == null) { startedAt = SystemClock.elapsedRealtime(); nowMs = startedAt!! }
            else {
                startedAt = null
                // Uses the last tick, not the tap time: 2600 ms gives 2, while 400 ms floors to 0
                // and is raised to 1.
                val held = ((nowMs - started) / 1000).toInt().coerceAtLeast(1)
                onHeld(held)
            }
        }.padding(horizontal = S.sm), contentAlignment = Alignment.Center) {
        Text(if (started == null) "▶ ${target}s" else "■ ${(nowMs - started) / 1000}s",
            color = C.onBlue, style = Txt.sm, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun NumBox(label: String, value: String, modifier: Modifier, allowText: Boolean = false,
                   onValue: (String) -> Unit) {
    // In numeric mode every non-digit is dropped, so typing "1a2" or "1.2" both store "12".
    OutlinedTextField(value = value, onValueChange = { onValue(if (allowText) it else it.filter(Char::isDigit)) },
        label = { Text(label, maxLines = 1, style = Txt.xs) }, singleLine = true, textStyle = Txt.sm, modifier = modifier,
        keyboardOptions = KeyboardOptions(keyboardType = if (allowText) KeyboardType.Text else KeyboardType.Number),
        colors = app.renvatia.ui.kit.fieldColors())
}

// ─── 1RM CALCULATOR ──────────────────────────────────
@Composable
private fun OneRmCard(exercise: app.renvatia.net.GymApi.Exercise) {
    val context = LocalContext.current
    // Keyed on the ref, so switching exercise clears the old result; weight and reps are not keyed
    // and keep their text.
    var result by remember(exercise.ref) { mutableStateOf<Pair<*, *>?>(null) }
    var weight by remember { mutableStateOf("") }
    var reps by remember { mutableStateOf("") }
    LaunchedEffect(exercise.ref) {
        result = try {
            app.renvatia.net.GymApi.oneRm(context, exercise.ref)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }
    SectionCard(title = stringResource(R.string.mobile_gymOneRm), collapsible = true) {
        val data = result
        Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
            // A null result, from a failure or before the fetch finishes, shows the prompt instead
            // of a number.
            Text(if (data != null) "${data.first} lb" else "log a set", style = Txt.sm, color = C.blue)
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                NumBox("Weight lb", weight, Modifier.weight(1f)) { weight = it }
                NumBox("Reps", reps, Modifier.weight(1f)) { reps = it }
            }
        }
    }
}
