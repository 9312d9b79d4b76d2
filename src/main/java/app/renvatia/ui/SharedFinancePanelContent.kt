/*
 * Renders the editable body of a shared finance panel in Compose and writes every edit back into
 * draftState as a new FinanceDraft. The kind string chooses the form. "bill" hands off to
 * SharedBillFormBody. "money" shows an income or expense entry with an amount and a category. Any
 * other kind shows a split form with participants, amounts by line or by person, a PromptPay id
 * and a live split preview. The caller owns the busy, error, conflict, receiver and photo flags;
 * this class only reads them or sets them from handlers. Every handler copies the draft this
 * instance was built with, not draftState.value, so the content must be rebuilt with the current
 * draft on each recomposition or edits would start from a stale copy.
 */
package app.renvatia.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import app.renvatia.core.design.R
import app.renvatia.net.BillChatApi
import app.renvatia.net.BillSplit
import app.renvatia.net.PromptPay
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedFinanceApi
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.Segmented
import app.renvatia.ui.kit.SmallButton
import java.time.LocalDate

/** Body of the finance panel (title, date, amount, category, members, split, PromptPay, receipt, note). */
internal class SharedFinancePanelContent(
    private val kind: String,
    private val draft: FinanceDraft,
    private val draftState: MutableState<FinanceDraft?>,
    private val active: List<SharedCalendarApi.Member>,
    private val members: List<SharedCalendarApi.Member>,
    private val former: String,
    private val ctx: Context,
    private val busy: MutableState<Boolean>,
    private val receivers: MutableState<List<BillChatApi.Receiver>?>,
    private val saveReceiver: MutableState<Boolean>,
    private val pickPhoto: MutableState<Boolean>,
    private val photo: MutableState<Pair<String, String?>?>,
    private val error: MutableState<Boolean>,
    private val conflict: MutableState<Boolean>,
) {

    /**
     * Emits fields into the receiver Column in a fixed order, and every input is disabled while
     * busy is true. The bill kind returns early, so the note field and the closing error banner
     * belong only to the other kinds.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun ColumnScope.Content() {
            if (kind == "bill") {
                // The bill form lists only active members, while names resolve through the full
                // member list, so a line that references someone who left shows the former label.
                // Zooming opens the local receipt uri when one is set, else the stored preview;
                // with neither, nothing opens.
                SharedBillFormBody(
                    draft = draft,
                    onDraft = { draftState.value = it },
                    busy = busy.value,
                    members = active,
                    name = ::name,
                    receivers = receivers.value,
                    saveReceiver = saveReceiver.value,
                    onSaveReceiver = { saveReceiver.value = it },
                    onPickPhoto = { pickPhoto.value = true },
                    onZoomPhoto = { (draft.receiptUri ?: draft.receiptPreview)?.let { photo.value = it to null } },
                )
                // When both flags are set, the conflict message wins over the generic error. This
                // banner is repeated here because the early return skips the one at the end.
                if (error.value || conflict.value) Banner(
                    if (conflict.value) stringResource(R.string.mobile_sfConflict) else stringResource(R.string.mobile_csError),
                    BannerTone.Danger,
                )
                return

            }
            // The title, category, PromptPay and note inputs are cut to 200, 80, 32 and 2000
            // characters on every keystroke, so longer pasted text is truncated rather than
            // rejected.
            SharedField(
                value = draft.title,
                onChange = { v -> draftState.value = draft.copy(title = v.take(200)) },
                label = stringResource(R.string.mobile_sfTitle),
                enabled = !busy.value,
            )
            // LocalDate.parse needs draft.date as an ISO yyyy-MM-dd string. DatePickerDialog
            // counts months from zero, hence monthValue - 1 going in and m + 1 coming out: a March
            // date opens the picker at month 2, and picking month 2 stores March.
            SecondaryButton(
                stringResource(R.string.mobile_sfDate) + " · " + draft.date,
                onClick = {
                    val day = LocalDate.parse(draft.date)
                    DatePickerDialog(pickerContext(ctx), { _, y, m, d ->
                        draftState.value = draft.copy(date = LocalDate.of(y, m + 1, d).toString())
                    }, day.year, day.monthValue - 1, day.dayOfMonth).show()
                },
                enabled = !busy.value,
            )
            if (kind == "money") {
                val income = stringResource(R.string.mobile_sfIncome)
                val expense = stringResource(R.string.mobile_sfExpense)
                // While busy, the switch is removed rather than disabled. Its labels map back to
                // the stored keys "income" and "expense", and any kind other than "income" shows
                // as expense.
                if (!busy.value) Segmented(
                    listOf(income, expense),
                    if (draft.kind == "income") income else expense,
                    onSelect = { v -> draftState.value = draft.copy(kind = if (v == income) "income" else "expense") },
                    modifier = Modifier.fillMaxWidth(),
                )
                FinanceAmount(draft.amount, { v -> draftState.value = draft.copy(amount = v) }, !busy.value)
                // Preset buttons write their key directly. The custom field below stays empty for
                // a preset, so it only ever shows free-text categories: "food" leaves it blank,
                // while "pets" appears in it.
                val allowedCategories = listOf("food", "travel", "home", "health", "shopping", "salary", "other")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(S.xs),
                    verticalArrangement = Arrangement.spacedBy(S.xs),
                ) {
                    for (v in allowedCategories) SmallButton(
                        v, onClick = { draftState.value = draft.copy(category = v) }, enabled = !busy.value,
                    )
                }
                SharedField(
                    value = if (draft.category in allowedCategories) "" else draft.category,
                    onChange = { v -> draftState.value = draft.copy(category = v.take(80)) },
                    label = stringResource(R.string.mobile_sfCustomCategory),
                    enabled = !busy.value,
                )
            } else {
                // A bill linked to a money entry names that entry. The option to also record an
                // expense appears only for a new bill (version null) that has no linked entry yet.
                if (draft.moneyId != null) Text(
                    stringResource(R.string.mobile_bcFromExpense, draft.moneyTitle),
                    color = C.ink, style = Txt.sm,
                )
                if (draft.version == null && draft.moneyId == null) Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(draft.recordExpense, { v -> draftState.value = draft.copy(recordExpense = v) }, enabled = !busy.value)
                    Text(stringResource(R.string.mobile_bcRecordExpense), color = C.ink, style = Txt.sm)
                }
                Text(stringResource(R.string.mobile_bcCategory), color = C.ink, style = Txt.sm, fontWeight = FontWeight.SemiBold)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(S.xs),
                    verticalArrangement = Arrangement.spacedBy(S.xs),
                ) {
                    for (v in listOf("food", "travel", "home", "health", "shopping", "salary", "other")) SmallButton(
                        v, onClick = { draftState.value = draft.copy(category = v) }, enabled = !busy.value,
                    )
                }
                // When amounts are locked, the participant, split mode and amount inputs are
                // replaced by an info banner. PromptPay, the preview and the note stay editable.
                if (draft.locked) {
                    Banner(stringResource(R.string.mobile_bcAmountsLocked), BannerTone.Info)
                } else {
                    Text(stringResource(R.string.mobile_sfParticipants), color = C.ink, style = Txt.h3)
                    Text(stringResource(R.string.mobile_sfMaxPeople), color = C.muted, style = Txt.xs)
                    // Only active members can be ticked. Once 24 are selected, the unticked boxes
                    // are disabled, but ticked ones stay enabled so they can still be removed.
                    for (member in active) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = member.userId in draft.members,
                            onCheckedChange = { v -> draftState.value = toggleMember(draft, member, v) },
                            enabled = !busy.value && (member.userId in draft.members || draft.members.size < 24),
                        )
                        Text(name(member.userId), color = C.ink, style = Txt.sm)
                    }
                    val byLine = stringResource(R.string.bills_amountsByLine)
                    val byPerson = stringResource(R.string.bills_amountsByPerson)
                    if (!busy.value) Segmented(
                        listOf(byLine, byPerson),
                        if (draft.byPeople) byPerson else byLine,
                        onSelect = { v -> draftState.value = draft.copy(byPeople = v == byPerson) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // By-person mode takes one total plus an automatic flag for each participant;
                    // by-line mode edits each line's amount instead.
                    if (draft.byPeople) {
                        FinanceAmount(
                            draft.total, { v -> draftState.value = draft.copy(total = v) }, !busy.value,
                            stringResource(R.string.bills_total),
                        )
                        Text(stringResource(R.string.mobile_sfAutoHint), color = C.muted, style = Txt.xs)
                        for (id in draft.members) SectionCard {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text(name(id), modifier = Modifier.weight(1f), color = C.ink, style = Txt.sm)
                                Checkbox(
                                    checked = id in draft.automatic,
                                    onCheckedChange = { v ->
                                        draftState.value = draft.copy(
                                            automatic = if (v) draft.automatic + id else draft.automatic - id,
                                        )
                                    },
                                    enabled = !busy.value,
                                )
                            }
                        }
                    } else {
                        // Replaces only the line at this index, leaving the other lines' amounts
                        // and assignees as they were.
                        for ((index, item) in draft.items.withIndex()) SectionCard {
                            FinanceAmount(
                                item.amount,
                                { v ->
                                    draftState.value = draft.copy(
                                        items = draft.items.mapIndexed { i, line -> if (i == index) line.copy(amount = v) else line },
                                    )
                                },
                                !busy.value,
                                item.label,
                            )
                            Text(item.memberIds.joinToString { name(it) }, color = C.muted, style = Txt.xs)
                        }
                        // A new line is assigned to every current participant, and the button is
                        // disabled once there are 300 lines.
                        SmallButton(
                            stringResource(R.string.bills_addLine),
                            onClick = { draftState.value = draft.copy(items = draft.items + FinanceLineDraft(memberIds = draft.members)) },
                            icon = Ink.add, enabled = !busy.value && draft.items.size < 300,
                        )
                    }
                }
                SharedField(
                    draft.promptpay, { v -> draftState.value = draft.copy(promptpay = v.take(32)) },
                    stringResource(R.string.bills_promptpayCollect), !busy.value,
                )
                // A null payload for a test amount of 1.0 is treated as an invalid id; a blank
                // field shows no warning.
                if (draft.promptpay.isNotBlank() && PromptPay.payload(draft.promptpay, 1.0) == null) Text(
                    stringResource(R.string.mobile_sfInvalidPromptpay), color = C.redText, style = Txt.xs,
                )
                // Whether a saved receiver already matches the digits of the entered PromptPay id
                val knownReceiver = receivers.value?.let { list ->
                    list.any { it.promptpay == draft.promptpay.filter { c -> c.isDigit() } }
                }
                // knownReceiver is null until receivers have loaded, so none of these hints show
                // before the list arrives. The offer to save the receiver needs both no matching
                // saved entry and an id that yields a payload.
                if (knownReceiver == false) {
                    if (receivers.value.isNullOrEmpty()) Text(
                        stringResource(R.string.mobile_bcNeedReceiver), color = C.muted, style = Txt.xs,
                    )
                    if (PromptPay.payload(draft.promptpay, 1.0) != null) Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(saveReceiver.value, { saveReceiver.value = it })
                        Text(stringResource(R.string.mobile_bcSaveReceiver), color = C.ink, style = Txt.sm)
                    }
                }
                Text(stringResource(R.string.mobile_sfIssueHint), color = C.muted, style = Txt.xs)
                // Builds the preview from draft.lines. Lines whose amount does not parse are
                // dropped. The rest become single-quantity ThingsApi lines assigned to the line's
                // members, priced at the minor amount divided by 100, so 1250 becomes 12.5.
                // runCatching swallows any exception from this work, which only hides the preview
                // instead of breaking composition.
                runCatching {
                    BillSplit.split(
                        draft.lines(::name).filter { SharedFinanceApi.amountMinor(it.amount) != null }
                            .map { ThingsApi.Line(id = it.key, label = it.label, amount = (SharedFinanceApi.amountMinor(it.amount) ?: 0L) / 100.0, qty = 1, personIds = it.memberIds) },
                        draft.members.map { ThingsApi.Person(it, name(it), "blue", null) },
                    )
                }.getOrNull()?.let { result ->
                    Text(
                        stringResource(R.string.bills_total) + " · " + sharedMoney(BillSplit.satang(result.total)),
                        color = C.ink, style = Txt.h3,
                    )
                    // Each person's share goes to sharedMoney as it stands, whereas the total
                    // above is first converted through BillSplit.satang.
                    for (person in result.people) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Text(
                            name(person.personId), modifier = Modifier.weight(1f), color = C.ink, style = Txt.sm,
                        )
                        Text(
                            sharedMoney(person.satang),
                            color = C.ink, style = Txt.sm,
                        )
                    }
                }
            }
            SharedField(
                draft.note, { v -> draftState.value = draft.copy(note = v.take(2000)) },
                stringResource(R.string.mobile_csBody), !busy.value, 3,
            )
            // Reached only for the money and split kinds; the conflict message again takes
            // precedence over the generic error.
            if (error.value || conflict.value) {
                Banner(
                    if (conflict.value) stringResource(R.string.mobile_sfConflict) else stringResource(R.string.mobile_csError),
                    BannerTone.Danger,
                )
            }
    }

    /** Display name of a member by user id, falling back to the former-member label. */
    private fun name(id: String): String =
        members.firstOrNull { it.userId == id }?.name ?: former

    /**
     * Keeps members, automatic and every line's memberIds in step. Ticking adds the user to all
     * three, so a new participant shares each existing line and is split automatically in
     * by-person mode. Unticking removes them everywhere, so no line or automatic flag is left tied
     * to a non-participant.
     */
    private fun toggleMember(d: FinanceDraft, member: SharedCalendarApi.Member, checked: Boolean): FinanceDraft {
        val id = member.userId
        val members = if (checked) d.members + id else d.members - id
        val automatic = if (checked) d.automatic + id else d.automatic - id
        val items = d.items.map { item ->
            item.copy(memberIds = if (checked) item.memberIds + id else item.memberIds - id)
        }
        return d.copy(members = members, items = items, automatic = automatic)
    }
}
