/*
 * Bills split among friends: the list of bills, the form that makes or edits one (kept as a draft
 * until saved), a saved bill's detail (who paid, PromptPay QR for what is left, cash payments to
 * approve, share and copy the link, delete) and the bill settings (my default PromptPay id and the
 * friends a bill can name). The pieces (BillDraft, BillFormLambda11, BillDetailContent, BillSettings,
 * BillFriendsSection...) are hosted here, with the small parts and actions they name.
 */
package app.renvatia.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color as AColor
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import app.renvatia.core.design.R
import app.renvatia.net.BillChatApi
import app.renvatia.net.BillSplit
import app.renvatia.net.PromptPay
import app.renvatia.net.SettingsApi
import app.renvatia.net.ThingsApi
import app.renvatia.net.TripApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.Segmented
import app.renvatia.ui.kit.fieldColors
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The bills: list, make (or a saved bill's detail), settings. [billId] opens that bill. */
@Composable
fun BillsSheet(day: LocalDate, billId: String?, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("bills", Context.MODE_PRIVATE) }
    // Opening with a billId starts on the Make tab, so that bill's detail shows once the first
    // load finds it; without one the sheet starts on the list.
    val tab = remember { mutableStateOf(if (billId != null) "Make" else "Bills") }
    // An unsaved draft outlives the sheet.
    val draft = remember { mutableStateOf(prefs.getString("draft", null)?.let { runCatching { BillDraft.restore(it) }.getOrNull() }) }
    // This stays null until the first load succeeds. Meanwhile the list tab shows nothing, and a
    // draft that has an id stays in the form, because the saved-bill lookup below finds no match.
    var bills by remember { mutableStateOf<List<ThingsApi.Bill>?>(null) }
    var friends by remember { mutableStateOf(emptyList<ThingsApi.Friend>()) }
    // True while a saved bill is shown as its editable form instead of its detail. A tab switch, a
    // save or starting a new bill sets it back to false.
    var editing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    // Each reload++ restarts this effect: Compose cancels any load still running, then fetches
    // bills and friends again. Both calls share one runCatching, so if either fails the old lists
    // stay and only the message is set.
    LaunchedEffect(reload) {
        runCatching { ThingsApi.bills(ctx) to ThingsApi.friends(ctx) }
            .onSuccess { (b, f) ->
                bills = b; friends = f; error = null
                // The bill named by billId becomes the draft only on the first load (reload == 0).
                // Later reloads leave alone whatever draft the user has moved to since. If no bill
                // has that id, the draft is not changed.
                if (billId != null && reload == 0) b.firstOrNull { it.id == billId }?.let { draft.value = BillDraft.open(it) }
            }.onFailure { error = it.message }
    }
    // Every draft change goes through keep, so the state and the stored copy move together.
    fun keep(d: BillDraft?) {
        draft.value = d
        // Only an unsaved draft (id null) is written to prefs as JSON. A null draft or a saved
        // bill's draft removes the key, so reopening the sheet never restores a bill that already
        // exists.
        prefs.edit().apply { if (d == null || d.id != null) remove("draft") else putString("draft", d.json()) }.apply()
    }
    // The tab keys are fixed strings and the labels are localised. Segmented deals only in labels,
    // so the callback maps the chosen label back to the first key whose label matches.
    val labels = mapOf("Bills" to stringResource(R.string.tools_bills), "Make" to stringResource(R.string.bills_make), "Settings" to stringResource(R.string.bills_settingsTitle))
    SheetFrame(stringResource(R.string.tools_bills), onDismiss) {
        // Switching tabs also clears editing, so coming back to Make shows a saved bill's detail
        // rather than its form.
        Segmented(labels.values.toList(), labels.getValue(tab.value), { l -> tab.value = labels.entries.first { it.value == l }.key; editing = false })
        error?.let { Banner(it, BannerTone.Danger) }
        when (tab.value) {
            "Bills" -> BillsSheetBillList(bills.orEmpty(), draft, tab)
            "Settings" -> BillSettingsTab(friends) { reload++ }
            else -> {
                // With no draft, a fresh one dated to day is made and stored through keep. This
                // happens during composition, so the next pass reads it from draft.value.
                val d = draft.value ?: BillDraft(spentOn = day.toString()).also { keep(it) }
                // This is non-null only when the draft has an id and the loaded list holds that
                // bill.
                val saved = d.id?.let { id -> bills?.firstOrNull { it.id == id } }
                // After a delete, the draft is cleared before the reload and the switch to the
                // list. Without that, Make would try to show a bill that no longer exists.
                if (saved != null && !editing) BillDetail(saved, { reload++ }, { editing = true }) { keep(null); reload++; tab.value = "Bills" }
                else BillForm(d, ::keep, friends) { b -> editing = false; keep(BillDraft.open(b)); reload++ }
            }
        }
        // This shows only while a saved bill is on Make. It starts a blank draft for day, and keep
        // stores it because its id is null.
        if (tab.value == "Make" && draft.value?.id != null) SecondaryButton("+ " + stringResource(R.string.bills_make), {
            editing = false; keep(BillDraft(spentOn = day.toString()))
        }, modifier = Modifier.fillMaxWidth())
    }
}

