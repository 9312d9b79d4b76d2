/*
 * Renders the detail body of one shared finance entry, which is either a bill or a money record,
 * and at least one of the two must be non-null or the `!!` fallbacks throw. The class reads
 * `MutableState` holders owned by the caller and never creates its own. Its click handlers only
 * write into those holders (`draft`, `detail`, `voidId`, `photo`, `error`, `conflict`) or into
 * `TabRequests`. Which buttons appear is decided each recomposition from `canWrite`, `busy`, the
 * void state and whether `owner` matches the creator, collector or space owner.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedFinanceApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.SmallButton
import java.math.BigDecimal

/**
 * Hands the split flow off through `TabRequests` by setting four values: the space id, mode
 * "split", this money entry's id as the item, and kind "bill".
 */
private fun openSplitBill(space: SharedCalendarApi.Space, money: SharedFinanceApi.Money) {
    TabRequests.calendarSpace.value = space.id
    TabRequests.calendarFinanceMode.value = "split"
    TabRequests.calendarFinanceItem.value = money.id
    TabRequests.calendarFinanceKind.value = "bill"
}

private fun applyMoneyDraft(
    money: SharedFinanceApi.Money,
    conflict: MutableState<Boolean>,
    error: MutableState<Boolean>,
    draft: MutableState<FinanceDraft?>,
    detail: MutableState<String?>
) {
    // Both flags are reset first so the danger banner at the bottom disappears once editing
    // starts.
    conflict.value = false
    error.value = false
    // The amount is rebuilt from minor units with scale 2, so 12345 becomes "123.45" and -5
    // becomes "-0.05". Using `toPlainString` keeps the text free of exponent notation.
    draft.value = FinanceDraft(
        id = money.id,
        title = money.title,
        date = money.date,
        note = money.note,
        kind = money.kind,
        amount = BigDecimal.valueOf(money.amountMinor, 2).toPlainString(),
        category = money.category,
        version = money.version
    )
    // `detail` is cleared only after the draft has been filled in.
    detail.value = null
}

private fun requestVoid(
    detail: MutableState<String?>,
    voidId: MutableState<String?>
) {
    // Copies whatever id `detail` holds at click time, which may be null.
    voidId.value = detail.value
}

private fun setPhotoFromBill(
    target: MutableState<Pair<String, String?>?>,
    url: String,
    bill: SharedFinanceApi.Bill
) {
    // Pairs the display URL with the bill's `receiptOriginal`, and that second value may be null.
    target.value = url to bill.receiptOriginal
}

private fun applyBillEdit(
    bill: SharedFinanceApi.Bill,
    conflict: MutableState<Boolean>,
    error: MutableState<Boolean>,
    page: MutableState<SharedFinanceApi.Page>,
    draft: MutableState<FinanceDraft?>,
    detail: MutableState<String?>
) {
    conflict.value = false
    error.value = false
    // `editBill` builds the draft from the bill together with the claims on the current page.
    draft.value = editBill(bill, page.value.claims)
    detail.value = null
}

/**
 * Holds no state of its own, and every mutable holder is shared with the caller. Its `invoke` is
 * composable and draws into the given column scope.
 */
