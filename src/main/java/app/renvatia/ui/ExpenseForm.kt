/*
 * The expense sheet: a new expense for a day (one expense per line) or an existing one to edit or
 * delete. It owns the form's state and hands it to ExpenseFormContent (the fields) and
 * ExpenseFormFooter (total and actions); save() asks about a likely duplicate once, then
 * ExpenseFormSaveLambda writes. Quick text is guessed into lines by the server, a line's note
 * guesses its category, and fuel, service and wash lines take a vehicle.
 */
package app.renvatia.ui

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.net.TripApi
import app.renvatia.net.VehicleApi
import app.renvatia.net.deleteExpense2
import app.renvatia.ui.kit.fieldColors
import coil.compose.AsyncImage
import java.io.File
import java.time.LocalDate
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** What the server said looks like the same expense already saved (time, note, amount). */
data class Duplicate(val text: String)

/**
 * Builds the expense sheet for day, or for an existing expense, whose spentOn replaces day when it
 * parses. All form state lives here as MutableState objects shared with ExpenseFormContent and
 * ExpenseFormFooter. The duplicate, delete, new category and photo dialogs are drawn after the
 * sheet, and each shows while its state is set.
 */
@Composable
fun ExpenseForm(
    day: LocalDate,
    existing: CalendarApi.Expense?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    moneyContext: TripApi.MoneyContext? = null,
    title: String? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val quick = remember { mutableStateOf("") }
    /**
     * True while a save, quick fill or delete runs. While it is set, save, applyQuick and setLine
     * do nothing.
     */
    val busy = remember { mutableStateOf(false) }
    val date = remember { mutableStateOf(existing?.spentOn?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: day) }
    /**
     * An existing expense becomes one line marked touched, so guessFromNote never replaces its
     * category. A new form starts with one blank line that has no category.
     */
    val lines = remember {
        mutableStateOf(listOf(existing?.let { Line(it.categoryId, expenseAmountText(it.amount), it.note.orEmpty(), touched = true) } ?: Line(null, "", "")))
    }
    val cats = remember { mutableStateOf(emptyList<CalendarApi.Category>()) }
    /**
     * Once true, guessed stores no longer overwrite the store field. An existing expense starts
     * with it set.
     */
    val storeTouched = remember { mutableStateOf(existing != null) }
    val store = remember { mutableStateOf(existing?.store.orEmpty()) }
    val error = remember { mutableStateOf<String?>(null) }
    val shooting = remember { mutableStateOf(false) }
    val pickingPhotos = remember { mutableStateOf(false) }
    /**
     * The expense's saved photos. New photos taken or picked are kept apart, in shots, as uri
     * strings.
     */
    val kept = remember { mutableStateOf(existing?.photos.orEmpty()) }
    val shots = remember { mutableStateOf(emptyList<String>()) }
    /**
     * An index into kept for the open photo. -1 means no photo is open.
     */
    val viewingPhoto = remember { mutableStateOf(-1) }
    val photoWhen = remember { mutableStateOf<String?>(null) }
    val picking = remember { mutableStateOf(false) }
    val time = remember { mutableStateOf(existing?.spentTime) }
    val stops = remember { mutableStateOf(emptyList<String>()) }
    /**
     * The index of the line that asked for a new category. A non-null value opens the new category
     * dialog.
     */
    val newCatFor = remember { mutableStateOf<Int?>(null) }
    val travel = remember { mutableStateOf<VehicleApi.Overview?>(null) }
    /**
     * Private preferences for the vehicle choice. vehicleOf reads the "last" key from them.
     */
    val travelPrefs = remember { ctx.getSharedPreferences("expense_vehicle", Context.MODE_PRIVATE) }
    val storeFocus = remember { mutableStateOf(false) }
    val stores = remember { mutableStateOf(emptyList<String>()) }
    /**
     * Set once the user confirms a duplicate, after which save skips the duplicate check.
     */
    val duplicateOk = remember { mutableStateOf(false) }
    val duplicateAsk = remember { mutableStateOf<Duplicate?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }

    /**
     * Runs once. A failed category fetch sets the error, but the stores and the vehicle overview
     * are still fetched. Those two fall back to an empty list and null without any message.
     */
    LaunchedEffect(Unit) {
        runCatching { CalendarApi.categories(ctx) }.onSuccess { list ->
            cats.value = list
            // A new line starts on the first category until one is picked or guessed.
            lines.value = lines.value.map { if (it.categoryId == null && existing == null) it.copy(categoryId = list.firstOrNull()?.id) else it }
        }.onFailure { error.value = it.message }
        stores.value = runCatching { CalendarApi.stores(ctx) }.getOrDefault(emptyList()).distinct()
        travel.value = runCatching { VehicleApi.overview(ctx) }.getOrNull()
    }
    // The day's stops (from the GPS track) offer their start times.
    LaunchedEffect(date.value) {
        // The start times of the day's stops. They are fetched again whenever the date changes,
        // and a failure leaves no times.
        stops.value = runCatching { CalendarApi.dayStops(ctx, date.value.toString()) }.getOrDefault(emptyList()).map { it.from }
    }
    /**
     * Picked images are appended as uri strings. Cancelling gives an empty list and leaves shots
     * unchanged. pickingPhotos is reset either way, so the next request launches the picker again.
     */
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        pickingPhotos.value = false
        if (uris.isNotEmpty()) shots.value = shots.value + uris.map(Uri::toString)
    }
    val shotFile = remember { mutableStateOf<Uri?>(null) }
    /**
     * TakePicture reports only success or failure, so the uri stored in shotFile before the launch
     * is the one appended.
     */
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        shooting.value = false
        if (ok) shotFile.value?.let { shots.value = shots.value + it.toString() }
    }
    /**
     * Setting pickingPhotos to true launches the picker from this effect. If the launch throws,
     * the flag is reset so a later tap can try again.
     */
    LaunchedEffect(pickingPhotos.value) { if (pickingPhotos.value) runCatching { gallery.launch("image/*") }.onFailure { pickingPhotos.value = false } }
    LaunchedEffect(shooting.value) {
        if (!shooting.value) return@LaunchedEffect
        runCatching {
            // Each shot gets its own file under cacheDir/shots, named by the current millisecond,
            // and the file is shared through the FileProvider authority.
            val f = File(ctx.cacheDir, "shots").apply { mkdirs() }.let { File(it, "expense-${System.currentTimeMillis()}.jpg") }
            val uri = FileProvider.getUriForFile(ctx, "app.renvatia.fileprovider", f)
            shotFile.value = uri
            camera.launch(uri)
        }.onFailure { shooting.value = false }
    }
    LaunchedEffect(picking.value) {
        if (!picking.value) return@LaunchedEffect
        val d = date.value
        // DatePickerDialog months start at 0, hence m + 1 and monthValue - 1: choosing the third
        // month gives m = 2, stored as month 3. Dismissal resets picking, so a later tap opens the
        // dialog again.
        DatePickerDialog(ctx, { _, y, m, dd -> date.value = LocalDate.of(y, m + 1, dd) }, d.year, d.monthValue - 1, d.dayOfMonth)
            .apply { setOnDismissListener { picking.value = false } }.show()
    }

    /**
     * Lines whose amount parses to more than 0. A blank or "." amount is dropped. For example,
     * amounts "60", "" and "12.5" give two valid lines and a total of 72.5.
     */
    val valid = lines.value.filter { (it.amount.toDoubleOrNull() ?: 0.0) > 0 }
    val total = valid.sumOf { it.amount.toDouble() }
    /**
     * ExpenseFormFooter returns a function, which is invoked with the footer's receiver. The
     * content is applied the same way below.
     */
    SheetFrame(
        title ?: stringResource(if (existing == null) R.string.calendar_addExpense else R.string.common_edit),
        onDismiss,
        footer = {
            ExpenseFormFooter(
                error, total, valid, onDismiss, focus, keyboard, existing, scope, ctx, travelPrefs, moneyContext,
                shots, onSaved, busy, duplicateOk, date, duplicateAsk, store, time, travel, confirmDelete,
            )(this)
        },
    ) {
        with(
            ExpenseFormContent(
                existing, focus, keyboard, scope, ctx, quick, busy, date, lines, cats, storeTouched, store, error,
                shooting, pickingPhotos, kept, shots, viewingPhoto, photoWhen, picking, time, stops, newCatFor, travel,
                travelPrefs, storeFocus, stores,
            ),
        ) { invoke() }
    }

    /**
     * Confirming sets duplicateOk and calls save again with the same lines, so the check is
     * skipped. Cancelling only closes the dialog and leaves duplicateOk false, so the next save
     * checks again.
     */
    duplicateAsk.value?.let { d ->
        AlertDialog(
            onDismissRequest = { duplicateAsk.value = null },
            title = { Text(stringResource(R.string.mobile_moneyDuplicate)) },
            text = { Text(d.text) },
            confirmButton = {
                TextButton(onClick = {
                    duplicateAsk.value = null
                    duplicateOk.value = true
                    save(moneyContext, valid, focus, keyboard, existing, scope, ctx, onSaved, busy, error, duplicateOk, date, shots, duplicateAsk, travelPrefs, travel, store, time)
                }) { Text(stringResource(R.string.common_save)) }
            },
            dismissButton = { TextButton(onClick = { duplicateAsk.value = null }) { Text(stringResource(R.string.common_cancel)) } },
            containerColor = C.surface,
        )
    }
    if (confirmDelete.value && existing != null) {
        ConfirmDialog(stringResource(R.string.common_delete) + "?", existing.note, { confirmDelete.value = false }) {
            confirmDelete.value = false
            scope.launch {
                // busy is held for the whole delete, so the form's edits and saves stay off until
                // the result arrives.
                busy.value = true
                runCatching { deleteExpense2(existing.id, ctx) }.onSuccess { onSaved() }.onFailure { error.value = it.message }
                busy.value = false
            }
        }
    }
    /**
     * The dialog's fields are remembered inside this block, so they start empty each time it opens
     * for line i.
     */
    newCatFor.value?.let { i ->
        val name = remember { mutableStateOf("") }
        val icon = remember { mutableStateOf("") }
        val catError = remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { newCatFor.value = null },
            title = { Text(stringResource(R.string.mobile_moneyNewCategory)) },
            text = { CategoryDialogFields(catError, icon, name) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The name is trimmed. On success the new category is added to the local
                        // list and set on line i as picked by hand. If a save is running, setLine
                        // ignores the change but the dialog still closes.
                        runCatching { CalendarApi.addCategory(ctx, name.value.trim(), icon.value) }.onSuccess { c ->
                            cats.value = cats.value + c
                            setLine(busy, lines, error, i) { it.copy(categoryId = c.id, guessed = false) }
                            newCatFor.value = null
                        }.onFailure { catError.value = it.message }
                    }
                }, enabled = name.value.isNotBlank()) { Text(stringResource(R.string.common_add)) }
            },
            dismissButton = { TextButton(onClick = { newCatFor.value = null }) { Text(stringResource(R.string.common_cancel)) } },
            containerColor = C.surface,
        )
    }
    /**
     * getOrNull turns -1, or an index past the end after a removal, into no dialog.
     */
    kept.value.getOrNull(viewingPhoto.value)?.let { p ->
        AlertDialog(
            onDismissRequest = { viewingPhoto.value = -1 },
            text = { AsyncImage(p.originalUrl, null, Modifier.fillMaxWidth()) },
            confirmButton = { TextButton(onClick = { viewingPhoto.value = -1 }) { Text(stringResource(R.string.common_close)) } },
            containerColor = C.surface,
        )
    }
}

