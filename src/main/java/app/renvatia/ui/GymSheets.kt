/*
 * Shows a dialog for creating a custom exercise from a typed name, a category picked from a
 * dropdown and an optional primary muscle picked from chips. All form state is remembered inside
 * the composable, so nothing is shared with the caller until save. Save is enabled only for a
 * non-blank name and a chosen category. It then launches a coroutine that calls
 * GymApi.createCustomExercise and hands the returned exercise to onSave. Cancel or an outside
 * dismiss calls onDismiss instead.
 */
package app.renvatia.ui

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import app.renvatia.ui.kit.AutoLoadMore
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.chunky
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Size
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Rule / colour / muscle catalogues.

internal val RULE_KEYS = listOf("linear", "greyskull", "double", "time", "none")

/**
 * Each entry is a "#RRGGBB" hex string, eight in a fixed order.
 */
internal val ROUTINE_COLORS = listOf(
    "#0041AA", // blue
    "#0E7C66", // teal
    "#C2185B", // pink
    "#B8342A", // red
    "#6B4EFF", // violet
    "#F29900", // amber
    "#1B5E20", // green
    "#012A58"  // dark blue
)

/**
 * Each key is both the value stored as the primary muscle and the suffix of its label key, so
 * "middle back" is looked up as "body.middle back".
 */
val MUSCLES = listOf(
    "chest", "lats", "middle back", "shoulders", "biceps", "triceps",
    "quadriceps", "hamstrings", "glutes", "calves", "abdominals",
    "lower back", "forearms", "traps"
)

// ---------------------------------------------------------------------------
// Create-custom-exercise dialog
// ---------------------------------------------------------------------------

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CustomExerciseDialog(onDismiss: () -> Unit, onSave: (GymApi.Exercise) -> Unit) {
    // Read during composition because the save coroutine runs outside composition and cannot read
    // LocalContext itself.
    val context = LocalContext.current
    // The scope is tied to this dialog's composition, so leaving composition cancels a save still
    // in flight and onSave is then never called.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // Null means no category is chosen yet, and it gates both the muscle chips and the save
    // button.
    var category by remember { mutableStateOf<String?>(null) }
    var categoryOpen by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Stays null unless a chip is tapped, and is then sent as null; tapping a chip only switches
    // the selection.
    var primary by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("gym.exercises.customTitle")) },
        text = {
            Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    label = { Text(t("gym.formName")) },
                    colors = inkFieldColors(),
                    modifier = Modifier.fillMaxWidth()
                )
                Box {
                    // Read-only with a no-op onValueChange, so the value changes only through the
                    // menu; it shows the localized category, or an empty string while none is
                    // chosen.
                    OutlinedTextField(
                        value = category?.let { tCat(it) } ?: "",
                        onValueChange = {},
                        readOnly = true,
                        label = { Text(t("gym.exercises.categoryPick")) },
                        colors = inkFieldColors(),
                        modifier = Modifier.fillMaxWidth(),
                        trailingIcon = {
                            Icon(Icons.Filled.ArrowDropDown, null)
                        }
                    )
                    // The field takes its own taps, so a layer over it opens the menu.
                    Box(Modifier.matchParentSize().clickable { categoryOpen = true })
                    // Positional arguments are expanded and onDismissRequest, so a tap outside
                    // just closes the menu.
                    DropdownMenu(categoryOpen, { categoryOpen = false }) {
                        GymApi.EXERCISE_CATEGORIES.forEach { c ->
                            DropdownMenuItem(
                                { Text(tCat(c)) },
                                { category = c; categoryOpen = false }
                            )
                        }
                    }
                }
                // A primary picked earlier is kept when the category changes, because primary is
                // never reset here.
                if (category != null) {
                    Text(t("gym.exercises.primaryPick"), style = MaterialTheme.typography.labelMedium)
                    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        MUSCLES.forEach { m ->
                            FilterChip(primary == m, { primary = m }, { Text(t("body.$m")) })
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (!busy && name.isNotBlank() && category != null) {
                        busy = true
                        scope.launch {
                            // The name is trimmed before sending, so "  Dips " is saved as "Dips".
                            val ex = try {
                                GymApi.createCustomExercise(context, name.trim(), category!!, primary)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Throwable) {
                                busy = false
                                return@launch
                            }
                            // The caller receives the exercise the API returned, not the local
                            // form values, and must close the dialog itself.
                            onSave(ex)
                        }
                    }
                },
                enabled = !busy && name.isNotBlank() && category != null
            ) { Text(t("common.save")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t("common.cancel")) } },
        containerColor = C.surface,
        titleContentColor = C.ink,
        textContentColor = C.muted
    )
}

/*
 * Renders gym exercise sheets and list rows in Compose from GymApi.Exercise values. ExerciseDetail
 * builds a sheet whose picture advances through the exercise's images. ExercisePicker wraps GymLibrary in a sheet and
 * forwards the chosen exercise. ExerciseRow draws one tappable row whose colours depend on whether
 * the exercise has artwork. The detail sheet's only state is a frame counter, which a
 * LaunchedEffect advances and which picks one of the images.
 */

@Composable
private fun ExerciseDetail(exercise: GymApi.Exercise, onBack: () -> Unit) {
    val frame = remember { mutableIntStateOf(0) }
    // cycles the demo frame every 900 ms while the exercise has more than one image
    LaunchedEffect(exercise.ref) {
        // The condition is checked on each pass, so with zero or one image the effect ends at once
        // and frame stays 0; a new ref cancels this loop and starts another.
        while (exercise.images.size > 1) {
            delay(900L)
            // With three images the frame runs 0, 1, 2, 0.
            frame.intValue = (frame.intValue + 1) % exercise.images.size
        }
    }
    // A number of 12 and a name of Squat give the title "#12 Squat".
    SheetFrame(exercise.no?.let { "#$it " }.orEmpty() + exercise.name, onBack) {
        ExerciseDetailContent(exercise, frame)
    }
}

