/*
 * The trip workspace's forms and hosts: the pages a plan opens on (TripPage), the inputs its forms
 * share (text, choice, date, time, coordinate, a stop's timing), a stop's number badge, navigation
 * and skip label, the stop editor sheet (NativeTripStopEditorBody), the notes panel that holds
 * each page (days, route, details, money, people, public link) and TripWorkspacePages, which lays
 * the map screen out (NativeTripLayoutContent) from the values NativeTripLayout keeps.
 */
package app.renvatia.ui

import android.graphics.PointF
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.map.MapStyles
import app.renvatia.net.TripApi
import app.renvatia.net.TripSchedule
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.fieldColors
import java.time.LocalDate

/** The pages of a plan's workspace; Map shows the map alone, the others open the notes panel over it. */
enum class TripPage { Map, Days, Route, Info, Costs, People, Public }

/** A text field of the trip forms, cut to [max] characters. */
@Composable
fun TripText(value: String, onChange: (String) -> Unit, label: String, enabled: Boolean = true, max: Int = 20000, minLines: Int = 1) {
    OutlinedTextField(
        value, { onChange(it.take(max)) }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) },
        singleLine = minLines == 1, minLines = minLines, colors = fieldColors(),
    )
}

/** A choice among [options] (key to label), shown by the label of [value]. */
@Composable
fun TripSelect(label: String, options: List<Pair<String, String>>, value: String, onChange: (String) -> Unit, enabled: Boolean = true) {
    var open by remember { mutableStateOf(false) }
    Box {
        Column(Modifier.fillMaxWidth().clickable(enabled) { open = true }.padding(vertical = S.xs)) {
            Text(label, color = C.muted, style = Txt.xs)
            Text(options.firstOrNull { it.first == value }?.second ?: value, color = if (enabled) C.ink else C.muted, style = Txt.sm)
        }
        DropdownMenu(open, { open = false }, containerColor = C.surface) {
            options.forEach { (key, text) ->
                DropdownMenuItem(text = { Text(text, color = C.ink) }, onClick = { open = false; onChange(key) })
            }
        }
    }
}

/**
 * A day typed as yyyy-MM-dd, handed on once it reads as a day within [floor]..[ceil]. Emptied it
 * clears the day, except a [secondary] one (a trip's own dates), which can't be cleared.
 */
@Composable
fun TripDateInput(
    value: String?, onChange: (String?) -> Unit, label: String, enabled: Boolean,
    secondary: Boolean = false, floor: String? = null, ceil: String? = null,
) {
    var text by remember(value) { mutableStateOf(value.orEmpty()) }
    val day = runCatching { LocalDate.parse(text.trim()).toString() }.getOrNull()
    val fits = day != null && (floor.isNullOrEmpty() || day >= floor) && (ceil.isNullOrEmpty() || day <= ceil)
    OutlinedTextField(
        text, { t ->
            text = t
            val d = runCatching { LocalDate.parse(t.trim()).toString() }.getOrNull()
            if (t.isBlank() && !secondary) onChange(null)
            else if (d != null && (floor.isNullOrEmpty() || d >= floor) && (ceil.isNullOrEmpty() || d <= ceil)) onChange(d)
        },
        Modifier.fillMaxWidth(), enabled = enabled, singleLine = true, label = { Text(label) },
        isError = text.isNotBlank() && !fits, colors = fieldColors(),
    )
}

/** A time typed as HH:mm, handed on once valid; emptied it clears the time unless [secondary]. */
@Composable
fun TripTimeInput(value: String?, onChange: (String?) -> Unit, label: String, enabled: Boolean, secondary: Boolean = false) {
    var text by remember(value) { mutableStateOf(value.orEmpty()) }
    OutlinedTextField(
        text, { t ->
            text = t
            if (t.isBlank() && !secondary) onChange(null) else if (TripSchedule.validTime(t.trim())) onChange(t.trim())
        },
        Modifier.fillMaxWidth(), enabled = enabled, singleLine = true, label = { Text(label) },
        isError = text.isNotBlank() && !TripSchedule.validTime(text.trim()), colors = fieldColors(),
    )
}

/** A latitude or longitude within ±[limit]; emptied it clears the value. */
@Composable
fun TripCoordinate(value: Double?, label: String, limit: Double, enabled: Boolean, tag: String, onChange: (Double?) -> Unit) {
    var text by remember(value) { mutableStateOf(value?.toString().orEmpty()) }
    OutlinedTextField(
        text, { t ->
            text = t
            val v = t.trim().toDoubleOrNull()
            if (t.isBlank()) onChange(null) else if (v != null && v.isFinite() && kotlin.math.abs(v) <= limit) onChange(v)
        },
        Modifier.fillMaxWidth().testTag(tag), enabled = enabled, singleLine = true, label = { Text(label) }, colors = fieldColors(),
    )
}

