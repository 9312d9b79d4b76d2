/*
 * Builds the body of a bill-splitting form as a composable lambda over one BillDraft. Each line
 * gets label and amount fields, a remove icon and a scrollable row of per-person buttons. Every
 * edit computes a new draft value and hands it, along with onChange, error, busy and paymentsBusy,
 * to change. While busy is true, the add, everyone, remove and person buttons and the fields are
 * disabled, and when a person is marked, tapping a line's area applies draft.toggle for that
 * person.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.ui.kit.GameButton
import app.renvatia.ui.kit.GameTone

internal fun billFormLines(
    draft: BillDraft,
    onChange: (BillDraft) -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    paymentsBusy: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // The marked index is shown only when it lies within people.indices, so name never
        // receives an out-of-range index. For example, marking 3 with three people shows nothing,
        // and so does a null marking.
        draft.marking?.takeIf { it in draft.people.indices }?.let {
            Text(stringResource(R.string.bills_marking, draft.name(it)), color = C.blueText, style = Txt.xs)
        }
        // Sets every line's people to all person indices, so three people gives [0, 1, 2] on each
        // line. It is disabled when there are no people.
        GameButton(
            stringResource(R.string.bills_everyone),
            enabled = !busy.value && draft.people.isNotEmpty(),
            height = 48.dp,
            onClick = {
                change(onChange, busy, paymentsBusy, error, draft.copy(items = draft.items.map { it.copy(people = draft.people.indices.toList()) }))
            }
        )
        // Test tags are built from list positions, so removing a line shifts the tags of every
        // line after it.
        draft.items.forEachIndexed { index, line ->
            // Tapping a line toggles the currently marked person on it.
            Column(
                Modifier.testTag("bill-line-${index}").clickable(enabled = !busy.value && draft.marking != null) {
                    // The marking is re-read with ?.let, so a click with no marked person changes
                    // nothing.
                    draft.marking?.let { change(onChange, busy, paymentsBusy, error, draft.toggle(index, it)) }
                },
                verticalArrangement = Arrangement.spacedBy(S.xs),
                horizontalAlignment = Alignment.Start
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically) {
                    BillField(line.label, { value -> change(onChange, busy, paymentsBusy, error, draft.line(index) { it.copy(label = value) }) }, stringResource(R.string.bills_line), "bill-line-label-${index}", Modifier.weight(1f), enabled = !busy.value)
                    BillIcon(Ph.x, stringResource(R.string.bills_removeLine), "bill-remove-line-${index}", !busy.value) {
                        // Removes by position and keeps the rest in order, so removing index 1
                        // from [a, b, c] leaves [a, c].
                        change(onChange, busy, paymentsBusy, error, draft.copy(items = draft.items.filterIndexed { i, _ -> i != index }))
                    }
                }
                // The numeric flag applies only to the amount field, not to the label field.
                BillField(line.amount, { value -> change(onChange, busy, paymentsBusy, error, draft.line(index) { it.copy(amount = value) }) }, stringResource(R.string.mobile_calAmount), "bill-line-amount-${index}", numeric = true, enabled = !busy.value)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(S.xs)
                ) {
                    // Each person chip uses the Soft tone when that person's index is in
                    // line.people and Plain otherwise. The row scrolls horizontally so a long list
                    // of people stays reachable.
                    draft.people.forEachIndexed { personIndex, _ ->
                        GameButton(
                            draft.name(personIndex),
                            modifier = Modifier.testTag("bill-line-${index}-person-${personIndex}"),
                            tone = if (personIndex in line.people) GameTone.Soft else GameTone.Plain,
                            enabled = !busy.value,
                            height = 48.dp,
                            onClick = { change(onChange, busy, paymentsBusy, error, draft.toggle(index, personIndex)) }
                        )
                    }
                }
            }
        }
        // Adding is allowed while there are fewer than 300 lines, so at 299 one more line can
        // still be added.
        GameButton(
            stringResource(R.string.bills_addLine),
            icon = Ph.plus,
            modifier = Modifier.testTag("bill-add-line"),
            enabled = !busy.value && draft.items.size < 300,
            height = 48.dp,
            onClick = {
                change(onChange, busy, paymentsBusy, error, draft.addLine())
            }
        )
    }
}