@Composable
internal fun ExercisePicker(onDismiss: () -> Unit, onPick: (GymApi.Exercise) -> Unit) {
    SheetFrame(stringResource(R.string.mobile_gymAddExercise), onDismiss) {
        // Picks go straight to onPick; the picker does not dismiss itself.
        GymLibrary(onPick)
    }
}

@Composable
fun ExerciseRow(e: GymApi.Exercise, showAdd: Boolean, onClick: () -> Unit) {
    // rows with artwork use the dark stage background and light text
    val art = e.art
    val ink = if (art != null) C.onBlue else C.ink
    // The secondary text uses the light colour at 60% alpha on artwork rows and the muted colour
    // otherwise.
    val accent = if (art != null) C.onBlue.copy(alpha = 0.6f) else C.muted
    Row(
        Modifier.fillMaxWidth().clip(Radii.sm)
            .background(if (art != null) C.stage else C.surface)
            .then(if (art == null) Modifier.border(1.dp, C.border, Radii.sm) else Modifier)
            .clickable(onClick = onClick)
            .padding(end = S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ExerciseThumb(e, 64.dp)
        Column(Modifier.weight(1f).padding(vertical = S.xs)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                e.no?.let {
                    Text("#$it", Modifier.padding(end = 6.dp), color = if (art != null) C.muscle else C.blueText, style = Txt.mono)
                }
                Text(e.name, color = ink, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, style = Txt.sm)
            }
            // The subtitle joins the first primary muscle, the equipment and a star for custom
            // exercises, for example "Chest · Barbell · ★".
            Text(
                listOfNotNull(
                    e.primary.firstOrNull()?.let { muscleName(it) },
                    e.equipment,
                    if (e.custom) "★" else null,
                ).joinToString(" · "),
                color = accent,
                style = Txt.xs,
                maxLines = 1,
                overflow = TextOverflow.Clip,
            )
        }
        // The plus sign appears only when showAdd is true and is drawn as text.
        if (showAdd) Text("+", color = if (art != null) C.onBlue else C.blueText, style = Txt.h3)
    }
}

/*
 * Renders gym screen pieces: a square exercise thumbnail and a workout history list that loads
 * page by page. The history keeps the loaded workouts and the next-page cursor in remembered
 * state. It fetches the first page again whenever the data version changes and appends a page each
 * time AutoLoadMore fires for the current cursor.
 */

