/*
 * Shows the private-notice text with PIN entry, driven entirely by caller-owned state that it
 * reads and writes. hasPin acts as three states. While it is null, no field appears and a Retry
 * button is offered. When it is true, one PIN field is shown. When it is false, a second field
 * asks for the PIN again. Fields are disabled while busy is true. Any non-null error is shown in
 * red below them, whichever state hasPin is in. Comparing the two entries and submitting them
 * happen elsewhere.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import app.renvatia.core.design.R
import app.renvatia.ui.kit.fieldColors

@Composable
fun PrivateNoticePinContent(
    hasPin: MutableState<Boolean?>,
    pin: MutableState<String>,
    busy: MutableState<Boolean>,
    again: MutableState<String>,
    error: MutableState<String?>,
    retry: MutableIntState,
) {
    val arrangement: Arrangement.HorizontalOrVertical = Arrangement.spacedBy(S.sm)
    val horizontalAlignment: Alignment.Horizontal = Alignment.Start
    Column(
        Modifier,
        arrangement,
        horizontalAlignment,
    ) {
        Text(
            stringResource(R.string.chat_noticePrivacy),
            style = Txt.sm,
        )
        // Both fields depend on hasPin being known; a null value leaves only the notice, any error
        // and the Retry button.
        if (hasPin.value != null) {
            val pinText: String = pin.value
            val fillMaxWidth: Modifier = Modifier.fillMaxWidth(1.0f)
            // Setting busy disables the field, so pin cannot change while busy stays true.
            val editable: Boolean = !busy.value
            val outlinedTextFieldColors: TextFieldColors = fieldColors()
            val textStyle: TextStyle = Txt.mono
            // Digits are masked on screen. The NumberPassword keyboard only suggests digits; the
            // filter below is what actually enforces them.
            val visualTransformation = PasswordVisualTransformation()
            val keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            // Only accepts up to 12 digits.
            val onPinChange: (String) -> Unit =
                remember {
                    { v: String ->
                        if (v.length <= 12 && v.all { it.isDigit() }) {
                            // An edit that fails the check is dropped whole, not trimmed. Pasting
                            // "12a4", or typing a 13th digit, leaves the previous value in place.
                            // Clearing the field passes, because an empty string has length 0 and
                            // all() on it is true.
                            pin.value = v
                        }
                    }
                }
            OutlinedTextField(
                value = pinText,
                onValueChange = onPinChange,
                modifier = fillMaxWidth,
                enabled = editable,
                readOnly = false,
                textStyle = textStyle,
                label = { Text("PIN") },
                visualTransformation = visualTransformation,
                keyboardOptions = keyboardOptions,
                singleLine = true,
                colors = outlinedTextFieldColors,
            )
            // Only the false state asks for the PIN twice; with true, a single entry is enough.
            if (hasPin.value == false) {
                val againText: String = again.value
                val fillMaxWidth2: Modifier = Modifier.fillMaxWidth(1.0f)
                val againEditable: Boolean = !busy.value
                val outlinedTextFieldColors2: TextFieldColors = fieldColors()
                val textStyle2: TextStyle = Txt.mono
                val visualTransformation2 = PasswordVisualTransformation()
                val keyboardOptions2 = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                // Only accepts up to 12 digits.
                val onAgainChange: (String) -> Unit =
                    remember {
                        { v: String ->
                            if (v.length <= 12 && v.all { it.isDigit() }) {
                                // Same whole-edit filter as the first field, but it writes to
                                // again, so the two values are kept apart for a later comparison.
                                again.value = v
                            }
                        }
                    }
                OutlinedTextField(
                    value = againText,
                    onValueChange = onAgainChange,
                    modifier = fillMaxWidth2,
                    enabled = againEditable,
                    readOnly = false,
                    textStyle = textStyle2,
                    label = { Text("Repeat PIN") },
                    visualTransformation = visualTransformation2,
                    keyboardOptions = keyboardOptions2,
                    singleLine = true,
                    colors = outlinedTextFieldColors2,
                )
            }
        }
        // Read into a local so the smart cast to non-null String holds for the Text call.
        val message: String? = error.value
        if (message != null) {
            val xs: TextStyle = Txt.xs
            Text(
                message,
                color = C.redText,
                style = xs,
            )
        }
        if (hasPin.value == null) {
            // Clears the error and asks for the PIN state again.
            val onRetry: () -> Unit =
                remember {
                    {
                        error.value = null
                        // Only the change in retry is produced here; this composable never reads
                        // the count, so its value has no meaning beyond being different from
                        // before.
                        retry.intValue = retry.intValue + 1
                    }
                }
            TextButton(onRetry) {
                Text("Retry")
            }
        }
    }
}