/** Why a bill can't be saved yet. */
enum class BillProblem(val text: Int) {
    /**
     * Each entry holds a string resource id; BillForm turns it into text with ctx.getString when
     * save is refused.
     */
    Title(R.string.bills_problemTitle),
    Invalid(R.string.bills_problemInvalid),
    Amounts(R.string.bills_problemAmounts),
    Mismatch(R.string.bills_problemMismatch),
}

/** The form of a bill: what, when, PromptPay, the people, and the amounts by person or by line. */
@Composable
private fun ColumnScope.BillForm(draft: BillDraft, onChange: (BillDraft) -> Unit, friends: List<ThingsApi.Friend>, tripContext: TripApi.MoneyContext? = null, onSaved: (ThingsApi.Bill) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // This is passed to billFormChange and the section helpers below. While either busy flag is
    // true, edits routed through set are dropped.
    val paymentsBusy = remember { mutableStateOf(false) }
    // Holds the index, as text, of the person whose colour row is open, or null when none is open.
    val coloursFor = remember { mutableStateOf<String?>(null) }
    // Every edit goes through billFormChange, which ignores it during a save or payment action and
    // otherwise clears the error before handing the new draft to onChange.
    val set = { d: BillDraft -> billFormChange(onChange, error, busy, paymentsBusy, d) }
    error.value?.let { Banner(it, BannerTone.Danger) }
    BillField(draft.title, { set(draft.copy(title = it)) }, stringResource(R.string.mobile_title), "bill-title", enabled = !busy.value)
    // spentOn is kept as ISO text, for example day.toString() gives "2024-03-05" form, so
    // LocalDate.parse reads it back. Date steps still pass through set, so they are ignored while
    // busy.
    DateStepper(stringResource(R.string.mobile_calDate), LocalDate.parse(draft.spentOn), onDate = { set(draft.copy(spentOn = it.toString())) })
    BillField(draft.note, { set(draft.copy(note = it)) }, stringResource(R.string.mobile_calNote), "bill-note", enabled = !busy.value)
    BillField(draft.promptpay, { set(draft.copy(promptpay = it)) }, stringResource(R.string.bills_promptpay), "bill-promptpay", enabled = !busy.value)
    Text(stringResource(R.string.mobile_thPeople), style = Txt.label, color = C.muted)
    draft.people.forEachIndexed { i, p ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
            Box(Modifier.size(32.dp).clip(CircleShape).background(colourOf(p.colour))
                .clickable { coloursFor.value = if (coloursFor.value == "$i") null else "$i" })
            // The label is the position, so the first person reads "#1". It shifts when someone
            // above is removed.
            BillField(p.name, { v -> set(draft.person(i) { it.copy(name = v) }) }, "#${i + 1}", "bill-person-$i", Modifier.weight(1f), enabled = !busy.value)
            Chip(stringResource(R.string.bills_paid), p.paid) { set(draft.person(i) { it.copy(paid = !it.paid) }) }
            BillIcon(Ph.x, stringResource(R.string.common_remove), "bill-remove-person-$i", !busy.value) { set(draft.removePerson(i)) }
        }
        // The colours row is built with onChange and both busy flags, then invoked, and draws
        // under the person it belongs to.
        if (coloursFor.value == "$i") BillFormColoursRow(draft, i, onChange, error, busy, paymentsBusy, coloursFor)()
    }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
        // Friends already in the bill, matched by friendId, get no chip. If friend f1 is a person,
        // "+ f1's name" is not offered. An added friend brings their name, colour, id and photo.
        friends.filter { f -> draft.people.none { it.friendId == f.id } }.forEach { f ->
            Chip("+ ${f.name}", false) { set(draft.addPerson(BillPersonDraft(f.name, f.colour, f.id, photoUrl = f.photoUrl))) }
        }
        Chip(stringResource(R.string.bills_addPerson), false) { set(draft.addPerson()) }
    }
    val byPerson = stringResource(R.string.bills_amountsByPerson)
    val byLine = stringResource(R.string.bills_amountsByLine)
    // Switching mode only flips byPeople; the amounts and lines already typed stay in the draft.
    Segmented(listOf(byPerson, byLine), if (draft.byPeople) byPerson else byLine, { set(draft.copy(byPeople = it == byPerson)) })
    if (draft.byPeople) {
        draft.people.forEachIndexed { i, _ ->
            BillField(draft.amounts.getOrElse(i) { "" }, { set(draft.amount(i, it)) }, draft.name(i), "bill-amount-$i", numeric = true, enabled = !busy.value)
        }
        BillFormSectionContent(draft, onChange, error, busy, paymentsBusy)(this)
    } else billFormLines(draft, onChange, error, busy, paymentsBusy)(this)
    // split can throw on unfinished input. runCatching hides the total in that case instead of
    // breaking composition.
    val split = runCatching { draft.split() }.getOrNull()
    if (split != null) Text(stringResource(R.string.bills_total) + " · " + baht(split.total), style = Txt.h3, color = C.ink)
    PrimaryButton(stringResource(R.string.common_save), {
        // problem() is checked before any network call. A refusal shows its localised text and
        // returns without setting busy.
        val problem = draft.problem()
        if (problem != null) { error.value = ctx.getString(problem.text); return@PrimaryButton }
        // busy is set before launch, so the button is disabled and edits are dropped from the next
        // frame on, and a second tap cannot start a second save.
        busy.value = true
        scope.launch {
            try {
                // Text fields are sent trimmed. A null draft.id creates the bill, otherwise it
                // updates. onSaved receives the bill the server returns.
                onSaved(ThingsApi.saveBill(ctx, draft.id, draft.title.trim(), draft.spentOn, draft.note.trim(), draft.promptpay.trim(), draft.personInputs(), draft.lines(), draft.receiptFileId, tripContext))
            } catch (e: Exception) {
                // Cancellation is rethrown, so leaving the screen mid-save is not shown as an
                // error. The finally block clears busy on every path.
                if (e is CancellationException) throw e
                error.value = e.message
            } finally {
                busy.value = false
            }
        }
    }, enabled = !busy.value, loading = busy.value, modifier = Modifier.fillMaxWidth().testTag("bill-save"))
}