@Composable
fun ExerciseThumb(exercise: GymApi.Exercise?, size: Dp) {
    // Prefer the dedicated art, then the first exercise image.
    val imageRef = exercise?.art ?: exercise?.images?.firstOrNull()
    // The box is tinted with C.stage when dedicated art exists and C.hover otherwise; art is
    // fitted whole, while an exercise photo is cropped to fill the square.
    Box(
        modifier = Modifier
            .size(size)
            .background(if (exercise?.art != null) C.stage else C.hover, RectangleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (imageRef != null) {
            AsyncImage(
                model = GymApi.media(imageRef),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = if (exercise?.art != null) ContentScale.Fit else ContentScale.Crop,
            )
        } else {
            // Shown when the exercise is null or has neither art nor images, at half the box size,
            // so a 48.dp thumb shows a 24.dp icon.
            Icon(Ink.fitness, null, Modifier.size(size / 2), tint = C.muted)
        }
    }
}

/** All-time feed of past workouts, loaded page by page as the list scrolls. */
@Composable
internal fun GymHistory() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the first page has not arrived, which shows GameLoading; an empty list shows the
    // no-workouts message instead.
    var workouts by remember { mutableStateOf<List<GymApi.Workout>?>(null) }
    var nextCursor by remember { mutableStateOf<String?>(null) }
    var loadingMore by remember { mutableStateOf(false) }
    val version = dataVersion()
    // Keyed on the data version, so a new version refetches the first page. CancellationException
    // is rethrown so the effect stops when the key changes; other failures are dropped and leave
    // the current state as it was.
    LaunchedEffect(version) {
        val result = try {
            Result.success(GymApi.history(context))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        result.onSuccess { (items, cursor) -> workouts = items; nextCursor = cursor }
    }
    val items = workouts
    if (items == null) { GameLoading(); return }
    if (items.isEmpty()) {
        Text(stringResource(R.string.mobile_gymNoWorkouts), color = C.muted, style = Txt.sm,
            modifier = Modifier.padding(S.md))
    }
    for (workout in items) {
        // Deletes it on the server and, once that succeeds, filters by id, so every entry with that id leaves the local list.
        val remove = remember(workout) { { scope.launch { runCatching { GymApi.discardWorkout(context, workout.id) }.onSuccess { workouts = workouts?.filter { it.id != workout.id } } }; Unit } }
        WorkoutRow(workout, remove)
    }
    // A null cursor means there are no further pages, so no loader is shown.
    nextCursor?.let { cursor ->
        AutoLoadMore(loadingMore, cursor, onLoad = {
            loadingMore = true
            scope.launch {
                val result = try {
                    Result.success(GymApi.history(context, cursor))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                // Appends the new page after the items shown at launch time, so 20 plus 20 gives
                // 40. On failure the cursor stays as it was and the same page can be asked for
                // again.
                result.onSuccess { (more, after) -> workouts = items + more; nextCursor = after }
                // Cleared on both success and failure, so AutoLoadMore can fire again.
                loadingMore = false
            }
        })
    }
}

/*
 * Builds the gym home screen: one effect loads the day, plan, workout history and body weights
 * through GymApi into remembered state, and the layout reads that state. The effect reruns when
 * refresh grows after a weigh-in is saved, or when the shared data version changes. The week strip
 * merges per-date moves, the weekday plan and finished workouts. The weight card derives its trend
 * and colour from the first, last and target values. Two flags open the weigh and routine dialogs,
 * whose callbacks either bump refresh or hand navigation to the caller.
 */

// GymHome loads the gym day, plan, recent workouts and body weights, then lays out today's card,
// the week plan, the weight card, recent workouts, and the weigh and routine dialogs.
@Composable
fun GymHome(todayDate: LocalDate, onStarting: (GymApi.Routine) -> Unit, onStartingFree: () -> Unit, onRunning: (String, GymApi.Routine?) -> Unit, onPage: () -> Unit) {
    val context = LocalContext.current
    rememberCoroutineScope()
    var day by remember { mutableStateOf<GymApi.Day?>(null) }
    val planState = remember { mutableStateOf<GymApi.Plan?>(null) }
    var plan by planState
    var recent by remember { mutableStateOf(listOf<GymApi.Workout>()) }
    // Holds the weight series paired with an optional target, and stays null until a load
    // succeeds, which keeps the weight card hidden.
    var weights by remember { mutableStateOf<Pair<List<GymApi.Weight>, Double?>?>(null) }
    // Only the day() call writes this; the other loads fail silently and keep their earlier
    // values.
    var error by remember { mutableStateOf<String?>(null) }
    val showWeighState = remember { mutableStateOf(false) }
    var showWeigh by showWeighState
    val showRoutineState = remember { mutableStateOf(false) }
    // WeighDialog's onSaved increments this, which re-keys the load effect below.
    var refresh by remember { mutableIntStateOf(0) }
    // Re-keyed on local writes (refresh) and on dataVersion.
    val dataVersion = DataVersionCalendar.dataVersion()
    // A key change cancels the running load and starts a new one; each try rethrows
    // CancellationException so cancellation is not swallowed as an ordinary error. The four calls
    // run one after another.
    LaunchedEffect(refresh, dataVersion) {
        // Each call is its own catch boundary so one failure (e.g. day() still
        // erroring) doesn't clobber values another call already set.
        try { day = GymApi.day(context, todayDate.toString()); error = null } catch (e: CancellationException) { throw e } catch (e: Throwable) { error = e.message }
        try { plan = GymApi.plan(context) } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
        // history returns a pair, and only its first part is kept as the recent workouts.
        try { recent = GymApi.history(context).first } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
        try { weights = GymApi.bodyweight(context) } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
    }
    error?.let { Banner(it, BannerTone.Danger) }
    SectionCard(title = stringResource(R.string.common_today)) {
        GymHomeSection(day, planState, onStartingFree, onPage, { id, r -> id?.let { onRunning(it, r) } }, onStarting, showRoutineState)
    }
    plan?.let { p ->
        // This week: the plan applied to all 7 days, marking what’s done.
        val monday = todayDate.with(DayOfWeek.MONDAY)
        // Holds the days of finished workouts; each cell tests membership with its ISO date
        // string.
        val donedates = recent.filter { it.finishedAt != null }.mapTo(HashSet()) { it.day }
        SectionCard(title = stringResource(R.string.mobile_gymThisWeek)) {
            Row(Modifier.padding(horizontal = S.md).padding(bottom = S.md), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                (0..6).forEach { i ->
                    val date = monday.plusDays(i.toLong())
                    val key = date.toString()
                    // A move stored for that exact date overrides the weekly plan, even one mapped
                    // to null, which shows a rest day. Otherwise week is looked up with i + 1, so
                    // Monday is 1 and Sunday is 7.
                    val rid = if (p.moves.containsKey(key)) p.moves[key] else p.week[i + 1]
                    val routine = p.routines.find { it.id == rid }
                    val done = key in donedates
                    // Falls back to the border colour when the routine has no colour or gymColor
                    // yields null.
                    val tint = gymColor(routine?.color) ?: C.border
                    Column(
                        Modifier.weight(1f).clip(Radii.sm)
                            .border(if (date == todayDate) 1.5.dp else 0.5.dp, if (date == todayDate) C.blue else C.border, Radii.sm)
                            .background(when { done -> C.green.copy(alpha = 0.14f); routine == null -> Color.Transparent; else -> tint.copy(alpha = 0.10f) })
                            .padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Indices 5 and 6 are Saturday and Sunday and are drawn in red; a trailing
                        // dot is trimmed from abbreviated day names.
                        Text(date.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, Locale.getDefault()).trimEnd('.'), style = Txt.xs, color = if (i >= 5) C.redText else C.muted)
                        Text(date.dayOfMonth.toString(), style = Txt.sm, color = C.ink, fontWeight = FontWeight.SemiBold)
                        // Shows a tick when done, otherwise at most the first four characters of
                        // the routine name, or a dash.
                        Text(if (done) "✓" else routine?.name?.take(4) ?: "—", style = Txt.xs, maxLines = 1, color = if (done) C.green else if (routine != null) C.ink else C.muted)
                    }
                }
            }
        }
    }
    // Body-weight card: latest + trend, target, sparkline, quick log.
    weights?.let { (series, target) ->
        SectionCard(title = stringResource(R.string.mobile_gymBodyweight), trailing = { GymHomeWeighInButton(showWeighState) }) {
            Column(Modifier.padding(horizontal = S.md).padding(bottom = S.md), verticalArrangement = Arrangement.spacedBy(S.xs)) {
                Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Bottom) {
                    // Treats the last entry of the series as the latest weight.
                    Text(series.lastOrNull()?.let { "${kg(it.kg)} kg" } ?: "—", style = Txt.h2, color = C.ink, fontWeight = FontWeight.Bold)
                    target?.let { Text("${stringResource(R.string.mobile_gymTarget)} ${kg(it)} kg", style = Txt.sm, color = C.muted) }
                    if (series.size >= 2 && target != null) {
                        // The sign comes from last minus first: 82.0 then 80.5 gives d = -1.5,
                        // which is shown without a plus. With target 78, |80.5-78| = 2.5 < |82-78|
                        // = 4, so the text is green; equal distances give red.
                        val first = series.first().kg; val last = series.last().kg; val d = last - first
                        Text("${if (d >= 0) "+" else ""}${kg(d)}", style = Txt.sm, fontWeight = FontWeight.SemiBold,
                            color = if (abs(last - target) < abs(first - target)) C.green else C.redText)
                    }
                }
                // The chart is drawn only when there are at least two points.
                if (series.size >= 2) WeightChart(series, target, Modifier.fillMaxWidth().height(110.dp))
            }
        }
    }
    // Only the three first recent workouts are listed.
    if (recent.isNotEmpty()) SectionCard(title = stringResource(R.string.mobile_gymRecent)) {
        Column(Modifier.padding(bottom = S.sm)) { recent.take(3).forEach { WorkoutRow(it) } }
    }
    // Passes the current target, if loaded, to the dialog; a save closes it and bumps refresh so
    // the card reloads.
    if (showWeigh) WeighDialog(todayDate, weights?.second, onDismiss = { showWeigh = false }, onSaved = { showWeigh = false; refresh++ })
    if (showRoutineState.value) {
        RoutineChoice(
            plan?.routines.orEmpty(),
            stringResource(R.string.mobile_gymChooseRoutine),
            onDismiss = { showRoutineState.value = false },
            freeLabel = stringResource(R.string.mobile_gymFree),
            onPick = { routineId, free ->
                // The free row and the rest row find no routine and start a free workout.
                openRoutineOrFallback(onStarting, onStartingFree, showRoutineState, planState, routineId, free)
            },
        )
    }
}

