/*
 * Builds a five-step form for a shared bill: title and total, a photo, who takes part, how the
 * amount is split, and the PromptPay payee. A live per-person preview and an optional note follow
 * the steps. Every input reads from one FinanceDraft and reports an edit by passing a modified
 * copy to change, so the caller owns the state and must pass the new draft back before the screen
 * updates. busy disables every control. A locked draft freezes total and VAT and replaces the
 * people and amount steps with a banner. The small composables above the form body supply the
 * numbered cards, toggle chips, and text and money fields that the steps are built from.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.BillChatApi
import app.renvatia.net.BillSplit
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedFinanceApi
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.kit.fieldColors

/**
 * Draws one numbered card of the form: a round badge with the step number, an icon, a bold title,
 * and an optional right-hand detail, followed by the caller's content stacked with small spacing.
 */
@Composable
private fun FormStep(
    number: Int,
    title: String,
    icon: ImageVector,
    detail: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .chunky(16.dp)
            .padding(S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge is clipped to a circle before its background is drawn, so the
            // RectangleShape fill still appears round; the terminal style swaps the raised fill
            // for the plain surface colour.
            Box(
                Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(
                        if (C.style.terminal) {
                            C.surface
                        } else {
                            C.raise
                        },
                        RectangleShape,
                    )
                    .border(1.dp, C.borderStrong, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "$number",
                    color = C.ink,
                    style = Txt.xs,
                    fontWeight = FontWeight.Bold,
                )
            }
            Icon(icon, null, Modifier.size(18.dp), tint = C.iconTone)
            // The weight of 1f lets the title take the remaining width, which pushes the optional
            // detail to the far right of the row.
            Text(
                title,
                Modifier.weight(1f),
                color = C.ink,
                style = Txt.body,
                fontWeight = FontWeight.Bold,
            )
            if (detail != null) Text(detail, color = C.muted, style = Txt.xs)
        }
        content()
    }
}