/** A trip's bill form: a new bill is tied to the plan and stop of [initialContext]; a saved one can be opened to delete it. */
@Composable
internal fun ColumnScope.BillFormContent(
    draft: MutableState<BillDraft>, onSaved: () -> Unit, initialContext: TripFinanceRequest, openBill: ThingsApi.Bill?,
    onBillSheet: (Boolean) -> Unit, onDeleteChange: (Boolean) -> Unit,
) {
    val ctx = LocalContext.current
    // Friends are loaded once for this form; a failed load silently leaves the chips empty.
    var friends by remember { mutableStateOf(emptyList<ThingsApi.Friend>()) }
    LaunchedEffect(Unit) { runCatching { ThingsApi.friends(ctx) }.onSuccess { friends = it } }
    // Edits write straight into the caller's draft state. The saved bill itself is not passed on,
    // only the onSaved signal.
    BillForm(draft.value, { draft.value = it }, friends, initialContext.context) { onSaved() }
    // Delete here only asks the caller to confirm through onDeleteChange(true); nothing is deleted
    // in this function.
    if (openBill != null) SecondaryButton(stringResource(R.string.common_delete), { onDeleteChange(true) }, modifier = Modifier.fillMaxWidth())
}

/** A saved bill's detail in a sheet of its own. */
@Composable
fun BillDetail(bill: ThingsApi.Bill, onClose: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit, onSaved: () -> Unit) =
    SheetFrame(bill.title, onClose) { BillDetail(bill, onSaved, onEdit, onDelete) }

