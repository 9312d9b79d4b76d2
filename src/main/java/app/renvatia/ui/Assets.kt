/*
 * The asset register of Calendar › Records › Assets: the sheet that lists the assets with their
 * totals and category chips (AssetsSheetContent), the add and edit form (AssetFormContent), and one
 * asset's detail (AssetDetailContent) with the sheets it opens: a service record, an accessory, a
 * document's kind, the loan plan. Photos and documents go through the upload queue, tagged for the
 * asset; the list reloads when they arrive. Below: the actions and rows those pieces call, the due
 * dates of an asset, its category's label and picker, and the form's text and date fields.
 */
package app.renvatia.ui

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.net.VehicleApi
import app.renvatia.ui.kit.ChipBar
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.fieldColors
import app.renvatia.work.Uploads
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/** The assets tool: the register, and the form or detail it opens. */
@Composable
fun AssetsSheet(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val list = remember { mutableStateOf(emptyList<ThingsApi.Asset>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val adding = remember { mutableStateOf(false) }
    val cat = remember { mutableStateOf<String?>(null) }
    val open = remember { mutableStateOf<ThingsApi.Asset?>(null) }
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(reload.value) {
        try {
            // The maintenance page holds every asset's service records, the next due dates included.
            val records = ThingsApi.maintenance(ctx)
            val all = ThingsApi.assets(ctx).map { a -> records[a.id]?.let { a.copy(maintenance = it) } ?: a }
            list.value = all
            open.value = open.value?.let { o -> all.firstOrNull { it.id == o.id } }
            error.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: ctx.getString(R.string.mobile_loadFailed)
        }
    }
    val shown = list.value.filter { cat.value == null || it.category == cat.value }
    SheetFrame(stringResource(R.string.tools_assets), onDismiss) {
        AssetsSheetContent(
            error, adding, list.value.sumOf { it.purchasePrice }, list.value.sumOf { it.currentValue },
            list, cat, shown, ctx, open,
        )
        // Opened from inside the frame, these are sheets of their own.
        if (adding.value) AssetForm(null, { adding.value = false }) { adding.value = false; reload.value++ }
        open.value?.let { a -> AssetDetail(a, { open.value = null }) { reload.value++ } }
    }
}

/** The add form ([asset] null) or the edit form of an asset. */
@Composable
fun AssetForm(asset: ThingsApi.Asset?, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    fun text(s: String?) = mutableStateOf(s.orEmpty())
    val error = remember { mutableStateOf<String?>(null) }
    val name = remember { text(asset?.name) }
    val category = remember { text(asset?.category ?: "other") }
    val kind = remember { mutableStateOf(VehicleApi.KINDS.first()) }
    val location = remember { text(asset?.location) }
    val brand = remember { text(asset?.brand) }
    val model = remember { text(asset?.model) }
    val price = remember { text(numText(asset?.purchasePrice?.takeIf { it > 0 })) }
    val date = remember { text(asset?.purchaseDate) }
    val status = remember { text(asset?.status ?: "active") }
    val serial = remember { text(asset?.serialNumber) }
    val condition = remember { text(asset?.condition) }
    val dep = remember { text(numText(asset?.depreciationRate?.takeIf { !asset.depreciationAuto })) }
    val curValue = remember { text(numText(asset?.currentValue?.takeIf { it > 0 })) }
    val odo = remember { text(numText(asset?.currentOdometer)) }
    val warranty = remember { text(asset?.warrantyUntil?.takeIf { !asset.warrantyAuto }) }
    val soldPrice = remember { text(numText(asset?.soldPrice)) }
    val soldOn = remember { text(asset?.soldOn) }
    val desc = remember { text(asset?.description?.takeIf { it != asset.name }) }
    val notes = remember { text(asset?.notes) }
    val tags = remember { text(asset?.tags?.joinToString(", ")) }
    val vehicle = remember { text(null) }
    // A vehicle's kind lives with its travel-cost profile.
    if (asset?.category == "vehicles") LaunchedEffect(asset.id) {
        runCatching { VehicleApi.detail(ctx, asset.id) }.onSuccess { kind.value = it.vehicle.kind }
    }
    SheetFrame(asset?.name ?: stringResource(R.string.mobile_thNew), onDismiss) {
        AssetFormContent(
            scope, ctx, asset, onSaved, error, name, category, kind, location, brand, model, price, date, status,
            serial, condition, dep, curValue, odo, warranty, soldPrice, soldOn, desc, notes, tags, vehicle,
        )
    }
}

/** One asset: its detail and the sheets and pickers the detail opens. */
@Composable
fun AssetDetail(asset: ThingsApi.Asset, onDismiss: () -> Unit, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val pickPhotos = remember { mutableStateOf(false) }
    val perKm = remember { mutableStateOf<Double?>(null) }
    val pickLoan = remember { mutableStateOf(false) }
    val addService = remember { mutableStateOf(false) }
    val addAccessory = remember { mutableStateOf(false) }
    val pickFor = remember { mutableStateOf<String?>(null) }
    val addDoc = remember { mutableStateOf(false) }
    val viewingDoc = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val docKind = remember { mutableStateOf("receipt") }
    // A vehicle's cost per km comes from its travel costs.
    LaunchedEffect(asset.id, asset.category) {
        if (asset.category == "vehicles") perKm.value = runCatching { VehicleApi.detail(ctx, asset.id).stats.costPerKm }.getOrNull()
    }
    // Photos and documents queued for this asset show once their upload is done.
    LaunchedEffect(asset.id) {
        merge(Uploads.finished(ctx, "asset-image:${asset.id}").drop(1),
            *DOC_KINDS.map { Uploads.finished(ctx, "asset-doc:${asset.id}|$it").drop(1) }.toTypedArray())
            .collect { onChanged() }
    }
    val photos = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) scope.launch { shareAssetUris(ctx, uris, asset) }
    }
    val accessoryPhotos = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val acc = pickFor.value
        pickFor.value = null
        if (uris.isNotEmpty() && acc != null) scope.launch { ctx.uploadAssetImages(asset, uris, acc) }
    }
    val docs = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch { shareAssetDocs(ctx, uris, asset, docKind.value) }
    }
    LaunchedEffect(pickPhotos.value) { if (pickPhotos.value) { pickPhotos.value = false; photos.launch("image/*") } }
    LaunchedEffect(pickFor.value) { if (pickFor.value != null) accessoryPhotos.launch("image/*") }

    SheetFrame("${asset.code} · ${asset.name}", onDismiss) {
        AssetDetailContent(
            asset, ctx, error, scope, onChanged, pickPhotos, perKm, pickLoan, addService, addAccessory, pickFor,
            addDoc, viewingDoc, editing, onDismiss,
        )(this)
    }
    if (editing.value) AssetForm(asset, { editing.value = false }) { editing.value = false; onChanged() }
    if (addService.value) {
        val type = remember { mutableStateOf("") }
        val on = remember { mutableStateOf(LocalDate.now().toString()) }
        val cost = remember { mutableStateOf("") }
        val odo = remember { mutableStateOf("") }
        val next = remember { mutableStateOf("") }
        val desc = remember { mutableStateOf("") }
        SheetFrame(stringResource(R.string.mobile_thService), { addService.value = false }) {
            AssetDetailForm(scope, ctx, asset, onChanged, type, on, cost, odo, next, desc, addService, error)
        }
    }
    if (addAccessory.value) {
        val name = remember { mutableStateOf("") }
        val on = remember { mutableStateOf("") }
        val cost = remember { mutableStateOf("") }
        val desc = remember { mutableStateOf("") }
        SheetFrame(stringResource(R.string.mobile_thAccessory), { addAccessory.value = false }) {
            Field(name.value, { name.value = it }, stringResource(R.string.mobile_thName))
            DateField(on.value, { on.value = it }, stringResource(R.string.mobile_thPurchaseDate))
            Field(cost.value, { cost.value = it }, stringResource(R.string.mobile_thCost), numeric = true)
            Field(desc.value, { desc.value = it }, stringResource(R.string.mobile_thNotes), minLines = 2)
            PrimaryButton(stringResource(R.string.common_save), {
                act(scope, { addAccessory.value = false; onChanged() }, error) {
                    ThingsApi.addAccessory(ctx, asset.id, name.value.trim(), on.value, cost.value.toDoubleOrNull(), desc.value)
                }
            }, enabled = name.value.isNotBlank())
        }
    }
    if (addDoc.value) SheetFrame(stringResource(R.string.things_documents), { addDoc.value = false }) {
        ChipBar(DOC_KINDS, docKind.value, { docKind.value = it }, Modifier.horizontalScroll(rememberScrollState()))
        PrimaryButton(stringResource(R.string.mobile_thAddPhoto), { addDoc.value = false; docs.launch(arrayOf("*/*")) })
    }
    if (pickLoan.value) {
        val plans = remember { mutableStateOf<List<ThingsApi.LoanPlan>?>(null) }
        LaunchedEffect(Unit) {
            runCatching { ThingsApi.loanPlans(ctx) }.onSuccess { plans.value = it }.onFailure { error.value = it.message }
        }
        val choose: (String?) -> Unit = { id ->
            act(scope, { pickLoan.value = false; onChanged() }, error) { ThingsApi.setLoan(ctx, asset.id, id) }
        }
        SheetFrame(stringResource(R.string.things_colLoan), { pickLoan.value = false }) {
            plans.value?.forEach { p ->
                ListRow(p.name, subtitle = p.creditor, trailing = { LoanPlanRow(p, asset) }, onClick = { choose(p.id) })
            }
            ListRow(stringResource(R.string.things_loanNone), onClick = { choose(null) })
        }
    }
}

