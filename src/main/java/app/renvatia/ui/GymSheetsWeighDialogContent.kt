/*
 * Lays out the fields of a weigh-in dialog: current weight and goal weight in kilograms. Both
 * fields write into MutableState objects owned by the caller, which reads the text back from them,
 * since this composable keeps no state of its own.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

import app.renvatia.core.design.R
import app.renvatia.ui.kit.fieldColors

@Composable
internal fun GymWeighContent(kgText: MutableState<String>, goalText: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
        // Each edit goes through decimalText before it is stored, so kgText holds the filtered
        // text rather than the raw input.
        OutlinedTextField(
            value = kgText.value,
            onValueChange = { kgText.value = decimalText(it) },
            textStyle = Txt.h3,
            label = { Text(stringResource(R.string.mobile_gymWeight)) },
            suffix = { Text("kg") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            colors = fieldColors(),
        )
        // Same filtering and keyboard as the weight field; only the label differs, and the text
        // style is Txt.body instead of Txt.h3.
        OutlinedTextField(
            value = goalText.value,
            onValueChange = { goalText.value = decimalText(it) },
            textStyle = Txt.body,
            label = { Text(stringResource(R.string.mobile_gymGoalWeight)) },
            suffix = { Text("kg") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            colors = fieldColors(),
        )
    }
}
