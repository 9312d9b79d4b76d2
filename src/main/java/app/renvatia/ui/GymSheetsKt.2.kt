/*
 * Runs a live workout session as a full-screen dialog, hiding the system bars while it is open. On
 * entry it loads the user's effort scale, the sets already logged for this workout and the
 * last-session history for the routine's exercises. It merges these into exercise cards with
 * prefilled sets. It keeps the session state in remembered variables, including the rest timer,
 * the PR banner, the picker and the discard prompt. That state goes to WorkoutScreen7 together
 * with setter lambdas for the rest timer, sets, added weight and effort scale.
 */
package app.renvatia.ui

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun WorkoutScreen(
    workoutId: String,
    routine: GymApi.Routine?,
    onClose: () -> Unit,
    /** False skips every server fetch for this workout. */
    fetch: Boolean = true,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Full-screen workout: hide the system bars while it's open and show them again on close.
    val act = ctx as? android.app.Activity
    val rootView = LocalView.current
    // Keyed on Unit, so the bars are hidden once per entry into composition. When the context is
    // not an Activity, nothing is hidden and disposal does nothing.
    DisposableEffect(Unit) {
        val win = act?.window ?: return@DisposableEffect onDispose {}
        val ic = androidx.core.view.WindowCompat.getInsetsController(win, rootView)
        ic.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        onDispose { ic.show(androidx.core.view.WindowInsetsCompat.Type.systemBars()) }
    }
    var exercises by remember { mutableStateOf<List<LiveEx>?>(null) }
    var restEnds by remember { mutableStateOf<Long?>(null) }
    var addWeight by remember { mutableIntStateOf(0) }
    // Uses elapsedRealtime rather than wall-clock time, so changing the device clock doesn't shift
    // the rest countdown. The countdown loop refreshes this value so the screen can measure time
    // against restEnds.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // PR banner text; null while hidden.
    var prFlash by remember { mutableStateOf<String?>(null) }
    var showPicker by remember { mutableStateOf(false) }
    var showDiscard by remember { mutableStateOf(false) }
    var sets by remember { mutableStateOf<List<LiveSet>?>(null) }
    // Effort scale for this user; null when it can't be loaded.
    var effortScale by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        if (fetch) {
            // Cancellation is rethrown so leaving the screen still stops the coroutine. Any other
            // failure leaves the scale null.
            effortScale = try { GymApi.effortScale(ctx) } catch (e: CancellationException) { throw e } catch (e: Throwable) { null }
        }
    }
    // Resolved during composition because stringResource can't be called from the countdown
    // coroutine.
    val restDoneText = stringResource(R.string.mobile_gymRestDone)
    // Build the exercise cards: the routine's items plus exercises already logged in this
    // workout, each set prefilled from the logged set, the routine target or the last session.
    LaunchedEffect(workoutId) {
        // Keyed on workoutId, so the cards are rebuilt from scratch whenever the workout changes.
        val items = routine?.items.orEmpty()
        val workout = if (fetch) {
            try { GymApi.workout(ctx, workoutId) } catch (e: CancellationException) { throw e } catch (e: Throwable) { null }
        } else null
        val existing = workout?.sets.orEmpty()
        val last = if (fetch) {
            // History is requested only for routine exercises, so extras added below always get a
            // null prev.
            try { GymApi.last(ctx, items.map { it.exercise }) } catch (e: CancellationException) { throw e } catch (e: Throwable) { null }
        } else null
        // Exercises logged in this workout that aren't on the routine.
        val extras = existing.map { it.exercise }.distinct()
            .filterNot { n -> items.any { it.exercise == n } }
            .map { ex ->
                val count = existing.count { it.exercise == ex }
                // first cannot fail here because ex was taken from existing.
                val name = existing.first { s -> s.exercise == ex }.name
                // An extra exercise gets as many planned sets as it has logged sets.
                GymApi.Item(
                    null, ex, count, null, null, null, 90, null,
                    GymApi.Exercise(ex, name, "", null, null, null, emptyList(), emptyList(), emptyList(), emptyList(), false, false, false),
                )
            }
        exercises = (items + extras).map { item ->
            val history = last.orEmpty()[item.exercise].orEmpty()
            val logged = existing.count { it.exercise == item.exercise }
            // The row count is the larger of planned and logged sets. For example, a routine with
            // 3 sets and 5 logged gives rows 0 to 4.
            LiveEx(item, (0 until maxOf(item.sets, logged)).map { idx ->
                val row = existing.firstOrNull { it.exercise == item.exercise && it.idx == idx }
                // When this session has more rows than last time, the last history entry is
                // reused. With 2 history entries, row 3 falls back to entry 1.
                val prev = history.getOrNull(idx) ?: history.lastOrNull()
                val target = item.target
                LiveSet(
                    kg(row?.weightKg ?: target?.weightKg ?: prev?.weightKg),
                    (row?.reps ?: target?.reps ?: prev?.reps ?: item.repsMax ?: item.repsMin)?.toString() ?: "",
                    (row?.seconds ?: target?.seconds ?: prev?.seconds ?: item.seconds)?.toString() ?: "",
                    row != null,
                    row != null && row.pr,
                    prev?.let { p ->
                        listOfNotNull(p.weightKg?.let { kg(it) }, p.reps?.let { "×$it" }, p.seconds?.let { "${it}s" }).joinToString("")
                    },
                )
            })
        }
    }
    // Rest countdown: tick while a timer runs, then clear it and notify that rest is over.
    LaunchedEffect(restEnds) {
        // A null end means no timer is running. Any change to restEnds cancels the running loop
        // and starts a new one, so setting a new end restarts the countdown.
        val ends = restEnds ?: return@LaunchedEffect
        while (SystemClock.elapsedRealtime() < ends) {
            now = SystemClock.elapsedRealtime()
            // Polls four times a second, so the end is noticed at most about 250 ms late.
            delay(250)
        }
        now = SystemClock.elapsedRealtime()
        // Clearing restEnds relaunches this effect, which then returns at once. The notice
        // therefore fires only once per timer.
        restEnds = null
        RestNotice.done(ctx, restDoneText)
    }
    // Auto-dismiss the PR banner 2.5 s after it shows (relaunches per PR).
    LaunchedEffect(prFlash) {
        // The delay restarts only when the text changes. Setting the same text again while it is
        // shown keeps the original deadline.
        if (prFlash != null) { delay(2500); prFlash = null }
    }
    // The workout screen is a full-screen dialog.
    Dialog(onDismissRequest = {}, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        WorkoutScreen7(scope, ctx, workoutId, onClose, routine, restEnds, showPicker, showDiscard, prFlash, addWeight, exercises, now, sets, effortScale, { restEnds = it }, { sets = it }, { addWeight = it }, { effortScale = it })
    }
    if (showPicker) {
        ExercisePicker(
            onClose = { showPicker = false },
            onPick = { name ->
                showPicker = false
                exercises = exercises.orEmpty() + LiveEx(GymApi.Item(exercise = name, name = name), emptyList())
            },
        )
    }
    if (showDiscard) {
        Confirm(stringResource(R.string.mobile_gymDiscardAsk), null, stringResource(R.string.mobile_gymDiscard), onDismiss = { showDiscard = false }) {
            showDiscard = false
            scope.launch {
                // onClose runs whether or not the discard request succeeds.
                runCatching { GymApi.discardWorkout(ctx, workoutId) }
                onClose()
            }
        }
    }
}
