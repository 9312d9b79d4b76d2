/*
 * Builds the travel-costs UI: a full-window list of vehicles with cost figures, a per-vehicle
 * detail window with a monthly spend chart and an odometer history, and bottom sheets for adding
 * an odometer reading, editing a logged entry and creating or editing a vehicle. Each window keeps
 * a `version` counter. Every sheet's onSaved callback bumps it, and that restarts the
 * LaunchedEffect which refetches from VehicleApi, so new data shows without manual reloading.
 * Fetch and save failures rethrow CancellationException so that leaving composition just cancels
 * the work. Other failures become an error state or message. The private helpers at the end turn
 * doubles and wire codes into display strings.
 */
package app.renvatia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.renvatia.core.design.R
import app.renvatia.net.VehicleApi
import app.renvatia.ui.kit.SecondaryButton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Travel costs: cost per km, fuel economy and monthly spend per vehicle.
 */

// ── full screen ─────────────────────────────────────────────────────────────

@Composable
fun TravelCostsScreen(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the first fetch has not finished. A later failed refetch leaves the old value
    // here, but the error check in the body wins over it.
    var overview by remember { mutableStateOf<VehicleApi.Overview?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by every successful save or by closing the detail window. It is a LaunchedEffect key,
    // so each bump triggers a new fetch.
    var version by remember { mutableIntStateOf(0) }
    // Id of the vehicle whose detail window is open; null keeps it closed.
    var openId by remember { mutableStateOf<String?>(null) }
    var showForm by remember { mutableStateOf(false) }
    // The vehicle whose odometer sheet is showing; setting it back to null closes the sheet.
    var odoFor by remember { mutableStateOf<VehicleApi.Vehicle?>(null) }

    // Restarts whenever version or DataVersionGps.dataVersion() changes, cancelling any fetch
    // still running. CancellationException is rethrown so a cancelled fetch is not recorded as an
    // error. A success clears the error, so the list comes back after a failure.
    LaunchedEffect(version, DataVersionGps.dataVersion()) {
        runCatching { VehicleApi.overview(ctx) }
            .onSuccess { overview = it; error = null }
            .onFailure { if (it is CancellationException) throw it; error = it.message }
    }

    // usePlatformDefaultWidth = false lets the Scaffold fill the whole window instead of the
    // narrow default dialog width. Back or an outside tap calls onClose.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            modifier = Modifier.fillMaxSize().background(C.bg).testTag("travel-costs"),
            containerColor = C.bg,
            contentColor = C.ink,
            topBar = {
                TopBar(
                    eyebrow = stringResource(R.string.settings_travelCosts),
                    title = stringResource(R.string.mobile_trvHeadline),
                    onClose = onClose,
                    actions = {
                        ScreenTextAction(stringResource(R.string.mobile_trvOdoAdd),
                            onClick = { showForm = true },
                            modifier = Modifier.testTag("trv-add"))
                    },
                )
            },
        ) { pad ->
            when {
                // The error is checked before the data, so a failure always shows the fixed
                // load-failed text and never the exception message held in error.
                error != null -> ScreenEmpty(ctx.getString(R.string.mobile_loadFailed))
                overview == null -> ScreenLoading()
                else -> {
                    // A delegated var cannot be smart-cast, so !! is used here. The branch above
                    // has already handled null.
                    val ov = overview!!
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(pad).testTag("trv-list"),
                        contentPadding = PaddingValues(S.md),
                        verticalArrangement = Arrangement.spacedBy(S.sm),
                    ) {
                        // The empty message is an extra list item. The fuel note caption below is
                        // still appended after it.
                        if (ov.vehicles.isEmpty()) item {
                            ScreenEmpty(ctx.getString(R.string.mobile_trvEmpty), modifier = Modifier.testTag("trv-empty"))
                        }
                        // Keying by id keeps each card's composition tied to its vehicle when a
                        // refetch reorders or removes vehicles.
                        items(ov.vehicles, key = { it.id }) { v ->
                            VehicleCard(
                                v = v,
                                onClick = { openId = v.id },
                                onUpdate = { odoFor = v },
                            )
                        }
                        item {
                            ScreenCardCaption(stringResource(R.string.mobile_trvFuelNote))
                        }
                    }
                }
            }
        }
        // Passing a null vehicle puts the form in create mode. A successful save closes it and
        // bumps version so the new vehicle appears in the list.
        if (showForm) VehicleForm(
            vehicle = null,
            onDismiss = { showForm = false },
            onSaved = { showForm = false; version++ },
        )
        // The sheet receives the vehicle's current km as a hint, and a successful save triggers a
        // refetch.
        odoFor?.let {
            OdometerSheet(
                vehicleId = it.id,
                name = it.name,
                current = it.km,
                onDismiss = { odoFor = null },
                onSaved = { odoFor = null; version++ },
            )
        }
        openId?.let {
            // Closing always bumps version, even if nothing was changed. Edits made inside the
            // detail window then reach the overview figures.
            VehicleDetailScreen(vehicleId = it, onClose = { openId = null; version++ })
        }
    }
}

