/*
 * Renders the vehicle form in two modes: create a new vehicle or edit the one passed in. The mode
 * is chosen only by whether `vehicle` is null. Every input is a caller-owned MutableState, and
 * each field's change handler writes straight back into it. Pressing Save launches a coroutine in
 * the caller's scope that sends the current values to VehicleApi.create or VehicleApi.update. On
 * success it calls onSaved; if the call throws, the exception message goes into `error`, which the
 * banner at the top of this same form reads back.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.VehicleApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns every state holder and the coroutine scope, so it decides the initial values. In
 * edit mode it must fill the states from the vehicle beforehand, because this function never reads
 * the vehicle's kind, grade or other fields. FlowRow needs the experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.VehicleFormContent(
    vehicle: VehicleApi.Vehicle?,
    scope: CoroutineScope,
    ctx: Context,
    onSaved: () -> Unit,
    error: MutableState<String?>,
    name: MutableState<String>, brand: MutableState<String>, model: MutableState<String>,
    kind: MutableState<String>, grade: MutableState<String>, tank: MutableState<String>,
    odo: MutableState<String>,
    serviceKm: MutableState<String>, aliases: MutableState<String>, archived: MutableState<Boolean>,
) {
    // Vertical scrolling plus imePadding keeps the lower fields and the Save button reachable
    // while the keyboard covers part of the screen. Because the receiver is a ColumnScope,
    // children below can use weight.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = S.md)
            .padding(bottom = S.xl)
            .imePadding(),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        // A null vehicle means create mode, and that picks the add title. Any non-null vehicle
        // shows the edit title.
        Text(
            stringResource(if (vehicle == null) R.string.mobile_trvAdd else R.string.mobile_trvEdit),
            style = Txt.h3, color = C.ink,
        )
        // The banner appears only while `error` holds a non-null message. An exception with a null
        // message therefore leaves no banner.
        error.value?.let { Banner(it, BannerTone.Danger) }

        // Name, brand and model are shown and sent only on create. Update never receives them, so
        // edits typed into these states before switching to edit mode are ignored.
        if (vehicle == null) {
            OutlinedTextField(
                value = name.value, onValueChange = { name.value = it },
                label = { Text(stringResource(R.string.mobile_trvName)) },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                textStyle = Txt.body, colors = fieldColors(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                OutlinedTextField(
                    value = brand.value, onValueChange = { brand.value = it },
                    label = { Text(stringResource(R.string.mobile_trvBrand)) },
                    singleLine = true, modifier = Modifier.weight(1f),
                    textStyle = Txt.body, colors = fieldColors(),
                )
                OutlinedTextField(
                    value = model.value, onValueChange = { model.value = it },
                    label = { Text(stringResource(R.string.mobile_trvModel)) },
                    singleLine = true, modifier = Modifier.weight(1f),
                    textStyle = Txt.body, colors = fieldColors(),
                )
            }
        }

        // The kind chips act as a single choice over the ids car, motorcycle and other.
        Text(stringResource(R.string.mobile_trvKind), style = Txt.label, color = C.muted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalArrangement = Arrangement.spacedBy(S.xs)) {
            // A chip counts as selected when kind.value equals its id exactly. If the state holds
            // any other string, such as an empty one, no chip is marked. Tapping a selected chip
            // sets the same id again, so a choice can be changed but never cleared from here.
            listOf(
                R.string.mobile_trvKindCar to "car",
                R.string.mobile_trvKindMotorcycle to "motorcycle",
                R.string.mobile_trvKindOther to "other",
            ).forEach { (labelRes, id) ->
                val sel = kind.value == id
                AssistChip(onClick = { kind.value = id },
                    label = { Text(stringResource(labelRes), style = Txt.sm) },
                    leadingIcon = if (sel) { { Icon(Icons.Outlined.Check, null, Modifier.size(14.dp)) } } else null,
                    colors = if (sel) AssistChipDefaults.assistChipColors(
                        containerColor = C.accentSoft, labelColor = C.accentInk,
                        leadingIconContentColor = C.accentInk,
                    ) else AssistChipDefaults.assistChipColors())
            }
        }

        Text(stringResource(R.string.mobile_trvGrade), style = Txt.label, color = C.muted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalArrangement = Arrangement.spacedBy(S.xs)) {
            // The grade chips follow the same single-choice rule as the kind chips, with ids
            // leaded, unleaded and diesel written into grade.
            listOf(
                R.string.mobile_trvGradeLeaded to "leaded",
                R.string.mobile_trvGradeUnleaded to "unleaded",
                R.string.mobile_trvGradeDiesel to "diesel",
            ).forEach { (labelRes, id) ->
                val sel = grade.value == id
                AssistChip(onClick = { grade.value = id },
                    label = { Text(stringResource(labelRes), style = Txt.sm) },
                    leadingIcon = if (sel) { { Icon(Icons.Outlined.Check, null, Modifier.size(14.dp)) } } else null,
                    colors = if (sel) AssistChipDefaults.assistChipColors(
                        containerColor = C.accentSoft, labelColor = C.accentInk,
                        leadingIconContentColor = C.accentInk,
                    ) else AssistChipDefaults.assistChipColors())
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
            // Each keystroke's text passes through decimalText before it is stored, so the state
            // only ever holds that function's output.
            OutlinedTextField(
                value = tank.value, onValueChange = { tank.value = decimalText(it) },
                label = { Text(stringResource(R.string.mobile_trvTankUnit)) },
                singleLine = true, modifier = Modifier.weight(1f),
                textStyle = Txt.mono,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                colors = fieldColors(),
            )

            // The odometer is entered only when creating, and its text passes through wholeText.
            // In edit mode the field is hidden and update is not given odo.
            if (vehicle == null) {
                OutlinedTextField(
                    value = odo.value, onValueChange = { odo.value = wholeText(it) },
                    label = { Text(stringResource(R.string.mobile_trvOdometer)) },
                    singleLine = true, modifier = Modifier.weight(1f),
                    textStyle = Txt.mono,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    colors = fieldColors(),
                )
            }
        }

        // The service interval and the archive checkbox belong to edit mode only. On create,
        // serviceKm and archived are neither shown nor sent.
        if (vehicle != null) {
            OutlinedTextField(
                value = serviceKm.value, onValueChange = { serviceKm.value = wholeText(it) },
                label = { Text(stringResource(R.string.mobile_trvServiceEveryKm)) },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                textStyle = Txt.mono,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                colors = fieldColors(),
            )
            Text(stringResource(R.string.mobile_trvServiceEveryHint),
                style = Txt.xs, color = C.muted)
        }

        // Raw alias text is kept as typed. It is only split into a list when the form is composed.
        OutlinedTextField(
            value = aliases.value, onValueChange = { aliases.value = it },
            label = { Text(stringResource(R.string.mobile_trvAliases)) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            textStyle = Txt.body, colors = fieldColors(),
        )
        Text(stringResource(R.string.mobile_trvAliasesHint),
            style = Txt.xs, color = C.muted)

        if (vehicle != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = archived.value, onCheckedChange = { archived.value = it })
                Text(stringResource(R.string.mobile_trvArchive), style = Txt.sm, color = C.ink)
            }
        }

        // Comma-separated aliases; fragments shorter than two characters are dropped
        val aliasList = aliases.value.split(',')
            .map { it.trim() }
            .filter { it.length >= 2 }

        // aliasList is rebuilt on every recomposition, and the click handler sends the list from
        // the latest composition. For example, "Bus, A ,  Car2" becomes ["Bus", "Car2"]. In edit
        // mode Save is always enabled; on create it needs a non-blank name.
        PrimaryButton(
            text = stringResource(R.string.common_save),
            enabled = vehicle != null || name.value.isNotBlank(),
            onClick = {
                scope.launch {
                    // Clearing the error first removes the previous failure's banner as soon as a
                    // new attempt starts.
                    error.value = null
                    try {
                        // The mode is checked again inside the coroutine, so exactly one of create
                        // or update runs for each tap.
                        if (vehicle == null) {
                            // Name, brand and model are trimmed before sending. Tank, odometer,
                            // kind and grade are sent exactly as stored.
                            VehicleApi.create(
                                ctx, name.value.trim(), brand.value.trim(), model.value.trim(),
                                kind.value, grade.value, tank.value.toDoubleOrNull(), odo.value.toDoubleOrNull(), aliasList,
                            )
                        } else {
                            VehicleApi.saveProfile(
                                ctx, vehicle.id, kind.value, grade.value, tank.value.toDoubleOrNull(),
                                aliasList, archived.value, serviceKm.value.toIntOrNull(),
                            )
                        }
                        // onSaved runs only after create or update returns without throwing. The
                        // form never resets its own fields, so clearing or closing is left to the
                        // caller.
                        onSaved()
                    } catch (e: Exception) {
                        // Any Exception from either call ends here and is shown in the banner. The
                        // entered values stay in place so the user can retry.
                        error.value = e.message
                    }
                }
            },
        )
    }
}