/** A change of the draft, unless a save or a payment is running. */
internal fun billFormChange(
    onChange: (BillDraft) -> Unit, error: MutableState<String?>, busy: MutableState<Boolean>,
    paymentsBusy: MutableState<Boolean>, draft: BillDraft,
) {
    // Returning here drops the edit entirely, so a change made during a save is lost rather than
    // queued.
    if (busy.value || paymentsBusy.value) return
    error.value = null
    onChange(draft)
}

/**
 * Same as billFormChange; only the order of the error and busy arguments differs.
 */
internal fun change(
    onChange: (BillDraft) -> Unit, busy: MutableState<Boolean>, paymentsBusy: MutableState<Boolean>,
    error: MutableState<String?>, draft: BillDraft,
) = billFormChange(onChange, error, busy, paymentsBusy, draft)

/** A saved bill: its people and what each owes, its lines, payments to approve, share, edit, delete. */
@Composable
private fun ColumnScope.BillDetail(bill: ThingsApi.Bill, onChanged: () -> Unit, onEdit: () -> Unit, onDeleted: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    // When set, this holds a photo URL in its second part, which the dialog at the end opens full
    // width; null means the dialog is closed.
    val original = remember { mutableStateOf<Pair<String?, String>?>(null) }
    val deleting = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // Holds the id of the person whose PromptPay QR dialog is open.
    val qrFor = remember { mutableStateOf<String?>(null) }
    Text(bill.title, style = Txt.h3, color = C.ink, fontWeight = FontWeight.SemiBold)
    // The share link is built from bill.shareToken, and shares are computed once per composition
    // from the bill.
    BillDetailContent(
        bill, onChanged, error, original, deleting, ThingsApi.shares(bill), scope, ctx, qrFor,
        "https://app.example/bill/${bill.shareToken}", onEdit, confirmDelete,
    )
    qrFor.value?.let { id ->
        val p = bill.people.firstOrNull { it.id == id } ?: return@let
        // The QR amount is what is still unpaid for that person, not their full share, and 0.0
        // when the split has no entry for them.
        val left = BillSplit.split(bill.items, bill.people).people.firstOrNull { it.personId == id }?.remaining ?: 0.0
        AlertDialog(
            onDismissRequest = { qrFor.value = null },
            title = { Text("${p.name} · ${baht(left)}") },
            text = { Column { QrSection(bill.promptpay?.let { PromptPay.payload(it, left) }, bill, p, left, scope, ctx, error) } },
            confirmButton = { TextButton(onClick = { qrFor.value = null }) { Text(stringResource(R.string.common_close)) } },
            containerColor = C.surface,
        )
    }
    // The dialog closes before the call starts, and deleting covers the wait.
    if (confirmDelete.value) ConfirmDialog(stringResource(R.string.common_delete) + "?", bill.title, { confirmDelete.value = false }) {
        confirmDelete.value = false
        deleting.value = true
        scope.launch {
            // onDeleted runs only after the server confirms. A failure keeps the detail open with
            // its message, and deleting is cleared either way.
            runCatching { ThingsApi.deleteBill(ctx, bill.id) }.onSuccess { onDeleted() }.onFailure { error.value = it.message }
            deleting.value = false
        }
    }
    original.value?.let { (_, url) ->
        AlertDialog(
            onDismissRequest = { original.value = null },
            text = { RemoteThumb(url, Modifier.fillMaxWidth()) },
            confirmButton = { TextButton(onClick = { original.value = null }) { Text(stringResource(R.string.common_close)) } },
            containerColor = C.surface,
        )
    }
}