/**
 * Renders one vehicle: a header with a photo or glyph, the name, a kind/grade/fills line and
 * km-per-litre; then three cost figures, an optional meta line, an optional service line and an
 * optional update button.
 */
@Composable
fun VehicleCard(
    v: VehicleApi.Vehicle,
    onClick: () -> Unit,
    onUpdate: (() -> Unit)? = null,
) {
    // The whole card is one click target. The update button inside handles its own clicks.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(C.surface, Radii.lg)
            .border(1.dp, C.border, Radii.lg)
            .clickable(onClick = onClick)
            .padding(S.md),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
            // Photo thumbnail, kind glyph otherwise.
            Box(
                modifier = Modifier.size(44.dp).clip(Radii.md).background(C.hover),
                contentAlignment = Alignment.Center,
            ) {
                // A photo URL takes priority. The kind glyph is used only when the vehicle has no
                // image.
                if (v.imageUrl != null) {
                    RemoteThumb(v.imageUrl, Modifier.size(44.dp))
                } else {
                    MonoIcon(kindIcon(v.kind), size = 22.dp)
                }
            }
            // Weight 1 gives the name column all leftover width, which pushes the km-per-litre
            // column to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    v.name,
                    style = Txt.md, fontWeight = FontWeight.SemiBold,
                    color = if (v.archived) C.muted else C.ink,
                )
                // The three parts are joined with " · " separators.
                Text(
                    arrayOf(
                        kindName(v.kind),
                        gradeName(v.fuelGrade),
                        stringResource(R.string.mobile_trvFills, v.fills.toString()),
                    ).filterNotNull().joinToString(" · "),
                    style = Txt.xs, color = C.muted,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // dec prints one decimal place, or "—" when the economy is unknown. The colour
                // also changes so an unknown value looks subdued.
                Text(
                    dec(v.kmPerL),
                    style = Txt.h2, color = if (v.kmPerL != null) C.green else C.muted,
                )
                Text(stringResource(R.string.mobile_trvKmPerL), style = Txt.xs, color = C.muted)
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(S.md)) {
            // Three equal-weight columns. The per-km figures show two decimals, while the monthly
            // amount is rounded to whole baht by baht().
            Figure(dec(v.bahtPerKm, 2), stringResource(R.string.mobile_trvBahtPerKm), Modifier.weight(1f))
            Figure(dec(v.costPerKm, 2), stringResource(R.string.mobile_trvCostPerKm), Modifier.weight(1f))
            Figure(baht(v.monthBaht), stringResource(R.string.mobile_trvThisMonth), Modifier.weight(1f))
        }
        // Shown only when km is positive. "%,.0f" rounds and groups digits by the default locale:
        // 12345.6 gives "12,346 km" in an English locale. The source label is appended only when
        // sourceName recognises the code.
        val km = v.km.takeIf { it > 0.0 }
            ?.let { "%,.0f km".format(it) + (sourceName(v.kmSource)?.let { s -> " · $s" } ?: "") }
        // The last fill day is inserted into the string resource exactly as the API sends it.
        val last = v.lastFillDay?.let { stringResource(R.string.mobile_trvLastFill, it) }
        // An odometer reading of zero or below is treated as absent.
        val odo = v.odometerNow?.takeIf { it > 0.0 }
            ?.let { stringResource(R.string.mobile_trvOdoNow, "%,.0f".format(it)) }
        // Only the parts that exist are joined. When none exist, no meta line is drawn at all.
        val meta = arrayOf(km, last, odo).filterNotNull()
        if (meta.isNotEmpty()) Text(meta.joinToString(" · "), style = Txt.xs, color = C.muted)
        // Status is overdue when dueInKm is zero or below. It is a warning when the remaining
        // distance is within 10% of the interval: with everyKm 3000, a dueInKm of 250 warns (250 ≤
        // 300) but 400 does not. The lastDay string is expected as year-month-day with two-digit
        // parts. substring(8) takes the day and substring(5, 7) the month, giving day/month, and a
        // string shorter than eight characters would throw.
        v.service?.let { s ->
            val over = s.dueInKm <= 0.0
            val warn = !over && s.dueInKm <= s.everyKm * 0.1
            val text = (if (over) "🔧 ${stringResource(R.string.mobile_trvServiceDue)} · " else "🔧 ") +
                stringResource(R.string.mobile_trvServiceStatus,
                    s.lastDay.substring(8) + "/" + s.lastDay.substring(5, 7),
                    "%,.0f".format(s.kmSince), "%,.0f".format(s.everyKm))
            Text(text, style = Txt.xs,
                color = when {
                    over -> C.redText
                    warn -> C.meaning(C.warning)
                    else -> C.muted
                })
        }
        // The button only appears when a callback is given. TravelCostsScreen always passes one.
        if (onUpdate != null) {
            SecondaryButton(
                stringResource(R.string.mobile_trvOdoUpdate),
                onUpdate,
                modifier = Modifier.testTag("odo-update-${v.id}"),
            )
        }
    }
}

