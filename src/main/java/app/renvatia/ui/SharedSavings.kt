/*
 * Renders the shared savings goals of a shared calendar space and sends changes to them.
 * SharedSavingsPanel owns the state. It loads goals and the selected goal's deposits and passes
 * them to SharedSavingsContent, which draws them and reports taps back through callbacks. The edit
 * and deposit sheets return their input through save callbacks, and the panel turns that input
 * into JSON commands, sent one at a time behind a busy flag. Each successful send bumps a serial
 * counter that reruns the load, and amounts travel as Long hundredths converted by savingMinor,
 * savingMoney and savingWhole.
 */
package app.renvatia.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SharedCalendarApi
import app.renvatia.ui.kit.AppGuide
import app.renvatia.ui.kit.GuideIcon
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.chunky
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Shows a yyyy-MM-dd value through plannerDate and, unless disabled, opens the platform date
 * picker on tap, reporting the picked day back to change in the same yyyy-MM-dd form.
 */
@Composable
fun PlannerDateRow(label: String, value: String?, disabled: Boolean, change: (String) -> Unit) {
    val context = LocalContext.current
    FormRow(Ph.calendarBlank, label) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                plannerDate(value),
                Modifier.clickable(enabled = !disabled) {
                    // A null or unparsable value falls back to today, so the picker always opens
                    // on a valid day.
                    val initial = value?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now()
                    // DatePickerDialog months are zero-based, hence monthValue - 1 when seeding
                    // and month + 1 when reading back; the third month arrives as 2 and becomes
                    // LocalDate month 3.
                    DatePickerDialog(
                        context,
                        { _, year, month, day -> change(LocalDate.of(year, month + 1, day).toString()) },
                        initial.year,
                        initial.monthValue - 1,
                        initial.dayOfMonth
                    ).show()
                }.padding(end = 8.dp),
                fontSize = 14.sp,
                color = if (value == null) C.muted else C.ink
            )
        }
    }
}

/**
 * Chooses the title and body resources for either the wishes guide or the savings guide from the
 * single flag, then shows them behind the guide icon.
 */
@Composable
fun SavingsGuide(wishes: Boolean = false) {
    val title = stringResource(if (wishes) R.string.mobile_guideWishesTitle else R.string.mobile_guideSavingsTitle)
    val body = stringResource(if (wishes) R.string.mobile_guideWishesBody else R.string.mobile_guideSavingsBody)
    GuideIcon(AppGuide(title, body, emptyList(), "", null))
}

/**
 * Collects amount, date and note for one deposit or withdrawal and hands save the amount in
 * hundredths, the date text, the note, the direction and the idempotency key; nothing is sent
 * unless the amount parses to a positive number of hundredths.
 */
@Composable
fun SharedDepositForm(
    g: SharedCalendarApi.Saving,
    withdraw: Boolean,
    today: LocalDate,
    editable: Boolean,
    conflict: Boolean,
    close: () -> Unit,
    save: (Long, String, String, Boolean, String) -> Unit
) {
    // Idempotency key for this deposit, renewed when the goal or the direction changes
    val key = remember(g.id, withdraw) { UUID.randomUUID().toString() }
    // Keyed like the idempotency key, so switching direction or goal clears the typed amount,
    // while the date and note keep their text as long as this sheet stays composed.
    var amount by remember(withdraw, g.id) { mutableStateOf("") }
    var on by remember { mutableStateOf(today.toString()) }
    var note by remember { mutableStateOf("") }
    // Delays the error highlight until the first press, so an untouched empty field is not shown
    // as an error.
    var tried by remember { mutableStateOf(false) }
    SharedCalendarForm(
        stringResource(if (withdraw) R.string.mobile_sgWithdraw else R.string.mobile_sgDeposit),
        close,
        {
            SmallButton(
                stringResource(if (withdraw) R.string.mobile_sgWithdraw else R.string.mobile_sgDeposit),
                {
                    tried = true
                    // Withdrawals are also typed as positive amounts, with the direction carried by
                    // the withdraw flag (the panel sends them as negative deposits); "12.5" becomes 1250, while "0" or "-3" parse but fail the
                    // positive check, so the press sends nothing.
                    val minor = savingMinor(amount)
                    if (minor != null && minor > 0L) {
                        save(minor, on, note, withdraw, key)
                    }
                },
                enabled = editable
            )
        }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
            Text(
                stringResource(R.string.mobile_sgSaved, savingMoney(g.savedMinor), savingMoney(g.targetMinor)),
                color = C.muted,
                style = Txt.sm
            )
            // Turns red only after a press and only for text that does not parse at all; a zero
            // amount parses, so it blocks saving without marking the field.
            OutlinedTextField(
                amount,
                { amount = it },
                Modifier.fillMaxWidth(),
                enabled = editable,
                singleLine = true,
                isError = tried && savingMinor(amount) == null
            )
            // The date text is passed to save as typed, with no parsing in this form.
            OutlinedTextField(on, { on = it }, Modifier.fillMaxWidth(), enabled = editable, singleLine = true)
            OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), enabled = editable)
            if (conflict) {
                Text(stringResource(R.string.mobile_sfConflict), color = C.redText, style = Txt.xs)
            }
        }
    }
}