/** Each person: what they owe, a QR for what is left when the bill has a PromptPay id, paid or not. */
@Composable
internal fun ColumnScope.billDetailPeople(
    bill: ThingsApi.Bill, shares: Map<String, Double>, ctx: Context, acting: String?, qrFor: MutableState<String?>,
    original: MutableState<Pair<String?, String>?>, act: (String, suspend () -> Unit) -> Unit,
) {
    // The split is recomputed from the bill's items and people, keyed by personId, to find each
    // person's remaining amount.
    val left = BillSplit.split(bill.items, bill.people).people.associateBy { it.personId }
    bill.people.forEach { p ->
        ListRow(
            p.name, modifier = Modifier.testTag("bill-person-${p.name}"),
            leading = {
                Box(Modifier.clickable(enabled = p.photoUrl != null) { original.value = null to p.photoUrl.orEmpty() }) { PersonAvatar(p) }
            },
            trailing = {
                Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
                    // A person missing from shares shows 0; the amount turns green once paidAt is
                    // set.
                    Text(baht(shares[p.id] ?: 0.0), style = Txt.mono, color = if (p.paidAt != null) C.green else C.ink)
                    // The QR tag shows only when the bill has a PromptPay id and the person still
                    // owes more than 0. A person with remaining 0.0 gets none.
                    if (bill.promptpay != null && (left[p.id]?.remaining ?: 0.0) > 0) Text(
                        "QR", Modifier.background(C.blue).pressable { qrFor.value = p.id }.padding(horizontal = S.sm, vertical = S.xs),
                        style = Txt.xs, color = C.onBlue,
                    )
                    // Tapping the mark toggles paid through act keyed "paid:<id>". It is disabled
                    // while any bill action runs, that is, while acting is non-null.
                    Text(
                        if (p.paidAt != null) "✓" else "○",
                        Modifier.pressable(acting == null) { act("paid:${p.id}") { payNow(ctx, bill, p, p.paidAt) } }.padding(horizontal = S.xs),
                        style = Txt.h3, color = if (p.paidAt != null) C.green else C.muted,
                    )
                }
            },
        )
    }
}

/** Marks [person] paid, or not paid when they were ([paidAt] set). */
internal suspend fun payNow(ctx: Context, bill: ThingsApi.Bill, person: ThingsApi.Person, paidAt: String?) {
    // A null paidAt sends true, marking the person paid; a set one sends false to undo it.
    ThingsApi.setPaid(ctx, bill, person.id, paidAt == null)
}

/** A bill action keyed [key] while it runs; the bill reloads after it, or its error shows. */
internal fun act(
    scope: CoroutineScope, acting: MutableState<String?>, error: MutableState<String?>, onChanged: () -> Unit,
    key: String, block: suspend () -> Unit,
) {
    // Only one action at a time: a tap while another is running is ignored, not queued.
    if (acting.value != null) return
    // The key lets rows tell which action is running; it is cleared after success or failure.
    acting.value = key
    error.value = null
    scope.launch {
        // onChanged runs only on success. Cancellation is rethrown rather than shown, and any
        // other failure becomes the shared error text.
        runCatching { block() }.onSuccess { onChanged() }.onFailure { if (it is CancellationException) throw it; error.value = it.message }
        acting.value = null
    }
}

/** A settings action: [busy] while it runs, then a reload, or its error. */
internal fun act(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, reload: MutableState<Int>,
    block: suspend () -> Unit,
) {
    scope.launch {
        // busy is set inside the launched coroutine, so it turns true when the coroutine starts,
        // not at the tap.
        busy.value = true
        error.value = null
        try {
            block()
            // reload is bumped only after block returns, so a failed call triggers no refresh.
            reload.value++
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // When the exception has no message, its toString() is shown instead, so the banner is
            // never blank.
            error.value = e.message ?: e.toString()
        } finally {
            busy.value = false
        }
    }
}

/** A line's amount, and its quantity when more than one. */
@Composable
internal fun BillDetailLine(item: ThingsApi.Line) {
    // Shows the line's amount formatted by baht.
    Text(baht(item.amount), style = Txt.mono, color = C.ink)
}

/** The cash payments friends said they made, to approve or reject. */
@Composable
internal fun BillPayments(bill: ThingsApi.Bill, onChanged: () -> Unit, enabled: Boolean, onBusy: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only payments with status "pending" are listed. With none, nothing is drawn, not even an
    // empty column.
    val pending = bill.payments.filter { it.status == "pending" }
    if (pending.isEmpty()) return
    Column {
        pending.forEach { p ->
            val busy = remember(p.id) { mutableStateOf(false) }
            val error = remember(p.id) { mutableStateOf<String?>(null) }
            error.value?.let { Banner(it, BannerTone.Danger) }
            PaymentApprovalContent(bill, p, enabled, onBusy, scope, ctx, onChanged, busy, error)
        }
    }
}