/** The kinds a document of an asset is filed under. */
private val DOC_KINDS = listOf("receipt", "warranty", "manual", "insurance", "other")

/** An asset's documents: tap one to open it, ✕ to remove it. */
@Composable
internal fun ColumnScope.AssetDocuments(
    asset: ThingsApi.Asset, context: Context, scope: CoroutineScope, onChanged: () -> Unit, errorState: MutableState<String?>,
) {
    for (d in asset.documents) ListRow(
        d.name.ifBlank { d.kind },
        subtitle = d.kind,
        trailing = {
            Text("✕", Modifier.clickable { act(scope, onChanged, errorState) { ThingsApi.removeDocument(context, asset.id, d.id) } }
                .padding(S.xs), color = C.muted, style = Txt.sm)
        },
        onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(d.url))) } },
    )
    if (asset.documents.isEmpty()) Text(stringResource(R.string.common_nothingYet), Modifier.padding(S.md), color = C.muted, style = Txt.sm)
}

// ── actions of the detail ────────────────────────────────────────────────

/** Runs [action] in [scope]: [onChanged] after it, its failure's message into [error]. */
internal fun act(scope: CoroutineScope, onChanged: () -> Unit, error: MutableState<String?>, action: suspend () -> Unit) {
    scope.launch {
        try {
            action()
            error.value = null
            onChanged()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "—"
        }
    }
}