/**
 * Saves the form: a new expense is first checked against the day's expenses (once, unless the
 * user said it is not a duplicate), then written by ExpenseFormSaveLambda.
 */
internal fun save(
    tripContext: TripApi.MoneyContext?,
    valid: List<Line>,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    existing: CalendarApi.Expense?,
    scope: CoroutineScope,
    ctx: Context,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    duplicateOk: MutableState<Boolean>,
    date: MutableState<LocalDate>,
    shots: MutableState<List<String>>,
    duplicateAsk: MutableState<Duplicate?>,
    travelPrefs: SharedPreferences,
    travel: MutableState<VehicleApi.Overview?>,
    store: MutableState<String>,
    time: MutableState<String?>,
) {
    // Returns with no valid line, or while busy, so a second tap during a save starts nothing.
    if (valid.isEmpty() || busy.value) return
    focus.clearFocus()
    keyboard?.hide()
    busy.value = true
    error.value = null
    scope.launch {
        // Only a new expense is checked, and only its first valid line is sent to guess. A failed
        // check counts as no duplicate, and the save goes ahead.
        if (existing == null && !duplicateOk.value) {
            val first = valid.first()
            val dup = runCatching {
                CalendarApi.guess(ctx, null, first.note, store.value, date.value.toString(), first.amount.toDouble()).duplicate
            }.getOrNull()
            if (dup != null) {
                // busy is cleared so that the dialog's confirm can call save again.
                duplicateAsk.value = Duplicate(dup)
                busy.value = false
                return@launch
            }
        }
        ExpenseFormSaveLambda(
            existing, valid, ctx, Ref.ObjectRef(), date, store, time, travelPrefs, travel, tripContext, onSaved, shots, error,
        )()
        // busy is cleared only after the writer returns. duplicateOk keeps its value.
        busy.value = false
    }
}