/*
 * Wraps Compose state holders for the gym home screen in small read and write functions, then
 * builds helpers on them that clear a boolean, add one to an int counter, and find a routine in
 * the stored plan. openRoutineOrFallback reads the plan, clears the open flag, and then runs
 * exactly one of its two callbacks.
 */

// Small state accessors for the gym home screen, plus helpers that clear flags, bump a counter,
// and open a routine from the current plan or fall back when none is found.

private val EmptyAction: () -> Unit = {}

private fun readDay(state: MutableState<GymApi.Day?>): GymApi.Day? {
    return state.value
}

private fun writeDay(state: MutableState<GymApi.Day?>, day: GymApi.Day?) {
    state.value = day
}

internal fun readPlan(state: MutableState<GymApi.Plan?>): GymApi.Plan? {
    return state.value
}

private fun writePlan(state: MutableState<GymApi.Plan?>, plan: GymApi.Plan?) {
    state.value = plan
}

private fun readWorkouts(state: MutableState<List<GymApi.Workout>?>): List<GymApi.Workout>? {
    return state.value
}

private fun writeWorkouts(state: MutableState<List<GymApi.Workout>?>, list: List<GymApi.Workout>?) {
    state.value = list
}

private fun readPair(state: MutableState<Pair<*, *>?>): Pair<*, *>? {
    return state.value
}

private fun writePair(state: MutableState<Pair<*, *>?>, pair: Pair<*, *>?) {
    state.value = pair
}

private fun readTitle(state: MutableState<String?>): String? {
    return state.value
}

private fun writeTitle(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOpenFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeOpenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCounter(state: MutableIntState): Int {
    return state.intValue
}

private fun writeCounter(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun clearFlag(state: MutableState<Boolean>) {
    writeFlag(state, false)
}

private fun incrementCounter(state: MutableIntState) {
    // Reads and then writes, so the stored value becomes the current one plus one; 4 becomes 5,
    // and Int.MAX_VALUE wraps to Int.MIN_VALUE under Kotlin Int arithmetic.
    writeCounter(state, readCounter(state) + 1)
}

private fun clearOpenFlag(state: MutableState<Boolean>) {
    writeOpenFlag(state, false)
}

private fun openRoutineOrFallback(
    onRoutine: (GymApi.Routine) -> Unit,
    onMissing: () -> Unit,
    showRoutineState: MutableState<Boolean>,
    planState: MutableState<GymApi.Plan?>,
    routineId: String?,
    value: Boolean
) {
    val plan = readPlan(planState)
    // The open flag is cleared whether or not a matching routine is found.
    clearOpenFlag(showRoutineState)
    // A null plan, a null routines list or no match all give null and lead to onMissing. With
    // duplicate ids the first in list order wins, so routines a, b, a looked up by a return the
    // first a.
    val routine = plan?.routines?.firstOrNull { routine -> routine.id == routineId }
    if (routine != null) onRoutine(routine) else onMissing()
}

/*
 * Renders a searchable exercise library that can be filtered by muscle and that pages results from
 * GymApi into local Compose state. The query and muscle filter key an effect that replaces the
 * list with the first page. AutoLoadMore then appends further pages, starting from the stored next
 * cursor. Each row either hands its exercise to the caller or opens its detail.
 */

/**
 * A null onPick means browse mode, where rows open ExerciseDetail and creating a custom exercise
 * is offered; a non-null onPick makes rows selectable and returns the tapped exercise.
 */
@Composable fun GymLibrary(onPick: ((GymApi.Exercise) -> Unit)?) {
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    var q by remember { mutableStateOf("") }; var muscle by remember { mutableStateOf<String?>(null) }
    val listState = remember { mutableStateOf<List<GymApi.Exercise>>(emptyList()) }
    var list by listState
    // next is the page to request after the last load, or null when no more pages exist; loading
    // starts true so the spinner shows before the first result arrives.
    var next by remember { mutableStateOf<Int?>(null) }; val loadingState = remember { mutableStateOf(true) }; var loading by loadingState
    val selectedState = remember { mutableStateOf<GymApi.Exercise?>(null) }; var selected by selectedState
    // The free set's import: busy while it runs; its outcome (or failure) as a line of text.
    val importing = remember { mutableStateOf(false) }; val imported = remember { mutableStateOf<String?>(null) }
    var showCustom by remember { mutableStateOf(false) }

    // Debounced search: reloads the first page whenever the query or muscle filter changes.
    LaunchedEffect(q, muscle) { delay(250); loading = true
        // The result pair gives the items first and the next page second; cancellation is rethrown
        // so a restarted effect stops, while other errors keep the previous list.
        try { val e = GymApi.exercises(ctx, q, muscle); list = e.first; next = e.second } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
        loading = false }

    SearchField(q, { q = it }, stringResource(R.string.mobile_gymSearch))
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.Top) {
        Chip(stringResource(R.string.mobile_gymAll), muscle == null) { muscle = null }
        // Tapping the active muscle chip again clears the filter, the same as choosing All.
        MUSCLES.forEach { m -> Chip(muscleName(m), muscle == m) { muscle = if (muscle == m) null else m } }
    }
    if (onPick == null) Text("+ " + stringResource(R.string.mobile_gymCustomNew), color = C.blueText, style = Txt.sm, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable { showCustom = true }.padding(vertical = S.xs))
    if (onPick == null) Text("↓ " + stringResource(R.string.mobile_gymLibImport), color = C.blueText, style = Txt.sm, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable(enabled = !importing.value) {
            gymLibraryStartImport(scope, importing, ctx, FREE_IMPORT_COUNT, listState, imported, loadingState, selectedState)
        }.padding(vertical = S.xs))
    imported.value?.let { Text(it, color = C.muted, style = Txt.sm) }
    list.forEach { e -> ExerciseRow(e, showAdd = onPick != null, onClick = { if (onPick != null) onPick(e) else selected = e }) }
    // The spinner shows only while the list is empty; once items exist, loading further pages is
    // left to AutoLoadMore.
    if (loading && list.isEmpty()) GameLoading() else if (list.isEmpty()) Text(stringResource(R.string.common_nothingYet), color = C.muted, style = Txt.sm, modifier = Modifier.padding(vertical = S.md))
    // Page p is fetched with the current query and muscle, and its items are appended to the list.
    next?.let { p -> AutoLoadMore(loading, p, { scope.launch { loading = true
        val q0 = q; val m0 = muscle
        try { val e = GymApi.exercises(ctx, q0, m0, p); if (q == q0 && muscle == m0) { list = list + e.first; next = e.second } } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
        loading = false } }) }

    selected?.let { s -> ExerciseDetail(s, onBack = { selected = null }) }
    // A saved custom exercise is appended only to the visible list; the next filter reload
    // replaces it.
    if (showCustom) CustomExerciseDialog(onDismiss = { showCustom = false }, onSave = { showCustom = false; list = list + it })
}


/** How many exercises of the free set one import adds at most. */
private const val FREE_IMPORT_COUNT = 100

/** Settings dialog for the gym effort scale. */
@Composable
private fun GymSettingsDialog(onDismiss: () -> Unit) {
    // The context is captured once here and passed to every GymApi call in this dialog, both the
    // load and each save.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null is the scale "off"; until the load succeeds, loaded stays false, so a failed load
    // keeps showing the loading text and never offers a choice.
    val scale = remember { mutableStateOf<String?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // Load the current scale; a failed load leaves it empty, cancellation is passed on.
    LaunchedEffect(Unit) {
        scale.value = try {
            GymApi.effortScale(ctx).also { loaded = true }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.mobile_done)) } },
        title = { Text(stringResource(R.string.mobile_gymSettingsTitle)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.mobile_gymSettingsHint), color = C.muted)
                // Each choice is shown at once and saved as it is made.
                if (!loaded) {
                    Text(stringResource(R.string.mobile_loading), color = C.muted)
                } else {
                    GymEffortScalePicker(scope, ctx, scale)()
                }
            }
        },
        containerColor = C.surface,
        titleContentColor = C.ink,
        textContentColor = C.muted,
    )
}

