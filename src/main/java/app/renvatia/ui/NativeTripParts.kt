/*
 * The small shared pieces of the trip plans: how dates, distances and durations read, each day's
 * accent colour, a plan's list status, the run bar over the map, the place search (by name on the
 * server, or typed coordinates), the previewed search hit with its add button, and the tool sheet
 * frame the plans list sits in.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.TripApi
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.fieldColors
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

/** Where a plan stands in the list. */
enum class TripListStatus { Upcoming, OnTrip, Past }

/** Each trip day's colour, counted from the trip's first day; one colour for the start and finish. */
object TripDayAccents {
    private val days = listOf(
        Color(0xFF1E88E5), Color(0xFF43A047), Color(0xFFFB8C00), Color(0xFF8E24AA),
        Color(0xFFE53935), Color(0xFF00897B), Color(0xFF6D4C41),
    )
    private val none = Color(0xFF9E9E9E)
    val endpoint = Color(0xFF37474F)

    /** The colour of [day] in a trip starting [startsOn]; grey for no day or one that doesn't parse. */
    fun forDate(day: String?, startsOn: String): Color = runCatching {
        val n = ChronoUnit.DAYS.between(LocalDate.parse(startsOn), LocalDate.parse(day)).toInt()
        days[Math.floorMod(n, days.size)]
    }.getOrDefault(none)
}

/** A day as the trip screens show it ("Sat 4 May"); no day reads as unassigned, a bad one as written. */
fun tripDate(ctx: Context, day: String?): String {
    if (day.isNullOrBlank() || day == "unassigned") return ctx.getString(R.string.trip_unassigned)
    return runCatching {
        LocalDate.parse(day).format(DateTimeFormatter.ofPattern("EEE d MMM", ctx.resources.configuration.locales[0]))
    }.getOrDefault(day)
}

/** A trip's dates, one day once. */
fun tripRange(ctx: Context, start: String, end: String): String =
    if (end.isBlank() || end == start) tripDate(ctx, start) else "${tripDate(ctx, start)} — ${tripDate(ctx, end)}"

/** [metres] in m below a kilometre, else km with one decimal; a dash when unknown. */
fun tripDistance(ctx: Context, metres: Double): String = when {
    !metres.isFinite() -> "—"
    metres < 1000 -> "${metres.toInt()} m"
    else -> String.format(ctx.resources.configuration.locales[0], "%.1f km", metres / 1000)
}

/** [seconds] in hours and minutes (rounded up to the minute); a dash when unknown. */
fun tripDuration(ctx: Context, seconds: Double): String {
    if (!seconds.isFinite()) return "—"
    val minutes = kotlin.math.ceil(seconds / 60).toInt()
    return listOfNotNull(
        (minutes / 60).takeIf { it > 0 }?.let { ctx.getString(R.string.trip_hours, it.toString()) },
        (minutes % 60).takeIf { it > 0 || minutes == 0 }?.let { ctx.getString(R.string.trip_minutes, it.toString()) },
    ).joinToString(" ")
}

/** True when [run] has ended without reaching [place], which was not skipped (the start is left, not reached). */
fun tripMissed(run: TripApi.Run?, place: TripApi.Stop): Boolean =
    run != null && !run.live && place.state != "skipped" && place.routeRole != "start" && place.id !in run.visits

/** A small rounded label (a list row's status). */
@Composable
fun PillChip(text: String) {
    Text(text, Modifier.background(C.raise, Radii.pill).padding(horizontal = S.sm, vertical = 2.dp), color = C.ink, style = Txt.xs)
}

/** A tool's sheet with a line under its title; [scroll] is the frame's own (SheetFrame scrolls). */
@Composable
fun ToolSheet(title: String, subtitle: String, onDismiss: () -> Unit, scroll: Boolean, content: @Composable ColumnScope.() -> Unit) =
    SheetFrame(title, onDismiss) {
        Text(subtitle, color = C.muted, style = Txt.xs)
        content()
    }

/** The social sites' marks: a plain placeholder shape (brand_mark), told apart by BrandMarks' colours. */
object BrandIcons {
    val facebook: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.brand_mark)
    val tiktok: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.brand_mark)
    val youtube: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.brand_mark)
    val instagram: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.brand_mark)
}

object BrandMarks {
    val facebook = Color(0xFF1877F2)
    val youtube = Color(0xFFFF0000)
    val instagram = Color(0xFFC13584)
}

/**
 * The live run over the map: start the trip when there are stops to reach, or, while it runs, its
 * distance so far, the timeline and the end (at the finish's arrival when it was reached).
 */
