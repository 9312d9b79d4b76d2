/*
 * Renders the body of a sheet for editing one spending entry: a heading with its day and amount,
 * an optional note and store line, an error banner, vehicle chips, fuel fields and a save button.
 * The class keeps no state of its own. Every editable value lives in a MutableState that the
 * caller owns and passes in. Chips, fields and the checkbox write to these states, and the save
 * button reads them and hands them to saveEntry.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import app.renvatia.core.design.R
import app.renvatia.net.VehicleApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading each state's value during composition links this UI to those states. A write from this
 * UI or from the caller therefore redraws it.
 */
internal class EntrySheetContent(
    private val entry: VehicleApi.Entry,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onSaved: () -> Unit,
    private val errorState: MutableState<String?>,
    private val vehicles: List<VehicleApi.Vehicle>,
    private val vehicleState: MutableState<String?>,
    private val odoState: MutableState<String>,
    private val litresState: MutableState<String>,
    private val fullState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) = with(columnScope) {
      Column(
          Modifier.fillMaxWidth().padding(horizontal = S.md).padding(bottom = S.xl).imePadding(),
          verticalArrangement = Arrangement.spacedBy(S.sm),
      ) {
        Text(
            "${entry.day} · ${baht(entry.amount)}",
            color = C.ink,
            style = Txt.h3,
        )
        // When note is "gas" and store is null, this gives "gas". When both are null, the joined
        // string is blank and becomes null, so the subtitle Text is skipped.
        val sub = listOfNotNull(entry.note, entry.store).joinToString(" · ").ifBlank { null }
        if (sub != null) {
          Text(sub, color = C.muted, style = Txt.sm)
        }
        // The banner shows only while errorState is non-null. The same state is passed to
        // saveEntry.
        errorState.value?.let { Banner(it, BannerTone.Danger) }
        // Vehicle chips
        Text(
            stringResource(R.string.mobile_trvVehicle),
            color = C.muted,
            style = Txt.label,
        )
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalAlignment = Alignment.Top,
        ) {
          // A chip is selected when its id equals vehicleState. If two vehicles share an id, both
          // chips show as selected.
          vehicles.forEach { v ->
            Chip(v.name, vehicleState.value == v.id) { vehicleState.value = v.id }
          }
          // Choosing this chip sets vehicleState to null, which also hides the fuel fields below.
          Chip(stringResource(R.string.mobile_trvNone), vehicleState.value == null) {
            vehicleState.value = null
          }
        }
        // Fuel-entry-only fields, shown only for a fuel entry that has a vehicle.
        if (entry.kind == "fuel" && vehicleState.value != null) {
          Row(
              horizontalArrangement = Arrangement.spacedBy(S.sm),
              verticalAlignment = Alignment.Top,
          ) {
            // The field stores what wholeText returns for the input, not the raw keystrokes.
            // weight(1f) gives it the same width as the litres field.
            OutlinedTextField(
                odoState.value,
                { odoState.value = wholeText(it) },
                label = { Text(stringResource(R.string.mobile_trvOdo)) },
                textStyle = Txt.mono,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                modifier = Modifier.weight(1f),
                colors = fieldColors(),
            )
            OutlinedTextField(
                litresState.value,
                { litresState.value = decimalText(it) },
                label = { Text(stringResource(R.string.mobile_trvLitres)) },
                placeholder = { Text(baht(entry.amount)) },
                textStyle = Txt.mono,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                modifier = Modifier.weight(1f),
                colors = fieldColors(),
            )
          }
          Row(
              verticalAlignment = Alignment.CenterVertically,
          ) {
            Checkbox(fullState.value, { fullState.value = it })
            Text(stringResource(R.string.mobile_trvFull), color = C.ink, style = Txt.sm)
          }
        }
        PrimaryButton(stringResource(R.string.common_save), {
          // Each tap starts its own coroutine in the caller's scope. The states are read when that
          // coroutine runs.
          scope.launch {
            saveEntry(
                context, entry, vehicleState.value, odoState.value, litresState.value,
                fullState.value, onSaved, errorState,
            )
          }
        })
      }
    }

}