/** Gym tab: Start · Plan · Library · History · Stats. */
@Composable
fun GymSheet(todayDate: LocalDate, onDismiss: () -> Unit) {
    val tr = stringResource(R.string.mobile_gymTab)
    val strTabs = listOf(
        stringResource(R.string.mobile_gymStart),
        stringResource(R.string.mobile_gymPlan),
        stringResource(R.string.mobile_gymLibrary),
        stringResource(R.string.mobile_gymHistory),
        stringResource(R.string.mobile_gymStats),
    )
    // Only the selected page uses rememberSaveable, so it survives activity recreation; the start,
    // session and settings state below uses remember and resets then.
    val page = rememberSaveable { mutableStateOf(GymPage.Home) }
    // The counter is passed into the sheet content and only goes up when a live session closes,
    // giving the content a changed value to react to.
    val refreshState = remember { mutableIntStateOf(0) }
    var refresh by refreshState
    // Start choices: pending routine to start, then the live session.
    val pendingStartState = remember { mutableStateOf<GymApi.Routine?>(null) }
    var pendingStart by pendingStartState
    val startSheetOpenState = remember { mutableStateOf(false) }
    var startSheetOpen by startSheetOpenState
    // Holds the session id together with the routine it was started from, or null routine for a
    // start without one; null overall means no workout is running.
    val liveSessionState = remember { mutableStateOf<Pair<String, GymApi.Routine?>?>(null) }
    var liveSession by liveSessionState
    val gymSettingsOpenState = remember { mutableStateOf(false) }
    var gymSettingsOpen by gymSettingsOpenState

    SheetFrame(tr, onDismiss) {
        GymSheetContent(
            strTabs,
            page,
            todayDate,
            refreshState,
            pendingStartState,
            startSheetOpenState,
            liveSessionState,
            gymSettingsOpenState,
        )(this)
    }
    // The dialog only clears the flag on dismiss; its edits are saved as they happen.
    if (gymSettingsOpen) GymSettingsDialog(onDismiss = { gymSettingsOpen = false })

    // Start options for the pending routine, or for a start without one.
    if (pendingStart != null || startSheetOpen) {
        // In onStarted, pendingStart is read into liveSession before being cleared; with routine R
        // pending and id "x" started, liveSession becomes ("x", R), while clearing first would give
        // ("x", null). The dialog offers the pending routine, if any, beside a free workout.
        StartDialog(
            listOfNotNull(pendingStart),
            onDismiss = {
                pendingStart = null
                startSheetOpen = false
            },
            onStarted = { id ->
                liveSession = id to pendingStart
                pendingStart = null
                startSheetOpen = false
            },
        )
    }
    // Live workout session; closing it bumps the refresh counter.
    liveSession?.let { (id, routine) ->
        WorkoutScreen(
            id,
            routine,
            onClose = {
                liveSession = null
                refresh++
            },
        )
    }
}