/**
 * Edits a goal's title and target. The title lives in the caller's copy and changes through
 * change, while the target is local text seeded from targetMinor, so 150000 shows as "1500.00".
 * Saving copies the parsed target into the goal, with blank or unparsable text becoming 0, and
 * version > 0 decides between updating an existing goal and creating a new one.
 */
@Composable
fun SharedSavingForm(
    g: SharedCalendarApi.Saving,
    editable: Boolean,
    me: String,
    conflict: Boolean,
    change: (SharedCalendarApi.Saving) -> Unit,
    close: () -> Unit,
    save: (SharedCalendarApi.Saving, Boolean) -> Unit,
    delete: () -> Unit
) {
    // Keyed on the goal id only, so title edits, which replace the goal through change, keep the
    // typed target; a zero target starts blank instead of "0.00".
    var target by remember(g.id) {
        mutableStateOf(if (g.targetMinor > 0L) BigDecimal.valueOf(g.targetMinor, 2).toPlainString() else "")
    }
    SharedCalendarForm(
        g.title.ifBlank { stringResource(R.string.mobile_sgNew) },
        close,
        {
            // A goal with version 0 or less is treated as never stored, so delete is hidden and
            // save is flagged as new.
            val exists = g.version > 0
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                if (exists) {
                    SmallButton(stringResource(R.string.common_delete), delete, enabled = editable, icon = Ph.trash)
                }
                // Stays disabled until the title holds non-blank text.
                SmallButton(
                    stringResource(if (exists) R.string.common_edit else R.string.mobile_sgNew),
                    { save(g.copy(targetMinor = savingMinor(target) ?: 0L), !exists) },
                    enabled = editable && g.title.isNotBlank(),
                    icon = if (exists) Ph.pencilSimple else Ph.plus
                )
            }
        }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
            OutlinedTextField(
                g.title,
                { change(g.copy(title = it)) },
                Modifier.fillMaxWidth(),
                enabled = editable,
                singleLine = true
            )
            // A blank target is not flagged; only non-blank text that savingMinor rejects, such as
            // "1.234" with three decimals, is marked as an error.
            OutlinedTextField(
                target,
                { target = it },
                Modifier.fillMaxWidth(),
                enabled = editable,
                singleLine = true,
                isError = target.isNotBlank() && savingMinor(target) == null
            )
            if (conflict) {
                Text(stringResource(R.string.mobile_sfConflict), color = C.redText, style = Txt.xs)
            }
        }
    }
}

/**
 * Stateless list and detail view: with no selected saving it lists every goal, otherwise it shows
 * only that goal, followed by deposit buttons and its deposit history. Every action goes out
 * through callbacks, editing controls appear only when canEdit, and they are disabled while busy.
 */
