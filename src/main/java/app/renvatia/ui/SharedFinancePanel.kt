/*
 * Shows a shared space's money ledger or bill-splitting list for one day or a whole month, with
 * sheets to create, edit, void, claim and pay. SharedFinancePanel keeps all view state in
 * remembered values keyed by space, kind, signed-in user and day. It reads pages through load and
 * writes commands through send; send bumps revision, and the effect keyed on revision then reloads
 * the list. A joined query string and a read generation counter let only the newest read for the
 * current view change the shown page. The smaller composables draw amount fields, list rows and
 * summary cards, and sharedMoney turns minor units into a baht string.
 */
package app.renvatia.ui

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.BillChatApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.PromptPay
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedFinanceApi
import app.renvatia.ui.kit.AutoLoadMore
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.FullScreenLayer
import app.renvatia.ui.kit.ThemeArt
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale
import kotlin.math.abs

/**
 * Keys for the bill category chips in the draft form, in display order. billCategoryLabel and
 * billCategoryIcon turn each key into text and an emoji, and any other key falls back to the
 * "other" text and the pin.
 */
val BILL_CATEGORIES = listOf("food", "snack", "drink", "shopping", "fuel", "carwash", "other")

/**
 * Localised label for a bill category key. Unlike financeCategoryLabel, an unknown key, including
 * the empty category of a new draft, gets the "other" string rather than the raw key.
 */
@Composable
fun billCategoryLabel(key: String): String = when (key) {
    "food" -> stringResource(R.string.mobile_bcCatFood)
    "snack" -> stringResource(R.string.mobile_bcCatSnack)
    "drink" -> stringResource(R.string.mobile_bcCatDrink)
    "shopping" -> stringResource(R.string.mobile_bcCatShopping)
    "fuel" -> stringResource(R.string.mobile_bcCatFuel)
    "carwash" -> stringResource(R.string.mobile_bcCatCarwash)
    else -> stringResource(R.string.mobile_bcCatOther)
}

/**
 * Emoji shown before each bill category chip; every key outside the list shares the fallback pin.
 */
fun billCategoryIcon(key: String): String = when (key) {
    "food" -> "🍚"
    "snack" -> "🍪"
    "drink" -> "☕"
    "shopping" -> "🛍️"
    "fuel" -> "⛽"
    "carwash" -> "🚿"
    else -> "📌"
}

/** Label for a money category; unknown keys are shown as they are. */
@Composable
internal fun financeCategoryLabel(key: String): String = when (key) {
    "food" -> stringResource(R.string.mobile_sfCatFood)
    "travel" -> stringResource(R.string.mobile_sfCatTravel)
    "home" -> stringResource(R.string.mobile_sfCatHome)
    "health" -> stringResource(R.string.mobile_sfCatHealth)
    "shopping" -> stringResource(R.string.mobile_sfCatShopping)
    "salary" -> stringResource(R.string.mobile_sfCatSalary)
    "other" -> stringResource(R.string.mobile_sfCatOther)
    else -> key
}

/**
 * Decimal amount field used by money drafts, bill lines and claims. The text is kept exactly as
 * typed, capped at 32 characters, and is only turned into minor units by
 * SharedFinanceApi.amountMinor when a command is built.
 */
@Composable
internal fun FinanceAmount(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    label: String = stringResource(R.string.mobile_sfAmount),
    allowZero: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.take(32)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = Txt.body,
        label = { Text(label, style = Txt.sm) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        colors = fieldColors(),
    )
    // A zero amount is accepted silently when allowed.
    if (value.isNotBlank() && SharedFinanceApi.amountMinor(value) == null && (!allowZero || value !in listOf("0", "0.00"))) {
        // Blank input never shows the message, so an empty field reads as not yet filled. When
        // allowZero is set, only the exact strings "0" and "0.00" are exempt, so "0.0" still shows
        // the message if amountMinor rejects it.
        Text(stringResource(R.string.mobile_sfInvalidAmount), color = C.redText, style = Txt.xs)
    }
}

/**
 * One tappable list row: a round icon, a title and subtitle, the amount with an optional status on
 * the right, and an optional progress bar underneath. When muted is set, the title is greyed and
 * struck through.
 */
