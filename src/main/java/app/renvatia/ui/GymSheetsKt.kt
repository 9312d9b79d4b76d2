/*
 * Renders the gym plan screen in Compose and holds the small helpers that read and write its
 * remembered state, along with a few helpers for the exercise library sheet. GymPlan keeps each
 * piece of state in a remembered holder and passes it to top-level functions. Those functions
 * either set a value or launch a GymApi call on the composition's coroutine scope. Every
 * successful save increments a counter, and that counter is a LaunchedEffect key, so the plan is
 * fetched again. Load and save failures go into one shared message shown as a danger banner, while
 * cancellation is rethrown so leaving the screen stops pending work.
 */
package app.renvatia.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.SectionCard
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Tapping a library exercise: hand it to the caller, or open it in the preview.
internal fun gymLibraryItemClick(
    onPick: ((GymApi.Exercise) -> Unit)?, e: GymApi.Exercise, preview: MutableState<GymApi.Exercise?>,
) {
    // A non-null onPick means the library is acting as a picker, so the exercise goes to the
    // caller and the preview state is left untouched.
    if (onPick != null) {
        onPick(e)
    } else {
        gymLibrarySetPicked(preview, e)
    }
}

/**
 * Busy is set before the coroutine starts. On success, the list is replaced by a fresh
 * GymApi.exercises fetch, and the imported count is reported through the error state, which here
 * carries a success message as well. On failure, the exception message is stored instead. Both
 * paths then clear busy.
 */
internal fun gymLibraryStartImport(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    count: Int,
    list: MutableState<List<GymApi.Exercise>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    preview: MutableState<GymApi.Exercise?>,
) {
    gymLibrarySetBusy(busy, true)
    scope.launch {
        try {
            val r = GymApi.importFreeExercises(context, count)
            list.value = GymApi.exercises(context)
            error.value = context.getString(R.string.mobile_gymLibImported, r.imported)
        } catch (e: Throwable) {
            // Catching Throwable would also catch the coroutine's CancellationException, so it is
            // rethrown to let the scope cancel normally.
            if (e is CancellationException) throw e
            error.value = e.message
        }
        busy.value = false
    }
}

private fun gymLibraryClearPicked(preview: MutableState<GymApi.Exercise?>) {
    gymLibrarySetPicked(preview, null)
}

private fun gymLibraryClose(open: MutableState<Boolean>) {
    gymLibrarySetOpen(open, false)
}

// A newly created exercise goes to the top of the list.
private fun gymLibraryAdded(
    open: MutableState<Boolean>, list: MutableState<List<GymApi.Exercise>>, e: GymApi.Exercise,
) {
    gymLibrarySetOpen(open, false)
    // A new list is built rather than mutated, so the state write is observed. For example, [A, B]
    // with the added C becomes [C, A, B].
    gymLibrarySetExercises(list, listOf(e) + gymLibraryExercises(list))
}