@Composable
fun SharedSavingsContent(
    goals: List<SharedCalendarApi.Saving>,
    saving: SharedCalendarApi.Saving?,
    deposits: List<SharedCalendarApi.Deposit>,
    canEdit: Boolean,
    busy: Boolean,
    onEdit: () -> Unit,
    onOpen: (SharedCalendarApi.Saving) -> Unit,
    onBack: () -> Unit,
    onDeposit: (Boolean) -> Unit,
    onDeleteDeposit: (SharedCalendarApi.Deposit) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
        if (saving != null) {
            HeaderIconBtn(Ph.caretLeft, onBack)
        }
        Text(saving?.title ?: stringResource(R.string.mobile_sgTitle), Modifier.weight(1f), color = C.ink, style = Txt.h3)
        SavingsGuide()
        if (canEdit) {
            SmallButton(
                stringResource(if (saving == null) R.string.mobile_sgNew else R.string.common_edit),
                onEdit,
                enabled = !busy,
                icon = if (saving == null) Ph.plus else Ph.pencilSimple
            )
        }
    }
    // In detail mode the selected goal reuses the list card, and tapping it calls onOpen again.
    val rows = if (saving == null) goals else listOf(saving)
    for (goal in rows) {
        Column(
            Modifier.fillMaxWidth().chunky(onClick = { onOpen(goal) }).padding(S.sm),
            verticalArrangement = Arrangement.spacedBy(S.sm)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                Box(Modifier.size(44.dp).clip(CircleShape).background(C.raise), Alignment.Center) {
                    Icon(Ph.piggyBank, null, Modifier.size(24.dp), tint = C.iconTone)
                }
                Column(Modifier.weight(1f)) {
                    Text(goal.title, color = C.ink, fontWeight = FontWeight.SemiBold, maxLines = 1, style = Txt.body)
                    Text(
                        stringResource(R.string.mobile_sgSaved, savingMoney(goal.savedMinor), savingMoney(goal.targetMinor)),
                        color = C.muted,
                        style = Txt.sm
                    )
                }
                // The percent is floored, so 99.9 shows as 99%, and completed goals get a
                // different colour.
                Text(
                    "${floor(goal.percent).toInt()}%",
                    color = if (goal.status == "completed") C.accent else C.blueText,
                    fontWeight = FontWeight.Bold,
                    style = if (C.style.terminal) Txt.h3 else Txt.h2
                )
            }
            // The fill fraction is percent / 100 clamped to 0..1, so a goal at 130 percent draws a
            // full bar and a negative percent draws none.
            Box(Modifier.fillMaxWidth().height(10.dp).clip(Radii.pill).background(C.raise)) {
                Box(
                    Modifier.fillMaxWidth((goal.percent / 100).toFloat().coerceIn(0f, 1f))
                        .fillMaxHeight()
                        .clip(Radii.pill).background(C.accent)
                )
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                val chip: @Composable (String) -> Unit = { text ->
                    Text(
                        text,
                        Modifier.clip(Radii.pill).background(C.raise).padding(horizontal = S.sm, vertical = S.xs),
                        color = C.muted,
                        style = Txt.xs
                    )
                }
                // Remaining shows only while something is left; days, daily and monthly chips
                // appear only when those values are present, and the daily and monthly amounts are
                // rounded up to whole units.
                if (goal.remainingMinor > 0L) {
                    chip(stringResource(R.string.mobile_sgRemaining, savingMoney(goal.remainingMinor)))
                }
                goal.daysLeft?.let { chip(stringResource(R.string.mobile_sgDays, it.toString())) }
                goal.perDayMinor?.let { chip(stringResource(R.string.mobile_sgDaily, savingWhole(it))) }
                goal.perMonthMinor?.let { chip(stringResource(R.string.mobile_sgMonthly, savingWhole(it))) }
            }
        }
    }
    // The empty illustration follows the full goal list, not the rows shown.
    if (goals.isEmpty()) {
        PlannerEmpty(R.drawable.game_shared_savings)
    }
    if (saving != null) {
        if (canEdit) {
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                // Both buttons are disabled while busy or when the goal's status is "closed"; they
                // only open the sheet through onDeposit with the direction.
                SmallButton(
                    stringResource(R.string.mobile_sgDeposit),
                    { onDeposit(false) },
                    enabled = !busy && saving.status != "closed",
                    icon = Ph.plus
                )
                SmallButton(
                    stringResource(R.string.mobile_sgWithdraw),
                    { onDeposit(true) },
                    enabled = !busy && saving.status != "closed"
                )
            }
        }
        for (deposit in deposits) {
            Row(
                Modifier.fillMaxWidth().chunky().padding(S.sm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    // The sign of amountMinor picks the prefix and colour, and the absolute value
                    // is formatted, so -1250 shows as 12.5 after the negative prefix in red.
                    Text(
                        (if (deposit.amountMinor < 0L) "\u2212\u0e3f" else "+\u0e3f") + savingMoney(abs(deposit.amountMinor)),
                        color = if (deposit.amountMinor < 0L) C.redText else C.ink,
                        fontWeight = FontWeight.SemiBold,
                        style = Txt.body
                    )
                    Text(plannerDate(deposit.onDate), color = C.muted, style = Txt.xs)
                    if (deposit.note.isNotBlank()) {
                        Text(deposit.note, color = C.muted, style = Txt.xs)
                    }
                }
                if (canEdit) {
                    SmallButton(
                        stringResource(R.string.common_delete),
                        { onDeleteDeposit(deposit) },
                        enabled = !busy,
                        icon = Ph.trash
                    )
                }
            }
        }
    }
}