/**
 * A stop's arrival, departure and time spent there (the start has no arrival, the finish no
 * departure), with what the schedule works out for it; edits go through state.updateTiming.
 */
@Composable
fun TripTimingFields(state: NativeTripState, p: TripApi.Stop, tp: TripApi.Stop?, sc: TripSchedule.Stop?, edit: Boolean) {
    if (p.routeRole != "start") TripTimeInput(p.arrivalTime, { v ->
        state.updateTiming(p.id, setOf("arrivalTime")) { it.copy(arrivalTime = v) }
    }, stringResource(R.string.trip_summaryArrive), edit)
    if (p.routeRole != "finish") TripTimeInput(p.departureTime, { v ->
        state.updateTiming(p.id, setOf("departureTime")) { it.copy(departureTime = v) }
    }, stringResource(R.string.trip_summaryDepart), edit)
    if (!p.endpoint) TripText((tp ?: p).durationMinutes?.toString().orEmpty(), { v ->
        v.toIntOrNull()?.let { m -> state.updateTiming(p.id, setOf("durationMinutes")) { it.withDuration(m, "manual") } }
    }, stringResource(R.string.trip_summaryVisitTime), edit, max = 6)
    val times = listOfNotNull(sc?.arrival?.time, sc?.departure?.time)
    if (times.isNotEmpty()) Text(times.joinToString(" – "), Modifier.testTag("trip-stop-times"),
        color = if (sc?.conflict == true) C.redText else C.muted, style = Txt.xs)
}

/** A stop's number in its day's colour, ringed with the colour of the day it is left on when that differs. */
@Composable
fun TripNumberBadge(stop: TripApi.Stop, startsOn: String, leave: String?, size: Dp, color: String?) {
    val fill = if (stop.endpoint) TripDayAccents.endpoint else TripDayAccents.forDate(color, startsOn)
    val ring = if (leave != null && leave != color) TripDayAccents.forDate(leave, startsOn) else fill
    Box(
        Modifier.size(size).background(ring, Radii.pill).padding(3.dp).background(if (stop.state == "skipped") C.muted else fill, Radii.pill),
        contentAlignment = Alignment.Center,
    ) { Text(stop.sequence.toString(), color = C.onBlue, style = Txt.label, fontWeight = FontWeight.Bold) }
}

/** Directions to a located stop in the maps app; [compact] shows the icon alone. */
@Composable
fun TripNavigation(stop: TripApi.Stop, compact: Boolean = false) {
    val ctx = LocalContext.current
    val go = { NavigateTo.open(ctx, stop.lat!!, stop.lng!!, stop.name) }
    if (compact) TripIcon(Ink.route, stringResource(R.string.plans_navigate) + ": " + stop.name, action = go)
    else SmallButton(stringResource(R.string.plans_navigate), go, icon = Ink.route)
}

@Composable
fun TripSkipLabel(skipped: Boolean) = Text(stringResource(if (skipped) R.string.trip_unskip else R.string.trip_skip), style = Txt.xs)

/** The label of a place type (TripCategories.keys). */
fun tripCategoryLabel(key: String): Int = when (key) {
    "cafe" -> R.string.mobile_navCatCoffee
    "meal" -> R.string.mobile_navCatFood
    "shop" -> R.string.mobile_navCatShop
    "fuel" -> R.string.mobile_navCatFuel
    "parking" -> R.string.mobile_navCatParking
    "stay" -> R.string.plans_stay
    else -> R.string.plans_visit
}

/** One stop's editor in a sheet (NativeTripStopEditorBody), and the confirmation that removes it. */
@Composable
internal fun NativeTripStopEditor(state: NativeTripState, stop: TripApi.Stop, onMoney: (String) -> Unit, onClose: () -> Unit) {
    val more = remember(stop.id) { mutableStateOf(false) }
    val confirm = remember(stop.id) { mutableStateOf(false) }
    SheetFrame(stop.name.ifBlank { stringResource(R.string.trip_editStop) }, onClose) {
        with(NativeTripStopEditorBody(state, state.editable, stop, state.timedPlace(stop.id), state.schedule[stop.id], more, confirm, onMoney)) { invoke() }
    }
    if (confirm.value) ConfirmDialog(stringResource(R.string.common_delete), stop.name, stringResource(R.string.common_delete), true, {
        confirm.value = false
        state.editing = null
        state.change(state.draft.copy(places = state.draft.places.filter { it.id != stop.id }))
    }) { confirm.value = false }
}

