/*
 * Builds the gym screens' dialogs and a bodyweight chart in Compose. StartDialog runs in two
 * stages driven by its `chosen` state: the picker starts a free workout straight away, while
 * tapping a routine only opens a confirmation stage. Both stages call the same `go`, which parses
 * the typed bodyweight and calls GymApi.start in a coroutine. WeighDialog saves one day's weight
 * through GymApi.setWeight and shows any failure message. WeightChart scales a weight series, plus
 * an optional goal line, onto a Canvas.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// ---- Start a session --------------------------------------------------

@Composable
fun StartDialog(routines: List<GymApi.Routine>, onDismiss: () -> Unit, onStarted: (String) -> Unit) {
    // The weight is kept as the raw typed text and parsed only when a start is requested. This
    // state lives on the dialog, so a value typed in the picker is still there in the confirmation
    // stage.
    var weightText by remember { mutableStateOf("") }
    // While a start request runs, busy disables the Start and Back buttons. Only a failure resets
    // it, so after a success it stays true.
    var busy by remember { mutableStateOf(false) }
    // `null` is the free workout; anything else is a saved routine.
    var chosen by remember { mutableStateOf<GymApi.Routine?>(null) }
    // The date is remembered once, so recomposing after midnight does not move the session to
    // another day.
    val day = remember { GymApi.today() }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Sets busy, then starts the session in the composition's coroutine scope. On success,
    // onStarted receives the string GymApi.start returns.
    fun go(routine: GymApi.Routine?, weight: Double?) {
        busy = true
        scope.launch {
            // Cancellation is passed on; any other failure makes the dialog usable again.
            val result = try {
                Result.success(
                    GymApi.start(
                        ctx,
                        date = day.toString(),
                        routineId = routine?.id,
                        // Without a routine the session is started as a free workout.
                        name = if (routine == null) ctx.getString(R.string.mobile_gymFree) else null,
                        bodyweight = weight
                    )
                )
            } catch (e: CancellationException) {
                // Catching Throwable below would otherwise swallow the coroutine's own
                // cancellation, for example when the dialog leaves composition.
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            // On failure nothing is shown to the user; only busy is cleared, so the user can try
            // again.
            result
                    .onSuccess(onStarted)
                    .onFailure { busy = false }
        }
    }

    // A null `chosen` means the picker stage. A non-null value means a routine was tapped and is
    // waiting for confirmation.
    if (chosen == null) {
        SurfaceDialog(
            onDismiss = onDismiss,
            title = { Text(stringResource(R.string.mobile_gymStartTitle), fontFamily = FontFamily.Serif) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The same field and text feed both the free workout and a confirmed routine.
                    TimeField(
                        label = stringResource(R.string.settings_body_bodyweight_label),
                        value = weightText,
                        onChange = { weightText = it },
                        suffix = "kg"
                    )
                    // A comma is turned into a dot before parsing, so "72,5" becomes 72.5. Empty
                    // or unparsable text gives null, and the session is then started with no
                    // bodyweight. The free workout skips the confirmation stage.
                    GymCard(onClick = { go(null, weightText.replace(",", ".").toDoubleOrNull()) }) {
                        ListItem(
                            headlineContent = {
                                Text(
                                    stringResource(R.string.mobile_gymFreeWorkout),
                                    fontWeight = FontWeight.ExtraBold
                                )
                            },
                            supportingContent = { Text(stringResource(R.string.mobile_gymFreeHint)) },
                            leadingContent = { Icon(Icons.Filled.FitnessCenter, null, tint = C.blue) },
                            trailingContent = {
                                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                            },
                            colors = ListItemDefaults.colors(containerColor = C.card)
                        )
                    }
                    // With no saved routines, a hint replaces the list, and only the free workout
                    // remains.
                    if (routines.isEmpty()) {
                        Text(
                            stringResource(R.string.mobile_gymNoRoutines),
                            fontFamily = FontFamily.Serif,
                            color = C.muted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else {
                        Text(
                            stringResource(R.string.mobile_gymPickRoutine),
                            fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.titleSmall
                        )
                        // The routines scroll on their own inside a capped height.
                        Column(
                            modifier = Modifier
                                .heightIn(max = 320.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Tapping a routine only records it in `chosen`, which switches the
                            // next composition to the confirmation stage; nothing is sent yet.
                            routines.forEach { routine ->
                                GymCard(onClick = { chosen = routine }) {
                                    // The supporting line joins the routine's exercise lines with
                                    // " · ", for example "Squat · Bench".
                                    ListItem(
                                        headlineContent = {
                                            Text(routine.name, fontWeight = FontWeight.ExtraBold)
                                        },
                                        supportingContent = {
                                            Text(routine.exerciseLines(ctx).joinToString(" · "))
                                        },
                                        leadingContent = { Icon(Icons.Filled.ListAlt, null, tint = C.blue) },
                                        trailingContent = {
                                            Icon(
                                                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                                contentDescription = null
                                            )
                                        },
                                        colors = ListItemDefaults.colors(containerColor = C.card)
                                    )
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {}
        )
    } else {
        // This branch runs only when `chosen` is non-null. It is still read with `!!` because a
        // delegated state property cannot be smart-cast.
        SurfaceDialog(
            onDismiss = onDismiss,
            title = {
                Text(
                    stringResource(R.string.mobile_gymStartConfirm, chosen!!.name),
                    fontFamily = FontFamily.Serif,
                    textAlign = TextAlign.Center
                )
            },
            text = { Text(stringResource(R.string.mobile_gymStartHint), color = C.muted) },
            confirmButton = {
                TextButton(
                    onClick = { go(chosen, weightText.replace(",", ".").toDoubleOrNull()) },
                    enabled = !busy
                ) {
                    Text(stringResource(R.string.mobile_gymStart), fontWeight = FontWeight.ExtraBold)
                }
            },
            dismissButton = {
                TextButton(onClick = { chosen = null }, enabled = !busy) {
                    // Back clears `chosen` to return to the picker and keeps the typed weight.
                    Text(androidx.compose.ui.res.stringResource(R.string.common_back))
                }
            }
        )
    }
}

// ---- Weight trend -------------------------------------------------------

@Composable
private fun WeighDialog(date: LocalDate, currentKg: Double?, onDismiss: () -> Unit, onSaved: () -> Unit) {
    // Records the bodyweight for one date. Save stays disabled until the text parses as a number,
    // using the same comma-to-dot rule as the start dialog.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf("") }
    // The field starts from the current weight as formatted by kg, or empty when there is none.
    var weight by remember { mutableStateOf(currentKg?.let { kg(it) } ?: "") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = weight.replace(",", ".").toDoubleOrNull() != null,
                onClick = {
                    val value = weight.replace(",", ".").toDouble()
                    scope.launch {
                        // onSaved runs only after setWeight returns without throwing. Any thrown
                        // error, including one from onSaved, is caught here and its message is put
                        // into error.
                        runCatching {
                                    // The value was parsed when the button was tapped, so later
                                    // edits to the field do not change what is saved.
                                    GymApi.setWeight(context, date, value)
                                    onSaved()
                                }
                                .onFailure { error = it.message.orEmpty() }
                    }
                }
            ) { Text(stringResource(R.string.common_save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(androidx.compose.ui.res.stringResource(R.string.common_cancel))
            }
        },
        title = { Text(stringResource(R.string.mobile_gymWeightTitle), fontFamily = FontFamily.Serif) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any edit clears the previous error, so a stale message does not stay next to new
                // input.
                TimeField(
                    label = stringResource(R.string.settings_body_bodyweight_label),
                    value = weight,
                    onChange = {
                        weight = it
                        error = ""
                    },
                    suffix = "kg"
                )
                // A failure with a null message sets error to empty text, so no message line
                // appears.
                if (error.isNotEmpty()) {
                    Text(error, color = C.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        containerColor = C.surface,
        titleContentColor = C.ink,
        textContentColor = C.muted
    )
}

/**
 * Draws, in this order, a bottom baseline, an optional dashed goal line, the weight series as a
 * polyline, and a dot for each point. The series is spread evenly across the width by index, not
 * by date.
 */