class SharedFinanceEntryDetail(
    private val bill: SharedFinanceApi.Bill?,
    private val money: SharedFinanceApi.Money?,
    private val canWrite: Boolean,
    private val space: SharedCalendarApi.Space,
    private val owner: String,
    private val error: MutableState<Boolean>,
    private val draft: MutableState<FinanceDraft?>,
    private val page: MutableState<SharedFinanceApi.Page>,
    private val detail: MutableState<String?>,
    private val voidId: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val members: List<SharedCalendarApi.Member>,
    private val former: String,
    private val photo: MutableState<Pair<String, String?>?>,
    private val conflict: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The URL is copied into a local so that the null check below smart-casts it for the
        // thumbnail and click handler.
        val receiptUrl = bill?.receiptUrl
        // Reactions are keyed by kind, id and date, and they accept input only while writing is
        // allowed and no request is busy.
        PlannerDatedReactions(
            if (bill != null) "bill" else "money",
            money?.id ?: bill!!.id,
            money?.date ?: bill!!.date,
            canWrite && !busy.value
        )
        Text(
            text = (money?.date ?: bill!!.date) + " · " + members.memberName(
                former,
                money?.createdBy ?: bill!!.collectorId
            ),
            color = C.muted,
            style = Txt.xs
        )
        // Money entries show `amountMinor`, and bills show `totalMinor`.
        Text(
            text = sharedMoney(money?.amountMinor ?: bill!!.totalMinor),
            color = C.ink,
            style = Txt.h3
        )
        (money?.note ?: bill!!.note).ifBlank { null }?.let { note ->
            Text(text = note, color = C.ink, style = Txt.body)
        }
        if (bill != null) {
            if (receiptUrl != null) {
                RemoteThumb(
                    receiptUrl,
                    Modifier.fillMaxWidth().height(180.dp).clip(Radii.lg).testTag("receipt")
                        .pressable(onClick = remember(receiptUrl, bill) {
                            { setPhotoFromBill(photo, receiptUrl, bill) }
                        }),
                    ContentScale.Crop
                )
            }
            // Each bill line shows its label and amount, then on a new line the names of its
            // members joined by " · ".
            bill.items.forEach { line ->
                Text(
                    text = line.label + " · " + sharedMoney(line.amountMinor) + "\n" +
                        line.memberIds.joinToString(" · ") { id ->
                            members.memberName(former, id)
                        },
                    color = C.ink,
                    style = Txt.sm
                )
            }
            BillCard(
                bill.id,
                space.id,
                onEdit = if (canWrite && bill.collectorId == owner && bill.voidedAt == null) {
                    remember(error, draft, bill, page, detail) {
                        { applyBillEdit(bill, conflict, error, page, draft, detail) }
                    }
                } else {
                    null
                }
            )
        }
        if (money != null) {
            Text(
                text = stringResource(if (money.kind == "income") R.string.mobile_sfIncome else R.string.mobile_sfExpense) + " · " + financeCategoryLabel(money.category),
                color = C.muted,
                style = Txt.sm
            )
            // Splitting is offered only for unvoided expense entries.
            if (money.voidedAt == null && canWrite && money.kind == "expense") {
                SmallButton(
                    text = stringResource(R.string.mobile_bcSplit),
                    onClick = remember(space, money) { { openSplitBill(space, money) } },
                    selected = true,
                    icon = Ink.payments
                )
            }
            // Editing a money entry is open to its creator or the space owner, provided it is
            // unvoided and writable.
            if (money.voidedAt == null && canWrite && (money.createdBy == owner || space.ownerId == owner)) {
                SmallButton(
                    text = stringResource(R.string.common_edit),
                    onClick = remember(error, draft, money, detail) {
                        { applyMoneyDraft(money, conflict, error, draft, detail) }
                    }
                )
            }
            // The history list is shown only for money entries that have at least one history
            // item.
            if (page.value.history.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.mobile_csHistory),
                    color = C.ink,
                    style = Txt.h3
                )
                page.value.history.forEach { item ->
                    SectionCard {
                        Text(
                            text = historySummary(
                                item,
                                members,
                                former
                            ),
                            color = C.ink,
                            style = Txt.sm
                        )
                    }
                }
            }
        }
        // A voided entry shows the voided label instead of any void button. The void button exists
        // only for money entries and uses the same permission as editing.
        if (money?.voidedAt != null || bill?.voidedAt != null) {
            Text(stringResource(R.string.mobile_sfVoided), color = C.muted, style = Txt.sm)
        } else if (canWrite && money != null && (money.createdBy == owner || space.ownerId == owner)) {
            SmallButton(
                text = stringResource(R.string.mobile_sfVoid),
                onClick = remember(voidId, detail) { { requestVoid(detail, voidId) } },
                enabled = !busy.value,
                danger = true
            )
        }
        // When both flags are set, the conflict message takes priority over the generic error.
        if (error.value || conflict.value) {
            Banner(
                stringResource(
                    if (conflict.value) R.string.mobile_sfConflict else R.string.mobile_csError
                ),
                BannerTone.Danger
            )
        }
    }
}
