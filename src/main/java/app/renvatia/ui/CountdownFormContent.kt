/*
 * Renders the form for creating or editing a countdown entry inside a caller's column, and writes
 * every edit straight into MutableState holders that the caller owns. The class keeps no state of
 * its own. Each field reads one holder, and its change handler replaces that holder's value, so
 * recomposition follows the caller's states. Save and delete run on the supplied coroutine scope
 * and pass those holders, the existing entry, the context, onSaved and the error holder to
 * countdownFormSave and countdownFormDelete. While the error holder is non-null, it shows as a
 * danger banner above the fields.
 */
package app.renvatia.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.CalendarApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.ChipBar
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * The types map goes from each type key to its chip label, and typeState must hold one of its
 * keys. A tapped label maps back to the first key with that label, so duplicate labels always pick
 * the earlier entry. The existing value is null when creating, and todayDate is only the fallback
 * shown for an unset end date.
 */
internal class CountdownFormContent(
    private val types: Map<String, String>,
    private val todayDate: LocalDate,
    private val errorState: MutableState<String?>,
    private val nameState: MutableState<String>,
    private val typeState: MutableState<String>,
    private val dateState: MutableState<LocalDate>,
    private val endState: MutableState<LocalDate?>,
    private val iconState: MutableState<String>,
    private val categoryState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val existing: CalendarApi.DateCalc?,
    private val scope: CoroutineScope,
    private val ctx: android.content.Context,
    private val onSaved: () -> Unit,
) {
    /**
     * Declared as an operator extension on ColumnScope, so a caller inside a Column invokes the
     * instance directly and the fields stack in that column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        errorState.value?.let { msg -> Banner(msg, BannerTone.Danger) }

        // Name
        OutlinedTextField(
            value = nameState.value,
            onValueChange = { v -> nameState.value = v },
            label = { Text(stringResource(R.string.mobile_calCdName)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = Txt.body,
            colors = fieldColors(),
        )

        // Type chips
        ChipBar(
            types.values.toList(), types[typeState.value]!!,
            { label -> typeState.value = types.entries.first { (_, v) -> v == label }.key },
            modifier = Modifier.horizontalScroll(rememberScrollState()),
        )

        // Date
        DateStepper(
            label = stringResource(R.string.mobile_calDate),
            value = dateState.value,
            onChange = { d -> dateState.value = d },
        )

        // Only "since" has an end date
        if (typeState.value == "since") {
            // With no end date set, the stepper shows todayDate and isSet is false. Clearing sets
            // endState back to null. Switching away from "since" only hides this stepper and
            // leaves endState as it was.
            DateStepper(
                label = stringResource(R.string.mobile_calCdEnd),
                value = endState.value ?: todayDate,
                isSet = endState.value != null,
                onClear = { endState.value = null },
                onChange = { d -> endState.value = d },
            )
        }

        // Icon + category
        Row(Modifier, Arrangement.spacedBy(S.sm), Alignment.Top) {
            // The take(2) call counts UTF-16 code units, so one emoji outside the Basic
            // Multilingual Plane already fills both places. With weights 1 and 2, the icon gets a
            // third of the row and the category two thirds.
            OutlinedTextField(
                value = iconState.value,
                // The icon keeps at most two characters
                onValueChange = { v -> iconState.value = v.take(2) },
                label = { Text(stringResource(R.string.mobile_calCdIcon)) },
                modifier = Modifier.weight(1f), singleLine = true,
                textStyle = Txt.body, colors = fieldColors(),
            )
            OutlinedTextField(
                value = categoryState.value,
                onValueChange = { v -> categoryState.value = v },
                label = { Text(stringResource(R.string.mobile_calCdCategory)) },
                modifier = Modifier.weight(2f), singleLine = true,
                textStyle = Txt.body, colors = fieldColors(),
            )
        }

        OutlinedTextField(
            value = noteState.value,
            onValueChange = { v -> noteState.value = v },
            label = { Text(stringResource(R.string.mobile_calCdNote)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = Txt.body,
            colors = fieldColors(),
        )

        // Actions
        Row(Modifier, Arrangement.spacedBy(S.sm), Alignment.Top) {
            Box(Modifier.weight(1f)) {
                // Enabled only once the name has a non-whitespace character, so a name of "   "
                // keeps the button disabled.
                PrimaryButton(stringResource(R.string.common_save), {
                    // The holders themselves are passed rather than snapshots of their values.
                    scope.launch { countdownFormSave(existing, ctx, nameState, typeState, dateState, iconState, noteState, categoryState, endState, onSaved, errorState) }
                }, enabled = nameState.value.isNotBlank())
            }
            // Delete appears only when editing an existing entry. Because existing is a private
            // val, this null check smart-casts it for the call below.
            if (existing != null) {
                Box(Modifier.weight(1f)) {
                    DangerButton(stringResource(R.string.common_delete), {
                        scope.launch { countdownFormDelete(ctx, existing, onSaved, errorState) }
                    })
                }
            }
        }
    }
}