@Composable
internal fun GymPlan(date: LocalDate) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val plan = remember { mutableStateOf<GymApi.Plan?>(null) }
    // Bumped after a change is saved, so the plan loads again.
    val weekIndex = remember { mutableIntStateOf(0) }
    // The routine open in the editor, and the weekday or date being given a routine.
    val editing = remember { mutableStateOf<GymApi.Routine?>(null) }
    val newRoutineOpen = remember { mutableStateOf(false) }
    // Holds the weekday number (1 to 7) whose routine is being reassigned. A non-null value opens
    // the routine chooser for that day.
    val moving = remember { mutableStateOf<Int?>(null) }
    // Holds the calendar day tapped for a one-off move. A non-null value opens the date chooser.
    val moveDate = remember { mutableStateOf<LocalDate?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // When either key changes, the running load is cancelled and a new one starts. The previous
    // plan stays on screen until the new one replaces it, because plan is not cleared first.
    LaunchedEffect(gymPlanWeekIndex(weekIndex), DataVersionCalendar.dataVersion()) {
        try {
            gymPlanSetCurrentPlan(plan, GymApi.plan(context))
            gymPlanSetError(error, null)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            gymPlanSetError(error, e.message)
        }
    }

    gymPlanError(error)?.let { Banner(text = it, tone = BannerTone.Danger) }

    // Until the first load succeeds, only the loading indicator is shown, and the early return
    // skips every card and sheet below. A failed first load shows the banner above the loader.
    val p = gymPlanCurrentPlan(plan) ?: run {
        GameLoading()
        return
    }

    SectionCard(
        title = stringResource(R.string.mobile_gymRoutines),
        trailing = { GymPlanNewRoutineButton(newRoutineOpen) },
    ) {
        // Tapping a routine stores it in editing, which opens the editor seeded with that routine.
        GymPlanRoutineList(p, editing)
    }

    // A weekday row stores its number (1 for Monday to 7 for Sunday) in moving, which opens the
    // routine chooser for that day.
    SectionCard(title = stringResource(R.string.mobile_gymWeekPlan)) {
        GymPlanDayRoutines(p, moving)
    }

    // The next two weeks; tapping a day stores it in moveDate, which opens the date chooser.
    SectionCard(title = stringResource(R.string.mobile_gymMoveDay)) {
        GymPlanWeekStrip(date, p, moveDate)
    }

    // The chooser title is the localized weekday name. Dismissing clears moving, which hides the
    // chooser on the next composition.
    gymPlanWeekDay(moving)?.let { n ->
        RoutineChoice(
            routines = p.routines,
            title = DayOfWeek.of(n).getDisplayName(TextStyle.FULL, Locale.getDefault()),
            subtitle = null,
            onDismiss = { gymPlanClearWeekDay(moving) },
            onPick = { id, backToWeek ->
                gymPlanMoveWeekDay(scope, moving, context, n, weekIndex, error, id, backToWeek)
            },
        )
    }
    // The date chooser shows the back-to-week subtitle, and the flag picked here is passed through
    // to GymApi.moveDay.
    gymPlanSelectedDate(moveDate)?.let { d ->
        RoutineChoice(
            routines = p.routines,
            title = shortDate(d),
            onDismiss = { gymPlanClearSelectedDate(moveDate) },
            subtitle = stringResource(R.string.mobile_gymBackToWeek),
            onPick = { id, backToWeek ->
                gymPlanMoveDate(scope, moveDate, context, d, weekIndex, error, id, backToWeek)
            },
        )
    }

    // A new routine opens the editor with a null seed, while an edit seeds it with that routine.
    // Either state alone keeps the editor showing.
    if (gymPlanRoutineSheetOpen(newRoutineOpen) || gymPlanRoutine(editing) != null) {
        RoutineEditor(
            seed = gymPlanRoutine(editing),
            onDismiss = { gymPlanCloseRoutineSheet(newRoutineOpen, editing) },
            onSaved = {
                gymPlanCloseAndAdvance(newRoutineOpen, editing, weekIndex)
            },
        )
    }
}

private fun gymPlanRoutineSheetOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun gymPlanSetRoutineSheetOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun gymPlanWeekDay(state: MutableState<Int?>): Int? = state.value

internal fun gymPlanSetWeekDay(state: MutableState<Int?>, day: Int?) {
    state.value = day
}

private fun gymPlanSelectedDate(state: MutableState<LocalDate?>): LocalDate? = state.value

internal fun gymPlanSetSelectedDate(state: MutableState<LocalDate?>, date: LocalDate?) {
    state.value = date
}

private fun gymPlanError(state: MutableState<String?>): String? = state.value