/** Fills lines from the quick text ("coffee 60, bread 35"): the server guesses each part. */
internal fun applyQuick(
    scope: CoroutineScope, quick: MutableState<String>, busy: MutableState<Boolean>, ctx: Context,
    date: MutableState<LocalDate>, lines: MutableState<List<Line>>, cats: MutableState<List<CalendarApi.Category>>,
    storeTouched: MutableState<Boolean>, store: MutableState<String>, error: MutableState<String?>,
) {
    // Splits on commas, newlines and semicolons: "coffee 60, bread 35" gives two parts, and each
    // part gets its own server call in order.
    val parts = quick.value.split(',', '\n', ';').map { it.trim() }.filter { it.isNotEmpty() }
    if (parts.isEmpty() || busy.value) return
    busy.value = true
    scope.launch {
        try {
            // If any call throws, no line is added, the quick text stays and the error is shown. A
            // store guessed before the failure is kept.
            val made = parts.map { part ->
                val g = CalendarApi.guess(ctx, part, null, null, date.value.toString(), null)
                if (!storeTouched.value && g.store != null) store.value = g.store
                // A part with no guessed category falls back to the first category and is not
                // marked guessed. A missing amount leaves the field empty.
                Line(
                    g.categoryId ?: cats.value.firstOrNull()?.id,
                    g.amount?.let(::expenseAmountText).orEmpty(),
                    g.note,
                    guessed = g.categoryId != null,
                    amounts = g.amounts,
                )
            }
            // Lines still empty give way to the guessed ones.
            lines.value = lines.value.filter { it.amount.isNotBlank() || it.note.isNotBlank() } + made
            quick.value = ""
            error.value = null
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            // busy is cleared whether the guesses succeed or fail.
            busy.value = false
        }
    }
}