/** My default PromptPay id and my bill friends. */
@Composable
private fun ColumnScope.BillSettingsTab(friends: List<ThingsApi.Friend>, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The local list is rebuilt whenever the sheet passes in a new friends list, which replaces
    // any local copy.
    val list = remember(friends) { mutableStateOf(friends) }
    val busy = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<ThingsApi.Friend?>(null) }
    val photoFor = remember { mutableStateOf<ThingsApi.Friend?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableStateOf(0) }
    // A new friend starts with the first colour in COLOURS.
    val newColour = remember { mutableStateOf(COLOURS.first()) }
    val newName = remember { mutableStateOf("") }
    // The reload.value > 0 check skips the first composition. Each settings change bumps reload,
    // which calls onChanged, and the sheet then refetches friends, which resets list above.
    LaunchedEffect(reload.value) { if (reload.value > 0) onChanged() }
    // A friend's photo is picked from the gallery and uploaded; it shows once it is attached.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val f = photoFor.value
        // photoFor is cleared before the upload starts, so the effect below does not reopen the
        // picker. A cancelled pick gives a null uri and uploads nothing.
        photoFor.value = null
        if (uri != null && f != null) scope.launch { enqueueFriendPhoto(ctx, uri, f) }
    }
    // Setting photoFor opens the image picker. If launching fails, photoFor is cleared so the next
    // tap can try again.
    LaunchedEffect(photoFor.value) { if (photoFor.value != null) runCatching { pick.launch("image/*") }.onFailure { photoFor.value = null } }
    BillSettings { }
    ReceiversCard()
    error.value?.let { Banner(it, BannerTone.Danger) }
    SectionCard(title = stringResource(R.string.bills_friendName)) {
        // The friends section is drawn inside this card's ColumnScope and shares all of this tab's
        // state holders.
        BillFriendsSection(list, busy, editing, scope, ctx, photoFor, error, reload, newColour, newName)(this)
    }
    editing.value?.let { f ->
        val name = remember(f) { mutableStateOf(f.name) }
        val colour = remember(f) { mutableStateOf(f.colour) }
        AlertDialog(
            onDismissRequest = { editing.value = null },
            text = { BillSettingsFields(name, colour) },
            confirmButton = {
                TextButton(onClick = {
                    editing.value = null
                    act(scope, busy, error, reload) { ThingsApi.updateFriend(ctx, f.id, name.value.trim(), colour.value, null, false) }
                }, enabled = name.value.isNotBlank()) { Text(stringResource(R.string.common_save)) }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text(stringResource(R.string.common_cancel)) } },
            containerColor = C.surface,
        )
    }
}

/** The PromptPay accounts money is paid to (one is the default), and whether paid bills become expenses. */
@Composable
private fun ReceiversCard() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateOf(emptyList<BillChatApi.Receiver>()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var auto by remember { mutableStateOf<Boolean?>(null) }
    val promptpay = remember { mutableStateOf("") }
    val label = remember { mutableStateOf("") }
    // Receivers and the auto-expense flag load once, in one runCatching. If receivers fails, auto
    // stays null and the switch stays hidden.
    LaunchedEffect(Unit) {
        runCatching { list.value = BillChatApi.receivers(ctx); auto = BillChatApi.autoBillExpense(ctx) }.onFailure { error.value = it.message }
    }
    SectionCard(title = stringResource(R.string.bills_promptpayCollect)) {
        Column(Modifier.padding(horizontal = S.md).padding(bottom = S.md), verticalArrangement = Arrangement.spacedBy(S.xs)) {
            error.value?.let { Banner(it, BannerTone.Danger) }
            list.value.forEach { r ->
                ListRow(r.label, subtitle = r.promptpay + if (r.isDefault) " · ✓" else "", trailing = {
                    ReceiversCardActions(r, scope, ctx, busy, error, list).Content()
                })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
                Field(promptpay.value, { promptpay.value = it }, stringResource(R.string.bills_promptpay), Modifier.weight(1f), !busy.value)
                Field(label.value, { label.value = it }, stringResource(R.string.mobile_title), Modifier.weight(1f), !busy.value)
            }
            SecondaryButton(stringResource(R.string.common_add), {
                val pp = promptpay.value.trim()
                val name = label.value.trim()
                // An empty label falls back to the PromptPay id: with label "" and id "X" the
                // receiver is named "X". The fields are cleared only after addReceiver returns,
                // and the list it returns replaces the shown one.
                runReceiversCard(scope, busy, error, list, ctx) { BillChatApi.addReceiver(ctx, pp, name.ifEmpty { pp }).also { promptpay.value = ""; label.value = "" } }
            }, enabled = !busy.value && promptpay.value.isNotBlank())
            auto?.let { on ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.bills_autoExpense), Modifier.weight(1f), style = Txt.sm, color = C.ink)
                    // The switch shows whatever value the server returns. On failure auto keeps
                    // its old value, so the switch goes back to it. busy does not block the
                    // switch.
                    Switch(on, { v -> scope.launch { runCatching { auto = BillChatApi.setAutoBillExpense(ctx, v) }.onFailure { error.value = it.message } } })
                }
            }
        }
    }
}