@JvmName("actIn")
internal fun CoroutineScope.act(onChanged: () -> Unit, error: MutableState<String?>, action: suspend () -> Unit) =
    act(this, onChanged, error, action)

internal fun assetDetailAct(scope: CoroutineScope, onChanged: () -> Unit, error: MutableState<String?>, action: suspend () -> Unit) =
    act(scope, onChanged, error, action)

/** Removes an accessory of an asset. */
internal fun accessoryAction(context: Context, asset: ThingsApi.Asset, accessory: ThingsApi.Accessory): suspend () -> Unit =
    { ThingsApi.deleteAccessory(context, asset.id, accessory.id) }

/** Removes a service record of an asset. */
internal fun AssetDetailDeleteMaintenance(context: Context, asset: ThingsApi.Asset, m: ThingsApi.Maintenance): suspend () -> Unit =
    { ThingsApi.deleteMaintenance(context, asset.id, m.id) }

/** Unlinks a purchase from an asset ([accessoryId] null: wherever it is linked). */
internal fun AssetDetailActionLambda(
    context: Context, asset: ThingsApi.Asset, purchase: ThingsApi.AssetPurchase, accessoryId: String?,
): suspend () -> Unit = { ThingsApi.unlinkPurchase(context, asset.id, purchase.expense.id, accessoryId) }

/** A service expense's amount. */
internal fun AssetDetailExpenseRow(expense: ThingsApi.AssetExpense): @Composable () -> Unit = {
    Text(baht(expense.amount), color = C.ink, style = Txt.mono)
}

/** A suggested purchase's amount and ✓, which links it to the asset (or its accessory). */
internal fun AssetDetailSuggestionRow(
    scope: CoroutineScope, onChanged: () -> Unit, context: Context, asset: ThingsApi.Asset,
    s: ThingsApi.AssetPurchase, error: MutableState<String?>,
): @Composable () -> Unit = {
    Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically) {
        Text(baht(s.expense.amount), color = C.ink, style = Txt.mono)
        Text("✓", Modifier.clickable {
            act(scope, onChanged, error) { ThingsApi.linkPurchase(context, asset.id, s.expense.id, s.accessoryId) }
        }.padding(S.xs), color = C.blueText, style = Txt.label)
    }
}

/** Service records newest first; undated ones last. */
internal fun AssetDetailMaintenanceOrder(): Comparator<ThingsApi.Maintenance> =
    compareByDescending<ThingsApi.Maintenance> { it.servicedOn ?: "" }