@Composable
fun WeightChart(series: List<GymApi.Weight>, goal: Double?, modifier: Modifier) {
    val grid = C.border
    val goalColour = C.green
    val lineColour = C.blue
    val kgs = series.map(GymApi.Weight::kg)
    // Pad the axis a little so the line never touches the frame, and take the
    // goal into the range so it is always visible.
    val low = (listOfNotNull(kgs.minOrNull(), goal).minOrNull() ?: 0.0) - 1
    // Because min ≤ max, high − low is at least 2. With no weights and no goal the range is −1 to
    // 2. So the division in y never divides by zero.
    val high = (listOfNotNull(kgs.maxOrNull(), goal).maxOrNull() ?: 1.0) + 1

    androidx.compose.foundation.Canvas(modifier = modifier) {
        // Maps a weight to a pixel row, with low at the bottom and high at the top. For example,
        // with weights 80 and 82 and a goal of 78, low is 77 and high is 83, so y(80) = (1 − 3/6)
        // × height = half the height.
        fun y(value: Double) = ((1 - (value - low) / (high - low)) * size.height).toFloat()

        // A 1-pixel grid line marks the bottom edge of the plot.
        drawLine(grid, Offset(0f, size.height), Offset(size.width, size.height), 1f)
        if (goal != null) {
            // The goal line is dashed (10 on, 8 off) in the goal colour, so it stands apart from
            // the solid series line.
            drawLine(
                goalColour,
                Offset(0f, y(goal)),
                Offset(size.width, y(goal)),
                strokeWidth = 2f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f))
            )
        }
        // The path starts with moveTo at the first point and joins each later point with lineTo.
        // With one weight it holds only a start point, and with none it is empty.
        val path = Path()
        // For n points, x is width × i / (n − 1). Three points on a width of 300 land at 0, 150
        // and 300. A single point sits at x = 0.
        kgs.forEachIndexed { i, weight ->
            val x = if (kgs.size == 1) 0f else size.width * i / (kgs.size - 1)
            if (i == 0) path.moveTo(x, y(weight)) else path.lineTo(x, y(weight))
        }
        drawPath(path, lineColour, style = Stroke(width = 4f))
        // The dots are drawn after the line so they sit on top of it, and each uses the same x
        // formula as the path.
        kgs.forEachIndexed { i, weight ->
            val x = if (kgs.size == 1) 0f else size.width * i / (kgs.size - 1)
            drawCircle(lineColour, radius = 5f, center = Offset(x, y(weight)))
        }
    }
}
