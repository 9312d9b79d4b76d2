/*
 * Renders the bill-splitting step of a shared finance form as a stateless Compose body. Every edit
 * builds a new FinanceDraft with copy and passes it to change, so the caller owns the state and
 * the next composition draws from the draft it sends back. A segmented toggle chooses what is
 * shown. Per-person mode shows a total, a per-member automatic toggle and typed amounts. Line mode
 * shows each item's label, price, delete icon and member chips. While busy is true, every control
 * ignores input, and name turns member keys into display text.
 */
package app.renvatia.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import app.renvatia.net.BillChatApi
import app.renvatia.net.BillSplit
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.kit.fieldColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.SharedFinanceApi
import app.renvatia.ui.kit.Segmented
import app.renvatia.ui.kit.SmallButton

/**
 * The shared bill's form: title, date, category and receipt photo; who takes part (up to 24
 * members, each on every line); the amounts step below; and the PromptPay payee. A locked bill
 * (claimed already) keeps its people and amounts.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.SharedBillFormBody(
  draft: FinanceDraft,
  onDraft: (FinanceDraft) -> Unit,
  busy: Boolean,
  members: List<SharedCalendarApi.Member>,
  name: (String) -> String,
  receivers: List<BillChatApi.Receiver>?,
  saveReceiver: Boolean,
  onSaveReceiver: (Boolean) -> Unit,
  onPickPhoto: () -> Unit,
  onZoomPhoto: () -> Unit,
) {
  SharedBillFormBodyContent(draft, onDraft, busy, LocalContext.current, onPickPhoto, onZoomPhoto)(this)
  if (draft.locked) {
    Banner(stringResource(R.string.mobile_bcAmountsLocked), BannerTone.Info)
  } else {
    Text(stringResource(R.string.mobile_sfParticipants), color = C.ink, style = Txt.sm, fontWeight = FontWeight.SemiBold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalArrangement = Arrangement.spacedBy(S.xs)) {
      members.forEach { m ->
        val on = m.userId in draft.members
        PersonChip(name(m.userId), on, !busy && (on || draft.members.size < 24)) {
          val id = m.userId
          onDraft(draft.copy(
            members = if (on) draft.members - id else draft.members + id,
            automatic = draft.automatic - id,
            items = draft.items.map { it.copy(memberIds = if (on) it.memberIds - id else it.memberIds + id) },
          ))
        }
      }
    }
    SharedBillFormBody(draft, name, busy, onDraft)
  }
  SharedBillFormBodyStep(receivers, draft, onDraft, busy, saveReceiver, onSaveReceiver)(this)
}

// Form step that splits the bill either by line items or by per-person amounts.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.SharedBillFormBody(
  draft: FinanceDraft,
  name: (String) -> String,
  busy: Boolean,
  change: (FinanceDraft) -> Unit,
) {
  // These two labels also serve as the option values, so the chosen option is recognised by
  // comparing its text with amountsByPerson.
  val amountsByLine = stringResource(R.string.bills_amountsByLine)
  val amountsByPerson = stringResource(R.string.bills_amountsByPerson)
  Segmented(
    options = listOf(amountsByLine, amountsByPerson),
    selected = if (draft.byPeople) amountsByPerson else amountsByLine,
    onSelect = {
      if (!busy) {
        // The choice is dropped while busy; any option other than the per-person label turns
        // per-person mode off.
        change(draft.copy(byPeople = it == amountsByPerson))
      }
    },
    modifier = Modifier.fillMaxWidth(),
  )
  // Switching mode only changes which editor is shown; items, amounts and the automatic set all
  // stay in the draft, so switching back finds earlier entries intact.
  if (draft.byPeople) {
    MoneyField(
      value = draft.total,
      onValueChange = { change(draft.copy(total = it)) },
      label = stringResource(R.string.bills_total),
      enabled = !busy,
    )
    Text(stringResource(R.string.mobile_sfAutoHint), color = C.muted, style = Txt.xs)
    draft.members.forEach { key ->
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(name(key), Modifier.weight(1f), color = C.ink, maxLines = 1, style = Txt.sm)
        // Membership in the automatic set decides whether this row shows a derived share or a
        // typed amount; clicking the button flips it, e.g. set {a} becomes empty after key a is
        // clicked.
        val automatic = key in draft.automatic
        SmallButton(
          text = stringResource(R.string.mobile_sfAuto),
          onClick = {
            change(
              draft.copy(
                automatic = if (automatic) draft.automatic - key else draft.automatic + key,
              )
            )
          },
          selected = automatic,
          enabled = !busy,
        )
        if (automatic) {
          // Automatic members show the share derived from the lines instead of an editable field.
          val preview = draft.lines(name).firstOrNull { it.key == key }?.amount.orEmpty()
          // If no derived line has this key, the preview is an empty string, and a null from
          // amountMinor is shown as zero.
          Text(
            sharedMoney(SharedFinanceApi.amountMinor(preview) ?: 0L),
            color = C.ink,
            style = Txt.sm,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.width(96.dp),
          )
        } else {
          Box(Modifier.width(120.dp)) {
            // Typing stores the raw string under this key, replacing any earlier amount for the
            // member; a member with no entry starts from an empty field.
            MoneyField(
              draft.amounts[key] ?: "",
              { change(draft.copy(amounts = draft.amounts + (key to it))) },
              null,
              !busy,
              true,
            )
          }
        }
      }
    }
  } else {
    // Rows are addressed by position, so each callback captures the index from the current
    // composition and rewrites only the element at that index.
    draft.items.forEachIndexed { index, line ->
      Column(
        modifier = Modifier.fillMaxWidth().clip(Radii.md).background(C.raise).padding(S.sm),
        verticalArrangement = Arrangement.spacedBy(S.xs),
      ) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(S.xs),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Box(Modifier.weight(1.5f)) {
            BillTextField(
              line.label,
              {
                // Labels are cut to their first 200 characters before they are stored.
                change(
                  draft.copy(
                    items = draft.items.mapIndexed { i, old ->
                      if (i == index) old.copy(label = it.take(200)) else old
                    },
                  )
                )
              },
              stringResource(R.string.bills_line),
              enabled = !busy,
            )
          }
          Box(Modifier.weight(1f)) {
            MoneyField(
              line.amount,
              { change(draft.copy(items = draft.items.mapIndexed { i, old -> if (i == index) old.copy(amount = it) else old })) },
              label = stringResource(R.string.mobile_bfPrice),
              enabled = !busy,
            )
          }
          // The delete icon appears only when there are at least two lines, so this control can
          // never empty the list.
          if (draft.items.size > 1) {
            Icon(
              Ph.x,
              stringResource(R.string.common_delete),
              Modifier.size(32.dp)
                .clip(CircleShape)
                .pressable(
                  !busy,
                  onClick = {
                    change(draft.copy(items = draft.items.filterIndexed { i, _ -> i != index }))
                  },
                )
                .padding(6.dp),
              tint = C.iconTone,
            )
          }
        }
        // With fewer than two members the chips are hidden, and the line keeps whatever member set
        // it already has.
        if (draft.members.size > 1) {
          FlowRow(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalArrangement = Arrangement.spacedBy(S.xs)) {
            draft.members.forEach { key ->
              val value = key in line.memberIds
              SmallButton(
                text = name(key),
                onClick = {
                  change(
                    draft.copy(
                      items = draft.items.mapIndexed { i, old ->
                        if (i != index) {
                          old
                        } else {
                          // The key is toggled in this line's own member set only; the other lines
                          // keep their sets unchanged.
                          old.copy(memberIds = if (key in old.memberIds) old.memberIds - key else old.memberIds + key)
                        }
                      },
                    )
                  )
                },
                selected = value,
                enabled = !busy,
              )
            }
          }
        }
      }
    }
    // A new line starts with every current member selected and pushes existing rows down by one
    // index. The button is disabled at 300 items, so this button never makes the list longer than
    // 300.
    SmallButton(
      text = stringResource(R.string.bills_addLine),
      onClick = {
        // New lines are added on top.
        change(
          draft.copy(
            items = listOf(FinanceLineDraft(memberIds = draft.members)) + draft.items,
          )
        )
      },
      icon = Ph.plus,
      enabled = !busy && draft.items.size < 300,
    )
  }
}

/**
 * A pill-shaped toggle for one person: selected chips use the press colours and gain a check icon.
 * Compact mode shrinks the padding, icon and text so the chips fit under each bill line.
 */