/**
 * The value sits above a single-line label that is cut with an ellipsis. Three figures sharing a
 * row then keep the same height even with long translations.
 */
@Composable
private fun Figure(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(value, style = Txt.mono, color = C.ink)
        Text(label, style = Txt.xs, color = C.muted, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

// ── Vehicle screen: cost per km + where the money goes ──────────────────────

@Composable
private fun VehicleDetailScreen(vehicleId: String, onClose: () -> Unit) {
    // Shows one vehicle's cost figures, a monthly spend chart with a row per month, and its
    // odometer and fill history. It refetches through its own version counter, just like the list
    // screen.
    val ctx = LocalContext.current
    var detail by remember { mutableStateOf<VehicleApi.Detail?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var version by remember { mutableIntStateOf(0) }
    var showForm by remember { mutableStateOf(false) }
    // The history entry whose edit sheet is open; null keeps it closed.
    var editEntry by remember { mutableStateOf<VehicleApi.Entry?>(null) }
    // Non-archived vehicles offered as targets when an entry is reassigned. It stays at its
    // previous value if the overview fetch fails.
    var others by remember { mutableStateOf<List<VehicleApi.Vehicle>>(emptyList()) }
    var showOdo by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The two fetches run one after the other in the same effect. A failed detail fetch still sets
    // error and then moves on to the overview fetch. A failed overview fetch is ignored apart from
    // cancellation, so the entry sheet just keeps the previous vehicle list.
    LaunchedEffect(version, DataVersionGps.dataVersion()) {
        runCatching { VehicleApi.detail(ctx, vehicleId) }
            .onSuccess { detail = it; error = null }
            .onFailure { if (it is CancellationException) throw it; error = it.message }
        // Vehicles an entry can be moved to: every one that is not archived.
        runCatching { VehicleApi.overview(ctx) }
            .onSuccess { ov -> others = ov.vehicles.filter { !it.archived } }
            .onFailure { if (it is CancellationException) throw it }
    }

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // One refresh action shared by all three sheets, so any successful save reloads the detail
        // data and the vehicle list together.
        val refresh = { version++ }
        Scaffold(
            modifier = Modifier.fillMaxSize().background(C.bg).testTag("travel-costs-vehicle"),
            containerColor = C.bg,
            contentColor = C.ink,
            topBar = {
                TopBar(
                    eyebrow = stringResource(R.string.settings_travelCosts),
                    title = detail?.vehicle?.name ?: stringResource(R.string.mobile_trvHeadline),
                    onClose = onClose,
                    actions = {
                        ScreenTextAction(stringResource(R.string.mobile_trvOdoUpdate),
                            onClick = { showOdo = true },
                            modifier = Modifier.testTag("trv-odo"))
                        ScreenTextAction(stringResource(R.string.mobile_editCta),
                            onClick = { showForm = true },
                            modifier = Modifier.testTag("trv-vedit"))
                    },
                )
            },
        ) { pad ->
            val d = detail
            when {
                // As on the list screen, an error hides any data loaded earlier.
                error != null -> ScreenEmpty(ctx.getString(R.string.mobile_loadFailed))
                d == null -> ScreenLoading()
                else -> {
                    val v = d.vehicle
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(pad).testTag("trv-detail"),
                        contentPadding = PaddingValues(S.md),
                        verticalArrangement = Arrangement.spacedBy(S.sm),
                    ) {
                        item {
                            ScreenCard(modifier = Modifier.fillMaxWidth()) {
                                Row(horizontalArrangement = Arrangement.spacedBy(S.md)) {
                                    Figure(dec(v.costPerKm, 2), stringResource(R.string.mobile_trvCostPerKm), Modifier.weight(1f))
                                    Figure(dec(v.kmPerL), stringResource(R.string.mobile_trvKmPerL), Modifier.weight(1f))
                                    Figure(dec(v.bahtPerKm, 2), stringResource(R.string.mobile_trvBahtPerKm), Modifier.weight(1f))
                                }
                            }
                        }
                        // The chart is skipped when there are no months. MonthBars calls maxOf and
                        // last(), and both throw on an empty list.
                        if (d.months.isNotEmpty()) item {
                            ScreenCard(modifier = Modifier.fillMaxWidth()) {
                                Text(
                                    stringResource(R.string.mobile_trvWhere), style = Txt.md,
                                    fontWeight = FontWeight.SemiBold, color = C.ink,
                                    modifier = Modifier.padding(top = 2.dp),
                                )
                                MonthBars(d.months)
                            }
                        }
                        // Month strings serve as lazy-list keys, so each month may appear only
                        // once in d.months.
                        items(d.months, key = { it.month }) { month ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(C.surface, Radii.md)
                                    .border(1.dp, C.border, Radii.md)
                                    .padding(S.md),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(month.month, style = Txt.sm, color = C.ink)
                                    ScreenMeta("${"%,.0f".format(month.km)} km")
                                }
                                // The row total is the sum of the same three parts that the chart
                                // stacks.
                                Text(baht(month.fuel + month.service + month.wash), style = Txt.mono, color = C.ink)
                            }
                        }
                        item {
                            ScreenCard(modifier = Modifier.fillMaxWidth()) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        stringResource(R.string.mobile_trvOdoHistory), modifier = Modifier.weight(1f),
                                        style = Txt.md, fontWeight = FontWeight.SemiBold, color = C.ink,
                                    )
                                    // Opens the same odometer sheet as the top-bar action.
                                    Text("+", style = Txt.h2, color = C.ink,
                                        modifier = Modifier.clickable { showOdo = true }
                                            .testTag("trv-odo-add").padding(horizontal = 6.dp))
                                }
                                if (d.entries.isEmpty()) ScreenMeta(
                                    stringResource(R.string.mobile_trvOdoEmpty),
                                    Modifier.testTag("trv-odo-empty"),
                                )
                                // History rows are composed eagerly inside one lazy item, so every
                                // entry is built at once however long the list is. Tapping a row
                                // opens it in the entry sheet.
                                d.entries.forEach { entry ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable { editEntry = entry }
                                            .padding(vertical = 3.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // Example: an entry with odometer 15234.0, litres 4.5 and
                                        // full set shows its day, then "15,234 km  4.5 L ✓". A
                                        // missing odometer shows "—", a partial fill shows "◌",
                                        // and the litres part is dropped when litres is null.
                                        Text(
                                            buildString {
                                                append(entry.day); append("  ")
                                                append(entry.odometer?.let { "%,.0f km".format(it) } ?: "—")
                                                if (entry.litres != null) {
                                                    append("  ")
                                                    append(entry.litres.toString())
                                                    append(" L ").append(if (entry.full) "✓" else "◌")
                                                }
                                            },
                                            modifier = Modifier.weight(1f), style = Txt.sm, color = C.ink,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The edit form opens only after the detail has loaded, because it is prefilled from the
        // loaded vehicle.
        if (showForm) detail?.let {
            VehicleForm(vehicle = it.vehicle, onDismiss = { showForm = false }, onSaved = { showForm = false; refresh() })
        }
        if (showOdo) detail?.let {
            OdometerSheet(vehicleId = it.vehicle.id, name = it.vehicle.name,
                current = it.vehicle.km, onDismiss = { showOdo = false },
                onSaved = { showOdo = false; refresh() })
        }
        // The sheet starts with this screen's vehicle as the selected target and can move the
        // entry to any vehicle in others.
        editEntry?.let { entry ->
            EntrySheet(
                entry = entry,
                vehicleId = vehicleId,
                vehicles = others,
                onDismiss = { editEntry = null },
                onSaved = { editEntry = null; refresh() },
            )
        }
    }
}

/**
 * A horizontally scrolling chip row with one chip per vehicle plus a final chip that picks no
 * vehicle. onPick receives the vehicle id, or null for that last chip.
 */
@Composable
fun InUseRow(
    vehicles: List<VehicleApi.Vehicle>,
    current: String?,
    pending: Boolean,
    onPick: (String?) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(C.surface, Radii.lg)
            .border(1.dp, C.border, Radii.lg)
            .padding(S.md),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        Text(
            stringResource(R.string.mobile_trvInUse),
            style = Txt.label, color = C.muted,
        )
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip is shown selected only when pending is true and its id matches current. With
            // pending false, no chip looks selected.
            vehicles.forEach { v ->
                Chip(v.name, pending && current == v.id) { onPick(v.id) }
            }
            // "Not mine" picks no vehicle at all.
            Chip(
                stringResource(R.string.mobile_trvNotMineShort),
                pending && current == null,
            ) { onPick(null) }
        }
        Text(stringResource(R.string.mobile_trvSwitchHint), style = Txt.xs, color = C.muted)
    }
}

@Composable
fun MonthBars(months: List<VehicleApi.Month>) {
    // The tallest monthly total sets the scale, with a floor of 1.0 so the division never uses
    // zero. With totals 300 and 900, max is 900 and the 300 bar fills a third of the height.
    val max = months.maxOf { it.fuel + it.service + it.wash }.coerceAtLeast(1.0)
    val fuelColor = C.blue
    val serviceColor = C.yellow
    val washColor = C.green
    val track = C.hover
    Column(modifier = Modifier.padding(S.md), verticalArrangement = Arrangement.spacedBy(S.xs)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(120.dp),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalAlignment = Alignment.Bottom,
        ) {
            months.forEach { m ->
                Canvas(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    // The full-height track is drawn first, and the spend segments are painted
                    // over it.
                    drawRect(track, topLeft = Offset.Zero, size = size)
                    // Stacked from the bottom: fuel, then service, then wash.
                    var top = size.height
                    listOf(m.fuel to fuelColor, m.service to serviceColor, m.wash to washColor)
                        .forEach { (amount, color) ->
                            val h = (amount / max * size.height).toFloat()
                            if (h > 0f) {
                                top -= h
                                drawRect(color, topLeft = Offset(0f, top), size = Size(size.width, h))
                            }
                        }
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
            months.forEach { m ->
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Only the last two characters of each month key are shown, which suits keys
                    // that end in a two-digit month.
                    Text(m.month.takeLast(2), style = Txt.xs, color = C.muted)
                    Text(
                        if (m.km > 0.0) "%.0f".format(m.km) else "",
                        style = Txt.xs, color = C.muted, maxLines = 1,
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(S.md)) {
            listOf(
                fuelColor to stringResource(R.string.mobile_trvFuel),
                serviceColor to stringResource(R.string.mobile_trvService),
                washColor to stringResource(R.string.mobile_trvWash),
            ).forEach { (color, label) ->
                Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(10.dp).background(color))
                    Text(label, style = Txt.xs, color = C.muted)
                }
            }
            // The right end of the legend shows the total of the final element in months.
            val last = months.last()
            Spacer(Modifier.weight(1f))
            Text(baht(last.fuel + last.service + last.wash), style = Txt.mono, color = C.ink)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OdometerSheet(
    vehicleId: String,
    name: String,
    current: Double?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    onPicked: ((String, Double) -> Unit)? = null,
) {
    // A decimal input for a new odometer reading. The save inside sends it with
    // VehicleApi.addOdometer and reports success to the caller.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var km by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // skipPartiallyExpanded = true opens the sheet fully, so the field and save button are visible
    // at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = C.bg,
        contentColor = C.ink,
    ) {
        // The busy flag drops repeat taps while a save is running. On success busy is never reset,
        // because onSaved is expected to close the sheet. Only a failure clears it, so the user
        // can retry.
        fun save() {
            if (busy) return
            val value = km.toDoubleOrNull()
            // Input that does not parse as a number, including an empty field, stops the save
            // before any request is made and shows the load-failed text as the error.
            if (value == null) { err = ctx.getString(R.string.mobile_loadFailed); return }
            busy = true
            err = null
            scope.launch {
                runCatching { VehicleApi.addOdometer(ctx, vehicleId, value) }
                    .onSuccess {
                        // onPicked runs before onSaved, so the caller gets the vehicle id and
                        // reading before the sheet is closed.
                        onPicked?.invoke(vehicleId, value)
                        onSaved()
                    }
                    .onFailure {
                        if (it is CancellationException) throw it
                        busy = false
                        err = it.message ?: ctx.getString(R.string.mobile_saveFailed)
                    }
            }
        }
        Column(modifier = Modifier.fillMaxWidth().padding(S.md)) {
            ScreenEyebrow(name)
            Text(
                stringResource(R.string.mobile_trvOdoTitle),
                style = Txt.h3, color = C.ink, modifier = Modifier.padding(bottom = S.sm),
            )
            ScreenField(
                label = stringResource(R.string.mobile_trvOdoKmLabel),
                value = km,
                onChange = { km = it },
                keyboardType = KeyboardType.Decimal,
                hint = current?.takeIf { it > 0.0 }
                    ?.let { stringResource(R.string.mobile_trvOdoCurrent, "%,.0f".format(it)) },
                modifier = Modifier.padding(top = S.sm),
                testTag = "odo-km",
            )
            err?.let {
                Text(it, style = Txt.sm, color = C.redText, modifier = Modifier.padding(top = S.xs))
            }
            // Disabled while a save is in flight, which complements the busy check inside save().
            ScreenCard(
                modifier = Modifier.fillMaxWidth().padding(top = S.md).testTag("odo-save"),
                onClick = { save() }, enabled = !busy,
            ) {
                Text(stringResource(R.string.mobile_trip_save),
                     style = Txt.md, fontWeight = FontWeight.SemiBold, color = C.ink)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EntrySheet(
    entry: VehicleApi.Entry,
    vehicleId: String?,
    vehicles: List<VehicleApi.Vehicle>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // Edits one history entry: which vehicle it belongs to, the odometer, the litres and the
    // full-tank flag. The save sends all four in a single VehicleApi.updateEntry call.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var pickedId by remember { mutableStateOf(vehicleId) }
    // The odometer is prefilled with no decimals: 15234.6 becomes "15235". Any fraction is lost if
    // the field is saved untouched.
    var odometer by remember { mutableStateOf(entry.odometer?.let { "%.0f".format(it) } ?: "") }
    var litres by remember { mutableStateOf(entry.litres?.toString() ?: "") }
    var full by remember { mutableStateOf(entry.full) }
    var err by remember { mutableStateOf<String?>(null) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = C.bg,
        contentColor = C.ink,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(S.md),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            // pending = true makes the chip of the chosen vehicle appear selected. Picking the
            // last chip sets pickedId to null, which is then sent with the update.
            InUseRow(vehicles = vehicles, current = pickedId, pending = true, onPick = { pickedId = it })
            ScreenField(
                label = stringResource(R.string.mobile_trvOdoKmLabel),
                value = odometer,
                onChange = { odometer = it },
                keyboardType = KeyboardType.Decimal,
                testTag = "entry-km",
            )
            ScreenField(
                label = "L",
                value = litres,
                onChange = { litres = it },
                keyboardType = KeyboardType.Decimal,
                testTag = "entry-litres",
            )
            // The mark toggles the full-tank flag, using the same ✓ and ◌ symbols as the history
            // rows.
            Text(
                if (full) "✓" else "◌", style = Txt.md, color = C.ink,
                modifier = Modifier.clickable { full = !full },
            )
            err?.let {
                Text(it, style = Txt.sm, color = C.redText)
            }
            ScreenCard(
                modifier = Modifier.fillMaxWidth().testTag("entry-save"),
                onClick = {
                    err = null
                    scope.launch {
                        // Blank or non-numeric odometer and litres fields are sent as null rather
                        // than blocking the save.
                        runCatching {
                            VehicleApi.updateEntry(
                                ctx, entry.id, pickedId,
                                odometer.toDoubleOrNull(), litres.toDoubleOrNull(), full,
                            )
                        }
                            .onSuccess { onSaved() }
                            .onFailure {
                                if (it is CancellationException) throw it
                                err = it.message ?: ctx.getString(R.string.mobile_saveFailed)
                            }
                    }
                },
                enabled = true,
            ) {
                Text(stringResource(R.string.mobile_trip_save),
                    style = Txt.md, fontWeight = FontWeight.SemiBold, color = C.ink)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VehicleForm(
    vehicle: VehicleApi.Vehicle?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // Creates a vehicle when vehicle is null and updates it otherwise. Every field is prefilled
    // from the vehicle, or from defaults when creating.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(vehicle?.name ?: "") }
    var brand by remember { mutableStateOf(vehicle?.brand ?: "") }
    var model by remember { mutableStateOf(vehicle?.model ?: "") }
    // New vehicles default to kind motorcycle and grade gsh95. Both must be codes from the chip
    // lists below for a chip to show as selected.
    var kind by remember { mutableStateOf(vehicle?.kind ?: "motorcycle") }
    var grade by remember { mutableStateOf(vehicle?.fuelGrade ?: "gsh95") }
    // The tank size is rounded to whole litres for editing, so 4.6 shows as "5" and is saved that
    // way if left unchanged.
    var tank by remember { mutableStateOf(vehicle?.tankL?.let { dec(it, 0) } ?: "") }
    // First odometer reading, only offered when creating a vehicle.
    var initialKm by remember { mutableStateOf("") }
    // Aliases are edited as one comma-separated string and split apart again in save().
    var aliases by remember { mutableStateOf(vehicle?.aliases?.joinToString(", ") ?: "") }
    var archived by remember { mutableStateOf(vehicle?.archived ?: false) }
    var serviceKm by remember { mutableStateOf(vehicle?.serviceKm?.toString() ?: "") }
    var err by remember { mutableStateOf<String?>(null) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = C.bg,
        contentColor = C.ink,
    ) {
        // A blank name ends the save without any message. The save button is also disabled in that
        // case.
        fun save() {
            if (name.isBlank()) return
            err = null
            val body = app.renvatia.sync.WireJson.buildObject {
                put("name", name.trim())
                // Blank brand or model is sent as null instead of an empty string.
                put("brand", brand.trim().ifEmpty { null })
                put("model", model.trim().ifEmpty { null })
                put("kind", kind)
                put("fuel_grade", grade)
                // Unparsable numbers become null. Since initialKm is only editable when creating,
                // an update always sends a null odometer_reading.
                put("tank_l", tank.toDoubleOrNull())
                put("odometer_reading", initialKm.trim().toDoubleOrNull())
                put("service_interval_km", serviceKm.trim().toDoubleOrNull())
                // Example: "Red, , bike " becomes ["Red", "bike"]. When no aliases remain, the
                // list is replaced by null.
                put("aliases", aliases.split(",").map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { null })
                put("archived", archived)
            }.let(app.renvatia.sync.WireJson::writeString)
            scope.launch {
                runCatching {
                    // The existence of vehicle decides between creating and updating. A successful
                    // call closes the form through onSaved so the caller refetches.
                    if (vehicle == null) VehicleApi.create(ctx, body)
                    else VehicleApi.update(ctx, vehicle.id, body)
                }.onSuccess { onSaved() }
                  .onFailure {
                      if (it is CancellationException) throw it
                      err = it.message ?: ctx.getString(R.string.mobile_loadFailed)
                  }
            }
        }

        Column(modifier = Modifier.fillMaxWidth().padding(S.md)) {
            ScreenEyebrow(ctx.getString(R.string.settings_travelCosts))
            Text(
                if (vehicle == null) stringResource(R.string.mobile_trvAddTitle)
                else stringResource(R.string.mobile_trvEditTitle, vehicle.name),
                style = Txt.h3, color = C.ink, modifier = Modifier.padding(bottom = S.sm),
            )
            ScreenField(stringResource(R.string.mobile_trvNameLabel), name, { name = it },
                testTag = "veh-name")
            ScreenField(stringResource(R.string.mobile_trvBrandLabel), brand, { brand = it },
                hint = stringResource(R.string.mobile_trvBrandHint),
                modifier = Modifier.padding(top = S.sm))
            ScreenField(stringResource(R.string.mobile_trvModelLabel), model, { model = it },
                modifier = Modifier.padding(top = S.sm))
            Text(stringResource(R.string.mobile_trvKindLabel),
                style = Txt.label, color = C.muted, modifier = Modifier.padding(top = S.sm, bottom = S.xs))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(S.xs),
            ) {
                // These codes are the ones kindName and kindIcon recognise. Any other value only
                // gets the fallback label and glyph.
                listOf("motorcycle", "car", "bicycle", "truck", "boat", "other").forEach { k ->
                    Chip(kindName(k), kind == k) { kind = k }
                }
            }
            Text(stringResource(R.string.mobile_trvGradeLabel),
                style = Txt.label, color = C.muted, modifier = Modifier.padding(top = S.sm, bottom = S.xs))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(S.xs),
            ) {
                // These codes match the cases of gradeName one for one.
                listOf("gsh95", "gsh95_premium", "gsh91", "e85", "e20", "x99", "diesel", "diesel_b20", "diesel_premium", "benzine95", "ev").forEach { g ->
                    Chip(gradeName(g), grade == g) { grade = g }
                }
            }
            ScreenField(stringResource(R.string.mobile_trvTankLabel), tank, { tank = it },
                keyboardType = KeyboardType.Decimal,
                modifier = Modifier.padding(top = S.sm))
            // The starting odometer field appears only when creating a vehicle.
            if (vehicle == null) ScreenField(
                stringResource(R.string.mobile_trvInitialKmLabel), initialKm, { initialKm = it },
                keyboardType = KeyboardType.Decimal, hint = ctx.getString(R.string.mobile_trvInitialKmHint),
                modifier = Modifier.padding(top = S.sm))
            ScreenField(stringResource(R.string.mobile_trvServiceLabel), serviceKm, { serviceKm = it },
                keyboardType = KeyboardType.Decimal,
                hint = ctx.getString(R.string.mobile_trvServiceHint),
                modifier = Modifier.padding(top = S.sm))
            ScreenField(
                stringResource(R.string.mobile_trvAliasesLabel), aliases, { aliases = it },
                hint = ctx.getString(R.string.mobile_trvAliasesHint),
                modifier = Modifier.padding(top = S.sm))
            // Archiving is offered only for an existing vehicle. New vehicles are always sent with
            // archived false.
            if (vehicle != null) {
                Text(
                    (if (archived) "☑ " else "☐ ") + stringResource(R.string.mobile_trvArchived),
                    style = Txt.sm, color = C.muted,
                    modifier = Modifier.clickable { archived = !archived }.padding(top = S.sm),
                )
            }
            err?.let {
                Text(it, style = Txt.sm, color = C.redText, modifier = Modifier.padding(top = S.xs))
            }
            // Enabled only while the name is non-blank, the same rule save() checks.
            ScreenCard(
                modifier = Modifier.fillMaxWidth().padding(top = S.md).testTag("veh-save"),
                onClick = { save() },
                enabled = name.isNotBlank(),
            ) {
                Text(stringResource(R.string.mobile_trip_save),
                    style = Txt.md, fontWeight = FontWeight.SemiBold, color = C.ink)
            }
        }
    }
}

// ── labels and formatting ───────────────────────────────────────────────────

private fun baht(amount: Double): String = "฿" + "%,.0f".format(amount)

/**
 * Prints the given number of decimals, or "—" for null, so missing values line up with real ones.
 * With the default of one digit, 12.34 becomes "12.3". The baht helper above it rounds to whole
 * units and groups digits by the default locale: 1234.4 gives "฿1,234" in an English locale.
 */
private fun dec(value: Double?, digits: Int = 1): String =
    if (value != null) "%.${digits}f".format(value) else "—"

/**
 * Maps a fuel-grade code to its label. Any code not listed falls back to the generic "other"
 * label.
 */
@Composable
private fun gradeName(grade: String): String = stringResource(
    when (grade) {
        "gsh95" -> R.string.mobile_trvGGsh95
        "gsh95_premium" -> R.string.mobile_trvGGsh95Premium
        "gsh91" -> R.string.mobile_trvGGsh91
        "e85" -> R.string.mobile_trvGE85
        "e20" -> R.string.mobile_trvGE20
        "x99" -> R.string.mobile_trvGX99
        "diesel" -> R.string.mobile_trvGDiesel
        "diesel_b20" -> R.string.mobile_trvGDieselB20
        "diesel_premium" -> R.string.mobile_trvGDieselPremium
        "benzine95" -> R.string.mobile_trvGBenzine95
        "ev" -> R.string.mobile_trvGEv
        else -> R.string.mobile_trvGOther
    }
)

/**
 * Kinds without a dedicated glyph share one: a truck uses the same icon as a car, and unknown
 * kinds, motorcycles included, use the default icon.
 */
private fun kindIcon(kind: String): ImageVector = when (kind) {
    "bicycle" -> Ph.bicycle
    "car" -> Mono.car
    "boat" -> Ph.boat
    "truck" -> Mono.car
    else -> Mono.moto
}

/**
 * Maps a vehicle kind code to its label. Unknown codes get the "other" label.
 */
@Composable
private fun kindName(kind: String): String = stringResource(
    when (kind) {
        "motorcycle" -> R.string.mobile_trvKindMotorcycle
        "car" -> R.string.mobile_trvKindCar
        "bicycle" -> R.string.mobile_trvKindBicycle
        "truck" -> R.string.mobile_trvKindTruck
        "boat" -> R.string.mobile_trvKindBoat
        else -> R.string.mobile_trvKindOther
    }
)

/** Where a vehicle's km figure comes from; null for an unknown or missing source. */
@Composable
private fun sourceName(source: String?): String? = when (source) {
    "odometer" -> stringResource(R.string.mobile_trvFromOdo)
    "readings" -> stringResource(R.string.mobile_trvFromReadings)
    "gps" -> stringResource(R.string.mobile_trvFromGps)
    "mixed" -> stringResource(R.string.mobile_trvMixed)
    else -> null
}