@Composable
fun NativeTripRunBar(
    view: TripApi.RunView?,
    actionable: Int,
    editable: Boolean,
    busy: Boolean,
    onRun: (String) -> Unit,
    modifier: Modifier,
    onTimeline: () -> Unit,
    finishedAt: String?,
) {
    val run = view?.run
    if (run == null && !(editable && actionable > 0)) return
    Surface(modifier.testTag("trip-run-bar"), shape = Radii.md, color = C.surface) {
        Row(Modifier.padding(S.sm), horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
            val ctx = LocalContext.current
            Text(
                when {
                    run == null -> stringResource(R.string.plans_nextStop)
                    run.live -> "${stringResource(R.string.plans_onTrip)} · ${tripDistance(ctx, run.km * 1000)}"
                    else -> "${stringResource(R.string.trip_tlEnded)} · ${tripDistance(ctx, run.km * 1000)}"
                },
                Modifier.weight(1f), color = C.ink, style = Txt.sm, fontWeight = FontWeight.SemiBold,
            )
            if (run != null) SmallButton(stringResource(R.string.trip_timeline), onTimeline)
            if (editable && (run == null || !run.live)) SmallButton(stringResource(R.string.trip_runStart), { onRun("start") }, selected = true, enabled = !busy)
            if (editable && run?.live == true) SmallButton(stringResource(R.string.trip_runEnd), { onRun(finishedAt?.let { "end:$it" } ?: "end") }, enabled = !busy)
        }
    }
}

/**
 * A place search: a name is looked up on the server near [near] (after a short pause in typing),
 * typed coordinates are a hit of their own. A picked hit goes to [onPick]; [results] shows under
 * the hits (the previewed one). [onMap] goes back to the map.
 */
@Composable
fun NativeTripSearch(
    near: TripApi.Coordinate?,
    onMap: () -> Unit,
    onPick: (TripApi.SearchResult) -> Unit,
    maxHeight: Dp = 220.dp,
    results: (@Composable () -> Unit)? = null,
    clearOnPick: Boolean = false,
) {
    val ctx = LocalContext.current
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<TripApi.SearchResult>>(emptyList()) }
    var failed by remember { mutableStateOf(false) }
    LaunchedEffect(query, near) {
        failed = false
        val q = query.trim()
        val point = TripApi.coordinates(q)
        hits = when {
            q.isEmpty() -> emptyList()
            point != null -> listOf(TripApi.SearchResult("", TripApi.coordinateName(point), "", point.lat, point.lng))
            TripApi.coordinatesInvalid(q) -> emptyList()
            else -> {
                delay(300)
                try { TripApi.search(ctx, q, near) } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    failed = true; emptyList()
                }
            }
        }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(S.xs)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                query, { query = it.take(120) }, Modifier.weight(1f).testTag("trip-search"), singleLine = true,
                placeholder = { Text(stringResource(R.string.plans_searchPlace)) }, colors = fieldColors(),
            )
            TripIcon(Ink.map, stringResource(R.string.trip_map), action = onMap)
        }
        if (failed) Text(stringResource(R.string.plans_searchError), color = C.redText, style = Txt.xs)
        else if (query.isNotBlank() && hits.isEmpty()) Text(stringResource(R.string.plans_searchEmpty), color = C.muted, style = Txt.xs)
        Column(Modifier.heightIn(max = maxHeight).verticalScroll(rememberScrollState())) {
            hits.forEach { hit ->
                ListRow(hit.name, subtitle = hit.address.ifBlank { null }, onClick = {
                    onPick(hit)
                    if (clearOnPick) { query = ""; hits = emptyList() }
                })
            }
        }
        results?.invoke()
    }
}

/** The search hit previewed on the map, and (on a plan one may edit) adding it after the selected stop. */
@Composable
internal fun MapPlaceResults(state: NativeTripState) {
    val hit = state.preview ?: return
    Row(Modifier.fillMaxWidth().padding(vertical = S.xs), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        Column(Modifier.weight(1f)) {
            Text(hit.name, color = C.ink, style = Txt.sm, fontWeight = FontWeight.SemiBold)
            if (hit.address.isNotBlank()) Text(hit.address, color = C.muted, style = Txt.xs)
        }
        if (state.editable) SmallButton(stringResource(R.string.plans_addPlace), {
            val after = state.selected ?: state.draft.ordered().lastOrNull { it.routeRole != "finish" }?.id
            if (after != null) state.insertAfter(after, hit) else {
                state.pending = TripApi.Coordinate(hit.lat, hit.lng)
                state.add("visit")
                state.editing?.let { id -> state.update(id) { it.copy(name = hit.name) } }
            }
            state.preview = null
        }, selected = true, enabled = !state.busy && state.draft.places.size < 50)
    }
}