/** A new expense's line guesses its category, usual prices and store from its note. */
internal suspend fun guessFromNote(
    existing: CalendarApi.Expense?, ln: Line, ctx: Context, store: MutableState<String>,
    lines: MutableState<List<Line>>, storeTouched: MutableState<Boolean>,
) {
    // Runs only for a new expense whose line has a note.
    if (existing != null || ln.note.isBlank()) return
    // Waits 400 ms before asking. If the coroutine is cancelled during the wait, no request is
    // made.
    delay(400)
    val g = runCatching { CalendarApi.guess(ctx, null, ln.note, store.value, null, ln.amount.toDoubleOrNull()) }.getOrNull() ?: return
    // The line is matched by key, not index, so the result lands on the right line even if lines
    // moved meanwhile. A touched line keeps its category, but amounts are replaced on every line
    // that matches.
    lines.value = lines.value.map {
        if (it.key != ln.key) it
        else it.copy(
            categoryId = if (!it.touched && g.categoryId != null) g.categoryId else it.categoryId,
            guessed = if (!it.touched && g.categoryId != null) true else it.guessed,
            amounts = g.amounts,
        )
    }
    if (!storeTouched.value && g.store != null) store.value = g.store
}

/** Changes line [i] (not while saving); a category picked by hand is no longer guessed over. */
internal fun setLine(
    busy: MutableState<Boolean>, lines: MutableState<List<Line>>, error: MutableState<String?>, i: Int,
    change: (Line) -> Line,
) {
    if (busy.value) return
    // A change that alters categoryId marks the line touched, so guessFromNote stops replacing it.
    // Other edits leave touched as it was.
    lines.value = lines.value.mapIndexed { j, l ->
        if (j != i) l else change(l).let { n -> if (n.categoryId != l.categoryId) n.copy(touched = true) else n }
    }
    error.value = null
}