@Composable
private fun FinanceRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    amount: String,
    amountColor: Color,
    status: String?,
    progress: Float?,
    muted: Boolean,
    onClick: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().chunky(16.dp, onClick = onClick).padding(S.sm),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description because the title next to it already names the
            // row.
            Box(Modifier.size(40.dp).clip(CircleShape).background(C.raise), contentAlignment = Alignment.Center) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = C.iconTone)
            }
            // weight(1f) gives the text column all the leftover width, so the amount column keeps
            // its natural width at the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = if (muted) C.muted else C.ink,
                    fontWeight = FontWeight.SemiBold,
                    textDecoration = if (muted) TextDecoration.LineThrough else null,
                    maxLines = 1,
                    style = Txt.body,
                )
                Text(subtitle, color = C.muted, maxLines = 1, style = Txt.xs)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(amount, color = amountColor, fontWeight = FontWeight.Bold, maxLines = 1, style = Txt.body)
                if (status != null) {
                    // The status turns blue only once progress reaches 1; it stays red while
                    // unpaid or when no progress is given.
                    Text(
                        status,
                        color = if (progress != null && progress >= 1f) C.blueText else C.redText,
                        maxLines = 1,
                        style = Txt.xs,
                    )
                }
            }
        }
        // The bar is drawn only for a live, unfinished ratio. Settled rows (progress 1) and voided
        // rows show the status text alone.
        if (progress != null && !muted && progress < 1f) {
            Box(Modifier.fillMaxWidth().height(6.dp).clip(Radii.pill).background(C.raise)) {
                // The inner box fills the ratio's share of the track; coerceIn clamps the ratio,
                // so for example 1.2 draws a full bar and -0.1 draws none.
                Box(
                    Modifier.fillMaxWidth(progress.coerceIn(0f, 1f))
                        .fillMaxHeight()
                        .clip(Radii.pill)
                        .background(C.accent),
                )
            }
        }
    }
}

/**
 * Summary card: an optional heading, one equal-width tile per (label, value, colour) triple, and
 * an optional bar. A blank title hides the heading row. Unlike FinanceRow, the bar is still shown
 * when progress is 1.
 */
@Composable
private fun FinanceSummary(title: String, stats: List<Triple<String, String, Color>>, progress: Float?) {
    Column(
        Modifier.fillMaxWidth().chunky(16.dp).padding(S.sm),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        if (title.isNotBlank()) {
            Text(title, color = C.muted, fontWeight = FontWeight.Bold, style = Txt.xs)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
            // Each Triple is destructured as label, formatted value and value colour.
            stats.forEach { (label, value, color) ->
                Column(
                    Modifier.weight(1f)
                        .clip(Radii.md)
                        .background(C.raise)
                        .padding(horizontal = S.sm, vertical = S.xs),
                ) {
                    Text(label, color = C.muted, maxLines = 1, style = Txt.xs)
                    Text(value, color = color, fontWeight = FontWeight.Bold, maxLines = 1, style = Txt.sm)
                }
            }
        }
        // A null progress leaves out the bar, as the money summary does and as bills do when
        // nobody else owes anything.
        if (progress != null) {
            Box(Modifier.fillMaxWidth().height(8.dp).clip(Radii.pill).background(C.raise)) {
                Box(
                    Modifier.fillMaxWidth(progress.coerceIn(0f, 1f))
                        .fillMaxHeight()
                        .clip(Radii.pill)
                        .background(C.accent),
                )
            }
        }
    }
}

/**
 * kind picks "money" (ledger) or "bill" (split bills). day sets both the month that is fetched and
 * the single day filtered when not in month view. A change to refresh forces a reload. With mode
 * null, initialItem opens that item's detail. The modes "new", "split" and "edit" open a draft
 * instead. onForbidden is called after a 403 reply, once the page and open sheets are cleared.
 */