/*
 * Compose widgets for gym sheets: a tap-to-start hold timer for timed sets, a numeric entry field
 * and a collapsible one-rep-max card. HoldTimer keeps its start time and latest tick in remembered
 * state, and a coroutine keyed on the start time advances the clock until the user taps again or
 * the target is reached. OneRmCard fetches a result per exercise ref when it enters composition
 * and shows its first value in pounds, or a prompt when nothing came back.
 */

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
internal fun NumBox(label: String, value: String, modifier: Modifier, allowText: Boolean = false,
                   onChange: (String) -> Unit) {
    // In numeric mode every non-digit is dropped, so typing "1a2" or "1.2" both store "12".
    OutlinedTextField(value = value, onValueChange = { onChange(if (allowText) it else it.filter(Char::isDigit)) },
        label = { Text(label, maxLines = 1, style = Txt.xs) }, singleLine = true, textStyle = Txt.sm, modifier = modifier,
        keyboardOptions = KeyboardOptions(keyboardType = if (allowText) KeyboardType.Text else KeyboardType.Number),
        colors = app.renvatia.ui.kit.fieldColors())
}

/** A box named by its [unit]; [decimal] lets a decimal point through (the caller filters the text). */
@Composable
internal fun NumBox(unit: String, value: String, onValue: (String) -> Unit, modifier: Modifier, decimal: Boolean = false) =
    NumBox(unit, value, modifier, decimal, onValue)

// ─── 1RM CALCULATOR ──────────────────────────────────
@Composable
internal fun OneRmCard(exercise: app.renvatia.net.GymApi.Exercise) {
    val context = LocalContext.current
    // Keyed on the ref, so switching exercise clears the old result; weight and reps are not keyed
    // and keep their text.
    val result = remember(exercise.ref) { mutableStateOf<Pair<GymApi.OneRm, List<Pair<String, Double>>>?>(null) }
    val weight = remember { mutableStateOf("") }
    val reps = remember { mutableStateOf("") }
    LaunchedEffect(exercise.ref) {
        result.value = try {
            app.renvatia.net.GymApi.oneRm(context, exercise.ref)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }
    // A null result, from a failure or before the fetch finishes, shows only the calculator.
    SectionCard(title = stringResource(R.string.mobile_gymOneRm), collapsible = true) {
        OneRmCardContent(result, weight, reps)()
    }
}

/*
 * Compose dialogs for gym routines: a list for picking a routine, an editor for a routine's name,
 * color, rule and exercise lines. Each one keeps its edits in remembered Compose state and only
 * sends them when the user confirms. Network calls go through GymApi and run in a coroutine tied
 * to the composition. A busy flag makes a second tap do nothing while a call is still running.
 * Results go back to the caller only through the onPick and onSaved callbacks.
 */


/**
 * Tapping a row calls onPick and does not close the dialog, so the caller must dismiss it: a
 * routine's row gives (its id, false), the [freeLabel] row (a rest day when there is none) gives
 * (null, false) and the [subtitle] row, when given, (null, true). The "•" confirm button only
 * calls onDismiss.
 */
@Composable
internal fun RoutineChoice(
    routines: List<GymApi.Routine>, title: String, subtitle: String? = null,
    onDismiss: () -> Unit, freeLabel: String? = null, onPick: (String?, Boolean) -> Unit,
) {
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("•") } },
        title = { Text(title, style = Txt.h3) },
        text = { GymRoutineChoicePage(routines, freeLabel, subtitle, onPick) },
        containerColor = C.surface,
        titleContentColor = C.ink,
    )
}

/**
 * When routine is null the editor creates a routine; otherwise its fields seed the state. The
 * remember calls have no keys, so the state is seeded only once and a different routine passed in
 * later is ignored while this stays in composition.
 */
@Composable
internal fun RoutineEditor(
    seed: GymApi.Routine?, onDismiss: () -> Unit, onSaved: () -> Unit,
) {
    val routine = seed
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(routine?.name ?: "") }
    val color = remember { mutableStateOf(routine?.color ?: ROUTINE_COLORS[0]) }
    // The rule starts as "linear" for a new routine.
    val rule = remember { mutableStateOf(routine?.rule ?: "linear") }
    val itemsState = remember { mutableStateOf(routine?.items ?: emptyList()) }
    var items by itemsState
    val pickingState = remember { mutableStateOf(false) }
    var pickingEx by pickingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    val busy = remember { mutableStateOf(false) }

    // The form saves through GymApi.saveRoutine; onSaved runs only after it returns.
    SheetFrame(stringResource(if (routine == null) R.string.mobile_gymNewRoutine else R.string.common_edit), onDismiss) {
        RoutineEditorFrame(errorState, name, color, rule, itemsState, pickingState, routine, scope, ctx, onSaved, busy, confirmDeleteState)(this)
    }

    // A picked exercise is added at the top of the list. The values passed to the Item constructor
    // depend on ex.timed: a timed exercise gets null in both slots that otherwise get 10, and 30
    // in the slot that otherwise gets null.
    if (pickingEx) ExercisePicker(
        { pickingEx = false },
        onPick = { ex ->
            pickingEx = false
            val newItem = GymApi.Item(
                null, ex.ref, 3, if (ex.timed) null else 10, if (ex.timed) null else 10,
                if (ex.timed) 30 else null, 90, null, ex,
            )
            items = listOf(newItem) + items
        },
    )

    // The confirm dialog closes before the request starts, and unlike save this path has no busy
    // flag. onSaved runs only if deleteRoutine succeeds; a failure shows its message in the
    // editor's error line.
    if (confirmDelete && routine != null) Confirm(
        title = null,
        message = "${stringResource(R.string.common_delete)} · ${routine.name}?",
        confirmLabel = stringResource(R.string.common_delete),
        onConfirm = {
            confirmDelete = false
            scope.launch {
                try {
                    GymApi.deleteRoutine(ctx, routine.id); onSaved()
                } catch (e: Exception) {
                    error = e.message
                }
            }
        },
        onDismiss = { confirmDelete = false },
    )
}

