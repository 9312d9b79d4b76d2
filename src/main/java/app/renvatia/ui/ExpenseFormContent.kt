/*
 * Renders an expense entry form as one composable whose state lives entirely in MutableState
 * holders passed in by the caller, so every tap or keystroke writes straight back to state the
 * caller also reads. When existing is null the form is in new-expense mode, which adds quick
 * entry, line removal and line adding; otherwise those controls are absent. Each line is drawn
 * under its own key, and its edits are routed through setLine by index. A change to a line's note
 * re-runs guessFromNote. Nearly every control is disabled while busy is true, so nothing edits the
 * state during a pending operation.
 */
package app.renvatia.ui

import android.app.TimePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.widget.TimePicker
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.net.VehicleApi
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.kit.fieldColors
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * The expense sheet's body: quick entry, photos, date, time, stops, the lines
 * with their categories, amounts, notes and vehicle fields, and the store with
 * its suggestions. It reads and writes the sheet's state; the sheet frame stacks it.
 */
internal class ExpenseFormContent(
    private val existing: CalendarApi.Expense?,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val quick: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val date: MutableState<LocalDate>,
    private val lines: MutableState<List<Line>>,
    private val cats: MutableState<List<CalendarApi.Category>>,
    private val storeTouched: MutableState<Boolean>,
    private val store: MutableState<String>,
    private val error: MutableState<String?>,
    private val shooting: MutableState<Boolean>,
    private val pickingPhotos: MutableState<Boolean>,
    private val kept: MutableState<List<CalendarApi.ExpensePhoto>>,
    private val shots: MutableState<List<String>>,
    private val viewingPhoto: MutableState<Int>,
    private val photoWhen: MutableState<String?>,
    private val picking: MutableState<Boolean>,
    private val time: MutableState<String?>,
    private val stops: MutableState<List<String>>,
    private val newCatFor: MutableState<Int?>,
    private val travel: MutableState<VehicleApi.Overview?>,
    private val travelPrefs: SharedPreferences,
    private val storeFocus: MutableState<Boolean>,
    private val stores: MutableState<List<String>>,
) {
    /**
     * As an extension on ColumnScope, this emits its sections directly into the caller's column in
     * the order written: quick entry, photos, date, time, stops, lines, add button, store and
     * suggestions.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Quick entry appears only in new-expense mode; an existing expense never shows it.
        if (existing == null) {
        androidx.compose.foundation.layout.Column(
          Modifier
            .fillMaxWidth()
            .testTag("expense-quick"),
          verticalArrangement = Arrangement.spacedBy(2.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(S.xs),
          ) {
            // The quick text is stored on every keystroke without any parsing; parsing happens
            // only when applyQuick runs.
            OutlinedTextField(
              value = quick.value,
              onValueChange = { quick.value = it },
              modifier = Modifier
                .weight(1f)
                .testTag("expense-quick-input"),
              enabled = !busy.value,
              textStyle = Txt.body,
              label = { Text(stringResource(R.string.mobile_moneyQuick)) },
              placeholder = { Text(stringResource(R.string.mobile_moneyQuickPlaceholder), color = C.muted) },
              keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
              keyboardActions = KeyboardActions(onDone = {
                applyQuick(scope, quick, busy, ctx, date, lines, cats, storeTouched, store, error)
              }),
              singleLine = true,
              shape = Radii.md,
              colors = fieldColors(),
            )
            // Enabled only when not busy and the quick text has a non-whitespace character, so a
            // blank or all-space entry cannot be submitted from the button.
            SecondaryButton(
              text = stringResource(R.string.mobile_moneyQuickFill),
              onClick = { applyQuick(scope, quick, busy, ctx, date, lines, cats, storeTouched, store, error) },
              enabled = !busy.value && quick.value.isNotBlank(),
              modifier = Modifier.testTag("expense-quick-fill"),
            )
          }
          Text(
            stringResource(R.string.mobile_moneyQuickHint),
            style = Txt.xs,
            color = C.muted,
          )
        }
        }
        // Photos: take or pick one, then thumbnails of the kept and the new ones.
        androidx.compose.foundation.layout.Column(
          Modifier.fillMaxWidth().testTag("expense-photos"),
          verticalArrangement = Arrangement.spacedBy(S.xs),
          horizontalAlignment = Alignment.Start,
        ) {
          androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(S.xs),
          ) {
            Text(
              "\ud83d\udcf7 " + stringResource(R.string.mobile_moneyFromPhoto),
              style = Txt.sm,
              color = C.ink,
              fontWeight = FontWeight.SemiBold,
              modifier = Modifier.weight(1f),
            )
            // Only raises the shooting flag. Taking the photo is left to whoever observes that
            // state.
            SmallButton(
              text = stringResource(R.string.mobile_moneyPhotoTake),
              icon = Ink.camera,
              onClick = { shooting.value = true },
              enabled = !busy.value,
              modifier = Modifier.testTag("expense-photo-take"),
            )
            // Only raises pickingPhotos, in the same way the take button raises shooting.
            SmallButton(
              text = stringResource(R.string.mobile_moneyPhotoPick),
              icon = Ink.photoLibrary,
              onClick = { pickingPhotos.value = true },
              enabled = !busy.value,
              modifier = Modifier.testTag("expense-photo-pick"),
            )
          }
          // Thumbnails: a kept photo opens the viewer on tap; either kind can be dropped.
          if (kept.value.isNotEmpty() || shots.value.isNotEmpty()) {
            androidx.compose.foundation.layout.Row(
              Modifier.horizontalScroll(rememberScrollState()),
              horizontalArrangement = Arrangement.spacedBy(S.sm),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              // Kept photos come from the saved expense. The tap stores the photo's index in
              // viewingPhoto, so that index is only meaningful against the current kept list.
              kept.value.forEachIndexed { i, p ->
                Box(contentAlignment = Alignment.TopStart) {
                  RemoteThumb(
                    data = p.url,
                    modifier = Modifier
                      .size(64.dp)
                      .clip(Radii.md)
                      .clickable { viewingPhoto.value = i }
                      .testTag("expense-photo-saved-$i"),
                  )
                  // Dropping a kept photo passes the existing expense, scope, context, kept list,
                  // error holder and the photo itself to dropKept. The drop control is disabled
                  // while busy.
                  PhotoDrop(!busy.value) { dropKept(existing, scope, ctx, kept, error, p) }
                }
              }
              // New shots are plain strings handed to RemoteThumb as the url. Unlike kept photos,
              // they open no viewer on tap.
              shots.value.forEachIndexed { i, r ->
                Box(contentAlignment = Alignment.TopStart) {
                  RemoteThumb(
                    data = r,
                    modifier = Modifier
                      .size(64.dp)
                      .clip(Radii.md)
                      .testTag("expense-photo-new-$i"),
                  )
                  PhotoDrop(!busy.value) {
                    // List minus an element removes only the first equal entry. If the same string
                    // appears twice, one tap drops one copy: a list of A, A becomes A.
                    shots.value = shots.value - r
                    // Once the last new shot is gone, photoWhen is reset to null, so a later batch
                    // of shots does not show the old value.
                    if (shots.value.isEmpty()) photoWhen.value = null
                  }
                }
              }
            }
          }
          // Shown only while new photos are attached.
          photoWhen.value?.takeIf { shots.value.isNotEmpty() }?.let { src ->
            Text(
              stringResource(R.string.mobile_moneyPhotoWhen, src),
              style = Txt.xs,
              color = C.blueText,
              modifier = Modifier.testTag("expense-photo-when"),
            )
          }
        }
        // Date, nudged by a day either side. The middle pill opens the picker.
        Row(
          horizontalArrangement = Arrangement.spacedBy(S.sm),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Both descriptions are read here because stringResource is composable and cannot be
          // called inside the non-composable semantics block below.
          val dayBackDesc = stringResource(R.string.mobile_moneyPreviousDay)
          val dayForwardDesc = stringResource(R.string.mobile_moneyNextDay)
          Box(
            Modifier
              .size(48.dp)
              .testTag("expense-previous-day")
              .semantics { contentDescription = dayBackDesc }
              .chunky(
                16.dp,
                enabled = !busy.value,
                onClick = { date.value = date.value.minusDays(1L) },
              ),
            contentAlignment = Alignment.Center,
          ) {
            Icon(Ph.caretLeft, null, Modifier.size(18.dp), tint = C.iconTone)
          }
          // This is the middle pill. It shows prettyDay of the current date and, on tap, only sets
          // picking to true. Nothing in this form clears picking again.
          Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            modifier = Modifier
              .weight(1f)
              .heightIn(min = 48.dp)
              .testTag("expense-date")
              .chunky(
                16.dp,
                enabled = !busy.value,
                onClick = { picking.value = true },
              )
              .padding(horizontal = S.sm, vertical = S.sm),
          ) {
            Icon(
              Ink.calendar,
              null,
              tint = C.iconTone,
              modifier = Modifier.size(18.dp),
            )
            Text(
              prettyDay(date.value),
              style = Txt.sm,
              color = C.ink,
              overflow = TextOverflow.Ellipsis,
              maxLines = 1,
            )
          }
          Box(
            Modifier
              .size(48.dp)
              .testTag("expense-next-day")
              .semantics { contentDescription = dayForwardDesc }
              .chunky(
                16.dp,
                enabled = !busy.value,
                onClick = { date.value = date.value.plusDays(1L) },
              ),
            contentAlignment = Alignment.Center,
          ) {
            Icon(Ph.caretRight, null, Modifier.size(18.dp), tint = C.iconTone)
          }
        }
        // The time within that date — optional.
        Row(
          horizontalArrangement = Arrangement.spacedBy(S.sm),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The label is read outside the click lambda for the same reason as the day
          // descriptions: stringResource needs a composable context.
          val spentTimeLabel = stringResource(R.string.mobile_calSpentTime)
          // Time is kept as an "HH:mm" string, or null. The dialog opens at the split and parsed
          // stored value, so "07:30" opens at 7 and 30. With no time set, it opens at the current
          // hour and minute. The dialog runs in 24-hour mode. The result is formatted with
          // Locale.ROOT, so 9 and 5 become "09:05" with ASCII digits whatever the device locale.
          Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            modifier = Modifier
              .weight(1f)
              .heightIn(min = 48.dp)
              .testTag("expense-time")
              .chunky(
                16.dp,
                enabled = !busy.value,
                onClick = {
                  // Start from the chosen time, else from now.
                  val now = LocalTime.now()
                  val parts = time.value?.split(":")?.map { it.toInt() } ?: listOf(now.hour, now.minute)
                  TimePickerDialog(
                    ctx,
                    { _: TimePicker, h: Int, m: Int ->
                      time.value = String.format(Locale.ROOT, "%02d:%02d", h, m)
                    },
                    parts[0],
                    parts[1],
                    true,
                  ).show()
                },
              )
              .padding(horizontal = S.sm, vertical = S.sm),
          ) {
            Icon(
              Ph.clock,
              null,
              tint = C.iconTone,
              modifier = Modifier.size(18.dp),
            )
            // A null time is shown as a dash after the label, so the row never looks empty.
            Text(
              spentTimeLabel + " " + (time.value ?: "\u2014"),
              style = Txt.sm,
              color = C.ink,
              maxLines = 1,
            )
          }
          // The clear button exists only while a time is set. Tapping it sets time back to null,
          // which also removes the button itself.
          if (time.value != null) {
            Box(
              Modifier
                .size(48.dp)
                .testTag("expense-time-clear")
                .chunky(
                  16.dp,
                  enabled = !busy.value,
                  onClick = { time.value = null },
                ),
              contentAlignment = Alignment.Center,
            ) {
              Icon(Ph.x, stringResource(R.string.common_delete), Modifier.size(18.dp), tint = C.iconTone)
            }
          }
        }
        // Stops along the way, when there are any.
        if (stops.value.isNotEmpty()) {
          androidx.compose.foundation.layout.Column(
            Modifier.fillMaxWidth().testTag("expense-stops"),
            verticalArrangement = Arrangement.spacedBy(S.xs),
            horizontalAlignment = Alignment.Start,
          ) {
            Text(
              stringResource(R.string.mobile_moneyStops),
              style = Txt.xs,
              color = C.muted,
            )
            // Each stop is compared with time as a string. The chip matching the current time
            // shows as selected, and tapping a chip writes that stop's text into time. The busy
            // check here is inside the handler rather than on an enabled flag.
            FlowRowCompat(stops.value) { stop ->
              Chip(stop, selected = time.value == stop) { if (!busy.value) time.value = stop }
            }
          }
        }
        lines.value.forEachIndexed { i, ln ->
          key(ln.key) {
            // Null when the line has no categoryId or when no loaded category has that id. Both
            // cases display the dash below.
            val category = cats.value.firstOrNull { c -> c.id == ln.categoryId }
            // This menu state is local to the line and is not part of the caller's state. It is
            // lost if the line's key changes.
            var menuOpen by remember { mutableStateOf(false) }
            // This requester is attached to the note field further down. The amount field's Next
            // action uses it to move focus to the note.
            val amountFocus = remember { FocusRequester() }
            androidx.compose.foundation.layout.Column(
              Modifier
                .fillMaxWidth()
                .chunky(20.dp, lip = 3.dp)
                .padding(S.sm),
              verticalArrangement = Arrangement.spacedBy(S.sm),
              horizontalAlignment = Alignment.Start,
            ) {
              Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(S.sm),
              ) {
                Box(Modifier.weight(1f)) {
                  // The whole category row is the tap target that opens the menu. The tap is
                  // ignored while busy.
                  Row(
                    Modifier
                      .fillMaxWidth()
                      .heightIn(min = 56.dp)
                      .testTag("expense-category-$i")
                      .clip(Radii.md)
                      .background(C.hover)
                      .clickable(enabled = !busy.value) { menuOpen = true }
                      .padding(horizontal = S.sm, vertical = S.xs),
                    horizontalArrangement = Arrangement.spacedBy(S.sm),
                    verticalAlignment = Alignment.CenterVertically,
                  ) {
                    Column(Modifier.weight(1f)) {
                      Text(
                        stringResource(R.string.mobile_calCategory),
                        style = Txt.xs,
                        color = C.muted,
                      )
                      // Null icon or name parts are dropped and the rest is joined with a space,
                      // so icon "X" and name "Food" show "X Food". When both are null the text is
                      // blank and a dash is shown instead.
                      Text(
                        listOfNotNull(category?.icon, category?.name).joinToString(" ").ifBlank { "\u2014" },
                        style = Txt.sm,
                        color = C.ink,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                      )
                      // The category was guessed: say so.
                      if (ln.guessed) {
                        Text(
                          "\u2728 " + stringResource(R.string.mobile_moneyGuessed),
                          style = Txt.xs,
                          color = C.blueText,
                          maxLines = 1,
                          modifier = Modifier.testTag("expense-guessed-$i"),
                        )
                      }
                    }
                    Icon(
                      Ph.caretDown,
                      null,
                      tint = C.iconTone,
                      modifier = Modifier.size(16.dp),
                    )
                  }
                  // Visibility also depends on busy. If busy turns true while the menu is open,
                  // the menu hides but menuOpen stays true, so the menu reappears once busy
                  // clears.
                  DropdownMenu(
                    expanded = menuOpen && !busy.value,
                    onDismissRequest = { menuOpen = false },
                  ) {
                    cats.value.forEach { cat ->
                      DropdownMenuItem(
                        text = { Text(listOfNotNull(cat.icon, cat.name).joinToString(" ")) },
                        onClick = {
                          setLine(busy, lines, error, i) { it.copy(categoryId = cat.id, guessed = false) }
                          menuOpen = false
                        },
                      )
                    }
                    // This entry only records which line asked for a new category and closes the
                    // menu. The categoryId of that line is not changed here.
                    DropdownMenuItem(
                      text = { Text("+ " + stringResource(R.string.mobile_moneyNewCategory)) },
                      onClick = {
                        newCatFor.value = i
                        menuOpen = false
                      },
                    )
                  }
                }
                // Each keystroke is passed through expenseAmountInput before being stored, so the
                // field shows the filtered value rather than the raw input. The amount is kept as
                // a string, not a number.
                OutlinedTextField(
                  value = ln.amount,
                  onValueChange = { v -> setLine(busy, lines, error, i) { it.copy(amount = expenseAmountInput(v)) } },
                  modifier = Modifier
                    .width(140.dp)
                    .testTag("expense-amount-$i"),
                  enabled = !busy.value,
                  textStyle = Txt.h3.copy(textAlign = TextAlign.End),
                  label = { Text(stringResource(R.string.mobile_moneyAmount)) },
                  placeholder = { Text("0", color = C.muted) },
                  prefix = { Text(stringResource(R.string.mobile_moneyCurrency)) },
                  keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next),
                  keyboardActions = KeyboardActions(onNext = { amountFocus.requestFocus() }),
                  singleLine = true,
                  shape = Radii.md,
                  colors = fieldColors(),
                )
              }
              androidx.compose.foundation.layout.Row(
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically,
              ) {
                // The note field carries amountFocus, which is why Next on the amount lands here.
                // Done clears focus and hides the keyboard. If no keyboard controller is
                // available, only focus is cleared.
                OutlinedTextField(
                  value = ln.note,
                  onValueChange = { v -> setLine(busy, lines, error, i) { it.copy(note = v) } },
                  modifier = Modifier
                    .weight(1f)
                    .focusRequester(amountFocus)
                    .testTag("expense-note-$i"),
                  enabled = !busy.value,
                  textStyle = Txt.body,
                  label = { Text(stringResource(R.string.mobile_moneyNote)) },
                  placeholder = { Text(stringResource(R.string.mobile_moneyNoteHint), color = C.muted) },
                  keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                  keyboardActions = KeyboardActions(onDone = {
                    focus.clearFocus()
                    keyboard?.hide()
                  }),
                  singleLine = true,
                  shape = Radii.md,
                  colors = fieldColors(),
                )
                // Removal is offered only for a new expense with more than one line, so this
                // control never takes a new expense below one line.
                if (existing == null && lines.value.size > 1) {
                  Box(
                    Modifier
                      .size(48.dp)
                      .testTag("expense-remove-$i")
                      .chunky(
                        16.dp,
                        enabled = !busy.value,
                        onClick = {
                          lines.value = lines.value.filterIndexed { j, _ -> j != i }
                          error.value = null
                        },
                      ),
                    contentAlignment = Alignment.Center,
                  ) {
                    Icon(
                      Ink.delete,
                      stringResource(R.string.common_delete),
                      tint = C.iconTone,
                      modifier = Modifier.size(18.dp),
                    )
                  }
                }
              }
              // Runs again whenever the line's note changes.
              LaunchedEffect(ln.key, ln.note) {
                // The current line snapshot, store, lines and storeTouched are passed in. Whatever
                // guessFromNote writes comes back through that shared state.
                guessFromNote(existing, ln, ctx, store, lines, storeTouched)
              }
              // The line has no amount yet: its usual prices are one tap away.
              if (ln.amount.isBlank() && ln.amounts.isNotEmpty()) {
                androidx.compose.foundation.layout.Row(
                  Modifier
                    .horizontalScroll(rememberScrollState())
                    .testTag("expense-amounts-$i"),
                  horizontalArrangement = Arrangement.spacedBy(S.sm),
                  verticalAlignment = Alignment.CenterVertically,
                ) {
                  Text(
                    stringResource(R.string.mobile_moneyUsualPrices),
                    style = Txt.xs,
                    color = C.muted,
                  )
                  ln.amounts.forEach { a ->
                    Chip(expenseMoney(a), selected = false) {
                      setLine(busy, lines, error, i) {
                        // Whole values drop their decimals: 12.0 becomes "12", while 12.5 stays
                        // "12.5" through toString. The text is what the amount field will show.
                        it.copy(amount = if (a % 1.0 == 0.0) "%.0f".format(a) else a.toString())
                      }
                    }
                  }
                }
              }
              // Vehicle fields, only for a vehicle cost category when an active vehicle exists.
              val costKind = costKind(travel, ln.categoryId)
              // Archived vehicles are filtered out. A null overview or a null vehicle list gives
              // an empty list.
              val vehicles = travel.value?.vehicles?.filterNot { it.archived }.orEmpty()
              // Both conditions must hold: a non-null cost kind and at least one active vehicle.
              // Otherwise no vehicle fields are drawn for this line.
              if (costKind != null && vehicles.isNotEmpty()) {
                // The selected vehicle is resolved from the stored travel preferences, the
                // overview, the store text and the line.
                val vehicle = vehicleOf(travelPrefs, travel, store, ln)
                val whenDate = date.value
                // Each change from VehicleFields is a line transform that is forwarded unchanged
                // to setLine for this index. The form's date is passed along as whenDate.
                VehicleFields(ln, costKind, vehicles, vehicle, whenDate) { f -> setLine(busy, lines, error, i, f) }
              }
            }
          }
        }
        // Adding lines is only offered for a new expense, matching the removal rule above.
        if (existing == null) {
          SecondaryButton(
            text = "+ " + stringResource(R.string.mobile_moneyAddLine),
            onClick = {
              lines.value = lines.value + Line(categoryId = cats.value.firstOrNull()?.id, amount = "", note = "")
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth().testTag("expense-add-line"),
          )
        }
        // Store, with up to six known stores suggested while it has focus.
        OutlinedTextField(
          value = store.value,
          onValueChange = {
            store.value = it
            storeTouched.value = true
            error.value = null
          },
          modifier = Modifier
            .fillMaxWidth()
            .testTag("expense-store")
            .onFocusChanged { storeFocus.value = it.isFocused },
          enabled = !busy.value,
          textStyle = Txt.body,
          label = {
            Text(
              stringResource(R.string.mobile_moneyStore),
              style = Txt.body,
              color = C.muted,
            )
          },
          keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
          keyboardActions = KeyboardActions(onDone = {
            focus.clearFocus()
            keyboard?.hide()
          }),
          singleLine = true,
          shape = Radii.md,
          colors = fieldColors(),
        )
        // With blank store text, every known store is a candidate.
        val matching = if (store.value.isBlank()) {
          stores.value
        } else {
          stores.value.filter {
            // This is a case-insensitive substring match that excludes an exact match. With stores
            // "Lidl" and "LIDL Express", typing "lid" matches both, while typing "lidl" leaves
            // only "LIDL Express".
            it.contains(store.value, ignoreCase = true) && !it.equals(store.value, ignoreCase = true)
          }
        }
        // At most the first six candidates are kept, in the order of the stores list.
        val sugg = matching.take(6)
        // The row shows only while not busy, while the store field has focus, and while at least
        // one candidate exists.
        if (!busy.value && storeFocus.value && sugg.isNotEmpty()) {
          androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.horizontalScroll(rememberScrollState()),
          ) {
            sugg.forEach { s ->
              Chip(s, false) {
                // Tapping a suggestion sets the store text exactly as listed, including its letter
                // case.
                store.value = s
                // The tap counts as a user edit, just like typing. Unlike typing, it leaves error
                // as it was.
                storeTouched.value = true
                // Clearing focus turns storeFocus false through onFocusChanged, which hides this
                // row on the next composition.
                focus.clearFocus()
              }
            }
          }
        }

    }
}