@Composable
fun SharedFinancePanel(
    space: SharedCalendarApi.Space,
    members: List<SharedCalendarApi.Member>,
    kind: String,
    day: LocalDate,
    refresh: String,
    initialItem: String? = null,
    onForbidden: () -> Unit,
    onDayChange: (LocalDate) -> Unit = {},
    mode: String? = null,
) {
    val ctx = LocalContext.current
    // The signed-in user at composition time. Reads and writes compare it with a fresh lookup, so
    // results that arrive after an account switch are dropped.
    val owner = RenvaTiaAuth.userId(ctx)
    val scope = rememberCoroutineScope()
    // Month view falls back to day view whenever the space, kind, user or day changes.
    var all by remember(space.id, kind, owner, day) { mutableStateOf(false) }
    // focus narrows the read to a single item id. It starts from initialItem only in plain detail
    // mode, so draft modes still load the full list.
    var focus by remember(space.id, kind, owner) { mutableStateOf(if (mode == null) initialItem else null) }
    val detailState = remember(space.id, kind, owner) { mutableStateOf(if (mode == null) initialItem else null) }
    var detail by detailState
    // page is keyed on every part of the query, so switching views starts from an empty page
    // rather than showing the previous view's rows while the read runs.
    val pageState = remember(space.id, kind, owner, day, all, focus) { mutableStateOf(SharedFinanceApi.Page()) }
    var page by pageState
    // Bumped after each successful write or write conflict; it is a key of the load effect, so
    // each bump reloads the list.
    var revision by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    // True while a command is in flight. It blocks a second send and keeps sheets from being
    // dismissed.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember(space.id, kind, owner) { mutableStateOf(false) }
    var error by errorState
    // Target id and amount in minor units for the PromptPay QR sheet; null hides the sheet.
    var payQr by remember(space.id, owner) { mutableStateOf<Pair<String, Long>?>(null) }
    // Null means the receivers have not loaded yet; the bill "new" mode waits for them so the
    // default PromptPay id can be filled in.
    val receiversState = remember(owner) { mutableStateOf<List<BillChatApi.Receiver>?>(null) }
    var receivers by receiversState
    // Whether a bill's PromptPay id is saved as a receiver when the bill is saved.
    val saveReceiver = remember { mutableStateOf(false) }
    LaunchedEffect(owner, kind) {
        if (kind != "bill") return@LaunchedEffect
        // A failed fetch yields an empty list rather than null, so the effect waiting on receivers
        // != null still goes ahead.
        receivers = runCatching { BillChatApi.receivers(ctx) }.getOrDefault(emptyList())
    }
    val conflictState = remember { mutableStateOf(false) }
    var conflict by conflictState
    // A non-null draft opens the editor sheet; a draft with an id and version edits an existing
    // entry.
    val draftState = remember(space.id, kind, owner) { mutableStateOf<FinanceDraft?>(null) }
    var draft by draftState
    val voidState = remember(space.id, kind, owner) { mutableStateOf<String?>(null) }
    var voidTarget by voidState
    var claimBill by remember(space.id, kind, owner) { mutableStateOf<SharedFinanceApi.Bill?>(null) }
    val pickerState = remember { mutableStateOf(false) }
    var picker by pickerState
    // The receipt shown full screen: its preview and, when there is one, its original.
    val previewState = remember { mutableStateOf<Pair<String, String?>?>(null) }
    var preview by previewState
    var claimAmount by remember { mutableStateOf("") }
    var claimNote by remember { mutableStateOf("") }
    // The last envelope sent but not yet confirmed; send reads it to reuse the operation id when
    // the same command is repeated.
    var pendingEnvelope by remember(space.id, kind, owner) { mutableStateOf<JSONObject?>(null) }
    // Identity of the current view, for example "space:bill:user:day:false:null"; load tags each
    // read with it.
    val query = listOf(space.id, kind, owner, day, all, focus).joinToString(":")
    // rememberUpdatedState lets a load coroutine that started in an earlier composition compare
    // its own query with the one the screen shows now.
    val latestQuery by rememberUpdatedState(query)
    // Raised by every read; a read whose number no longer matches knows a newer read has started.
    var readGeneration by remember { mutableIntStateOf(0) }
    var previousDay by remember { mutableStateOf(day) }
    LaunchedEffect(day) {
        // The effect also runs on first composition, when previousDay already equals day, so a
        // focus taken from initialItem survives. Only a real day change clears focus and detail.
        if (previousDay != day) {
            previousDay = day
            focus = null
            detail = null
        }
    }
    // Only active members are offered in new bills and line splits.
    val active = members.filter { it.status == "active" }
    // Create, edit and void controls appear only for owners and editors of a space that is not
    // archived.
    val canEdit = listOf("owner", "editor").contains(space.role) && !space.archived
    // Resolved here because name() below is a plain function and cannot call stringResource
    // itself.
    val formerMember = stringResource(R.string.mobile_sfFormerMember)

    // Uses the receiver marked isDefault, otherwise the first receiver, and an empty string while
    // receivers are null or empty.
    fun defaultPromptpay(): String {
        val list = receivers
        val receiver = list?.let { it.firstOrNull { r -> r.isDefault } ?: it.firstOrNull() }
        return receiver?.promptpay ?: ""
    }

    // A blank draft dated the panel's day, with no category and up to 24 active members placed on
    // a single empty line. The money form uses the same draft.
    fun newBill(): FinanceDraft {
        val ids = active.take(24).map { it.userId }
        return FinanceDraft(
            date = day.toString(),
            category = "",
            members = ids,
            items = listOf(FinanceLineDraft(memberIds = ids)),
            promptpay = defaultPromptpay(),
        )
    }

    // Falls back to formerMember when the id (including null) is not among the members, or when
    // that member has neither a name nor a handle.
    fun name(userId: String?): String {
        val member = members.firstOrNull { it.userId == userId } ?: return formerMember
        return member.name ?: member.handle ?: formerMember
    }

    // Only the newest read for the current query may touch the shown state.
    suspend fun load(query: String, more: String? = null) {
        // The generation is taken before the request is awaited, so any read started afterwards
        // makes this one stale.
        readGeneration += 1
        val generation = readGeneration
        loading = true
        try {
            // take(7) cuts the ISO date to its year-month part for the month argument. The day
            // argument is null in month view. more is the continuation cursor, and focus limits
            // the read to one item.
            val next = SharedFinanceApi.read(
                ctx,
                space.id,
                day.toString().take(7),
                kind,
                if (all) null else day.toString(),
                more,
                focus,
            )
            // The page changes only if the user is unchanged, the view is unchanged and no newer
            // read has started.
            if (RenvaTiaAuth.userId(ctx) == owner && latestQuery == query && generation == readGeneration) {
                // A first page replaces everything. A continuation appends money and bills after
                // the rows already shown; distinctBy keeps the first copy, so existing rows win.
                // Claims are put with the new ones first, so refreshed claims win.
                page = if (more == null) {
                    next
                } else {
                    next.copy(
                        money = (page.money + next.money).distinctBy { it.id },
                        bills = (page.bills + next.bills).distinctBy { it.id },
                        claims = (next.claims + page.claims).distinctBy { it.id },
                    )
                }
                error = false
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that a load superseded by a key change stops, instead of
            // being shown as an error.
            if (e is CancellationException) throw e
            if (latestQuery == query && generation == readGeneration) {
                error = true
                // A 403 reply empties the page and closes the draft and detail sheets before the
                // caller is told.
                if (e is ApiClient.ApiException && e.status == 403) {
                    page = SharedFinanceApi.Page()
                    draft = null
                    detail = null
                    onForbidden()
                }
            }
        } finally {
            // Only the newest read clears loading; a stale read must not hide the indicator while
            // the current read is still running.
            if (latestQuery == query && generation == readGeneration) loading = false
        }
    }

    // A retried command keeps the operation id of the unsent identical command.
    fun send(command: JSONObject, done: () -> Unit = {}) {
        // Only one command at a time: while busy, taps are ignored rather than queued.
        if (busy) return
        val pending = pendingEnvelope
        val envelope = SharedCalendarApi.envelope(space.id, command)
        // Commands are compared by their serialized JSON. Repeating the same command after a
        // failure reuses the earlier operationId; any other command keeps the new id from the
        // fresh envelope.
        if (pending?.getJSONObject("command")?.toString() == command.toString()) {
            envelope.put("operationId", pending.getString("operationId"))
        }
        // Stored before sending and cleared only on success, so a failed attempt stays available
        // for a retry.
        pendingEnvelope = envelope
        busy = true
        error = false
        conflict = false
        scope.launch {
            try {
                SharedFinanceApi.send(ctx, envelope, envelope.getString("operationId"))
                // done() runs only if the same user is still signed in, so a sheet is not closed
                // under a different account.
                if (RenvaTiaAuth.userId(ctx) == owner) {
                    pendingEnvelope = null
                    revision += 1
                    done()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error = true
                // A 409 reply shows the conflict banner and bumps revision, which reloads current
                // versions so the user can retry against them.
                if (e is ApiClient.ApiException && e.status == 409) {
                    conflict = true
                    revision += 1
                }
                if (e is ApiClient.ApiException && e.status == 403) {
                    page = SharedFinanceApi.Page()
                    draft = null
                    detail = null
                    onForbidden()
                }
            } finally {
                // busy is released on every outcome, including failures and the forbidden case.
                busy = false
            }
        }
    }

    // Keyed on whether receivers have loaded, so for bills it runs again once they arrive. It
    // skips when there is no mode, when a draft is already open (so a rerun never overwrites the
    // user's edits), or while bill receivers are still pending.
    LaunchedEffect(mode, receivers != null) {
        if (mode == null || draft != null || kind == "bill" && receivers == null) return@LaunchedEffect
        try {
            when (mode) {
                "new" -> draft = newBill()
                "split" -> {
                    val item = initialItem ?: return@LaunchedEffect
                    // Split mode reads the money entry by id in the panel's month. It fills a new
                    // bill with that entry's title, date and amount (for example 5000 becomes
                    // "50.00", the bill's total and its one line) and links it through moneyId.
                    // Nothing opens if the entry is not found.
                    val money = SharedFinanceApi.read(ctx, space.id, day.toString().take(7), "money", item = item)
                        .money
                        .firstOrNull()
                    if (money != null) {
                        val amount = BigDecimal.valueOf(money.amountMinor, 2).toPlainString()
                        draft = newBill().let { it.copy(
                            title = money.title,
                            date = money.date,
                            total = amount,
                            items = it.items.map { line -> line.copy(label = money.title, amount = amount) },
                            moneyId = money.id,
                            moneyTitle = money.title,
                        ) }
                    }
                }
                "edit" -> {
                    val item = initialItem ?: return@LaunchedEffect
                    // Edit mode opens a draft only for a bill collected by the signed-in user; for
                    // any other bill it does nothing.
                    val found = SharedFinanceApi.read(ctx, space.id, day.toString().take(7), "bill", item = item)
                    found.bills.firstOrNull { it.collectorId == owner }?.let { draft = editBill(it, found.claims) }
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Failures only raise the error banner; no draft opens.
            error = true
        }
    }
    // Runs again whenever any part of the query, refresh or revision changes. The previous
    // coroutine is cancelled, which the CancellationException branch in load passes on.
    LaunchedEffect(space.id, kind, owner, day, all, focus, refresh, revision) { load(query) }

    // The detail id is looked up in both lists. If it is not in the loaded page, no detail sheet
    // shows.
    val money = page.money.firstOrNull { it.id == detail }
    val bill = page.bills.firstOrNull { it.id == detail }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(S.sm)) {
        val dayLabel = stringResource(R.string.mobile_sfDay)
        val monthLabel = stringResource(R.string.mobile_sfMonth)
        // The new button clears old banners before opening a blank draft; viewers without edit
        // rights get no button.
        val trailing: (@Composable () -> Unit)? = if (canEdit) {
            {
                TextButton(onClick = {
                    error = false
                    conflict = false
                    draft = newBill()
                }) {
                    Text(
                        stringResource(if (kind == "money") R.string.mobile_sfNewEntry else R.string.mobile_sfNewBill),
                        style = Txt.sm,
                    )
                }
            }
        } else {
            null
        }
        ToolBar(
            {
                // Both the day and month toggles clear focus, so a single-item view opened by a
                // link returns to the full list.
                TextButton(onClick = {
                    all = false
                    focus = null
                }) {
                    Text(dayLabel, color = if (all) C.muted else C.ink, style = Txt.sm)
                }
                TextButton(onClick = {
                    all = true
                    focus = null
                }) {
                    Text(monthLabel, color = if (all) C.ink else C.muted, style = Txt.sm)
                }
            },
            trailing,
        )
        // Conflict text takes priority over the generic error when both flags are set.
        if (error || conflict) {
            Banner(stringResource(if (conflict) R.string.mobile_sfConflict else R.string.mobile_csError), BannerTone.Danger)
        }
        val heading = if (all) {
            // The month name follows the device locale. A formatting failure yields an empty
            // heading, which FinanceSummary hides.
            runCatching { YearMonth.from(day).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())) }
                .getOrDefault("")
        } else {
            plannerDate(day.toString())
        }
        if (kind == "money") {
            // Only the size of the balance is formatted; a minus sign and red are added when
            // expenses exceed income. For example, income 10000 and expense 15000 shows "-"
            // followed by 50.00.
            val balance = sharedMoney(abs(page.incomeMinor - page.expenseMinor))
            FinanceSummary(
                heading!!,
                listOf(
                    Triple(stringResource(R.string.mobile_sfIncome), sharedMoney(page.incomeMinor), C.ink),
                    Triple(stringResource(R.string.mobile_sfExpense), sharedMoney(page.expenseMinor), C.redText),
                    Triple(
                        stringResource(R.string.mobile_sfBalance),
                        if (page.incomeMinor < page.expenseMinor) "-$balance" else balance,
                        if (page.incomeMinor < page.expenseMinor) C.redText else C.blueText,
                    ),
                ),
                null,
            )
        } else {
            // Voided bills stay listed below but are left out of every total here.
            val liveBills = page.bills.filter { it.voidedAt == null }
            // What others owe the collector, and how much of that is still unpaid.
            val owed = liveBills.sumOf { item ->
                item.allocations.filter { it.userId != item.collectorId }.sumOf { it.amountMinor }
            }
            // Each share is clamped at zero, so overpaying one share never hides another's debt.
            // Shares 3000 and 2000 paid 3500 and 0 give outstanding 2000, collected 3000 and
            // progress 0.6.
            val outstanding = liveBills.sumOf { item ->
                item.allocations.filter { it.userId != item.collectorId }
                    .sumOf { maxOf(0L, it.amountMinor - page.paid(item, it.userId)) }
            }
            if (liveBills.isNotEmpty()) {
                val collected = owed - outstanding
                FinanceSummary(
                    heading!!,
                    listOf(
                        Triple(stringResource(R.string.mobile_sfTotal), sharedMoney(liveBills.sumOf { it.totalMinor }), C.ink),
                        Triple(stringResource(R.string.mobile_sfCollected), sharedMoney(collected), C.blueText),
                        Triple(
                            stringResource(R.string.mobile_sfOutstanding),
                            sharedMoney(outstanding),
                            if (outstanding > 0L) C.redText else C.ink,
                        ),
                    ),
                    if (owed > 0L) collected.toFloat() / owed else null,
                )
            } else {
                // With no live bills, a short explanation replaces the summary card.
                Text(stringResource(R.string.mobile_bcHowItWorks), color = C.muted, style = Txt.xs)
            }
        }
        if (kind == "money") {
            // A voided money entry is muted and shows the voided label in place of its category.
            page.money.forEach { item ->
                val subtitle = listOf(
                    plannerDate(item.date),
                    name(item.createdBy),
                    if (item.voidedAt != null) stringResource(R.string.mobile_sfVoided) else financeCategoryLabel(item.category),
                ).joinToString(" · ")
                val amount = sharedMoney(item.amountMinor)
                FinanceRow(
                    icon = if (item.kind == "income") Ph.coins else Ph.money,
                    title = item.title,
                    subtitle = subtitle,
                    amount = if (item.kind == "income") "+$amount" else "-$amount",
                    amountColor = if (item.voidedAt != null) C.muted else if (item.kind == "income") C.blueText else C.redText,
                    status = null,
                    progress = null,
                    muted = item.voidedAt != null,
                    onClick = { detail = item.id },
                )
            }
        } else {
            // The same clamped sum per bill. When nobody but the collector is on the bill, owed is
            // 0 and progress is 1, so the row reads as settled without a bar.
            page.bills.forEach { item ->
                val shares = item.allocations.filter { it.userId != item.collectorId }
                val remaining = shares.sumOf { maxOf(0L, it.amountMinor - page.paid(item, it.userId)) }
                val owed = shares.sumOf { it.amountMinor }
                FinanceRow(
                    icon = Ph.receipt,
                    title = item.title,
                    subtitle = "${plannerDate(item.date)} · ${name(item.collectorId)}",
                    amount = sharedMoney(item.totalMinor),
                    amountColor = C.ink,
                    status = if (remaining == 0L) {
                        stringResource(R.string.mobile_sfSettled)
                    } else {
                        stringResource(R.string.mobile_sfRemaining) + " " + sharedMoney(remaining)
                    },
                    progress = if (owed > 0L) (owed - remaining).toFloat() / owed else 1f,
                    muted = item.voidedAt != null,
                    onClick = { detail = item.id },
                )
            }
        }
        // The empty art waits until loading ends, so it does not flash while the first read is
        // still running.
        if (!loading && page.money.isEmpty() && page.bills.isEmpty()) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(S.sm),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ThemeArt(
                    if (kind == "money") R.drawable.game_shared_money else R.drawable.game_shared_bill,
                    Modifier.size(96.dp),
                )
                Text(stringResource(R.string.mobile_sfEmpty), color = C.muted, style = Txt.sm)
            }
        }
        val next = page.next
        if (next != null) {
            // AutoLoadMore calls load with the cursor, and load appends the rows to the current
            // page.
            AutoLoadMore(loading, next, { scope.launch { load(query, next) } })
        }
    }
    // The sheet title says edit when the draft carries a version, otherwise new entry or new bill
    // depending on kind.
    draft?.let { item ->
        SharedCalendarForm(
            stringResource(
                if (item.version != null) R.string.common_edit
                else if (kind == "money") R.string.mobile_sfNewEntry
                else R.string.mobile_sfNewBill,
            ),
            { if (!busy) draft = null },
            {
                // The draft's own checks decide whether it can be sent: a title, a date, and a
                // parsable amount for money, or members and lines that add up for bills.
                Button(
                    onClick = {
                        val bill = kind == "bill"
                        val receipt = item.receiptUri?.takeIf { bill }
                        val receiver = item.promptpay.takeIf { bill && saveReceiver.value }
                        send(item.command(bill, ::name)) {
                            // After a successful save the sheet closes, focus and detail are
                            // cleared, and the panel moves to the saved date if it parses as an
                            // ISO date. A picked receipt is uploaded and set on the bill, and a
                            // new PromptPay id is kept as a receiver when asked.
                            draft = null
                            focus = null
                            detail = null
                            runCatching { LocalDate.parse(item.date) }.getOrNull()?.let(onDayChange)
                            if (receipt != null || receiver != null) scope.launch {
                                runCatching {
                                    receipt?.let { uploadReceipt(ctx, space.id, item.id, Uri.parse(it), item.receiptMime) }
                                    receiver?.let { receivers = BillChatApi.addReceiver(ctx, it, name(owner)) }
                                    revision += 1
                                }.onFailure { if (it is CancellationException) throw it; error = true }
                            }
                        }
                    },
                    enabled = item.valid(kind == "bill") && !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.common_save), fontWeight = FontWeight.Bold)
                }
            },
        ) {
            with(
                SharedFinancePanelContent(
                    kind, item, draftState, active, members, formerMember, ctx, busyState, receiversState,
                    saveReceiver, pickerState, previewState, errorState, conflictState,
                ),
            ) { Content() }
        }
    }
    // The detail sheet for whichever money entry or bill matched detail; on a bill the signed-in
    // member owes part of, the PromptPay QR of what is left and the claim sheet.
    if (money != null || bill != null) {
        SharedCalendarForm(
            money?.title ?: bill!!.title,
            {
                // Closing also clears focus, so a view opened on one item returns to the full
                // list; it is ignored while busy.
                if (!busy) {
                    detail = null
                    focus = null
                }
            },
        ) {
            SharedFinanceEntryDetail(
                bill, money, canEdit, space, owner.orEmpty(), errorState, draftState, pageState, detailState, voidState,
                busyState, members, formerMember, previewState, conflictState,
            )(this)
            val left = bill?.takeIf { it.voidedAt == null && owner != null && it.collectorId != owner }?.let { page.remaining(it, owner!!) } ?: 0L
            if (bill != null && left > 0L) Row(horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                if (bill.promptpay.isNotBlank()) TextButton(onClick = { payQr = bill.promptpay to left }) {
                    Text(stringResource(R.string.bills_promptpay))
                }
                TextButton(onClick = { claimAmount = BigDecimal.valueOf(left, 2).toPlainString(); claimBill = bill }, enabled = !busy) {
                    Text(stringResource(R.string.mobile_sfClaim))
                }
            }
        }
    }
    if (picker) {
        // Only the first picked image is kept, stored as a URI string on the open draft;
        // cancelling just closes the picker.
        GalleryPicker(
            false,
            { uris: List<Uri> ->
                picker = false
                val uri = uris.firstOrNull()
                if (uri != null) {
                    draft = draft?.copy(receiptUri = uri.toString(), receiptMime = ctx.contentResolver.getType(uri))
                }
            },
            { picker = false },
        )
    }
    // The chosen receipt full screen: its original when there is one, else its preview.
    preview?.let { (url, original) ->
        FullScreenLayer({ preview = null }) { SharedPhotoPreview(original, url, previewState)() }
    }
    payQr?.let { (target, amount) ->
        SharedCalendarForm(stringResource(R.string.bills_promptpay), { payQr = null }) {
            // Minor units are divided by 100.0 to get the amount in baht. If no payload can be
            // built, only the target and amount text are shown.
            val payload = PromptPay.payload(target, amount / 100.0)
            if (payload != null) {
                // Remembered per payload so the 720-pixel QR image is not rebuilt on each
                // recomposition; it is drawn at 240 dp.
                val bitmap = remember(payload) { qrBitmap(payload, 720) }
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.size(240.dp))
                }
            }
            Text("$target · ${sharedMoney(amount)}", color = C.ink, style = Txt.body)
            Text(stringResource(R.string.mobile_sfManual), color = C.muted, style = Txt.xs)
        }
    }
    // Dismissal is blocked while busy. The version comes from the bill in the detail sheet and is
    // JSON null for money entries.
    voidTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { if (!busy) voidTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val command = JSONObject()
                            .put("type", if (kind == "money") "money.void" else "bill.void")
                            .put("id", target)
                            .put("version", bill?.version ?: JSONObject.NULL)
                        send(command) {
                            voidTarget = null
                            detail = null
                            focus = null
                        }
                    },
                    enabled = !busy,
                ) {
                    Text(stringResource(R.string.mobile_sfVoided), color = C.redText)
                }
            },
            dismissButton = {
                TextButton(onClick = { if (!busy) voidTarget = null }, enabled = !busy) {
                    Text(stringResource(R.string.mobile_calDeleteCancel))
                }
            },
            title = { Text(stringResource(R.string.mobile_sfVoided)) },
            text = { Text(stringResource(R.string.mobile_csDeleteFinance)) },
            containerColor = C.surface,
            titleContentColor = C.ink,
            textContentColor = C.ink,
        )
    }
    // The claim amount is parsed when the command is built, and the button stays disabled until it
    // parses. On success the sheet closes and both inputs are reset.
    claimBill?.let { target ->
        SharedCalendarForm(
            stringResource(R.string.mobile_sfClaim),
            { if (!busy) claimBill = null },
            {
                Button(
                    onClick = {
                        val command = JSONObject()
                            .put("type", "bill.claim")
                            .put("billId", target.id)
                            .put("amountMinor", SharedFinanceApi.amountMinor(claimAmount))
                            .put("note", claimNote)
                        send(command) {
                            claimBill = null
                            claimAmount = ""
                            claimNote = ""
                        }
                    },
                    enabled = !busy && SharedFinanceApi.amountMinor(claimAmount) != null,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.mobile_sfClaim), fontWeight = FontWeight.Bold)
                }
            },
        ) {
            FinanceAmount(claimAmount, { claimAmount = it }, !busy)
            OutlinedTextField(
                value = claimNote,
                onValueChange = { claimNote = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                textStyle = Txt.body,
                label = { Text(stringResource(R.string.mobile_moneyNote), style = Txt.sm) },
                colors = fieldColors(),
            )
        }
    }
}

/**
 * Formats minor units as baht with exactly two decimals in the device locale, for example 123456
 * becomes the locale's form of 1,234.56 with the baht symbol.
 */
fun sharedMoney(value: Long) = NumberFormat.getCurrencyInstance().apply {
    currency = Currency.getInstance("THB")
    minimumFractionDigits = 2
    maximumFractionDigits = 2
}.format(BigDecimal.valueOf(value, 2))

/** Uploads a bill's receipt photo and sets it on the bill (setReceipt with the stored file's id). */
private suspend fun uploadReceipt(ctx: android.content.Context, space: String, billId: String, uri: Uri, mime: String?) {
    val type = mime ?: "image/jpeg"
    val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("unreadable receipt")
    val file = ApiClient.postFile(ctx, "${SharedFinanceApi.PATH}/receipt", "receipt", "receipt.${type.substringAfter('/')}", type, bytes,
        mapOf("spaceId" to space))
    SharedFinanceApi.setReceipt(ctx, space, billId, file.getString("fileId"))
}
