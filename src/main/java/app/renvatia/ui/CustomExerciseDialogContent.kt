/*
 * Renders the editable body of a custom exercise dialog. It reads and writes four MutableState
 * holders owned by the caller, so the enclosing dialog sees every edit as it happens. An optional
 * error banner sits above a single-line name field, a horizontally scrolling row of muscle chips
 * and a labelled switch for timed exercises.
 */
package app.renvatia.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.fieldColors
import kotlin.text.take

/** Body of the custom exercise dialog: error banner, name field, muscle chips, timed switch. */
@Composable
internal fun CustomExerciseDialogContent(
    error: MutableState<String?>,
    name: MutableState<String>,
    muscle: MutableState<String>,
    timed: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
        // The banner appears only while error holds a non-null message, and setting it back to
        // null removes it.
        error.value?.let { Banner(it, BannerTone.Danger) }
        // Every change keeps only the first 120 characters, so a 150-character paste is stored as
        // its first 120 characters instead of being rejected.
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it.take(120) },
            singleLine = true,
            textStyle = Txt.body,
            colors = fieldColors(),
        )
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            // The chip whose MUSCLES entry equals muscle.value is drawn as selected. If muscle
            // holds a value not in MUSCLES, no chip is selected. Tapping a chip writes its entry.
            for (m in MUSCLES) {
                Chip(muscleName(m), m == muscle.value, { muscle.value = m })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label all remaining width, which pushes the switch to the row's
            // end.
            Text(
                stringResource(R.string.mobile_gymTimed),
                style = Txt.body,
                color = C.ink,
                modifier = Modifier.weight(1f),
            )
            Switch(
                checked = timed.value,
                onCheckedChange = { timed.value = it },
            )
        }
    }
}