@Composable
internal fun PersonChip(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    // Padding comes last in the chain, so the press handler and border wrap the padded pill rather
    // than only the label.
    Row(
        Modifier
            .clip(Radii.pill)
            .background(if (selected) C.press else C.surface, RectangleShape)
            .border(1.dp, if (selected) C.pressEdge else C.border, Radii.pill)
            .pressable(enabled, onClick = onClick)
            .padding(horizontal = if (compact) S.sm else S.md, vertical = if (compact) 4.dp else 7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selected) {
            Icon(
                Ph.check,
                null,
                Modifier.size(if (compact) 12.dp else 14.dp),
                tint = C.onPress,
            )
        }
        Text(
            label,
            color = if (selected) C.onPress else C.ink,
            style = if (compact) Txt.xs else Txt.sm,
            maxLines = 1,
        )
    }
}

@Composable
internal fun BillTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    placeholder: String? = null,
    phone: Boolean = false,
    minLines: Int = 1,
) {
    // singleLine follows minLines: a value of 1 gives a one-line field, while anything higher (the
    // note passes 3) lets the text wrap.
    OutlinedTextField(
        value, onValueChange,
        Modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = Txt.body,
        label = { Text(label, style = Txt.sm) },
        placeholder = placeholder?.let { { Text(it, color = C.muted, style = Txt.sm) } },
        keyboardOptions = if (phone) KeyboardOptions(keyboardType = KeyboardType.Phone)
        else KeyboardOptions.Default,
        singleLine = minLines == 1,
        minLines = minLines,
        colors = fieldColors(),
    )
}

