/*
 * Shows an editable single-line name field above a horizontally scrolling row of round colour
 * swatches. Both controls read and write the caller's two MutableState holders directly, so edits
 * show up for the caller at once. A swatch counts as selected only when colour.value exactly
 * equals its entry in COLOURS. If the stored colour matches no entry, no swatch is outlined.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renvatia.ui.kit.fieldColors

// Name field + colour swatch row for the bill settings sheet.
@Composable
internal fun BillSettingsFields(
    name: MutableState<String>,
    colour: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
        // Each keystroke is written back unfiltered, so empty or blank names reach the caller as
        // typed.
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors(),
            textStyle = Txt.body,
            singleLine = true,
        )

        // Each swatch carries an ink outline when selected.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            // Tapping a swatch overwrites colour.value with that entry, and tapping the selected
            // one writes the same value again, so a choice can't be cleared here.
            COLOURS.forEach { colourName ->
                val selected = colour.value == colourName
                Box(
                    modifier =
                        Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(colourOf(colourName))
                            .border(
                                width = if (selected) 3.dp else 0.dp,
                                color = C.ink,
                                shape = CircleShape,
                            )
                            .clickable { colour.value = colourName },
                )
            }
        }
    }
}
