/*
 * Renders an add-or-edit form for a debt, with every field reading from and writing to a
 * MutableState that the caller owns, so the caller decides the starting values and keeps them
 * across recompositions. Save is enabled only while canSave holds. It then launches a coroutine in
 * the caller's scope, updates the debt when existing is non-null and adds a new one otherwise, and
 * calls onSaved on success or stores a localized message in error. Close and Delete do nothing by
 * themselves: they only write "close" or "delete" into ask for the caller to handle.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch

// Add/edit form for a debt: fields, category, validity months and the save/close/delete actions.
@Composable
internal fun ColumnScope.DebtFormContent(
    existing: app.renvatia.net.CalendarApi.Debt?,
    name: androidx.compose.runtime.MutableState<String>,
    creditor: androidx.compose.runtime.MutableState<String>,
    amount: androidx.compose.runtime.MutableState<String>,
    due: androidx.compose.runtime.MutableState<String>,
    category: androidx.compose.runtime.MutableState<String>,
    flexible: androidx.compose.runtime.MutableState<Boolean>,
    from: androidx.compose.runtime.MutableState<String>,
    to: androidx.compose.runtime.MutableState<String>,
    ask: androidx.compose.runtime.MutableState<String?>,
    error: androidx.compose.runtime.MutableState<String?>,
    catLabels: Map<String, String>,
    monthOk: (String) -> Boolean,
    ctx: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    onSaved: () -> Unit,
) {
    // The banner shows only while error is non-null. Nothing in this form clears it, so a failed
    // save's message stays until the caller resets it.
    error.value?.let { app.renvatia.ui.kit.Banner(it, app.renvatia.ui.kit.BannerTone.Danger) }
    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { app.renvatia.ui.kit.T(app.renvatia.core.design.R.string.mobile_calBillName) }, singleLine = true, colors = app.renvatia.ui.kit.fieldColors(), textStyle = Txt.body)
    OutlinedTextField(creditor.value, { creditor.value = it }, Modifier.fillMaxWidth(), label = { app.renvatia.ui.kit.T(app.renvatia.core.design.R.string.mobile_calBillCreditor) }, singleLine = true, colors = app.renvatia.ui.kit.fieldColors(), textStyle = Txt.body)
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
        // Amount text is not filtered while typing. It is parsed only on save, so text that won't
        // parse does not block saving.
        OutlinedTextField(amount.value, { amount.value = it }, Modifier.weight(1f), label = { app.renvatia.ui.kit.T(app.renvatia.core.design.R.string.mobile_calBillAmount) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), colors = app.renvatia.ui.kit.fieldColors(), textStyle = Txt.mono)
        // Due day: digits only, at most two of them
        OutlinedTextField(due.value, { due.value = it.filter(Char::isDigit).take(2) }, Modifier.weight(1f), label = { app.renvatia.ui.kit.T(app.renvatia.core.design.R.string.mobile_calRemindDue) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = app.renvatia.ui.kit.fieldColors(), textStyle = Txt.mono)
    }
    // Category segmented, shown by label and keyed by raw value.
    app.renvatia.ui.kit.Segmented(catLabels.values.toList(), catLabels[category.value]!!, { l -> category.value = catLabels.entries.first { it.value == l }.key })
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(app.renvatia.core.design.R.string.mobile_calBillFlexible), Modifier.weight(1f), color = C.ink, style = Txt.body)
        androidx.compose.material3.Switch(flexible.value, { flexible.value = it })
    }
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
        // Both month fields are cut to 7 characters. isError re-runs monthOk on each
        // recomposition, and canSave uses the same check, so a field shown in error also disables
        // Save.
        OutlinedTextField(from.value, { from.value = it.take(7) }, Modifier.weight(1f), label = { app.renvatia.ui.kit.T(app.renvatia.core.design.R.string.mobile_calBillFrom) }, singleLine = true, isError = !monthOk(from.value), colors = app.renvatia.ui.kit.fieldColors(), textStyle = Txt.mono)
        OutlinedTextField(to.value, { to.value = it.take(7) }, Modifier.weight(1f), label = { app.renvatia.ui.kit.T(app.renvatia.core.design.R.string.mobile_calBillTo) }, singleLine = true, isError = !monthOk(to.value), colors = app.renvatia.ui.kit.fieldColors(), textStyle = Txt.mono)
    }
    // Worked cases for the due check: "31" parses and lies in 1..31, so it passes. "" gives null
    // and "45" is out of range, so both fail. A name of only spaces also fails isNotBlank.
    val canSave = name.value.isNotBlank() && (due.value.toIntOrNull()?.let { it in 1..31 } == true) && monthOk(from.value) && monthOk(to.value)
    val saving = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Each button box has weight 1f, so the buttons share the row evenly: one button when adding,
    // and two or three when editing.
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
        Box(Modifier.weight(1f)) {
            app.renvatia.ui.kit.PrimaryButton(stringResource(app.renvatia.core.design.R.string.common_save), onClick = {
                if (saving.value) return@PrimaryButton
                saving.value = true
                scope.launch {
                    // Commas become dots, so "12,50" parses to 12.5. Empty or unparsable text
                    // yields null, which is passed on as the amount.
                    val am = amount.value.replace(',', '.').toDoubleOrNull()
                    // The edit path sends DebtInput with existing.id and camelCase fields. The add
                    // path sends AddDebtInput with snake_case fields, and the amount goes in as
                    // opening_amount. due.value.toInt() relies on the button having been enabled
                    // only while the due text parsed as 1..31.
                    val res = if (existing != null) app.renvatia.domain.Repos.calendar(ctx).update(existing.id, DebtInput(
                        name = name.value, creditor = creditor.value, amount = am,
                        dueDay = due.value.toInt(), validFrom = from.value, validTo = to.value,
                        category = category.value, flexible = flexible.value))
                    else app.renvatia.domain.Repos.calendar(ctx).add(AddDebtInput(
                        name = name.value, due_day = due.value.toInt(), creditor = creditor.value,
                        opening_amount = am, valid_from = from.value, valid_to = to.value,
                        category = category.value, flexible = flexible.value))
                    // Any result other than Success shows the same generic save-error text, and
                    // the form stays open with its values intact.
                    when (res) {
                        is app.renvatia.data.Result.Success -> onSaved()
                        else -> error.value = ctx.getString(app.renvatia.core.design.R.string.mobile_calBillSaveError)
                    }
                }.invokeOnCompletion { saving.value = false }
            }, enabled = canSave)
        }
        // Close is offered only for an existing debt whose status is exactly "active".
        if (existing != null && existing.status == "active") {
            Box(Modifier.weight(1f)) {
                // Writes only the request key; the close itself happens wherever the caller
                // observes ask.
                app.renvatia.ui.kit.SecondaryButton(stringResource(app.renvatia.core.design.R.string.mobile_calBillClose), onClick = { ask.value = "close" })
            }
        }
        if (existing != null) {
            Box(Modifier.weight(1f)) {
                // Delete is offered for every existing debt, whatever its status, and likewise
                // only sets ask.
                app.renvatia.ui.kit.DangerButton(stringResource(app.renvatia.core.design.R.string.common_delete), onClick = { ask.value = "delete" })
            }
        }
    }
}