/**
 * Stateful controller for the savings screen. Most state is keyed on space.id and owner, so
 * switching space or signed-in user resets it, while busy, error and serial survive those
 * switches.
 */
@Composable
fun SharedSavingsPanel(
    space: SharedCalendarApi.Space,
    today: LocalDate,
    refresh: String,
    onForbidden: () -> Unit,
    initialItem: String? = null
) {
    val context = LocalContext.current
    val owner = RenvaTiaAuth.userId(context)
    val scope = rememberCoroutineScope()
    var goals by remember(space.id, owner) { mutableStateOf<List<SharedCalendarApi.Saving>>(emptyList()) }
    // Holds a goal id; initialItem seeds it only at first composition for each space and user.
    var selected by remember(space.id, owner) { mutableStateOf(initialItem) }
    var deposits by remember(space.id, owner) { mutableStateOf<List<SharedCalendarApi.Deposit>>(emptyList()) }
    var editing by remember(space.id, owner) { mutableStateOf<SharedCalendarApi.Saving?>(null) }
    // null: no deposit sheet, false: deposit, true: withdraw
    var depositMode by remember(space.id, owner) { mutableStateOf<Boolean?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    // Counts successful sends; as a key of the loading effect, each increment triggers a reload.
    var serial by remember { mutableStateOf(0) }
    // Envelope of the last unsent command, reused when the same command is retried
    var retry by remember(space.id, owner) { mutableStateOf<JSONObject?>(null) }
    // Only the owner and editor roles on a non-archived space may change anything; every other
    // role gets a read-only view.
    val canEdit = space.role in listOf("owner", "editor") && !space.archived

    // Reuses the stored envelope only when its command serializes to exactly the same JSON as c,
    // otherwise builds a fresh one. Storing it before sending leaves it in place after a failure
    // for an identical retry, and clearing it after success makes the next command start fresh.
    suspend fun send(c: JSONObject): Boolean {
        return try {
            val envelope = retry?.takeIf { it.getJSONObject("command").toString() == c.toString() }
                ?: SharedCalendarApi.envelope(space.id, c)
            retry = envelope
            SharedCalendarApi.send(context, envelope)
            retry = null
            serial += 1
            true
        } catch (e: Exception) {
            // Cancellation is rethrown so leaving composition stops the work instead of being
            // reported as an error.
            if (e is CancellationException) throw e
            error = true
            // A 403 also calls onForbidden; every other failure only sets the error flag.
            if (e is ApiClient.ApiException && e.status == 403) {
                onForbidden()
            }
            false
        }
    }

    // Runs one command at a time, dropping calls made while busy instead of queuing them; done
    // runs only after success, and busy is reset in finally even on failure or cancellation.
    fun mutate(c: JSONObject, done: () -> Unit = {}) {
        if (busy) return
        busy = true
        error = false
        scope.launch {
            try {
                if (send(c)) {
                    done()
                }
            } finally {
                busy = false
            }
        }
    }

    // Reruns when the space, user, refresh token, serial or selection changes, and a new key
    // cancels the load still running. Goals are always fetched, deposits only while a goal is
    // selected.
    LaunchedEffect(space.id, owner, refresh, serial, selected) {
        try {
            val loaded = SharedCalendarApi.goals(context, space.id)
            val loadedDeposits = selected?.let { SharedCalendarApi.deposits(context, it) } ?: emptyList()
            // Ignore results that arrive after the signed-in user changed
            if (RenvaTiaAuth.userId(context) == owner) {
                goals = loaded
                deposits = loadedDeposits
                error = false
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            error = true
            if (e is ApiClient.ApiException && e.status == 403) {
                onForbidden()
            }
        }
    }
    // Applies later changes of initialItem, which the remembered selection ignores, and clears the
    // deposits so the previous goal's history is not shown under the new one.
    LaunchedEffect(initialItem) {
        if (initialItem != null) {
            selected = initialItem
            deposits = emptyList()
        }
    }

    // Stays null until goals load or when the selected id is not among them, so the detail view
    // and the deposit sheet wait for the list.
    val current = goals.firstOrNull { it.id == selected }
    if (current != null) {
        PlannerDatedReactions("saving", current.id, current.targetOn, canEdit && !busy)
    }
    // onEdit opens the form on the current goal or, in list mode, on a new goal with a random id
    // and an empty title; onOpen clears deposits before switching, so the old history does not
    // appear under the new goal.
    SharedSavingsContent(
        goals,
        current,
        deposits,
        canEdit,
        busy,
        onEdit = {
            editing = current ?: SharedCalendarApi.Saving(UUID.randomUUID().toString(), "", createdBy = owner ?: "")
        },
        onOpen = {
            if (it.id != selected) {
                deposits = emptyList()
            }
            selected = it.id
        },
        onBack = { selected = null },
        onDeposit = { depositMode = it },
        onDeleteDeposit = { mutate(JSONObject().put("action", "deposit.delete").put("id", it.id)) }
    )

    // One error flag serves both load and send failures; it shows here and is passed into any open
    // sheet as its conflict flag.
    if (error) {
        Text(stringResource(R.string.mobile_sfConflict), color = C.redText, style = Txt.xs)
    }
    editing?.let { goal ->
        SharedSavingForm(
            goal,
            canEdit && !busy,
            owner ?: "",
            error,
            change = { editing = it },
            close = {
                if (!busy) {
                    // Closing is ignored while a send runs, so a sheet cannot be dismissed
                    // mid-save.
                    editing = null
                }
            },
            save = { row, isNew ->
                if (!busy) {
                    // Same single-flight pattern as mutate; the form closes only when send reports
                    // success, so a failed save keeps the edits open with the error shown.
                    busy = true
                    error = false
                    scope.launch {
                        try {
                            if (send(row.command())) {
                                editing = null
                            }
                        } finally {
                            busy = false
                        }
                    }
                }
            },
            delete = {
                mutate(JSONObject().put("action", "goal.delete").put("id", goal.id).put("version", goal.version)) {
                    // Deleting a goal clears both the form and the selection, returning to the
                    // list.
                    editing = null
                    selected = null
                }
            }
        )
    }
    // The sheet needs both a chosen direction and a loaded current goal.
    if (depositMode != null && current != null) {
        SharedDepositForm(
            current,
            depositMode == true,
            today,
            canEdit && !busy,
            error,
            close = {
                if (!busy) {
                    depositMode = null
                }
            },
            save = { amount, on, note, withdraw, id ->
                mutate(SharedCalendarApi.deposit(current.id, if (withdraw) -amount else amount, on, note, false, id)) {
                    // The sheet closes only after success; on failure it stays open with the same
                    // remembered key, so pressing again with unchanged input reuses the key and,
                    // through retry, the same envelope.
                    depositMode = null
                }
            }
        )
    }
}

/**
 * Converts decimal text to hundredths exactly: "12.5" gives 1250, while "12.345" fails the
 * UNNECESSARY rounding and gives null, as do non-numbers, text with spaces or grouping separators,
 * and values beyond Long range. Negative values pass, so callers check the sign.
 */
fun savingMinor(value: String): Long? {
    return try {
        BigDecimal(value).movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact()
    } catch (e: Exception) {
        null
    }
}

/**
 * Divides by 100 as a Double and formats in the default locale with at most two decimals and
 * trailing zeros dropped, so 150050 gives "1,500.5" in an English locale; null counts as 0.
 */
fun savingMoney(amount: Long?): String {
    val formatter = NumberFormat.getNumberInstance().apply {
        maximumFractionDigits = 2
    }
    return formatter.format((amount ?: 0L) / 100.0)
}

/**
 * Rounds up to whole units before formatting, so 1001 gives 11, and null gives 0.
 */
fun savingWhole(amount: Long?): String {
    val formatter = NumberFormat.getNumberInstance().apply {
        maximumFractionDigits = 0
    }
    return formatter.format(ceil((amount ?: 0L) / 100.0))
}