/*
 * Builds the gym screens' dialogs and a bodyweight chart in Compose. StartDialog runs in two
 * stages driven by its `chosen` state: the picker starts a free workout straight away, while
 * tapping a routine only opens a confirmation stage. Both stages call the same `go`, which parses
 * the typed bodyweight and calls GymApi.start in a coroutine. WeighDialog saves one day's weight
 * through GymApi.setWeight and shows any failure message. WeightChart scales a weight series, plus
 * an optional goal line, onto a Canvas.
 */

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
                    GymCard(onClick = { if (!busy) go(null, weightText.replace(",", ".").toDoubleOrNull()) }) {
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
    val weightState = remember { mutableStateOf(currentKg?.let { kg(it) } ?: "") }
    var weight by weightState
    // The goal starts from the given weight too; a blank goal leaves the saved goal as it is.
    val goal = remember { mutableStateOf(currentKg?.let { kg(it) } ?: "") }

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
                                    GymApi.setWeight(context, date, value, goal.value.replace(",", ".").toDoubleOrNull())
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
                GymWeighContent(weightState, goal)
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

/*
 * Renders one logged workout as a tappable card: a summary row with date, duration, working-set
 * count, PR badge and volume, which expands on tap to list the sets grouped by exercise. Two
 * remembered flags drive it: open toggles the detail section and the delete button, and confirming
 * shows the confirmation dialog. The delete button appears only when a callback is supplied, and
 * the callback runs only from the dialog's confirm button.
 */

@Composable
private fun WorkoutRow(workout: GymApi.Workout, onDelete: (() -> Unit)? = null) {
    // Both flags come from remember with no key, so they reset whenever the row leaves
    // composition.
    var open by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().chunky(16.dp, onClick = { open = !open }).padding(horizontal = S.md, vertical = S.sm)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(workout.name, color = C.ink, fontWeight = FontWeight.SemiBold, style = Txt.body)
                // listOfNotNull drops parts that can't be produced: a day string that fails to
                // parse becomes null through runCatching, and a null minutes result omits the
                // duration. The set count excludes warmups, so five sets with two warmups show 3
                // followed by the lowercased sets label.
                Text(
                    listOfNotNull(
                        runCatching { shortDate(LocalDate.parse(workout.day)) }.getOrNull(),
                        minutes(workout)?.let { stringResource(R.string.mobile_gymMinutes, it.toString()) },
                        "${workout.sets.count { !it.warmup }} ${stringResource(R.string.mobile_gymSets).lowercase()}",
                    ).joinToString(" · "),
                    color = C.muted, style = Txt.xs,
                )
            }
            // The record badge appears only for a positive PR count.
            if (workout.prs > 0) {
                MonoText(Mono.record, workout.prs.toString(), modifier = Modifier.padding(end = S.sm), style = Txt.sm, fontWeight = FontWeight.Bold)
            }
            // "%,.0f" rounds to whole kilograms and adds grouping separators for the default
            // locale, e.g. 12345.6 becomes "12,346" in an English locale.
            Text(
                stringResource(R.string.mobile_gymVolume) + " " + "%,.0f".format(workout.volumeKg) + " kg",
                color = C.blueText, fontWeight = FontWeight.SemiBold, style = Txt.xs,
            )
        }

        if (open) {
            // groupBy keeps exercises in the order they first appear and keeps the sets in order
            // within each group; each header uses the first set's name.
            val byExercise = workout.sets.groupBy { it.exercise }
            byExercise.forEach { (_, sets) ->
                Text(sets.first().name, color = C.ink, fontWeight = FontWeight.SemiBold, style = Txt.sm, modifier = Modifier.padding(top = S.xs))
                Text(
                    sets.joinToString("  ") { s ->
                        (if (s.pr) "★" else "") + when {
                            // The first matching branch wins. Weight with reps shows the
                            // kg-formatted weight times reps, reps alone shows as "×8", seconds
                            // alone as "45s", and a set with none of these shows a check mark.
                            s.weightKg != null && s.reps != null -> "${kg(s.weightKg)}×${s.reps}"
                            s.reps != null -> "×${s.reps}"
                            s.seconds != null -> "${s.seconds}s"
                            else -> "✓"
                        }
                    },
                    color = C.textMid, style = Txt.mono,
                )
            }
        }
        if (open && onDelete != null) {
            Row(Modifier.fillMaxWidth().padding(top = S.sm), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                SmallButton(stringResource(R.string.common_delete), { confirming = true }, danger = true, icon = Ink.delete)
            }
        }
    }
    // Confirming clears the flag before invoking onDelete. Dismissing or cancelling only closes
    // the dialog.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = { TextButton(onClick = { confirming = false; onDelete?.invoke() }) { Text(stringResource(R.string.common_delete), color = C.coral, fontWeight = FontWeight.Bold) } },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text(stringResource(R.string.common_cancel)) } },
            text = { Text(stringResource(R.string.mobile_confirmDeleteBody), color = C.textMid, style = Txt.sm) },
            containerColor = C.surface,
        )
    }
}

/*
 * Gym screen UI pieces: a personal-record toast, a keep-screen-awake effect, a rest countdown bar
 * and tag chips, plus helpers that turn raw workout data into display text or colors. The rest bar
 * counts down against an absolute elapsed-realtime end stamp and keeps an ongoing rest
 * notification in step, clearing it when the countdown ends or the bar leaves composition. The
 * helpers return null or an empty string rather than throwing on bad input.
 */

/* ---- PR toast ---- */