/**
 * The notes panel of the workspace: the move or new-place prompt, then the open page. On phones it
 * is a sheet whose handle folds it open or shut ([onToggle]) and drags its height ([onDrag] with
 * pixel deltas, [onRelease] when let go).
 */
@Composable
fun TripInlinePanel(
    state: NativeTripState,
    onReload: () -> Unit,
    onDelete: () -> Unit,
    onMoney: (String, String?) -> Unit,
    modifier: Modifier,
    open: Boolean = true,
    onToggle: () -> Unit = {},
    onDrag: (Float) -> Unit = {},
    onRelease: () -> Unit = {},
) {
    Surface(modifier.testTag("trip-panel"), shape = Radii.md, color = C.bg, border = BorderStroke(1.dp, C.border)) {
        Column {
            Box(
                Modifier.fillMaxWidth().height(24.dp).clickable(onClick = onToggle)
                    .draggable(rememberDraggableState { onDrag(it) }, Orientation.Vertical, onDragStopped = { onRelease() }),
                contentAlignment = Alignment.Center,
            ) { Box(Modifier.size(36.dp, 4.dp).background(if (open) C.blue else C.border, Radii.pill)) }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(S.sm), verticalArrangement = Arrangement.spacedBy(S.sm)) {
                if (state.moving != null) PanelHeader(state)
                if (state.pending != null) DraftActions(state)
                when (state.page) {
                    TripPage.Days -> TripDaysPage(state)
                    TripPage.Route -> TripRoutePage(state)
                    TripPage.Info -> TripInfoPage(state, onReload, onDelete)
                    TripPage.Costs -> TripMoneyPanel(state, onMoney)
                    TripPage.People -> TripPeoplePanel(state)
                    TripPage.Public -> TripPublicPanel(state)
                    TripPage.Map -> Unit
                }
            }
        }
    }
}

/** The stops of the chosen day (all, when none is), each with its actions, under the days' legend. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TripDaysPage(state: NativeTripState) {
    val ctx = LocalContext.current
    TripMapLegendLambda(state.draft.days(), state, ctx)()
    if (state.visible.isEmpty()) Text(stringResource(R.string.plans_noSteps), color = C.muted, style = Txt.sm)
    state.visible.forEach { stop ->
        Column(Modifier.testTag("trip-stop-${stop.sequence}")) {
            StopRow(stop, state)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(S.xs)) { TripDayStopRow(stop, state, stop.state == "skipped", ctx) }
        }
    }
}

/** The route by the chosen profile: its totals (or calculate), and a card for each leg. */
@Composable
private fun TripRoutePage(state: NativeTripState) {
    val ctx = LocalContext.current
    Row(horizontalArrangement = Arrangement.spacedBy(S.xs)) {
        listOf("driving" to R.string.mobile_gpActDriving, "walking" to R.string.mobile_gpActWalking, "cycling" to R.string.mobile_gpActCycling)
            .forEach { (key, label) -> Chip(stringResource(label), state.profile == key) { state.chooseProfile(key) } }
    }
    if (state.routing) LinearProgressIndicator(Modifier.fillMaxWidth(), color = C.blue)
    val route = state.route
    if (route != null) Text("${tripDistance(ctx, route.distance)} · ${tripDuration(ctx, route.duration)}", Modifier.testTag("trip-route-total"),
        color = C.ink, style = Txt.label)
    else SmallButton(stringResource(R.string.trip_calculate), { state.calculate() }, enabled = !state.dirty && !state.routing)
    if (state.dirty) Text(stringResource(R.string.trip_saveRoute), color = C.muted, style = Txt.xs)
    state.places.forEach { p -> tripLegOf(state, p.id, route)?.let { TripLegCard(state, it) } }
}