/** Runs a receivers change and shows the list it gives back, or its error. */
internal fun runReceiversCard(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    list: MutableState<List<BillChatApi.Receiver>>, context: Context, action: suspend () -> List<BillChatApi.Receiver>,
) {
    // A change asked for while another is running is dropped.
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        // The server's returned list replaces the shown one wholesale. Cancellation is rethrown;
        // other failures set the error, and busy is cleared after either.
        runCatching { action() }.onSuccess { list.value = it }.onFailure { if (it is CancellationException) throw it; error.value = it.message }
        busy.value = false
    }
}

/**
 * Wrapped as a lambda for runReceiversCard, which replaces the list with the one this call
 * returns.
 */
internal fun makeDefaultAction(context: Context, receiver: BillChatApi.Receiver): suspend () -> List<BillChatApi.Receiver> =
    { BillChatApi.makeDefault(context, receiver.id) }

internal fun removeAction(context: Context, receiver: BillChatApi.Receiver): suspend () -> List<BillChatApi.Receiver> =
    { BillChatApi.removeReceiver(context, receiver.id) }

/** A friend's rename: opens the name and colour dialog. */
@Composable
internal fun FriendRenameButton(fr: ThingsApi.Friend, busy: MutableState<Boolean>, editing: MutableState<ThingsApi.Friend?>) {
    // The edit icon only sets editing, which makes BillSettingsTab open the name and colour dialog
    // for this friend. The test tag uses the friend's name.
    BillIcon(Ink.edit, stringResource(R.string.common_edit), "friend-edit-${fr.name}", !busy.value) { editing.value = fr }
}

/** Saves my default PromptPay id to my profile. */
internal suspend fun saveBillSettings(ctx: Context, promptpay: String, onPromptpay: (String) -> Unit) {
    SettingsApi.update(ctx, defaultPromptpay = promptpay)
    // onPromptpay runs only after the profile update returns; if the update throws, it is not
    // called.
    onPromptpay(promptpay)
}

// ── Small bill parts ──────────────────────────────────────────────────

/** Colour names a person or friend can take. */
val COLOURS = listOf("blue", "green", "orange", "red", "purple", "pink", "teal", "yellow")

/** The colours new people get in turn. */
val billColours = COLOURS

/**
 * Any name not matched here, "blue" and unknown names included, takes the else colour, so a colour
 * string never fails.
 */
fun colourOf(name: String): Color = when (name) {
    "green" -> Color(0xFF16A34A)
    "orange" -> Color(0xFFEA580C)
    "red" -> Color(0xFFDC2626)
    "purple" -> Color(0xFF7C3AED)
    "pink" -> Color(0xFFDB2777)
    "teal" -> Color(0xFF0D9488)
    "yellow" -> Color(0xFFCA8A04)
    else -> Color(0xFF2563EB)
}

/** An amount as a field holds it: 12.0 gives "12", 12.50 gives "12.5". */
fun Double.moneyInput(): String = BigDecimal.valueOf(this).stripTrailingZeros().toPlainString()

/** A bill's text field; [numeric] ones take an amount. */
@Composable
fun BillField(
    value: String, onChange: (String) -> Unit, label: String, tag: String, modifier: Modifier = Modifier.fillMaxWidth(),
    numeric: Boolean = false, enabled: Boolean = true,
) {
    // Numeric fields pass each change through expenseAmountInput before onChange and show the
    // decimal keyboard.
    OutlinedTextField(
        value, { onChange(if (numeric) expenseAmountInput(it) else it) }, modifier.testTag(tag), enabled = enabled,
        label = { Text(label) }, singleLine = true, textStyle = Txt.body, colors = fieldColors(),
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
    )
}

