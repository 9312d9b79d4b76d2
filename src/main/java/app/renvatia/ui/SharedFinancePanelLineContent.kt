/*
 * Renders the editor for one line of a shared finance draft: label, amount, one checkbox per draft
 * member, and a delete button when the draft has more than one line. Each edit goes through a
 * top-level helper that copies the snapshot d, replaces or drops the item at index i, and writes
 * the new draft to draftState. While busyState is true, every input is disabled.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.net.SharedCalendarApi
import app.renvatia.ui.kit.SmallButton

internal class SharedFinancePanelLineContent(
    private val line: FinanceLineDraft,
    private val draftState: MutableState<FinanceDraft>,
    private val d: FinanceDraft,
    private val i: Int,
    private val busyState: MutableState<Boolean>,
    private val members: List<SharedCalendarApi.Member>,
    private val former: String,
) {
    @Composable
    operator fun invoke(sectionCard: ColumnScope) {
        SharedField(
            value = line.label,
            onChange = remember(draftState, d, i) { { v -> setLabel(d, i, draftState, v) } },
            placeholder = stringResource(R.string.bills_line),
            enabled = !busyState.value,
        )
        FinanceAmount(
            value = line.amount,
            onValueChange = remember(draftState, d, i) { { v -> setAmount(d, i, draftState, v) } },
            enabled = !busyState.value,
        )
        // The checkboxes follow the draft's own member ids, while members and former only feed
        // memberName for the label text.
        d.members.forEach { mid ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = mid in line.memberIds,
                    onCheckedChange = remember(draftState, d, i, mid) {
                        { v ->
                            setMembers(d, i, mid, draftState, v)
                        }
                    },
                    enabled = !busyState.value,
                )
                Text(memberName(members, former, mid), style = Txt.xs, color = C.ink)
            }
        }
        // With delete hidden for a lone line, this panel can never leave the draft with zero
        // lines.
        if (d.items.size > 1) {
            SmallButton(
                text = stringResource(R.string.common_delete),
                onClick = remember(draftState, d, i) { { removeLine(d, i, draftState) } },
                icon = Ink.delete,
                danger = true,
                enabled = !busyState.value,
            )
        }
    }
}

/**
 * Checking adds mid to this line's memberIds and unchecking removes it, while every other line
 * passes through unchanged.
 */
private fun setMembers(draft: FinanceDraft, index: Int, mid: String, state: MutableState<FinanceDraft>, v: Boolean) {
    state.value = draft.copy(items = draft.items.mapIndexed { ii, item ->
        if (ii != index) item else item.copy(
            memberIds = if (v) item.memberIds + mid else item.memberIds - mid,
        )
    })
}

/**
 * Labels keep at most their first 200 characters, so a 250-character paste stores characters 0 to
 * 199.
 */
private fun setLabel(draft: FinanceDraft, index: Int, state: MutableState<FinanceDraft>, v: String) {
    state.value =
        draft.copy(items = draft.items.mapIndexed { ii, item -> if (ii != index) item else item.copy(label = v.take(200)) })
}

/**
 * The amount is kept as the raw typed string, with no parsing here.
 */
private fun setAmount(draft: FinanceDraft, index: Int, state: MutableState<FinanceDraft>, v: String) {
    state.value =
        draft.copy(items = draft.items.mapIndexed { ii, item -> if (ii != index) item else item.copy(amount = v) })
}

/**
 * Removing index 1 from lines [a, b, c] leaves [a, c], so later lines shift down one index.
 */
private fun removeLine(draft: FinanceDraft, index: Int, state: MutableState<FinanceDraft>) {
    state.value =
        draft.copy(items = draft.items.filterIndexed { ii, _ -> ii != index })
}