/** Removes a saved photo from the expense. */
internal fun dropKept(
    existing: CalendarApi.Expense?, scope: CoroutineScope, ctx: Context,
    kept: MutableState<List<CalendarApi.ExpensePhoto>>, error: MutableState<String?>, p: CalendarApi.ExpensePhoto,
) {
    // Only a saved expense has photos to remove. The local list shrinks only after the server
    // confirms.
    val e = existing ?: return
    scope.launch {
        runCatching { CalendarApi.removeExpensePhoto(ctx, e.id, p.fileId) }
            .onSuccess { kept.value = kept.value - p }.onFailure { error.value = it.message }
    }
}

/** Typed amount: digits and one decimal point (a comma counts as one), two decimals at most. */
internal fun expenseAmountInput(v: String): String {
    val s = v.replace(',', '.').filter { it.isDigit() || it == '.' }
    val dot = s.indexOf('.')
    // The part before the first point is capped at 9 digits. After it, further points are dropped
    // and two digits kept: "12,5" gives "12.5", "3.1.49" gives "3.14", and "." stays ".".
    return if (dot < 0) s.take(9) else s.take(dot).take(9) + "." + s.substring(dot + 1).replace(".", "").take(2)
}

/** An amount as the form shows it: "฿60", "฿12.50". */
internal fun expenseMoney(a: Double): String =
    if (a % 1.0 == 0.0) "\u0e3f%,.0f".format(a) else "\u0e3f%,.2f".format(a)

/** An amount as the amount field holds it: "60", "12.5". */
internal fun expenseAmountText(a: Double): String =
    if (a % 1.0 == 0.0) "%.0f".format(Locale.ROOT, a) else a.toString()

/** "fuel", "service" or "wash" for a vehicle cost category, else null. */
internal fun costKind(travel: MutableState<VehicleApi.Overview?>, categoryId: String?): String? {
    // With no overview loaded, every category gives null. A category that sits in several lists
    // takes the first match in the order fuel, service, wash.
    val o = travel.value ?: return null
    return when (categoryId) {
        null -> null
        in o.fuelCategories -> "fuel"
        in o.serviceCategories -> "service"
        in o.washCategories -> "wash"
        else -> null
    }
}

/**
 * The vehicle a cost line belongs to: the one picked on the line, else one whose alias is in the
 * store's name, else the last fuelled, else the current one, else the only one.
 */
