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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Tapping a library exercise: hand it to the caller, or open it in the preview.
private fun gymLibraryItemClick(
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
private fun gymLibraryStartImport(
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
        trailing = {
            RichCardAction(
                "+ ${stringResource(R.string.mobile_gymNewRoutine)}",
                onClick = { newRoutineOpen.value = true },
            )
        },
    ) {
        ItemCard(vertical = 2.dp) {
            // Tapping a routine stores it in editing, which opens the editor seeded with that
            // routine.
            p.routines.forEach { r ->
                RowWithStatus(
                    title = r.name,
                    sub = stringResource(R.string.mobile_gymSets, r.setCount),
                    onClick = { editing.value = r },
                    right = { Text("›", color = inkMuted(), fontSize = 15.sp) },
                )
            }
        }
    }

    SectionCard(title = stringResource(R.string.mobile_gymWeekPlan)) {
        Column(modifier = Modifier.fillMaxWidth()) {
            (1..7).forEach { n ->
                val day = DayOfWeek.of(n)
                // Weekdays use ISO numbering, 1 for Monday through 7 for Sunday, matched against
                // Routine.dayOfWeek. If several routines share a day, find returns the first. A
                // day with no routine shows the rest-day label and gets neither a click handler
                // nor the right-hand icon.
                val routine = p.routines.find { it.dayOfWeek == n }
                RowWithStatus(
                    title = day.getDisplayName(TextStyle.FULL, Locale.getDefault()),
                    sub = routine?.name,
                    overdue = false,
                    onClick = if (routine != null) { { gymPlanSetWeekDay(moving, n) } } else null,
                    center = {
                        Text(
                            routine?.name ?: stringResource(R.string.mobile_gymRestDay),
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    },
                    right = if (routine != null) { {
                        Text("↻", color = inkMuted(), fontSize = 14.sp)
                    } } else null,
                )
            }
        }
    }

    SectionCard(title = stringResource(R.string.mobile_gymMoveDay)) {
        Row(Modifier.fillMaxWidth()) {
            // atDay(1) moves any date to the first of its month, so only the month name appears;
            // any date in a month yields the same label.
            val monthLabel = YearMonth.from(date).atDay(1)
            Text(
                monthLabel.month.getDisplayName(TextStyle.FULL, Locale.getDefault()),
                modifier = Modifier.padding(8.dp),
            )
        }
        // Each calendar day gets a dot: the next-session label if the day appears in p.nextDays,
        // otherwise the rest-day label. Tapping a day stores it in moveDate, which opens the date
        // chooser.
        MonthCalendar(
            label = "",
            pending = { d ->
                val due = p.nextDays.any { it.date == d }
                DeadlineDot(if (due) R.string.mobile_gymNextSession else R.string.mobile_gymRestDay)
            },
            onClick = { d -> gymPlanSetSelectedDate(moveDate, d) },
            alignEnd = false,
        )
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
    routineId: String,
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
    routineId: String,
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