/** The plan's figures, its name, dates, times and notes, what was changed (with undo), reload and delete. */
@Composable
private fun TripInfoPage(state: NativeTripState, onReload: () -> Unit, onDelete: () -> Unit) {
    val ctx = LocalContext.current
    val d = state.draft
    TripSummaryCard(state)
    TripText(d.title, { state.change(state.draft.copy(title = it)) }, stringResource(R.string.field_title), state.editable, max = 200)
    TripDateInput(d.startsOn, { v -> v?.let { state.tripDate("startsOn", it) } }, stringResource(R.string.plans_startsOn), state.editable, true)
    TripDateInput(d.dueOn, { v -> v?.let { state.tripDate("dueOn", it) } }, stringResource(R.string.plans_endsOn), state.editable, true, floor = d.startsOn)
    TripTimeInput(d.startTime, { state.tripTime("startTime", it) }, stringResource(R.string.plans_startTime), state.editable)
    TripTimeInput(d.endTime, { state.tripTime("endTime", it) }, stringResource(R.string.plans_endTime), state.editable)
    TripText(d.body, { state.change(state.draft.copy(body = it)) }, stringResource(R.string.plans_itinerary), state.editable, minLines = 3)
    state.workspace?.history.orEmpty().forEach { h ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
            Text("${tripDate(ctx, h.at.take(10))} · @${h.actor} · ${h.action}", Modifier.weight(1f), color = C.muted, style = Txt.xs)
            if (h.undo && state.editable) SmallButton(stringResource(R.string.trip_undo), {
                state.mutate({ TripApi.undo(ctx, state.initial.id, h.id) }) { state.refresh() }
            }, enabled = !state.busy && !state.dirty)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        SmallButton(stringResource(R.string.trip_reload), onReload)
        if (state.isOwner) DangerButton(stringResource(R.string.common_delete), onDelete, enabled = !state.busy)
    }
}

/** Two stops in a row of the route and the road leg between them, if any. */
data class TripLegView(val a: TripApi.Stop, val b: TripApi.Stop, val leg: TripApi.Leg?)

/** One leg of the route in the leg dialog: its card when both ends are located, else its figures. */
@Composable
fun TripLegDetails(state: NativeTripState, leg: TripApi.Leg) {
    val a = state.places.firstOrNull { it.id == leg.from }
    val b = state.places.firstOrNull { it.id == leg.to }
    if (a != null && b != null && a.located && b.located) TripLegCard(state, TripLegView(a, b, leg))
    else Text("${tripDistance(LocalContext.current, leg.distance)} · ${tripDuration(LocalContext.current, leg.duration)}", color = C.ink, style = Txt.label)
}

/** A MutableState over a value kept by the caller: reads give [value], writes go to [set]. */
private fun <T> held(value: T, set: (T) -> Unit): MutableState<T> = object : MutableState<T> {
    override var value: T
        get() = value
        set(v) = set(v)
    override fun component1() = value
    override fun component2() = set
}

/** A MutableIntState over a value kept by the caller: reads give [value], writes go to [set]. */
private fun heldInt(value: Int, set: (Int) -> Unit): MutableIntState = object : MutableIntState {
    override var intValue: Int
        get() = value
        set(v) = set(v)
    override fun component1() = value
    override fun component2() = set
}

/**
 * The map screen of a plan (NativeTripLayoutContent) laid out from the values NativeTripLayout
 * keeps: the map's size and look, the map centre ([picked]) and the selected pin's place on screen
 * ([pickedAt]), with the route summary and [overlay] over it.
 */
@Composable
fun TripWorkspacePages(
    state: NativeTripState,
    density: Density,
    maxHeight: Dp,
    mapSize: IntSize,
    onMapSize: (IntSize) -> Unit,
    mapKind: MapStyles.Kind,
    onMapKind: (MapStyles.Kind) -> Unit,
    sheetHeight: Int,
    onSheetHeight: (Int) -> Unit,
    picked: TripApi.Coordinate?,
    onPicked: (TripApi.Coordinate?) -> Unit,
    pickedAt: PointF?,
    onPickedAt: (PointF?) -> Unit,
    menuOpen: Boolean,
    onMenuOpen: (Boolean) -> Unit,
    onRouteLeg: (Int?) -> Unit,
    onReload: () -> Unit,
    onDelete: () -> Unit,
    onMoney: (String, TripApi.Stop?) -> Unit,
    overlay: (@Composable BoxScope.() -> Unit)?,
    run: TripApi.RunView?,
    runBusy: Boolean,
    onRunAction: (String) -> Unit,
    onMovePin: (TripApi.Move, Boolean) -> Unit,
    declined: Set<String>,
    summary: @Composable () -> Unit,
    legend: @Composable (Modifier) -> Unit,
) {
    val dock = heldInt(sheetHeight, onSheetHeight)
    val failed = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth().height(maxHeight)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            NativeTripLayoutContent(
                density, state, onReload, onDelete,
                { kind, id -> onMoney(kind, id?.let { i -> state.places.firstOrNull { it.id == i } }) },
                held(mapSize, onMapSize), null, run, runBusy, onRunAction, held(mapKind, onMapKind), dock,
                held(0) { onRouteLeg(it) }, held(picked, onPicked), held(pickedAt, onPickedAt), failed, onMovePin, declined,
            )
        }
        Box(Modifier.align(Alignment.BottomStart).padding(start = S.sm, bottom = (dock.intValue + 8).dp)
            .background(C.surface, Radii.md)) { summary() }
        overlay?.invoke(this)
    }
}