@Composable
internal fun PRToast(name: String) {
    Box(
        Modifier
            .padding(16.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(OL.amberDark)
            .padding(horizontal = 18.dp, vertical = 12.dp),
    ) {
        Text(stringResource(R.string.mobile_gymPrToast, name), color = OL.yellow, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun RestTimerBar(seconds: Int, endAt: Long?, onDismiss: () -> Unit) {
    // Starts at seconds so the first frame shows the full rest before the effect's first tick.
    var remaining by remember { mutableIntStateOf(seconds) }
    // Ongoing rest notification.
    val ctx = LocalContext.current
    val restLabel = stringResource(R.string.mobile_gymRestTimer)
    // Restart the countdown whenever the end timestamp changes.
    LaunchedEffect(endAt) {
        // Drive the countdown from the absolute end timestamp.
        while (endAt != null) {
            // Integer division truncates, so an end 90.4 s away yields 90; the notification starts
            // only on a tick where this equals seconds exactly.
            val left = ((endAt - SystemClock.elapsedRealtime()) / 1000).toInt()
            if (left <= 0) break
            remaining = left
            // Start the ongoing "Rest" notification only on the refresh where the rest begins.
            if (left == seconds) RestNotice.start(ctx, restLabel, seconds)
            // Each tick recomputes from the clock, so drift in delay never accumulates into the
            // shown time.
            delay(1000)
        }
        // Reached when time runs out or endAt is null, which dismisses at once.
        RestNotice.clear(ctx)
        onDismiss()
        remaining = 0
    }
    // Covers the case where the bar is removed before the countdown finishes and the effect is
    // cancelled.
    DisposableEffect(Unit) {
        // Remove the ongoing rest notification when the bar leaves the composition.
        onDispose { RestNotice.clear(ctx) }
    }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(OL.ink2)
            .border(1.dp, OL.ink4, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.clip(CircleShape).background(OL.amber.copy(alpha = 0.18f)).padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            // For example, 75 remaining seconds shows as "1:15".
            Text("%d:%02d".format(remaining / 60, remaining % 60), color = OL.amberLight, style = MaterialTheme.typography.titleSmall)
        }
        Spacer(Modifier.width(10.dp))
        val cap = stringResource(R.string.mobile_gymRestTimer)
        // An empty resource falls back to the literal "rest".
        Text(if (cap.isNotEmpty()) cap.lowercase() else "rest", style = MaterialTheme.typography.bodySmall, color = OL.ink5, modifier = Modifier.weight(1f))
        val skip = stringResource(R.string.mobile_gymRestSkip)
        Text(
            skip,
            color = OL.amber,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.clickable(onClickLabel = skip) { onDismiss() }.padding(horizontal = 6.dp, vertical = 4.dp),
        )
    }
}

@Composable
internal fun TagChip(text: String) {
    Box(Modifier.clip(CircleShape).background(OL.ink4).padding(horizontal = 10.dp, vertical = 4.dp)) {
        Text(text, style = MaterialTheme.typography.labelSmall, color = OL.ink6)
    }
}

/**
 * parseColor throws on malformed strings, and runCatching maps that to null.
 */
internal fun gymColor(hex: String?): Color? = runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull()

/**
 * Locale.ROOT keeps a dot separator: 62.0 gives "62", 62.5 gives "62.5", and null gives an empty
 * string.
 */
internal fun kg(v: Double?): String = if (v != null) (if (v % 1.0 == 0.0) "%.0f".format(Locale.ROOT, v) else "%.1f".format(Locale.ROOT, v)) else ""

/**
 * Null when finishedAt is absent or either timestamp fails to parse; toMinutes truncates, so 59
 * min 59 s gives 59.
 */
private fun minutes(w: GymApi.Workout): Long? = runCatching {
    val s = OffsetDateTime.parse(w.startedAt)
    val f = OffsetDateTime.parse(w.finishedAt ?: return@runCatching null)
    Duration.between(s, f).toMinutes()
}.getOrNull()

/**
 * Muscle name from the mobile_gymM* string resources; falls back to the key with its first letter capitalized.
 */
@Composable
internal fun muscleName(key: String): String {
    val ctx = LocalContext.current
    // "lower back" looks up mobile_gymMLowerBack; remember caches the reflective lookup per key,
    // and getIdentifier returns 0 when no such string exists.
    val id = remember(key) {
        ctx.resources.getIdentifier("mobile_gymM${key.split(' ').joinToString("") { it.replaceFirstChar(Char::uppercase) }}", "string", ctx.packageName)
    }
    return if (id != 0) stringResource(id) else key.replaceFirstChar { it.uppercase() }
}

/*
 * Composable helpers for the gym screens that turn server codes into localised text. reasonLine
 * and ruleLabel map string codes to string resources, and unknown codes fall through to a default.
 */

@Composable
/** Why the target moved, as a line of text and its colour; null when the target gives no reason. */
internal fun reasonLine(t: GymApi.Target?): Pair<String, Color>? {
    // A missing target or reason returns null, so no line is shown.
    val reason = t?.reason ?: return null
    // A missing n becomes an empty string that is still passed to the templates.
    val n = t.n?.let { kg(it.toDouble()) } ?: ""
    // Codes not listed here fall back to the neutral "same" text in the muted colour.
    return when (reason) {
        "up" -> stringResource(R.string.mobile_gymWhyUp, n) to C.green
        "up2" -> stringResource(R.string.mobile_gymWhyUpDouble, n) to C.green
        "reps_up" -> stringResource(R.string.mobile_gymWhyRepsUp) to C.green
        "range_top" -> stringResource(R.string.mobile_gymWhyRangeTop, n) to C.green
        "time_up" -> stringResource(R.string.mobile_gymWhyTimeUp, n) to C.green
        "hold" -> stringResource(R.string.mobile_gymWhyHold) to C.yellowText
        "deload" -> stringResource(R.string.mobile_gymWhyDeload, n) to C.redText
        "reset" -> stringResource(R.string.mobile_gymWhyReset) to C.redText
        else -> stringResource(R.string.mobile_gymWhySame) to C.muted
    }
}

@Composable
/** Display name of a progression rule; unknown rules read as linear. */
internal fun ruleLabel(rule: String): String = stringResource(
    when (rule) {
        "greyskull" -> R.string.mobile_gymRuleGreyskull
        "double" -> R.string.mobile_gymRuleDouble
        "none" -> R.string.mobile_gymRuleNone
        "time" -> R.string.mobile_gymRuleTime
        else -> R.string.mobile_gymRuleLinear
    }
)

/**
 * The pattern gives abbreviated weekday, day and abbreviated month in the device locale, for
 * example "Mon 3 Mar" in English.
 */
internal fun shortDate(d: LocalDate): String = d.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault()))