internal fun gymPlanSetError(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun gymPlanClearWeekDay(moving: MutableState<Int?>) {
    gymPlanSetWeekDay(moving, null)
}

private fun gymPlanMoveWeekDay(
    scope: CoroutineScope,
    moving: MutableState<Int?>,
    context: Context,
    day: Int,
    weekIndex: MutableIntState,
    error: MutableState<String?>,
    routineId: String?,
    backToWeek: Boolean,
) {
    // The chooser is closed before the save starts, so it does not stay open while the network
    // call runs.
    gymPlanSetWeekDay(moving, null)
    scope.launch {
        try {
            GymApi.setDayRoutine(context, day, routineId)
            // Incrementing the counter changes the LaunchedEffect key, for example from 0 to 1,
            // which reloads the plan. A failed save skips this step and only sets the error.
            gymPlanSetWeekIndex(weekIndex, gymPlanWeekIndex(weekIndex) + 1)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            gymPlanSetError(error, e.message)
        }
    }
}

private fun gymPlanClearSelectedDate(moveDate: MutableState<LocalDate?>) {
    gymPlanSetSelectedDate(moveDate, null)
}

private fun gymPlanMoveDate(
    scope: CoroutineScope,
    moveDate: MutableState<LocalDate?>,
    context: Context,
    date: LocalDate,
    weekIndex: MutableIntState,
    error: MutableState<String?>,
    routineId: String?,
    backToWeek: Boolean,
) {
    // Same order as the weekday move: close the chooser first, then save, then advance the counter
    // only if the save succeeded.
    gymPlanSetSelectedDate(moveDate, null)
    scope.launch {
        try {
            GymApi.moveDay(context, date, routineId, backToWeek)
            gymPlanSetWeekIndex(weekIndex, gymPlanWeekIndex(weekIndex) + 1)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            gymPlanSetError(error, e.message)
        }
    }
}

/**
 * Both holders are cleared, because either one alone would satisfy the editor's open condition and
 * keep it showing.
 */
private fun gymPlanCloseRoutineSheet(newRoutineOpen: MutableState<Boolean>, editing: MutableState<GymApi.Routine?>) {
    gymPlanSetRoutineSheetOpen(newRoutineOpen, false)
    gymPlanSetRoutine(editing, null)
}

private fun gymPlanCloseAndAdvance(
    newRoutineOpen: MutableState<Boolean>, editing: MutableState<GymApi.Routine?>, weekIndex: MutableIntState,
) {
    gymPlanSetRoutineSheetOpen(newRoutineOpen, false)
    gymPlanSetRoutine(editing, null)
    // Only a save increments the counter, so dismissing the editor does not trigger a reload.
    gymPlanSetWeekIndex(weekIndex, gymPlanWeekIndex(weekIndex) + 1)
}

private fun gymPlanCurrentPlan(state: MutableState<GymApi.Plan?>): GymApi.Plan? = state.value

private fun gymPlanSetCurrentPlan(state: MutableState<GymApi.Plan?>, plan: GymApi.Plan?) {
    state.value = plan
}

/**
 * MutableIntState exposes intValue so reads and writes avoid boxing the Int.
 */
internal fun gymPlanWeekIndex(state: MutableIntState): Int = state.intValue

internal fun gymPlanSetWeekIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun gymPlanRoutine(state: MutableState<GymApi.Routine?>): GymApi.Routine? = state.value

internal fun gymPlanSetRoutine(state: MutableState<GymApi.Routine?>, routine: GymApi.Routine?) {
    state.value = routine
}

private fun gymLibraryExercises(state: MutableState<List<GymApi.Exercise>>): List<GymApi.Exercise> = state.value

private fun gymLibrarySetExercises(state: MutableState<List<GymApi.Exercise>>, list: List<GymApi.Exercise>) {
    state.value = list
}

private fun gymLibrarySetPicked(state: MutableState<GymApi.Exercise?>, e: GymApi.Exercise?) {
    state.value = e
}

private fun gymLibrarySetOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun gymLibrarySetBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

/*
 * Runs a live workout session as a full-screen dialog, hiding the system bars while it is open. On
 * entry it loads the user's effort scale, the sets already logged for this workout and the
 * last-session history for the routine's exercises. It merges these into exercise cards with
 * prefilled sets. It keeps the session state in remembered variables, including the rest timer,
 * the PR banner, the picker and the discard prompt. That state goes to WorkoutScreenBody together
 * with a setter lambda for the rest timer.
 */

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
    val exercisesState = remember { mutableStateOf<List<LiveEx>?>(null) }
    var exercises by exercisesState
    var restEnds by remember { mutableStateOf<Long?>(null) }
    var addWeight by remember { mutableIntStateOf(0) }
    // Uses elapsedRealtime rather than wall-clock time, so changing the device clock doesn't shift
    // the rest countdown. The countdown loop refreshes this value so the screen can measure time
    // against restEnds.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // PR banner text; null while hidden.
    val prFlashState = remember { mutableStateOf<String?>(null) }
    var prFlash by prFlashState
    val showPickerState = remember { mutableStateOf(false) }
    var showPicker by showPickerState
    val showDiscardState = remember { mutableStateOf(false) }
    var showDiscard by showDiscardState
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
        WorkoutScreenBody(scope, ctx, workoutId, onClose, routine, restEnds, showPickerState, showDiscardState, prFlashState, exercisesState, effortScale) { restEnds = it }
    }
    if (showPicker) {
        ExercisePicker(
            onDismiss = { showPicker = false },
            onPick = { ex ->
                showPicker = false
                exercises = exercises.orEmpty() + LiveEx(GymApi.Item(exercise = ex.ref, info = ex), emptyList())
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
