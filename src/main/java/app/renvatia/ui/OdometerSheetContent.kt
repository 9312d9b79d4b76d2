/*
 * Renders a sheet body where the user types an odometer reading and saves it for one vehicle. The
 * typed text lives in kmState, while busyState and errorState are shared with the caller and
 * updated around a save call launched in scope. Save is enabled only when the text parses to a
 * non-negative number and no save is running. On success a toast shows and onSaved runs; on
 * failure the returned message appears in the banner.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import app.renvatia.core.design.R
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bottom-sheet body for recording a new odometer reading for a vehicle. The estimated current reading is shown
 * as the field's placeholder.
 */
internal class OdometerSheetContent(
    val name: String,
    val scope: CoroutineScope,
    val save: SaveOdometerFn,
    val context: Context,
    val vehicleId: String,
    val onSaved: () -> Unit,
    val errorState: MutableState<String?>,
    val kmState: MutableState<String>,
    val guess: Double?,
    val busyState: MutableState<Boolean>,
) {
    /**
     * As an operator extension on ColumnScope, this is invoked from inside a column scope and
     * builds its own full-width Column there.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // imePadding keeps the fields above the on-screen keyboard, and the test tags let UI tests
        // find the sheet, the field and the button.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = S.md)
                .padding(bottom = S.xl)
                .imePadding()
                .testTag("odo-sheet"),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            Text("$name · ${stringResource(R.string.mobile_trvOdoUpdate)}", style = Txt.h3, color = C.ink)
            // The banner shows only while errorState holds a message, and each new save attempt
            // clears it first.
            errorState.value?.let { Banner(it, BannerTone.Danger) }
            // Every edit passes through wholeText before it is stored, so kmState holds the
            // filtered text rather than the raw input. The placeholder shows the guess formatted
            // by dec only when guess is non-null.
            OutlinedTextField(
                value = kmState.value,
                onValueChange = { v -> kmState.value = wholeText(v) },
                modifier = Modifier.fillMaxWidth().testTag("odo-field"),
                label = { Text(stringResource(R.string.mobile_trvOdoReading)) },
                placeholder = {
                    guess?.let { Text(dec(it)) }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                textStyle = Txt.mono,
                colors = fieldColors(),
            )
            Text(stringResource(R.string.mobile_trvOdoHint), style = Txt.xs, color = C.muted)
            // The text is re-parsed on every recomposition: "12500" gives 12500.0 and enables
            // Save, while "" or "abc" gives null, which disables the button and makes onClick
            // return early.
            val kmVal = kmState.value.toDoubleOrNull()
            PrimaryButton(
                text = stringResource(R.string.common_save),
                onClick = {
                    val v = kmVal ?: return@PrimaryButton
                    busyState.value = true
                    errorState.value = null
                    scope.launch {
                        // The busy flag is set before launch, so a second tap cannot start a
                        // parallel save while this one is pending.
                        when (val r = save(vehicleId, v)) {
                            is ApiResult.Ok -> {
                                context.toast(r = R.string.mobile_trvOdoSaved)
                                onSaved()
                            }

                            is ApiResult.Err -> errorState.value = r.message
                        }
                        // Runs after either outcome and re-enables the button; on success, onSaved
                        // has already been called by this point.
                        busyState.value = false
                    }
                },
                enabled = !busyState.value && kmVal != null && kmVal >= 0,
                modifier = Modifier.testTag("odo-save"),
            )
        }
    }
}