/** A text field with its label. */
@Composable
fun Field(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier.fillMaxWidth(), enabled: Boolean = true) {
    OutlinedTextField(value, onValueChange, modifier, enabled = enabled, label = { Text(label) }, singleLine = true, textStyle = Txt.body, colors = fieldColors())
}

/** A round icon button of the bill screens. */
@Composable
fun BillIcon(icon: ImageVector, desc: String, tag: String? = null, enabled: Boolean = true, onClick: () -> Unit) {
    // The 48.dp box is the touch target and the icon is 20.dp. The test tag is added only when
    // given, and the tint is muted while disabled.
    Box(
        Modifier.size(48.dp).clip(CircleShape).clickable(enabled = enabled, onClick = onClick).then(if (tag != null) Modifier.testTag(tag) else Modifier),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, desc, Modifier.size(20.dp), tint = if (enabled) C.iconTone else C.muted) }
}

/** Marks of the bill screens. */
object BillIcons {
    val bill: ImageVector get() = Icons.AutoMirrored.Rounded.ReceiptLong
}

/** A QR code of [payload], [px] pixels wide, black on white with a quiet border. */
fun qrBitmap(payload: String, px: Int): Bitmap {
    // The margin hint asks for a 2-module quiet border, and the matrix is encoded at px by px.
    val m = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, px, px, mapOf(EncodeHintType.MARGIN to 2))
    // Pixels are row-major: index i maps to x = i % px and y = i / px. With px = 4, index 6 is (2,
    // 1).
    val pixels = IntArray(px * px) { if (m.get(it % px, it / px)) AColor.BLACK else AColor.WHITE }
    return Bitmap.createBitmap(pixels, px, px, Bitmap.Config.ARGB_8888)
}

/** Saves a bill person's QR to the gallery. */
suspend fun saveQrCode(ctx: Context, bmp: Bitmap, b: ThingsApi.Bill, p: ThingsApi.Person, err: MutableState<String?>) {
    // A failure's message goes into err; a success sets err to null, clearing any earlier message.
    // The amount is passed as "", so the file name ends with the names.
    err.value = runCatching { savePaymentQr(ctx, bmp, "", "${b.title}-${p.name}") }.exceptionOrNull()?.message
}

/** Puts [bmp] in the gallery's Pictures as "PromptPay <name> <amount>.png" and says so. */
fun savePaymentQr(ctx: Context, bmp: Bitmap, amount: String, name: String) {
    val values = ContentValues().apply {
        // The name is trimmed, then every character other than letters, digits, space, dot,
        // underscore and hyphen becomes "_". Name "Lunch/Ann" with amount "" gives "PromptPay
        // Lunch_Ann.png".
        put(MediaStore.Images.Media.DISPLAY_NAME, "PromptPay $name $amount".trim().replace(Regex("[^\\p{L}\\p{N} ._-]"), "_") + ".png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // RELATIVE_PATH exists only from API 29; older versions store the image in MediaStore's
        // default location.
        if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/RenvaTia")
    }
    // error() throws an IllegalStateException with this message; callers such as saveQrCode catch
    // it and show the message.
    val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("No room in the gallery")
    // A missing output stream fails the same way. The toast is shown only after the PNG is
    // written.
    ctx.contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: error("No room in the gallery")
    Toast.makeText(ctx, ctx.getString(R.string.mobile_calSaved), Toast.LENGTH_SHORT).show()
}

/** Shares a bill person's QR with what they owe. */
suspend fun shareBill(ctx: Context, bmp: Bitmap, b: ThingsApi.Bill, p: ThingsApi.Person, amount: Double, err: MutableState<String?>) {
    err.value = runCatching {
        // The file name uses the bill and person ids, so sharing the same person again overwrites
        // the same cached file.
        val f = File(ctx.cacheDir, "shared").apply { mkdirs() }.let { File(it, "promptpay-${b.id}-${p.id}.png") }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // FileProvider needs this authority to match a provider declared for the app; otherwise
        // getUriForFile throws and the message lands in err.
        val uri = FileProvider.getUriForFile(ctx, "app.renvatia.fileprovider", f)
        // The read-grant flag lets the receiving app open the image URI. The text carries the
        // title, the person's name and the amount.
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, "${b.title} · ${p.name} · ${baht(amount)}").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when ctx is not an Activity.
        ctx.startActivity(Intent.createChooser(send, ctx.getString(R.string.mobile_shareTo)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.exceptionOrNull()?.message
}