internal fun vehicleOf(
    prefs: SharedPreferences, travel: MutableState<VehicleApi.Overview?>, store: MutableState<String>, line: Line,
): String? {
    // A vehicle chosen on the line always wins over the guesses below.
    if (line.vehicleSet) return line.vehicleId
    val active = travel.value?.vehicles?.filterNot { it.archived }.orEmpty()
    // Only vehicles that are not archived count. An alias matches by case-insensitive containment
    // in the store name, and blank aliases are skipped, since an empty alias is contained in every
    // name.
    active.firstOrNull { v -> v.aliases.any { it.isNotBlank() && store.value.contains(it, ignoreCase = true) } }?.let { return it.id }
    prefs.getString("last", null)?.takeIf { id -> active.any { it.id == id } }?.let { return it }
    // The saved "last" id and the current id are used only when they name an active vehicle. With
    // two or more active vehicles and no other match, the result is null.
    return travel.value?.currentId?.takeIf { id -> active.any { it.id == id } } ?: active.singleOrNull()?.id
}

/** A cost line's vehicle, odometer and, for fuel, litres and a full tank. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun VehicleFields(
    ln: Line, costKind: String, vehicles: List<VehicleApi.Vehicle>, vehicle: String?, whenDate: LocalDate,
    onChange: ((Line) -> Line) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(S.xs)) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
            vehicles.forEach { v ->
                Chip(v.name, v.id == vehicle) { onChange { it.copy(vehicleId = v.id, vehicleSet = true) } }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
            // The odometer passes through expenseAmountInput, so it follows the same rules as
            // amounts: 9 integer digits and two decimals.
            OutlinedTextField(
                ln.odometer, { v -> onChange { it.copy(odometer = expenseAmountInput(v)) } }, Modifier.weight(1f),
                label = { Text(stringResource(R.string.mobile_trvOdometer)) }, singleLine = true, textStyle = Txt.body,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), colors = fieldColors(),
            )
            // Litres and the full-tank switch appear only for fuel lines.
            if (costKind == "fuel") {
                OutlinedTextField(
                    ln.litres, { v -> onChange { it.copy(litres = expenseAmountInput(v)) } }, Modifier.weight(1f),
                    label = { Text(stringResource(R.string.mobile_trvLitres)) }, singleLine = true, textStyle = Txt.body,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), colors = fieldColors(),
                )
                Text(stringResource(R.string.mobile_trvFull), style = Txt.xs, color = C.muted)
                Switch(ln.full, { f -> onChange { it.copy(full = f) } })
            }
        }
    }
}

/** The form's new photos go to the upload queue, to be attached to expense [id] once sent. */
internal suspend fun expenseFormQueueShots(shots: MutableState<List<String>>, ctx: Context, id: String?) {
    // Nothing is queued without an id or without new shots. The key "expense-photo:" plus the id
    // links the uploads to the expense, and shots is cleared so the same photos are not queued
    // twice.
    if (id == null || shots.value.isEmpty()) return
    app.renvatia.work.Uploads.enqueue(ctx, shots.value.map(Uri::parse), "expenses", "expense-photo:$id")
    shots.value = emptyList()
}

/** A small ✕ on a thumbnail's corner. */
@Composable
internal fun BoxScope.PhotoDrop(enabled: Boolean, onClick: () -> Unit) {
    // A 22 dp circle in the thumbnail's top end corner. The click is off when enabled is false.
    Box(
        Modifier.align(Alignment.TopEnd).size(22.dp).clip(CircleShape).background(C.navy.copy(alpha = 0.7f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(Ph.x, stringResource(R.string.common_remove), Modifier.size(14.dp), tint = C.onBlue) }
}

/** Items that wrap onto as many rows as they need. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun <T> FlowRowCompat(items: List<T>, content: @Composable (T) -> Unit) {
    // The same S.xs spacing is used between items and between rows.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalArrangement = Arrangement.spacedBy(S.xs)) {
        items.forEach { content(it) }
    }
}
