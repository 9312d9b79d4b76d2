/*
 * Builds the travel-cost screen. It fetches one overview from VehicleApi, then lists in-use chips,
 * today's spend, this-month and total stats, vehicle cards, untagged traces and notes, and draws
 * the detail, add and odometer overlays on top. A single reload counter drives refetching:
 * successful actions and saves bump it, and that restarts the fetch effect keyed on it. Failures
 * from any call go into one error string, which shows as a banner above the content.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.VehicleApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.StatTile

import kotlinx.coroutines.launch
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.renvatia.ui.kit.SecondaryButton
import kotlinx.coroutines.CancellationException
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.Locale

/**
 * The whole screen lives in this one composable, and its state resets whenever it leaves
 * composition.
 */
@Composable
fun TravelCostsScreen(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The value is only used as an effect key; moving from 0 to 1 or 5 to 6 restarts the fetch the
    // same way.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    var data by remember { mutableStateOf<VehicleApi.Overview?>(null) }
    // Holds the id of the vehicle whose detail screen is open; null means no detail is shown.
    var open by remember { mutableStateOf<String?>(null) }
    // Holds the vehicle whose odometer sheet is open; null hides the sheet.
    var reading by remember { mutableStateOf<VehicleApi.Vehicle?>(null) }
    var adding by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // On failure, data keeps its last loaded value, so the previous list stays visible under the
    // error banner; success clears the error.
    LaunchedEffect(reload) { runCatching { VehicleApi.overview(ctx) }.onSuccess { data = it; error = null }.onFailure { if (it is CancellationException) throw it; error = it.message } }

    Column(Modifier.fillMaxSize().background(C.bg).systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = S.sm, vertical = S.xs), verticalAlignment = Alignment.CenterVertically) {
            Icon(Ink.back, null, tint = C.ink, modifier = Modifier.clip(CircleShape).clickable(onClick = onClose).padding(S.sm))
            Text(stringResource(R.string.mobile_trvTab), style = Txt.h3, color = C.ink, modifier = Modifier.weight(1f))
            // Add a vehicle
            Icon(Ink.add, stringResource(R.string.mobile_trvAdd), tint = C.blueText, modifier = Modifier.clip(CircleShape).clickable { adding = true }.padding(S.sm))
        }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = S.md).padding(bottom = S.xl),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            error?.let { Banner(it, BannerTone.Danger) }
            val o = data
            // Before the first load the placeholder shows only if there is no error, so a failed
            // first fetch shows just the banner. The labelled return skips everything below inside
            // this Column.
            if (o == null) { if (error == null) Text("…", style = Txt.sm, color = C.muted); return@Column }

            // Order: in-use chips → today → this-month/total stats → vehicles → untagged traces → GPS notes.
            val vehicles = o.vehicles.filterNot { it.archived }

            // Chips use only the non-archived list, so the row is hidden when every vehicle is
            // archived.
            if (vehicles.isNotEmpty()) {
                InUseRow(vehicles, o.currentId, o.currentChosen) { vehicleId ->
                    scope.launch {
                        // Only a successful switch bumps reload, which refetches the overview and
                        // updates the chips.
                        runCatching { VehicleApi.switchTo(ctx, vehicleId) }
                            .onSuccess { reload++ }.onFailure { error = it.message }
                    }
                }
            }

            // The today card appears only when todayTravel is present, and its distance line only
            // when the odometer figure is above zero.
            o.todayTravel?.let { t ->
                SectionCard(title = stringResource(R.string.mobile_widgetTravel)) {
                    with(TripSectionContent(t)) { invoke() }
                }
            }

            // This month + total
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
                StatTile(null, baht(o.monthBaht), stringResource(R.string.mobile_trvThisMonth), modifier = Modifier.weight(1f))
                // Sums over all vehicles, archived ones included. For example, an active vehicle
                // at 100 and an archived one at 50 give 150.
                val total = o.vehicles.sumOf { it.totalBaht }
                StatTile(null, baht(total), stringResource(R.string.mobile_trvTotal), modifier = Modifier.weight(1f))
            }

            // This checks the full list, so if every vehicle is archived no message shows and the
            // archived cards still render.
            if (o.vehicles.isEmpty()) Text(stringResource(R.string.mobile_trvNoVehicles), style = Txt.sm, color = C.muted, modifier = Modifier.padding(vertical = S.md))
            // Archived vehicles get a null reading callback, so they open details but cannot take
            // an odometer entry.
            o.vehicles.forEach { v ->
                VehicleCard(v, { open = v.id }, if (v.archived) null else ({ reading = v }))
            }

            // Untagged traces
            if (o.untagged.isNotEmpty() && vehicles.isNotEmpty()) {
                // This section needs at least one non-archived vehicle; the count is passed to the
                // format string as text.
                SectionCard(title = stringResource(R.string.mobile_trvUntagged, o.untagged.size.toString())) {
                    UntaggedSection(o, vehicles, scope, ctx, reloadState, errorState)
                }
            }

            // GPS notes
            Text(stringResource(R.string.mobile_trvGpsNote), style = Txt.xs, color = C.muted)
            Text(stringResource(R.string.mobile_trvPriceSource), style = Txt.xs, color = C.muted)
        }
    }

    // The overlays come after the Column, so they draw above it. Closing the detail screen always
    // reloads, even if nothing changed.
    open?.let { vid -> VehicleDetailScreen(vehicleId = vid, onClose = { open = null; reload++ }) }
    // A null first argument opens the form for a new vehicle. Closing it leaves data unchanged,
    // while saving also triggers a refetch.
    if (adding) VehicleForm(null, onClose = { adding = false }, onSaved = { adding = false; reload++ })
    // The sheet gets the vehicle's id, name and current odometer. Only onSaved reloads; onClose
    // just hides the sheet.
    reading?.let { v -> OdometerSheet(v.id, v.name, v.odometerNow, onClose = { reading = null }, onSaved = { reading = null; reload++ }) }
}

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

