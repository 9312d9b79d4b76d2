/*
 * Renders the pill-pack editor inside a column: a start-date box, two digit-only fields for active
 * and placebo days with preset chips, a reminder switch with an optional time picker, and save and
 * delete buttons. All values live in MutableState holders owned by the caller, so every edit
 * writes straight back to them and this code only reads them to redraw. Save and delete run
 * savePill and deletePill in the caller's coroutine scope with the same holders, onSaved and the
 * error holder. Any message placed in error shows up as the banner at the top.
 */
package app.renvatia.ui

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import app.renvatia.core.design.R
import app.renvatia.net.CycleApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

// Pill-sheet editor — sheet content.
@Composable
internal fun ColumnScope.PillSheetContent(
    pill: CycleApi.Pill?,
    start: MutableState<String>,
    active: MutableState<String>,
    placebo: MutableState<String>,
    time: MutableState<String>,
    remind: MutableState<Boolean>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    onSaved: () -> Unit,
) {
    // The banner appears only while error holds a non-null message.
    error.value?.let { Banner(it, BannerTone.Danger) }
    DateBox(start.value, stringResource(R.string.mobile_cycPillStart), { start.value = it })
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
        // Input is cut to its digits, then to the first two, so "3a7x5" becomes "37". Up to 99 can
        // be typed, but the save gate below caps active days at 90.
        OutlinedTextField(
            value = active.value,
            onValueChange = { active.value = it.filter(Char::isDigit).take(2) },
            label = { Text(stringResource(R.string.mobile_cycPillDays)) },
            singleLine = true,
            textStyle = Txt.mono,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f),
            colors = fieldColors(),
        )
        OutlinedTextField(
            value = placebo.value,
            onValueChange = { placebo.value = it.filter(Char::isDigit).take(2) },
            label = { Text(stringResource(R.string.mobile_cycPillPlaceboDays)) },
            singleLine = true,
            textStyle = Txt.mono,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f),
            colors = fieldColors(),
        )
    }
    // Common active/placebo splits one tap away.
    Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.Top) {
        // Each chip sets both fields at once. It shows as selected only on an exact string match,
        // so a placebo field holding "07" leaves the 21/7 chip unselected.
        listOf(21 to 7, 24 to 4, 28 to 0).forEach { (a, pl) ->
            Chip(
                label = "$a/$pl",
                selected = active.value == a.toString() && placebo.value == pl.toString(),
                onClick = {
                    active.value = a.toString()
                    placebo.value = pl.toString()
                },
            )
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.mobile_cycPillTime),
            color = C.ink,
            style = Txt.sm,
            modifier = Modifier.weight(1f),
        )
        // The time label shows only while reminders are on. Turning the switch off hides it but
        // leaves time.value as it was.
        if (remind.value) {
            Text(
                text = time.value,
                color = C.blueText,
                style = Txt.mono,
                modifier = Modifier
                    .clickable {
                        // "08:30" splits to [8, 30], which seeds the 24-hour dialog, and a part
                        // that is not a number becomes 0. The picked hour and minute are written
                        // back zero-padded under Locale.ROOT, so 7 and 5 become "07:05" with ASCII
                        // digits.
                        val parts = time.value.split(':').map { it.toIntOrNull() ?: 0 }
                        TimePickerDialog(
                            context,
                            { _, h, m -> time.value = String.format(Locale.ROOT, "%02d:%02d", h, m) },
                            parts[0],
                            parts[1],
                            true,
                        ).show()
                    }
                    .padding(S.sm),
            )
        }
        Switch(
            checked = remind.value,
            onCheckedChange = { remind.value = it },
            colors = SwitchDefaults.colors(
                checkedThumbColor = C.onBlue,
                checkedTrackColor = C.period,
                uncheckedThumbColor = C.muted,
                uncheckedTrackColor = C.border,
                uncheckedBorderColor = C.borderStrong,
            ),
        )
    }
    // An empty field maps to a value outside its range: active becomes 0 and placebo becomes -1.
    // Placebo 0 stays valid for the 28/0 split. For example, "21" and "7" enable Save, while an
    // empty placebo field disables it.
    val a = active.value.toIntOrNull() ?: 0
    val pl = placebo.value.toIntOrNull() ?: -1
    val canSave = a in 1..90 && pl in 0..30
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
        Box(modifier = Modifier.weight(1f)) {
            PrimaryButton(
                text = stringResource(R.string.common_save),
                enabled = canSave,
                onClick = { scope.launch { savePill(context, start, active, placebo, time, remind, onSaved, error) } },
            )
        }
        // Delete is offered only when an existing pill is being edited.
        if (pill != null) {
            Box(modifier = Modifier.weight(1f)) {
                DangerButton(
                    stringResource(R.string.common_delete),
                    onClick = { scope.launch { deletePill(context, onSaved, error) } },
                )
            }
        }
    }
}