/** Adds the service record typed in the form; the form closes and the detail reloads. */
internal suspend fun saveAssetDetail(
    ctx: Context, asset: ThingsApi.Asset, addService: MutableState<Boolean>,
    type: MutableState<String>, on: MutableState<String>, cost: MutableState<String>, odo: MutableState<String>,
    next: MutableState<String>, desc: MutableState<String>, error: MutableState<String?>, onChanged: () -> Unit,
) {
    try {
        ThingsApi.addMaintenance(
            ctx, asset.id, type.value.trim(), on.value, cost.value.toDoubleOrNull(), desc.value,
            odo.value.toDoubleOrNull(), next.value,
        )
        error.value = null
        addService.value = false
        onChanged()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: ctx.getString(R.string.things_saveFailed)
    }
}

// ── dates, categories ────────────────────────────────────────────────────

/** Today's date on this device. */
internal fun today(ctx: Context): LocalDate = LocalDate.now()

/** "yyyy-MM-dd" (a time may follow) as "dd/MM/yyyy"; anything else as it is. */
internal fun dmy(iso: String): String =
    runCatching { LocalDate.parse(iso.take(10)) }.getOrNull()
        ?.let { "%02d/%02d/%04d".format(it.dayOfMonth, it.monthValue, it.year) } ?: iso

/**
 * What falls due for an asset, with the days left from [today] (negative: overdue): each service
 * record's next due date, each renewal and the warranty's end; soonest first.
 */
internal fun assetDues(asset: ThingsApi.Asset, today: LocalDate): List<Pair<String, Long>> {
    fun due(label: String, iso: String?): Pair<String, Long>? {
        val d = iso?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() } ?: return null
        return "$label · ${dmy(iso)}" to ChronoUnit.DAYS.between(today, d)
    }
    return (asset.maintenance.mapNotNull { due(it.type ?: it.description ?: "—", it.nextDue) } +
        asset.renewals.mapNotNull { due(it.kind, it.nextDue) } +
        listOfNotNull(due("⛨", asset.warrantyUntil))).sortedBy { it.second }
}

/** The asset categories: vehicles (which travel costs count) and those with a depreciation rate. */
internal val ASSET_CATEGORIES = listOf("vehicles") + ThingsApi.CATEGORY_DEPRECIATION.keys

@Composable
internal fun assetCategoryLabel(category: String): String = when (category) {
    "vehicles" -> stringResource(R.string.things_catVehicles)
    "phone" -> stringResource(R.string.things_catPhone)
    "tablet" -> stringResource(R.string.things_catTablet)
    "computer" -> stringResource(R.string.things_catComputer)
    "smartwatch" -> stringResource(R.string.things_catSmartwatch)
    "appliance" -> stringResource(R.string.things_catAppliance)
    "car" -> stringResource(R.string.mobile_trvKindCar)
    "jewellery" -> stringResource(R.string.things_catJewellery)
    "furniture" -> stringResource(R.string.things_catFurniture)
    "music" -> stringResource(R.string.play_music)
    "other" -> stringResource(R.string.mobile_trvKindOther)
    else -> category
}

/** The category chips of the asset form. */
@Composable
internal fun AssetCategoryPicker(category: String, onPick: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
        for (c in ASSET_CATEGORIES) Chip(assetCategoryLabel(c), c == category) { onPick(c) }
    }
}

/** A number for a field: whole numbers without ".0", none as blank. */
internal fun numText(d: Double?): String =
    d?.let { if (it % 1.0 == 0.0 && kotlin.math.abs(it) < 1e15) it.toLong().toString() else it.toString() }.orEmpty()

// ── form fields ──────────────────────────────────────────────────────────

/** A text field with its label; [numeric] brings the number pad. */
@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    numeric: Boolean = false,
    enabled: Boolean = true,
    placeholder: String? = null,
    minLines: Int = 1,
) {
    OutlinedTextField(
        value, onValueChange, modifier, enabled = enabled, label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } }, singleLine = minLines <= 1, minLines = minLines,
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
        textStyle = Txt.body, colors = fieldColors(),
    )
}

/** A "yyyy-MM-dd" field; its calendar mark opens the date picker. */
@Composable
fun DateField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier.fillMaxWidth()) {
    val ctx = LocalContext.current
    OutlinedTextField(
        value, onValueChange, modifier, label = { Text(label) }, placeholder = { Text("yyyy-MM-dd") }, singleLine = true,
        trailingIcon = {
            Text("📅", Modifier.clickable {
                val d = runCatching { LocalDate.parse(value) }.getOrElse { LocalDate.now() }
                DatePickerDialog(ctx, { _, y, m, day -> onValueChange(LocalDate.of(y, m + 1, day).toString()) },
                    d.year, d.monthValue - 1, d.dayOfMonth).show()
            }.padding(S.sm))
        },
        textStyle = Txt.body, colors = fieldColors(),
    )
}