// ── labels and formatting ───────────────────────────────────────────────────

/**
 * Prints the given number of decimals, or "—" for null, so missing values line up with real ones.
 * With the default of one digit, 12.34 becomes "12.3". The baht helper above it rounds to whole
 * units and groups digits by the default locale: 1234.4 gives "฿1,234" in an English locale.
 */
internal fun dec(value: Double?, digits: Int = 1): String =
    if (value != null) "%.${digits}f".format(value) else "—"

/**
 * Maps a fuel-grade code to its label. Any code not listed falls back to the generic "other"
 * label.
 */
@Composable
internal fun gradeName(grade: String): String = stringResource(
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
internal fun kindName(kind: String): String = stringResource(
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
internal fun sourceName(source: String?): String? = when (source) {
    "odometer" -> stringResource(R.string.mobile_trvFromOdo)
    "readings" -> stringResource(R.string.mobile_trvFromReadings)
    "gps" -> stringResource(R.string.mobile_trvFromGps)
    "mixed" -> stringResource(R.string.mobile_trvMixed)
    else -> null
}

/**
 * A vehicle's ledger rows (fuel, service and wash entries) with the odometer and litres of each;
 * tapping a row opens it in the entry sheet.
 */
@Composable
internal fun ColumnScope.EntriesContent(d: VehicleApi.Detail, entryState: MutableState<VehicleApi.Entry?>) {
    if (d.entries.isEmpty()) Text(
        stringResource(R.string.mobile_trvOdoEmpty),
        Modifier.testTag("trv-odo-empty"), style = Txt.xs, color = C.muted,
    )
    d.entries.forEach { entry ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { entryState.value = entry }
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
            Text(baht(entry.amount), style = Txt.mono, color = C.ink)
        }
    }
}

// ── the sheets and the detail window the screen opens ───────────────────────

/** One vehicle's detail window (VehicleDetailScreenContent) over the screen. */
@Composable
fun VehicleDetailScreen(vehicleId: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val detail = remember { mutableStateOf<VehicleApi.Detail?>(null) }
    val editing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val reading = remember { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    val entry = remember { mutableStateOf<VehicleApi.Entry?>(null) }
    val others = remember { mutableStateOf<List<VehicleApi.Vehicle>>(emptyList()) }
    LaunchedEffect(reload.intValue) {
        runCatching { VehicleApi.detail(ctx, vehicleId) }
            .onSuccess { detail.value = it; error.value = null }
            .onFailure { if (it is CancellationException) throw it; error.value = it.message }
        // The vehicles an entry can be moved to: every one that is not archived.
        runCatching { VehicleApi.overview(ctx) }
            .onSuccess { ov -> others.value = ov.vehicles.filter { !it.archived } }
            .onFailure { if (it is CancellationException) throw it }
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        VehicleDetailScreenContent(onClose, detail, editing, error, reading, scope, ctx, vehicleId, reload, entry, others)()
    }
}

/** The vehicle form (VehicleFormContent) in a sheet: a new vehicle when [editing] is null. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VehicleForm(editing: VehicleApi.Vehicle?, onClose: () -> Unit, onSaved: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val name = remember { mutableStateOf(editing?.name.orEmpty()) }
    val brand = remember { mutableStateOf(editing?.brand.orEmpty()) }
    val model = remember { mutableStateOf(editing?.model.orEmpty()) }
    val kind = remember { mutableStateOf(editing?.kind ?: "motorcycle") }
    val grade = remember { mutableStateOf(editing?.fuelGrade ?: "gsh95") }
    val tank = remember { mutableStateOf(editing?.tankL?.let { dec(it, 0) }.orEmpty()) }
    val odo = remember { mutableStateOf("") }
    val serviceKm = remember { mutableStateOf(editing?.serviceKm?.toString().orEmpty()) }
    val aliases = remember { mutableStateOf(editing?.aliases?.joinToString(", ").orEmpty()) }
    val archived = remember { mutableStateOf(editing?.archived ?: false) }
    ModalBottomSheet(onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = C.bg, contentColor = C.ink) {
        VehicleFormContent(editing, scope, ctx, onSaved, error, name, brand, model, kind, grade, tank, odo, serviceKm, aliases, archived)
    }
}

/** One ledger entry in a sheet (EntrySheetContent): its vehicle and, for fuel, odometer, litres and full tank. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EntrySheet(
    entry: VehicleApi.Entry,
    vehicleId: String?,
    otherVehicles: List<VehicleApi.Vehicle>,
    onClose: () -> Unit,
    onSaved: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val vehicle = remember { mutableStateOf(vehicleId) }
    val odo = remember { mutableStateOf(entry.odometer?.let { "%.0f".format(Locale.ROOT, it) }.orEmpty()) }
    val litres = remember { mutableStateOf(entry.litres?.toString().orEmpty()) }
    val full = remember { mutableStateOf(entry.full) }
    ModalBottomSheet(onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = C.bg, contentColor = C.ink) {
        EntrySheetContent(entry, scope, ctx, onSaved, error, otherVehicles, vehicle, odo, litres, full)(this)
    }
}

/** A new odometer reading for a vehicle in a sheet (OdometerSheetContent); [current] is the guess shown. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OdometerSheet(vehicleId: String, name: String, current: Double?, onClose: () -> Unit, onSaved: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val km = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val save: SaveOdometerFn = { id, value ->
        try {
            VehicleApi.addReading(ctx, id, value); ApiResult.Ok
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.Err(e.message ?: ctx.getString(R.string.mobile_saveFailed))
        }
    }
    ModalBottomSheet(onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = C.bg, contentColor = C.ink) {
        with(OdometerSheetContent(name, scope, save, ctx, vehicleId, onSaved, error, km, current, busy)) { invoke() }
    }
}

/** The outcome of a save: done, or refused with the server's message. */
sealed interface ApiResult {
    data object Ok : ApiResult
    data class Err(val message: String) : ApiResult
}

/** Saves an odometer reading of a vehicle (id, km). */
typealias SaveOdometerFn = suspend (String, Double) -> ApiResult

/** Tags an untagged expense to [v]; the list reloads, a failure shows in [error]. */
internal suspend fun assignVehicle(
    ctx: Context, u: VehicleApi.Untagged, v: VehicleApi.Vehicle, reload: MutableIntState, error: MutableState<String?>,
) = tagExpense(ctx, u.id, v.id, reload, error)

/** Marks an untagged expense as no vehicle's, so it leaves the list. */
internal suspend fun clearVehicleAssignment(
    ctx: Context, u: VehicleApi.Untagged, reload: MutableIntState, error: MutableState<String?>,
) = tagExpense(ctx, u.id, null, reload, error)

private suspend fun tagExpense(ctx: Context, id: String, vehicleId: String?, reload: MutableIntState, error: MutableState<String?>) {
    try {
        VehicleApi.setTag(ctx, id, vehicleId)
        reload.intValue++
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: ctx.getString(R.string.mobile_saveFailed)
    }
}

/** Saves an entry's vehicle and, for fuel, its odometer, litres and full tank. */
internal suspend fun saveEntry(
    ctx: Context, entry: VehicleApi.Entry, vehicleId: String?, odo: String, litres: String, full: Boolean,
    onSaved: () -> Unit, error: MutableState<String?>,
) {
    error.value = null
    try {
        VehicleApi.setTag(ctx, entry.id, vehicleId, odo.toDoubleOrNull(), litres.toDoubleOrNull(), full)
        onSaved()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: ctx.getString(R.string.mobile_saveFailed)
    }
}

/** Digits only (a whole number of km). */
internal fun wholeText(s: String): String = s.filter { it.isDigit() }

/** Digits with at most one decimal point (litres, a tank's size). */
internal fun decimalText(s: String): String {
    val t = s.replace(',', '.').filter { it.isDigit() || it == '.' }
    val dot = t.indexOf('.')
    return if (dot < 0) t else t.substring(0, dot + 1) + t.substring(dot + 1).replace(".", "")
}

/** A short toast of the string [r]. */
internal fun Context.toast(r: Int) = Toast.makeText(this, getString(r), Toast.LENGTH_SHORT).show()
