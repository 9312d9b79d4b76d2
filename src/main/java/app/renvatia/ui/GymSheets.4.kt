/*
 * Builds the gym home screen: one effect loads the day, plan, workout history and body weights
 * through GymApi into remembered state, and the layout reads that state. The effect reruns when
 * refresh grows after a weigh-in is saved, or when the shared data version changes. The week strip
 * merges per-date moves, the weekday plan and finished workouts. The weight card derives its trend
 * and colour from the first, last and target values. Two flags open the weigh and routine dialogs,
 * whose callbacks either bump refresh or hand navigation to the caller.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SectionCard
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs

// GymHome loads the gym day, plan, recent workouts and body weights, then lays out today's card,
// the week plan, the weight card, recent workouts, and the weigh and routine dialogs.
@Composable
fun GymHome(todayDate: LocalDate, onOpenDay: (String) -> Unit, onStart: () -> Unit, onLog: (String, String) -> Unit, onPick: () -> Unit = {}) {
    val context = LocalContext.current
    rememberCoroutineScope()
    var day by remember { mutableStateOf<GymApi.Day?>(null) }
    var plan by remember { mutableStateOf<GymApi.Plan?>(null) }
    var recent by remember { mutableStateOf(listOf<GymApi.Workout>()) }
    // Holds the weight series paired with an optional target, and stays null until a load
    // succeeds, which keeps the weight card hidden.
    var weights by remember { mutableStateOf<Pair<List<GymApi.Weight>, Double?>?>(null) }
    // Only the day() call writes this; the other loads fail silently and keep their earlier
    // values.
    var error by remember { mutableStateOf<String?>(null) }
    var showWeigh by remember { mutableStateOf(false) }
    var showRoutine by remember { mutableStateOf(false) }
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
        try { day = GymApi.day(context, todayDate.toString()) } catch (e: CancellationException) { throw e } catch (e: Throwable) { error = e.message }
        try { plan = GymApi.plan(context) } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
        // history returns a pair, and only its first part is kept as the recent workouts.
        try { recent = GymApi.history(context).first } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
        try { weights = GymApi.bodyweight(context) } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
    }
    error?.let { Banner(it, BannerTone.Danger) }
    SectionCard(title = stringResource(R.string.common_today)) {
        TodayCard(day, plan, onStart, onPick, onLog, onOpenDay, { showRoutine = true })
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
        SectionCard(title = stringResource(R.string.mobile_gymBodyweight), trailing = { WeighAction { showWeigh = true } }) {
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
    // Passes the current target, if loaded, to the dialog; a save bumps refresh so the card
    // reloads.
    if (showWeigh) WeighDialog(todayDate, weights?.second, onDismiss = { showWeigh = false }, onSaved = { refresh++ })
    if (showRoutine) {
        RoutineChoice(
            plan?.routines.orEmpty(),
            stringResource(R.string.mobile_gymChooseRoutine),
            onDismiss = { showRoutine = false },
            freeLabel = stringResource(R.string.mobile_gymFree),
            onPick = { routineId, free ->
                showRoutine = false
                if (free || plan == null) onStart() else onOpenDay(routineId)
            },
        )
    }
}