/**
 * The form body: each control copies d with one field changed and hands the copy to change.
 * Callbacks for the photo and the receiver are passed through untouched, and name turns a person
 * id into a display label.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun SharedBillFormBody(
    d: FinanceDraft,
    change: (FinanceDraft) -> Unit,
    busy: Boolean,
    active: List<SharedCalendarApi.Member>,
    name: (String) -> String,
    receivers: List<BillChatApi.Receiver>?,
    receiverEditable: Boolean,
    onSaveReceiver: (BillChatApi.Receiver) -> Unit,
    onPickPhoto: () -> Unit,
    onViewPhoto: () -> Unit,
) {
    val context = LocalContext.current
    // remember has no key, so this is read from the draft only on first composition; once the user
    // opens the note field it stays open, even if the note is later cleared.
    var splitExpanded by remember { mutableStateOf(d.note.isNotBlank()) }

    FormStep(1, stringResource(R.string.mobile_bfBill), Ph.receipt) {
        // The title is capped at 160 characters on every keystroke.
        BillTextField(d.title, { change(d.copy(title = it.take(160))) }, stringResource(R.string.mobile_ccTitle), !busy, placeholder = stringResource(R.string.mobile_hcTitlePh))
        // The total and the VAT switch below are disabled while the draft is locked, not only
        // while busy.
        MoneyField(d.total, { change(d.copy(total = it)) }, stringResource(R.string.mobile_ttCost), !busy && !d.locked)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.mobile_bfVat), color = C.ink, style = Txt.sm, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.mobile_bfVatHint), color = C.muted, style = Txt.xs)
            }
            Switch(
                checked = d.vat,
                onCheckedChange = { change(d.copy(vat = it)) },
                enabled = !busy && !d.locked,
                colors = switchColors(),
            )
        }
    }

    FormStep(2, stringResource(R.string.mobile_bfPhoto), Ph.camera) {
        Text(stringResource(R.string.mobile_bfPhotoDesc), color = C.muted, style = Txt.xs)
        // A blank fileId means no photo is attached yet; once a photo is attached, the add button
        // is replaced by a ready row with a view link.
        if (d.fileId.isBlank()) {
            SmallButton(stringResource(R.string.mobile_bfAddPhoto), onPickPhoto, enabled = !busy, icon = Ph.image)
        } else {
            Row(
                Modifier.fillMaxWidth().chunky(12.dp, C.raise).padding(S.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(S.sm),
            ) {
                Icon(Ph.check, null, Modifier.size(16.dp), tint = C.greenText)
                Text(stringResource(R.string.mobile_bfPhotoReady), Modifier.weight(1f), color = C.ink, style = Txt.sm)
                Text(
                    stringResource(R.string.mobile_bfView), Modifier.pressable(!busy, onClick = onViewPhoto),
                    color = C.ink, style = Txt.sm, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }

    // A locked draft shows only an info banner here, so members, lines and uneven amounts cannot
    // be changed.
    if (d.locked) {
        Banner(stringResource(R.string.mobile_bcAmountsLocked), BannerTone.Info)
    } else {
        // The detail shows how many ids are in d.members, which may include people who are not in
        // active.
        FormStep(3, stringResource(R.string.mobile_bfWho), Ph.usersThree, stringResource(R.string.mobile_bfPeople, d.members.size.toString())) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(S.xs),
                verticalArrangement = Arrangement.spacedBy(S.xs),
            ) {
                active.forEach { m ->
                    PersonChip(
                        name(m.personId),
                        d.members.contains(m.personId),
                        !busy,
                    ) {
                        // The tap toggles membership: an id already in the list is removed,
                        // otherwise it is appended to the end.
                        change(d.copy(members = if (d.members.contains(m.personId)) d.members - m.personId else d.members + m.personId))
                    }
                }
            }
        }

        FormStep(4, stringResource(R.string.mobile_bfAmount), Ph.calculator) {
            // In plain mode, the amount typed under the total label is stored in splitStrategy;
            // the hint says it is shared equally.
            val plain = !d.lineMode
            if (plain) {
                MoneyField(d.splitStrategy, { change(d.copy(splitStrategy = it)) }, stringResource(R.string.mobile_bfTotal), !busy)
                Text(stringResource(R.string.mobile_bfSplitEqualHint), color = C.muted, style = Txt.xs)
            }
            // Flipping lineMode keeps the existing lines and the plain amount, so switching back
            // and forth loses nothing.
            SmallButton(stringResource(R.string.mobile_bfItems), {
                change(d.copy(lineMode = !d.lineMode))
            }, enabled = !busy, icon = Ph.listBullets)

            if (d.lineMode) {
                // Each edit below rebuilds d.lines with mapIndexed and replaces only the entry at
                // index, leaving the other lines as they are.
                d.lines.forEachIndexed { index, ln ->
                    BillTextField(ln.label, { t -> change(d.copy(lines = d.lines.mapIndexed { i, line -> if (i == index) line.copy(label = t.take(160)) else line })) }, stringResource(R.string.mobile_bfLineLabel), !busy)
                    MoneyField(ln.amount, { t -> change(d.copy(lines = d.lines.mapIndexed { i, line -> if (i == index) line.copy(amount = t) else line })) }, stringResource(R.string.mobile_bfLineAmount), !busy)
                    // The box is checked when memberIds is empty. Checking it clears the list, and
                    // unchecking it fills the list with every current member of the bill.
                    CheckRow(ln.memberIds.isEmpty(), stringResource(R.string.mobile_bfEveryOne), !busy) { c ->
                        change(d.copy(lines = d.lines.mapIndexed { i, line -> if (i == index) line.copy(memberIds = if (c) emptyList() else d.members) else line }))
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                        // Only people already on the bill get chips. Toggling adds or removes the
                        // id in this line's memberIds.
                        d.members.forEach { id ->
                            PersonChip(name(id), ln.memberIds.contains(id), !busy, compact = true) {
                                change(d.copy(lines = d.lines.mapIndexed { i, line ->
                                    if (i == index) line.copy(memberIds = if (ln.memberIds.contains(id)) ln.memberIds - id else ln.memberIds + id) else line
                                }))
                            }
                        }
                    }
                    SmallButton(stringResource(R.string.mobile_bfRemoveItem), {
                        // Removal is by position, so the lines after it shift down one index.
                        val next = d.lines.filterIndexed { i, _ -> i != index }
                        change(d.copy(lines = next))
                    }, enabled = !busy, icon = Ph.close)
                }
                SmallButton(stringResource(R.string.mobile_bfAddLine), {
                    // A new line's key comes from the current count; with two lines present, the
                    // next key is key_2. The line starts assigned to all current members, so its
                    // everyone box starts unchecked unless the bill has no members.
                    change(d.copy(lines = d.lines + FinanceLineDraft(key = "key_${d.lines.size}", label = "", amount = "", memberIds = d.members)))
                }, enabled = !busy, icon = Ph.plus)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.mobile_bfUneven), Modifier.weight(1f), color = C.ink, style = Txt.sm)
                    // Turning on uneven amounts reveals one money field per member below; turning
                    // it off keeps the typed values in concrete.
                    Switch(
                        d.useConcrete,
                        { c -> change(d.copy(useConcrete = c)) },
                        enabled = !busy,
                        colors = switchColors(),
                    )
                }
                if (d.useConcrete) {
                    // A member without an entry shows an empty field. Typing adds or overwrites
                    // that member's entry in the concrete map, and zero is allowed here so someone
                    // can owe nothing.
                    d.members.forEach { id ->
                        MoneyField(
                            d.concrete[id] ?: "",
                            { value -> change(d.copy(concrete = d.concrete + (id to value))) },
                            name(id),
                            !busy,
                            allowZero = true,
                        )
                    }
                }
            }
        }
    }

    FormStep(5, stringResource(R.string.mobile_bfPay), Ph.qrCode) {
        // A null promptpay shows as an empty field, but the first edit stores a string, which
        // makes the check below run.
        BillTextField(d.promptpay ?: "", { change(d.copy(promptpay = it)) }, stringResource(R.string.mobile_sfPromptPay), !busy)
        // PromptPay ids are a 10-digit phone number starting with 0, or a 13- or 15-digit id.
        val validatorState = d.promptpay?.let { rawValue ->
            val magnitude = rawValue.filter(Char::isDigit).length
            // Only digits are counted. For example, "081-234-5678" has 10 digits and starts with
            // 0, so it passes; "+66812345678" has 11 digits and fails; 13 or 15 digits pass
            // regardless of the first character.
            when {
                magnitude !in setOf(10, 13, 15) -> stringResource(R.string.mobile_sfPromptPayInvalid)
                magnitude != 10 -> null
                rawValue.startsWith("0") -> null
                else -> stringResource(R.string.mobile_sfPromptPayInvalid)
            }
        }
        if (validatorState != null) {
            Text(validatorState, color = C.redText, style = Txt.xs)
        }
        // The payment message is capped at 280 characters and the purpose field below at 40.
        BillTextField(d.noteMsg, { change(d.copy(noteMsg = it.take(280))) }, stringResource(R.string.mobile_bfPayMsg), !busy)
        OutlinedTextField(
            d.purpose,
            { change(d.copy(purpose = it.take(40))) },
            Modifier.fillMaxWidth(),
            enabled = !busy,
            textStyle = Txt.body,
            label = { Text(stringResource(R.string.mobile_sfPurpose), style = Txt.sm) },
            singleLine = true,
            colors = fieldColors(),
        )

        // With a null list only the household hint appears and there is no picker; an empty list
        // shows the load-failure text instead.
        if (receivers == null) {
            Text(stringResource(R.string.mobile_bfHousehold), color = C.muted, style = Txt.xs)
        } else if (receivers.isEmpty()) {
            Text(stringResource(R.string.mobile_bfLoadFail), color = C.muted, style = Txt.xs)
        } else {
            Text(stringResource(R.string.mobile_bfHousehold), color = C.muted, style = Txt.xs)
            var expanded by remember { mutableStateOf(false) }
            // The draft's payee is matched by name, with a fallback to the first receiver. The
            // fallback only changes what is displayed, and the draft stays unchanged until an item
            // is picked.
            val selected = receivers.firstOrNull { it.name == d.payeeName } ?: receivers.firstOrNull()
            // The menu opens only when the form is idle and the caller allows the receiver to be
            // edited.
            ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { if (!busy && receiverEditable) expanded = it }) {
                OutlinedTextField(
                    value = selected?.let { receiver ->
                        "${receiver.name} \u00B7 ${maskPromptpay(receiver.promptPay)}"
                    } ?: stringResource(R.string.mobile_bfMe),
                    onValueChange = {},
                    readOnly = true,
                    modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                    enabled = receiverEditable && receivers.isNotEmpty() && !busy,
                    label = { Text(stringResource(R.string.wallet_withdrawFor), style = Txt.sm) },
                    supportingText = { Text(selected?.note ?: stringResource(R.string.mobile_bfInvalidReceiver), style = Txt.xs) },
                    singleLine = true,
                    colors = fieldColors(),
                )
                ExposedDropdownMenu(expanded, { expanded = false }) {
                    receivers.forEach { receiver ->
                        DropdownMenuItem(
                            text = {
                                Column {
                                    Text(receiver.name, style = Txt.sm)
                                    Text("PromptPay ${maskPromptpay(receiver.promptPay)}", style = Txt.xs)
                                    // Verified receivers get an empty third line. The others show
                                    // their note, or a review message if the note is blank, in
                                    // amber.
                                    Text(if (receiver.verified) "" else receiver.note.ifBlank { stringResource(R.string.mobile_bfReceiverReview) }, color = if (receiver.verified) C.muted else C.amberText, style = Txt.xs)
                                }
                            },
                            onClick = {
                                if (!receiver.verified) {
                                    // An unverified receiver is handed to onSaveReceiver, and the
                                    // draft is not changed.
                                    onSaveReceiver(receiver)
                                } else {
                                    // Picking a verified receiver copies its name into both
                                    // payeeName and displayName and its PromptPay id into
                                    // promptpay, and clears payPin. The menu closes in either
                                    // case.
                                    change(d.copy(payeeName = receiver.name, promptpay = receiver.promptPay, displayName = receiver.name, payPin = ""))
                                }
                                expanded = false
                            },
                            contentPadding = PaddingValues(horizontal = S.md),
                        )
                    }
                }
            }
        }

    }

    // Preview of each person's share; lines without a valid amount are left out.
    val result = runCatching {
        // Any exception from building or splitting the lines makes result null, which hides the
        // preview instead of failing the screen.
        BillSplit.split(
            d.lines(name).mapNotNull { line ->
                val satang = SharedFinanceApi.amountMinor(line.amount) ?: return@mapNotNull null
                // Lines whose amount amountMinor rejects are dropped. The minor value is divided
                // by 100 with quantity 1, so 12050 becomes 120.5.
                ThingsApi.Line(line.key, line.label, satang / 100.0, 1, line.memberIds)
            },
            d.members.map { ThingsApi.Person(it, name(it), "blue", null) },
        )
    }.getOrNull()
    // The preview is computed even for a locked draft, but it is only shown when the amounts can
    // be edited.
    if (result != null && !d.locked) {
        Column(
            Modifier.fillMaxWidth().chunky(16.dp, C.raise).padding(S.md),
            verticalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.mobile_bfSummary), Modifier.weight(1f), color = C.muted, style = Txt.sm)
                // The total is converted back to minor units with BillSplit.satang before
                // formatting, matching the per-person satang values below.
                Text(sharedMoney(BillSplit.satang(result.total)), color = C.ink, style = Txt.h3)
            }
            result.people.forEach { share ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text(name(share.personId), Modifier.weight(1f), color = C.ink, style = Txt.sm, maxLines = 1)
                    Text(sharedMoney(share.satang), color = C.ink, style = Txt.sm, fontWeight = FontWeight.SemiBold)
                }
            }
            Text(stringResource(R.string.mobile_sfIssueHint), color = C.muted, style = Txt.xs)
        }
    }
    // The note field allows up to 2000 characters over three or more lines; the button only sets
    // splitExpanded, so the draft is unchanged until the user types.
    if (splitExpanded) {
        BillTextField(d.note, { change(d.copy(note = it.take(2_000))) }, stringResource(R.string.mobile_csBody), !busy, minLines = 3)
    } else {
        SmallButton(stringResource(R.string.mobile_bfAddNote), { splitExpanded = true }, enabled = !busy, icon = Ph.notePencil)
    }
}