@Composable
internal fun CheckRow(checked: Boolean, label: String, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onCheckedChange, enabled = enabled)
        Text(label, color = C.ink, style = Txt.sm)
    }
}

/**
 * A baht amount field that shows an inline error under itself while the text cannot be parsed by
 * SharedFinanceApi.amountMinor.
 */
@Composable
internal fun MoneyField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String?,
    enabled: Boolean,
    allowZero: Boolean = false,
) {
    Column {
        // Input is cut to 32 characters before it reaches the caller, so pasted text never grows
        // the draft past that length.
        OutlinedTextField(
            value, { onValueChange(it.take(32)) },
            Modifier.fillMaxWidth(),
            enabled = enabled,
            textStyle = Txt.body,
            label = label?.let { { Text(it, style = Txt.sm) } },
            prefix = { Text("฿") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            colors = fieldColors(),
        )
        // A zero amount is only accepted where zero is allowed.
        if (value.isNotBlank() && SharedFinanceApi.amountMinor(value) == null &&
            !(allowZero && value in listOf("0", "0.00"))
        ) {
            // The error is hidden for blank text, and with allowZero only the exact strings "0"
            // and "0.00" are exempt; "0.0" still goes through amountMinor.
            Text(
                stringResource(R.string.mobile_sfInvalidAmount),
                color = C.redText, style = Txt.xs,
            )
        }
    }
}

// Hides all but the last four characters of a PromptPay id.
internal fun maskPromptpay(s: String): String = if (s.length > 4) "•••" + s.takeLast(4) else s
