/*
 * Renders the country and timezone section of a profile card over two string states that the
 * caller owns. Country goes unchanged to ProfileCardCountryContent inside a wrapping row. The
 * timezone is typed into a single-line field and is also handed to ProfileCardTimezoneContent as
 * that field's trailing icon. Both share tzDelegate, so whichever writes last wins, and the field
 * shows the result on the next recomposition.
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

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.ProfileCardCountryTimezone(
    countryDelegate: MutableState<String>,
    tzDelegate: MutableState<String>,
) {
    // Only the timezone is unwrapped here, because country is never read directly in this
    // function.
    var tz by tzDelegate
    Column(modifier = Modifier.padding(all = S.lg), verticalArrangement = Arrangement.spacedBy(S.sm)) {
            FlowRow(verticalArrangement = Arrangement.spacedBy(S.xs), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                ProfileCardCountryContent(countryDelegate)
            }
            // Unlike name and bio, timezone text is stored exactly as typed, with no length cap.
            OutlinedTextField(value = tz, onValueChange = { text: String ->
                tz = text
            }, modifier = Modifier.fillMaxWidth(), colors = fieldColors(), textStyle = Txt.mono, label = { Text(stringResource(R.string.account_profile_timezone)) }, trailingIcon = { ProfileCardTimezoneContent(tzDelegate) }, singleLine = true)
    }
}
