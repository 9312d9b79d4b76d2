/*
 * Renders the name, bio and gender section of a profile card over three string states that the
 * caller owns. Name and bio are read and written through property delegates, so each keystroke
 * writes the truncated text straight into the caller's state. Gender is passed on whole as a
 * MutableState to ProfileCardGenderContent inside a wrapping row.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.ui.kit.fieldColors

/**
 * The opt-in is required because FlowRow belongs to the experimental layout API. The ColumnScope
 * receiver means this can only be called inside a Column.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.ProfileCardNameBioGender(
    nameDelegate: MutableState<String>,
    bioDelegate: MutableState<String>,
    genderDelegate: MutableState<String>,
) {
    // Reading name reads nameDelegate.value, so the field recomposes whenever the caller's state
    // changes.
    var name by nameDelegate
    var bio by bioDelegate
    // Truncation is silent: pasting 120 characters into the name field keeps the first 80, and no
    // error is shown.
    Column(modifier = Modifier.padding(all = S.lg), verticalArrangement = Arrangement.spacedBy(S.sm)) {
            // Name is capped at 80 characters.
            OutlinedTextField(value = name, onValueChange = { text ->
                name = text.take(80)
            }, modifier = Modifier.fillMaxWidth(), colors = fieldColors(), textStyle = Txt.body, label = { Text(stringResource(R.string.account_profile_name)) }, singleLine = true)
            // Bio is capped at 5000 characters.
            OutlinedTextField(label = { Text(stringResource(R.string.account_profile_bio)) }, value = bio, onValueChange = { text ->
                bio = text.take(5000)
            }, modifier = Modifier.fillMaxWidth(), colors = fieldColors(), textStyle = Txt.body, minLines = 3)
            // The extra top padding separates the gender label from the bio field above it.
            Text(text = stringResource(R.string.mobile_stGender), modifier = Modifier.padding(top = S.xs), color = C.muted, style = Txt.label)
            FlowRow(verticalArrangement = Arrangement.spacedBy(S.xs), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                // The delegate is passed unwrapped so the gender content can both show and change
                // the selection. FlowRow moves options to a new line when they run past the width.
                ProfileCardGenderContent(genderDelegate)
            }
    }
}
